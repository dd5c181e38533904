// Stand-in for the store's billing service: it owns nothing and every purchase comes back not bought.
package com.android.billing;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingService {

    public interface Answer {
        void onAnswer(boolean bought, List<String> ownedSkus);
    }

    private static boolean sPaid;
    private static final List<String> sOwned = new ArrayList<>();
    private final Handler mHandler;

    public StoreBillingService(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    /** For tests only: the store then takes payment for every purchase; false forgets what was bought. */
    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
        if (!paid)
            sOwned.clear();
    }

    public void queryOwned(Answer answer) {
        reply(answer, false);
    }

    public void purchase(String sku, Answer answer) {
        if (sPaid && !sOwned.contains(sku))
            sOwned.add(sku);
        reply(answer, sPaid);
    }

    private void reply(final Answer answer, final boolean bought) {
        final List<String> owned = new ArrayList<>(sOwned);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(bought, owned);
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
