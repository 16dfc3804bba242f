/*
 * Checks that the chat manager the App registers turns each request event posted on the default
 * EventBus into exactly one result event. The check points to the test stub through App's host and
 * port fields. It creates a chat, starts it and sends a message, then sends to an unknown chat id,
 * then sends with no server answering. A small subscriber collects the results. Every request goes
 * through await, so the steps run strictly one after another.
 */
package com.drarimex.contact.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.data.events.UnknownErrorEvent;
import com.drarimex.contact.data.events.chat.ChatBasicResponseEvent;
import com.drarimex.contact.data.events.chat.ChatCreateBasicEvent;
import com.drarimex.contact.data.events.chat.ChatErrorEvent;
import com.drarimex.contact.data.events.chat.ChatResponseEvent;
import com.drarimex.contact.data.events.chat.ChatSendEvent;
import com.drarimex.contact.data.events.chat.ChatStartEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class ChatServiceManagerTest extends AppTest {

    /** Collects the result events the manager posts. */
    public static class Results {
        /**
         * await clears this list before each request, and then it expects exactly one entry, so a
         * request that posts two results fails the test.
         */
        final List<Object> events = new ArrayList<>();

        public void onEvent(ChatBasicResponseEvent e) {
            events.add(e);
        }

        public void onEvent(ChatResponseEvent e) {
            events.add(e);
        }

        public void onEvent(ChatErrorEvent e) {
            events.add(e);
        }

        public void onEvent(UnknownErrorEvent e) {
            events.add(e);
        }
    }

    /**
     * Posts the request and polls until a result arrives. It asserts there was only one result and
     * returns it, and the caller casts it to the type that case should produce. A wrong result
     * type shows up as a ClassCastException at the caller.
     */
    private static Object await(Results results, Object request) {
        results.events.clear();
        EventBus.getDefault().post(request);
        // The result may be delivered after post returns, so the list is polled instead of read at
        // once.
        idleUntil("a result event", () -> !results.events.isEmpty());
        assertEquals(1, results.events.size());
        return results.events.get(0);
    }

    /** The manager App registers: a reply gives a response event, an error reply ChatErrorEvent, no reply UnknownErrorEvent. */
    @Test
    public void requestsSplitIntoResponseChatErrorAndUnknownError() {
        // The manager reads its target from these App fields, so it talks to the local stub on the
        // stub's own port.
        App.instance.chatHost = "http://127.0.0.1";
        App.instance.chatPort = stub.getPort();
        Results results = new Results();
        // Must come before the first post, or no result reaches the list. The finally block
        // removes it so later tests do not share this subscriber on the default bus.
        EventBus.getDefault().register(results);
        try {
            // The id from the create reply is reused by start and send. The send then checks that
            // the stub's transcript ends with the text just sent.
            String id = ((ChatBasicResponseEvent) await(results, new ChatCreateBasicEvent(false, new HashMap<>()))).response.getId();
            ChatResponseEvent started = (ChatResponseEvent) await(results, new ChatStartEvent(id, false, "Ann", "Lee",
                    "ann@acme.example", "IT chat", "u-1", "Ann Lee", null, null, null, false));
            assertEquals(ChatResponseEvent.ChatRequestType.START, started.requestType);
            ChatResponseEvent sent = (ChatResponseEvent) await(results, new ChatSendEvent(id, "hello", false));
            assertEquals(ChatResponseEvent.ChatRequestType.SEND, sent.requestType);
            assertEquals("hello", sent.response.getTranscriptToShow().get(sent.response.getTranscriptToShow().size() - 1).getText());

            // An id the stub does not know gets an error reply, and that reply must come back as
            // ChatErrorEvent with the stub's message kept in its exception.
            ChatErrorEvent error = (ChatErrorEvent) await(results, new ChatSendEvent("no-such-chat", "hello", false));
            assertTrue(error.exception.getMessage(), error.exception.getMessage().contains("not found"));

            // Moves the manager off the stub's port, so this send gets no reply at all and must
            // surface as UnknownErrorEvent rather than ChatErrorEvent.
            App.instance.chatPort = 9;
            assertTrue(await(results, new ChatSendEvent(id, "hello", false)) instanceof UnknownErrorEvent);
        } finally {
            EventBus.getDefault().unregister(results);
        }
    }
}
