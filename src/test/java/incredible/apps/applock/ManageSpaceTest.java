/*
 * Checks the storage-management screen from end to end. It writes known-size files into the files
 * and cache directories and opens ManageSpaceActivity, then waits for the size labels. It clears
 * the cache, confirms clear-data and steps through the countdown. The asserts check which files
 * survive each step and that the settings and the user data end up cleared.
 */
package incredible.apps.applock;

import android.app.ActivityManager;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import incredible.apps.applock.ui.activity.ManageSpaceActivity;
import incredible.apps.applock.util.PreferenceSettings;

import static incredible.apps.applock.TestSupport.idle;
import static incredible.apps.applock.MainScreenTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManageSpaceTest {

    @Before
    public void setUp() throws Exception {
        MainScreenTest.reset();
    }

    /** Sizes shown; clear cache; clear data after the 3-2-1 countdown. */
    @Test
    public void manageSpace() throws Exception {
        Application app = MainScreenTest.app();
        // A lock style and a locked list are saved so that clearing data has settings to wipe. The
        // test checks afterwards that the list is empty.
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveAppsList(app, "com.whatsapp;");
        // The 4000-byte file must survive the cache clear, and only clear-data removes it. The
        // 2000-byte cache file makes the cache label's exact size predictable.
        File kept = write(new File(app.getFilesDir(), "kept.bin"), 4000);
        File cached = write(new File(app.getCacheDir(), "c.bin"), 2000);
        ManageSpaceActivity a = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        TextView cache = a.findViewById(R.id.cache_size);
        TextView data = a.findViewById(R.id.data_size);
        String cacheLabel = a.getString(R.string.cache) + " ";
        waitFor(cache, cacheLabel + Formatter.formatFileSize(a, 2000));
        // Only the data label's prefix is awaited, and the next line requires its size to be
        // nonzero, since the data size depends on more than the written file.
        waitFor(data, a.getString(R.string.data) + " ");
        assertFalse(data.getText().toString().endsWith(" " + Formatter.formatFileSize(a, 0)));
        assertTrue(a.findViewById(R.id.lin_data).isEnabled() && a.findViewById(R.id.lin_cache).isEnabled());

        // Clearing the cache deletes only c.bin and disables the cache row once its size is zero.
        a.findViewById(R.id.lin_cache).performClick();
        waitFor(cache, cacheLabel + Formatter.formatFileSize(a, 0));
        assertFalse(cached.exists() || a.findViewById(R.id.lin_cache).isEnabled());
        assertTrue(kept.exists());

        a.findViewById(R.id.lin_data).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Back is ignored while the countdown runs, so the activity is not finishing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Each 1500 ms step shows the toast for n = 3, 2, 1, and the data survives until the last
        // step has passed.
        for (int n = 3; n >= 1; n--) {
            assertEquals(a.getString(R.string.clear_data_delay_exit, n), ShadowToast.getTextOfLatestToast());
            assertTrue(kept.exists());
            idle(1500);
        }
        assertFalse(kept.exists());
        assertEquals("", PreferenceSettings.getAppsList(app));
        assertTrue(shadowOf((ActivityManager) a.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }

    private static File write(File f, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    /**
     * It polls up to 100 rounds of 10 ms idle plus 50 ms sleep, then fails with the actual text
     * next to the expected prefix.
     */
    private static void waitFor(TextView t, String prefix) {
        for (int i = 0; i < 100 && !t.getText().toString().startsWith(prefix); i++) {
            idle(10);
            sleep(50);
        }
        assertTrue(t.getText() + " vs " + prefix, t.getText().toString().startsWith(prefix));
    }
}
