/*
 * Why a fingerprint scan ended or complained, as mapped by Reprint.
 */
package incredible.apps.applock.fp;

public enum AuthenticationFailureReason {
    AUTHENTICATION_FAILED,
    TIMEOUT,
    HARDWARE_UNAVAILABLE,
    NO_FINGERPRINTS_REGISTERED,
    SENSOR_FAILED,
    LOCKED_OUT,
    CANCELED,
    UNKNOWN
}
