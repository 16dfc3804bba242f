/*
 * Drives the Home screen through Robolectric after a stubbed login and checks what it shows and
 * starts: the top bar, slider and menu tabs, web and built-in tabs with their logged page
 * sections, the Contact buttons with their badges and next-opening toasts, the history list and
 * the Info feeds. Each test logs in through the AppTest helpers, acts on views, then reads the
 * intents Home recorded or the stub server's state. One test freezes the Joda clock, so it is set
 * back to the system clock after every test.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.fragments.SettingsFragment;
import com.drarimex.contact.models.History;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServicesTable;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

public class HomeJobsTest extends AppTest {

    /**
     * Runs after every test so a clock frozen by setCurrentMillisFixed does not leak into the next
     * test's time checks.
     */
    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Idling the main looper first lets pending RecyclerView layout run;
     * findViewHolderForAdapterPosition gives null for a holder not laid out yet, and reading
     * itemView would then throw.
     */
    static View tab(HomeActivity home, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((RecyclerView) home.findViewById(R.id.rvMenu)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * True when any entry of the stub state's logs array has a pageSection equal to section.
     */
    private boolean logged(String section) throws Exception {
        for (JsonElement log : state().getAsJsonArray("logs"))
            if (section.equals(log.getAsJsonObject().get("pageSection").getAsString())) return true;
        return false;
    }

    /** Home shows the name, logo, slider, tab bar, translated labels and the Info badge from the feeds. */
    @Test
    public void homeOpens() {
        HomeActivity home = loginAlice().get();
        SliderLayout slider = home.findViewById(R.id.slider);
        // The slider becomes visible only once the feeds are loaded, so the later checks wait for
        // it.
        idleUntil("slider", () -> slider.getVisibility() == View.VISIBLE);
        View bar = home.getSupportActionBar().getCustomView();
        assertEquals("Welcome Alice Martin", ((TextView) bar.findViewById(R.id.labelTopBar)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.atosLogo).getVisibility());
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("/images/acme-slide2.png"));
        // Four menu entries: position 3 is Settings, position 1 carries the Info badge and
        // position 2 is the web tab used in the next test.
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.rvMenu)).getAdapter().getItemCount());
        assertEquals("Settings", ((TextView) tab(home, 3).findViewById(R.id.title)).getText().toString());
        assertEquals("I WOULD LIKE TO", ((TextView) home.findViewById(R.id.topbarContactLabel)).getText().toString());
        // The badge count arrives after the tab is drawn, so the test waits for it to be shown
        // before reading its text.
        idleUntil("Info badge", () -> tab(home, 1).findViewById(R.id.tv_number_menu_item).isShown());
        assertEquals("1", ((TextView) tab(home, 1).findViewById(R.id.tv_number_menu_item)).getText().toString());
    }

    /** A web tab opens its link with token, e-mail and language filled in; a sys tab shows its screen; both are logged. */
    @Test
    public void tabsOpenPagesAndScreens() throws Exception {
        HomeActivity home = loginAlice().get();
        SharedPreferences prefs = App.instance.getPreferences();
        // The language is changed after login but before the click, so the link must be built at
        // click time and carry FR.
        prefs.edit().putString("lang", "FR").commit();
        tab(home, 2).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The token is read back from the same preferences, so the check holds whatever token the
        // stub issued.
        assertEquals(stub.self() + "/web/support?token=" + prefs.getString("token", "") + "&email=alice@acme.example&lang=FR",
                web.getStringExtra("link"));
        tab(home, 3).performClick();
        // The lambda may not throw the checked exception from logged, so it is wrapped; both the
        // web tab and the built-in tab must have logged their section.
        idleUntil("logs", () -> {
            try {
                return logged("Support") && logged("Settings");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Idling lets the fragment transaction started by the Settings tab commit before the
        // container is queried.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
    }

    /** The open services' buttons, the upcoming-booking badge, and a closed service's next opening. */
    @Test
    public void contactShowsOpenServices() throws Exception {
        // Freezes the Joda clock so opening hours and badges do not depend on when the test runs.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2024-03-05T12:00:00Z").getMillis());
        ActivityController<HomeActivity> controller = loginAlice();
        HomeActivity home = controller.get();
        String token = App.instance.getPreferences().getString("token", "");
        // Adds a successful future callback and a failed future TechBar entry to the user's
        // history; only the successful one may raise a badge.
        http("POST", "/RemoteAPI.aspx", "action=AddHistoryOneContact&success=1&type=Callback&requestDateTime=2099-01-01+10:00:00&token=" + token);
        http("POST", "/RemoteAPI.aspx", "action=AddHistoryOneContact&success=0&type=TechBar&requestDateTime=2099-01-01+10:00:00&token=" + token);
        // Pausing and resuming runs the activity's resume path again after its history was changed
        // behind it.
        controller.pause().resume();
        idleUntil("callback badge", () -> home.findViewById(R.id.iconRequestNotification).isShown());
        assertEquals(View.GONE, home.findViewById(R.id.iconTechbarNotification).getVisibility());
        for (int id : new int[]{R.id.buttonTalkBG, R.id.buttonChatBG, R.id.buttonRequestBG, R.id.buttonTechbarBG, R.id.buttonMailBG})
            assertTrue(home.findViewById(id).isShown());

        // Saturday in New York: the hotline falls back to the night line, the chat opens on Monday at 09:00 (14:00 UTC).
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2024-03-09T15:00:00Z").getMillis());
        App.instance.getPreferences().edit().putString("location", "New York").commit();
        home.findViewById(R.id.buttonTalkBG).performClick();
        assertEquals(TalkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.buttonChatBG).performClick();
        // The expected suffix comes from slot, so the check holds in any device time zone.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(slot("2024-03-11T14:00:00Z")));

        // Replaces the whole services table with one CHAT definition for New York, so the next
        // opening must come from its days and hours alone.
        App.instance.servicesTable.setTable(new Gson().<List<ServiceDefinition>>fromJson("[{serviceDefinitionID:'S',serviceType:'CHAT',"
                + "select_Location:'New+York',R_Language:'EN',fallbackId:'',opening_days:'7',opening_time:'10:00',closing_time:'12:00'}]",
                new TypeToken<List<ServiceDefinition>>() {}.getType()));
        home.findViewById(R.id.buttonChatBG).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(slot("2024-03-10T15:00:00Z")));
    }

    /**
     * Converts a UTC instant to the default zone and formats it as the toast ends, with English
     * weekday names: a Monday 14:00 UTC instant in a zone one hour ahead gives " 15:00 - Mon".
     */
    private static String slot(String utc) {
        return new DateTime(utc).withZone(DateTimeZone.getDefault()).toString(" HH:mm - EEE", Locale.ENGLISH);
    }

    /** View history lists the user's history; a row opens its detail. */
    @Test
    public void historyListsAndOpensDetail() {
        HomeActivity home = loginAlice().get();
        home.findViewById(R.id.buttonHistoryBG).performClick();
        // Started activities are only recorded, so HistoryActivity is built from the intent Home
        // started.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        // Alice's stub history holds exactly one row; the null check also waits for the adapter to
        // be set.
        idleUntil("history rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("IT chat", ((History) detail.getSerializableExtra("history")).getSubject());
    }

    /** The Info tab shows the feeds in three tabs with their badges; a row opens its content. */
    @Test
    public void infoShowsFeeds() {
        HomeActivity home = loginAlice().get();
        tab(home, 1).performClick();
        // The layout appears, then gets its tabs, then their custom badge views, so all three are
        // awaited before reading badges.
        idleUntil("feed tabs", () -> home.findViewById(R.id.tablayout) != null
                && ((TabLayout) home.findViewById(R.id.tablayout)).getTabCount() == 3
                && ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).getCustomView() != null);
        TabLayout tabs = home.findViewById(R.id.tablayout);
        String[] names = {"News", "Disruptions", "Maintenance"};
        for (int i = 0; i < 3; i++) {
            View badge = tabs.getTabAt(i).getCustomView();
            assertEquals(names[i], ((TextView) badge.findViewById(R.id.tv_tab_badge)).getText().toString());
            // Only the first tab, News, shows its count badge.
            assertEquals(i == 0, badge.findViewById(R.id.tv_number_tab_badge).getVisibility() == View.VISIBLE);
        }
        assertEquals("1", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv_number_tab_badge)).getText().toString());
        // Opening the Info tab hides the menu badge it carried.
        assertEquals(View.GONE, tab(home, 1).findViewById(R.id.tv_number_menu_item).getVisibility());
        RecyclerView rows = home.findViewById(R.id.rv_tab_fragment);
        idleUntil("news rows", () -> rows.getAdapter() != null && rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals("F1", info.getStringExtra("feed_id"));
        // A row whose feed the server no longer has opens an empty page.
        Robolectric.buildActivity(InfoActivity.class, new Intent(info).putExtra("feed_id", "F9")).setup();
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // The content reaches the WebView through loadDataWithBaseURL once the feed arrives, so
        // the test waits for that call.
        idleUntil("feed content", () -> shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("New laptops arrive this week."));
    }

    /** When the feeds can't be had from the server, the Info tab still shows its tabs and says so. */
    @Test
    public void infoTellsWhenFeedsFail() {
        HomeActivity home = loginAlice().get();
        // Stopping the stub after login makes the feed request fail while login has already
        // succeeded.
        stub.stop();
        tab(home, 1).performClick();
        awaitToast("An error occurred. Please try again later.");
        assertEquals(3, ((TabLayout) home.findViewById(R.id.tablayout)).getTabCount());
    }
}
