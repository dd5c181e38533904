// Stand-in for the store's billing service: it owns nothing and every purchase comes back not bought.
package com.android.billing;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies are posted to the main looper, so each callback runs later on the main thread, and
 * release drops replies not yet delivered.
 */
public class StoreBillingService {

    public interface Answer {
        void onAnswer(boolean bought, List<String> ownedSkus);
    }

    private final Handler mHandler;

    public StoreBillingService(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    public void queryOwned(Answer answer) {
        reply(answer);
    }

    public void purchase(String sku, Answer answer) {
        reply(answer);
    }

    private void reply(final Answer answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(false, new ArrayList<String>());
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
