/*
 * Exercises the Talk screen's call flow. talk opens the screen from Home, selects a subject by
 * matching the spinner's items, presses OK and grants the phone-state prompt (code 11) and then
 * the call prompt (code 200). The tests compare the dialled tel: URI with the stub's newest
 * "calls" row and read the new "history" row through awaitTalkRow. Other tests cover the GMS and
 * NICE number rules, a closed permission prompt, a refused call, and the rating that is stored as
 * a survey after the call ends.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.notification.CallBroadcastReceiver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class TalkActivityTest extends AppTest {

    /** Home's Talk button, the subject, OK and both permission prompts granted by the user. */
    private ActivityController<TalkActivity> talk(HomeActivity home, String subject) {
        home.findViewById(R.id.buttonTalkBG).performClick();
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class, awaitStarted(home)).setup();
        TalkActivity activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        Adapter adapter = spinner.getAdapter();
        // The last item equal to the subject wins; if none matches, the spinner keeps its current
        // selection.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).equals(subject))
                spinner.setSelection(i);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        activity.findViewById(R.id.buttonOk).performClick();
        // The order matters: each grant answers the latest request and checks its code and
        // permission, so phone state must come before the call permission.
        grant(activity, 11, Manifest.permission.READ_PHONE_STATE);
        grant(activity, 200, Manifest.permission.CALL_PHONE);
        return controller;
    }

    private static void grant(TalkActivity activity, int code, String permission) {
        ShadowActivity.PermissionsRequest asked = grantRequested(activity);
        assertEquals(code, asked.requestCode);
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
    }

    private JsonObject lastRow(String list) throws Exception {
        JsonArray rows = state().getAsJsonArray(list);
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    /**
     * before is the history size taken before the call; the method polls until the stub holds more
     * rows, then checks that the newest one is a talk row.
     */
    private JsonObject awaitTalkRow(int before) throws Exception {
        idleUntil("the talk history row", () -> {
            try {
                return state().getAsJsonArray("history").size() > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JsonObject row = lastRow("history");
        assertEquals("talk", row.get("actionType").getAsString());
        return row;
    }

    /** GMS: "immediateCall", then dial "+" and the access number, and the history row. */
    @Test
    public void gmsCallDialsAccessNumberWithPlus() throws Exception {
        HomeActivity home = loginAlice().get();
        int before = state().getAsJsonArray("history").size();
        TalkActivity activity = talk(home, "IT hotline").get();
        awaitToast("Dialing number, please wait");
        Intent dial = awaitStarted(activity);
        JsonObject call = lastRow("calls");
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The stub's access number is dialled with a "+" in front, and the call and history rows
        // are linked by the call's id.
        assertTrue(call.get("accessNumber").getAsString().startsWith("3228001100"));
        assertEquals("tel:+" + call.get("accessNumber").getAsString(), dial.getDataString());
        JsonObject row = awaitTalkRow(before);
        assertEquals("SUCCESS", row.get("status").getAsString());
        assertEquals("IT hotline", row.get("subject").getAsString());
        assertEquals(call.get("id").getAsString(), row.get("genesysRequestID").getAsString());
    }

    /** The number rule: an access number starting with "000" is dialled without it. */
    @Test
    public void gmsAccessNumberWith000IsDialledWithoutIt() throws Exception {
        TalkActivity activity = talk(loginAlice().get(), "Printers").get();
        Intent dial = awaitStarted(activity);
        String number = lastRow("calls").get("accessNumber").getAsString();
        assertTrue(number.startsWith("000"));
        // For example, "000123" is dialled as "tel:123": the three digits are dropped and no "+"
        // is added.
        assertEquals("tel:" + number.substring(3), dial.getDataString());
    }

    /** NICE: "talkAgentNice", then dial the routing prefix as is; the NICE side writes the history row. */
    @Test
    public void niceCallDialsRoutingPrefix() throws Exception {
        HomeActivity home = loginBob().get();
        int before = state().getAsJsonArray("history").size();
        TalkActivity activity = talk(home, "Service desk").get();
        Intent dial = awaitStarted(activity);
        // The NICE routing prefix is dialled exactly as given, with no "+".
        assertEquals("tel:4780011122", dial.getDataString());
        JsonObject row = awaitTalkRow(before);
        assertEquals("Service desk", row.get("subject").getAsString());
        assertEquals(lastRow("calls").get("id").getAsString(), row.get("genesysRequestID").getAsString());
    }

    /** A call permission prompt closed without an answer places no call; OK again asks again and calls. */
    @Test
    public void closedCallPermissionPromptThenOkAgain() throws Exception {
        HomeActivity home = loginAlice().get();
        home.findViewById(R.id.buttonTalkBG).performClick();
        TalkActivity activity = Robolectric.buildActivity(TalkActivity.class, awaitStarted(home)).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(0);
        activity.findViewById(R.id.buttonOk).performClick();
        grant(activity, 11, Manifest.permission.READ_PHONE_STATE);
        // The call permission was requested with code 200 but has not been answered yet.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A canceled result from the started activity closes the prompt without an answer; no call
        // row may exist afterwards.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, state().getAsJsonArray("calls").size());
        // Phone state is already granted, so pressing OK again asks only for the call permission.
        activity.findViewById(R.id.buttonOk).performClick();
        grant(activity, 200, Manifest.permission.CALL_PHONE);
        assertEquals(Intent.ACTION_CALL, awaitStarted(activity).getAction());
    }

    /** A refused call gives the error toast and a failed history row, and dials nothing. */
    @Test
    public void refusedCallRecordsFailure() throws Exception {
        HomeActivity home = loginAlice().get();
        // An empty stored phone number makes the stub refuse the call.
        App.instance.getPreferences().edit().putString("phoneNumber", "").commit();
        int before = state().getAsJsonArray("history").size();
        TalkActivity activity = talk(home, "IT hotline").get();
        awaitToast("An error occurred. Please try again later.");
        JsonObject row = awaitTalkRow(before);
        assertEquals("FAILED", row.get("status").getAsString());
        // A refused call starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** After the dialled call ends, back on the screen the rating is asked and "AddSurvey" stored. */
    @Test
    public void ratingAfterCallEnds() throws Exception {
        ActivityController<TalkActivity> controller = talk(loginAlice().get(), "IT hotline");
        awaitStarted(controller.get());
        // The screen is stopped while the call runs. OFFHOOK then IDLE, in that order, mark the
        // call as started and then ended.
        controller.pause().stop();
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE})
            App.instance.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idleUntil("the end of the call", () -> CallBroadcastReceiver.show_rate_dialog);
        // The rating dialog appears only when the screen comes back after the receiver has flagged
        // the end of the call.
        controller.restart().resume();
        idleUntil("the rating dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rateBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.rateComment)).setText("Quick fix");
        rate.findViewById(R.id.rateSend).performClick();
        idleUntil("the survey", () -> !rate.isShowing());
        JsonObject survey = lastRow("surveys");
        // The rating is stored as the string "4".
        assertEquals("4", survey.get("rating").getAsString());
        assertEquals("Quick fix", survey.get("comment").getAsString());
        assertEquals("IT hotline", survey.get("subject").getAsString());
        assertEquals("talk", survey.get("type").getAsString());
    }
}
