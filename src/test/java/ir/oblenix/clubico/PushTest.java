/*
 * Drives the app's two Firebase services directly under Robolectric and checks what they leave
 * behind. A shadow stands in for FirebaseInstanceId. refreshToken puts a token in the shadow's
 * static field and starts FirebaseIDService; the result is then read back from the shared
 * preferences and from the server. receive hands a built RemoteMessage to
 * MyFirebaseMessagingService and returns what the shadowed NotificationManager has posted. The
 * message tests therefore only build data maps and compare notification extras and channel.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.service.FirebaseIDService;
import ir.oblenix.clubico.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/** The push token reaches the server, and a push message becomes a notification. */
@Config(shadows = PushTest.ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class PushTest extends AppTestBase {

    /**
     * Plays Firebase's instance-ID servers, which can't be had here: getInstance() needs a
     * FirebaseApp made from the project's google-services settings, and getToken() Play services.
     */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        /**
         * Shared by every shadow instance and set by refreshToken before the service starts; null
         * plays a device that has no token yet.
         */
        static String token;

        /**
         * Replaces the static factory, so the service gets an instance without any FirebaseApp.
         * The object comes from Unsafe.allocateInstance, reached by reflection, which runs no
         * constructor and leaves every field at its default.
         */
        @Implementation
        protected static FirebaseInstanceId getInstance() throws Exception {
            // Made without its constructor, which needs that FirebaseApp, so its shadow is set here.
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            Object instance = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseInstanceId.class);
            // Instrumented objects look up their shadow in this field, and no constructor ran to
            // fill it, so without this getToken on the returned instance would not reach the
            // shadow below.
            ReflectionHelpers.setField(instance, "__robo_data__", new ShadowFirebaseInstanceId());
            return (FirebaseInstanceId) instance;
        }

        @Implementation
        protected String getToken() {
            // Reads the static field, so every instance answers with whatever refreshToken set
            // last.
            return token;
        }
    }

    /**
     * The token is set before the service is built, since the stored value is checked right after
     * this call returns.
     */
    private void refreshToken(String token) {
        ShadowFirebaseInstanceId.token = token;
        // startCommand(0, 1) passes no flags and start ID 1, the call the system makes when it
        // delivers this intent to the service.
        Robolectric.buildService(FirebaseIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    @Test
    public void refreshedTokenIsStoredAndSentToTheServer() throws Exception {
        String mobile = newMobile();
        launch();
        signIn(mobile);

        // No token yet: nothing is stored or sent.
        refreshToken(null);
        settle(500);
        // The default "" is what comes back when nothing was ever written under fcm_token.
        assertEquals("", preferences().getString("fcm_token", ""));
        assertNull(server.fcmToken(mobile));

        refreshToken("fcm-token-19");
        // Checked at once, with no settle, so the preference is written during startCommand; only
        // the upload to the server is waited for.
        assertEquals("fcm-token-19", preferences().getString("fcm_token", ""));
        waitFor("the token at the server", () -> "fcm-token-19".equals(server.fcmToken(mobile)));
    }

    private List<Notification> receive(RemoteMessage message) {
        // setupService creates the service and runs onCreate before the message is handed in; the
        // short settle lets work posted to the main looper run.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        settle(100);
        NotificationManager manager = (NotificationManager) G.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records each notify call made on this manager, the one from the application
        // context.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageBecomesANotificationOnItsChannel() {
        List<Notification> shown = receive(new RemoteMessage.Builder("to")
                .addData("title", "تخفیف تازه").addData("alert", "باشگاه تازه‌ای اضافه شد").addData("type", "2").build());
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("تخفیف تازه", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("باشگاه تازه‌ای اضافه شد", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel ID on the notification must also be registered on the manager, or Android 8
        // and later would not show it.
        assertEquals("ttop_channel_01", notification.getChannelId());
        NotificationManager manager = (NotificationManager) G.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ttop_channel_01"));
    }

    @Test
    public void messageWithoutTypeIsShownToo() {
        // Same data without type: one notification still comes out, with its title.
        List<Notification> shown = receive(new RemoteMessage.Builder("to").addData("title", "خبر").addData("alert", "متن خبر").build());
        assertEquals(1, shown.size());
        assertEquals("خبر", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
