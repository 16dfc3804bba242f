/*
 * Response envelope shaped like the other callback holders, but it keeps the billed and execution
 * times as strings and carries a ContactIdTalkNice payload.
 */
package com.drarimex.contact.models;

public class CallbackTalkAgentNice {
    private String billedTime;
    private String execTime;
    private String logs;
    private ContactIdTalkNice payload;
    private String status;

    public String getBilledTime() {
        return billedTime;
    }

    public String getExecTime() {
        return execTime;
    }

    public String getLogs() {
        return logs;
    }

    public ContactIdTalkNice getPayload() {
        return payload;
    }

    public String getStatus() {
        return status;
    }

    public void setBilledTime(String billedTime) {
        this.billedTime = billedTime;
    }

    /**
     * Assigns the payload field. No method named setPayload exists, so this is the only way to set
     * it, and getPayload reads back what it stored.
     */
    public void setContactId(ContactIdTalkNice contactId) {
        this.payload = contactId;
    }

    public void setExecTime(String execTime) {
        this.execTime = execTime;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
