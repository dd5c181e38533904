/*
 * Drives the main screen of an app locker. It builds a four-tab bottom bar in which the first tab
 * keeps the user on a searchable app list and the other three open child activities for a result.
 * When the screen is created it shows at most a short chain of one-time prompts. It also tracks
 * usage-access permission: while the lock is enabled and access is missing, a bottom sheet offers
 * to turn the lock off or open usage-access settings. The calledPermission flag, an AppOpsManager
 * listener and status broadcasts carry that choice through onResume and onResult.
 */
package incredible.apps.applock.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.receiver.LockDisabledReceiver;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.adapter.AllAppsAdapter;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.AppRater;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class MainActivity extends BaseBillingActivity {
    private AppRater appRater;
    /**
     * When this receiver gets a broadcast, it closes every activity in this task's affinity, not
     * just this one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityCompat.finishAffinity(MainActivity.this);
        }
    };
    private AHBottomNavigation navigation;
    /**
     * Theme flag captured at creation. onResult compares it with the stored preference after the
     * settings screen returns, to decide whether to recreate.
     */
    boolean light;
    private AllAppsAdapter mAdapter;
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Set when the sheet's open-settings button is tapped. onResume reads it and always resets it,
     * so it only affects the first resume after the tap.
     */
    private boolean calledPermission = false;
    /**
     * Non-null once startWatching has registered it. It guards against registering twice and is
     * the handle onDestroy uses to unregister.
     */
    private AppOpsManager.OnOpChangedListener mOpListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any PreferenceSettings read below, such as isEnable in invalidateIcon
        // and in the tab listener.
        PreferenceSettings.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appRater = new AppRater(this);
        navigation = (AHBottomNavigation) findViewById(R.id.navigation);
        light = DeviceUtils.isLight(this);
        // Only the app-lock item gets an accent colour; the other three use the unselected colour.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.title_applock, R.drawable.ic_applock_nav, light ? R.color.colorAccentLight : R.color.colorAccent);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.title_theme, R.drawable.ic_theme_nav, R.color.colorUnselected);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.title_settings, R.drawable.ic_settings, R.color.colorUnselected);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.title_intruders, R.drawable.ic_intruder_nav, R.color.colorUnselected);


        navigation.setUseElevation(false);

        navigation.addItem(item1);
        navigation.addItem(item2);
        navigation.addItem(item3);
        navigation.addItem(item4);

        if (light) {
            navigation.setColoredModeColors(Color.parseColor("#FF1976D2"), Color.parseColor("#FF898989"));
            navigation.setDefaultBackgroundColor(Color.parseColor("#FFFFFFFF"));
            navigation.setSelectedBackgroundVisible(true);
            navigation.setAccentColor(Color.parseColor("#FF1976D2"));
            navigation.setInactiveColor(Color.parseColor("#FF898989"));
        } else {
            navigation.setDefaultBackgroundColor(Color.parseColor("#ff0b101c"));
            navigation.setSelectedBackgroundVisible(true);
            navigation.setAccentColor(Color.parseColor("#FFFFF857"));
            navigation.setInactiveColor(Color.parseColor("#FF898989"));
        }
        // Returning false for tabs 1 to 3 leaves the app-lock tab selected while the child
        // activity opens with request code 2, 3 or 4. Only code 3 gets a dedicated branch in
        // onResult.
        navigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        // Tapping the app-lock tab shows a snackbar only when the lock is
                        // disabled.
                        if (!PreferenceSettings.isEnable())
                            showMessage(R.string.applock_disabled);
                        break;
                    case 1:
                        startActivityForResult(new Intent(MainActivity.this, ThemesActivity.class), 2);
                        return false;
                    case 2:
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 3);
                        return false;
                    case 3:
                        startActivityForResult(new Intent(MainActivity.this, IntrudersActivity.class), 4);
                        return false;
                }
                return true;
            }
        });
        navigation.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
            @Override
            public void onPositionChange(int y) {

            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerApps);

        mAdapter = new AllAppsAdapter(this);
        // A grid with a span of 1 lays the apps out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(mAdapter);
        // Overrides the accent set above with red when the lock is disabled.
        invalidateIcon();
        // True only when a fingerprint permission request was just launched. It is checked at the
        // end so the buy dialog is not stacked on that request.
        boolean permission = permission();
        initPayment();
        Reprint.initialize(this);
        fingerPrintChecked();
        // While the usage-access sheet is due, no other prompt is shown here. Otherwise the device
        // check runs first. If it shows nothing, the change log, the rating prompt or an ad can
        // each end the chain. The premium dialog can still follow when the device check did show
        // something.
        if (isShowAlert()) return;
        DeviceUtils deviceUtils = new DeviceUtils();
        if (!deviceUtils.ifHuaweiAlert(this)) {
            if (isUpdate()) {
                showUpdated();
                return;
            }
            // The rating prompt is evaluated first. An ad is tried only when the launching intent
            // carries the show_ads extra and no rating prompt was shown.
            if (appRater.shouldShowRate() || (getIntent().hasExtra("show_ads") && mAdHelper.showAdOrSkip())) {
                return;
            }
        }
        if (!permission && appRater.canShowPremium()) {
            showBuyDialog(true);
        }

    }

    /**
     * One-time step: the first time fingerprint hardware with an enrolled print is found,
     * fingerprint unlock is switched on. The finger flag is then cleared so a later user choice is
     * never overwritten.
     */
    private void fingerPrintChecked() {
        if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
            SharedPreferences sharedPreferences = getSharedPreferences("update", MODE_PRIVATE);
            if (sharedPreferences.getBoolean("finger", true)) {
                PreferenceSettings.saveFinger(true);
                sharedPreferences.edit().putBoolean("finger", false).apply();
            }

        }
    }

    /**
     * Defaults to true, so a fresh install also sees the change log once.
     */
    private boolean isUpdate() {
        SharedPreferences sharedPreferences = getSharedPreferences("update", MODE_PRIVATE);
        return sharedPreferences.getBoolean("version_27", true);
    }

    /**
     * Rendered through Html.fromHtml; the numeric entities become bullet characters.
     */
    static String updateMessage = "&#8226;<b>New Feature -</b> Light Mode Added<br/>\n" +
            "&#8226; <b>Bug Fixes -</b> Fix minor bugs for some devices.<br/>\n" +
            "&#8226; <b>Improvements -</b> More powerful &amp; Secure AppLock <br/>";

    private void showUpdated() {
        // The flag is cleared before the dialog appears, so the log shows once even if the dialog
        // is lost without the button being pressed.
        getSharedPreferences("update", MODE_PRIVATE).edit().putBoolean("version_27", false).apply();
        new AlertDialog.Builder(this, light ? R.style.AppTheme_Light_DialogTitle : R.style.AppTheme_DialogTitle)
                .setTitle("Update Change Log:1.7.3")
                .setMessage(Html.fromHtml(updateMessage))
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    @Override
    protected void onPremiumPurchased() {
        super.onPremiumPurchased();
        // Rebuilds the menu so onPrepareOptionsMenu can hide the premium item.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Also closes the activities that share this task's affinity.
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Returns true only when it actually launches a runtime request. That happens on API 23 and
     * up, with fingerprint hardware and enrolled prints, when the permission is not yet granted.
     * In every other case it returns false, including when the permission is already held.
     */
    private boolean permission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        boolean enroll = FingerprintManagerCompat.from(this).isHardwareDetected()
                && FingerprintManagerCompat.from(this).hasEnrolledFingerprints();
        if (!enroll) return false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 11 is handled in onResult by re-checking the permission and storing the
            // outcome.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 11);
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The rater may consume the back press, for example to show its own prompt; then the
        // activity stays open.
        if (appRater.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void initiCompleted() {
        super.initiCompleted();
        // Re-runs onPrepareOptionsMenu so the premium item reflects the state reported by the base
        // class.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void showMessage(int message) {
        Snackbar.make(findViewById(R.id.recyclerApps), message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Always logs a lock_app_toggle event with the app name and Locked/Unlocked state. The
     * snackbar is skipped while the usage-access alert condition holds.
     */
    public void showMessage(String appName, boolean islocked) {
        Bundle bundle = new Bundle();
        bundle.putString("name", appName);
        bundle.putString("state", islocked ? "Locked" : "Unlocked");
        logEvent("lock_app_toggle", bundle);
        if (isShowAlert()) return;
        Snackbar.make(findViewById(R.id.recyclerApps), islocked ? getString(R.string.app_locked, appName) : getString(R.string.app_unlocked, appName), Snackbar.LENGTH_LONG).show();

    }

    private void invalidateIcon() {
        navigation.setAccentColor(PreferenceSettings.isEnable() ? DeviceUtils.fetchAccentColor(this) : Color.RED);
    }

    private void invalidateIntruderIcon() {
        int count = PreferenceSettings.getNewIntruderCount();
        // The badge goes on tab index 3; an empty string clears it, so zero new intruders shows no
        // badge.
        navigation.setNotification(count > 0 ? "" + count : "", 3);
    }

    @Override
    public void onDestroy() {
        // Stops the overlay service, drops cached icons and unregisters the app-ops listener if
        // startWatching ever registered one.
        OverlayService.stopFloatingService(getApplicationContext());
        AppIconLoader.getInstance().clearCache();
        if (mOpListener != null)
            ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).stopWatchingMode(mOpListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_premium) {
            showBuyDialog(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_premium);
        if (item != null) {
            // Hidden once premium is owned. Returns true only when the item exists; otherwise the
            // base class decides.
            item.setVisible(!PreferenceSettings.isPremium());
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        if (item != null) {
            SearchView view = (SearchView) MenuItemCompat.getActionView(item);
            // Keeps the keyboard from switching to full-screen extract editing, for example in
            // landscape.
            view.setImeOptions(view.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Filters the app list on every keystroke. Submit returns false so the
                    // SearchView keeps its default handling.
                    mAdapter.getFilter().filter(s);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Called from each onResume that does not directly follow the open-settings tap. The icon is
     * refreshed on every version; the broadcast and sheet happen only on Lollipop and later.
     */
    private void showErrorSnack() {
        invalidateIcon();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", AppListHelper.isPackageAccessPermitted(MainActivity.this)));
        // Repeated resumes while the sheet is already up do not stack a second sheet.
        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) return;
        // Nothing is shown when the lock is off or usage access is already granted.
        if (!isShowAlert()) return;


        // Reads the theme fresh instead of using the light field.
        mBottomSheetDialog = new BottomSheetDialog(this, DeviceUtils.isLight(this) ? R.style.AppTheme_Light_BSDialog : R.style.AppTheme_BSDialog);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_alert_permission, null);
        view.findViewById(R.id.turn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the lock is off, isShowAlert is false, so the dismiss listener posts no
                // notification.
                PreferenceSettings.saveEnable(MainActivity.this, false);
                invalidateIcon();
                mBottomSheetDialog.dismiss();
            }
        });
        view.findViewById(R.id.open_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calledPermission = true;
                // The first tap registers the app-ops listener; onDestroy removes it.
                startWatching();
                try {
                    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    startActivity(intent);
                    OverlayService.startFloatingService(MainActivity.this);
                } catch (Exception e) {
                    // Settings did not open: resume and dismiss act as before the tap.
                    calledPermission = false;
                    e.printStackTrace();
                }
            }
        });
        mBottomSheetDialog.setContentView(view);
        // If the sheet is dismissed without the open-settings tap, for example by back or an
        // outside touch, a notification is posted while the alert condition still holds.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When settings did open, calledPermission is true and no notification is posted.
                if (!calledPermission && isShowAlert()) {
                    LockDisabledReceiver.showNotification(MainActivity.this);
                }
            }
        });
        mBottomSheetDialog.show();
    }

    private boolean isShowAlert() {
        // True only when the lock is enabled and usage access is not granted.
        return PreferenceSettings.isEnable() && !AppListHelper.isPackageAccessPermitted(MainActivity.this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startWatching() {
        // Registers at most once per activity instance; later taps reuse the same listener.
        if (mOpListener != null) return;
        ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                getPackageName(), mOpListener = new AppOpsManager.OnOpChangedListener() {
            @Override
            public void onOpChanged(String op, String packageName) {
                // Ignores other ops and other packages. The status is re-read rather than inferred
                // from the callback.
                if (packageName != null && op != null && op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)) {
                    if (packageName.equals(getPackageName()))
                        sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", AppListHelper.isPackageAccessPermitted(MainActivity.this)));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateIntruderIcon();
        // Returning from the settings tap: if access is now granted, a true status is broadcast
        // and the sheet closes. If it is still missing, nothing is shown this time; the next
        // resume calls showErrorSnack again because the flag is reset below.
        if (calledPermission) {
            if (AppListHelper.isPackageAccessPermitted(MainActivity.this)) {
                sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", true));
                if (mBottomSheetDialog != null)
                    mBottomSheetDialog.dismiss();
            }
        } else {
            showErrorSnack();
        }
        calledPermission = false;
        if (mAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Runs on every resume with false; onResult passes true for request code 12.
            mAdapter.onResult(false);
        }
    }

    @Override
    protected void onResult(int request, int result, Intent data) {
        // Request 3 is the settings screen. A theme change there rebuilds the activity so the
        // bottom bar colours match the new theme. Without a theme change, the code falls through
        // to the final branch.
        if (3 == request && light != PreferenceSettings.isLight(this)) {
            recreate();
        } else if (12 == request) {
            if (mAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mAdapter.onResult(true);
        } else if (11 == request && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Stores whether fingerprint permission is now held, so a denial turns fingerprint
            // unlock off.
            boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED;
            PreferenceSettings.saveFinger(granted);
        } else if (mAdHelper != null) mAdHelper.showAdOnTime();
    }
}
