/*
 * Immutable pair set once by the constructor; the body and the flag are read back unchanged, and
 * nothing checks one against the other.
 */
package com.drarimex.contact.models;

/**
 * Outcome of the multipart e-mail upload: the reply body and whether the server accepted it.
 */
public class SendEmailResponse {
    private String response;
    private boolean successful;

    public SendEmailResponse(String response, boolean successful) {
        this.response = response;
        this.successful = successful;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
