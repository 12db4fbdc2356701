/*
 * Turns each incoming FCM data message into a NotificationItem and shows it as a system
 * notification, and stores new registration tokens under "fcm_token". onMessageReceived copies
 * known keys from the data map, then posts the dispatch to G.handler. There handleNotification
 * gets the first chance, and sendNotification runs when it returns false. sendNotification puts
 * the notification manager into the shared static field, creates the channel on Android 8 and
 * later, and posts under that same channel id.
 */
package ir.oblenix.clubico.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.model.NotificationItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    /**
     * Used by both createChannel and the builder; on Android 8 and later a notification shows only
     * on a channel that exists, so both must name this id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "ttop_channel_01";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Notifications for push notification";
    /**
     * Null until the first notification is shown; each sendNotification call overwrites it with
     * the system service.
     */
    public static NotificationManager notificationManager;

    private void createChannel(NotificationManager notificationManager) {
        // Channels exist from Android 8; before it the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.Log("From: " + remoteMessage.getFrom());

        Logger.Log("FCM Data: " + remoteMessage.getData());

        final NotificationItem notificationItem = new NotificationItem();
        // Each absent key falls back to an empty string, so a missing title or body reaches the
        // builder as "" rather than null.
        notificationItem.setToken(remoteMessage.getData().containsKey("token") ? remoteMessage.getData().get("token") : "");
        notificationItem.setTitle(remoteMessage.getData().containsKey("title") ? remoteMessage.getData().get("title") : "");
        // The body is read from the "alert" key, not "body".
        notificationItem.setBody(remoteMessage.getData().containsKey("alert") ? remoteMessage.getData().get("alert") : "");
        notificationItem.setImage(remoteMessage.getData().containsKey("image") ? remoteMessage.getData().get("image") : "");
        notificationItem.setCreatedAt(remoteMessage.getData().containsKey("createdAt") ? remoteMessage.getData().get("createdAt") : "");
        // An absent type becomes -1; a present but non-numeric value makes Integer.parseInt throw
        // here, before anything is posted.
        notificationItem.setType(remoteMessage.getData().containsKey("type") ? Integer.parseInt(remoteMessage.getData().get("type")) : -1);
        String extraParamsStr = remoteMessage.getData().containsKey("extraParams") ? remoteMessage.getData().get("extraParams") : null;

        // The item is final so the Runnable can capture it; dispatch runs later on G.handler's
        // thread instead of inside this callback.
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!handleNotification(notificationItem))
                    sendNotification(notificationItem);
            }
        });
    }

    // NOTE : false will help to dispatch to normal sendNotification method

    private boolean handleNotification(NotificationItem notificationItem) {
        return false;
    }

    @Override
    public void onNewToken(String s) {
        Logger.Log("Refreshed token: " + s);
        // The token is only stored here; upload happens in FirebaseIDService.
        AppPreferences.set("fcm_token", s);
    }

    /**
     * Blocking network read; returns null on IOException or when the stream cannot be decoded. The
     * stream is closed and the connection released either way.
     */
    public Bitmap getBitmapFromURL(String theUrl) {
        try {
            URL url = new URL(theUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void sendNotification(NotificationItem notificationItem) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel(notificationManager);
        // Only title and body reach the notification; the item's other fields go unused here. The
        // id cast keeps the low 32 bits of the millisecond clock, so the id may be negative.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_clubico)
                .setContentTitle(notificationItem.getTitle())
                .setContentText(notificationItem.getBody());
        // Each message gets its own id, so a new one does not replace the last.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
