/*
 * Shows short-lived overlay windows and starts the app's background services. Static helpers build
 * intents whose action picks what onStartCommand does: ask whether to add a given package to the
 * saved locked list, show a usage-access guide, or show a notification-access guide; with no
 * matching action the service stops itself. Each start first removes any overlay still held in
 * mWindowManager and mFloatingView, and onDestroy removes it again and drops the foreground
 * notification. startStop also brings up PrivacyService and broadcasts the lock state only when
 * that service was already running.
 */
package incredible.apps.applock.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class OverlayService extends Service {


    /**
     * The state broadcast is sent only when checkAndStartForegroundService returns true, meaning
     * PrivacyService was found running; if it had to be started, no broadcast goes out. On API 18
     * and up NotificationService is started as well, but only when AppListHelper reports it
     * enabled. Every exception is swallowed, so callers get no failure signal.
     */
    public static void startStop(Context context, boolean start) {
        try {
            if (checkAndStartForegroundService(context, PrivacyService.class)) {
                context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", start).setPackage(context.getPackageName()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (AppListHelper.isNotificationEnabled(context)) {
                    context.startService(new Intent(context, NotificationService.class));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Targets this app's own details screen in system settings; FLAG_ACTIVITY_NEW_TASK lets
     * callers launch it from a non-activity context. Returns null if building the intent throws.
     */
    public static Intent getOverdrawIntent(Context context) {
        Intent intent;
        try {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            return null;
        }
        return intent;
    }

    /**
     * With action ENABLE_SERVICE_FLOATING the service shows the usage-access guide without opening
     * settings, because showFloating opens settings only for the exact
     * ENABLE_SERVICE_FLOATING_START action.
     */
    public static void startFloatingService(Context c) {
        Intent intent = new Intent(c, OverlayService.class);
        intent.setPackage(c.getPackageName());
        intent.setAction(ENABLE_SERVICE_FLOATING);
        try {
            c.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Starts with no action, and only when toShowNotification is false, so getNotification builds
     * a notification and startForeground runs before onStartCommand falls to its final branch and
     * calls stopSelf.
     */
    public static void startLocalService(Context c) {
        if (!DeviceUtils.toShowNotification(c)) {
            Intent intent = new Intent(c, OverlayService.class);
            intent.setPackage(c.getPackageName());
            try {
                c.startService(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stopping first lets onDestroy remove any overlay from an earlier start; the new start
     * carries the package name under the extra "package", which showNewApps requires.
     */
    public static void startFloatingPackageService(Context c, String pckg) {
        c.stopService(new Intent(c, OverlayService.class));
        Intent intent = new Intent(c, OverlayService.class);
        intent.putExtra("package", pckg);
        intent.setAction(SHOW_FLOATING_PACKAGE_ADDED);
        try {
            c.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * This action also passes the startsWith(ENABLE_SERVICE_FLOATING) test in onStartCommand;
     * showFloating then opens usage-access settings before adding the guide window.
     */
    public static Intent getFloatingServiceIntent(Context c) {
        Intent intent = new Intent(c, OverlayService.class);
        intent.setAction(ENABLE_SERVICE_FLOATING_START);
        return intent;
    }

    /**
     * Starts the service, which shows the notification access guide.
     */
    public static void showNotificationAccessGuide(Context c) {
        Intent intent = new Intent(c, OverlayService.class);
        intent.setAction(ENABLE_NOTIFICATION_ACCESS);
        try {
            c.startService(intent);
        } catch (Exception e) {
        }
    }

    public static void stopFloatingService(Context c) {
        Intent intent = new Intent(c, OverlayService.class);
        try {
            c.stopService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when a running service with cls's class name is found; otherwise it tries
     * to start one and returns false whether or not the start succeeded.
     */
    static boolean checkAndStartService(Context context, Class<?> cls) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent intent = new Intent(context, cls);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * ENABLE_SERVICE_FLOATING is a prefix of ENABLE_SERVICE_FLOATING_START, and onStartCommand
     * relies on that through startsWith to send both to showFloating.
     */
    public static String ENABLE_SERVICE_FLOATING = "ENABLE_SERVICE_FLOATING";
    public static String ENABLE_SERVICE_FLOATING_START = "ENABLE_SERVICE_FLOATING_START";
    public static String ENABLE_NOTIFICATION_ACCESS = "ENABLE_NOTIFICATION_ACCESS";
    public static String SHOW_FLOATING_PACKAGE_ADDED = "SHOW_FLOATING_PACKAGE_ADDED";

    /**
     * Same lookup as checkAndStartService, but above API 25 it uses startForegroundService, which
     * obliges the started service to call startForeground shortly after starting.
     */
    static boolean checkAndStartForegroundService(Context context, Class<?> cls) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent intent = new Intent(context, cls);
            intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private WindowManager mWindowManager;
    private View mFloatingView;

    public OverlayService() {
    }

    /**
     * Returns null when toShowNotification is true, so onStartCommand skips startForeground;
     * otherwise builds a minimum-priority notification that is not auto-cancelled, placed on API
     * 26 and up on a channel id obtained from IncAppLockApp. Any exception while building also
     * yields null.
     */
    public Notification getNotification() {
        Notification notification = null;
        try {
            if (DeviceUtils.toShowNotification(this)) {
                Log.e("startLocalService", "true");
                return null;
            } else {
                Log.e("startLocalService", "false");
            }
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(getApplicationContext());
            } else {
                builder = new Notification.Builder(getApplicationContext(), IncAppLockApp.createNotificationChannelId(getApplicationContext(), "running_id", "AppLock Running Status"));
            }

            builder.setAutoCancel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(0xFF11192B);
            }
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
            builder.setContentText(getApplicationContext().getString(R.string.notification_applock_message_on));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                builder.setPriority(Notification.PRIORITY_MIN);

            }
            builder.setShowWhen(false);

            notification = builder.build();
        } catch (Exception e) {
        }
        return notification;
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            intent.hasExtra("state");
        }
        // The notification uses IAppInterceptor.notificationId, so it occupies the same slot as
        // the interceptor's notification, and onDestroy cancels that id.
        Notification notification = getNotification();
        if (notification != null) {
            startForeground(IAppInterceptor.notificationId, notification);
        }

        // Clears an overlay left from an earlier start so repeated starts do not stack windows; if
        // removeView throws, mFloatingView stays set and is overwritten by the next window.
        if (mWindowManager != null && mFloatingView != null) {
            try {
                mWindowManager.removeView(mFloatingView);
                mFloatingView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The exact match is tested first, the other two branches use startsWith. Every branch
        // returns START_NOT_STICKY, so the system does not restart the service after killing it.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(SHOW_FLOATING_PACKAGE_ADDED)) {
            showNewApps(intent);
            return START_NOT_STICKY;
        } else if (intent != null && intent.getAction() != null && intent.getAction().startsWith
                (ENABLE_SERVICE_FLOATING)) {
            showFloating(intent);
            return START_NOT_STICKY;
        } else if (intent != null && intent.getAction() != null && intent.getAction().startsWith
                (ENABLE_NOTIFICATION_ACCESS)) {
            showNotificationAccess(intent);
            return START_NOT_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }

    }

    /**
     * Falls back to "AppLock" when the package can't be found or its label can't be loaded.
     */
    public String getAppName(Context context, String pckg) {
        try {
            return context.getPackageManager().getApplicationInfo(pckg, PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "AppLock";
        }
    }


    /**
     * The saved list is one semicolon-separated string: "com.a;com.b;" splits into
     * ["com.a","com.b"] because split drops trailing empty parts, while "" splits into [""] and
     * adds an empty entry that the save loop later skips. An already listed package ends the
     * service at once without showing anything.
     */
    private void showNewApps(Intent intent) {
        try {
            if (intent.hasExtra("package")) {
                final String pckg = intent.getStringExtra("package");
                String appname = getAppName(this, pckg);
                String[] apps = PreferenceSettings.getAppsList(this).split(";");
                final Set<String> lockedApps = new TreeSet<String>();
                if (apps.length > 0) {
                    lockedApps.addAll(Arrays.asList(apps));
                }
                if (lockedApps.contains(pckg)) {
                    //already added
                    stopSelf();
                    return;
                }
                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.addpackage_window, null);

                TextView textView = mFloatingView.findViewById(R.id.appname);
                // The label is HTML-encoded so a name containing characters such as < or &
                // displays literally instead of being read as markup.
                textView.setText(Html.fromHtml("<font color='#afafaf'>Do you want to Lock </font>" +
                        "<font color='#FFF857'>'" + TextUtils.htmlEncode(appname) + "'</font><font color='#ffafafaf'>?</font>"));

                if (mFloatingView.findViewById(R.id.btn_dismiss) != null) {
                    mFloatingView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopSelf();
                        }
                    });
                }
                if (mFloatingView.findViewById(R.id.btn_lock) != null) {
                    mFloatingView.findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The TreeSet keeps entries sorted and free of duplicates, so
                            // {"com.b","com.a"} is saved as "com.a;com.b;", each followed by a
                            // semicolon and empty entries skipped. After a 300 ms delay the update
                            // broadcast, limited to this package, goes out and stopSelf lets
                            // onDestroy remove the window.
                            lockedApps.add(pckg);
                            String finalString = "";
                            for (String app : lockedApps) {
                                if (!app.isEmpty())
                                    finalString += app + ";";
                            }
                            PreferenceSettings.saveAppsList(getApplicationContext(), finalString);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(getPackageName()));
                                    stopSelf();
                                }
                            }, 300);

                        }
                    });
                }
                // Returning false leaves touches unconsumed so the buttons still receive them;
                // unlike the guide windows, touching this one does not dismiss it.
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                int orientation = getResources().getConfiguration().orientation;
                // If adding the window throws, the catch below stops the service so no instance
                // lingers without a window.
                mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));


            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();

        }
    }

    /**
     * Any touch on the guide calls stopSelf, and onDestroy then removes the window; returning
     * false leaves the event unconsumed. Failures while inflating or adding also stop the service.
     */
    private void showFloating(Intent intent) {
        try {
            if (intent.getAction().equals(ENABLE_SERVICE_FLOATING_START)) {
                openUsageAccessSettings();
            }
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.permit_guide_window, null);
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopSelf();
                    return false;
                }
            });

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int orientation = getResources().getConfiguration().orientation;
            mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));


        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();

        }
    }

    /**
     * Same pattern as showFloating with the notification-access layout: a touch anywhere stops the
     * service and onDestroy removes the window.
     */
    private void showNotificationAccess(Intent intent) {
        try {
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.notification_guide_window, null);
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopSelf();
                    return false;
                }
            });

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int orientation = getResources().getConfiguration().orientation;
            mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));


        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();

        }
    }


    /**
     * A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; if no settings screen
     * handles the action, the exception is ignored and the guide is still shown.
     */
    private void openUsageAccessSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onDestroy() {

        // Removes the overlay left by whichever show method ran, including after the delayed
        // stopSelf from the lock button.
        if (mWindowManager != null && mFloatingView != null) {
            try {
                mWindowManager.removeView(mFloatingView);
                mFloatingView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();

        // Mirrors getNotification: the foreground notification exists only when toShowNotification
        // is false. The interceptor's notification is also cancelled.
        if (DeviceUtils.toShowNotification(getApplicationContext())) {

        } else {
            stopForeground(true);
            NotificationManager manager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(IAppInterceptor.notificationId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
