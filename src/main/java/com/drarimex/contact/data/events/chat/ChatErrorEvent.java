/*
 * Wraps the parsed error body of a failed chat call so that it can be passed on.
 */
package com.drarimex.contact.data.events.chat;

import com.drarimex.contact.data.api.pojo.ChatException;

public class ChatErrorEvent {

    public final ChatException exception;

    public ChatErrorEvent(ChatException exception) {
        this.exception = exception;
    }
}
