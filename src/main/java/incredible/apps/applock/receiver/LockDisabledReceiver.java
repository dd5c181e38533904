/*
 * Keeps the overlay service and a red warning notification in step with whether locking can work.
 * A status broadcast carrying false while locking is enabled posts the warning. Any other status
 * broadcast, or locking being disabled, starts or stops OverlayService per the stored setting and
 * cancels the warning. After boot completes only the service is synced. showNotification and
 * hideNotification share one notification id, so a cancel removes exactly the warning that was
 * posted.
 */
package incredible.apps.applock.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.util.PreferenceSettings;

public class LockDisabledReceiver extends BroadcastReceiver {

    public static final String ACTION_SERVICE_STATE_CHANGED = "incredible.apps.applock.inc.applock.package_access_status_changed";
    public static final String EXTRA_STATE = "status";

    private static final int WARNING_NOTIFICATION_ID = 1003;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(ACTION_SERVICE_STATE_CHANGED)) {
            boolean state = intent.getBooleanExtra(EXTRA_STATE, false);
            // The warning is shown only when status is false and locking is on; for example status
            // false with locking enabled goes to the else branch, while status true, or locking
            // disabled, syncs the service and clears the warning.
            if (state || !PreferenceSettings.isEnable(context)) {
                OverlayService.startStop(context, PreferenceSettings.isEnable(context));
                hideNotification(context);
            } else {
                showNotification(context);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            OverlayService.startStop(context, PreferenceSettings.isEnable(context));
        }
    }

    @SuppressWarnings("deprecation")
    public static void showNotification(Context context) {
        // Before Lollipop no warning is posted at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context);
            } else {
                // Android O and later require a notification channel, so its id is created or
                // fetched here.
                builder = new Notification.Builder(context, IncAppLockApp.createNotificationChannelId(context, "applock_status", "AppLock Running Status"));
            }
            builder.setAutoCancel(false);
            builder.setColor(Color.RED);
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setContentTitle(context.getString(R.string.notification_warning_title));
            builder.setContentText(context.getString(R.string.notification_warning_message));
            // Tapping the warning starts OverlayService's floating service intent;
            // FLAG_UPDATE_CURRENT lets a repeat call reuse the existing PendingIntent with fresh
            // extras.
            builder.setContentIntent(PendingIntent.getService(context, 0x17, OverlayService.getFloatingServiceIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any failure while building or posting is swallowed, so a receiver call never crashes
            // on it.
            notificationManager.notify(WARNING_NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            //Ignore
        }
    }

    public static void hideNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(WARNING_NOTIFICATION_ID);
    }
}
