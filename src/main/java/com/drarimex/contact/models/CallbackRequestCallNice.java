/*
 * Mutable response envelope with int billed and execution times, log and status strings, and a
 * CallbackIdNice payload, so the payload nests a callback id, a code and a message. Unset ints
 * read as 0 and unset references as null.
 */
package com.drarimex.contact.models;

public class CallbackRequestCallNice {
    private int billedTime;
    private int execTime;
    private String logs;
    private CallbackIdNice payload;
    private String status;

    public int getBilledTime() {
        return billedTime;
    }

    public int getExecTime() {
        return execTime;
    }

    public String getLogs() {
        return logs;
    }

    public CallbackIdNice getPayload() {
        return payload;
    }

    public String getStatus() {
        return status;
    }

    public void setBilledTime(int billedTime) {
        this.billedTime = billedTime;
    }

    public void setExecTime(int execTime) {
        this.execTime = execTime;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public void setPayload(CallbackIdNice payload) {
        this.payload = payload;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
