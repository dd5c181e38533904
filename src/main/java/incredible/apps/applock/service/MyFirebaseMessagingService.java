/*
 * Handles incoming Firebase Cloud Messaging messages. Each non-null message first starts or stops
 * OverlayService to match the saved enabled setting. A message with a notification part then
 * becomes a local notification that opens ThemesActivity, but only when
 * IncAppLockApp.isAppIsInBackground returns false.
 */
package incredible.apps.applock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null)
            return;
        PreferenceSettings.init(getApplicationContext());
        // PreferenceSettings is initialised on the line before, so isEnable can be read here.
        OverlayService.startStop(getApplicationContext(), PreferenceSettings.isEnable());
        if (remoteMessage.getNotification() != null) {
            handleNotification(remoteMessage.getNotification().getBody());
        }
        remoteMessage.getData().size();
    }

    private void handleNotification(String message) {
        if (!IncAppLockApp.isAppIsInBackground(getApplicationContext())) {
            showNotification(message);
        }
    }

    /**
     * Picks a random i from 0 to 3. That gives request code 12 to 15 and notification id 1005 to
     * 1008, so at most four of these notifications exist at once and a new one may replace an old
     * one. FLAG_UPDATE_CURRENT reuses the PendingIntent for a matching request code with the new
     * intent.
     */
    private void showNotification(String message) {
        Intent intent = new Intent(this, ThemesActivity.class);
        intent.setAction("incredible.apps.applock.ACTION_OPEN_THEMES");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int i = new Random().nextInt(4);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, i + 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder;
        // Before Android O, notifications have no channel. From O on, a channel id from
        // IncAppLockApp.createNotificationChannelId is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, IncAppLockApp.createNotificationChannelId(this, "fcm_notification", "FCM Notifications"));
        }
        notificationBuilder.setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pendingIntent);

        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(i + 1005, notificationBuilder.build());
    }

}
