/*
 * Keeps every chat session as a JSON object in creation order, shared by the customer side
 * (service) and the agent side (operator). Both append to one transcript and push the new state
 * through the Comet endpoint to the session's GMS user. A session goes from WAITING to CONNECTED
 * to DISCONNECTED, and each reply carries the transcript from a given position onward.
 */
package com.drarimex.contact.stubs;

import static com.drarimex.contact.stubs.StubServer.obj;
import static com.drarimex.contact.stubs.StubServer.str;
import static com.drarimex.contact.stubs.StubServer.with;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** GMS chat sessions (chat API v1 under /genesys/1/service/..) and the operator's side of them. */
class Chats {

    final Comet comet = new Comet();
    private final StubServer server;
    private final Map<String, JsonObject> chats = new LinkedHashMap<>();

    Chats(StubServer server) {
        this.server = server;
    }

    JsonObject create(String gmsUser, StubServer.Form f) {
        JsonObject chat = obj("id", "chat-" + server.newId(), "gmsUser", gmsUser == null ? "" : gmsUser, "firstName", f.get("firstName"),
                "lastName", f.get("lastName"), "email", f.get("email"), "subject", f.get("subject"), "phone", f.get("_customer_number"),
                "state", "WAITING", "agent", "", "transcript", new JsonArray());
        chats.put(str(chat, "id"), chat);
        return chat;
    }

    JsonArray all() {
        JsonArray list = new JsonArray();
        chats.values().forEach(list::add);
        return list;
    }

    /** /genesys/1/service/request-chat and /genesys/1/service/{id}/ixn/chat[/send|refresh|startTyping|stopTyping|disconnect]. */
    Object service(String[] seg, StubServer.Form f, String gmsUser) {
        if (seg.length == 4 && seg[3].equals("request-chat")) {
            String id = str(create(gmsUser, f), "id");
            return obj("_chatIxnAPI-CREATE-URL", server.self() + "/genesys/1/service/" + id + "/ixn/chat", "_id", id);
        }
        JsonObject chat = seg.length >= 6 && seg[4].equals("ixn") && seg[5].equals("chat") ? chats.get(seg[3]) : null;
        if (chat == null)
            throw new StubServer.Fail(404, "Chat service " + (seg.length > 3 ? seg[3] : "") + " not found");
        String op = seg.length > 6 ? seg[6] : "start", state = str(chat, "state");
        if (state.equals("DISCONNECTED") && !op.equals("refresh"))
            throw new StubServer.Fail(400, "Chat session is closed");
        if (state.equals("WAITING") != op.equals("start"))
            throw new StubServer.Fail(400, state.equals("WAITING") ? "Chat session is not started" : "Chat session is already started");
        int from = size(chat);
        switch (op) {
            case "start":
                for (String field : new String[]{"firstName", "lastName", "email", "subject"})
                    if (f.containsKey(field))
                        chat.addProperty(field, f.get(field));
                with(chat, "gmsUser", gmsUser != null ? gmsUser : f.getOrDefault("subscriptionID", str(chat, "gmsUser")),
                        "nickname", f.getOrDefault("userDisplayName", str(chat, "firstName")), "state", "CONNECTED",
                        "chatSessionId", "session-" + server.newId(), "userId", "user-" + server.newId(), "secureKey", UUID.randomUUID().toString());
                from = 0;
                add(chat, "Notice.Joined", "", false);
                break;
            case "send":
                add(chat, "Message.Text", f.get("message"), false);
                break;
            case "refresh":
                from = Math.max(0, Math.min(size(chat), Integer.parseInt("0" + StubServer.digits(f.get("transcriptPosition")))));
                if (!f.get("message").isEmpty() && !state.equals("DISCONNECTED"))
                    add(chat, "Message.Text", f.get("message"), false);
                break;
            case "startTyping":
            case "stopTyping":
                chat.addProperty("clientTyping", op.equals("startTyping"));
                break;
            case "disconnect":
                add(chat, "Notice.Left", "", false);
                chat.addProperty("state", "DISCONNECTED");
                break;
            default:
                throw new StubServer.Fail(404, "Unknown chat request " + op);
        }
        if (size(chat) > from || op.equals("disconnect"))
            publish(chat);
        return response(chat, from);
    }

    /** POST /operator/chat/{id}/{join|message|typing|end}: the agent's side (fields nickname, text, on=false). */
    Object operator(String id, String op, StubServer.Form f) {
        JsonObject chat = chats.get(id);
        if (chat == null || str(chat, "state").equals("DISCONNECTED"))
            throw new StubServer.Fail(chat == null ? 404 : 400, chat == null ? "No chat " + id : "Chat session is closed");
        if (str(chat, "agent").isEmpty() && !op.equals("end")) {
            chat.addProperty("agent", f.getOrDefault("nickname", "Agent"));
            add(chat, "Notice.Joined", "", true);
        }
        switch (op) {
            case "join":
                break;
            case "message":
                add(chat, "Message.Text", f.get("text"), true);
                break;
            case "typing":
                add(chat, "false".equals(f.get("on")) ? "Notice.TypingStopped" : "Notice.TypingStarted", "", true);
                break;
            case "end":
                if (!str(chat, "agent").isEmpty())
                    add(chat, "Notice.Left", "", true);
                chat.addProperty("state", "DISCONNECTED");
                break;
            default:
                throw new StubServer.Fail(404, "Unknown operator chat request " + op);
        }
        publish(chat);
        return response(chat, 0);
    }

    private static int size(JsonObject chat) {
        return chat.getAsJsonArray("transcript").size();
    }

    /** A transcript entry: event, nickname, text, party id, party type. */
    private void add(JsonObject chat, String event, String text, boolean agent) {
        JsonArray entry = new JsonArray();
        entry.add(event);
        entry.add(str(chat, agent ? "agent" : "nickname"));
        entry.add(text);
        entry.add(agent ? "agent-" + str(chat, "id") : str(chat, "userId"));
        entry.add(agent ? "AGENT" : "CLIENT");
        chat.getAsJsonArray("transcript").add(entry);
    }

    private void publish(JsonObject chat) {
        comet.publish(str(chat, "gmsUser"), obj("message", response(chat, size(chat)), "tag", "service.chat.refresh." + str(chat, "id")));
    }

    private static JsonObject response(JsonObject chat, int from) {
        JsonArray transcript = chat.getAsJsonArray("transcript"), tail = new JsonArray();
        for (int i = from; i < transcript.size(); i++)
            tail.add(transcript.get(i));
        String state = str(chat, "state");
        return obj("chatIxnState", state.equals("WAITING") ? "CONNECTED" : state, "chatSessionId", str(chat, "chatSessionId"),
                "userId", str(chat, "userId"), "secureKey", str(chat, "secureKey"), "chatServiceMessage", "Chat service " + str(chat, "subject"),
                "transcriptPosition", transcript.size(), "transcriptToShow", tail);
    }
}
