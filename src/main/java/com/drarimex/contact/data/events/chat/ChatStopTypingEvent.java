/*
 * Names the chat service that a stop-typing notice goes to, with the verbose flag.
 */
package com.drarimex.contact.data.events.chat;

public class ChatStopTypingEvent {

    public final String serviceId;
    public final boolean verbose;

    public ChatStopTypingEvent(String serviceId, boolean verbose) {
        this.serviceId = serviceId;
        this.verbose = verbose;
    }
}
