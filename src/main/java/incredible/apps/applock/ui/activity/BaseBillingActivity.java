/*
 * Adds ads, Firebase analytics and in-app purchases to BaseActivity. setContentView(int) creates
 * the AdHelper and the analytics instance, so subclasses must call it before logging or buying.
 * initPayment connects to the billing service, loads owned SKUs into ThemeManager and the premium
 * flag, then calls initiCompleted to show or hide the ad area. Purchase flows log an "initialized"
 * event, buy through IABillingPurchase and log the outcome.
 */
package incredible.apps.applock.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.iab.IABillingPurchase;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.List;

public abstract class BaseBillingActivity extends BaseActivity {
    protected AdHelper mAdHelper;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void setContentView(int layoutResID) {
        // The AdHelper is built here, after inflation, because its constructor looks up the ad
        // views in this layout.
        super.setContentView(layoutResID);
        mAdHelper = new AdHelper(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    protected IABillingPurchase mBillingPurchase;

    /**
     * Receives every activity result that billing did not consume.
     */
    protected abstract void onResult(int requestCode, int resultCode, Intent data);

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets first claim on results; a result it handles never reaches super or
        // onResult.
        if (mBillingPurchase != null && mBillingPurchase.handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
        onResult(requestCode, resultCode, data);
    }

    /**
     * Without a billing connection only the "initialized" event is logged and nothing is bought.
     */
    public void onPurchaseTheme(final ThemeBean themeBean) {

        Bundle params = new Bundle();
        params.putString("state", "initialized");
        params.putString("key_id", themeBean.getProductKey());
        params.putString("name", themeBean.getName());
        params.putString("premium", PreferenceSettings.isPremium() ? "PREMIUM" : "NOT PREMIUM");

        mFirebaseAnalytics.logEvent("purchase_item", params);

        if (mBillingPurchase != null) {
            mBillingPurchase.onBuyTheme(themeBean.getProductKey(), new IABillingPurchase.IABPurchaseThemeListener() {
                @Override
                public void onUpdate(boolean bought) {
                    if (bought) {
                        // Records the SKU as owned and sends a local broadcast so other screens
                        // can refresh the theme's state.
                        ThemeManager.getInstance().addOwnSkus(themeBean.getProductKey());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("DOWNLOAD_APPLIED"));
                    }

                    Bundle params = new Bundle();
                    params.putString("state", bought ? "purchased" : "Not purchased");
                    params.putString("key_id", themeBean.getProductKey());
                    params.putString("name", themeBean.getName());
                    params.putString("premium", PreferenceSettings.isPremium() ? "PREMIUM" : "NOT PREMIUM");

                    mFirebaseAnalytics.logEvent("purchase_item", params);
                }
            });
        }
    }

    public void logEvent(String id, Bundle params) {
        mFirebaseAnalytics.logEvent(id, params);
    }

    /**
     * Same flow as onPurchaseTheme but for the premium SKU; the outcome event carries no "premium"
     * field.
     */
    public void onBuyPremium(final String sku) {

        Bundle params = new Bundle();
        params.putString("key_id", sku);
        params.putString("state", "initialized");
        params.putString("name", "Premium_ADFREE");
        params.putString("premium", PreferenceSettings.isPremium() ? "PREMIUM" : "NOT PREMIUM");

        logEvent("purchase_item", params);

        if (mBillingPurchase != null)
            mBillingPurchase.onBuyTheme(sku, new IABillingPurchase.IABPurchaseThemeListener() {
                @Override
                public void onUpdate(boolean bought) {
                    if (bought) {
                        ThemeManager.getInstance().addOwnSkus(sku);
                        // Hook for subclasses; the base version does nothing.
                        onPremiumPurchased();
                    }

                    Bundle params = new Bundle();
                    params.putString("key_id", sku);
                    params.putString("state", bought ? "purchased" : "Not purchased");
                    params.putString("name", "Premium_ADFREE");

                    logEvent("purchase_item", params);

                }
            });
    }

    protected void onPremiumPurchased() {

    }

    @Override
    public void onDestroy() {
        if (mAdHelper != null) mAdHelper.onDestroy();
        if (mBillingPurchase != null) mBillingPurchase.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdHelper != null) mAdHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdHelper != null) mAdHelper.onResume();
    }

    /**
     * When the billing service is unavailable, the ad area is set up at once from the stored
     * premium flag.
     */
    protected final void initPayment() {

        if (!IABillingPurchase.isIabServiceAvailable(this)) {
            initiCompleted();
            return;
        }
        mBillingPurchase = new IABillingPurchase(new IABillingPurchase.IABListener() {
            @Override
            public Activity getActivity() {
                return BaseBillingActivity.this;
            }

            @Override
            public void onUpdate(List<String> ownedSkus) {
                ThemeManager.getInstance().setOwnSkus(ownedSkus);
                // Premium is derived only from whether "premium_adfree" is among the owned SKUs,
                // so it is also switched off when the list lacks it.
                PreferenceSettings.setPremium(ownedSkus.contains("premium_adfree"));
                initiCompleted();
            }

            @Override
            public void setWaitScreen(boolean waitScreen) {
                if (findViewById(R.id.progressbar) != null)
                    findViewById(R.id.progressbar).setVisibility(waitScreen ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onInitializedError() {
                if (findViewById(R.id.progressbar) != null)
                    findViewById(R.id.progressbar).setVisibility(View.GONE);
                // On billing errors the ad area is still set up from the stored flag.
                initiCompleted();
            }
        });
    }

    protected void initiCompleted() {
        FrameLayout viewById = (FrameLayout) findViewById(R.id.layout_ad);
        if (viewById != null) {
            // Shown first and hidden again for premium users or when offline, so it ends visible
            // only for non-premium users with a network.
            viewById.setVisibility(View.VISIBLE);
            if (PreferenceSettings.isPremium() || !IncAppLockApp.isNetworkAvailable(this))
                viewById.setVisibility(View.GONE);
        }
    }

    public void showBuyDialog(boolean b) {
        final String price = PreferenceSettings.getPremiumPrice();
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, DeviceUtils.isLight(this) ? R.style.AppTheme_Light_Dialog : R.style.AppTheme_Dialog);
        builder1.setTitle(R.string.premium_title);
        // An empty stored price gives a plain buy label; otherwise the price is appended to the
        // "buy at" label.
        builder1.setMessage(R.string.premium_desc)
                .setPositiveButton(price.isEmpty() ? getString(R.string.btn_buy) : getString(R.string.btn_buyat) + price, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBuyPremium("premium_adfree");
                    }
                })
                .setNegativeButton(R.string.btn_later, null);
        // The "never" button is offered only when b is true; it stores no_buy_dialog in the
        // "review" preferences.
        if (b)
            builder1.setNeutralButton(R.string.btn_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getSharedPreferences("review", Context.MODE_PRIVATE).edit().putBoolean("no_buy_dialog", true).apply();
                }
            });
        AlertDialog alert = builder1.create();
        alert.show();
    }
}
