/*
 * Pairs a chat reply with the kind of request that produced it, so that one handler can tell the
 * replies apart.
 */
package com.drarimex.contact.data.events.chat;

import com.drarimex.contact.data.api.pojo.ChatResponse;

/**
 * Reply of a chat request, tagged with the request that produced it.
 */
public class ChatResponseEvent {

    /**
     * There is one constant for each ChatService call that replies with a ChatResponse;
     * request-chat has its own event.
     */
    public enum ChatRequestType {
        START, SEND, REFRESH, START_TYPING, STOP_TYPING, DISCONNECT
    }

    public final ChatResponse response;
    public final ChatRequestType requestType;

    public ChatResponseEvent(ChatResponse response, ChatRequestType requestType) {
        this.response = response;
        this.requestType = requestType;
    }
}
