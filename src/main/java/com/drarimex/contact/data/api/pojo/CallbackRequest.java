/*
 * Immutable holder for a callback request: an id, a desired time and a URL, each kept as the
 * string it was given. toString prints the class name, the hash code and all three fields, for
 * debugging.
 */
package com.drarimex.contact.data.api.pojo;

public class CallbackRequest {

    private final String _id;
    private final String desiredTime;
    private final String url;

    public CallbackRequest(String id, String desiredTime, String url) {
        this._id = id;
        this.desiredTime = desiredTime;
        this.url = url;
    }

    public String getDesiredTime() {
        return desiredTime;
    }

    public String getId() {
        return _id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return CallbackRequest.class.getName() + "@" + hashCode() + "[_id=" + _id + ",desiredTime=" + desiredTime
                + ",url=" + url + "]";
    }
}
