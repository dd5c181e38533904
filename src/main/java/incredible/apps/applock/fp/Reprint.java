/*
 * Static wrapper that runs a fingerprint scan through FingerprintManagerCompat and reports the
 * result to an AuthenticationListener. initialize must run first. Until then the hardware checks
 * return false, and authenticate reports HARDWARE_UNAVAILABLE. Each call to authenticate cancels
 * the previous scan and stores its own CancellationSignal in sCancel. Callbacks from a cancelled
 * signal are dropped. A terminal callback clears sCancel only if the field still holds its own
 * signal, so a late result from an old scan never touches a newer one.
 */
package incredible.apps.applock.fp;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * The app's fingerprint module over FingerprintManagerCompat: one scan at a time.
 */
public class Reprint {

    /**
     * Sent with every success and failure, so listeners can tell which module answered.
     */
    private static final int MODULE_TAG = 1;

    private static FingerprintManagerCompat sManager;
    private static Handler sHandler;
    private static CancellationSignal sCancel;

    private Reprint() {
    }

    public static void initialize(Activity activity) {
        initialize(activity, null);
    }

    /**
     * handler: where results are delivered; null means the main thread.
     */
    public static void initialize(Context context, Handler handler) {
        sManager = FingerprintManagerCompat.from(context.getApplicationContext());
        sHandler = handler;
    }

    public static boolean isHardwarePresent() {
        return sManager != null && sManager.isHardwareDetected();
    }

    public static boolean hasFingerprintRegistered() {
        return sManager != null && sManager.hasEnrolledFingerprints();
    }

    public static void authenticate(final AuthenticationListener listener) {
        // Cancels any running scan first, so at most one scan is active.
        cancelAuthentication();
        if (!isHardwarePresent()) {
            // Hardware and enrollment are checked before a signal is created, so these two
            // failures leave sCancel null and start no scan.
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true, null, MODULE_TAG, 0);
            return;
        }
        if (!hasFingerprintRegistered()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, null, MODULE_TAG, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        sCancel = signal;
        // Passes no crypto object and flags 0, which makes this a plain scan of whoever touches
        // the sensor.
        sManager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Ignores a result from a scan cancelled since it started, whether by
                // cancelAuthentication or by a newer authenticate call.
                if (signal.isCanceled()) return;
                finished(signal);
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal.isCanceled()) return;
                // The scan stays active after this callback, so sCancel is kept and the listener
                // may still get further results.
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (signal.isCanceled()) return;
                // Sensor hints, such as the finger moving too fast, are reported as non-fatal
                // SENSOR_FAILED together with the platform's help code and text.
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, MODULE_TAG, helpCode);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (signal.isCanceled()) return;
                // An error ends the scan, so the signal is released before the listener is told.
                finished(signal);
                listener.onFailure(reasonFor(errMsgId), true, errString, MODULE_TAG, errMsgId);
            }
        }, sHandler);
    }

    public static void cancelAuthentication() {
        if (sCancel != null) {
            sCancel.cancel();
            sCancel = null;
        }
    }

    private static void finished(CancellationSignal signal) {
        // Identity check, so a newer scan's signal is left in place.
        if (sCancel == signal) sCancel = null;
    }

    /**
     * Maps framework error codes to reasons. For example, FINGERPRINT_ERROR_LOCKOUT_PERMANENT
     * becomes LOCKED_OUT. Any code not listed here, including vendor codes, becomes UNKNOWN.
     */
    private static AuthenticationFailureReason reasonFor(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                return AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                return AuthenticationFailureReason.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                return AuthenticationFailureReason.CANCELED;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }
}
