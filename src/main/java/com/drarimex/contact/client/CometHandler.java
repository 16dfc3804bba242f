package com.drarimex.contact.client;

import k.a.a.c.b_2;

/**
 * Callbacks for a comet connection's connect, disconnect and message events.
 */
public interface CometHandler {
    void onConnect();
    void onDisconnect();
    void onMessage(b_2 cometMessage, k.a.a.b_2 response);
}
