/*
 * Gson fills message from the error body's message key.
 */
package com.drarimex.contact.data.api.pojo;

/**
 * Error body of a failed GMS callback call.
 */
public class CallbackException {

    private String message;

    public String getMessage() {
        return message;
    }
}
