/*
 * Immutable result of the basic chat creation call, delivered to subscribers inside
 * ChatBasicResponseEvent.
 */
package com.drarimex.contact.data.api.pojo;

import com.google.gson.annotations.SerializedName;

public class ChatBasicResponse {

    /**
     * Gson maps the JSON key _chatIxnAPI-CREATE-URL to this field, because that key is not a valid
     * Java identifier.
     */
    @SerializedName("_chatIxnAPI-CREATE-URL")
    private final String createUrl;

    private final String _id;

    public ChatBasicResponse(String createUrl, String id) {
        this.createUrl = createUrl;
        this._id = id;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public String getId() {
        return _id;
    }

    @Override
    public String toString() {
        return ChatBasicResponse.class.getName() + "@" + hashCode() + "[createUrl=" + createUrl + ",_id=" + _id + "]";
    }
}
