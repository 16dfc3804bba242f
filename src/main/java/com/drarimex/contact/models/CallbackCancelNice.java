/*
 * Mutable response envelope carrying int billed and execution times, a log string, a status string
 * and a CancelMessageError payload that nests a code and message. Each field keeps its default
 * value of 0 or null until its setter runs, and the setters overwrite it without validation.
 */
package com.drarimex.contact.models;

public class CallbackCancelNice {
    private int billedTime;
    private int execTime;
    private String logs;
    private CancelMessageError payload;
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

    public CancelMessageError getPayload() {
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

    public void setPayload(CancelMessageError payload) {
        this.payload = payload;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
