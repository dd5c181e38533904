/*
 * Listens to the system notification stream and registers itself as NotificationHandler's listener
 * between onCreate and onDestroy. onNotificationPosted filters each posting, cancels it from the
 * status bar and hands a NotificationBean plus the original Notification to the handler. The
 * handler's callbacks then drive this service's own summary notification, which notifyAnimate
 * posts and onNotificationCleared cancels.
 */
package incredible.apps.applock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.ui.activity.NotificationActivity;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Arrays;

/**
 * While the notification lock is on, removes the notifications of locked apps, stores them through
 * NotificationHandler and posts one notification of its own that opens NotificationActivity.
 */
public class NotificationService extends NotificationListenerService implements NotificationHandler.Listener {

    /**
     * Differs from IAppInterceptor.notificationId (1002), so this summary and that service's
     * notification do not replace each other.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHandler.getInstance().setListener(this);
    }

    @Override
    public void onDestroy() {
        NotificationHandler.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        // Only clearable postings from listed packages are taken, and only while the blocker is
        // on. The list is one semicolon-separated string matched exactly: "com.a;com.b" splits
        // into two names, so "com.a" matches but "com.ab" does not.
        if (!PreferenceSettings.isNotificationBlocker() || !sbn.isClearable()
                || !Arrays.asList(PreferenceSettings.getAppsList(this).split(";")).contains(pkg)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Key-based cancelling exists from API 21; older systems identify the posting by
            // package, tag and id.
            cancelNotification(sbn.getKey());
        } else {
            cancelNotification(pkg, sbn.getTag(), sbn.getId());
        }
        Notification n = sbn.getNotification();
        Bundle extras = NotificationCompat.getExtras(n);
        NotificationBean bean = new NotificationBean();
        // A null tag is concatenated as the text null, so package com.a with id 7 and no tag gives
        // com.a:7:null.
        bean._id = pkg + ":" + sbn.getId() + ":" + sbn.getTag();
        bean.packageName = pkg;
        if (extras != null) {
            // A missing title or text is stored as an empty string.
            bean.title = String.valueOf(extras.getCharSequence(NotificationCompat.EXTRA_TITLE, ""));
            bean.text = String.valueOf(extras.getCharSequence(NotificationCompat.EXTRA_TEXT, ""));
        }
        bean.time = sbn.getPostTime();
        // The original Notification travels with the bean, so its content intent stays reachable
        // while the handler holds it.
        NotificationHandler.getInstance().add(bean, n);
    }

    @Override
    public void notifyAnimate(NotificationBean bean) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("inc.applock.action_new_notification"));
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the list
        // screen if it is already on top.
        Intent open = new Intent(this, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new NotificationCompat.Builder(this, IncAppLockApp.createNotificationChannelId(this, "notification_lock", getString(R.string.notification_lock_title)))
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.notification_lock_title))
                .setContentText(getString(R.string.notification_locked_message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void notifyDefault(NotificationBean bean) {
    }

    @Override
    public void onNotificationCleared() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
