/*
 * Builds the lock settings screen from a preference XML and keeps each preference's summary,
 * enabled state and side effects in step with the stored values. One shared change listener serves
 * the list preferences. It is attached to them and also called once by hand with the stored
 * string, so summaries and dependent options are right before the user touches anything. When a
 * choice needs data that does not exist yet, the listener starts a setup activity or the answer
 * dialog and vetoes the change. onActivityResult applies the choice once setup succeeds, and
 * changes that affect the running lock call LockService.reloadLock or send a delayed broadcast.
 */
package incredible.apps.applock.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import incredible.apps.applock.R;
import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.PreferenceSettings;

public class SettingsFragmentCompat extends PreferenceFragmentCompat {
    /**
     * Request code for the device-admin activation screen; onActivityResult tells it apart from
     * code 2 (lock type setup) and code 3 (passcode length setup).
     */
    private static final int ACTIVATION_REQUEST = 47;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mDeviceAdminReceiver;
    /**
     * Shared by every bound preference. Returning false vetoes the change, so the stored value
     * stays as it was; each veto below first starts the flow that must finish before the choice is
     * allowed. Preferences that are not lists just show their raw value as the summary.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // findIndexOfValue returns -1 for an unknown value, such as the empty string
                // passed at bind time when nothing is stored, so the summary falls back to "None".
                CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : "None";
                if (preference.getKey().equals("lock_type")) {
                    // Index 1 needs a recovery passcode and index 0 a recovery pattern; the enable
                    // calls below follow the same split.
                    if (index == 1 && PreferenceSettings.getRecoveryPasscode() == null) {
                        // Setup runs under request code 2, and the change is refused;
                        // onActivityResult selects the stored type if setup succeeds.
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 1), 2);
                        return false;
                    } else if (index == 0 && PreferenceSettings.getRecoveryPattern() == null) {
                        startActivityForResult(SetLockActivity.getIntentForReset(getActivity(), 0), 2);
                        return false;
                    }
                    findPreference("change_lock").setSummary(getString(R.string.pref_description_change_lock, summary.toString()));
                    findPreference("steath_pattern").setEnabled(index == 0);
                    findPreference("passcode_length").setEnabled(index == 1);
                    findPreference("suffle_passcode").setEnabled(index == 1);
                    // Comparing with the type PreferenceSettings already holds skips the reload
                    // when nothing changed, for example when the bind replays the stored value.
                    if (index != PreferenceSettings.getLockStyleType()) {
                        LockService.reloadLock(getActivity());
                    }
                } else if (preference.getKey().equals("passcode_length")) {
                    // List indices map to lengths starting at 4: index 0 is 4 digits, and index 2
                    // becomes 2 + 4 = 6.
                    index += 4;
                    // A length with no stored passcode forces setup under request code 3, but only
                    // while the passcode lock type (1) is active.
                    if (PreferenceSettings.getRecoveryPasscode(index) == null && PreferenceSettings.getLockStyleType() == 1) {
                        startActivityForResult(SetLockActivity.getIntentNumberReset(getActivity(), index), 3);
                        return false;
                    }

                    if (index != PreferenceSettings.getPasscodeLengthValue()) {
                        LockService.reloadLock(getActivity());
                    }
                    // Saves the length itself, not the list index.
                    PreferenceSettings.setPasscodeLength(index);
                } else if (preference.getKey().equals("sequestion")) {
                    // Choosing a question that has no answer yet opens the answer dialog and
                    // vetoes the choice. Saving in the dialog selects the question itself. The
                    // stored question, fed in by the bind, opens nothing.
                    String userAnswer = PreferenceSettings.getUserAnswer(index);
                    Preference answerPreference = findPreference("user_answer_pop");
                    if (userAnswer.isEmpty() && index != PreferenceSettings.getQuestionIndex()) {
                        showAlert(getActivity(), index);
                        return false;
                    } else {
                        answerPreference.setSummary(userAnswer);
                    }
                } else if (preference.getKey().equals("relock_timeout")) {
                    // Appending an empty string turns the relock value into text so it can be
                    // compared with the entry value string.
                    String relock = PreferenceSettings.getRelock(getActivity()) + "";
                    String toRelock = listPreference.getEntryValues()[index].toString();
                    if (!relock.equals(toRelock)) {
                        PreferenceSettings.setRelock(getActivity(), toRelock);

                        final Context context = getActivity().getApplicationContext();
                        // The broadcast waits 500 ms and is limited to this package by setPackage.
                        // The application context is captured so the delayed task does not depend
                        // on the activity.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(context.getPackageName()));
                            }
                        }, 500);
                    }
                }
                // Reached for every list key, including keys with no special case such as the
                // alert settings.
                preference.setSummary(summary);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must load first, because each bind calls the listener at once and the listener
        // looks up other preferences such as change_lock and user_answer_pop.
        addPreferencesFromResource(R.xml.pref_generalcompat);
        bindPreferenceSummaryToValue(findPreference("relock_timeout"));
        bindPreferenceSummaryToValue(findPreference("sequestion"));
        bindPreferenceSummaryToValue(findPreference("alert_loudness"));
        bindPreferenceSummaryToValue(findPreference("alert_attempt"));
        bindPreferenceSummaryToValue(findPreference("alert_time"));
        bindPreferenceSummaryToValue(findPreference("intruder_attempt"));

        findPreference("applock_state").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The overlay service and the saved flag both follow the new switch value. Any
                    // exception is swallowed and the switch still changes, since true is returned.
                    OverlayService.startStop(getActivity(), Boolean.valueOf(newValue.toString()));
                    PreferenceSettings.saveEnable(getActivity(), Boolean.valueOf(newValue.toString()));

                    final Context context = getActivity().getApplicationContext();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED"));
                        }
                    }, 500);
                } catch (Exception ignored) {
                }
                return true;
            }
        });

        findPreference("suffle_passcode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Context context = getActivity().getApplicationContext();
                // The reload is posted 500 ms later, after the listener has returned true and the
                // switch has persisted its new value.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockService.reloadLock(context);
                    }
                }, 500);
                return true;
            }
        });

        findPreference("light_theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is cast straight to boolean, which assumes a two-state preference.
                PreferenceSettings.saveTheme(getActivity(), (boolean) newValue);
                LockService.reloadLock(getActivity().getApplicationContext());
                // recreate rebuilds the host activity so the saved theme is applied to it.
                if (getActivity() != null)
                    getActivity().recreate();
                return true;
            }
        });
        // Binding these two replays their stored values, which also sets change_lock's summary and
        // enables only the options that match the lock type.
        bindPreferenceSummaryToValue(findPreference("lock_type"));
        bindPreferenceSummaryToValue(findPreference("passcode_length"));
        findPreference("change_lock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the lock reset screen with request code 1; returning false leaves the
                // click unmarked as handled.
                startActivityForResult(SetLockActivity.getIntentForReset(getActivity()), 1);
                return false;
            }
        });

        final Preference preference = findPreference("user_answer_pop");
        // Shows the answer saved for the currently selected question.
        preference.setSummary(PreferenceSettings.getUserAnswer());
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlert(getActivity(), PreferenceSettings.getQuestionIndex());
                return false;
            }
        });

        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(getActivity(), DeviceAdminReceiver.class);
        final SwitchPreferenceCompat adPreference = (SwitchPreferenceCompat) findPreference("uninstall_protection");
        // The switch is set from the real admin state rather than its stored value, which can go
        // stale if admin rights are removed in system settings.
        adPreference.setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
        adPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                boolean checked = Boolean.valueOf(value.toString());

                // Turning the switch on keeps it off (false) until the system activation screen
                // reports back under ACTIVATION_REQUEST.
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
                // Turning it on while already admin, or off while not admin, leaves the switch
                // where it is.
                return false;
            }
        });

        findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Admin rights are dropped first, because Android refuses to uninstall an app
                    // that is an active device admin. The switch is cleared to match.
                    if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                        mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                        adPreference.setChecked(false);
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVATION_REQUEST) {
            ((SwitchPreferenceCompat) findPreference("uninstall_protection")).setChecked(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver));
            return;
        } else if (requestCode == 3) {
            ListPreference listPreference = (ListPreference) findPreference("passcode_length");
            if (resultCode == Activity.RESULT_OK) {
                // The new length is read back and turned into an index; a stored length of 6 gives
                // 6 - 4 = 2.
                int selectedIndex = PreferenceSettings.getPasscodeLengthValue() - 4;
                listPreference.setValueIndex(selectedIndex);
                listPreference.setSummary(selectedIndex >= 0 ? listPreference.getEntries()[selectedIndex] : "4 Digit");
            } else {
                // On cancel the list keeps its old value, because the change was vetoed, and the
                // stored length is synced.
                PreferenceSettings.syncPasscodeLength();
            }
        } else if (requestCode == 2) {
            ListPreference listPreference = (ListPreference) findPreference("lock_type");
            if (resultCode == Activity.RESULT_OK) {
                listPreference.setValueIndex(PreferenceSettings.getLockStyleType());
                // setValueIndex does not call change listeners, so the listener is replayed with
                // the newly stored value to refresh summaries and enabled options.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(listPreference, PreferenceManager.getDefaultSharedPreferences(listPreference.getContext()).getString(listPreference.getKey(), ""));
            }
        }
    }

    /**
     * Attaches the shared listener, then calls it once with the stored string, or with the empty
     * string if nothing is stored. getString means only string-valued preferences can be bound.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Edits the answer for question index. The Save button is disabled while the field is empty.
     */
    private void showAlert(final Activity activity, final int index) {
        final String[] question = activity.getResources().getStringArray(R.array.pref_questions_list_titles);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(question[index]);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_edit, null);
        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.et_answer);
        final String savedAnswer = PreferenceSettings.getUserAnswer(index);
        editText.setText(savedAnswer);
        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String answer = editText.getText().toString().trim();
                PreferenceSettings.saveUserAnswer(answer, index);
                // Only a first answer also selects the question. Editing an existing answer leaves
                // the current selection alone.
                if (savedAnswer.isEmpty()) {
                    PreferenceSettings.saveQuestionIndex(index);
                    ((ListPreference) findPreference("sequestion")).setValueIndex(index);
                    findPreference("sequestion").setSummary(question[index]);
                }
                findPreference("user_answer_pop").setSummary(answer);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_cancel, null);

        final AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so the enabling logic is
        // attached in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Save starts enabled only when an answer is already saved; after that the
                    // text watcher tracks whether the field is empty.
                    button.setEnabled(savedAnswer != null && !savedAnswer.isEmpty());
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            if (charSequence != null) {
                                button.setEnabled(!charSequence.toString().isEmpty());
                            }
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
}
