/*
 * Immutable chat row: a layout type, the sender and the text, all fixed at construction.
 */
package com.drarimex.contact.models;

/**
 * One line of a chat transcript. type picks the row layout: 0 own message, 1 message from the
 * other side, 2 info message, 3 translation.
 */
public class ChatMessage {
    /**
     * Values outside 0 to 3 are stored as given; no check is made here.
     */
    private int type;
    private String from;
    private String message;

    public ChatMessage(int type, String from, String message) {
        this.type = type;
        this.from = from;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }
}
