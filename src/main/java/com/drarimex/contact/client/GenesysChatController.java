/*
 * Opens and closes the CometD session that a GMS chat uses for server notifications. start builds
 * a long-polling transport over the injected Jetty client, and that transport puts the gms_user
 * header on every exchange. Control then passes through meta listeners: a successful handshake
 * subscribes to /_genesys, a successful subscribe calls the handler's onConnect, each notification
 * goes to onMessage and any disconnect reply calls onDisconnect. getChatResponse turns a
 * notification's data into a ChatResponse, and stop ends the session and then the Jetty client.
 */
package com.drarimex.contact.client;

import android.content.SharedPreferences;

import com.drarimex.contact.data.api.pojo.ChatResponse;
import com.drarimex.contact.utils.Log;
import com.google.gson.Gson;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The GMS CometD connection of a chat: long polling over the started Jetty client, with the
 * gms_user header on each request, subscribed to the GMS notification channel.
 */
public class GenesysChatController {

    public static final String CHANNEL = "/_genesys";

    private final SharedPreferences sharedPreferences;
    private final HttpClient httpClient;
    private final Gson gson;
    /**
     * Set by start and null until then, which is why stop checks it.
     */
    private BayeuxClient bayeuxClient;

    public GenesysChatController(SharedPreferences sharedPreferences, HttpClient httpClient, Gson gson) {
        this.sharedPreferences = sharedPreferences;
        this.httpClient = httpClient;
        this.gson = gson;
    }

    /**
     * Connects to cometUrl. The handler's onConnect follows the subscription, onMessage each
     * notification and onDisconnect the end of the connection.
     */
    public void start(String cometUrl, final CometHandler handler) {
        // Read once per start, so a gms_user stored later only reaches the next connection; myuser
        // is used when none is stored.
        final String gmsUser = sharedPreferences.getString("gms_user", "myuser");
        LongPollingTransport transport = new LongPollingTransport(new HashMap<String, Object>(), httpClient) {
            @Override
            protected void customize(ContentExchange exchange) {
                // The base customization runs first, so the header is added on top of the
                // transport's own request setup.
                super.customize(exchange);
                exchange.setRequestHeader("gms_user", gmsUser);
            }
        };
        bayeuxClient = new BayeuxClient(cometUrl, transport);
        // Created once, so every successful handshake, including a repeated one, subscribes this
        // same listener object.
        final ClientSessionChannel.MessageListener notificationListener = new ClientSessionChannel.MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                handler.onMessage(channel, message);
            }
        };
        bayeuxClient.getChannel(Channel.META_HANDSHAKE).addListener(new ClientSessionChannel.MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                if (message.isSuccessful()) {
                    // Subscribing waits for a successful handshake; a failed handshake reply
                    // subscribes nothing, so onConnect never follows it.
                    bayeuxClient.getChannel(CHANNEL).subscribe(notificationListener);
                }
            }
        });
        bayeuxClient.getChannel(Channel.META_SUBSCRIBE).addListener(new ClientSessionChannel.MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                if (message.isSuccessful()) {
                    // Fires on every successful subscribe reply, not only the first.
                    handler.onConnect();
                }
            }
        });
        bayeuxClient.getChannel(Channel.META_DISCONNECT).addListener(new ClientSessionChannel.MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                // Runs for every disconnect reply, whether it succeeded or not.
                handler.onDisconnect();
            }
        });
        // The listeners are registered before the handshake, so its meta replies reach them.
        bayeuxClient.handshake();
    }

    /**
     * The chat state a notification carries under "message".
     */
    public ChatResponse getChatResponse(Message message) {
        Map<String, Object> data = message.getDataAsMap();
        // A notification with no data or no message entry yields null, so callers must check the
        // result.
        if (data == null || data.get("message") == null) {
            return null;
        }
        // The nested map is written back to JSON and parsed again so Gson can bind it to
        // ChatResponse's fields, e.g. a map with transcriptPosition 3 gives
        // getTranscriptPosition() == 3.
        return gson.fromJson(gson.toJson(data.get("message")), ChatResponse.class);
    }

    /**
     * Disconnects from CometD and stops the Jetty client.
     */
    public void stop() {
        if (bayeuxClient != null) {
            // Waits up to 1000 ms for the disconnect to complete.
            bayeuxClient.disconnect(1000);
        }
        try {
            // Runs even when start never did; a failure to stop the Jetty client is only logged
            // and not rethrown.
            httpClient.stop();
        } catch (Exception e) {
            Log.debug("CometD", "stop failed " + e);
        }
    }
}
