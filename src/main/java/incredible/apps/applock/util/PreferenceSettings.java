/*
 * Holds the app's settings in two stores: a MultiPreferences store named Inc_Applock, opened
 * afresh from a Context on each call, and the default SharedPreferences, kept by the private
 * singleton once init has run. Methods taking a Context use the first store. Context-free ones go
 * through the private helpers to the second, where reads return their defaults and writes are
 * dropped until init is called. saveTheme and saveEnable write both stores, but isLight(Context)
 * and isEnable(Context) read only Inc_Applock, and isEnable() reads only the default store. Many
 * numbers are kept as strings and parsed with Integer.parseInt, so a non-numeric stored value
 * throws NumberFormatException.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.multi_preferences.MultiPreferences;

public class PreferenceSettings {

    private SharedPreferences mPreferences;
    private static PreferenceSettings _instance = new PreferenceSettings();


    public static String getAppsList(Context context) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        return preferences.getString("applist", "");
    }

    public static void saveAppsList(Context context, String appsList) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.setString("applist", appsList);
    }

    public static boolean isLight(Context context) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        return preferences.getBoolean("light_theme", false);
    }

    public static void saveTheme(Context context, boolean light) {
        // This write reaches the default store only after init; the Inc_Applock write below does
        // not depend on it.
        putBoolean("light_theme", light);
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.setBoolean("light_theme", light);
    }

    public static boolean isEnable(Context context) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        return preferences.getBoolean("applock_state", true);
    }

    public static void saveEnable(Context context, boolean enable) {
        putBoolean("applock_state", enable);
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.setBoolean("applock_state", enable);
    }

    public static void setRelock(Context context, String time) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.setString("relock_timeout", time);
    }

    public static void setShowNotification(Context context, boolean show) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.setBoolean("show_notification", show);
    }

    /**
     * From API 24 the answer is always true and nothing is read. Below that, the stored
     * show_notification flag is used, falling back to defaultVal when unset.
     */
    public static boolean canShowNotification(Context context, boolean defaultVal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        return preferences.getBoolean("show_notification", defaultVal);
    }

    public static boolean isNotificationBlocker() {
        return getBoolean("notification_blocker", false);
    }

    public static void setNotificationBlocker(boolean enabled) {
        putBoolean("notification_blocker", enabled);
    }

    public static int getRelock(Context context) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        // setRelock stores the timeout as text and it is parsed here, so "30" reads as 30 and a
        // missing value as 0.
        return Integer.parseInt(preferences.getString("relock_timeout", "0"));
    }

    /**
     * Initializes Reprint on every call, with the Activity when there is one and otherwise with
     * the plain context and a null second argument. It then requires both hardware and an enrolled
     * fingerprint; no stored setting is consulted.
     */
    public static boolean isFingerPrintEnable(Context context) {
        if (context instanceof Activity)
            Reprint.initialize((Activity) context);
        else
            Reprint.initialize(context, null);
        return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered();
    }

    private PreferenceSettings() {
    }

    public static boolean isPremium() {
        return getBoolean("premium", false);
    }

    public static void setPremium(boolean premium) {
        putBoolean("premium", premium);
    }

    public static String getPremiumPrice() {
        return getString("premium_price", "");
    }

    public static void setPremiumPrice(String price) {
        putString("premium_price", price);
    }

    /**
     * Keeps the first default SharedPreferences it gets; later calls with another context change
     * nothing.
     */
    public static void init(Context context) {
        if (_instance.mPreferences == null) {
            _instance.mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static int getSelfieAttempt() {
        return Integer.parseInt(getString("intruder_attempt", "2"));
    }

    public static boolean isNewApps() {
        return getBoolean("locknewapps", true);
    }

    public static int getNewIntruderCount() {
        return getInt("intruderCount", 0);
    }

    /**
     * true adds one to the stored count, so 2 becomes 3; false resets it to 0 rather than leaving
     * it unchanged.
     */
    public static void saveNewIntruder(boolean increment) {
        int intruderCount = 0;
        if (increment) {
            intruderCount = getNewIntruderCount() + 1;
        }
        putInt("intruderCount", intruderCount);
    }

    public static boolean catchIntruder() {
        return getBoolean("catchIntruder", true);
    }

    /**
     * getRecoveryPasscode() picks its key from this int under passcode_length_. passcode_length
     * holds the same number as a string and is refreshed by syncPasscodeLength and
     * saveRecoveryPasscode, while setPasscodeLength updates only the int.
     */
    public static int getPasscodeLengthValue() {
        return getInt("passcode_length_", 4);
    }

    public static void syncPasscodeLength() {
        putString("passcode_length", String.valueOf(getPasscodeLengthValue()));
    }

    public static void setPasscodeLength(int passcodeLength) {
        putInt("passcode_length_", passcodeLength);
    }

    /**
     * One edit stores the passcode under a length-based key, such as key_passcode_6 for length 6,
     * and sets both length entries to match, so getRecoveryPasscode() then returns it. Before
     * init, nothing is saved.
     */
    public static void saveRecoveryPasscode(String passcode, int length) {
        if (_instance.mPreferences == null) {
            return;
        }
        _instance.mPreferences.edit()
                .putString("key_passcode_" + length, passcode)
                .putInt("passcode_length_", length)
                .putString("passcode_length", String.valueOf(length))
                .apply();
    }

    /**
     * Gives null when no passcode of that length was saved or init has not run.
     */
    public static String getRecoveryPasscode(int length) {
        return getString("key_passcode_" + length, null);
    }

    public static String getRecoveryPasscode() {
        return getString("key_passcode_" + getPasscodeLengthValue(), null);
    }

    public static String getRecoveryPattern() {
        return getString("key_pattern", null);
    }

    public static void saveRecoveryPattern(String pattern) {
        putString("key_pattern", pattern);
    }

    public static void saveFinger(boolean finger) {
        putBoolean("fingerlock", finger);
    }

    public static boolean isFinger() {
        return getBoolean("fingerlock", false);
    }

    public static int getLockStyleType() {
        return Integer.parseInt(getString("lock_type", "-1"));
    }

    public static void saveLockStyle(int lockType) {
        putString("lock_type", String.valueOf(lockType));
    }

    public static boolean isEnable() {
        return getBoolean("applock_state", true);
    }

    public static boolean isRandomKeyboard() {
        return getBoolean("suffle_passcode", false);
    }

    public static boolean isStealthPattern() {
        return getBoolean("steath_pattern", false);
    }

    public static boolean isHapticFeedback() {
        return getBoolean("vibration", true);
    }

    /**
     * Answers are keyed by question index, as user_ans_0 for index 0, so changing the index
     * through saveQuestionIndex makes getUserAnswer() read a different entry.
     */
    public static int getQuestionIndex() {
        return Integer.parseInt(getString("sequestion", "0"));
    }

    public static void saveQuestionIndex(int index) {
        putString("sequestion", String.valueOf(index));
    }

    public static String getUserAnswer() {
        return getUserAnswer(getQuestionIndex());
    }

    public static String getUserAnswer(int index) {
        return getString("user_ans_" + index, "").trim();
    }

    /**
     * Stores the answer as given under the current index. The two-argument form trims before
     * storing, and both readers trim on the way out.
     */
    public static void saveUserAnswer(String answer) {
        putString("user_ans_" + getQuestionIndex(), answer);
    }

    public static void saveUserAnswer(String answer, int index) {
        putString("user_ans_" + index, answer.trim());
    }

    public static void saveUsePop() {
        putString("user_answer_pop", "");
    }


    /**
     * These alert values are stored as strings and parsed on each read; unset keys give 120, 3 and
     * 1 respectively.
     */
    public static int getAlertTime() {
        return Integer.parseInt(getString("alert_time", "120"));
    }

    public static int getAttempt() {
        return Integer.parseInt(getString("alert_attempt", "3"));
    }

    public static int getSoundLoudness() {
        return Integer.parseInt(getString("alert_loudness", "1"));
    }

    public static boolean isAlertSound() {
        return getBoolean("alert_notify", true);
    }

    /**
     * Clears only the Inc_Applock store; entries in the default store, such as the recovery
     * passcode and pattern, stay.
     */
    public static void clear(Context context) {
        MultiPreferences preferences = new MultiPreferences("Inc_Applock", context);
        preferences.clearPreferences();
    }

    /**
     * Each private helper returns def or does nothing while mPreferences is null, so calls before
     * init see defaults and lose their writes without any error.
     */
    private static int getInt(String key, int def) {
        if (_instance.mPreferences == null) {
            return def;
        }
        return _instance.mPreferences.getInt(key, def);
    }

    private static void putInt(String key, int value) {
        if (_instance.mPreferences == null) {
            return;
        }
        _instance.mPreferences.edit().putInt(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean def) {
        if (_instance.mPreferences == null) {
            return def;
        }
        return _instance.mPreferences.getBoolean(key, def);
    }

    private static void putBoolean(String key, boolean value) {
        if (_instance.mPreferences == null) {
            return;
        }
        _instance.mPreferences.edit().putBoolean(key, value).apply();
    }

    private static String getString(String key, String def) {
        if (_instance.mPreferences == null) {
            return def;
        }
        return _instance.mPreferences.getString(key, def);
    }

    private static void putString(String key, String value) {
        if (_instance.mPreferences == null) {
            return;
        }
        _instance.mPreferences.edit().putString(key, value).apply();
    }

}
