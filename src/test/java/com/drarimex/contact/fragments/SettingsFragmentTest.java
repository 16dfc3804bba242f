/*
 * Exercises the Settings screen inside Home against the stub backend. It covers the push setting,
 * the privacy and report links, language changes and the location, company and logout paths.
 * settings opens the screen from Home's menu and waits until the language spinner has its data,
 * and every test starts there. Results are read back from the stub's user record, from the app's
 * shared preferences, from the activities Home starts, and from the fragment and texts Home shows
 * afterwards.
 */
package com.drarimex.contact.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.HomeActivity;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.WebViewActivity;
import com.drarimex.contact.models.LangMap;

import org.junit.Test;

public class SettingsFragmentTest extends AppTest {

    private static HomeActivity settings(HomeActivity home) {
        // Lets Home finish laying out its menu before the item at position 3, the Settings entry,
        // is looked up. Otherwise findViewHolderForAdapterPosition can return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((RecyclerView) home.findViewById(R.id.rvMenu)).findViewHolderForAdapterPosition(3).itemView.performClick();
        // The language spinner gets its adapter only after the languages load, so the test waits
        // for both the view and the adapter.
        idleUntil("languages", () -> home.findViewById(R.id.lang) != null
                && ((Spinner) home.findViewById(R.id.lang)).getAdapter() != null);
        return home;
    }

    private String pushSetting() throws Exception {
        // The field is turned back into JSON text, so a string value keeps its quotes. That is why
        // the caller compares against "\"0\"".
        return String.valueOf(new com.google.gson.JsonParser().parse(http("GET", "/operator/user/alice@acme.example", null))
                .getAsJsonObject().get("pushNotifications"));
    }

    /** Profile, push subscription, privacy and report pages, and a language change that relabels Home with the new menu. */
    @Test
    public void settingsControls() throws Exception {
        HomeActivity home = settings(loginAlice().get());
        SharedPreferences prefs = App.instance.getPreferences();
        assertEquals("alice@acme.example", ((TextView) home.findViewById(R.id.email)).getText().toString());
        ((Spinner) home.findViewById(R.id.pushNotifications)).setSelection(1);
        // Picking the second push option unsubscribes the user, and the stub's user record must
        // then hold "0".
        idleUntil("unsubscribed", () -> {
            try {
                return pushSetting().equals("\"0\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        home.findViewById(R.id.privacyTV).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.report_problem_tv).performClick();
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
        // The report link carries the stored token and the user's e-mail, URL-encoded, so "@"
        // appears as %40.
        assertTrue(report.getStringExtra("link").contains("token=" + prefs.getString("token", "") + "&user=alice%40acme.example"));

        // Shortening App's tab list before the language change means the menu can only reach four
        // items if Home rebuilds it from that list. A menu that was merely relabelled would keep
        // its old count.
        App.instance.menuTabs.remove(2);
        Spinner lang = home.findViewById(R.id.lang);
        for (int i = 0; i < lang.getCount(); i++)
            if (((LangMap) lang.getItemAtPosition(i)).getGmsCode().equals("FR")) lang.setSelection(i);
        RecyclerView menu = home.findViewById(R.id.rvMenu);
        // After the rebuild, Home must be back on ContactFragment with the French label. All five
        // contact buttons must still be shown.
        idleUntil("the new menu", () -> menu.getAdapter().getItemCount() == 4);
        assertEquals("FR", prefs.getString("lang", ""));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactFragment);
        assertEquals("Parler à un agent", ((TextView) home.findViewById(R.id.labelTalk)).getText().toString());
        for (int button : new int[]{R.id.buttonTalkBG, R.id.buttonChatBG, R.id.buttonRequestBG, R.id.buttonTechbarBG, R.id.buttonMailBG})
            assertTrue(home.findViewById(button).isShown());
    }

    /** The user picks a language and leaves Settings for Contact before its translations arrive. */
    @Test
    public void languageChangeThenLeaveSettings() {
        // Here the Contact entry (position 0) is clicked first, and the French pick is reported
        // afterwards. The language result therefore arrives after Settings is gone, and it must
        // still store the translations without leaving Contact.
        HomeActivity home = settings(loginAlice().get());
        Spinner lang = home.findViewById(R.id.lang);
        ((RecyclerView) home.findViewById(R.id.rvMenu)).findViewHolderForAdapterPosition(0).itemView.performClick();
        for (int i = 0; i < lang.getCount(); i++)
            if (((LangMap) lang.getItemAtPosition(i)).getGmsCode().equals("FR")) {
                lang.setSelection(i);
                // The spinner reports the pick while Contact is opening.
                lang.getOnItemSelectedListener().onItemSelected(lang, lang.getSelectedView(), i, i);
            }
        // The translated text is kept in preferences under a key taken from the English phrase.
        // When it holds the French value, the language change has completed.
        idleUntil("French texts", () -> "Parler à un agent".equals(App.instance.getPreferences().getString("Talkwithanagent", "")));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactFragment);
    }

    /** For a user of one organisation and one language choice: Settings opens with them, the company locked. */
    @Test
    public void singleOrganisationUser() {
        // Bob's organisation list has one entry, so the company spinner shows it and is disabled.
        // The language and location spinners show his single choices.
        HomeActivity home = settings(loginBob().get());
        Spinner company = home.findViewById(R.id.company);
        assertEquals("Borealis", company.getSelectedItem());
        assertTrue(!company.isEnabled());
        assertEquals("English (EN)", ((Spinner) home.findViewById(R.id.lang)).getSelectedItem().toString());
        assertEquals("Oslo", ((Spinner) home.findViewById(R.id.localization)).getSelectedItem());
    }

    /** A location change, a company change and logout each return to the login screen with the session values cleared. */
    @Test
    public void locationCompanyAndLogoutReturnToLogin() {
        HomeActivity home = settings(loginAlice().get());
        SharedPreferences prefs = App.instance.getPreferences();
        ((Spinner) home.findViewById(R.id.localization)).setSelection(1);
        // The change is handled on the main looper, so it must run before Home's next started
        // activity and the stored location are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("New York", prefs.getString("location", ""));
        assertTrue(home.isFinishing());

        home = settings(loginAlice().get());
        Spinner company = home.findViewById(R.id.company);
        assertTrue(company.isEnabled());
        company.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Borealis", prefs.getString("organization", ""));
        // Reading with a default of "x" shows the location key is stored as an empty string, not
        // removed, after a company change.
        assertEquals("", prefs.getString("location", "x"));

        home = settings(loginAlice().get());
        home.findViewById(R.id.button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout empties the stored token in the same way, which is why the next launch cannot log
        // in with it.
        assertEquals("", prefs.getString("token", "x"));
        assertTrue(home.isFinishing());
    }
}
