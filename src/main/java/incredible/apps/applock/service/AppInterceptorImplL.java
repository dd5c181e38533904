/*
 * Finds the foreground app through usage stats by polling: each onStart reads the last 10 seconds
 * of usage events, takes the package of the last move-to-foreground event, hands it to
 * onActivityStarting and schedules the next run 200 ms later via a WHAT_MONITOR handler message.
 * It also watches the app's usage-access op; whenever access changes it refreshes the status
 * notification and broadcasts the new state, which LockDisabledReceiver uses to show or clear its
 * warning.
 */
package incredible.apps.applock.service;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import incredible.apps.applock.receiver.LockDisabledReceiver;

import java.lang.ref.WeakReference;

public class AppInterceptorImplL extends AppInterceptorImpl {

    private static final int WHAT_MONITOR = 4;

    private boolean usageAccessGranted = false;
    private UsageStatsManager usm;
    private final AppOpsManager appOpsManager;
    private final Handler monitorHandler;
    private AppOpsManager.OnOpChangedListener opChangedListener;

    public AppInterceptorImplL(Context context) {
        super(context);
        appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        initL();
        // monitorHandler is assigned last, so nothing called from super or initL may call
        // setAlarm.
        monitorHandler = new DelayedPackageHandler(this);
    }

    /**
     * Holds the interceptor through a WeakReference so queued messages do not keep it alive.
     */
    private static class DelayedPackageHandler extends Handler {
        final WeakReference<IAppInterceptor> weakReference;

        private DelayedPackageHandler(IAppInterceptor appInterceptor) {
            weakReference = new WeakReference<>(appInterceptor);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            IAppInterceptor interceptor = weakReference.get();

            if (interceptor != null) {
                if (msg.what == WHAT_MONITOR) {
                    interceptor.onStart();
                }
            }
        }
    }

    @Override
    public void onStart() {
        onActivityStarting(getForegroundPackage());
        setAlarm(200);
    }

    private String getForegroundPackage() {
        String packageName = null;

        try {
            long currentTime = System.currentTimeMillis();
            UsageEvents uEvents = null;
            try {
                // The window runs from 10 s before now to 2.5 s after; if that query throws, it is
                // retried ending at now. The last MOVE_TO_FOREGROUND event wins, and null results
                // when there is none. If access was never granted, usm is null, both attempts
                // throw, and null is returned.
                uEvents = usm.queryEvents(currentTime - 1000 * 10, currentTime + 2500);
            } catch (Exception e) {
                e.printStackTrace();
                uEvents = usm.queryEvents(currentTime - 1000 * 10, currentTime);
            }
            if (uEvents != null) {
                UsageEvents.Event event = new UsageEvents.Event();
                while (uEvents.hasNextEvent()) {
                    uEvents.getNextEvent(event);
                    if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        continue;
                    }
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        packageName = event.getPackageName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    private void initL() {
        usageAccessGranted = isPermitUsageAccess();
        if (usageAccessGranted) {
            usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        updateNotification(usageAccessGranted);
        // setPackage limits the status broadcast to this app.
        mContext.sendBroadcast(new Intent(LockDisabledReceiver.ACTION_SERVICE_STATE_CHANGED).putExtra(LockDisabledReceiver.EXTRA_STATE, usageAccessGranted).setPackage(mContext.getPackageName()));

        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), opChangedListener = new AppOpsManager.OnOpChangedListener() {

            @Override
            public void onOpChanged(String op, String packageName) {
                // Only changes to usage access for this app's own package are handled.
                if (packageName == null || op == null || !op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS) || !packageName.equals(mContext.getPackageName())) {
                    return;
                }

                usageAccessGranted = isPermitUsageAccess();
                if (usageAccessGranted) {
                    usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                }
                updateNotification(usageAccessGranted);
                mContext.sendBroadcast(new Intent(LockDisabledReceiver.ACTION_SERVICE_STATE_CHANGED).putExtra(LockDisabledReceiver.EXTRA_STATE, usageAccessGranted).setPackage(mContext.getPackageName()));
            }
        });
    }

    private boolean isPermitUsageAccess() {
        boolean granted = false;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts as granted; default or ignored modes do not.
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return granted;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appOpsManager.stopWatchingMode(opChangedListener);
    }

    @Override
    protected void setAlarm(long timeInMillis) {
        // Removing first keeps at most one poll pending.
        monitorHandler.removeMessages(WHAT_MONITOR);
        monitorHandler.sendEmptyMessageDelayed(WHAT_MONITOR, timeInMillis);
    }

    @Override
    protected void removeAlarm() {
        monitorHandler.removeMessages(WHAT_MONITOR);
    }
}
