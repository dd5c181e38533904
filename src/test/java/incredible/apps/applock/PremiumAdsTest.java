/*
 * Checks how ads and the premium offer behave on MainActivity under Robolectric: a banner and a
 * later full-screen ad dialog for a non-premium online user, no ads for a premium or offline user,
 * and the offer dialog opened from the toolbar menu or on its own some time after install. Each
 * test builds the activity, drives it through buyPremium or the offer's buttons, and advances the
 * looper with idle. Results are read from views, the toolbar menu, PreferenceSettings and
 * Robolectric's list of shown dialogs. Dialog checks compare counts taken before and after an
 * idle, because that list also keeps dialogs shown earlier in the test.
 */
package incredible.apps.applock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.util.PreferenceSettings;

import static incredible.apps.applock.MainScreenTest.app;
import static incredible.apps.applock.TestSupport.idle;
import static incredible.apps.applock.MainScreenTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PremiumAdsTest {

    @Before
    public void setUp() throws Exception {
        MainScreenTest.reset();
        // Stores false for version_27 in the update store, the same write RatingTest makes before
        // launches it wants counted.
        app().getSharedPreferences("update", 0).edit().putBoolean("version_27", false).commit();
    }

    /** Banner for a non-premium user online; the premium menu's purchase is answered unpaid; the timed interstitial. */
    @Test
    public void premiumOfferAndAds() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle(10);
        ViewGroup banner = a.findViewById(R.id.layout_ads);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ad).getVisibility());
        // The ad container must hold exactly one child, and the text Ad must appear somewhere in
        // that subtree.
        assertTrue(banner.getChildCount() == 1 && shows(banner, "Ad"));

        // With no PaidStore shadow in this test the purchase comes back unpaid, so premium stays
        // off and both the menu item and the banner remain.
        buyPremium(a);
        assertFalse(PreferenceSettings.isPremium());
        assertTrue(menu(a).findItem(R.id.menu_premium).isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ad).getVisibility());

        // Only dialogs shown from here on count. The first idle(30_000) must add none, and the
        // full-screen ad is expected only after the pause/resume cycle and a further idle(90_000).
        int dialogs = ShadowDialog.getShownDialogs().size();
        idle(30_000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        c.pause().resume();
        idle(90_000);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().size() > dialogs && ad.isShowing()
                && shows(ad.getWindow().getDecorView(), "Ad"));
    }

    /** Rule: a paid purchase (test-only paid store) hides ads and the menu, also on the next launch; offline shows no ads either. */
    @Test
    @Config(shadows = PaidStore.class)
    public void noAdsForPremiumOrOffline() {
        // PaidStore.owned is static and so outlives a single test; clearing it starts each half of
        // the test with nothing owned.
        PaidStore.owned.clear();
        MainActivity a = MainScreenTest.launch();
        idle(10);
        buyPremium(a);
        assertTrue(PreferenceSettings.isPremium());
        assertEquals(View.GONE, a.findViewById(R.id.layout_ad).getVisibility());
        assertFalse(menu(a).findItem(R.id.menu_premium).isVisible());
        // Finishing this activity and building a fresh one in assertNoAds checks that premium
        // still holds on the next launch, not only on the screen that made the purchase.
        a.finish();
        assertNoAds();

        PaidStore.owned.clear();
        // Both the owned list and the saved flag are cleared so the offline half runs as a
        // non-premium user; the last assert shows that going offline does not turn premium on
        // either.
        PreferenceSettings.setPremium(false);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNoAds();
        assertFalse(PreferenceSettings.isPremium());
    }

    /** Rule: from two days after install the premium offer opens by itself, once a day, until "never". */
    @Test
    public void premiumOfferAfterTwoDaysUntilNever() {
        SharedPreferences review = app().getSharedPreferences("review", 0);
        // Setting first_time three days back (3 * 24 * 3600_000 ms) puts the install past the
        // two-day mark, so this launch opens the offer with no menu tap.
        review.edit().putLong("first_time", System.currentTimeMillis() - 3 * 24 * 3600_000L).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing() && shows(offer.getWindow().getDecorView(), a.getString(R.string.premium_title)));
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);

        // Setting last_premium_time to 0 makes the last offer look long past, so a once-a-day
        // limit cannot be what keeps the next launch quiet; only the neutral "never" button can.
        review.edit().putLong("last_premium_time", 0).commit();
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Runs a fresh launch through the same timing that brings up the full-screen ad in
     * premiumOfferAndAds, then checks that no dialog appeared and that the banner area is hidden
     * and empty; the activity is destroyed at the end.
     */
    private static void assertNoAds() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(30_000);
        c.pause().resume();
        int dialogs = ShadowDialog.getShownDialogs().size();
        idle(90_000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_ad).getVisibility());
        assertEquals(0, ((ViewGroup) c.get().findViewById(R.id.layout_ads)).getChildCount());
        c.destroy();
    }

    private static Menu menu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static void buyPremium(MainActivity a) {
        // performIdentifierAction returns true only when the premium item's action was handled.
        assertTrue(menu(a).performIdentifierAction(R.id.menu_premium, 0));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(offer.getWindow().getDecorView(), a.getString(R.string.premium_title)));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }
}
