/*
 * Firebase Cloud Messaging service. When Firebase issues a new registration token, the service
 * sends it to the server's UpdatePushToken call together with the email and session token held in
 * preferences. When a message with a data payload arrives, the payload becomes a PushNotification
 * stored on the App object. It is then shown as a system notification that opens
 * SplashScreenActivity, and the screen is woken for up to 15 seconds. The static
 * notificationCounter rises with each notification shown, so every notification gets its own ID
 * and does not replace an earlier one while the process lives.
 */
package com.drarimex.contact.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.SplashScreenActivity;
import com.drarimex.contact.notification.PushNotification;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned each time a notification is shown; nothing else in this class reads it.
     */
    private NotificationManager notificationManager;
    /**
     * Static, so the count is shared by all service instances in one process; it starts again at 1
     * when the class is loaded in a new process.
     */
    public static int notificationCounter = 1;

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when the token is created or rotated; the token is forwarded to the
        // server and not kept locally.
        sendPushToken(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            // showNotification checks the payload again and returns early when both title and
            // message are missing or empty, so this log can appear even when nothing was shown.
            showNotification(remoteMessage);
            Log.info("MyFirebaseMsgService", "Message Notification Message: " + remoteMessage.getData().get("message"));
            Log.info("MyFirebaseMsgService", "Message Notification Url: " + remoteMessage.getData().get("url"));
            Log.info("MyFirebaseMsgService", "Message Notification Message type: " + remoteMessage.getData().get("msgType"));
        } else {
            Log.info("MyFirebaseMsgService", "Notification data is null");
        }
    }

    /**
     * Missing message or title values become empty strings, and nothing is stored or shown when
     * both are empty. For example, a payload that holds only url and msgType produces no
     * notification.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return;
        }

        String message = data.get("message");
        if (message == null) {
            message = "";
        }

        String title = data.get("title");
        if (title == null) {
            title = "";
        }

        if (message.length() <= 0 && title.length() <= 0) {
            return;
        }

        PushNotification currentNotification = new PushNotification();
        // The type is stored upper-cased, so chat becomes CHAT, and a missing url becomes an empty
        // string.
        currentNotification.setMsgType(data.get("msgType").toUpperCase());
        currentNotification.setUrl(data.get("url") != null ? data.get("url") : "");
        currentNotification.setTitle(title);
        currentNotification.setMsg(message);
        ((App) getApplicationContext()).setPushNotification(currentNotification);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a SplashScreenActivity that is already on top
        // of the task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent.
        // The intent carries no extras, and the payload is read from the App object instead.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android 8.0. Creating a channel whose id already
        // exists does not reset importance settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "channel_01";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, "general", importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The channel id must match the channel created above; before Android 8.0 the id is
        // ignored.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_01");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(currentNotification.getTitle());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId("channel_01");
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Values are milliseconds that alternate between waiting and vibrating, starting with a 50
        // ms wait.
        long[] vibrate = {50, 100, 150, 200, 250};
        notificationBuilder.setVibrate(vibrate);

        // The light blinks blue, 3 s on and 3 s off, on devices that have one. From Android 8.0
        // the channel's settings govern sound, vibration and lights instead of the builder's.
        notificationBuilder.setLights(Color.BLUE, 3000, 3000);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Post-increment: the first notification uses ID 1 and leaves the counter at 2.
        notificationManager.notify(notificationCounter++ /* ID of notification */, notificationBuilder.build());

        // Wake up device
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, not just keeping it
        // on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        // With a timeout the lock releases itself after 15000 ms, so no release call is needed.
        wakeLock.acquire(15000);
    }

    /**
     * The email and session token are read from preferences, and an empty string is sent for
     * either when it is absent. The callback only logs, so a failed update is not retried here.
     */
    private void sendPushToken(String token) {

        Log.debug("updatePushToken", "send token to server " + token);
        Callback<Response> updateTokenCallback = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Log.debug("updatePushToken", "token successfully sent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.debug("updatePushTokenError", "update push token failed reason : "+ error.toString());
            }
        };

        SharedPreferences preferences = App.instance.getPreferences();

        new RestClient().getApiService()
                .updatePushToken("UpdatePushToken", preferences.getString("email", ""), preferences.getString("token", ""), token, "android", updateTokenCallback);
    }

}
