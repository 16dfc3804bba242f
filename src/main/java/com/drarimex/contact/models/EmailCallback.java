/*
 * Mutable pair of a string interaction id and an int status code. The code reads 0 and the id
 * reads null until their setters run.
 */
package com.drarimex.contact.models;

public class EmailCallback {
    private String interactionId;
    private int statusCode;

    public String getInteractionId() {
        return interactionId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
