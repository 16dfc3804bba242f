package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SplashScreenActivityTest extends AppTest {

    private static SplashScreenActivity launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** J1: the launcher passes the root check and opens the login screen, on an accepted version or a failed check. */
    @Test
    public void launchOpensLogin() {
        SplashScreenActivity splash = launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        stub.stop();
        splash = launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** J1: a rejected version shows one update popup that can't be dismissed; its button opens the store. */
    @Test
    public void rejectedVersionShowsOnePopup() throws Exception {
        shadowOf(App.instance.getPackageManager()).getInternalMutablePackageInfo(App.instance.getPackageName()).versionName = "0.9";
        SplashScreenActivity splash = launch();
        idleUntil("the update popup", () -> ShadowDialog.getLatestDialog() != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf((Dialog) popup).isCancelable());
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=" + App.instance.getPackageName(), store.getDataString());
        assertFalse(splash.isFinishing());
    }
}
