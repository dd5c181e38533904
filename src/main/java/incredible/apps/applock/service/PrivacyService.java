package incredible.apps.applock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import incredible.apps.applock.ui.activity.LockActivity;

/**
 * Long-running service that owns the app interceptor. START_STICKY asks the system to restart it
 * after a kill.
 */
public class PrivacyService extends Service {
    /**
     * Static, so the interceptor outlives a single instance until onDestroy clears it.
     */
    private static IAppInterceptor checkPackage;

    public PrivacyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkPackage = new AppInterceptorImplL(this);
        } else {
            checkPackage = new AppInterceptorImplCompat(this);
        }

    }

    @Override
    public void onDestroy() {
        if (checkPackage != null) {
            checkPackage.onDestroy();
        }
        stopForeground(true);
        super.onDestroy();
        if (checkPackage != null && checkPackage.isEnabled()) {
            startActivity(new Intent(getApplicationContext(), LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        checkPackage = null;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {

        // Recreated here because onDestroy nulls the static field and a restart may skip
        // onCreate's instance.
        if (checkPackage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkPackage = new AppInterceptorImplL(this);
            } else {
                checkPackage = new AppInterceptorImplCompat(this);
            }
        }
        checkPackage.onStart();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
