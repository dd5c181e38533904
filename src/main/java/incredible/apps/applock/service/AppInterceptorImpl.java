/*
 * Base class for foreground-app interceptors: holds the set of locked packages read from
 * preferences, decides for each foreground package whether to start the lock screen or let it
 * through, and keeps the hosting service in the foreground with a status notification. A subclass
 * finds the foreground package, passes it to onActivityStarting, and implements
 * setAlarm/removeAlarm to schedule polling. A receiver registered in the constructor reacts to
 * screen on/off, verification success, setting changes and package installs. The static fields
 * mLockedPackage and mAllowedPackage remember the last decision, and tempAllowedPackages holds
 * packages kept unlocked within the relock window. The context must be a PrivacyService, since it
 * is cast to call startForeground.
 */
package incredible.apps.applock.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public abstract class AppInterceptorImpl implements IAppInterceptor {

    /**
     * Master lock switch, read from preferences and later replaced by
     * ACTION_ENABLE_LOCK_STATE_CHANGED broadcasts.
     */
    private boolean isEnabled = true;

    /**
     * Last package sent to the lock screen and last package let through; both are cleared on
     * screen on/off so the next foreground app is judged afresh.
     */
    public static String mLockedPackage, mAllowedPackage;

    /**
     * Maps a package to the Runnable that will drop it, so a repeat verification can cancel the
     * pending expiry before scheduling a new one.
     */
    private final Hashtable<String, Runnable> tempAllowedPackages = new Hashtable<>();

    protected final Context mContext;
    protected final ActivityManager mActivityManager;
    protected final PackageManager mPackageManager;

    /**
     * Package names to lock, parsed from the semicolon-separated preference.
     */
    private final List<String> apps = new ArrayList<>();
    private final Handler handler = new Handler();

    /**
     * Relock setting in seconds: 1 to 600 keeps a verified package unlocked for that long, -1
     * keeps it until screen off, and any other value keeps nothing.
     */
    private int mRelock = 0;
    private Notification mNotification;

    private static int pid = -1;

    AppInterceptorImpl(Context context) {
        mContext = context;

        isEnabled = PreferenceSettings.isEnable(mContext);
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = mContext.getPackageManager();

        initApps();

        mRelock = PreferenceSettings.getRelock(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_APPLOCK_VERIFY_SUCCESS");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("ACTION_ENABLE_LOCK_STATE_CHANGED");
        filter.addAction("ACTION_RELOCK_VALUE_CHANGED");
        filter.addAction("ACTION_APPLIST_UPDATED");
        // Highest priority for ordered delivery of these actions.
        filter.setPriority(Integer.MAX_VALUE);
        // Not exported: only the system and this app may send these actions.
        DeviceUtils.registerOwnReceiver(mContext, mReceiver, filter);
        // Package broadcasts carry a package: data URI, so the filter needs this scheme or
        // ACTION_PACKAGE_ADDED never matches.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        mContext.registerReceiver(mReceiver, packageFilter);

        init();
    }

    private void init() {
        try {
            // From Lollipop on the built status notification makes the service foreground, and
            // before O OverlayService's local service is started as well; older versions get a
            // minimal notification whose id 0 is then cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initNotification(isEnabled);
                if (mNotification != null) {
                    ((PrivacyService) mContext).startForeground(notificationId, mNotification);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        OverlayService.startLocalService(mContext);
                    }
                }
            } else {
                Notification notification = new NotificationCompat.Builder(mContext).setContentText(mContext.getString(R.string.notification_applock_message_on)).setContentTitle(mContext.getString(R.string.app_name)).build();
                ((PrivacyService) mContext).startForeground(0, notification);
                ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * 初始化通知信息
     */
    public void initNotification(boolean enabled) {
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(mContext);
            } else {
                builder = new Notification
                        .Builder(mContext, IncAppLockApp.createNotificationChannelId(mContext, "applock_status", "AppLock Running Status"));
            }
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            // Dark when locking is on, red when it is off.
            builder.setColor(enabled ? 0xFF11192B : 0xFFFF0000);
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setContentTitle(mContext.getString(R.string.app_name));
            builder.setContentText(enabled ? mContext.getString(R.string.notification_applock_message_on) : mContext.getString(R.string.notification_applock_message_off));

            builder.setPriority(Notification.PRIORITY_MIN);

            builder.setShowWhen(false);

            mNotification = builder.build();
        } catch (Exception exception) {
            mNotification = null;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if ("ACTION_ENABLE_LOCK_STATE_CHANGED".equalsIgnoreCase(action)) {
                // A missing extra counts as enabled.
                isEnabled = intent.getBooleanExtra("state", true);
                updateNotification(isEnabled);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Only fresh installs, not updates, trigger the floating prompt, and only when the
                // new-apps preference is on; the package name is the URI's scheme-specific part.
                if (PreferenceSettings.isNewApps() && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && intent.getData() != null)
                    OverlayService.startFloatingPackageService(context, intent.getData().getSchemeSpecificPart());
            } else if ("ACTION_APPLIST_UPDATED".equalsIgnoreCase(action)) {
                initApps();
            } else if ("ACTION_RELOCK_VALUE_CHANGED".equalsIgnoreCase(action)) {
                mRelock = PreferenceSettings.getRelock(context);
                // A new relock value drops every temporary allowance, and
                // removeCallbacksAndMessages(null) cancels all of their pending expiries.
                tempAllowedPackages.clear();
                handler.removeCallbacksAndMessages(null);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // With relock 0 or -1 allowances end at screen off; timed ones survive and expire
                // on their own schedule.
                if (mRelock <= 0) {
                    tempAllowedPackages.clear();
                }

                removeAlarm();
                mAllowedPackage = null;
                mLockedPackage = null;

                // Polling stops and both remembered packages are reset before the kill_all
                // broadcast goes out.
                context.sendBroadcast(new Intent("incredible.applock.kill_all"));
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mAllowedPackage = null;
                mLockedPackage = null;

                // The screen-on lock check runs first, then polling restarts after 50 ms.
                LockService.screenOnLock(context);
                setAlarm(50);
            } else if ("ACTION_APPLOCK_VERIFY_SUCCESS".equals(action)) {
                if (!intent.hasExtra("package")) {
                    return;
                }
                mLockedPackage = null;
                mAllowedPackage = intent.getStringExtra("package");
                // Timed relock: for example mRelock 30 posts a removal after 30000 ms, cancelling
                // any earlier one for the same package so the window restarts.
                if (mRelock > 0 && mRelock <= 600) {
                    if (tempAllowedPackages.containsKey(mAllowedPackage)) {
                        handler.removeCallbacks(tempAllowedPackages.get(mAllowedPackage));
                    }
                    Runnable runnable = new RemoveFromTempRunnable(mAllowedPackage);
                    tempAllowedPackages.put(mAllowedPackage, runnable);
                    handler.postDelayed(runnable, mRelock * 1000);
                }

                // With -1 the package is stored without a timer, so it stays allowed until screen
                // off or a relock change clears the map.
                if (mRelock == -1) {
                    Runnable runnable = new RemoveFromTempRunnable(mAllowedPackage);
                    tempAllowedPackages.put(mAllowedPackage, runnable);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        removeAlarm();
    }

    /**
     * show is computed from the old mNotification before it is rebuilt: if one existed and
     * DeviceUtils allows it, the same id is re-posted through NotificationManager; otherwise the
     * service re-enters the foreground with it.
     */
    protected void updateNotification(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean show = DeviceUtils.toShowNotification(mContext) && mNotification != null;
                initNotification(enabled);
                if (mNotification != null) {
                    if (show) {
                        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mNotification);
                    } else {
                        ((PrivacyService) mContext).startForeground(notificationId, mNotification);
                    }
                    OverlayService.startLocalService(mContext.getApplicationContext());
                }
            }
        } catch (Exception e) {
        }

    }

    protected void initApps() {
        apps.clear();

        // An empty preference splits into one empty entry, so apps is never empty after this.
        String[] array = PreferenceSettings.getAppsList(mContext).split(";");
        apps.addAll(Arrays.asList(array));
    }

    /**
     * Order of checks: an already allowed or already locked package returns early, which stops
     * each poll from relaunching the lock screen; a temporarily allowed package becomes allowed;
     * the app's own package is ignored. Otherwise a listed package with locking on starts the lock
     * and is remembered as locked; anything else stops the lock and is remembered as allowed.
     */
    protected void onActivityStarting(String packageName) {
        if (mContext == null || packageName == null) {
            return;
        }

        if (mAllowedPackage != null && mAllowedPackage.equals(packageName)) {
            return;
        }

        if (mLockedPackage != null && mLockedPackage.equals(packageName)) {
            return;
        }

        if (mRelock != 0 && tempAllowedPackages.containsKey(packageName)) {
            mAllowedPackage = packageName;
            return;
        }

        if (packageName.equals("incredible.apps.applock")) {
            return;
        }

        if (isEnabled && apps.contains(packageName)) {
            LockService.startLock(mContext, packageName, getActivityName(packageName));
            mLockedPackage = packageName;
            mAllowedPackage = null;
        } else {
            mLockedPackage = null;
            LockService.stopLock(mContext);
            mAllowedPackage = packageName;
        }
    }

    protected void reset() {
        mLockedPackage = null;
    }

    /**
     * Unlike the single-argument version, a null package clears the locked package, the temporary
     * allowance is checked before the locked package, and both remembered packages are cleared
     * before deciding.
     */
    protected void onActivityStarting(String packageName, String activityName) {
        if (mContext == null || packageName == null) {
            reset();
            return;
        }

        if (mAllowedPackage != null && mAllowedPackage.equals(packageName)) {
            return;
        }

        if (mRelock != 0 && tempAllowedPackages.containsKey(packageName)) {
            mAllowedPackage = packageName;
            return;
        }

        if (mLockedPackage != null && mLockedPackage.equals(packageName)) {
            return;
        }

        if (packageName.equals("incredible.apps.applock")) {
            return;
        }

        mLockedPackage = null;
        mAllowedPackage = null;

        if (isEnabled && apps.contains(packageName)) {
            LockService.startLock(mContext, packageName, activityName);
            mLockedPackage = packageName;
        } else {
            LockService.stopLock(mContext);
            mAllowedPackage = packageName;
        }
    }

    /**
     * Returns the application's label, or null if the package cannot be looked up.
     */
    private String getActivityName(String packageName) {
        try {
            ApplicationInfo info = mPackageManager.getPackageInfo(packageName, 0).applicationInfo;
            return info.loadLabel(mPackageManager).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the name contains any of the listed .ui.activity class suffixes.
     */
    private boolean isLocalActivity(String name) {
        if (name == null) {
            return false;
        }
        if (name.contains(".ui.activity.IntrudersActivity")) {
            return true;
        }
        if (name.contains(".ui.activity.NotificationActivity")) {
            return true;
        }
        if (name.contains(".ui.activity.SettingsActivity")) {
            return true;
        }
        if (name.contains(".ui.activity.ThemesActivity")) {
            return true;
        }
        if (name.contains(".ui.activity.ThemeDetailActivity")) {
            return true;
        }
        if (name.contains(".ui.activity.ManageSpaceActivity")) {
            return true;
        }
        return name.contains(".ui.activity.MainActivity");
    }

    /**
     * Subclass hook that cancels any scheduled foreground check.
     */
    protected abstract void removeAlarm();

    /**
     * Subclass hook that schedules the next foreground check after the given delay.
     */
    protected abstract void setAlarm(long millis);

    /**
     * Drops its package from the temporary allowances when the relock window ends.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        public RemoveFromTempRunnable(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            tempAllowedPackages.remove(mPackageName);
        }
    }
}
