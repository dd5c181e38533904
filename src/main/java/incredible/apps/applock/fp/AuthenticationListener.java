package incredible.apps.applock.fp;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    /**
     * fatal means the scan has ended; a finger that does not match (AUTHENTICATION_FAILED) is not.
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
