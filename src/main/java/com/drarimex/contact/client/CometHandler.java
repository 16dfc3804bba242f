/*
 * Callbacks for CometD connection changes and messages received on a channel.
 */
package com.drarimex.contact.client;

import org.cometd.bayeux.client.ClientSessionChannel;

public interface CometHandler {
    void onConnect();
    void onDisconnect();
    void onMessage(ClientSessionChannel cometMessage, org.cometd.bayeux.Message response);
}
