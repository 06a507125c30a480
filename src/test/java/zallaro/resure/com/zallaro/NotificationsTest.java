/*
 * Robolectric tests that play Firebase Cloud Messaging's part by handing data messages straight to
 * the listener service. They then check what reaches the shared notification manager, which
 * channels and sounds are created, and what tapping a notification or its Cancel action does.
 * deliver builds and hands over each message, and scheduled fills in a scheduled-action payload in
 * which only the category, sound and action id vary. The Cancel tests first log in and, where
 * needed, save autoLogin before the message arrives. Results are read from the latest toast, the
 * server's records and the remaining notifications.
 */
package zallaro.resure.com.zallaro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Notifications.MyFcmListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the application's own NotificationManager, so it shows everything the service posted
     * during the test.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Plays FCM's part: hands the service a data message of key, value pairs. */
    private void deliver(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com");
        // Arguments are read two at a time as key then value, so an odd count throws an
        // ArrayIndexOutOfBoundsException; with no arguments the message carries no data.
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        // A new service instance is set up for each delivery, so only state kept outside it, such
        // as posted notifications and channels, carries over between calls.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(message.build());
    }

    /**
     * The channel id sent is "reminders_", and the tests expect the sound name appended to it, for
     * example "reminders_auto-arm-alert.mp3".
     */
    private void scheduled(String category, String sound, String actionID) {
        deliver("body", "Zone 1 arms in 5 minutes", "title", "Auto Arm", "sound", sound, "category", category,
                "deviceUUID", "IPIO1001", "actionID", actionID, "android_channel_id", "reminders_");
    }

    private void waitForToast(final String text) throws Exception {
        // The Cancel work ends some time after the intent is sent, so this waits until the latest
        // toast has exactly this text; an earlier toast with the same text does not count.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void plainMessagesStackAndEachTapOpensLogIn() throws Exception {
        deliver("body", "Front Door opened");
        // Without the pause both posts could get the same id, and the second would replace the
        // first, leaving one notification.
        Thread.sleep(5); // the notification id is the time in ms
        deliver("body", "Back Door opened");
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Door opened"));
            assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
            // Each notification's tap intent is sent in turn and the next started activity is
            // checked, so both must open LoginActivity on their own.
            n.contentIntent.send();
            Intent tapped = shadowOf(app).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), tapped.getComponent().getClassName());
        }
    }

    @Test
    public void scheduledActionPostsAnAlarmWithCancelOtherCategoriesNothing() throws Exception {
        // Unlike the body-only messages above, a full payload whose category is not
        // SCHEDULED_ACTION posts nothing, and neither does the empty message that follows.
        deliver("body", "Door", "title", "x", "sound", "s.mp3", "category", "OTHER",
                "deviceUUID", "IPIO1001", "actionID", "7", "android_channel_id", "c");
        deliver();
        assertTrue(notifications().getAllNotifications().isEmpty());

        scheduled("SCHEDULED_ACTION", "auto-arm-alert.mp3", "41");
        scheduled("SCHEDULED_ACTION", "auto-disarm-alert.mp3", "42");
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size()); // the second replaces the first
        Notification n = posted.get(0);
        // The channel follows the latest message's sound: "reminders_" plus
        // "auto-disarm-alert.mp3".
        assertEquals("reminders_auto-disarm-alert.mp3", n.getChannelId());
        assertEquals("Auto Arm", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        assertEquals("Cancel", n.actions[0].title.toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The Cancel action carries the replacing message's actionID, so it is "42", not "41".
        assertEquals("42", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("actionID"));

        String raw = "android.resource://" + app.getPackageName() + "/";
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first channel remains after its notification was replaced, and it keeps its own
        // sound.
        NotificationChannel arm = manager.getNotificationChannel("reminders_auto-arm-alert.mp3");
        NotificationChannel disarm = manager.getNotificationChannel("reminders_auto-disarm-alert.mp3");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, disarm.getImportance());
        assertEquals(raw + R.raw.auto_arm_alert, arm.getSound().toString());
        assertEquals(raw + R.raw.auto_disarm_alert, disarm.getSound().toString());
    }

    @Test
    public void aNewTokenIsStoredAndSentAtTheNextLogIn() throws Exception {
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("fcm-token-1");
        // The token is stored under FCM_TOKEN in the default shared preferences before any login,
        // and the next login passes it on as the user's fcmToken.
        assertEquals("fcm-token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("FCM_TOKEN", null));
        logIn("demo@example.com", "1234");
        assertEquals("fcm-token-1", server.user("demo@example.com").get("fcmToken"));
    }

    @Test
    public void cancelWithAutoLoginOverridesAndRemovesTheNotification() throws Exception {
        logIn("demo@example.com", "1234");
        DataController.getInstance(app).autoLogin = true;
        // autoLogin is saved before the notification is posted; the last test shows that without
        // it no request is made.
        DataController.getInstance(app).saveData();
        scheduled("SCHEDULED_ACTION", "auto-arm-alert.mp3", "41");
        Notification n = notifications().getAllNotifications().get(0);

        n.actions[0].actionIntent.send();
        waitForToast("Override Successful");
        // On success the server has recorded the action id "41" and the notification is removed.
        assertEquals("41", server.overrides().get(0));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void cancelWhenTheServerCantBeReachedSaysSoAndKeepsTheNotification() throws Exception {
        logIn("demo@example.com", "1234");
        DataController.getInstance(app).autoLogin = true;
        DataController.getInstance(app).saveData();
        scheduled("SCHEDULED_ACTION", "auto-arm-alert.mp3", "41");
        // The server is stopped only after the notification is posted, so the override request
        // fails while the Cancel action is still there to tap.
        server.stop();
        notifications().getAllNotifications().get(0).actions[0].actionIntent.send();
        waitForToast("Override Failed");
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void cancelWhenTheServerRefusesTheSessionSaysSoAndKeepsTheNotification() throws Exception {
        logIn("demo@example.com", "1234");
        DataController.getInstance(app).autoLogin = true;
        DataController.getInstance(app).saveData();
        scheduled("SCHEDULED_ACTION", "auto-arm-alert.mp3", "41");
        // Here the server stays reachable but rejects the session, which gives the same failure
        // toast and keeps the notification.
        server.refuseAllTokens();
        notifications().getAllNotifications().get(0).actions[0].actionIntent.send();
        waitForToast("Override Failed");
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void cancelWithoutAutoLoginSaysItIsUnavailable() throws Exception {
        logIn("demo@example.com", "1234");
        scheduled("SCHEDULED_ACTION", "auto-arm-alert.mp3", "41");
        // Counting requests before and after the tap shows that without autoLogin no request
        // reaches the server at all.
        int before = server.requests().size();
        notifications().getAllNotifications().get(0).actions[0].actionIntent.send();
        waitForToast("Auto Login Disabled - this feature is not available");
        assertEquals(before, server.requests().size());
        assertEquals(1, notifications().getAllNotifications().size());
    }
}
