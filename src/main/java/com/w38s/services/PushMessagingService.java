/*
 * Handles Firebase messages. onNewToken stores the registration token in the Session.
 * onMessageReceived either relays a "token" data field as an in-app broadcast or posts a
 * notification, taking title and text from the data payload first and the notification payload
 * second. Tapping the notification opens StartupActivity in a cleared task, carrying whichever
 * target keys the message held, so routing is left to that activity.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.R;
import com.w38s.StartupActivity;

import core.Session;

import java.util.Map;

/**
 * Receives the server's pushes. A `token` is passed on to the screens that wait for it as the
 * "com.w38s.TOKEN_RECEIVER" broadcast; any other message becomes a notification that opens
 * StartupActivity with what it points at (transaction, deposit, page or popup).
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "w38s_notifications";

    /**
     * Only these data keys are copied onto the tap intent; anything else in the payload is
     * dropped.
     */
    private static final String[] TARGET_KEYS = {"transaction_id", "deposit_id", "webview", "popup_webview", "popup"};

    @Override
    public void onNewToken(String token) {
        Session.getInstance(this).saveFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A token message is never shown as a notification; setPackage keeps the broadcast inside
        // this app.
        if (data.containsKey("token")) {
            sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(getPackageName()).putExtra("token", data.get("token")));
            return;
        }

        String title = data.get("title");
        String text = data.get("message");
        // Data fields win; the notification block only fills what the data left null.
        if (message.getNotification() != null) {
            if (title == null) title = message.getNotification().getTitle();
            if (text == null) text = message.getNotification().getBody();
        }

        Intent intent = new Intent(this, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        for (String key : TARGET_KEYS)
            if (data.containsKey(key)) intent.putExtra(key, data.get(key));
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get only
        // FLAG_UPDATE_CURRENT.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // This time-based value serves as both the request code and the notification id. Each
        // message therefore gets its own PendingIntent and its own notification instead of
        // replacing an earlier one; e.g. two messages a millisecond apart still differ.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotificationChannel with an existing id does not add a second channel, which
            // lets this run on every message.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        try {
            NotificationManagerCompat.from(this).notify(id, builder.build());
        } catch (SecurityException e) {
            // Without the notification permission the message is dropped.
        }
    }
}
