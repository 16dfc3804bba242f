/*
 * Exercises the history detail screen's Edit and Cancel actions for a GMS user and a NICE user.
 * Each test books through Home, opens the newest history row, then reschedules or cancels. It
 * checks the screen, the toast and the stub's bookings and history. Helpers shared with
 * RequestCallActivityTest do the booking and the time formatting. A temporary local HTTP server
 * can take over the stub's port to return 502 replies. The last test walks through the failure
 * cases in turn: a refused request, a bad gateway, a stopped server and no network.
 */
package com.drarimex.contact.activity;

import static com.drarimex.contact.activity.RequestCallActivityTest.at;
import static com.drarimex.contact.activity.RequestCallActivityTest.book;
import static com.drarimex.contact.activity.RequestCallActivityTest.db;
import static com.drarimex.contact.activity.RequestCallActivityTest.last;
import static com.drarimex.contact.activity.RequestCallActivityTest.midnight;
import static com.drarimex.contact.activity.RequestCallActivityTest.ok;
import static com.drarimex.contact.activity.RequestCallActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** Reschedule from the detail's Edit, the detail and its Cancel, for GMS (Alice) and NICE (Bob). */
public class HistoryDetailActivityTest extends AppTest {

    /** Opens the history from Home's Contact tab, once it has n rows, and taps the last one. */
    ActivityController<HistoryDetailActivity> openLast(HomeActivity home, int n) {
        last(this, "history", n);
        home.findViewById(R.id.buttonHistoryBG).performClick();
        HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class, awaitStarted(home)).setup().get();
        ListView rows = list.findViewById(R.id.historyList);
        // The adapter is set only once the history has loaded, so tapping before that would find
        // no rows.
        idleUntil("the history", () -> rows.getAdapter() != null);
        // Position n - 1 is the last row, e.g. n = 2 taps index 1.
        rows.performItemClick(null, n - 1, 0);
        return Robolectric.buildActivity(HistoryDetailActivity.class, awaitStarted(list)).setup();
    }

    static String text(HistoryDetailActivity hd, int id) {
        return ((TextView) hd.findViewById(id)).getText().toString();
    }

    static boolean buttonsShown(HistoryDetailActivity hd) {
        // The buttons container is visible only while the booking can still be edited or
        // cancelled.
        return hd.findViewById(R.id.reqButtonsContainer).getVisibility() == View.VISIBLE;
    }

    /** Taps Cancel and confirms with "Yes". */
    static void cancel(HistoryDetailActivity hd) {
        // The middle button is Cancel. In its confirmation dialog, "Yes" is the negative button.
        hd.findViewById(R.id.requestMiddleButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work queued by the confirmation before the caller waits for a
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Edit, books the given row offered (11:00 for a 10:15 booking), sees the toast and comes back to the detail. */
    static void reschedule(ActivityController<HistoryDetailActivity> hd, int row, String toast) {
        hd.get().findViewById(R.id.requestLeftButton).performClick();
        RequestCallActivity rc = Robolectric.buildActivity(RequestCallActivity.class, awaitStarted(hd.get())).setup().get();
        Calendar day = midnight(1);
        // The first row offered must match the label the shared helper builds for that time, so
        // the list opened on the expected day.
        assertEquals(RequestCallActivityTest.label(at(day, 630), 15), ok(rc).get(0));
        tapRow(row);
        idleUntil("the screen closes", () -> {
            // Advancing the looper clock by 100 ms each pass lets delayed posts run, including the
            // one that finishes the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rc.isFinishing();
        });
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the detail comes before its fields are checked again.
        hd.pause().resume();
    }

    /** A gateway in the stub's place, on its port, answering every request with a 502 and this body. */
    HttpServer gateway(String body) throws Exception {
        // The gateway reuses the stub's port, so the addresses set in startStub now reach it.
        int port = stub.getPort();
        stub.stop();
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        gateway.createContext("/", ex -> {
            // Every path gets a 502 with the same body, whatever the method.
            ex.sendResponseHeaders(502, body.length());
            ex.getResponseBody().write(body.getBytes());
            // Closing the exchange completes the response, so the client is not left waiting.
            ex.close();
        });
        gateway.start();
        return gateway;
    }

    @Test
    public void j19RescheduleGmsMovesTheBookingAndShowsTheNewTime() throws Exception {
        HomeActivity home = loginAlice().get();
        book(home, R.id.buttonRequestBG);
        // Alice's history holds two entries once the booking is made, so the newest is row 2.
        ActivityController<HistoryDetailActivity> hd = openLast(home, 2);
        assertEquals("10:15 - 10:30", text(hd.get(), R.id.requestTime));

        reschedule(hd, 2, "You will receive a call from the agent");
        assertEquals("11:00 - 11:15", text(hd.get(), R.id.requestTime));
        Calendar eleven = at(midnight(1), 660);
        assertEquals(RequestCallActivityTest.gms(eleven), last(this, "bookings", 1).get("start").getAsString());
        // The history entry is updated after the booking moves, so the test polls until it shows
        // the new time.
        idleUntil("the updated history", () -> db(eleven).equals(last(this, "history", 2).get("requestDateTime").getAsString()));
        assertEquals("SUCCESS", last(this, "history", 2).get("status").getAsString());
    }

    @Test
    public void j19RescheduleNiceTechbarMovesTheBookingAndShowsTheNewTime() throws Exception {
        HomeActivity home = loginBob().get();
        book(home, R.id.buttonTechbarBG);
        ActivityController<HistoryDetailActivity> hd = openLast(home, 1);
        assertEquals("10:30", text(hd.get(), R.id.requestTime));

        // The weekday is formatted in English, as the toast shows it, e.g. "Tuesday" gives "...
        // Tuesday 11:00AM".
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(midnight(1).getTime());
        reschedule(hd, 1, "Your appointment is scheduled for " + weekday + " 11:00AM");
        assertEquals("11:00", text(hd.get(), R.id.requestTime));
        Calendar eleven = at(midnight(1), 660);
        assertEquals(RequestCallActivityTest.gms(eleven), last(this, "bookings", 1).get("start").getAsString());
        assertEquals(db(eleven), last(this, "history", 1).get("requestDateTime").getAsString());
    }

    @Test
    public void j20CancelGmsShowsTheBookingThenCancelsIt() throws Exception {
        HomeActivity home = loginAlice().get();
        book(home, R.id.buttonTechbarBG);
        ActivityController<HistoryDetailActivity> hd = openLast(home, 2);
        // The date is shown in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(midnight(1).getTime()), text(hd.get(), R.id.requestCal));
        assertEquals("10:30 - 11:00", text(hd.get(), R.id.requestTime));
        assertEquals("+32470000001", text(hd.get(), R.id.requestPhone));
        // Edit and Cancel are offered before the cancel and must be hidden after it.
        assertTrue(buttonsShown(hd.get()));

        cancel(hd.get());
        awaitToast("Your appointment is now cancelled");
        assertEquals("CANCELLED", last(this, "bookings", 1).get("status").getAsString());
        idleUntil("the cancelled history", () -> "CANCELLED".equals(last(this, "history", 2).get("status").getAsString()));
        hd.pause().resume();
        // After a GMS cancel the detail stays open, with its action buttons gone.
        assertTrue(!buttonsShown(hd.get()));
    }

    @Test
    public void j20CancelNiceCancelsTheBookingAndCloses() throws Exception {
        HomeActivity home = loginBob().get();
        book(home, R.id.buttonRequestBG);
        ActivityController<HistoryDetailActivity> hd = openLast(home, 1);
        assertEquals("10:15", text(hd.get(), R.id.requestTime));
        assertTrue(buttonsShown(hd.get()));

        cancel(hd.get());
        awaitToast("Your service request is now cancelled");
        // Unlike the GMS case, a NICE cancel closes the detail screen.
        assertTrue(hd.get().isFinishing());
        assertEquals("CANCELLED", last(this, "bookings", 1).get("status").getAsString());
        assertEquals("CANCELLED", last(this, "history", 1).get("status").getAsString());
    }

    @Test
    public void cancelNiceWithAnErrorWithoutMessageShowsTheError() throws Exception {
        HomeActivity home = loginBob().get();
        book(home, R.id.buttonRequestBG);
        HistoryDetailActivity hd = openLast(home, 1).get();
        // The error body has no message field, so the app must fall back to its generic error
        // text.
        HttpServer gateway = gateway("{\"error\": \"Bad gateway\"}");
        cancel(hd);
        awaitToast("An error occurred, please try again later");
        // The confirmation dialog must be dismissed even when the cancel fails.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        gateway.stop(0);
    }

    @Test
    public void cancelTellsARefusedRequestFromALostConnection() throws Exception {
        HomeActivity home = loginAlice().get();
        book(home, R.id.buttonRequestBG);
        HistoryDetailActivity hd = openLast(home, 2).get();
        JsonObject booking = last(this, "bookings", 1);
        // Deleting the booking directly at the stub makes the app's own cancel be refused.
        http("DELETE", "/genesys/1/service/callback/acme-callback/" + booking.get("id").getAsString(), null);

        cancel(hd);
        awaitToast("This request cannot be cancelled");

        // An HTML body that is not JSON must still give the generic error.
        HttpServer gateway = gateway("<html><body>Bad gateway</body></html>");
        cancel(hd);
        awaitToast("An error occurred, please try again later");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        gateway.stop(0);

        // With nothing listening on the port, the request fails to connect and the general error
        // string is expected.
        stub.stop();
        cancel(hd);
        awaitToast(hd.getString(R.string.error));

        // With no active network, the app shows its poor-connectivity message instead.
        shadowOf((ConnectivityManager) hd.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cancel(hd);
        awaitToast(hd.getString(R.string.error_poor_connectivity_cancel_request));
    }
}
