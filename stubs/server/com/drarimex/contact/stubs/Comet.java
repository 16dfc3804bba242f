/*
 * Serves CometD long-polling batches: a handshake registers a client, a repeat connect waits in a
 * Hold for a Chats publication, and only /_genesys subscribers receive publications.
 */
package com.drarimex.contact.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** GMS's CometD end (Bayeux 1.0, long polling) at /genesys/cometd: clients subscribe to /_genesys and get chat notifications. */
class Comet {

    static final long TIMEOUT = 10000;
    private static final JsonObject GONE = new JsonObject();

    /**
     * Clients leave this map only on /meta/disconnect; CometD also drops clients that stop
     * reconnecting within the advised interval.
     */
    private final Map<String, Client> clients = new HashMap<>();

    static class Client {
        final String id = "c" + UUID.randomUUID().toString().replace("-", "");
        final Set<String> channels = new HashSet<>();
        final BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        String gmsUser;
        boolean connected;
    }

    /** A /meta/connect held until a publication is queued for the client, or the timeout. */
    static class Hold {
        final Client client;
        final JsonArray replies;
        final JsonObject connect;

        Hold(Client client, JsonArray replies, JsonObject connect) {
            this.client = client;
            this.replies = replies;
            this.connect = connect;
        }

        JsonArray await() {
            try {
                JsonObject first = client.queue.poll(TIMEOUT, TimeUnit.MILLISECONDS);
                for (JsonObject m = first; m != null && m != GONE; m = client.queue.poll())
                    replies.add(m);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            replies.add(connect);
            return replies;
        }
    }

    Object handle(String gmsUser, byte[] body) {
        JsonElement parsed = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        JsonArray messages = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        if (parsed.isJsonObject())
            messages.add(parsed);
        JsonArray replies = new JsonArray();
        Hold hold = null;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String channel = StubServer.str(m, "channel");
            JsonObject r = StubServer.obj("channel", channel);
            if (m.has("id"))
                r.add("id", m.get("id"));
            Client client = clients.get(StubServer.str(m, "clientId"));
            JsonObject advice = StubServer.obj("reconnect", "retry", "interval", 0);
            if (channel.equals("/meta/handshake")) {
                client = new Client();
                client.gmsUser = gmsUser;
                clients.put(client.id, client);
                JsonArray types = new JsonArray();
                types.add("long-polling");
                r.add("supportedConnectionTypes", types);
                r.addProperty("version", "1.0");
                advice.addProperty("timeout", TIMEOUT);
            } else if (client == null) {
                replies.add(StubServer.with(r, "successful", false, "error", "402::Unknown client", "advice", StubServer.with(advice, "reconnect", "handshake")));
                continue;
            }
            StubServer.with(r, "successful", true, "clientId", client.id);
            // Messages on other channels are acknowledged but delivered nowhere, where Bayeux
            // passes a publish on to the channel's subscribers.
            switch (channel) {
                case "/meta/handshake":
                case "/meta/connect":
                    r.add("advice", advice);
                    if (channel.equals("/meta/connect") && client.connected) {
                        hold = new Hold(client, replies, r);
                        continue;
                    }
                    client.connected = channel.equals("/meta/connect");
                    break;
                case "/meta/subscribe":
                case "/meta/unsubscribe":
                    r.add("subscription", m.get("subscription"));
                    if (channel.equals("/meta/subscribe"))
                        client.channels.add(StubServer.str(m, "subscription"));
                    else
                        client.channels.remove(StubServer.str(m, "subscription"));
                    break;
                case "/meta/disconnect":
                    clients.remove(client.id);
                    client.queue.offer(GONE);
                    break;
            }
            replies.add(r);
        }
        return hold != null ? hold : replies;
    }

    /** Queues a publication on /_genesys for the clients of that GMS user (every client when either side has none). */
    void publish(String gmsUser, JsonObject data) {
        JsonObject message = StubServer.obj("channel", "/_genesys", "data", data);
        for (Client client : clients.values())
            if (client.channels.contains("/_genesys") && (gmsUser == null || gmsUser.isEmpty() || client.gmsUser == null
                    || client.gmsUser.isEmpty() || client.gmsUser.equals(gmsUser)))
                client.queue.offer(message);
    }
}
