/*
 * Runs a full-screen lock overlay, driven by intent actions that the static helpers send to this
 * service. onStartCommand creates, shows, hides or rebuilds a single LockerLayout, and
 * getViewParam supplies the overlay window parameters. onSuccess and onFailed handle the result of
 * a verification: success hides the overlay and notifies the app, and failure sends the user to
 * the home screen. The hidePending flag lets a delayed hide after a failure in a non-portrait
 * orientation block other hides and orientation updates until mFailedRunnable runs.
 */
package incredible.apps.applock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.util.PreferenceSettings;

public class LockService extends Service {

    /**
     * Chosen once when the class loads. From KitKat on, the bars are translucent and the layout
     * may extend under them. Older releases use a plain fullscreen flag instead.
     */
    public static int flagWithKeyboard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            : WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

    /**
     * Set only by onFailed and cleared only by mFailedRunnable.
     */
    private boolean hidePending = false;
    private LockerLayout mLockerLayout;

    /**
     * Sends the "show" action with the locked package and, if given, the activity name as extras.
     * Any exception from startService is ignored, so the caller gets no sign that the request
     * failed.
     */
    public static void startLock(Context context, String packageName, String activityName) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("package", packageName);
        if(activityName != null) intent.putExtra("activity", activityName);
        intent.setAction("show");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the "hide" action. Any exception from startService is dropped.
     */
    public static void stopLock(Context context) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("hide");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the "reset" action, which replaces the current overlay with a new one.
     */
    public static void reloadLock(Context context) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("reset");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the "screen_on" action. The service passes it on only if an overlay already exists.
     */
    public static void screenOnLock(Context context) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("screen_on");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs the hide that onFailed delayed by 2000 ms, then reopens hides and orientation updates.
     */
    private Runnable mFailedRunnable = new Runnable() {

        @Override
        public void run() {
            if (mLockerLayout != null) {
                mLockerLayout.hide();
            }
            hidePending = false;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PreferenceSettings.init(getApplicationContext());
        // A null intent arrives when the system restarts this sticky service, and it is ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("hide")) {
                if (mLockerLayout == null) mLockerLayout = new LockerLayout(this);
                // While a delayed hide from onFailed is pending, hidePending is true and this hide is
                // skipped so mFailedRunnable does it.
                if (!hidePending) mLockerLayout.hide();
            }
            // The old layout is removed from the window before a new one is built, so only one
            // overlay is attached at a time. The new one is shown with a null bundle.
            if (intent.getAction().equals("reset")) {
                if (mLockerLayout != null) {
                    mLockerLayout.removeFromWindow();
                    mLockerLayout = null;
                }
                mLockerLayout = new LockerLayout(this);
                mLockerLayout.show(null);
            } else if (intent.getAction().equals("screen_on")) {
                if (mLockerLayout != null) mLockerLayout.onScreenOnReset();
            } else if (intent.getAction().equals("show")) {
                if (mLockerLayout == null) {
                    mLockerLayout = new LockerLayout(this);
                }
                // startLock always adds the "package" extra, so the bundle is non-null for
                // requests it sends. Without extras, show is skipped.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    mLockerLayout.show(bundle);
                }

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Detaches the overlay so no window is left attached after the service is gone.
        if (mLockerLayout != null) {
            mLockerLayout.removeFromWindow();
            mLockerLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Builds full-screen, translucent overlay parameters in the given orientation. When
     * showKeyboard is true, the window resizes for the soft keyboard from KitKat on and pans
     * before that. Otherwise the keyboard is kept hidden.
     */
    public static WindowManager.LayoutParams getViewParam(Context context, int screenOrientation, boolean showKeyboard) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The overlay covers the whole screen.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = flagWithKeyboard;
        params.softInputMode = showKeyboard ?
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        params.format = PixelFormat.TRANSLUCENT;
        params.screenOrientation = screenOrientation;
        params.packageName = context.getPackageName();
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, and TYPE_SYSTEM_ALERT is
        // only for older releases.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        return params;
    }


    /**
     * A null bundle opens MainActivity in a new task. Otherwise the locked package name is
     * broadcast to this app's package. In both cases the overlay is hidden right away, even while
     * a delayed hide is pending.
     */
    public void onSuccess(Bundle bundle) {
        if (bundle == null){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);}
else {
            sendBroadcast(new Intent().setAction("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", bundle.getString("package")).setPackage("incredible.apps.applock"));
        }
        if (mLockerLayout != null) {
            mLockerLayout.hide();
        }
    }

    /**
     * Sends the user to the home screen first, then hides the overlay.
     */
    public void onFailed() {
        Intent failedIntent = new Intent();
        failedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        failedIntent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(failedIntent);
        if (mLockerLayout != null) {
            // In any orientation other than portrait, hiding waits 2000 ms and hidePending blocks
            // other hides and orientation updates. Removing the callback first keeps repeated
            // failures to one pending hide.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                hidePending = true;
                mLockerLayout.removeCallbacks(mFailedRunnable);
                mLockerLayout.postDelayed(mFailedRunnable, 2000);
            } else mLockerLayout.hide();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Orientation updates are skipped while the delayed hide after a failure is waiting.
        if (mLockerLayout != null && !hidePending) {
            mLockerLayout.onOrientationChanged(configuration);
        }
    }
}
