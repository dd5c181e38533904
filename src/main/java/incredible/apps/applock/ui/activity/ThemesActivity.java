/*
 * Initialises the local theme records, the applied-theme helper and billing, then starts the
 * catalogue load with itself as listener. Each result callback moves to the main thread and
 * returns early once the activity is finishing. Success hides the progress view and builds the
 * tabbed pager; failure shows a message in tv_empty instead.
 */
package incredible.apps.applock.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LocalThemeManager;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.fragment.ThemeFragment;

/**
 * The theme store: loads the catalogue, then shows one ThemeFragment tab per ThemeManager.getThemes
 * position (categories, all, featured, top, installed).
 */
public class ThemesActivity extends BaseBillingActivity implements ThemeManager.ILoadThemeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LocalThemeManager.getInstance().init();
        LockThemeUtils.getInstance().init(this);
        initPayment();
        ThemeManager.getInstance().startLoad(this, this);
    }

    /** Retrofit answers on the main thread on a device, on its own thread elsewhere. */
    @Override
    public void onThemeLoaded() {
        // runOnUiThread runs at once when already on the main thread and otherwise posts to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showThemes();
            }
        });
    }

    private void showThemes() {
        // The load can finish after the user has left; a finishing activity skips touching its
        // views.
        if (isFinishing()) return;
        findViewById(R.id.progress_load).setVisibility(View.GONE);
        final String[] titles = getResources().getStringArray(R.array.theme_tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit equal to the tab count keeps every tab's fragment alive, so with five titles no
        // tab is destroyed while swiping.
        pager.setOffscreenPageLimit(titles.length);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // a position, and it keeps the fragments it creates.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position is the tab index, so the theme_tabs array must list its titles in the
                // order ThemeFragment.getInstance expects.
                return ThemeFragment.getInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public void onThemeError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError();
            }
        });
    }

    private void showError() {
        if (isFinishing()) return;
        findViewById(R.id.progress_load).setVisibility(View.GONE);
        // The empty-state text view doubles as the error message.
        TextView error = (TextView) findViewById(R.id.tv_empty);
        error.setText(R.string.theme_load_error);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
    }
}
