/*
 * Serializable record of one history entry with fifteen string fields: identifiers, contact
 * details, message content and subject, action type, status, target, language and three time
 * values. Every field is a plain String, including the date-time ones, so no parsing, time zone or
 * ordering logic lives here. Because every field is a String, a whole instance can go through
 * standard Java serialization.
 */
package com.drarimex.contact.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure. Adding, removing
 * or renaming members changes that value, and streams written before such a change will then not
 * deserialize.
 */
public class History implements Serializable{
    private String actionType;
    private String customer;
    private String deviceDatetime;
    private String email;
    private String genesysRequestID;
    private String id;
    private String lastUpdate;
    private String location;
    private String msgContent;
    private String phone;
    /**
     * R_Language breaks the lower-camel pattern, so its setter takes r_Language and assigns it
     * without this.
     */
    private String R_Language;
    private String requestDateTime;
    private String status;
    private String subject;
    private String target;

    public String getActionType() {
        return actionType;
    }

    public String getCustomer() {
        return customer;
    }

    public String getDeviceDatetime() {
        return deviceDatetime;
    }

    public String getEmail() {
        return email;
    }

    public String getGenesysRequestID() {
        return genesysRequestID;
    }

    public String getId() {
        return id;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLocation() {
        return location;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getPhone() {
        return phone;
    }

    public String getR_Language() {
        return R_Language;
    }

    public String getRequestDateTime() {
        return requestDateTime;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public String getTarget() {
        return target;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setDeviceDatetime(String deviceDatetime) {
        this.deviceDatetime = deviceDatetime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGenesysRequestID(String genesysRequestID) {
        this.genesysRequestID = genesysRequestID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setR_Language(String r_Language) {
        R_Language = r_Language;
    }

    public void setRequestDateTime(String requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
