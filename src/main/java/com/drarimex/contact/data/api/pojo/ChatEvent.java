/*
 * Kinds of chat transcript entries. Gson's SerializedName maps each dotted JSON value, such as
 * Message.Text or Notice.Joined, to its constant when parsing, and back again when serializing.
 */
package com.drarimex.contact.data.api.pojo;

import com.google.gson.annotations.SerializedName;

public enum ChatEvent {

    @SerializedName("Message.Text")
    MESSAGE,

    @SerializedName("Notice.Joined")
    PARTY_JOINED,

    @SerializedName("Notice.Left")
    PARTY_LEFT,

    @SerializedName("Notice.TypingStarted")
    TYPING_STARTED,

    @SerializedName("Notice.TypingStopped")
    TYPING_STOPPED,

    @SerializedName("Notice.PushUrl")
    PUSH_URL,

    @SerializedName("Notice.Custom")
    CUSTOM
}
