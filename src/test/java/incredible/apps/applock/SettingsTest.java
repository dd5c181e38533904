/*
 * Checks SettingsActivity for a user who already has a passcode lock. Each preference row, tapped
 * or picked as a user would, must change what PreferenceSettings returns, update its summary,
 * start SetLockActivity, LockService or a system screen, or send the app's broadcasts. Tests open
 * the activity, reach its SettingsFragment, tap rows through the preference list and pick entries
 * from list dialogs, then idle the main looper for a second so that delayed work runs. Some checks
 * also add SettingsFragmentCompat over the screen to test its matching preferences, and activity
 * results are fed back with receiveResult.
 */
package incredible.apps.applock;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.ui.activity.SettingsActivity;
import incredible.apps.applock.ui.fragment.SettingsFragment;
import incredible.apps.applock.ui.fragment.SettingsFragmentCompat;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    private Application app;
    /**
     * Set by open; every helper except idle and broadcasts needs open to have run first.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsFragment fragment;

    /**
     * Each test starts from fresh settings with lock style 1, passcode 1234 of length 4, and the
     * answer rex to question 0.
     */
    @Before
    public void existingPasscodeUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshSettings(app);
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveUserAnswer("rex", 0);
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The screen's fragment is looked up in the platform fragment manager, not the support
        // manager that compat uses.
        fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.settings_container);
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second, so changes posted with a delay take
        // effect before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Rows are matched to the preference by object identity; a key that is not in the list
        // taps nothing and only idles.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(null, i, i);
        idle();
    }

    /** Opens a list preference and taps one of its entries. */
    private void pick(String key, int index) {
        click(key);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /** SettingsFragmentCompat, added over the settings screen. */
    private SettingsFragmentCompat compat() {
        SettingsFragmentCompat f = new SettingsFragmentCompat();
        // commitNow attaches the fragment at once, so its preferences can be looked up right
        // after.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /**
     * Counts every broadcast with this action sent so far in the test, so counts build up across
     * the steps of one test.
     */
    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void settingsChangeWhatTheAppReads() {
        // A detected sensor with one enrolled fingerprint lets the fingerprint switch turn on.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        open();
        assertEquals("Passcode", pref("lock_type").getSummary());
        assertEquals("rex", pref("user_answer_pop").getSummary());
        // Picked indexes and stored values differ: alert_attempt index 0 stores 1,
        // intruder_attempt index 3 stores 4, alert_loudness index 2 stores 3, and alert_time index
        // 0 stores 30.
        pick("alert_attempt", 0);
        assertEquals(1, PreferenceSettings.getAttempt());
        assertEquals("1 wrong attempt", pref("alert_attempt").getSummary());
        pick("intruder_attempt", 3);
        assertEquals(4, PreferenceSettings.getSelfieAttempt());
        pick("alert_loudness", 2);
        assertEquals(3, PreferenceSettings.getSoundLoudness());
        pick("alert_time", 0);
        assertEquals(30, PreferenceSettings.getAlertTime());
        // Each switch is tapped once; every one except steath_pattern flips, because the pattern
        // option stays off while the lock is a passcode.
        for (String key : new String[]{"fingerlock", "catchIntruder", "alert_notify", "vibration",
                "suffle_passcode", "steath_pattern", "locknewapps"})
            click(key);
        assertTrue(PreferenceSettings.isFinger());
        assertFalse(PreferenceSettings.catchIntruder());
        assertFalse(PreferenceSettings.isAlertSound());
        assertFalse(PreferenceSettings.isHapticFeedback());
        assertTrue(PreferenceSettings.isRandomKeyboard());
        assertFalse("pattern option is off under a passcode lock", PreferenceSettings.isStealthPattern());
        assertFalse(PreferenceSettings.isNewApps());

        click("change_lock");
        assertEquals(SetLockActivity.class.getName(), started().intent.getComponent().getClassName());

        // Turning the lock off must show in both readers, with and without a context, and must
        // send the state broadcast exactly once.
        click("applock_state");
        assertFalse(PreferenceSettings.isEnable());
        assertFalse(PreferenceSettings.isEnable(app));
        assertEquals(1, broadcasts("ACTION_ENABLE_LOCK_STATE_CHANGED"));

        // The old instance is kept to prove that the theme switch recreates the activity; started
        // services are cleared so the next one is the service this switch starts.
        Activity before = controller.get();
        shadowOf(app).clearStartedServices();
        click("light_theme");
        assertTrue(PreferenceSettings.isLight(app));
        assertEquals("reset", shadowOf(app).getNextStartedService().getAction());
        assertNotSame(before, controller.get());
        assertEquals(R.style.SettingsTheme_Light, (int) shadowOf(controller.get()).callGetThemeResId());
    }

    @Test
    public void lockTypeAndPasscodeLengthNeedASavedLock() {
        open();
        ListPreference length = (ListPreference) pref("passcode_length");
        // Index 2 asks for 6 digits, but nothing changes yet: SetLockActivity is started with
        // request code 3 and number 6, while the stored length stays 4.
        pick("passcode_length", 2);
        ShadowActivity.IntentForResult setup = started();
        assertEquals(3, setup.requestCode);
        assertEquals(6, setup.intent.getIntExtra("number", 0));
        assertEquals("4", length.getValue());
        assertEquals(4, PreferenceSettings.getPasscodeLengthValue());
        // SetLockActivity saves a 6 digit passcode and returns OK.
        PreferenceSettings.saveRecoveryPasscode("123456", 6);
        // Only an OK result, after SetLockActivity has saved the 6-digit code, moves the list
        // value and summary to 6.
        shadowOf(controller.get()).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals("6", length.getValue());
        assertEquals("6 Digit", length.getSummary());

        // Going down to 4 digits takes effect at once with no SetLockActivity round, and the
        // stored code then reads 1234.
        pick("passcode_length", 0);
        assertEquals(4, PreferenceSettings.getPasscodeLengthValue());
        assertEquals("4 Digit", length.getSummary());
        assertEquals("1234", PreferenceSettings.getRecoveryPasscode());

        // With no pattern stored, choosing the pattern style starts SetLockActivity in mode 0 with
        // request code 2 and leaves style 1 in place.
        pick("lock_type", 0);
        setup = started();
        assertEquals(2, setup.requestCode);
        assertEquals(0, setup.intent.getIntExtra("mode", -1));
        assertEquals(1, PreferenceSettings.getLockStyleType());
        // Once a pattern is stored the same pick switches at once: style 0, the pattern-only
        // option enabled, the length option disabled, and LockService started.
        PreferenceSettings.saveRecoveryPattern("0124");
        shadowOf(app).clearStartedServices();
        pick("lock_type", 0);
        assertEquals(0, PreferenceSettings.getLockStyleType());
        assertEquals("Change your Pattern", pref("change_lock").getSummary());
        assertTrue(pref("steath_pattern").isEnabled());
        assertFalse(pref("passcode_length").isEnabled());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void relockIsSavedAsStringAndQuestionNeedsAnAnswer() {
        open();
        // Index 2 is kept as the string "30" under relock_timeout in the Inc_Applock store, while
        // getRelock reads it back as the number 30.
        pick("relock_timeout", 2);
        assertEquals("30", app.getSharedPreferences("Inc_Applock", 0).getString("relock_timeout", null));
        assertEquals(30, PreferenceSettings.getRelock(app));
        assertEquals("After 30 seconds", pref("relock_timeout").getSummary());
        assertEquals(1, broadcasts("ACTION_RELOCK_VALUE_CHANGED"));
        pick("relock_timeout", 2);
        assertEquals("unchanged value sends nothing", 1, broadcasts("ACTION_RELOCK_VALUE_CHANGED"));
        // Index 1 reads back as -1.
        pick("relock_timeout", 1);
        assertEquals(-1, PreferenceSettings.getRelock(app));

        String[] questions = app.getResources().getStringArray(R.array.pref_questions_list_titles);
        // Picking a question does not store it yet: the index stays 0 until an answer is accepted
        // in the dialog that opens.
        pick("sequestion", 2);
        assertEquals(0, PreferenceSettings.getQuestionIndex());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertFalse("no empty answer", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.et_answer)).setText(" pizza ");
        assertTrue(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        idle();
        assertEquals(2, PreferenceSettings.getQuestionIndex());
        assertEquals("pizza", PreferenceSettings.getUserAnswer());
        assertEquals(questions[2], pref("sequestion").getSummary());
        assertEquals("pizza", pref("user_answer_pop").getSummary());

        // The compat screen's question change is fed straight to its listener and must open the
        // same kind of answer dialog.
        compat().findPreference("sequestion").callChangeListener("3");
        idle();
        assertFalse("no empty answer in the compat screen", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /** The lock switch, then leaving at once: the delayed state broadcast still goes out, from either fragment. */
    @Test
    public void lockSwitchThenLeave() {
        open();
        Preference state = pref("applock_state");
        // Both listeners are called directly rather than through row taps, so no idle runs before
        // the teardown below.
        state.getOnPreferenceChangeListener().onPreferenceChange(state, false);
        compat().findPreference("applock_state").callChangeListener(false);
        controller.pause().stop().destroy();
        idle();
        assertEquals(2, broadcasts("ACTION_ENABLE_LOCK_STATE_CHANGED"));
    }

    /** The app's own kill_all closes the screen; its receiver is registered not exported. */
    @Test
    public void killAllReceiverIsNotExported() {
        open();
        // flags stays 0 if no receiver for kill_all is registered, which makes the export check
        // fail as well.
        int flags = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("incredible.applock.kill_all")) flags = w.flags;
        // Only the NOT_EXPORTED bit is compared; other flag bits may also be set.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent("incredible.applock.kill_all"));
        idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void uninstallProtectionUsesDeviceAdmin() {
        open();
        SwitchPreference protection = (SwitchPreference) pref("uninstall_protection");
        click("uninstall_protection");
        // The switch asks the system to add the app's DeviceAdminReceiver as device admin and
        // stays off while that request is open.
        ShadowActivity.IntentForResult request = started();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse("on only once the system reports the admin", protection.isChecked());
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The admin is made active before the result is delivered, because the switch follows the
        // admin state the system reports.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(protection.isChecked());

        // Uninstall leaves the admin inactive and protection off, and starts the system delete
        // screen for the app's own package.
        click("uninstall_applock");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(protection.isChecked());
        Intent delete = started().intent;
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }
}
