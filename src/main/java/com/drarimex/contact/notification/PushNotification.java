/*
 * Mutable holder filled through its setters and read back unchanged through its getters; any field
 * not yet set stays null.
 */
package com.drarimex.contact.notification;

/**
 * A push message kept by App until HomeActivity opens it. msgType is FLASH, HTML, URL or FILE.
 */
public class PushNotification {
    private String msg;
    /**
     * A plain string; nothing here checks it against the four message types.
     */
    private String msgType;
    private String title;
    private String url;

    public String getMsg() {
        return msg;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
