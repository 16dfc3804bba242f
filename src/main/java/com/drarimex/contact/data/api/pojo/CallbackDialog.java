/*
 * Gson fills _id and _text from the JSON keys of the same names; the getters only read them.
 */
package com.drarimex.contact.data.api.pojo;

/**
 * Reply of a chat callback request: the id of the GMS chat service to start and its first text.
 */
public class CallbackDialog {

    private String _id;
    private String _text;

    public String getId() {
        return _id;
    }

    public String getText() {
        return _text;
    }
}
