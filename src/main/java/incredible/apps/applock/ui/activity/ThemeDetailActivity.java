/*
 * Shows one theme, passed as a serialized ThemeBean extra, and keeps a single action button in
 * step with it. The receiver is registered in onCreate and unregistered in onDestroy, and it
 * updates the bean's downloading, installed and path fields from ThemeManager's local broadcasts.
 * invalidate then derives the button text, whether the button is enabled and whether the delete
 * item is visible, and onAction acts in the same order of checks. Id -1 is treated as the default
 * theme: it counts as installed, cannot be deleted and is applied by passing nulls to changeTheme.
 */
package incredible.apps.applock.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeDownloader;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.util.DeviceUtils;

/**
 * One theme of the store: Buy (a pro theme not owned), Download, Apply, and Delete from the menu.
 */
public class ThemeDetailActivity extends BaseBillingActivity {
    private ThemeBean bean;
    private Button button;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An applied broadcast passes for any theme, since applying another theme changes this
            // screen's state. The other three actions must carry this theme's id, and a missing
            // extra reads as -2.
            if (!ThemeManager.ACTION_THEME_APPLIED.equals(action)
                    && intent.getLongExtra(ThemeManager.EXTRA_THEMEID, -2) != bean.getId()) return;
            if (ThemeManager.ACTION_THEME_STARTED.equals(action)) {
                bean.setDownloading(true);
            } else if (ThemeManager.ACTION_THEME_COMPLETED.equals(action)) {
                bean.setDownloading(false);
                bean.setInstalled(true);
                bean.setLocalPath(intent.getStringExtra(ThemeManager.EXTRA_THEME_PATH));
            } else if (ThemeManager.ACTION_THEME_ERROR.equals(action)) {
                bean.setDownloading(false);
                Toast.makeText(ThemeDetailActivity.this, R.string.theme_download_failed, Toast.LENGTH_SHORT).show();
            }
            // An applied broadcast changes no field and only reaches this refresh.
            invalidate();
        }
    };

    public static boolean isApplied(ThemeBean theme) {
        if (theme.getId() == -1) return LockThemeUtils.getInstance().isDefaultTheme();
        // A downloaded theme is applied when LockThemeUtils' current name equals its id as text,
        // for example id 42 and name "42".
        return theme.isInstalled() && String.valueOf(theme.getId()).equals(LockThemeUtils.getInstance().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bean = (ThemeBean) getIntent().getSerializableExtra(ThemeManager.EXTRA_THEME);
        setContentView(R.layout.activity_theme_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(bean.getName());
        Glide.with(this).load(bean.getThumbUrl()).placeholder(DeviceUtils.getDrawableThumb(this))
                .into((ImageView) findViewById(R.id.image_thumb));
        button = (Button) findViewById(R.id.btn_action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ThemeManager.ACTION_THEME_STARTED);
        filter.addAction(ThemeManager.ACTION_THEME_COMPLETED);
        filter.addAction(ThemeManager.ACTION_THEME_ERROR);
        filter.addAction(ThemeManager.ACTION_THEME_APPLIED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        initPayment();
        // Sets the first button state before any broadcast arrives.
        invalidate();
    }

    private boolean isLocked() {
        return bean.isPro() && !ThemeManager.getInstance().isProductPurchaged(bean.getProductKey());
    }

    private void invalidate() {
        int text;
        // Order matters. An installed theme shows Apply before purchase is checked, and Buy is
        // chosen before the downloading state: a pro theme that is neither owned nor installed
        // shows Buy, and once owned it shows Download.
        if (isApplied(bean)) text = R.string.theme_applied;
        else if (bean.getId() == -1 || bean.isInstalled()) text = R.string.theme_apply;
        else if (isLocked()) text = R.string.theme_buy;
        else if (bean.isDownloading()) text = R.string.theme_downloading;
        else text = R.string.theme_download;
        button.setText(text);
        // Disabled while applied or downloading, so a second tap cannot reapply the theme or start
        // a parallel download.
        button.setEnabled(text != R.string.theme_applied && text != R.string.theme_downloading);
        // Rebuilds the menu so the delete item follows the installed flag.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void onAction() {
        if (bean.getId() == -1) {
            LockThemeUtils.getInstance().changeTheme(this, null, null);
        } else if (bean.isInstalled()) {
            LockThemeUtils.getInstance().changeTheme(this, String.valueOf(bean.getId()), bean.getLocalPath());
        } else if (isLocked()) {
            onPurchaseTheme(bean);
        } else {
            ThemeDownloader.download(this, bean);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_delete);
        // Only a downloaded theme other than the default can be deleted.
        if (item != null) item.setVisible(bean.getId() != -1 && bean.isInstalled());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Read before deleting, because isApplied depends on the installed state that deleting
            // may clear; the default theme is then applied in its place.
            boolean applied = isApplied(bean);
            ThemeManager.getInstance().deleteTheme(this, bean);
            if (applied) LockThemeUtils.getInstance().changeTheme(this, null, null);
            invalidate();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
        // Must match the registration in onCreate, or the broadcast manager keeps a reference to
        // this finished activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
