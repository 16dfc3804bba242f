/*
 * Tests the chat features end to end against the stub. One test runs the GMS chat from Home's Chat
 * button through a message each way, leaving, the stored history and the rating dialog. Others
 * cover a request that gets no reply, the NICE web chat link and its closing, and the transcript
 * adapter's row layout. The helpers chain Home to PreChat to the chat screen through awaitStarted.
 * They read the stub's state inside idleUntil conditions, so state failures are rethrown
 * unchecked.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.adapters.ChatArrayAdapter;
import com.drarimex.contact.baseactivities.BaseChat;
import com.drarimex.contact.models.ChatMessage;
import com.drarimex.contact.models.RateDialogFragment;
import com.google.gson.JsonObject;

import org.eclipse.jetty.client.HttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

public class ChatJobsTest extends AppTest {

    private static PreChatActivity openPreChat(ActivityController<HomeActivity> home) {
        home.get().findViewById(R.id.buttonChatBG).performClick();
        // The PreChat screen is built from the intent Home started, the same way the app would
        // open it.
        return Robolectric.buildActivity(PreChatActivity.class, awaitStarted(home.get())).setup().get();
    }

    private static PreChatActivity startChat(ActivityController<HomeActivity> home) {
        PreChatActivity preChat = openPreChat(home);
        // The OK tap only sends the request; callers then wait for the activity it starts.
        preChat.okClicked(preChat.findViewById(R.id.buttonOk));
        return preChat;
    }

    /** The row the adapter creates and binds for position i. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView.Adapter<?> adapter, ViewGroup parent, int i) {
        // The unchecked cast lets the wildcard adapter be fed a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        // The view type is taken from the adapter, so each row gets the layout chosen for its
        // message kind.
        RecyclerView.ViewHolder holder = a.onCreateViewHolder(parent, a.getItemViewType(i));
        a.onBindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Texts of the rows the transcript list shows. */
    private static String rows(RecyclerView list) {
        // The texts are joined with '|', e.g. "Hi|Hello|", so the order of rows can be checked
        // with indexOf.
        StringBuilder texts = new StringBuilder();
        // Every call creates and binds fresh holders for all rows, so the result reflects the
        // adapter's current data.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.append(text(row(list.getAdapter(), list, i), R.id.tv_message)).append('|');
        return texts.toString();
    }

    private JsonObject stubState() {
        try {
            // BooleanSupplier cannot throw checked exceptions, so the state call is wrapped for
            // use inside idleUntil.
            return state();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JsonObject chat() {
        // Uses the first chat only and throws if the stub has recorded none.
        return stubState().getAsJsonArray("chats").get(0).getAsJsonObject();
    }

    private static HttpClient jetty(BaseChat screen) throws Exception {
        // Both fields are private and reached by name; renaming either breaks this lookup.
        Field controller = BaseChat.class.getDeclaredField("controller");
        controller.setAccessible(true);
        Object value = controller.get(screen);
        Field client = value.getClass().getDeclaredField("httpClient");
        client.setAccessible(true);
        return (HttpClient) client.get(value);
    }

    /** GMS: Chat button, callbackChat, CometD, a message each way, leaving, history and rating; Jetty stopped. */
    @Test
    public void gmsChatFromChatButtonToRating() throws Exception {
        PreChatActivity preChat = startChat(loginAlice());
        Intent start = awaitStarted(preChat);
        // Alice's login leads to the GMS chat, shown by this start action.
        assertEquals("com.genesys.gms.mobile.callback.demo.legacy.action.GENESYS_START_CHAT", start.getAction());
        ActivityController<GenesysChatActivity> screen = Robolectric.buildActivity(GenesysChatActivity.class, start).setup();
        GenesysChatActivity chat = screen.get();
        // The Send button is enabled once the chat session is up, which marks the start.
        idleUntil("the chat start", () -> chat.findViewById(R.id.buttonSend).isEnabled());
        assertEquals("Type a message", ((EditText) chat.findViewById(R.id.chatMessage)).getHint().toString());

        ((EditText) chat.findViewById(R.id.chatMessage)).setText("My printer is broken");
        chat.findViewById(R.id.buttonSend).performClick();
        idleUntil("the message at the stub", () -> chat().toString().contains("My printer is broken"));
        String id = chat().get("id").getAsString();
        // The operator page injects an agent message; the form value is URL-encoded, so "+" stands
        // for a space.
        http("POST", "/operator/chat/" + id + "/message", "text=Try+turning+it+off");
        RecyclerView list = chat.findViewById(R.id.chatList);
        idleUntil("the agent's message", () -> rows(list).contains("Try turning it off"));
        // The transcript must list the user's message before the agent's reply.
        assertTrue(rows(list), rows(list).indexOf("My printer is broken") < rows(list).indexOf("Try turning it off"));

        // The client is taken before leaving, because it is checked after the activity is
        // destroyed.
        HttpClient jetty = jetty(chat);
        chat.onBackPressed();
        // Leaving must both mark the chat DISCONNECTED at the stub and record a chat entry in its
        // state.
        idleUntil("the disconnect", () -> chat().get("state").getAsString().equals("DISCONNECTED")
                && stubState().toString().contains("\"actionType\":\"chat\""));
        assertTrue(chat.isFinishing());
        screen.pause().stop().destroy();
        // Destroying the screen must have stopped its Jetty client.
        assertTrue(jetty.isStopped());
        Intent result = shadowOf(chat).getResultIntent();
        assertTrue(result.getBooleanExtra("rate", false));
        // The chat's result is handed back to PreChat as if the chat activity returned. Its "rate"
        // extra is what the rating dialog is checked against.
        shadowOf(preChat).receiveResult(start, Activity.RESULT_OK, result);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialogFragment);
        assertEquals("Rate your chat", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rateTitle));
    }

    /** A callbackChat that gets no reply shows the error toast. */
    @Test
    public void failedChatRequestShowsToast() {
        PreChatActivity preChat = openPreChat(loginAlice());
        // With the stub stopped before OK, the chat request gets no reply.
        stub.stop();
        preChat.okClicked(preChat.findViewById(R.id.buttonOk));
        awaitToast("An error occurred. Please try again later.");
    }

    /** The transcript adapter: own rows at the end, the agent's at the start, notices centred; sender and text bound. */
    @Test
    public void transcriptAdapterRows() {
        // Types 0, 1 and 2 are expected to give an own row, an agent row and a notice, matching
        // the gravity table below.
        ChatArrayAdapter adapter = new ChatArrayAdapter(Arrays.asList(new ChatMessage(0, "Ann", "Hi"),
                new ChatMessage(1, "Bo", "Hello"), new ChatMessage(2, "Bo", "Joined")));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        int[] gravity = {Gravity.RIGHT, Gravity.LEFT, Gravity.CENTER_HORIZONTAL};
        String[][] texts = {{"Ann", "Hi"}, {"Bo", "Hello"}, {"Bo", "Joined"}};
        assertEquals(3, adapter.getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = row(adapter, parent, i);
            // Only the horizontal gravity bits are compared, so vertical gravity set on the row
            // does not matter.
            assertEquals(gravity[i], ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertEquals(texts[i][0], text(row, R.id.tv_from));
            assertEquals(texts[i][1], text(row, R.id.tv_message));
        }
    }

    /** NICE: the web chat opens on the nice_chat_url setting and, when the page closes it, rating follows. */
    @Test
    public void niceChatOpensPageAndRatesWhenPageEnds() {
        PreChatActivity preChat = startChat(loginBob());
        Intent start = awaitStarted(preChat);
        String link = start.getStringExtra("link");
        // The e-mail appears URL-encoded in the link, "@" as "%40", right after the configured
        // nice_chat_url.
        assertTrue(link, link.startsWith(stub.self() + "/nice/chat/chat.html?email=bob%40borealis.example&"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView page = web.findViewById(R.id.genwebview);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // Simulates the page closing its own window, which must finish the web screen.
        shadowOf(page).getWebChromeClient().onCloseWindow(page);
        assertTrue(web.isFinishing());
        // The survey preference is set before the result is delivered, and the rating dialog is
        // asserted after it.
        App.instance.getPreferences().edit().putString("survey", "true").commit();
        shadowOf(preChat).receiveResult(start, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialogFragment);
    }

    /** NICE: an e-mail with a plus sign reaches the web chat as it is. */
    @Test
    public void niceChatLinkCarriesAPlusSignEmail() {
        PreChatActivity preChat = startChat(loginToHome("fay+it@borealis.example", "47", "90000008", "fay-pass"));
        Uri link = Uri.parse(awaitStarted(preChat).getStringExtra("link"));
        // The plus sign must survive encoding into the link and decoding by Uri, not turn into a
        // space.
        assertEquals("fay+it@borealis.example", link.getQueryParameter("email"));
        assertEquals("Oslo", link.getQueryParameter("location"));
    }
}
