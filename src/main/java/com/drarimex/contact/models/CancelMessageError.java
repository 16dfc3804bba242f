/*
 * Pairs an int code with a MessageCallbackError message and serves as the payload type of
 * CallbackCancelNice.
 */
package com.drarimex.contact.models;

public class CancelMessageError {
    private int code;
    private MessageCallbackError msg;

    public int getCode() {
        return code;
    }

    public MessageCallbackError getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(MessageCallbackError msg) {
        this.msg = msg;
    }
}
