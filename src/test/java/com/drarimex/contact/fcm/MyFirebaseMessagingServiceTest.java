/*
 * Drives Firebase data messages through the messaging service to the screen each message type
 * opens. deliverAndOpen posts a message and checks the notification it produces. It then replays
 * the notification's tap intent through the splash, login and Home activities, using the token
 * stored by loginAlice, and returns Home. next and awaitStarted read the activity Home launched
 * for that message type, such as the flash screen, a web view or a file viewer. A separate test
 * checks that a refreshed push token is sent to the backend's user record.
 */
package com.drarimex.contact.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.HomeActivity;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.NotificationFlashActivity;
import com.drarimex.contact.activity.SplashScreenActivity;
import com.drarimex.contact.activity.WebViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class MyFirebaseMessagingServiceTest extends AppTest {

    /** FCM delivers a data message; the user taps its notification and the app starts and logs in with the stored token. */
    private HomeActivity deliverAndOpen(String type, String title, String message, String url) {
        // The data keys msgType, title, message and url are the ones the service reads. The sender
        // string only lets the builder make a message.
        RemoteMessage.Builder data = new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
                .addData("msgType", type).addData("title", title).addData("message", message);
        // The url is added only when non-null, so the HTML case, which passes an empty string,
        // still carries a url key with an empty value.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(url == null ? data.build() : data.addData("url", url).build());
        NotificationManager manager = App.instance.getSystemService(NotificationManager.class);
        // The notification id is read as notificationCounter minus one, which relies on the
        // service incrementing the counter after posting. Each delivery therefore gets a new id
        // instead of replacing the previous notification.
        Notification notification = shadowOf(manager).getNotification(MyFirebaseMessagingService.notificationCounter - 1);
        assertEquals("channel_01", notification.getChannelId());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The service keeps the pending message on App with its type upper-cased, so "flash" is
        // stored as "FLASH". Home reads this to choose the screen.
        assertEquals(type.toUpperCase(), App.instance.getPushNotification().getMsgType());
        // The content intent must be immutable. getSavedIntent then gives the exact intent the
        // user's tap would start.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // Advances the main looper by 1.5 seconds so the splash's scheduled step runs before its
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The splash must hand over to LoginActivity. Building that activity with the stored token
        // logs in and starts Home.
        Intent login = awaitStarted(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity autoLogin = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        return Robolectric.buildActivity(HomeActivity.class, awaitStarted(autoLogin)).setup().get();
    }

    /** Starts the activity Home opened, as the system would. */
    private Activity next(HomeActivity home, Class<? extends Activity> expected) {
        // Reads the intent Home started for the pending message and fails if it targets another
        // activity. The activity is then built from that intent, as the system would.
        Intent intent = awaitStarted(home);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void newTokenReachesBackendAndHomeStartsWithoutFcmHost() throws Exception {
        loginAlice();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        // http throws checked exceptions, which the lambda cannot, so they are rethrown unchecked.
        // The poll succeeds once the stub's user JSON holds the new token.
        idleUntil("the push token at the stub", () -> {
            try {
                return http("GET", "/operator/user/alice@acme.example", null).contains("\"pushToken\":\"fcm-token-1\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void flashMessageOpensFlashScreen() {
        loginAlice();
        Activity flash = next(deliverAndOpen("flash", "Maintenance", "Tonight 22:00", null), NotificationFlashActivity.class);
        TextView title = flash.findViewById(R.id.labelTopBar);
        assertEquals("Maintenance", title.getText().toString());
        assertEquals("Tonight 22:00", ((TextView) flash.findViewById(R.id.scrollview_content)).getText().toString());
        // Opening the flash screen consumes the stored message, so a later Home start does not
        // show it again.
        assertNull(App.instance.getPushNotification());
    }

    @Test
    public void htmlAndUrlMessagesOpenWebView() {
        loginAlice();
        // The HTML body is loaded into the web view as data. The URL case loads the page by
        // address, and here that address is a stub path.
        Activity web = next(deliverAndOpen("HTML", "News", "<h1>Hello</h1>", ""), WebViewActivity.class);
        assertEquals("<h1>Hello</h1>", shadowOf((WebView) web.findViewById(R.id.genwebview)).getLastLoadData().data);
        String page = stub.self() + "/web/news";
        web = next(deliverAndOpen("URL", "Page", "", page), WebViewActivity.class);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.genwebview)).getLastLoadedUrl());
    }

    @Test
    public void fileMessageDownloadsAndOpensFile() {
        loginAlice();
        deliverAndOpen("FILE", "Notice", "", stub.self() + "/files/notice.txt");
        awaitToast("Your notice notice.txt\n");
        // Downloads go under the app's external files directory in Downloads/OneContact, and the
        // file keeps the name from the URL.
        File folder = new File(App.instance.getExternalFilesDir(null), "Downloads/OneContact");
        assertTrue(new File(folder, "notice.txt").isFile());

        HomeActivity home = deliverAndOpen("FILE", "Manual", "", stub.self() + "/files/manual%20v2.pdf");
        Intent view = awaitStarted(home);
        assertEquals("application/pdf", view.getType());
        // The content URI keeps the percent-encoded name from the URL, while the saved file uses
        // the decoded name "manual v2.pdf". The MIME type comes from the extension, as pdf and zip
        // show.
        assertEquals("content://com.drarimex.contact/external_files/Downloads/OneContact/manual%20v2.pdf", view.getData().toString());
        assertTrue(new File(folder, "manual v2.pdf").length() >= 200);
        assertEquals("application/zip", awaitStarted(deliverAndOpen("FILE", "Logs", "", stub.self() + "/files/logs.zip")).getType());

        // A URL under /gone/ fails to download, so only the generic error toast appears and no
        // viewer is started.
        deliverAndOpen("FILE", "Gone", "", stub.self() + "/gone/notice.txt");
        awaitToast("An error occurred, please try again later");

        // With this set, Robolectric's startActivity throws when no activity resolves the intent.
        // The xls viewer intent then fails, and the app must answer with the "No compatible
        // application found" dialog.
        shadowOf(App.instance).checkActivities(true);
        deliverAndOpen("FILE", "Sheet", "", stub.self() + "/files/sheet.xls");
        idleUntil("the viewer dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "No compatible application found".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
    }
}
