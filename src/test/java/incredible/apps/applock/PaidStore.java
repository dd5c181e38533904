package incredible.apps.applock;

import android.os.Handler;
import android.os.Looper;

import com.android.billing.StoreBillingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test side only: the billing stand-in as a store that takes payment. Use with @Config(shadows = PaidStore.class). */
@Implements(StoreBillingService.class)
public class PaidStore {

    /** What the store has been paid for; the tests that use it clear it. */
    static final List<String> owned = new ArrayList<>();

    @Implementation
    protected void queryOwned(StoreBillingService.Answer answer) {
        reply(answer, false);
    }

    @Implementation
    protected void purchase(String sku, StoreBillingService.Answer answer) {
        if (!owned.contains(sku))
            owned.add(sku);
        reply(answer, true);
    }

    private static void reply(final StoreBillingService.Answer answer, final boolean bought) {
        final List<String> skus = new ArrayList<>(owned);
        new Handler(Looper.getMainLooper()).post(() -> answer.onAnswer(bought, skus));
    }
}
