/*
 * Starts the app under Robolectric from the launcher intent and follows at most two screens. For
 * each one it prints the visible views, any showing dialog, and a PNG of the window. run advances
 * the main looper in small steps and sleeps between them so background network threads can
 * progress. It stops when the activity starts another one or the time runs out. The started intent
 * drives the next loop pass, and the previous activity is torn down only when there is a next one.
 */
package com.drarimex.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** The host's part of the start (not a test): opens the launcher activity and follows the screens it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + App.instance.setting(R.string.backend_url));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stops after two screens, or earlier when a screen starts nothing within its time.
        for (int screen = 1; intent != null && screen <= 2; screen++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            intent = run(activity, 3000);
            show(screen, activity);
            if (intent != null) {
                // Only a screen that handed over is torn down, so the last screen stays alive.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Lets the main looper and the network threads run for the given time, or until the activity starts another. */
    private static Intent run(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            // Each pass runs 50 ms of main-looper work, then checks for a started activity. It
            // then sleeps 50 ms of real time so other threads can deliver results to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        return next;
    }

    private static void show(int screen, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + screen + ": " + name);
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // Only the most recent dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // gets no picture.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The output folder comes from the start.dir system property and defaults to
            // target/start. Files are named by screen number and activity class.
            File png = new File(System.getProperty("start.dir", "target/start"), screen + "-" + name + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getAbsolutePath());
        }
    }

    /** Prints the visible texts, fields, buttons and images with their ids. */
    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id whose top byte is zero, such as one from View.generateViewId, has no resource
        // entry, and looking it up would throw. Such views print with an empty id.
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " hint=\"" + text.getHint() + "\"";
            System.out.println("   " + view.getClass().getSimpleName() + " " + id + " \"" + text.getText() + "\"" + hint);
        } else if (view instanceof ImageView) {
            CharSequence description = view.getContentDescription();
            System.out.println("   " + view.getClass().getSimpleName() + " " + id + (description == null ? "" : " (" + description + ")"));
        }
        // Children are visited depth-first in layout order, so the output follows the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
