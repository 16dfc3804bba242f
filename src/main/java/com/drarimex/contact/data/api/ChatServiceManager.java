/*
 * Turns chat request events into asynchronous REST calls on the injected ChatService, and reports
 * each outcome as a new event on the default EventBus. Each handler copies the request fields out
 * of its event and passes an anonymous Retrofit callback. On success the callback posts a
 * ChatResponseEvent tagged with the request type, or a ChatBasicResponseEvent for the create call.
 * On failure it posts a ChatErrorEvent if the HTTP body decodes as a ChatException, and an
 * UnknownErrorEvent otherwise. No chat state is kept here, and nothing enforces an order between
 * create, start, send, refresh and disconnect: each event triggers its own call independently.
 */
package com.drarimex.contact.data.api;

import com.drarimex.contact.App;
import com.drarimex.contact.data.api.pojo.ChatBasicResponse;
import com.drarimex.contact.data.api.pojo.ChatException;
import com.drarimex.contact.data.api.pojo.ChatResponse;
import com.drarimex.contact.data.events.UnknownErrorEvent;
import com.drarimex.contact.data.events.chat.ChatBasicResponseEvent;
import com.drarimex.contact.data.events.chat.ChatCreateBasicEvent;
import com.drarimex.contact.data.events.chat.ChatDisconnectEvent;
import com.drarimex.contact.data.events.chat.ChatErrorEvent;
import com.drarimex.contact.data.events.chat.ChatRefreshEvent;
import com.drarimex.contact.data.events.chat.ChatResponseEvent;
import com.drarimex.contact.data.events.chat.ChatSendEvent;
import com.drarimex.contact.data.events.chat.ChatStartEvent;
import com.drarimex.contact.data.events.chat.ChatStartTypingEvent;
import com.drarimex.contact.data.events.chat.ChatStopTypingEvent;
import com.drarimex.contact.utils.Log;

import com.squareup.otto.Subscribe;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatServiceManager {

    /**
     * Remote chat endpoint; each handler makes exactly one asynchronous call on it per received
     * event.
     */
    private final ChatService chatService;
    /**
     * Results are posted here rather than returned, so callers learn the outcome only by listening
     * for the response and error event types.
     */
    private final EventBus bus;

    public ChatServiceManager(ChatService chatService) {
        this.chatService = chatService;
        // Takes the process-wide default bus instead of an injected one, so any subscriber
        // registered on that default instance receives the responses.
        this.bus = EventBus.getDefault();
    }

    /**
     * Only logs the error. The failure callbacks below post UnknownErrorEvent on this same default
     * bus, so if this instance is registered there, it also logs its own failures.
     */
    @Subscribe
    public void onEvent(UnknownErrorEvent e) {
        Log.debug("Error", e.error.toString());
    }

    @Subscribe
    public void onEvent(ChatCreateBasicEvent e) {
        // The basic create call returns a create URL and an id, which are wrapped in
        // ChatBasicResponseEvent rather than in the ChatResponseEvent used by the other calls.
        chatService.basicChat(e.verbose, e.params, new Callback<ChatBasicResponse>() {
            @Override
            public void success(ChatBasicResponse basicResponse, Response response) {
                bus.post(new ChatBasicResponseEvent(basicResponse));
            }

            @Override
            public void failure(RetrofitError error) {
                // A server reply carries a ChatException body; anything else is reported as unknown
                try {
                    // A null response means no HTTP reply was received, for example on a network
                    // failure, so there is no body to decode.
                    if (null != error.getResponse()) {
                        // If the body cannot be converted to ChatException, the exception is
                        // swallowed by the empty catch and control falls through to the
                        // unknown-error path.
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        // Returning here stops an UnknownErrorEvent from also being posted for the
                        // same failure.
                        return;
                    }
                } catch (Exception e) {
                }
                // Each handler logs a different tag suffix, so the failing call can be told apart
                // in the debug log.
                Log.debug("unknownerreor", "here11");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }

    @Subscribe
    public void onEvent(ChatDisconnectEvent e) {
        // Disconnect, refresh, send, start typing and stop typing each post ChatResponseEvent with
        // their own ChatRequestType, so one subscriber can tell which request produced a response;
        // their failure handling matches the create call above.
        chatService.disconnect(e.serviceId, e.verbose, new Callback<ChatResponse>() {
            @Override
            public void success(ChatResponse chatResponse, Response response) {
                bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.DISCONNECT));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (null != error.getResponse()) {
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        return;
                    }
                } catch (Exception e) {
                }
                Log.debug("unknownerreor", "here12");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }

    @Subscribe
    public void onEvent(ChatRefreshEvent e) {
        // Sends the caller's transcript position and message along with the service id; the
        // ChatResponse that comes back is tagged REFRESH.
        chatService.refresh(e.serviceId, e.transcriptPosition, e.message, e.verbose, new Callback<ChatResponse>() {
            @Override
            public void success(ChatResponse chatResponse, Response response) {
                bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.REFRESH));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (null != error.getResponse()) {
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        return;
                    }
                } catch (Exception e) {
                }
                Log.debug("unknownerreor", "here13");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }

    @Subscribe
    public void onEvent(ChatSendEvent e) {
        chatService.send(e.serviceId, e.message, e.verbose, new Callback<ChatResponse>() {
            @Override
            public void success(ChatResponse chatResponse, Response response) {
                bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.SEND));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (null != error.getResponse()) {
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        return;
                    }
                } catch (Exception e) {
                }
                Log.debug("unknownerreor", "here14");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }

    @Subscribe
    public void onEvent(ChatStartEvent e) {
        // The user name comes from the stored gms_user preference and falls back to myuser when it
        // is unset. The fixed comet argument and the event's name, email, subject, subscription
        // and push-notification fields are forwarded unchanged.
        chatService.startChat(e.serviceId, App.instance.getPreferences().getString("gms_user", "myuser"), e.verbose, "comet", e.firstName, e.lastName,e.email,e.subject,e.subscriptionId,e.userDisplayName,
                e.pushNotificationDeviceId,e.pushNotificationType,e.pushNotificationLanguage,
                e.pushNotificationDebug, new Callback<ChatResponse>() {
                    @Override
                    public void success(ChatResponse chatResponse, Response response) {
                        bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.START));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            if (null != error.getResponse()) {
                                ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                                bus.post(new ChatErrorEvent(chatException));
                                return;
                            }
                        } catch (Exception e) {
                        }
                        // Unlike the other handlers, this log also records the request URL of the
                        // failed start call.
                        Log.debug("unknownerreor", "here15 " + error.getUrl());
                        bus.post(new UnknownErrorEvent(error));

                    }
                });
    }

    @Subscribe
    public void onEvent(ChatStartTypingEvent e) {
        chatService.startTyping(e.serviceId, e.verbose, new Callback<ChatResponse>() {
            @Override
            public void success(ChatResponse chatResponse, Response response) {
                bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.START_TYPING));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (null != error.getResponse()) {
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        return;
                    }
                } catch (Exception e) {
                }
                Log.debug("unknownerreor", "here16");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }

    @Subscribe
    public void onEvent(ChatStopTypingEvent e) {
        chatService.stopTyping(e.serviceId, e.verbose, new Callback<ChatResponse>() {
            @Override
            public void success(ChatResponse chatResponse, Response response) {
                bus.post(new ChatResponseEvent(chatResponse, ChatResponseEvent.ChatRequestType.STOP_TYPING));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (null != error.getResponse()) {
                        ChatException chatException = (ChatException) error.getBodyAs(ChatException.class);
                        bus.post(new ChatErrorEvent(chatException));
                        return;
                    }
                } catch (Exception e) {
                }
                Log.debug("unknownerreor", "here17");
                bus.post(new UnknownErrorEvent(error));

            }
        });
    }
}
