/*
 * Shows AppLovin banner and interstitial ads for an activity unless the user is premium. The
 * constructor binds the banner to the activity's layout, requests the first interstitial and
 * schedules a timed interstitial through the handler. Activities forward onResume, onPause and
 * onDestroy so the timer is re-armed or cancelled with their lifecycle. Interstitials show only
 * once an ad has been loaded into currentAd, and the static lastAdTime spaces them across all
 * activities. init must run once at application start, before any AdHelper is built.
 */
package incredible.apps.applock.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.PreferenceSettings;

public class AdHelper {
    static final long AD_INTERVAL = 1000 * 30; //30s
    static final long RESUME_AD_INTERVAL = 1000 * 90; //90s
    /**
     * This is static, so the gap between interstitials is shared by every AdHelper and activity.
     * It starts at class load, so the first timed ad waits at least AD_INTERVAL.
     */
    private static long lastAdTime = System.currentTimeMillis();
    /**
     * Kept for view lookups, system services and as the context of the interstitial dialog.
     */
    private final Activity activity;

    /**
     * Created lazily by initInter, only while a network is connected, so it stays null offline and
     * the show methods then only retry setup.
     */
    private AppLovinInterstitialAdDialog interstitialAd;

    private AppLovinAdView mAdView;
    private LinearLayout linearLayout;
    /**
     * True only between construction and the first onResume, so the first resume does not schedule
     * a second timed ad on top of the one the constructor posted.
     */
    private boolean first = false;

    /**
     * The preloaded interstitial set by requestNewInterstitial's listener, or null after a failed
     * load, which makes both show methods skip.
     */
    private AppLovinAd currentAd;

    private Handler mHandler = new Handler();
    /**
     * Fires the timed interstitial; it calls showAdOrSkip, which ignores AD_INTERVAL, so spacing
     * comes only from the delays used when posting it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (showAdOrSkip())
                lastAdTime = System.currentTimeMillis();
        }
    };

    public AdHelper(Activity activity) {
        this.activity = activity;
        linearLayout = activity.findViewById(R.id.layout_ads);
        // Premium users get no banner, no timer and no interstitial request, and first stays
        // false.
        if (PreferenceSettings.isPremium()) {
            View viewById = activity.findViewById(R.id.layout_ad);
            if (viewById != null)
                viewById.setVisibility(View.GONE);
            return;
        }
        first = true;
        if (linearLayout != null) {
            mAdView = new AppLovinAdView(AppLovinAdSize.BANNER, activity);
            loadAds();
            //init full ads
            mHandler.postDelayed(mRunnable, AD_INTERVAL);
        }
        // Runs even when the layout has no banner container, so activities without a banner can
        // still show interstitials.
        requestNewInterstitial();

    }

    /**
     * Any exception, or no active network, counts as offline.
     */
    private boolean isNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable() && info.isConnected();
        } catch (Exception e) {
        }
        return false;
    }

    public static void init(Application application) {
        AppLovinSdk.initializeSdk(application.getApplicationContext());
    }

    private void initInter() {
        // The dialog and its listener are made once; the ad request below runs on every call,
        // including when offline.
        if (isNetwork() && interstitialAd == null) {
            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    // Only hiding the ad currently held triggers a new load, so the next
                    // interstitial is fetched right after one is closed.
                    if (appLovinAd == currentAd) {
                        requestNewInterstitial();
                    }
                }

                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {

                }
            });
        }
        requestNewInterstitial();
    }

    private void loadAds() {
        if (PreferenceSettings.isPremium())
            return;
        // The child-count check keeps repeated onResume calls from adding the same banner view
        // twice.
        if (IncAppLockApp.isNetworkAvailable(activity) && linearLayout.getChildCount() == 0) {
            linearLayout.addView(mAdView);
            View adArea = activity.findViewById(R.id.layout_ad);
            // The ad area stays hidden until the banner loads, so an empty frame is never shown.
            if (adArea != null)
                adArea.setVisibility(View.GONE);
            mAdView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(final AppLovinAd appLovinAd) {
                    // The view changes go through runOnUiThread so they happen on the UI thread
                    // whatever thread the SDK calls back on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adArea != null)
                                adArea.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adArea != null)
                                adArea.setVisibility(View.GONE);
                        }
                    });
                }
            });
            mAdView.loadNextAd();
        }
    }

    public void requestNewInterstitial() {
        AppLovinSdk.getInstance(activity.getApplicationContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                currentAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                currentAd = null;
            }
        });
    }

    /**
     * Returns true only when an interstitial was shown, and at most once per AD_INTERVAL (30 s) since the
     * last ad. The first call without a dialog only sets it up and returns false.
     */
    public boolean showAdOnTime() {
        if (PreferenceSettings.isPremium())
            return false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastAdTime < AD_INTERVAL)
            return false;
        if (interstitialAd == null) {
            initInter();
        } else {
            if (currentAd != null) {
                lastAdTime = System.currentTimeMillis();
                interstitialAd.showAndRender(currentAd);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the loaded interstitial at once with no interval check and restarts the shared timer;
     * returns false when premium, when it only had to set up the dialog, or when no ad is loaded
     * yet.
     */
    public boolean showAdOrSkip() {
        if (PreferenceSettings.isPremium())
            return false;
        if (interstitialAd == null) {
            initInter();
        } else {
            if (currentAd != null) {
                lastAdTime = System.currentTimeMillis();
                interstitialAd.showAndRender(currentAd);
                return true;
            }
        }
        return false;
    }

    public void onPause() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void onResume() {
        if (mAdView != null) {
            loadAds();
        }
        // Skips the first resume because the constructor already posted mRunnable.
        if (first) {
            first = false;
            return;
        }
        mHandler.removeCallbacks(mRunnable);
        // With the last ad 60 s ago the timer fires in 90 − 60 = 30 s; at 90 s or more it fires at
        // once. Premium users still reach this, but showAdOrSkip returns false for them.
        long sinceLastAd = System.currentTimeMillis() - lastAdTime;
        if (sinceLastAd < RESUME_AD_INTERVAL) {
            mHandler.postDelayed(mRunnable, RESUME_AD_INTERVAL - sinceLastAd);
        } else {
            mHandler.post(mRunnable);
        }

    }

    /**
     * Destroys the banner and cancels the pending timer so the handler no longer holds this helper
     * after the activity is gone.
     */
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        mHandler.removeCallbacks(mRunnable);
    }
}
