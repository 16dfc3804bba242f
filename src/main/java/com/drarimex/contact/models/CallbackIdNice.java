/*
 * Mutable bean pairing an int callback id and an int code with a MessageCallbackError message. The
 * two ints read 0 and the message reads null until their setters run.
 */
package com.drarimex.contact.models;

public class CallbackIdNice {
    private int callbackId;
    private int code;
    private MessageCallbackError msg;

    public int getCallbackId() {
        return callbackId;
    }

    public int getCode() {
        return code;
    }

    public MessageCallbackError getMsg() {
        return msg;
    }

    public void setCallbackId(int callbackId) {
        this.callbackId = callbackId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(MessageCallbackError msg) {
        this.msg = msg;
    }
}
