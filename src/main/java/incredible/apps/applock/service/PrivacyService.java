/*
 * Keeps an app-usage interceptor running: AppInterceptorImplL on API 21 and up,
 * AppInterceptorImplCompat below, told to start on each start command. START_STICKY asks the
 * system to recreate the service after it is killed. When torn down while the interceptor still
 * reports enabled, LockActivity is opened.
 */
package incredible.apps.applock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import incredible.apps.applock.ui.activity.LockActivity;

public class PrivacyService extends Service {
    /**
     * Static, so one interceptor is shared across instances until onDestroy sets it to null.
     */
    private static IAppInterceptor interceptor;

    public PrivacyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interceptor = new AppInterceptorImplL(this);
        } else {
            interceptor = new AppInterceptorImplCompat(this);
        }

    }

    @Override
    public void onDestroy() {
        if (interceptor != null) {
            interceptor.onDestroy();
        }
        stopForeground(true);
        super.onDestroy();
        // isEnabled is checked after the interceptor's own onDestroy and before the field is
        // cleared; LockActivity needs a new task because it is started from a service.
        if (interceptor != null && interceptor.isEnabled()) {
            startActivity(new Intent(getApplicationContext(), LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        interceptor = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Rebuilds the interceptor if the static field was cleared, so onStart never runs on null.
        if (interceptor == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                interceptor = new AppInterceptorImplL(this);
            } else {
                interceptor = new AppInterceptorImplCompat(this);
            }
        }
        interceptor.onStart();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
