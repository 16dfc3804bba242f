/*
 * The three states a chat session can be reported in.
 */
package com.drarimex.contact.data.api.pojo;

public enum ChatState {
    CONNECTED,
    TRANSCRIPT,
    DISCONNECTED
}
