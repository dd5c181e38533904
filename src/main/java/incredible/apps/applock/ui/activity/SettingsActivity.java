/*
 * Initialises PreferenceSettings with the application context and builds the toolbar with an Up
 * arrow. It adds SettingsFragment to settings_container only on first creation, and Up leaves
 * through finishAfterTransition.
 */
package incredible.apps.applock.ui.activity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.fragment.SettingsFragment;
import incredible.apps.applock.util.PreferenceSettings;

/**
 * Hosts SettingsFragment under a toolbar. The fragment's own requests return to it directly.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the fragment transaction is committed, so the settings are initialised by
        // the time the fragment is created.
        PreferenceSettings.init(getApplicationContext());
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreate (light theme switch) the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Plays a return transition on API 21 and above; on older systems it finishes at once.
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
