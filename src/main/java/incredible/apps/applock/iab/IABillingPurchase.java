/*
 * Wraps StoreBillingService for theme purchases and reports ownership to an IABListener. The
 * constructor queries the owned SKUs straight away and shows the wait screen until the store
 * answers. onBuyTheme does the same around a purchase and refreshes the owned list only when the
 * purchase succeeds. onDestroy releases the service and nulls it, after which onBuyTheme does
 * nothing.
 */
package incredible.apps.applock.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billing.StoreBillingService;

import java.util.List;

/**
 * Talks to the store's billing service: reports the owned SKUs once connected and after each
 * purchase, and shows the wait screen while the store answers.
 */
public class IABillingPurchase {

    public interface IABListener {
        Activity getActivity();

        void onUpdate(List<String> ownedSkus);

        void setWaitScreen(boolean waitScreen);

        void onInitializedError();
    }

    public interface IABPurchaseThemeListener {
        void onUpdate(boolean purchased);
    }

    private final IABListener mListener;
    private StoreBillingService mService;

    public static boolean isIabServiceAvailable(Context context) {
        return StoreBillingService.isAvailable(context);
    }

    public IABillingPurchase(IABListener listener) {
        mListener = listener;
        // The service is bound to the listener's activity, so getActivity must return a live
        // activity at construction time.
        mService = new StoreBillingService(listener.getActivity());
        mListener.setWaitScreen(true);
        mService.queryOwned(new StoreBillingService.Answer() {
            @Override
            public void onAnswer(boolean bought, List<String> ownedSkus) {
                mListener.setWaitScreen(false);
                // The bought flag is ignored here; only the owned list is passed on.
                mListener.onUpdate(ownedSkus);
            }
        });
    }

    /**
     * The store answers through its own callback, so no activity result belongs to this class.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onBuyTheme(String sku, final IABPurchaseThemeListener listener) {
        // After onDestroy there is no service, so the call returns without touching the wait
        // screen or calling the listener.
        if (mService == null)
            return;
        mListener.setWaitScreen(true);
        mService.purchase(sku, new StoreBillingService.Answer() {
            @Override
            public void onAnswer(boolean bought, List<String> ownedSkus) {
                mListener.setWaitScreen(false);
                if (bought)
                    mListener.onUpdate(ownedSkus);
                // The theme listener hears the outcome whether the purchase succeeded or not.
                listener.onUpdate(bought);
            }
        });
    }

    public void onDestroy() {
        if (mService != null)
            mService.release();
        mService = null;
    }
}
