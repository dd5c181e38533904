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

    /**
     * Chooses the light or dark style by activity family. It must run before setContentView to
     * take effect.
     */
    public void changeTheme(boolean bool) {
        if (this instanceof SettingsActivity)
            setTheme(bool ? R.style.SettingsTheme_Light : R.style.SettingsTheme);
        else if (this instanceof SetLockActivity)
            setTheme(bool ? R.style.LockTheme_Light : R.style.LockTheme);
        else if (this instanceof ThemesActivity || this instanceof ThemeDetailActivity || this instanceof IntrudersActivity)
            setTheme(bool ? R.style.Themes_Light : R.style.Themes);
        else
            setTheme(bool ? R.style.AppTheme_Light : R.style.AppTheme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before subclasses set their content, so their views get
        // this theme.
        changeTheme(PreferenceSettings.isLight(this));
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("incredible.applock.kill_all");
        // Every subclass finishes when this app broadcasts "incredible.applock.kill_all".
        DeviceUtils.registerOwnReceiver(this, mReceiver, mFilter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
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
