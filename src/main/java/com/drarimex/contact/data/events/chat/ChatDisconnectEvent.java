/*
 * Names the chat service to disconnect, with the verbose flag for that request.
 */
package com.drarimex.contact.data.events.chat;

public class ChatDisconnectEvent {

    public final String serviceId;
    public final boolean verbose;

    public ChatDisconnectEvent(String serviceId, boolean verbose) {
        this.serviceId = serviceId;
        this.verbose = verbose;
    }
}
