/*
 * Tests behaviour that NotificationFlashActivity gets from its base action-bar activity.
 * controller builds that screen with title and content extras. The tests cover the version check
 * that runs on every resume, whose popup cannot be dismissed and is replaced on the next resume,
 * and checkToken, which ends an expired session.
 */
package com.drarimex.contact.baseactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.NotificationFlashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ActionBarActivityTest extends AppTest {

    private static NotificationFlashActivity screen() {
        return controller().get();
    }

    private static ActivityController<NotificationFlashActivity> controller() {
        Intent intent = new Intent(App.instance, NotificationFlashActivity.class).putExtra("title", "Notice").putExtra("content", "Maintenance tonight");
        return Robolectric.buildActivity(NotificationFlashActivity.class, intent).setup();
    }

    /** A screen's resume checks the version; a rejected one gets the update popup that can't be dismissed. */
    @Test
    public void versionGateOnResume() {
        // The lower versionName is set before the screen is built, so its first resume's check
        // rejects it.
        shadowOf(App.instance.getPackageManager()).getInternalMutablePackageInfo(App.instance.getPackageName()).versionName = "0.9";
        ActivityController<NotificationFlashActivity> screen = controller();
        idleUntil("the update popup", () -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(popup).isCancelable());
        // Back from the store: the next resume's popup replaces the first one.
        screen.pause().resume();
        idleUntil("the second popup", () -> ShadowDialog.getLatestDialog() != popup);
        assertFalse(popup.isShowing());
    }

    /** checkToken: an expired token clears the session and returns to the login screen. */
    @Test
    public void expiredTokenEndsSession() {
        // The stored e-mail and token give the screen a session that the stub treats as expired.
        App.instance.getPreferences().edit().putString("email", "alice@acme.example").putString("token", "tok-expired").commit();
        NotificationFlashActivity screen = screen();
        screen.checkToken();
        awaitToast("Your session has expired. Please login again.");
        assertEquals(LoginActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Ending the session clears every stored preference, not just the token.
        assertTrue(App.instance.getPreferences().getAll().isEmpty());
    }
}
