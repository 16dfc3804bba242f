/*
 * Tests LoginActivity and the login chain against the stub backend. It covers field validation,
 * the wrong-password counter, language selection for a token login, the SSO picker, network and
 * service failures, and a chain step that fails. passwordScreen gets past the e-mail and phone
 * screen and submit enters a password. tokenLogin fetches a real token from the stub and stores
 * it, so that building LoginActivity logs in automatically. Each test reads the outcome from
 * toasts, from which of the screens is shown, from the progress dialog and from shared
 * preferences.
 */
package com.drarimex.contact.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class LoginManagerTest extends AppTest {

    private static SharedPreferences prefs() {
        return App.instance.getPreferences();
    }

    /**
     * Fails unless the stub accepts the e-mail and phone pair and the confirmation screen appears.
     */
    private static LoginActivity passwordScreen(String email, String countryCode, String phone) {
        LoginActivity login = enterEmailAndPhone(email, countryCode, phone).get();
        idleUntil("the password screen", () -> login.findViewById(R.id.screenConfirmation).isShown());
        return login;
    }

    private static void submit(LoginActivity login, String password) {
        // Clears earlier toasts so the awaitToast after a submit matches only the toast from this
        // attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.submitClicked(login.findViewById(R.id.password));
    }

    /** The e-mail/phone and password checks: toasts for a bad e-mail, a short phone, an unknown phone, no password. */
    @Test
    public void validation() {
        // The order follows the checks: a malformed e-mail, then a phone that is too short, then a
        // phone the stub rejects. The rejected phone leaves the first screen showing.
        enterEmailAndPhone("alice", "32", "470000001");
        awaitToast("Please enter your email address");
        enterEmailAndPhone("alice@acme.example", "32", "4");
        awaitToast("Please enter your phone number");
        LoginActivity login = enterEmailAndPhone("alice@acme.example", "32", "470999999").get();
        awaitToast(login.getString(R.string.login_wrong_credentials));
        assertTrue(login.findViewById(R.id.screenMailPhone).isShown());
        login = passwordScreen("alice@acme.example", "32", "470000001");
        submit(login, "");
        awaitToast("Please enter your password");
        // Erin's stored SSO code is rejected by the stub. The progress dialog must be closed and
        // the user sent back to the first screen.
        login = enterEmailAndPhone("erin@acme.example", "32", "470000005").get(); // an SSO code the backend no longer knows
        awaitToast("SSO invalid. Please try again");
        assertFalse(login.progressDialog.isShowing());
        assertTrue(login.findViewById(R.id.screenMailPhone).isShown());
    }

    /** A wrong password shows its toast and screen 1; the third shows screen 2. */
    @Test
    public void failureCounter() {
        LoginActivity login = passwordScreen("alice@acme.example", "32", "470000001");
        // The first two wrong passwords each show the toast and keep the confirmation screen. The
        // third switches to the unauthorized screen with the progress dialog closed.
        for (int i = 1; i <= 2; i++) {
            submit(login, "wrong");
            awaitToast("Password invalid. Please try again");
            assertTrue(login.findViewById(R.id.screenConfirmation).isShown());
        }
        submit(login, "wrong");
        idleUntil("screen 2", () -> login.findViewById(R.id.screenUnauthorized).isShown());
        assertFalse(login.progressDialog.isShowing());
    }

    private void tokenLogin(String lang, String langCz) throws Exception {
        tokenLogin("alice@acme.example", "alice-pass", lang, langCz);
    }

    private void tokenLogin(String email, String password, String lang, String langCz) throws Exception {
        // Logs in directly on the stub's RemoteAPI. The regex replaces the whole reply with the
        // token field's value.
        String reply = http("POST", "/RemoteAPI.aspx", "action=CheckLogin&email=" + email + "&password=" + password);
        String token = reply.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // Preferences are cleared first, so only this user's session and the lang and langCz
        // values under test shape the login.
        prefs().edit().clear().putString("email", email).putString("phoneNumber", "32470000001")
                .putString("token", token).putString("lang", lang).putString("langCz", langCz).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits until the login started its next activity, so the language choice has been stored
        // by then.
        awaitStarted(login);
    }

    /** loadLanguages: the stored language when offered, else English; langCz wins and asks for Czech texts. */
    @Test
    public void languageChoice() throws Exception {
        // French is offered, so it is kept, and its texts are stored, which is why the stored
        // "Cancel" text becomes "Annuler". German is not offered, so the login falls back to
        // English and its texts.
        tokenLogin("FR", "");
        assertEquals("FR", prefs().getString("lang", ""));
        assertEquals("Annuler", prefs().getString("Cancel", ""));
        tokenLogin("DE", "");
        assertEquals("EN", prefs().getString("lang", ""));
        assertEquals("Cancel", prefs().getString("Cancel", ""));
        // langCz overrides the empty lang and becomes the stored language.
        tokenLogin("", "CZ");
        assertEquals("CZ", prefs().getString("lang", ""));
        // Dave's company lists French first, so keeping French here shows the stored choice is
        // used instead of the list's first or English entry.
        tokenLogin("dave@cascade.example", "dave-pass", "FR", ""); // Cascade lists French before English
        assertEquals("FR", prefs().getString("lang", ""));
    }

    /** The SSO picker stores the code in the last parentheses of the chosen language, the location and ssolang. */
    @Test
    public void pickerCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        boolean[] done = new boolean[1];
        // "Norsk (bokmål) (NO)" has two parenthesised parts, and the stored code must come from
        // the last one, NO. The callback must run once the positive button is handled.
        new LoginManager(login).showSsoPickerDialog(new ArrayList<>(), new ArrayList<>(Arrays.asList("English (EN)", "Norsk (bokmål) (NO)")),
                new ArrayList<>(Arrays.asList("Kolkata", "Oslo")), () -> done[0] = true);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.langSpinner)).setSelection(1);
        ((Spinner) picker.findViewById(R.id.locationSpinner)).setSelection(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picker's result is applied on the main looper, so it is idled before the flag and
        // preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertEquals("NO", prefs().getString("lang", ""));
        assertEquals("Oslo", prefs().getString("location", ""));
        // ssolang holds "1" here, the same as the position picked in the language list.
        assertEquals("1", prefs().getString("ssolang", ""));
    }

    /** Failures: offline shows the connection toast, a service error the error toast; the dialog closes, screen 0 stays. */
    @Test
    public void offlineAndServiceErrors() {
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the login stops at the connectivity check with its own toast.
        // The original network info is kept so it can be restored for the second case.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = enterEmailAndPhone("alice@acme.example", "32", "470000001").get();
        awaitToast(login.getString(R.string.error_poor_connectivity));
        assertFalse(login.progressDialog.isShowing());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Stopping the stub makes the request fail at the service, which must give the generic
        // error toast instead of the connectivity one.
        stub.stop();
        LoginActivity login2 = enterEmailAndPhone("alice@acme.example", "32", "470000001").get();
        awaitToast(login2.getString(R.string.error));
        assertFalse(login2.progressDialog.isShowing());
        assertTrue(login2.findViewById(R.id.screenMailPhone).isShown());
    }

    /** A chain step that fails (no company configuration for the stored organisation) shows the error and screen 0. */
    @Test
    public void chainFailureLeavesUsableScreen() {
        // The stored organisation is not Bob's, so a later step in the chain finds no company
        // configuration. The login must then reset to the first screen with the password field
        // emptied.
        prefs().edit().putString("organization", "Acme").commit();
        LoginActivity login = passwordScreen("bob@borealis.example", "47", "90000002");
        submit(login, "bob-pass");
        awaitToast(login.getString(R.string.error));
        idleUntil("screen 0", () -> login.findViewById(R.id.screenMailPhone).isShown());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }
}
