/*
 * Runs the app's first-run setup and its help tour as a swipeable page set. Each page adds its own
 * intro animation, and scroll progress blends the background through one colour per page. In setup
 * mode the user creates a passcode, then picks a recovery question and answer. Next, the runtime,
 * overlay and usage-access permissions are requested one step at a time. handlePermission,
 * onRequestPermissionsResult, onActivityResult, onResume and an app-ops listener each re-check
 * what is still missing. Once everything is granted, showList turns the lock on and shows the app
 * list, and the lock button saves the choices and opens MainActivity.
 */
package incredible.apps.applock.ui.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.redbooth.WelcomeCoordinatorLayout;
import com.redbooth.demo.animators.AlertAnimator;
import com.redbooth.demo.animators.IntroAnimator;
import com.redbooth.demo.animators.LockTypeAnimator;
import com.redbooth.demo.animators.ThemeAnimator;

import incredible.apps.applock.R;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.adapter.TopAppsAdapter;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.PasscodeLockLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {
	/**
	 * ASK means not granted and never asked before. DENY means a refusal after which the system
	 * still shows a rationale. DISABLE means not granted, no rationale and asked before, so only
	 * the Settings screen can grant it. PERMITTED means granted, or a device below API 23.
	 */
	public enum PermissionState {
		ASK,DENY,DISABLE,PERMITTED
	}
	/**
	 * Runtime permissions exist only from API 23, so below it every check here reports PERMITTED.
	 */
	public static boolean shouldAskPermission() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
	}

	/**
	 * True only on API 23 and up, and only when the permission is not yet granted.
	 */
	private static boolean shouldAskPermission(Context context, String permission){
		if (shouldAskPermission()) {
			int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
			if (permissionResult != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The context must be an Activity whenever the permission is missing, because of the cast; any
	 * other context throws ClassCastException. The rationale is checked before the first-time
	 * flag, so a permission refused once, with its rationale still shown, is DENY even after the
	 * flag is cleared.
	 */
	public static PermissionState checkPermission(Context context,String permission){
		if(shouldAskPermission(context, permission)){
			if(((Activity)context).shouldShowRequestPermissionRationale(permission)){
				return PermissionState.DENY;
			}else{
				if(isFirstTimeAskingPermission(context)){
					return PermissionState.ASK;
				}else{
					return PermissionState.DISABLE;
				}
			}
		}else{
			return PermissionState.PERMITTED;
		}
	}

	/**
	 * handlePermission writes false here just before requesting, so a later miss with no rationale
	 * is classed DISABLE instead of ASK.
	 */
	public static void firstTimeAskingPermission(Context context, boolean first){
		SharedPreferences sharedPreference = context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE);
		sharedPreference.edit().putBoolean("ask_isFirstTime", first).apply();
	}
	/**
	 * With nothing stored yet, this defaults to true, meaning a first ask.
	 */
	public static boolean isFirstTimeAskingPermission(Context context){
		return context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).getBoolean("ask_isFirstTime", true);
	}

	/**
	 * Pager positions. initializePages adds layouts in the order intro, locktype, theme, alert,
	 * pin, question, permission, so PAGE_INDEX_LOCK (4) is the pin page. PAGE_INDEX_PERMISSION (6)
	 * exists only on API 21 and up.
	 */
	private static final int PAGE_INDEX_START = 0;

	private static final int PAGE_INDEX_INTRO = 1;

	private static final int PAGE_INDEX_THEME = 2;

	private static final int PAGE_INDEX_ALERT = 3;

	private static final int PAGE_INDEX_LOCK = 4;

	private static final int PAGE_INDEX_SECURITY = 5;

	private static final int PAGE_INDEX_PERMISSION = 6;

	private WelcomeCoordinatorLayout coordinatorLayout;
	/**
	 * Never started; onScrollPage scrubs its play time to follow the finger.
	 */
	private ValueAnimator backgroundAnimator;
	private IntroAnimator introAnimator;
	private LockTypeAnimator lockTypeAnimator;
	private ThemeAnimator themeAnimator;
	private AlertAnimator alertAnimator;

	private PasscodeLockLayout mPasscodeLockLayout;

	private View vSkip, vNext;
	private TextView[] dots;
	private LinearLayout dotsLayout;

	/**
	 * Lets the duration be set once, from the first scroll's maximum.
	 */
	private boolean animationReady = false;
	/**
	 * Set from the "help" extra; it limits the pager to the four tour pages and makes Skip close
	 * the activity.
	 */
	private boolean isForHelpOnly=false;

	/**
	 * Missing runtime permissions; askablePermission refills it, and the next list, on each call.
	 */
	private final List<String> ask = new ArrayList<>();
	private final List<String> disabled = new ArrayList<>();
	/**
	 * Starts true so devices below API 23, which never refresh it, never need the overlay step.
	 */
	private boolean hasWindowPermission=true;
	/**
	 * Set before sending the user to usage-access settings; onResume checks it once and clears it.
	 */
	private boolean calledPermission=false;
	/**
	 * The one usage-stats op listener currently registered, kept so it can be unregistered.
	 */
	private AppOpsManager.OnOpChangedListener mOpListener;

	/**
	 * Used for DISABLE permissions, which only the app details settings screen can grant. If
	 * starting Settings throws, the error is swallowed and the dialog stays open. Cancel closes
	 * the whole setup.
	 */
	private void showPermissionAlert(){
		new AlertDialog.Builder(this)
				.setTitle("Requires Permission!!")
				.setMessage("This AppLock Screen App requires permissions that is only used for app functions,We do not save or store any personal data,Proceed to allow all requested Permission from Settings.")
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						try {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
							dialog.dismiss();
						} catch (Exception e) { }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WelcomeActivity.this.finish();
					}
				})
				.create()
				.show();
	}

	/**
	 * Shows its dialog only on API 23 and up, and only when drawing over other apps is not yet
	 * allowed.
	 */
	private void showAlertWindow(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getApplicationContext())) {
				new AlertDialog.Builder(this)
						.setTitle("Need \"Draw over other Apps\" Permission")
						.setMessage("You also need to permit drawing over other apps to show AppLock Screen ,Please proceed by allow")
						.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
											Uri.parse("package:" + getPackageName()));
									// Request code 112 brings the result back to the matching
									// branch of onActivityResult.
									startActivityForResult(intent, 112);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								WelcomeActivity.this.finish();
							}
						})
						.create()
						.show();
			}
		}
	}
	/**
	 * Example: storage granted and camera never asked gives ask=[CAMERA] and disabled=[]. Below
	 * API 23 both lists stay empty and hasWindowPermission keeps its last value.
	 */
	private void askablePermission(){
		ask.clear();
		disabled.clear();
		if(shouldAskPermission()) {
			hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
			for (String permission:new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}) {
				PermissionState state = checkPermission(this, permission);
				if (state == PermissionState.ASK || state == PermissionState.DENY) {
					ask.add(permission);
				} else if (state == PermissionState.DISABLE) {
					disabled.add(permission);
				}
			}
		}
	}

	/**
	 * 22 is the code handlePermission requests with. The next handlePermission call asks again or
	 * redirects for anything still missing. Only when nothing is missing does it move on to usage
	 * access or the list.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		if(22==requestCode) {
			if(handlePermission()) {
				if (!AppListHelper.isPackageAccessPermitted(this)) {
					//Runtime permissions are granted, usage access is still missing
					calledPermission=true;
					try {
						// Order matters: if opening the settings screen throws, the floating
						// service and the watcher are skipped too.
						startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
						OverlayService.startFloatingService(this);
						startWatching();
					} catch (Exception e) {}
				} else {
					//Go ahead with the App lock Setup
					showList();
				}
			}
		}
	}
	/**
	 * Does at most one step per call, in priority order: request runtime permissions, then the
	 * Settings alert for disabled ones, then the overlay dialog. The result callbacks call it
	 * again to move on. Returns true only when nothing is missing. Example: ask empty,
	 * disabled=[CAMERA] and no overlay shows just the Settings alert and returns false; the
	 * overlay waits for a later call.
	 */
	private boolean handlePermission(){
		askablePermission();
		if (ask.size() > 0 || disabled.size()>0|| (!hasWindowPermission)) {
			if(ask.size()>0){
				// Cleared before the request, so a later refusal without rationale is classed
				// DISABLE.
				firstTimeAskingPermission(this, false);
				ActivityCompat.requestPermissions(this,ask.toArray(new String[0]),22);
			}else if(disabled.size()>0){
				showPermissionAlert();
			}else if (!hasWindowPermission) {
				showAlertWindow();
			}
			return false;
		}else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 112 is the return from the overlay settings screen started in showAlertWindow.
		// handlePermission asks again for whatever is still missing, the overlay included.
		if (requestCode == 112 && handlePermission()) {
			if (AppListHelper.isPackageAccessPermitted(this)) {
				showList();
			}else{
				calledPermission=true;
				try {
					startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
					OverlayService.startFloatingService(this);
					startWatching();
				} catch (Exception e) {}
			}
		}else if(requestCode==12) {
			askablePermission();
			if(!hasWindowPermission){
				showAlertWindow();
			}else{
				// Inside this branch hasWindowPermission is already true, so only the two lists
				// decide.
				if(!(ask.size()>0 || disabled.size()>0 || !hasWindowPermission)) {
					if (AppListHelper.isPackageAccessPermitted(this)) {
						showList();
					}else{
						calledPermission=true;
						try {
							startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
							OverlayService.startFloatingService(this);
							startWatching();
						} catch (Exception e) {}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds one dot per page on each call, grey and size 35, then marks the current page in the
	 * accent colour at size 45. currentPage must be below the page count, or indexing throws.
	 * Example: 7 pages and currentPage 4 enlarge the fifth dot.
	 */
	private void addBottomDots(int currentPage) {
		dots = new TextView[coordinatorLayout.getNumOfPages()];
		DeviceUtils.isLight(this);

		int activeColor = DeviceUtils.fetchAccentColor(this);
		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dots[i].setTextColor(0xFFE2E2E2);
			dotsLayout.addView(dots[i]);
		}
		if (dots.length > 0) {
			dots[currentPage].setTextColor(activeColor);
			dots[currentPage].setTextSize(45);
		}
	}

	/**
	 * Pads the frame by the status-bar height on KitKat and up. It then fills the question spinner
	 * and wires the answer field and the confirm button.
	 */
	private void initSecurity() {
		int heightStatus = LockerLayout.getStatusBarHeight(this);
		if (heightStatus >= 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				findViewById(R.id.frame).setPadding(0, heightStatus, 0, 0);
		}
		Spinner spinner = (Spinner) findViewById(R.id.sp_seq);
		EditText etAnswer = (EditText) findViewById(R.id.et_answer);
		int resource = DeviceUtils.isLight(this) ? R.layout.layout_row_popup_light : R.layout.layout_row_popup;
		spinner.setAdapter(new ArrayAdapter(this, resource, android.R.id.text1, getResources().getStringArray(R.array.pref_questions_list_titles)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a question loads the answer stored for its index. The button is
				// enabled only if that answer is non-empty.
				String text = PreferenceSettings.getUserAnswer(position);
				findViewById(R.id.fab_answer).setEnabled(text != null && !text.isEmpty());
				etAnswer.setText(text);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Stays disabled until an answer is typed or a stored one is loaded.
		findViewById(R.id.fab_answer).setEnabled(false);
		findViewById(R.id.fab_answer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The answer is stored under the chosen question's index.
				PreferenceSettings.saveQuestionIndex(spinner.getSelectedItemPosition());
				PreferenceSettings.saveUserAnswer(etAnswer.getText().toString(), spinner.getSelectedItemPosition());

				askablePermission();
				boolean permissionNeeded=ask.size() > 0 || disabled.size()>0|| (!hasWindowPermission);

				// Below Lollipop there is no permission page, so setup goes straight to the list.
				// On 21 and up it does so only when usage access and every other permission are
				// already granted; otherwise it opens the permission page.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					showList();
				} else if (AppListHelper.isPackageAccessPermitted(WelcomeActivity.this) && !permissionNeeded) {
					showList();
				} else {
                    coordinatorLayout.setCurrentPage(PAGE_INDEX_PERMISSION,true);
				}
			}
		});

		etAnswer.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Any non-empty text enables confirming, whitespace included.
				findViewById(R.id.fab_answer).setEnabled(charSequence.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
}

	/**
	 * Turns the lock on and starts the overlay service, then hides the pager and dots behind the
	 * app-list frame. Several paths call it, and each call repeats these steps.
	 */
	private void showList(){
		PreferenceSettings.saveEnable(this,true);
		OverlayService.startStop(WelcomeActivity.this,true);

		dotsLayout.setVisibility(View.INVISIBLE);
		coordinatorLayout.setVisibility(View.INVISIBLE);
		findViewById(R.id.frame_recomendded).setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the floating service started before opening usage settings, and removes any op
	 * listener still registered.
	 */
	@Override
	protected void onDestroy() {
		OverlayService.stopFloatingService(getApplicationContext());
		if (mOpListener != null)
			((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(mOpListener);
		super.onDestroy();
	}

	/**
	 * Runs after returning from usage-access settings, and also after a runtime permission dialog
	 * closes. The flag is cleared either way, so a refusal leaves the user on the current page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(calledPermission) {
			Log.e("requestPermission",""+AppListHelper.isPackageAccessPermitted(WelcomeActivity.this));
			if (AppListHelper.isPackageAccessPermitted(this)) {
				showList();
			}
			calledPermission=false;
		}
	}

	public void setCheck(TopAppsAdapter adapter,boolean select){
		CheckBox aSwitch = (CheckBox) findViewById(R.id.switch_all);
		// Detaching the listener first keeps this programmatic change from calling adapter.check.
		aSwitch.setOnCheckedChangeListener(null);
		// The reattached listener passes later user toggles on to the adapter.
		aSwitch.setChecked(select);
		aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				adapter.check(isChecked);
			}
		});
	}

	/**
	 * Saves and recreates only when the choice differs from the stored theme, so re-selecting the
	 * same theme does nothing. Recreating reruns onCreate with saved state, which lands on the
	 * theme page.
	 */
	public void changeTheme(boolean useLight) {
		if (useLight != PreferenceSettings.isLight(this)) {
			PreferenceSettings.saveTheme(this,useLight);
			recreate();
		}
	}
	public void setTheme(boolean light){
		// Picks the light or dark welcome style and passes it to the framework setTheme(int).
		setTheme(light?R.style.Welcome_Light:R.style.Welcome);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView so the inflated views take this theme.
		setTheme(PreferenceSettings.isLight(this));
		setContentView(R.layout.activity_welcome);

		coordinatorLayout = (WelcomeCoordinatorLayout) findViewById(R.id.coordinator);


		if(getIntent().hasExtra("help")){
			isForHelpOnly=getIntent().getBooleanExtra("help",false);
		}

		dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);

		initializeListeners();
		initializePages();

		final RadioGroup themeGroup = (RadioGroup) findViewById(R.id.rg_theme);
		// Detached so the initial programmatic check does not call changeTheme.
		themeGroup.setOnCheckedChangeListener(null);
		themeGroup.check(DeviceUtils.isLight(this) ? R.id.rb_light : R.id.rb_dark);
		themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				changeTheme(checkedId == R.id.rb_light);
			}
		});

		// Runs after isForHelpOnly is known, since the colour count depends on it.
		initializeBackgroundTransitions();

		vSkip = findViewById(R.id.skip);
		vNext = findViewById(R.id.next);
		// The app list, passcode and security views exist only in setup mode.
		if(!isForHelpOnly) {

			final CheckBox aSwitch = (CheckBox) findViewById(R.id.switch_all);
			final RecyclerView recyclerApps = (RecyclerView) findViewById(R.id.recyclerApps);
			final TopAppsAdapter adapter = new TopAppsAdapter(this);
			// Span count 1 gives a single-column list.
			recyclerApps.setLayoutManager(new GridLayoutManager(this,1));
			recyclerApps.setAdapter(adapter);
			aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					adapter.check(isChecked);
				}
			});

			findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Without a stored recovery passcode, the click does nothing.
					if (PreferenceSettings.getRecoveryPasscode()!=null) {
						adapter.saveToPreference();
						// setPackage limits the broadcast to this app's own receivers.
						sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", getPackageName()).setPackage(getPackageName()));
						startActivity(new Intent(WelcomeActivity.this,MainActivity.class));
						finish();
					}
				}
			});

			mPasscodeLockLayout=(PasscodeLockLayout)findViewById(R.id.layout_passcode_create);
			TextView tvTitle=(TextView)findViewById(R.id.lin_pass).findViewById(R.id.subtitle);
			mPasscodeLockLayout.setTextView(tvTitle);
			// Success stores lock style 1 and jumps to the question page. Cancel re-enables
			// swiping, which the lock page turned off, and goes back to the alert page.
			mPasscodeLockLayout.setListener(new PasscodeLockLayout.IPasscodeListener() {
				@Override
				public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
					PreferenceSettings.saveLockStyle(1);
					coordinatorLayout.setCurrentPage(PAGE_INDEX_SECURITY, true);
				}

				@Override
				public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {

				}

				@Override
				public void onPasscodeCancel() {
					coordinatorLayout.setScrollingEnabled(true);
					coordinatorLayout.setCurrentPage(PAGE_INDEX_ALERT, true);
				}
			});
			mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);

			View view=findViewById(R.id.btn_setOn_new);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Set first so the next onResume re-checks usage access, even if
						// handlePermission only opened a permission dialog.
						calledPermission=true;
						// On false, handlePermission has already started a request or dialog for
						// what is missing.
						if(handlePermission())
							try {
								Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
								startActivity(intent);
								OverlayService.startFloatingService(WelcomeActivity.this);
								startWatching();
							} catch (Exception e) { }
					}
				});
			}
			initSecurity();
		}
		// In help mode Skip closes the tour. In setup it jumps to the passcode page, hiding both
		// navigation buttons.
		vSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isForHelpOnly){
					WelcomeActivity.this.finish();
				}else {
					vSkip.setVisibility(View.INVISIBLE);
					vNext.setVisibility(View.INVISIBLE);

					coordinatorLayout.setCurrentPage(PAGE_INDEX_LOCK, true);
				}
			}
		});
		vNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Advances one page and stops on the last.
				int current = coordinatorLayout.getPageSelected();
				if (current < coordinatorLayout.getNumOfPages()-1) {
					// move to next screen
					coordinatorLayout.setCurrentPage(current + 1, true);
				}
			}
		});
		// Saved state exists after recreate, as when the theme changes, so setup resumes on the
		// theme page. addBottomDots(2) matches PAGE_INDEX_THEME, and index 2 is valid even with
		// the four help pages.
		if (savedInstanceState != null) {
			addBottomDots(2);
			if (themeAnimator == null)
				themeAnimator = new ThemeAnimator(coordinatorLayout);
			themeAnimator.play();
			coordinatorLayout.setCurrentPage(PAGE_INDEX_THEME, true);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent, such as the one the op listener starts, re-checks usage access and shows
		// the list once it is granted.
		if (AppListHelper.isPackageAccessPermitted(WelcomeActivity.this)) {
			showList();
		}
	}
	/**
	 * Below API 21 there is no usage stats op to watch, so the onResume check is the only way
	 * back. One listener at a time is registered; onDestroy removes the last one.
	 */
	private void startWatching() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		final AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		if (mOpListener != null)
			appOps.stopWatchingMode(mOpListener);
		// Assigned to the field in the same step, so onDestroy and a later call can unregister it.
		appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageName(), mOpListener = new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(String op, String packageName) {
				// Reacts only to the usage-stats op.
				if (packageName == null || op == null || !op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS))
					return;
				// Once this app gains access, it brings the activity back to the front with a new
				// intent and stops watching.
				if (packageName.equals(getPackageName()) && AppListHelper.isPackageAccessPermitted(WelcomeActivity.this)) {
					Intent intent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					appOps.stopWatchingMode(this);
				}
			}
		});
	}

	/**
	 * Help mode adds four pages. Setup adds six below API 21, with no permission page, or seven
	 * from 21 up. Setup draws the first dots at once; help mode gets them on the first page
	 * selection.
	 */
	private void initializePages() {
		if(isForHelpOnly){
			coordinatorLayout.addPage(
					R.layout.welcome_page_intro,
					R.layout.welcome_page_locktype,
					R.layout.welcome_page_theme,
					R.layout.welcome_page_alert);
		}else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				coordinatorLayout.addPage(
						R.layout.welcome_page_intro,
						R.layout.welcome_page_locktype,
						R.layout.welcome_page_theme,
						R.layout.welcome_page_alert,
						R.layout.welcome_page_pin,
						R.layout.welcome_page_question);
			else
				coordinatorLayout.addPage(
						R.layout.welcome_page_intro,
						R.layout.welcome_page_locktype,
						R.layout.welcome_page_theme,
						R.layout.welcome_page_alert,
						R.layout.welcome_page_pin,
						R.layout.welcome_page_question,
						R.layout.welcome_page_permission);
			addBottomDots(PAGE_INDEX_START);
		}
	}

	private void initializeListeners() {
		coordinatorLayout.setOnPageScrollListener(new WelcomeCoordinatorLayout.OnPageScrollListener() {
			@Override
			public void onScrollPage(View v, float progress, float maximum) {
				// The duration is set to the scroll maximum, so play time counts in scroll units
				// across all colours. Example: seven colours give six equal segments; with a
				// maximum of 6000, progress 1000 shows the second colour exactly.
				if (!animationReady) {
					animationReady = true;
					backgroundAnimator.setDuration((long) maximum);
				}
				backgroundAnimator.setCurrentPlayTime((long) progress);
			}

			@Override
			public void onPageSelected(View v, int position) {
				// Dots are rebuilt on every selection, in help mode too.
				addBottomDots(position);

				// Each animator is created and played only the first time its page is selected.
				switch (position) {
					case PAGE_INDEX_START:
						if (introAnimator == null) {
							introAnimator = new IntroAnimator(coordinatorLayout);
							introAnimator.play();
						}
						break;

					case PAGE_INDEX_THEME:

						if (themeAnimator == null) {
							themeAnimator = new ThemeAnimator(coordinatorLayout);
							themeAnimator.play();
						}
						break;

					case PAGE_INDEX_INTRO:
						if (lockTypeAnimator == null) {
							lockTypeAnimator = new LockTypeAnimator(coordinatorLayout);
							lockTypeAnimator.play();
						}
						break;
					case PAGE_INDEX_ALERT:
						if (alertAnimator == null) {
							alertAnimator = new AlertAnimator(coordinatorLayout);
							alertAnimator.play();
						}
						break;
					case PAGE_INDEX_LOCK:
						// Swiping is locked so the user must finish or cancel the passcode. Create
						// mode restarts only while no recovery passcode is stored.
						coordinatorLayout.setScrollingEnabled(false);
						vSkip.setVisibility(View.INVISIBLE);
						vNext.setVisibility(View.INVISIBLE);
						if(mPasscodeLockLayout!=null && PreferenceSettings.getRecoveryPasscode()==null)
							mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * One colour per page: four in help mode, six or seven in setup, matching initializePages.
	 * page3 appears twice, so the third to fourth segment holds one flat colour.
	 */
	private void initializeBackgroundTransitions() {
		int valueStart0 = DeviceUtils.getColor(this, R.attr.page1);
		int valueEnd0 = DeviceUtils.getColor(this, R.attr.page2);
		int valueStart1 = DeviceUtils.getColor(this, R.attr.page3);
		int valueEnd1 = DeviceUtils.getColor(this, R.attr.page3);

		if(isForHelpOnly){
			backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
					valueStart0,
					valueEnd0,
					valueStart1,
					valueEnd1);
		}else {
			int valueEnd2 = DeviceUtils.getColor(this, R.attr.page4);
			int valueEnd3 = DeviceUtils.getColor(this, R.attr.page5);

			int valueEnd4 =DeviceUtils.getColor(this, R.attr.page6);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
						valueStart0,
						valueEnd0,
						valueStart1,
						valueEnd1,
						valueEnd2,
						valueEnd3);
			else
				backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
						valueStart0,
						valueEnd0,
						valueStart1,
						valueEnd1,
						valueEnd2,
						valueEnd3,
						valueEnd4);
		}

		backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				// ArgbEvaluator yields a boxed ARGB Integer, unboxed by the cast.
				coordinatorLayout.setBackgroundColor((int) animator.getAnimatedValue());
			}
		});
	}
}
