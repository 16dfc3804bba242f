/*
 * Carries the arguments of a chat refresh in ChatService.refresh order: the service id, the
 * transcript position, the message text and the verbose flag.
 */
package com.drarimex.contact.data.events.chat;

public class ChatRefreshEvent {

    public final String serviceId;
    public final int transcriptPosition;
    public final String message;
    public final boolean verbose;

    public ChatRefreshEvent(String serviceId, int transcriptPosition, String message, boolean verbose) {
        this.serviceId = serviceId;
        this.transcriptPosition = transcriptPosition;
        this.message = message;
        this.verbose = verbose;
    }
}
