/*
 * Gives Retrofit its base URL on demand by joining chatHost and chatPort with a colon.
 */
package com.drarimex.contact.data.retrofit;

import com.drarimex.contact.App;

import retrofit.Endpoint;

/**
 * The GMS host and port of the chat service definition (App.chatHost/chatPort, set at login), read
 * on every request, since the graph is built before login. The chat API paths start at /genesys.
 */
public class GmsEndpoint implements Endpoint {

    @Override
    public String getUrl() {
        // No scheme is added here, so chatHost must already contain one for Retrofit to build a
        // valid URL.
        return App.instance.chatHost + ":" + App.instance.chatPort;
    }

    @Override
    public String getName() {
        return "GMS";
    }
}
