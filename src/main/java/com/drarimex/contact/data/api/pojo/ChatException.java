/*
 * Gson fills message from the chat error body's message key.
 */
package com.drarimex.contact.data.api.pojo;

/**
 * Error body of a failed GMS chat call.
 */
public class ChatException {

    private String message;

    public String getMessage() {
        return message;
    }
}
