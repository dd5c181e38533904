/*
 * Builds the app lock's settings screen from a preference XML and ties each switch, list and
 * button to stored settings, lock service reloads, delayed broadcasts or system screens. A shared
 * summary listener is bound to several list keys and is fed each stored string once during
 * creation. For lock type, passcode length and security question it can reject a choice and first
 * open SetLockActivity or an answer dialog. onActivityResult takes those setup results (request
 * codes 2 and 3) and the device admin result, then brings the lists or the admin switch back in
 * line with stored state. The device admin switch and the uninstall entry act through
 * DevicePolicyManager and the system delete screen.
 */
package incredible.apps.applock.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.receiver.LockDisabledReceiver;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Set once in onCreate and shared by the admin switch, the uninstall click and
     * onActivityResult, which all ask DevicePolicyManager whether this receiver is an active
     * admin.
     */
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mDeviceAdminReceiver;
    /**
     * onActivityResult tells the add-admin result apart from codes 2 and 3, which are used by the
     * lock setup screens.
     */
    private static final int ACTIVATION_REQUEST = 47; // The request code


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be loaded before any findPreference call below, or those lookups find
        // nothing and the chained calls throw.
        addPreferencesFromResource(R.xml.pref_general);

        // Each bind also runs the listener once with the stored string. So its side effects (setup
        // screens, reloads) can fire while the screen is built. Values are read with
        // getString, so these keys must hold strings, or SharedPreferences throws
        // ClassCastException.
        bindPreferenceSummaryToValue(findPreference("relock_timeout"));
        bindPreferenceSummaryToValue(findPreference("sequestion"));
        bindPreferenceSummaryToValue(findPreference("alert_loudness"));
        bindPreferenceSummaryToValue(findPreference("alert_attempt"));
        bindPreferenceSummaryToValue(findPreference("alert_time"));
        bindPreferenceSummaryToValue(findPreference("intruder_attempt"));

        // Reprint is initialized before its hardware and enrollment queries. The instanceof test
        // fails only when the fragment has no activity.
        Reprint.initialize(getActivity());
        if (getActivity() instanceof Activity &&
                Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {

            boolean isEnable = PreferenceSettings.isFingerPrintEnable(getActivity());
            // A missing "fingerlock" key makes the preference null; the exception that follows is
            // swallowed so the rest of the screen still builds.
            try {
                Preference preference = findPreference("fingerlock");
                preference.setDefaultValue(isEnable);
                preference.setEnabled(isEnable);
            } catch (Exception ex) {
            }
        }


        findPreference("light_theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Casting the Object to boolean unboxes a Boolean, so this key must be a two-state
                // preference. The lock reloads after the theme is saved so it picks up the new
                // theme, and recreate redraws this screen with it.
                PreferenceSettings.saveTheme(getActivity(), (boolean) newValue);
                LockService.reloadLock(getActivity().getApplicationContext());
                if (getActivity() != null)
                    getActivity().recreate();
                return true;
            }
        });

        findPreference("applock_state").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                // The value is parsed from its string form, so a Boolean and the text "true" both
                // count as on. The overlay service is started or stopped before the flag is
                // stored.
                OverlayService.startStop(getActivity(), Boolean.valueOf(newValue.toString()));
                PreferenceSettings.saveEnable(getActivity(), Boolean.valueOf(newValue.toString()));
                // Sent 500 ms later on the main thread, through the application context, so it
                // still goes out once the screen is left. The state extra carries the new value,
                // parsed from its string form.
                final Context context = getActivity().getApplicationContext();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", Boolean.valueOf(newValue.toString())));
                    }
                }, 500);
                // Only when the lock is switched on, and the check in
                // AppListHelper.isPackageAccessPermitted fails, is a notification shown. This test
                // is case sensitive, unlike the Boolean.valueOf parsing above.
                if (newValue.toString().equals("true"))
                    if (!AppListHelper.isPackageAccessPermitted(getActivity())) {
                        LockDisabledReceiver.showNotification(getActivity());
                    }
                return true;
            }
        });

        findPreference("suffle_passcode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {

                // Nothing is saved here. Returning true lets the framework store the switch value,
                // and the reload posted 500 ms later on the main thread runs after that write.
                final Context context = getActivity().getApplicationContext();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockService.reloadLock(context);
                    }
                }, 500);

                return true;
            }
        });


// Bind the summaries of the lock list preferences to their values.
// When their values change, their summaries are updated to reflect
// the new value.
        bindPreferenceSummaryToValue(findPreference("lock_type"));
        // Binding lock_type feeds in its stored value. If the credential for that type is missing,
        // the setup screen opens while this screen is still being built.
        bindPreferenceSummaryToValue(findPreference("passcode_length"));

        findPreference("change_lock").setOnPreferenceClickListener(new Preference
                .OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(SetLockActivity.getIntentForReset(getActivity()), 1);
                // Returning false leaves the framework's default click handling in place after the
                // reset screen is started.
                return false;
            }
        });

        Preference answerPreference = findPreference("user_answer_pop");
        // The summary shows the stored answer, and a click edits the answer for the stored
        // question index.
        answerPreference.setSummary(PreferenceSettings.getUserAnswer());
        answerPreference.setOnPreferenceClickListener(new Preference
                .OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlert(getActivity(), PreferenceSettings.getQuestionIndex());
                return false;
            }
        });

        // Only below Android N does this switch get a default, its off text chosen by
        // DeviceUtils.isKillableDevice, and a listener. From N on it keeps its XML setup. The
        // broadcast carries the saved lock enable flag, not this switch's value, and is limited to
        // this package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            SwitchPreference preference = (SwitchPreference) findPreference("show_notification");
            preference.setDefaultValue(DeviceUtils.isKillableDevice());
            preference.setSwitchTextOff(DeviceUtils.isKillableDevice() ? R.string.pref_desc_show_notification_huawei : R.string.pref_desc_show_notification_off);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PreferenceSettings.setShowNotification(getActivity(), Boolean.valueOf(newValue.toString()));
                    final Context context = getActivity().getApplicationContext();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", PreferenceSettings.isEnable()).setPackage(context.getPackageName()));
                        }
                    }, 500);
                    return true;
                }
            });
        }



//request admin

        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

        mDeviceAdminReceiver = new ComponentName(getActivity(), DeviceAdminReceiver.class);

        final SwitchPreference adPreference = (SwitchPreference) findPreference("uninstall_protection");
        // The switch starts from the live admin state rather than from any stored preference
        // value.
        adPreference.setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        adPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = Boolean.valueOf(newValue.toString());
                // Turning on while inactive opens the system add-admin screen and returns false,
                // so the switch stays off until onActivityResult reads the real state. Turning off
                // while active removes the admin and accepts the change. Turning on while already
                // active, or off while already inactive, returns false and leaves the switch as it
                // is.
                if (checked && !mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getActivity().getString(R.string.pref_explain_device_admin));
                    startActivityForResult(intent, ACTIVATION_REQUEST);
                    return false;

                } else if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver) && !checked) {
                    mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                    return true;
                }
                return false;
            }
        });
        findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // An active device admin package cannot be uninstalled, so the admin is
                    // dropped and the switch cleared before the delete screen for "package:<own
                    // name>" opens. Any exception is swallowed.
                    if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                        mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                        adPreference.setChecked(false);
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                }


                return false;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is set from the live admin state whatever the result code, because the user
        // may have declined.
        if (requestCode == ACTIVATION_REQUEST) {
            ((SwitchPreference) findPreference("uninstall_protection")).setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        } else if (requestCode == 3) {
            // Request code 3 comes from the passcode_length branch of the shared listener. The
            // stored length minus 4 gives the list index, so length 6 gives index 2. setValueIndex
            // does not call change listeners, so the summary is set here directly.
            ListPreference length = (ListPreference) findPreference("passcode_length");
            if (resultCode == Activity.RESULT_OK) {
                int selectedIndex = PreferenceSettings.getPasscodeLengthValue() - 4;
                length.setValueIndex(selectedIndex);
                length.setSummary(selectedIndex >= 0 ? length.getEntries()[selectedIndex] : "4 Digit");
                LockService.reloadLock(getActivity());

            } else {
                // On cancel, PreferenceSettings.syncPasscodeLength is called and the list is not
                // touched.
                PreferenceSettings.syncPasscodeLength();
            }

        } else if (requestCode == 2) {
            // Request code 2 comes from the lock_type branch. The stored lock style becomes the
            // list index. Then the stored string is fed to the shared listener, because
            // setValueIndex skips it. Now that the credential exists, the listener falls through
            // to update the summary and enabled states. It does not reload, since the index equals
            // the stored style.
            ListPreference preference = (ListPreference) findPreference("lock_type");
            if (resultCode == Activity.RESULT_OK) {
                preference.setValueIndex(PreferenceSettings.getLockStyleType());
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
            }


        }
    }

    /**
     * Shows the question at index as the title, prefilled with that question's saved answer. Save
     * trims the text and stores it under index.
     */
    private void showAlert(final Activity context, int index) {
        final String[] question = context.getResources().getStringArray(R.array.pref_questions_list_titles);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(question[index]);

        // A null parent is normal for a dialog's content view, since the dialog supplies its own
        // frame.
        View root = context.getLayoutInflater().inflate(R.layout.layout_edit, null);
        builder.setView(root);

        final EditText editText = (EditText) root.findViewById(R.id.et_answer);
        final String savedAnswer = PreferenceSettings.getUserAnswer(index);

        editText.setText(savedAnswer);
        final int finalIndex = index;
        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String answer = editText.getText().toString().trim();
                PreferenceSettings.saveUserAnswer(answer, finalIndex);

                // Only a first answer for this question selects it: the stored index, the list
                // value and its summary follow. Editing an existing answer leaves the chosen
                // question alone.
                if (savedAnswer == null || savedAnswer.isEmpty()) {
                    PreferenceSettings.saveQuestionIndex(finalIndex);
                    ListPreference preference = (ListPreference) findPreference("sequestion");
                    preference.setValueIndex(finalIndex);
                    findPreference("sequestion").setSummary(question[finalIndex]);
                }


                findPreference("user_answer_pop").setSummary(answer);
                dialog.dismiss();

            }
        }).setNegativeButton(R.string.btn_cancel, null);
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the enable logic waits for
        // onShow. Save starts enabled only when an answer already exists, and afterwards it tracks
        // whether the field is empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(savedAnswer != null && !savedAnswer.isEmpty());
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            if (charSequence != null)
                                button.setEnabled(!charSequence.toString().isEmpty());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            }
        });

        dialog.show();
    }


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                CharSequence summary = index >= 0
                        ? listPreference.getEntries()[index]
                        : "None";
                if (preference.getKey().equals("lock_type")) {
                    ///if key is lock type than check if datat has been saved
                    if (index == 1 &&
                            PreferenceSettings.getRecoveryPasscode() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 1), 2);
                        return false;
                    } else if (index == 0 &&
                            PreferenceSettings.getRecoveryPattern() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 0), 2);
                        return false;
                    }
                    // Only the pattern type enables steath_pattern, and only the passcode type
                    // enables passcode_length and suffle_passcode. The lock reloads only when the
                    // index differs from the stored style.
                    findPreference("change_lock").setSummary(getString(R.string.pref_description_change_lock, summary.toString()));
                    findPreference("steath_pattern").setEnabled(index == 0);
                    findPreference("passcode_length").setEnabled(index == 1);
                    findPreference("suffle_passcode").setEnabled(index == 1);
                    if (index != PreferenceSettings.getLockStyleType()) {
                        LockService.reloadLock(getActivity());

                    }
                } else if (preference.getKey().equals("passcode_length")) {
                    // List positions map to lengths by adding 4, so position 0 is 4 digits and
                    // position 2 is 6. For a passcode lock with no code saved at that length,
                    // number setup opens with code 3 and the change is rejected.
                    index = index + 4;
                    if (PreferenceSettings.getRecoveryPasscode(index) == null &&
                            PreferenceSettings.getLockStyleType() == 1) {
                        startActivityForResult(SetLockActivity.getIntentNumberReset(getActivity(), index), 3);
                        return false;
                    }
                    // The new length is compared before it is stored, so the reload fires only on
                    // a real change.
                    if (index != PreferenceSettings.getPasscodeLengthValue()) {
                        LockService.reloadLock(getActivity());
                    }
                    PreferenceSettings.setPasscodeLength(index);

                } else if (preference.getKey().equals("sequestion")) {
                    // Picking a question with no saved answer opens the answer dialog and rejects
                    // the change. Saving in that dialog then selects the question. The stored
                    // question, fed in by the bind, opens nothing.
                    String answer = PreferenceSettings.getUserAnswer(index);
                    Preference answerPreference = findPreference("user_answer_pop");
                    // The stored question always passes this test because its index matches, so at
                    // bind time it only refreshes the answer summary.
                    if ((answer == null || answer.isEmpty()) && index != PreferenceSettings.getQuestionIndex()) {
                        showAlert(getActivity(), index);
                        return false;
                    } else {
                        answerPreference.setSummary(answer);
                    }
                } else if (preference.getKey().equals("relock_timeout")) {
                    // Prefixing "" turns the stored relock value into a string so it can be
                    // compared with the entry value. The value is saved and the package-only
                    // broadcast sent only when it differs.
                    final String prev = "" + PreferenceSettings.getRelock(getActivity());
                    String newValue = listPreference.getEntryValues()[index].toString();
                    if (!prev.equals(newValue)) {
                        PreferenceSettings.setRelock(getActivity(), newValue);
                        final Context context = getActivity().getApplicationContext();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(context.getPackageName()));
                            }
                        }, 500);

                    }
                }

                // This is reached only when no branch above rejected the value, so a rejected
                // choice keeps its old summary.
                preference.setSummary(summary);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };


    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }


}
