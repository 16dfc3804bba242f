/*
 * Gson fills _id from the JSON key of the same name; nothing sets it afterwards.
 */
package com.drarimex.contact.models;

/**
 * Reply of a scheduled callback request: the id of the booked request.
 */
public class RequestCallback {
    private String _id;

    public String get_id() {
        return _id;
    }
}
