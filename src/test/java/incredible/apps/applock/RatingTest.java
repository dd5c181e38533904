/*
 * Checks the rating sheet that MainActivity shows on counted launches: when it appears, given the
 * launch count and last_rate_time in the review store, and where the chosen number of stars sends
 * the user. Launches go through MainScreenTest.launch. The sheet is found as the newest shown
 * dialog that holds a rating bar, and rate picks stars with key events before pressing rate now.
 * Results are read back from the review store and from the activities the main screen started.
 */
package incredible.apps.applock;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import incredible.apps.applock.ui.activity.LicenseActivity;
import incredible.apps.applock.ui.activity.MainActivity;

import static incredible.apps.applock.MainScreenTest.app;
import static incredible.apps.applock.TestSupport.idle;
import static incredible.apps.applock.MainScreenTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RatingTest {
    /**
     * The review store, where the app keeps app_launch_count and last_rate_time; the tests preset
     * and read it directly.
     */
    private SharedPreferences review;

    @Before
    public void setUp() throws Exception {
        MainScreenTest.reset();
        review = app().getSharedPreferences("review", 0);
    }

    /** On the counted launch the rating sheet shows; 4 stars open the store page. */
    @Test
    public void ratingOpensStore() {
        skipChangeLogWithCount(5);
        MainActivity a = launch();
        // With 5 stored, this is the launch that finds 5, which launchCounting shows is the one
        // that prompts.
        rate(4);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
    }

    /** Rule: fewer stars open feedback: LicenseActivity online, an email chooser offline. */
    @Test
    public void lowRatingFeedback() {
        skipChangeLogWithCount(5);
        MainActivity a = launch();
        rate(3);
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LicenseActivity.class.getName(), f.intent.getComponent().getClassName());
        assertTrue(f.intent.getBooleanExtra("feedback", false));
        assertEquals(201, f.requestCode);

        // Offline from here on; the count is set back to 5 because the first launch left it at 6.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        skipChangeLogWithCount(5);
        a = launch();
        rate(1);
        f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, f.intent.getAction());
        Intent mail = f.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(200, f.requestCode);
    }

    /** Rule: the change-log launch is not counted; count 5 prompts; a day after a prompt, counts ending in 2 do. */
    @Test
    public void launchCounting() {
        // Without version_27 set to false, this first launch is the change-log launch: no sheet
        // appears and the count stays 0.
        assertFalse(sheetOnLaunch());
        assertEquals(0, review.getInt("app_launch_count", 0));
        for (int n = 0; n < 5; n++)
            assertFalse(sheetOnLaunch());
        // The five plain launches find 0 to 4 and show nothing, leaving 5; this launch finds 5,
        // prompts and leaves 6.
        assertTrue(sheetOnLaunch());
        assertEquals(6, review.getInt("app_launch_count", 0));

        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // 25 hours back puts the last prompt more than a day ago. Trace: the launch that finds 11
        // shows nothing and leaves 12; the next finds 12, prompts and moves last_rate_time to now;
        // the one after finds 13 and shows nothing.
        review.edit().putLong("last_rate_time", dayAgo).putInt("app_launch_count", 11).commit();
        assertFalse(sheetOnLaunch());
        assertTrue(sheetOnLaunch());
        assertTrue(review.getLong("last_rate_time", 0) > dayAgo);
        assertFalse(sheetOnLaunch());
    }

    /**
     * Writes both values before a launch so that it is counted and prompts: version_27 false
     * avoids the change-log launch, and 5 is the prompting count.
     */
    private void skipChangeLogWithCount(int count) {
        app().getSharedPreferences("update", 0).edit().putBoolean("version_27", false).commit();
        review.edit().putInt("app_launch_count", count).commit();
    }

    /**
     * True only if the launch added a dialog, that dialog is showing, and it holds the rating bar,
     * so some other dialog on launch does not count.
     */
    private static boolean sheetOnLaunch() {
        int before = ShadowDialog.getShownDialogs().size();
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        return ShadowDialog.getShownDialogs().size() > before && d.isShowing() && d.findViewById(R.id.rating_bar) != null;
    }

    /** Stars picked with the d-pad, then "rate now" and the 2 s thank-you pause. */
    private static void rate(int stars) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        RatingBar bar = sheet.findViewById(R.id.rating_bar);
        View now = sheet.findViewById(R.id.btn_rate_now);
        assertTrue(sheet.isShowing() && !now.isEnabled());
        // At most ten presses to the right; the exact-equality check after the loop means each
        // step must land on the wanted star count, not pass it.
        for (int i = 0; i < 10 && bar.getRating() < stars; i++)
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(stars, bar.getRating(), 0);
        assertTrue(now.isEnabled());
        // rate now was disabled until a rating was chosen; the idle afterwards lets the thank-you
        // pause run out before the caller looks for the started activity.
        now.performClick();
        idle(2000);
    }
}
