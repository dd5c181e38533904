/*
 * Lets the user create a new pattern or passcode, chosen by the stored lock style or a mode extra.
 * onCreate applies the theme, builds the lock screen and sets the title. It then places one lock
 * layout in the frame, whose success callback saves the style, sets RESULT_OK and finishes. The
 * forget extra switches the title to the reset wording, and a successful save then also starts
 * MainActivity with CLEAR_TOP. The static helpers build intents carrying the mode, forget and
 * number extras.
 */
package incredible.apps.applock.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.util.List;

public class SetLockActivity extends BaseActivity {
	private FrameLayout mFrameLock;
	private boolean forget = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceSettings.init(getApplicationContext());
		// The style is applied before setContentView so the attribute colors read below resolve
		// from it.
		Theme theme = getTheme();
		theme.applyStyle(DeviceUtils.isLight(this) ? R.style.LockStyle_Light
				: R.style.LockStyle, true);
		setContentView(R.layout.activity_lock);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mFrameLock = (FrameLayout) findViewById(R.id.lock_container);
		toolbar.setTitleTextColor(DeviceUtils.getColor(this,
				R.attr.defaultLocAppNameTextColor));

		findViewById(R.id.menu_more).setVisibility(View.INVISIBLE);

		mFrameLock.setBackgroundColor(DeviceUtils.getColor(this,
				R.attr.defaultLockBottomColor));
		findViewById(R.id.lock_top_container).setBackgroundColor(
				DeviceUtils.getColor(this, R.attr.defaultLockTopColor));

		// The stored style is the default, and a mode extra overrides it. For example,
		// getIntentNumberReset sends 1, which opens the passcode layout.
		int mode = PreferenceSettings.getLockStyleType();
		if (getIntent().hasExtra("mode")) {
			mode = getIntent().getIntExtra("mode", 0);
		}

		// Only the presence of forget matters. Its value is never read.
		if (getIntent().hasExtra("forget")) {
			forget = true;
		}
		if (forget) {
			setTitle(getString(
					R.string.title_reset,
					getString(mode == 0 ? R.string.locktype_pattern
							: R.string.locktype_passcode)));
		} else {
			setTitle(getString(
					R.string.title_change,
					getString(mode == 0 ? R.string.locktype_pattern
							: R.string.locktype_passcode)));
		}

		// 1 = passcode, anything else = pattern
		if (mode == 1) {
			initPin();
		} else {
			initPattern();
		}
	}

	/**
	 * Also writes the title into the layout's own title view, so it must run after setContentView
	 * or findViewById returns null.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.title)).setTextColor(DeviceUtils
				.getColor(this, R.attr.defaultLocAppNameTextColor));
	}

	private void initPattern() {
		// The frame is emptied first so only one lock layout is ever shown.
		mFrameLock.removeAllViews();
		final PatternLockLayout patternLayout = new PatternLockLayout(
				SetLockActivity.this);
		mFrameLock.addView(patternLayout);
		patternLayout.setListener(new PatternLockLayout.IOnPatternListener() {
			@Override
			public void onPatternSuccess(PatternLockLayout.Stage stage, List<BaseLockPatternView.Cell> pattern) {
				// Style 0 is stored only once a pattern is completed, so leaving early keeps the
				// previous type.
				PreferenceSettings
						.saveLockStyle(0);
				// On a reset, MainActivity is brought up with CLEAR_TOP, which removes activities
				// above it if it is already in the task.
				if (forget) {
					startActivity(new Intent(SetLockActivity.this,
							MainActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				setResult(RESULT_OK);
				Toast.makeText(getApplicationContext(), R.string.pattern_changed, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onPatternWrong(PatternLockLayout.Stage stage) {
			}
		});
		patternLayout.updateStage(PatternLockLayout.Stage.DRAW);
	}

	private void initPin() {
		mFrameLock.removeAllViews();
		PasscodeLockLayout passcodeLayout = new PasscodeLockLayout(
				SetLockActivity.this);
		mFrameLock.addView(passcodeLayout);
		passcodeLayout
				.setListener(new PasscodeLockLayout.IPasscodeListener() {
					@Override
					public void onPasscodeWrong(final PasscodeLockLayout.MODE mode) {
					}

					@Override
					public void onPasscodeSuccess(final PasscodeLockLayout.MODE mode) {
						// Style 1 is stored only after a passcode is fully created.
						PreferenceSettings
								.saveLockStyle(1);
						if (forget) {
							startActivity(new Intent(SetLockActivity.this,
									MainActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
						setResult(RESULT_OK);
						Toast.makeText(getApplicationContext(),
								R.string.passcode_changed, Toast.LENGTH_SHORT)
								.show();
						finish();
					}

					@Override
					public void onPasscodeCancel() {
						// Cancelling reports RESULT_CANCELED so a caller waiting for a result
						// knows nothing changed.
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// The number extra sets the passcode length. The default of 4 is never used, since the
		// extra is known to be present. Without it, init is called with no length.
		if (getIntent().hasExtra("number")) {
			passcodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE,
					getIntent().getIntExtra("number", 4));
		} else {
			passcodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
		}
	}

	/**
	 * Only mode is set, so the title uses the change wording and success just finishes.
	 */
	public static Intent getIntentForReset(Activity activity, int mode) {
		Intent intent = new Intent(activity, SetLockActivity.class);
		intent.putExtra("mode", mode);
		return intent;
	}

	/**
	 * Back finishes without setting a result, so the caller gets the default RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
	 */
	public static void startIntentForReset(Context context, int mode) {
		Intent intent = new Intent(context, SetLockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mode", mode);
		// Unlike the other helpers, this sets forget, which gives the reset title and the
		// MainActivity launch on success.
		intent.putExtra("forget", true);
		context.startActivity(intent);
	}

	/**
	 * Carries no extras, so the mode comes from the stored lock style.
	 */
	public static Intent getIntentForReset(Activity activity) {
		return new Intent(activity, SetLockActivity.class);
	}

	/**
	 * Always uses passcode mode, with number passed on to initPin as the passcode length.
	 */
	public static Intent getIntentNumberReset(Activity activity, int number) {
		Intent intent = new Intent(activity, SetLockActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("number", number);
		return intent;
	}

}
