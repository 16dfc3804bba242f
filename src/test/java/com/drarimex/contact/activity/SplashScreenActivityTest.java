/*
 * Tests the splash screen's delayed start-up check under Robolectric. launch runs the screen's
 * lifecycle and then advances the main looper by 1500 ms so the delayed check becomes due. The
 * tests check that login opens when the version is accepted or the check fails, that a rejected
 * version gets one non-cancellable update popup that is replaced on resume, and that leaving early
 * cancels the check.
 */
package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SplashScreenActivityTest extends AppTest {

    private static SplashScreenActivity launch() {
        return launch(Robolectric.buildActivity(SplashScreenActivity.class).setup()).get();
    }

    private static ActivityController<SplashScreenActivity> launch(ActivityController<SplashScreenActivity> splash) {
        // Robolectric's looper time only moves when told, so nothing scheduled by the splash runs
        // until this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** The launcher passes the root check and opens the login screen, on an accepted version or a failed check. */
    @Test
    public void launchOpensLogin() {
        SplashScreenActivity splash = launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // With the stub stopped the check fails, yet login must still open and no dialog may
        // appear.
        stub.stop();
        splash = launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** A rejected version shows one update popup that can't be dismissed; its button opens the store. */
    @Test
    public void rejectedVersionShowsOnePopup() throws Exception {
        // A lower reported versionName, set before launch, makes the check reject the version.
        shadowOf(App.instance.getPackageManager()).getInternalMutablePackageInfo(App.instance.getPackageName()).versionName = "0.9";
        ActivityController<SplashScreenActivity> controller = launch(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        SplashScreenActivity splash = controller.get();
        idleUntil("the update popup", () -> ShadowDialog.getLatestDialog() != null);
        // The real sleep and a further idle give any second popup from the same check time to
        // appear, so the count of one means only one was shown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf((Dialog) first).isCancelable());
        // Away and back with the popup open: the check runs again and its popup replaces the first one.
        launch(controller.pause().resume());
        idleUntil("the second popup", () -> ShadowDialog.getLatestDialog() != first);
        assertFalse(first.isShowing());
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens the store page for this package, and the splash stays open
        // rather than finishing.
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=" + App.instance.getPackageName(), store.getDataString());
        assertFalse(splash.isFinishing());
    }

    /** Leaving the splash before its delay ends cancels the check: no login opens after it. */
    @Test
    public void leavingCancelsPendingCheck() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Back, then pause, stop and destroy, all happen before the delay has run out.
        splash.get().onBackPressed();
        launch(splash.pause().stop().destroy());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the delay has passed and the looper is idle, no activity may have been started.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
