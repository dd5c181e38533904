/*
 * Base for the app's activities: before any layout is inflated it picks a light or dark theme by
 * the concrete subclass, and for the activity's lifetime it listens for the app's kill-all
 * broadcast so every open screen can be closed at once. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package incredible.apps.applock.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import incredible.apps.applock.R;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class BaseActivity extends AppCompatActivity {

    public void changeTheme(boolean light) {
        // Checks run in order and the first matching subclass wins; any other activity gets the
        // app theme.
        if (this instanceof SettingsActivity)
            setTheme(light ? R.style.SettingsTheme_Light : R.style.SettingsTheme);
        else if (this instanceof SetLockActivity)
            setTheme(light ? R.style.LockTheme_Light : R.style.LockTheme);
        else if (this instanceof ThemesActivity || this instanceof ThemeDetailActivity || this instanceof IntrudersActivity)
            setTheme(light ? R.style.Themes_Light : R.style.Themes);
        else
            setTheme(light ? R.style.AppTheme_Light : R.style.AppTheme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before the subclass calls setContentView, so the
        // inflated views pick up the chosen theme.
        changeTheme(PreferenceSettings.isLight(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction("incredible.applock.kill_all");
        // Every subclass finishes when this app broadcasts "incredible.applock.kill_all".
        DeviceUtils.registerOwnReceiver(this, mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

}
