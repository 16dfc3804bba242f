/*
 * Exercises the callback and TechBar request screen for a GMS user, Alice, and a NICE user, Bob:
 * choosing a day in the week row and a window in the time dialogs, reading the slot rows offered,
 * tapping one, and checking the booking and history entries the stub recorded. Static helpers do
 * the UI steps and build expected labels and UTC timestamps from device-local Calendars, so every
 * expectation follows the device zone. Two tests shift the zone with lateEvening so the window
 * crosses midnight; the zone captured at class load is restored after each test.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.ui.weekcalendar.WeekCalendar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Request a callback, book TechBar and reschedule, for GMS (Alice) and NICE (Bob). */
public class RequestCallActivityTest extends AppTest {
    /**
     * Captured once at class load, before any test changes the zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Both defaults are set back because lateEvening replaces both, and Calendar and Joda
        // would otherwise disagree in later tests.
        TimeZone.setDefault(ZONE);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(ZONE));
    }

    /** Taps a Contact button on Home and opens the screen it starts. */
    static RequestCallActivity open(HomeActivity home, int button) {
        // The click only records the intent, so the screen is built from it.
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(RequestCallActivity.class, awaitStarted(home)).setup().get();
    }

    /** Taps the next such weekday after thursday in the week row (turning the week if needed); returns it at 00:00. */
    static Calendar tapNext(RequestCallActivity rc, int weekday) {
        // Starts from tomorrow, so the returned day is one to seven days ahead, never today.
        Calendar day = midnight(1);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday)
            day.add(Calendar.DATE, 1);
        WeekCalendar week = rc.findViewById(R.id.weekCalendar);
        // Maps Calendar weekdays to a Monday-first index: MONDAY (2) gives 0, SUNDAY (1) gives 6.
        int index = (weekday + 5) % 7;
        // A target index not after today's lies in next week, so child 8 turns the week before the
        // day cell at 1 + index is tapped. Example: today Thursday (3) and target Thursday (3)
        // turn the week and tap child 4, seven days ahead; target Friday (4) taps child 5 this
        // week.
        if (index <= (midnight(0).get(Calendar.DAY_OF_WEEK) + 5) % 7)
            week.getChildAt(8).performClick();
        week.getChildAt(1 + index).performClick();
        return day;
    }

    /** Sets a time through the time dialog of the given field. */
    static void pickTime(Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The custom view holds a layout whose children 1 and 2 are the hour and minute pickers;
        // the minute picker steps in half hours, so minute / 30 turns 30 into 1 and 0 into 0, and
        // other minutes are truncated.
        ViewGroup picker = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) picker.getChildAt(1)).setValue(hour);
        ((NumberPicker) picker.getChildAt(2)).setValue(minute / 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen apply the chosen time before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tomorrow from..to through the week row and the time dialogs; returns tomorrow at 00:00. */
    static Calendar window(RequestCallActivity rc, int from, int to) {
        // Tapping tomorrow's own weekday always selects tomorrow; the week is turned only when
        // tomorrow is Monday.
        Calendar day = tapNext(rc, midnight(1).get(Calendar.DAY_OF_WEEK));
        // Times are given as hhmm: 1030 splits into hour 10 and minute 30.
        pickTime(rc, R.id.request_time_from, from / 100, from % 100);
        pickTime(rc, R.id.request_time_to, to / 100, to % 100);
        return day;
    }

    /** 00:00 on the device, the given number of days from thursday. */
    static Calendar midnight(int days) {
        // Calendar.getInstance uses the current default zone, so after lateEvening this is the
        // shifted device's midnight.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Taps OK and returns the rows of the slot dialog. */
    static List<String> ok(Activity rc) {
        rc.findViewById(R.id.buttonOk).performClick();
        // The slot list is an appcompat AlertDialog, so the wait skips the framework time and date
        // dialogs; labels are its items' toString.
        idleUntil("the slot dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            labels.add(rows.getItem(i).toString());
        return labels;
    }

    static void tapRow(int row) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }

    /** The row label of a slot starting at start (device time) and lasting the given minutes. */
    static String label(Calendar start, int minutes) {
        // Builds the label the slot dialog shows; a 23:45 start lasting 15 minutes ends "(23:45 -
        // 00:00)", and the two spaces after the colon belong to it.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, minutes);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        return new SimpleDateFormat("EEE, dd MMM", Locale.ENGLISH).format(start.getTime()) + ":  (" + time.format(start.getTime())
                + " - " + time.format(end.getTime()) + ")";
    }

    static Calendar at(Calendar day, int minutes) {
        // Minutes are added to a clone, so times roll past midnight: day plus 1455 is 00:15 the
        // next day.
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /** A time in the stub's history format (UTC). */
    static String db(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // UTC whatever the device zone, as the stub stores history times.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    static String gms(Calendar c) {
        // ISO form with milliseconds and a literal Z, in UTC, as the stub records booking starts.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    /** The last entry of a list in the stub's state, once the list has n entries. */
    static JsonObject last(AppTest test, String list, int n) {
        // A one-slot array lets the lambda hand the list out; n counts all entries, including
        // those the user had before the test.
        JsonArray[] rows = new JsonArray[1];
        idleUntil(n + " " + list, () -> {
            try {
                return (rows[0] = test.state().getAsJsonArray(list)).size() >= n;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return rows[0].get(rows[0].size() - 1).getAsJsonObject();
    }

    /** Books tomorrow's callback (or TechBar) slot at 10:15 (10:30) through the request screen. */
    static void book(HomeActivity home, int button) {
        // Row 1 is the second slot of the 10:00-11:00 window: 10:15 for 15-minute callback slots,
        // 10:30 for 30-minute TechBar slots.
        RequestCallActivity rc = open(home, button);
        window(rc, 1000, 1100);
        ok(rc);
        tapRow(1);
        idleUntil("the booking", rc::isFinishing);
    }

    /** Makes it 23:01-23:15 on the device: the screen's default window, 23:30-00:30, then runs past midnight. */
    static void lateEvening() {
        // Minutes since midnight UTC, 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Minutes to add so the local clock reads 23:15, made non-negative, then rounded down to a
        // quarter hour so local time lands between 23:01 and 23:15; at 10:00 UTC (600) this gives
        // 795, a +13:15 offset.
        int offset = ((23 * 60 + 15 - utc) % 1440 + 1440) % 1440 / 15 * 15;
        // Offsets over 14 hours are taken a day back, keeping the clock time: at 06:07 UTC the
        // rounded 1020 becomes -420, local 23:07 on the previous date.
        offset = offset > 14 * 60 ? offset - 1440 : offset;
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Device"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis(offset * 60000));
    }

    @Test
    public void j17RequestCallbackGmsBooksTheTappedRowOfAWindowPastMidnight() throws Exception {
        HomeActivity home = loginAlice().get();
        lateEvening();
        RequestCallActivity rc = open(home, R.id.buttonRequestBG);
        Calendar thursday = tapNext(rc, Calendar.THURSDAY);
        // 1410 minutes is 23:30, so the four GMS rows run 23:30, 23:45, 00:00 and 00:15, the last
        // two on the next date.
        int half = 23 * 60 + 30;
        assertEquals(List.of(label(at(thursday, half), 15), label(at(thursday, half + 15), 15), label(at(thursday, half + 30), 15),
                label(at(thursday, half + 45), 15)), ok(rc));

        // Row 3 starts at 00:15 after Thursday, so start and requestDateTime must carry the
        // following date.
        tapRow(3);
        awaitToast("You will receive a call from the agent");
        JsonObject booking = last(this, "bookings", 1);
        assertEquals(gms(at(thursday, half + 45)), booking.get("start").getAsString());
        // GMS receives the stored number 32470000001 with a 00 prefix.
        assertEquals("0032470000001", booking.get("phone").getAsString());
        // Alice's stub history already holds one row, as the Home history test shows, so the new
        // one is the second.
        JsonObject row = last(this, "history", 2);
        assertEquals("callback", row.get("actionType").getAsString());
        assertEquals("SUCCESS", row.get("status").getAsString());
        assertEquals(db(at(thursday, half + 45)), row.get("requestDateTime").getAsString());
        // The history row links to the booking through the booking's id.
        assertEquals(booking.get("id").getAsString(), row.get("genesysRequestID").getAsString());
        assertTrue(rc.isFinishing());
    }

    @Test
    public void j17RequestCallbackNiceOnAnotherNumber() throws Exception {
        HomeActivity home = loginBob().get();
        RequestCallActivity rc = open(home, R.id.buttonRequestBG);
        Calendar day = window(rc, 1000, 1100);
        // The other-number option sends the picked country code and typed digits instead of the
        // stored phone.
        rc.findViewById(R.id.radioOtherButton).performClick();
        ((CountryCodePicker) rc.findViewById(R.id.ccp)).setCountryForPhoneCode(47);
        ((EditText) rc.findViewById(R.id.otherNumber)).setText("41234567");
        assertEquals(List.of(label(at(day, 600), 15), label(at(day, 615), 15), label(at(day, 630), 15), label(at(day, 645), 15)), ok(rc));

        tapRow(2);
        awaitToast("You will receive a call from the agent");
        JsonObject booking = last(this, "bookings", 1);
        assertEquals(gms(at(day, 630)), booking.get("start").getAsString());
        // NICE receives country code and number joined with no prefix.
        assertEquals("4741234567", booking.get("phone").getAsString());
        // Bob starts with no history, so the new row is the first.
        JsonObject row = last(this, "history", 1);
        assertEquals("SUCCESS", row.get("status").getAsString());
        assertEquals(db(at(day, 630)), row.get("requestDateTime").getAsString());
        assertTrue(rc.isFinishing());
    }

    @Test
    public void j18BookTechbarGmsOffersHalfHourSlots() throws Exception {
        HomeActivity home = loginAlice().get();
        RequestCallActivity rc = open(home, R.id.buttonTechbarBG);
        Calendar day = window(rc, 1000, 1100);
        // GMS TechBar slots last 30 minutes, so the hour gives two rows.
        assertEquals(List.of(label(at(day, 600), 30), label(at(day, 630), 30)), ok(rc));

        tapRow(1);
        // Row 1 is 10:30; the toast names the full English weekday.
        awaitToast("Your appointment is scheduled for " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()) + " 10:30AM");
        assertEquals(gms(at(day, 630)), last(this, "bookings", 1).get("start").getAsString());
        JsonObject row = last(this, "history", 2);
        assertEquals("techbar", row.get("actionType").getAsString());
        assertEquals("SUCCESS", row.get("status").getAsString());
    }

    @Test
    public void j18BookTechbarNiceBooksTheTappedSlotIdPastMidnight() throws Exception {
        HomeActivity home = loginBob().get();
        lateEvening();
        RequestCallActivity rc = open(home, R.id.buttonTechbarBG);
        Calendar thursday = tapNext(rc, Calendar.THURSDAY);
        int half = 23 * 60 + 30;
        // NICE TechBar rows are labelled 15 minutes but start 30 minutes apart, at 23:30 and
        // 00:00.
        assertEquals(List.of(label(at(thursday, half), 15), label(at(thursday, half + 30), 15)), ok(rc));

        tapRow(1);
        awaitToast("You will receive a call from the agent");
        JsonObject booking = last(this, "bookings", 1);
        assertEquals(gms(at(thursday, half + 30)), booking.get("start").getAsString());
        JsonObject row = last(this, "history", 1);
        assertEquals("techbar", row.get("actionType").getAsString());
        // Index of the 15-minute interval since the epoch in which the slot starts; joined with
        // the booking id and the suffix it forms the request ID.
        long slotId = at(thursday, half + 30).getTimeInMillis() / 60000 / 15;
        assertEquals(booking.get("id").getAsString() + "-" + slotId + "-BOR_RG", row.get("genesysRequestID").getAsString());
    }

    @Test
    public void okRejectsABadNumberNoSubjectAPastTimeAndEqualTimes() throws Exception {
        HomeActivity home = loginAlice().get();
        App.instance.getPreferences().edit().putString("location", "").commit();
        RequestCallActivity rc = open(home, R.id.buttonRequestBG);
        rc.findViewById(R.id.radioOtherButton).performClick();
        ((EditText) rc.findViewById(R.id.otherNumber)).setText("12");
        // Each click meets one rule; the following step corrects that input and reaches the next
        // rule, first a two-digit number.
        rc.findViewById(R.id.buttonOk).performClick();
        awaitToast("Please enter a valid phone number");

        rc.findViewById(R.id.radioDefaultButton).performClick();
        rc.findViewById(R.id.buttonOk).performClick();
        awaitToast("Please select a subject");

        ((Spinner) rc.findViewById(R.id.subject)).setSelection(0);
        // Today from 00:00 is already past.
        pickTime(rc, R.id.request_time_from, 0, 0);
        rc.findViewById(R.id.buttonOk).performClick();
        awaitToast("The selected time cannot be before now");

        // Moving to tomorrow clears the past-time rule; an end of 00:00, equal to the start, must
        // still be rejected.
        tapNext(rc, midnight(1).get(Calendar.DAY_OF_WEEK));
        pickTime(rc, R.id.request_time_to, 0, 0);
        rc.findViewById(R.id.buttonOk).performClick();
        awaitToast("The start time must be before the end time");
        // None of the rejected attempts may reach the stub's bookings.
        assertEquals(0, state().getAsJsonArray("bookings").size());
    }

    @Test
    public void withNoFreeSlotTheToastNamesTheFirstFreeOne() throws Exception {
        HomeActivity home = loginAlice().get();
        RequestCallActivity rc = open(home, R.id.buttonTechbarBG);
        // Two days ahead, set through the date dialog instead of the week row.
        Calendar day = midnight(2);
        rc.findViewById(R.id.request_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(rc, R.id.request_time_from, 10, 0);
        pickTime(rc, R.id.request_time_to, 10, 30);
        // Books 10:00 and 10:15 straight at the stub's TechBar callback endpoint, filling the
        // whole 10:00-10:30 window.
        for (int minute : new int[]{600, 615})
            http("POST", "/genesys/1/service/callback/acme-techbar", "_customer_number=1&_desired_time=" + gms(at(day, minute)));
        rc.findViewById(R.id.buttonOk).performClick();
        // The first free slot, 10:30 that day, is named in device time.
        awaitToast("Sorry, there are currently no available time slots,  the first available slot is "
                + new SimpleDateFormat("dd MMM HH:mm").format(at(day, 630).getTime()));
    }
}
