/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications.
 * onMessageReceived reads the data map and chooses a path. A message whose category is
 * SCHEDULED_ACTION goes to sendActionNotification, which builds a high-priority notification whose
 * cancel button broadcasts to MyBroadcastReceiver. A message with no category goes to
 * sendNotification as a plain event notification. On Android O and later each path creates its
 * notification channel before posting, and onNewToken saves a refreshed FCM token to default
 * shared preferences under FCM_TOKEN.
 */
package zallaro.resure.com.zallaro.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.R;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";
    /**
     * Sound for the action channel. It is only assigned when the sound name matches one of the two
     * alert files, so otherwise it keeps whatever an earlier call on this service instance set, or
     * null at first.
     */
    Uri audio;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            // Every data message must carry "body": a missing key makes get return null and
            // toString throw.
            String message = data.get("body").toString();

            // A "category" key selects the action path, which then also requires title, sound,
            // deviceUUID, actionID and android_channel_id; any category other than
            // SCHEDULED_ACTION posts nothing.
            if(data.containsKey("category")){
                String noti_title = data.get("title").toString();
                String noti_sound = data.get("sound").toString();
                String noti_category = data.get("category").toString();
                String noti_deviceUUID = data.get("deviceUUID").toString();
                String noti_actionID = data.get("actionID").toString();
                // Appending the sound name gives each sound its own channel, e.g. "alerts" +
                // "auto-arm-alert.mp3" gives "alertsauto-arm-alert.mp3". This matters because a
                // channel's sound is fixed once the channel exists.
                String channelID = data.get("android_channel_id").toString() + noti_sound;
                if(noti_category.equals("SCHEDULED_ACTION")){
                    sendActionNotification(noti_title, message, noti_sound, noti_category, noti_deviceUUID, noti_actionID, channelID);
                }
            } else {
                sendNotification(message);
            }
        }
    }

    public void sendActionNotification(String noti_title, String noti_body, String noti_sound, String noti_category, String noti_deviceUUID, String actionID, String channelID) {
        //override button
        Intent overrideIntent = new Intent(this, MyBroadcastReceiver.class);
        overrideIntent.setAction(Intent.ACTION_VIEW);
        overrideIntent.putExtra("title", noti_title);
        overrideIntent.putExtra("body", noti_body);
        overrideIntent.putExtra("category", noti_category);
        overrideIntent.putExtra("deviceUUID", noti_deviceUUID);
        overrideIntent.putExtra("actionID", actionID);
        overrideIntent.putExtra("channelID", channelID);
        // The ID 100 matches the notify call at the end, so the receiver cancels exactly this
        // notification.
        overrideIntent.putExtra("noti_id", 100);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 100, so the
        // button carries the extras of the newest message.
        PendingIntent overridePendingIntent =
                PendingIntent.getBroadcast(this, 100, overrideIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        //notification click
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // Auto-cancel is off, so tapping does not dismiss it; it goes away when the override
        // succeeds and the receiver cancels ID 100.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(noti_title)
                .setContentText(noti_body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.home_icon_50, getString(R.string.cancel), overridePendingIntent)
                .setGroup("Auto Arm/Disarm Notifications").setAutoCancel(false);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (noti_sound.equals("auto-arm-alert" + ".mp3")) {
                if ("resureVersion".equals("resureVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_arm_alert);
                } else if ("resureVersion".equals("portalVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_arm_alert_portal);
                } else if ("resureVersion".equals("eesVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_arm_alert_ees);
                }
            } else if (noti_sound.equals("auto-disarm-alert" + ".mp3")) {
                if ("resureVersion".equals("resureVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_disarm_alert);
                } else if ("resureVersion".equals("portalVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_disarm_alert_portal);
                } else if ("resureVersion".equals("eesVersion")) {
                    audio = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.auto_disarm_alert_ees);
                }
            }
            // USAGE_ALARM marks the channel sound as an alarm rather than an ordinary notification
            // sound.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel mChannel = new NotificationChannel(channelID, "Arm/Disarm Reminder notifications", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setSound(audio, audioAttributes);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A fixed ID means a new action notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify(100, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "MyFcmListenerService: Token: " + token);

        // Saving token to shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FCM_TOKEN", token);

        // commit writes synchronously on this thread, and its boolean result is not checked.
        editor.commit(); // commit changes
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // The title is always the app name; only the body comes from the message.
        String CHANNEL_TITLE = getString(R.string.app_name);
        String CHANNEL_ID = getString(R.string.default_notification_channel_id);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(CHANNEL_TITLE)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSound(sound)
                .setGroup("Event Notifications")
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Event Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Casting the millisecond clock to int keeps its low 32 bits, giving each message its own
        // ID so event notifications stack. For example, 4294967396 becomes 100, and the result can
        // be negative. Two messages in the same millisecond share an ID, and the second replaces
        // the first.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, resure_trans is used; earlier versions get resureicon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.resure_trans : R.drawable.resureicon;
    }


}
