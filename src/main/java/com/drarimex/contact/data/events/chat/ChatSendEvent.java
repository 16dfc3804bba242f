/*
 * Carries a message to post to one chat service, with the verbose flag for ChatService.send.
 */
package com.drarimex.contact.data.events.chat;

public class ChatSendEvent {

    public final String serviceId;
    public final String message;
    public final boolean verbose;

    public ChatSendEvent(String serviceId, String message, boolean verbose) {
        this.serviceId = serviceId;
        this.message = message;
        this.verbose = verbose;
    }
}
