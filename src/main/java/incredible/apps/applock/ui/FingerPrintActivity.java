/*
 * A full-screen, animation-free activity that listens for a fingerprint through FingerPrintManager
 * and relays each result to the rest of the package as a broadcast. It announces itself with
 * ACTION_SHOW on creation and ACTION_DESTROY on destruction, and forwards ACTION_ERROR,
 * ACTION_RESET and ACTION_AUTHENTICATED from the callback. A static weak reference to the live
 * instance lets stopFinger close it from outside, and leaving the screen closes it too.
 */
package incredible.apps.applock.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import incredible.apps.applock.util.FingerPrintManager;
import incredible.apps.applock.util.PreferenceSettings;

import java.lang.ref.WeakReference;

public class FingerPrintActivity extends Activity {
    private FingerPrintManager mFingerPrintManager;
    /**
     * Holds the running instance without keeping it alive; cleared in onDestroy and by stopFinger.
     */
    private static WeakReference<Activity> weakReference;
    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {
        @Override
        public void showError(CharSequence error) {
            sendBroadcast(new Intent("ACTION_ERROR").putExtra("error_msg", error).setPackage(getPackageName()));
        }

        @Override
        public void onReset() {
            sendBroadcast(new Intent("ACTION_RESET").setPackage(getPackageName()));
        }

        @Override
        public void onAuthenticated() {
            sendBroadcast(new Intent("ACTION_AUTHENTICATED").setPackage(getPackageName()));
        }
    };

    public static void startFinger(Application application) {
        Intent intent = new Intent(application, FingerPrintActivity.class);
        // NEW_TASK is required because the activity is started from an application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        application.startActivity(intent);
    }

    public static void stopFinger() {
        if (weakReference == null) return;
        Activity activity = weakReference.get();
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
            // Cleared only when the instance still existed; if it was already collected, the stale
            // reference stays until the next onCreate.
            weakReference = null;
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // When isAlertSound() is true the volume keys are reported as handled; otherwise false is
        // returned, and in neither case do they reach super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return PreferenceSettings.isAlertSound();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakReference = new WeakReference<>(this);
        overridePendingTransition(0, 0);
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // A touch anywhere on the empty layout closes the screen without animation.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                overridePendingTransition(0, 0);
                return false;
            }
        });
        mFingerPrintManager = new FingerPrintManager(this, mCallback);
        sendBroadcast(new Intent("ACTION_SHOW").setPackage(getPackageName()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mFingerPrintManager != null) {
            // init runs from both onStart and onResume, so it is called again on each return to
            // the foreground.
            mFingerPrintManager.init();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping, for example when another screen covers this one, finishes the activity instead
        // of leaving it in the background.
        stopFinger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerPrintManager != null)
            mFingerPrintManager.init();
    }

    @Override
    protected void onDestroy() {
        if (mFingerPrintManager != null)
            mFingerPrintManager.stopListener();
        // Uses the application context because the activity is being torn down.
        getApplicationContext().sendBroadcast(new Intent("ACTION_DESTROY").setPackage(getPackageName()));
        super.onDestroy();
        weakReference = null;
    }


}
