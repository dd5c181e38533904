/*
 * Displays the stored intruder entries from IntruderAdapter in a grid whose column count depends
 * on screen size and orientation, with a delete-all action. The layout manager is built in
 * onCreate and rebuilt when a configuration change is delivered to the activity. A private
 * AdHelper is created after the layout is set and receives the activity's pause, resume and
 * destroy calls. Opening the screen resets the new-intruder preference to false.
 */
package incredible.apps.applock.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.ui.adapter.IntruderAdapter;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IntrudersActivity extends BaseActivity {

    private IntruderAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private AdHelper mAdHelper;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }

    /**
     * Delete is shown only while the adapter has entries, so it disappears after everything is
     * cleared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemCount = mAdapter.getCount();
        MenuItem item = menu.findItem(R.id.menu_delete);
        if (item != null) {
            item.setVisible(itemCount > 0);
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_delete) {

            new AlertDialog.Builder(this, DeviceUtils.isLight(this) ? R.style.AppTheme_Light_Dialog : R.style.AppTheme_Dialog)
                    .setMessage(R.string.delete_intruders)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button clears the entries; "no" just closes the
                            // dialog.
                            mAdapter.clearAll();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, null)
                    .create()
                    .show();

            return true;
        } else if (id == android.R.id.home) {
            // Closes the screen with any shared-element transition reversed, instead of navigating
            // to a parent.
            ActivityCompat.finishAfterTransition(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count is recomputed from the new orientation, and a new layout manager is set
        // because the span lookup captures that count.
        final int columns = getColumnSize(this, newConfig.orientation);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 2 takes a single cell, all others span the full row
                return mAdapter.getItemViewType(position) != 2 ? columns : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruders);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.recyclerIntruders);
        mAdapter = new IntruderAdapter(this);
        final int columns = getColumnSize(this, getResources().getConfiguration().orientation);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 2 columns, an item of type 2 fills one cell and any other item spans both.
                return mAdapter.getItemViewType(position) != 2 ? columns : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Created after setContentView because AdHelper looks up the ad views in the inflated
        // layout.
        mAdHelper = new AdHelper(this);

        PreferenceSettings.saveNewIntruder(false);

    }

    @Override
    protected void onPause() {
        mAdHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        mAdHelper.onDestroy();
        super.onDestroy();
    }

    public static String getDateByTime(long millisTime) {
        // Locale.ENGLISH keeps day and month names in English whatever the device language; hours
        // use a 12-hour clock with an AM/PM marker.
        return new SimpleDateFormat("EEE,dd MMM yyyy hh:mm a", Locale.ENGLISH).format(millisTime);
    }

    public static String getTimeByMillis(long mTime) {
        // The pattern starts with a space, so the result is always prefixed by one.
        return new SimpleDateFormat(" hh:mm a", Locale.ENGLISH).format(mTime);
    }

    private static int getColumnSize(Context context, int orientation) {
        // Large and extra-large screens count as tablets: 3 columns in landscape, 2 in portrait.
        // Other screens get 2 and 1.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) return orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

}
