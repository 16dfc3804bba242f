/*
 * Walks the login flow against the stub backend: e-mail and phone entry, password login,
 * stored-token login, SSO through a web page with cookies and a location picker, moving between
 * the two screens, and resending a pending chat record. Tests drive LoginActivity's fields and
 * handlers directly, then check the shared preferences, App's fields or the stub's state.
 * Activities LoginActivity starts are built by hand from the intents it recorded, and the SSO
 * result is handed back to it the same way.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.models.ChatInfo;
import com.drarimex.contact.stubs.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginJobsTest extends AppTest {

    static SharedPreferences prefs() {
        return App.instance.getPreferences();
    }

    /** A token for the user, as the backend's CheckLogin gives it. */
    String token(String email, String password) throws Exception {
        // Gets a real token from the stub so tests can seed a login without the password step; an
        // empty Table array in the reply makes get(0) throw.
        String reply = http("POST", "/RemoteAPI.aspx", "action=CheckLogin&email=" + email + "&password=" + password);
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonArray("Table").get(0).getAsJsonObject().get("token").getAsString();
    }

    /** The phone field's DONE key stores the typed e-mail, resolves the backend afresh and shows the password screen. */
    @Test
    public void emailPhoneStepByDoneKey() {
        // Seeds another e-mail and a remoteURL other than the stub's, so the checks show both were
        // replaced rather than kept.
        prefs().edit().putString("email", "old@borealis.example").putString("remoteURL", "http://127.0.0.1:9/RemoteAPI.aspx").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailField.setText("alice@acme.example");
        login.countryCodePicker.setCountryForPhoneCode(32);
        login.phoneField.setText("470000001");
        // Calls the editor action directly, as the keyboard DONE key would.
        login.phoneField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil("the password screen", () -> login.findViewById(R.id.screenConfirmation).isShown());
        assertEquals("alice@acme.example", prefs().getString("email", ""));
        assertEquals(StubServer.url(), prefs().getString("remoteURL", ""));
    }

    /** The password chain stores the session, the menu and the services, then opens Home. */
    @Test
    public void passwordLoginReachesHome() {
        loginAlice();
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("Acme", prefs().getString("organization", ""));
        assertEquals("Brussels", prefs().getString("location", ""));
        // The phone is stored as the picked country code followed by the typed digits, no
        // separator: 32 and 470000001 give 32470000001.
        assertEquals("32470000001", prefs().getString("phoneNumber", ""));
        assertEquals("EN", App.instance.currentLanguage);
        assertEquals(4, App.instance.menuTabs.size());
        assertFalse(App.instance.servicesTable.getTable().isEmpty());
    }

    /** A stored token logs in without the password. */
    @Test
    public void storedTokenLogsIn() throws Exception {
        // E-mail, phone and a live token are stored before the activity starts, so its startup
        // path can go to Home without the password screen.
        prefs().edit().putString("email", "bob@borealis.example").putString("phoneNumber", "4790000002")
                .putString("token", token("bob@borealis.example", "bob-pass")).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("Borealis", prefs().getString("organization", ""));
        assertTrue(prefs().getBoolean("nice", false));
    }

    /** SSO through the stub's SSO page, its Auth.aspx cookies, the phone update and the first-time picker, to Home. */
    @Test
    public void ssoLogin() throws Exception {
        LoginActivity login = enterEmailAndPhone("carol@acme.example", "32", "470000003").get();
        Intent web = awaitStarted(login);
        assertEquals("Single Sign On authentication", web.getStringExtra("screenname"));
        // Every progress dialog shown so far must be closed once the SSO page is started.
        for (Dialog progress : ShadowDialog.getShownDialogs())
            assertFalse(progress.isShowing());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The redirect chain is followed by hand: the start link redirects to the stub's SSO page,
        // which, given the e-mail, redirects to the Auth.aspx URL and sets cookies.
        HttpURLConnection start = open(web.getStringExtra("link"));
        HttpURLConnection idp = open(start.getHeaderField("Location") + "&email=carol%40acme.example");
        String auth = idp.getHeaderField("Location");
        // Header index 0 is the status line with a null key, so the scan starts at 1 and stops at
        // the first null key; each Set-Cookie is copied into the WebView CookieManager for the
        // auth URL, as HttpURLConnection does not share cookies with it.
        for (int i = 1; idp.getHeaderFieldKey(i) != null; i++)
            if (idp.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
                CookieManager.getInstance().setCookie(auth, idp.getHeaderField(i));
        // A stale old_email cookie must not replace the SSO user's e-mail, and a cookie value
        // holding '=' signs must come back whole after the first '='.
        CookieManager.getInstance().setCookie(auth, "old_email=dave@acme.example");
        CookieManager.getInstance().setCookie(auth, "sig=a=b==");
        assertEquals("a=b==", page.getCookieValue(auth, "sig"));
        WebView webView = page.findViewById(R.id.genwebview);
        // Simulates the WebView reaching the auth URL; the page then reads its cookies and
        // finishes with result code 1.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, auth);
        assertEquals(1, shadowOf(page).getResultCode());
        // The page's result is delivered to LoginActivity by hand, with the intent it started and
        // result code 1.
        shadowOf(login).receiveResult(web, 1, shadowOf(page).getResultIntent());
        idleUntil("the picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first-time picker cannot be dismissed; spinner entry 1 is New York, as the later
        // check shows.
        assertFalse(shadowOf((Dialog) picker).isCancelable());
        ((Spinner) picker.findViewById(R.id.locationSpinner)).setSelection(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("1", prefs().getString("ssolang", ""));
        assertEquals("New York", prefs().getString("location", ""));
        assertEquals("EN", prefs().getString("lang", ""));
        assertEquals("carol@acme.example", prefs().getString("email", ""));
    }

    /**
     * Redirects are not followed so the 302 and its Location header can be read; any other status
     * fails the test.
     */
    static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c;
    }

    /** Back returns to the first screen, "request new code" checks again, a new country clears the number. */
    @Test
    public void backNewCodeAndCountryChange() {
        LoginActivity login = enterEmailAndPhone("alice@acme.example", "32", "470000001").get();
        idleUntil("the password screen", () -> login.findViewById(R.id.screenConfirmation).isShown());
        // The handlers take a View only as the click source, so any view from the layout serves.
        login.backClicked(login.findViewById(R.id.password));
        assertTrue(login.findViewById(R.id.screenMailPhone).isShown());
        login.requestNewCodeClicked(login.findViewById(R.id.password));
        idleUntil("the password screen again", () -> login.findViewById(R.id.screenConfirmation).isShown());
        // Picking another country must replace the typed number with the phone placeholder string.
        login.countryCodePicker.setCountryForPhoneCode(47);
        assertEquals(login.getString(R.string.phone), login.phoneField.getText().toString());
    }

    /** A pending chat record in prefs "chatInfo" is sent to the history when the login screen opens, then removed. */
    @Test
    public void pendingChatRecordIsResent() throws Exception {
        // Only the request ID and message content are checked later; the other fields make up a
        // complete record.
        ChatInfo chat = new ChatInfo(token("alice@acme.example", "alice-pass"), "chat-7", "1", "Acme", "EN", "32470000001",
                "alice@acme.example", "chat", "Printer", "acme-chat", "Paper jam", "2024-05-02 10:00:00", "Brussels");
        prefs().edit().putString("chatInfo", new Gson().toJson(chat)).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The key is removed once the record is sent, so waiting on it also waits for the upload.
        idleUntil("the record sent", () -> !prefs().contains("chatInfo"));
        boolean found = false;
        // The |= keeps scanning every row, so a match anywhere in the history passes.
        for (JsonElement row : state().getAsJsonArray("history"))
            found |= row.getAsJsonObject().get("genesysRequestID").getAsString().equals("chat-7")
                    && row.getAsJsonObject().get("msgContent").getAsString().equals("Paper jam");
        assertTrue(found);
    }
}
