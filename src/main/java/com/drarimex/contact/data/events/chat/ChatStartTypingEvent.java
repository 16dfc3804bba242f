/*
 * Names the chat service that a start-typing notice goes to, with the verbose flag.
 */
package com.drarimex.contact.data.events.chat;

public class ChatStartTypingEvent {

    public final String serviceId;
    public final boolean verbose;

    public ChatStartTypingEvent(String serviceId, boolean verbose) {
        this.serviceId = serviceId;
        this.verbose = verbose;
    }
}
