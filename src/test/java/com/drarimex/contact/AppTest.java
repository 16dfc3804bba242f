/*
 * Gives every test a running stub server and system properties that point the app's backend and
 * NICE addresses at it. Shared steps drive the real login screens, then Home. Helpers pump the
 * main looper until background replies arrive. startStub must run before any activity is built,
 * and stopStub undoes each global change, so a test leaves nothing for the next. Tests read or
 * change the stub through its operator HTTP pages.
 */
package com.drarimex.contact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drarimex.contact.activity.HomeActivity;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.stubs.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Base of the app's tests: a fresh stub server per test, the address settings pointed at it, and the shared steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new stub per test, started in startStub and stopped in stopStub; tests may stop it early
     * to simulate an unreachable server.
     */
    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        // FileProvider keeps the roots of an earlier test's folders in a static cache.
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection is needed; if its name differs,
        // getDeclaredField throws and every test fails in setup.
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        stub = StubServer.start(0);
        // These are JVM-wide system properties, so they stay in force until stopStub clears them.
        System.setProperty("backend_url", StubServer.url());
        System.setProperty("nice_cancel_url", stub.self() + "/api/nice/cancelScheduleCallback");
        System.setProperty("nice_chat_url", stub.self() + "/nice/chat/chat.html?");
    }

    @After
    public void stopStub() {
        // The default EventBus lives for the whole process, so a subscriber left registered would
        // keep receiving events in the next test.
        if (EventBus.getDefault().isRegistered(App.instance.chatServiceManager)) {
            EventBus.getDefault().unregister(App.instance.chatServiceManager);
        }
        stub.stop();
        System.clearProperty("backend_url");
        System.clearProperty("nice_cancel_url");
        System.clearProperty("nice_chat_url");
    }

    /** Runs the main looper until the condition holds, letting network threads reply; fails after 15 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is 15000 ms from now. A condition already true returns at once, without
        // idling the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass runs the queued main-thread tasks, then sleeps 10 ms so network threads
            // can post their replies. This gives about 1500 passes before the timeout.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a toast with this text was shown. */
    public static void awaitToast(String text) {
        idleUntil("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Waits for the next activity the given one starts, and returns its intent. */
    public static Intent awaitStarted(Activity from) {
        // A one-element array, because the lambda below cannot assign to a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition is the only place the result is kept.
        idleUntil("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The user grants the permissions the activity asked for last, answering the permission screen it started. */
    public static ShadowActivity.PermissionsRequest grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Every permission from the last request is granted, whatever the activity asked for.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so each
        // permission reads as granted.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]));
        return asked;
    }

    /** The stub's state (history, bookings, calls, emails, surveys, logs, chats). */
    public JsonObject state() throws Exception {
        // Fails with a parse or cast error if the operator page does not return a JSON object.
        return new JsonParser().parse(http("GET", "/operator/state", null)).getAsJsonObject();
    }

    /** A call to the stub's own pages, such as its operator endpoints. */
    public String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.self() + path).openConnection();
        c.setRequestMethod(method);
        // The form is sent as is, so callers must already URL-encode it, e.g.
        // "text=Try+turning+it+off".
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or more reads the error stream, so an error body is returned as text
        // instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The "\A" delimiter makes the whole stream one token; an empty body yields "".
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Screen 0 of the login: types the e-mail and phone and taps the login button. */
    public static ActivityController<LoginActivity> enterEmailAndPhone(String email, String countryCode, String phone) {
        // setup() runs the activity through create, start and resume before the fields are filled.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        ((EditText) activity.findViewById(R.id.login)).setText(email);
        CountryCodePicker ccp = activity.findViewById(R.id.ccp);
        // Digits only, such as "32", select a country by phone code; anything else is taken as a
        // name code.
        if (countryCode.matches("[0-9]+"))
            ccp.setCountryForPhoneCode(Integer.parseInt(countryCode));
        else // a country of a shared code, such as "US" of +1, chosen by name as the user picks it
            ccp.setCountryForNameCode(countryCode);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        activity.loginClicked(activity.findViewById(R.id.login));
        return login;
    }

    /** The whole password login as a user runs it, then Home opened with the intent the login started. */
    public static ActivityController<HomeActivity> loginToHome(String email, String countryCode, String phone, String password) {
        // commit() writes synchronously, so the removal is in place before the login screen
        // starts.
        App.instance.getPreferences().edit().remove("token").commit(); // no token auto-login beside this one
        LoginActivity activity = enterEmailAndPhone(email, countryCode, phone).get();
        // Waits for the server's reply to the first step to reveal the password screen.
        idleUntil("the password screen", () -> activity.findViewById(R.id.screenConfirmation).isShown());
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.submitClicked(activity.findViewById(R.id.password));
        Intent home = awaitStarted(activity);
        // Home is built from the intent the login actually started, so extras the login adds reach
        // it.
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    public static ActivityController<HomeActivity> loginAlice() {
        return loginToHome("alice@acme.example", "32", "470000001", "alice-pass");
    }

    public static ActivityController<HomeActivity> loginBob() {
        return loginToHome("bob@borealis.example", "47", "90000002", "bob-pass");
    }
}
