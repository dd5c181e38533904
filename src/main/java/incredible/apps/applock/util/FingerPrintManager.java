/*
 * Runs fingerprint checks for one Activity through Reprint and reports results to an
 * IFingerCallback. Errors go to showError and are followed by onReset 1600 ms after the latest
 * one, and a match goes to onAuthenticated. The constructor initializes Reprint and records the
 * USE_FINGERPRINT permission once. init or onResume then starts a scan when API 23, the
 * permission, hardware and an enrolled finger are all present, and stopListener cancels it. The
 * running flag keeps repeated init or onResume calls from starting overlapping scans.
 */
package incredible.apps.applock.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.AuthenticationFailureReason;
import incredible.apps.applock.fp.AuthenticationListener;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.ui.FingerPrintActivity;

public class FingerPrintManager {

    private final boolean isPermitted;
    private Activity mActivity;
    private final IFingerCallback mCallback;
    /**
     * Guards against starting a second authentication while one is pending. It is cleared on success,
     * on a fatal failure and in stopListener; after a plain miss the scan goes on.
     */
    boolean running = false;

    private static final long ERROR_TIMEOUT_MILLIS = 1600;

    /**
     * Bound to the main looper, so onReset runs on the UI thread whichever thread posted the
     * error.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onReset();
        }
    };

    public FingerPrintManager(Activity activity, IFingerCallback callback) {
        Reprint.initialize(activity);
        mCallback = callback;
        this.mActivity = activity;
        // Below API 23 the permission is treated as missing, so the "Not permitted" toast appears
        // on every such device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isPermitted = false;
        } else
            isPermitted = ActivityCompat.checkSelfPermission(mActivity,
                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;

        if (!isPermitted) {
            Toast.makeText(mActivity, "Not permitted", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isFingerprintAuthAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && isPermitted
                && Reprint.isHardwarePresent()
                && Reprint.hasFingerprintRegistered();
    }

    /**
     * Starts a scan only when none is running. When fingerprint is unavailable, the unsupported
     * toast shows only if no scan is marked running.
     */
    public void onResume() {
        if (isFingerprintAuthAvailable() && !running) {
            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    // A fatal failure ends the scan, so running drops to false and a later
                    // onResume or init can start another; a non-fatal one keeps the flag set while
                    // the scan goes on.
                    running = !fatal;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                        onAuthenticationFailed();
                    } else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        showError(errorMessage);
                        try {
                            if (mActivity instanceof FingerPrintActivity)
                                mActivity.finish();
                        } catch (Exception ignore) {
                        }
                    } else {
                        showError(errorMessage);
                    }
                }
            });

        } else if (!running) {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same scan as onResume, except that an available sensor with a scan running returns at once.
     * The unsupported toast here shows whether or not a scan is running.
     */
    public void init() {
        if (isFingerprintAuthAvailable()) {
            if (running) return;
            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    running = !fatal;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                        onAuthenticationFailed();
                    } else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        showError(errorMessage);
                        try {
                            if (mActivity instanceof FingerPrintActivity)
                                mActivity.finish();
                        } catch (Exception ignore) {
                        }
                    } else {
                        showError(errorMessage);
                    }
                }
            });

        } else {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels through Reprint only when a scan is marked running; a pending onReset is left in
     * place.
     */
    public void stopListener() {
        if (running) {
            running = false;
            Reprint.cancelAuthentication();
        }
    }

    public void onAuthenticationFailed() {
        showError(mActivity.getResources().getString(R.string.fingerprint_not_recognized));
    }

    /**
     * Removing the pending reset before posting debounces it: with errors at 0 ms and 1000 ms,
     * onReset runs once, at 2600 ms.
     */
    private void showError(CharSequence error) {
        mCallback.showError(error);
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mHandler.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    public void onAuthenticationSucceeded() {
        // Dropping the pending reset keeps onReset from firing after onAuthenticated.
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mCallback.onAuthenticated();
    }

    public interface IFingerCallback {
        void showError(CharSequence error);

        void onAuthenticated();

        void onReset();
    }
}
