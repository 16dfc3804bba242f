/*
 * Holds the verbose flag and the extra form fields of a basic chat request, as
 * ChatService.basicChat takes them.
 */
package com.drarimex.contact.data.events.chat;

import java.util.Map;

public class ChatCreateBasicEvent {

    public final boolean verbose;
    public final Map<String, String> params;

    public ChatCreateBasicEvent(boolean verbose, Map<String, String> params) {
        this.verbose = verbose;
        this.params = params;
    }
}
