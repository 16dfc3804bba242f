/*
 * Mutable holder for a single backend URL string, which stays null until set.
 */
package com.drarimex.contact.models;

public class CheckUrlBack {
    private String urlBackend;

    public String getUrlBackend() {
        return urlBackend;
    }

    public void setUrlBackend(String urlBackend) {
        this.urlBackend = urlBackend;
    }
}
