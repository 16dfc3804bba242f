/*
 * Runs one chat with an agent: onCreate reads the chat id and details from the intent extras,
 * builds the message list and starts the CometD connection through controller. The first onConnect
 * posts a start event; each reply then arrives as a ChatResponseEvent whose new transcript entries
 * are appended, with transcriptPosition marking how far the transcript has been shown. CometD
 * callbacks arrive off the UI thread and are moved onto it before touching state, while EventBus
 * replies are delivered on the main thread. Leaving stops the connection, stores the chat record
 * in preferences and sends it to the history API, removing the stored record only once sending
 * succeeds.
 */
package com.drarimex.contact.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.adapters.ChatArrayAdapter;
import com.drarimex.contact.baseactivities.BaseChat;
import com.drarimex.contact.client.CometHandler;
import com.drarimex.contact.data.api.pojo.ChatPartyType;
import com.drarimex.contact.data.api.pojo.ChatResponse;
import com.drarimex.contact.data.api.pojo.ChatState;
import com.drarimex.contact.data.api.pojo.TranscriptEntry;
import com.drarimex.contact.data.events.UnknownErrorEvent;
import com.drarimex.contact.data.events.chat.ChatDisconnectEvent;
import com.drarimex.contact.data.events.chat.ChatErrorEvent;
import com.drarimex.contact.data.events.chat.ChatRefreshEvent;
import com.drarimex.contact.data.events.chat.ChatResponseEvent;
import com.drarimex.contact.data.events.chat.ChatSendEvent;
import com.drarimex.contact.data.events.chat.ChatStartEvent;
import com.drarimex.contact.data.events.chat.ChatStartTypingEvent;
import com.drarimex.contact.data.events.chat.ChatStopTypingEvent;
import com.drarimex.contact.models.ChatInfo;
import com.drarimex.contact.models.ChatMessage;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;
import com.google.gson.Gson;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The GMS chat with an agent. Requests go out as chat events that ChatServiceManager turns into
 * ChatService calls; CometD notifications make it fetch the new transcript entries.
 */
public class GenesysChatActivity extends BaseChat implements CometHandler {

    /**
     * Prefix of every intent extra key read here; each key is the prefix plus a suffix such as
     * ChatId or CometUrl.
     */
    private static final String EXTRA = "com.genesys.gms.mobile.callback.demo.legacy.extra.";

    /**
     * The same list instance is handed to the adapter, so adding to it and calling
     * notifyDataSetChanged updates the screen.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private ChatArrayAdapter adapter;
    private RecyclerView chatList;
    private EditText messageEdit;
    private Button sendButton;
    private SharedPreferences preferences;
    private String chatId;
    private String subject;
    private String mailbox;
    private String language;
    /**
     * Number of transcript entries already shown: the position the next refresh asks from.
     */
    private int transcriptPosition = 0;
    /**
     * Becomes true on the reply to the start request; it gates typing events, the disconnect event
     * and the rating offer.
     */
    private boolean started = false;
    /**
     * Tracks whether a start-typing event is outstanding, so each change of state posts only one
     * event.
     */
    private boolean typing = false;
    /**
     * Once set, leaveChat returns at once and late callbacks and replies are ignored.
     */
    private boolean leaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genesys_chat);
        preferences = App.instance.getPreferences();

        Intent intent = getIntent();
        chatId = intent.getStringExtra(EXTRA + "ChatId");
        subject = intent.getStringExtra(EXTRA + "Subject");
        mailbox = intent.getStringExtra(EXTRA + "Mailbox");
        language = intent.getStringExtra(EXTRA + "RLanguage");

        // Expects the action bar to carry a custom view containing labelTopBar; without one this
        // throws NullPointerException.
        TextView titleBar = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        titleBar.setText(Utils.translate("Chatwithanagent", preferences));

        String welcome = intent.getStringExtra(EXTRA + "Message");
        if (welcome != null && !welcome.isEmpty()) {
            // Type 2 marks a system line; it is not a transcript entry and does not move
            // transcriptPosition.
            messages.add(new ChatMessage(2, "", welcome));
        }
        adapter = new ChatArrayAdapter(messages);
        chatList = findViewById(R.id.chatList);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatList.setAdapter(adapter);

        messageEdit = findViewById(R.id.chatMessage);
        messageEdit.setHint(Utils.translate("Typeamessage", preferences));
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No typing events are posted until the chat has started.
                if (!started)
                    return;
                // Typing "h" into an empty field posts one start event; clearing the field posts
                // one stop event, and keystrokes in between post nothing.
                if (!typing && s.length() > 0) {
                    typing = true;
                    EventBus.getDefault().post(new ChatStartTypingEvent(chatId, false));
                } else if (typing && s.length() == 0) {
                    typing = false;
                    EventBus.getDefault().post(new ChatStopTypingEvent(chatId, false));
                }
            }
        });
        sendButton = findViewById(R.id.buttonSend);
        sendButton.setText(Utils.translate("Send", preferences));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked();
            }
        });

        // Registered before the connection starts, so the activity is already subscribed when
        // replies to the start request arrive.
        EventBus.getDefault().register(this);
        controller.start(intent.getStringExtra(EXTRA + "CometUrl"), this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never simply finishes the activity; it always ends and records the chat first.
        leaveChat();
    }

    private void sendClicked() {
        // Whitespace-only input is not sent.
        String text = messageEdit.getText().toString().trim();
        if (text.isEmpty())
            return;
        EventBus.getDefault().post(new ChatSendEvent(chatId, text, false));
        // Clearing the field fires afterTextChanged with length 0, which also posts the
        // stop-typing event.
        messageEdit.setText("");
    }

    /**
     * Ends the GMS chat and the CometD connection, records the chat and returns to the subject
     * screen, which offers the rating for a chat that took place.
     */
    private void leaveChat() {
        if (leaving)
            return;
        leaving = true;
        // Only a started chat is disconnected on the server; the connection itself is always
        // stopped.
        if (started)
            EventBus.getDefault().post(new ChatDisconnectEvent(chatId, false));
        controller.stop();
        // saveChatInfo must come first: sendChatInfo reads the record back from preferences.
        saveChatInfo();
        sendChatInfo();
        Intent data = new Intent();
        // Tells the caller to offer a rating only if the chat actually started.
        data.putExtra("rate", started);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leaving)
                    return;
                // The first connect starts the chat with the stored name and email; the nickname
                // is "first last" and the user falls back to "myuser".
                if (!started) {
                    String firstName = preferences.getString("firstName", "");
                    String lastName = preferences.getString("lastName", "");
                    EventBus.getDefault().post(new ChatStartEvent(chatId, false, firstName, lastName,
                            preferences.getString("email", ""), subject, preferences.getString("gms_user", "myuser"),
                            firstName + " " + lastName, null, null, null, false));
                } else {
                    // Reconnected: fetch what was said meanwhile.
                    refresh();
                }
            }
        });
    }

    @Override
    public void onDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connection drops while leaving are expected and produce no toast.
                if (!leaving)
                    Utils.showPoorConnectivityToast(GenesysChatActivity.this);
            }
        });
    }

    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
        // Parsed on the CometD thread; only the result is passed to the UI thread.
        final ChatResponse notification = controller.getChatResponse(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With 5 entries shown, a notification at position 7 triggers a refresh and one at
                // 5 does not; a notification that cannot be read always refreshes.
                if (started && !leaving && (notification == null || notification.getTranscriptPosition() > transcriptPosition))
                    refresh();
            }
        });
    }

    private void refresh() {
        // Asks for the entries from transcriptPosition onward.
        EventBus.getDefault().post(new ChatRefreshEvent(chatId, transcriptPosition, null, false));
    }

    public void onEventMainThread(ChatResponseEvent e) {
        if (leaving || e.response == null)
            return;
        // The reply to the start request enables sending and stores the chat record at once, so a
        // record exists even if the screen never closes normally.
        if (e.requestType == ChatResponseEvent.ChatRequestType.START) {
            started = true;
            sendButton.setEnabled(true);
            saveChatInfo();
        }
        showTranscript(e.response);
        // A disconnected chat disables sending and is not refreshed again.
        if (e.response.getChatIxnState() == ChatState.DISCONNECTED) {
            sendButton.setEnabled(false);
        } else if (e.requestType != ChatResponseEvent.ChatRequestType.REFRESH && e.response.getTranscriptPosition() > transcriptPosition) {
            refresh();
        }
    }

    public void onEventMainThread(ChatErrorEvent e) {
        // Shows the exception's own message when there is one, otherwise a generic error.
        if (e.exception != null && e.exception.getMessage() != null)
            ToastCV.show(this, e.exception.getMessage());
        else
            Utils.showErrorToast(this);
    }

    public void onEventMainThread(UnknownErrorEvent e) {
        // Tells a lost connection apart from other failures.
        if (!Utils.isNetworkConnected(this))
            Utils.showPoorConnectivityToast(this);
        else
            Utils.showErrorToast(this);
    }

    /**
     * Adds the entries of the reply that are not shown yet. The reply's entries are the tail of
     * the transcript, ending at its transcriptPosition.
     */
    private void showTranscript(ChatResponse response) {
        List<TranscriptEntry> entries = response.getTranscriptToShow();
        if (entries == null)
            return;
        // Position of the first entry in the reply: a reply at position 10 with 4 entries starts
        // at 6; with 8 shown, entries 6 and 7 are skipped, 8 and 9 are added and
        // transcriptPosition becomes 10.
        int position = response.getTranscriptPosition() - entries.size();
        for (TranscriptEntry entry : entries) {
            if (position >= transcriptPosition) {
                ChatMessage message = toChatMessage(entry);
                if (message != null)
                    messages.add(message);
                // Advances even for entries that map to no message, so they are not counted again.
                transcriptPosition = position + 1;
            }
            position++;
        }
        adapter.notifyDataSetChanged();
        if (!messages.isEmpty())
            chatList.scrollToPosition(messages.size() - 1);
    }

    private ChatMessage toChatMessage(TranscriptEntry entry) {
        if (entry.getChatEvent() == null)
            return null;
        switch (entry.getChatEvent()) {
            case MESSAGE:
                // Type 0 is the client's own message and type 1 everyone else's; type 2 below
                // marks system lines.
                return new ChatMessage(entry.getChatPartyType() == ChatPartyType.CLIENT ? 0 : 1, entry.getNickname(), entry.getText());
            case PARTY_JOINED:
                return new ChatMessage(2, entry.getNickname(), Utils.translate("Joinedthechat", preferences));
            case PARTY_LEFT:
                return new ChatMessage(2, entry.getNickname(), Utils.translate("Leftthechat", preferences));
            case PUSH_URL:
            case CUSTOM:
                return new ChatMessage(2, entry.getNickname(), entry.getText());
            // Other chat events are dropped from the display but still advance transcriptPosition.
            default:
                return null;
        }
    }

    /**
     * Stores the history record of this chat under "chatInfo" until the backend has it; the login
     * screen sends a record still stored.
     */
    private void saveChatInfo() {
        StringBuilder transcript = new StringBuilder();
        for (ChatMessage message : messages) {
            // Only real messages (types 0 and 1) go into the record, one "nickname: text" line
            // each; system lines are left out.
            if (message.getType() == 0 || message.getType() == 1)
                transcript.append(message.getFrom()).append(": ").append(message.getMessage()).append("\n");
        }
        String content;
        try {
            // URL-encoded as UTF-8; the empty-string fallback is only reached if UTF-8 were
            // unsupported.
            content = URLEncoder.encode(transcript.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = "";
        }
        // chatHappended is "1" once the chat has started and "0" otherwise.
        ChatInfo chatInfo = new ChatInfo(preferences.getString("token", ""), chatId, started ? "1" : "0",
                preferences.getString("organization", ""), language, preferences.getString("phoneNumber", ""),
                preferences.getString("email", ""), "chat", subject, mailbox, content,
                TimeHelper.currentGmtTimestamp(), preferences.getString("location", ""));
        // commit writes synchronously, so the record is already stored when sendChatInfo reads it.
        preferences.edit().putString("chatInfo", new Gson().toJson(chatInfo)).commit();
    }

    private void sendChatInfo() {
        // Reads back the record just stored by saveChatInfo.
        ChatInfo chatInfo = new Gson().fromJson(preferences.getString("chatInfo", ""), ChatInfo.class);
        new RestClient().getApiService().addHistoryOneContact("AddHistoryOneContact", chatInfo.getToken(), chatInfo.getSessionId(),
                chatInfo.getChatHappended(), chatInfo.getOrganization(), chatInfo.getLanguage(), chatInfo.getPhone(),
                chatInfo.getEmail(), chatInfo.getType(), chatInfo.getSubject(), chatInfo.getTarget(), chatInfo.getMessage(),
                chatInfo.getDateTime(), chatInfo.getLocation(), chatInfo.getDateTime(), new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // The record is removed only after the backend accepts it.
                        preferences.edit().remove("chatInfo").commit();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the record stays stored for the login screen to send later.
                        Utils.showErrorToast(GenesysChatActivity.this);
                    }
                });
    }
}
