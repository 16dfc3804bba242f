/*
 * Wraps the reply of a basic chat request so that it can be passed on as one event.
 */
package com.drarimex.contact.data.events.chat;

import com.drarimex.contact.data.api.pojo.ChatBasicResponse;

public class ChatBasicResponseEvent {

    public final ChatBasicResponse response;

    public ChatBasicResponseEvent(ChatBasicResponse response) {
        this.response = response;
    }
}
