/*
 * Watches the foreground app by polling. onStart reads the top activity of the most recent running
 * task and hands its package and class name to onActivityStarting. It then posts itself again 200
 * ms later through setAlarm, and removeAlarm cancels the pending run to stop the loop.
 */
package incredible.apps.applock.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.List;

public class AppInterceptorImplCompat extends AppInterceptorImpl {

    private final Handler monitorHandler = new Handler();
    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            onStart();
        }
    };

    public AppInterceptorImplCompat(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        try {
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                ComponentName top = tasks.get(0).topActivity;
                onActivityStarting(top.getPackageName(), top.getClassName());
            }
        } catch (Exception e) {
        }
        setAlarm(200);
    }

    @Override
    protected void setAlarm(long timeInMillis) {
        // Removing first keeps at most one pending run, so repeated calls reschedule the run
        // instead of starting parallel loops.
        monitorHandler.removeCallbacks(monitor);
        monitorHandler.postDelayed(monitor, timeInMillis);
    }

    @Override
    protected void removeAlarm() {
        monitorHandler.removeCallbacks(monitor);
    }
}
