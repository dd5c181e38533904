/*
 * Drives the theme store end to end under Robolectric against a local HTTP stub, a Python script
 * started once for the whole class on port 8765. Each test opens ThemesActivity through its action
 * intent and waits for the pager adapter, pumping the main looper between real sleeps so network
 * work on other threads can post back. Tab contents are read by binding every adapter position
 * directly. The state of a detail screen is read from the label on its action button ("Download",
 * "Apply", "Applied", "Buy"). Settings are rebuilt before each test with lock style 1 and passcode
 * 1234, which the lock screens opened here use.
 */
package incredible.apps.applock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.ThemeDetailActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.fragment.ThemeFragment;
import incredible.apps.applock.util.PreferenceSettings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeStoreTest {
    /**
     * Base URL for theme zips built by hand in the tests; the port has to match the one passed to
     * the script and probed in startServer.
     */
    private static final String SERVER = "http://127.0.0.1:8765/";
    private static Process server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Stdout and stderr are merged and written to a temp file, so no output stays in a pipe
        // that nothing reads.
        server = new ProcessBuilder("python3", "stubs/themes-server/server.py", "8765")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("themes", ".log")).start();
        // Probes the port up to 100 times, 100 ms apart (about 10 s), and returns on the first
        // connection that succeeds; try-with-resources closes each probe socket.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Reached only when all 100 connection attempts failed.
        throw new IllegalStateException("themes server did not start");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to exit lets offlineStoreShowsCachedCatalogue call startServer
        // again right after stopServer on the same port.
        server.waitFor();
    }

    /**
     * Runs before every test: the settings store is swapped for a fresh one first, so values saved
     * by earlier tests are gone before the lock style and the 4-digit passcode are written.
     */
    @Before
    public void existingUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshSettings(app);
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
    }

    /**
     * Makes up to 100 rounds of draining the main looper and sleeping 50 ms, about 5 s in all, and
     * stops early once the condition holds. A final drain and assert fail the test if it is still
     * false.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private ThemesActivity openStore() throws InterruptedException {
        Intent open = new Intent("incredible.apps.applock.ACTION_OPEN_THEMES");
        // Checks that the manifest resolves the action to ThemesActivity before building the
        // activity from that same intent.
        assertEquals(ThemesActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        final ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class, open).setup().get();
        // The pager adapter is set after setup() returns, so the store counts as open only once it
        // exists.
        waitUntil(() -> ((ViewPager) store.findViewById(R.id.pager)).getAdapter() != null);
        return store;
    }

    private static RecyclerView tab(ThemesActivity store, int position) {
        // Matches each ThemeFragment by its "position" argument; a tab whose fragment has not been
        // created ends in the AssertionError below.
        for (Fragment f : store.getSupportFragmentManager().getFragments())
            if (f instanceof ThemeFragment && f.getArguments().getInt("position") == position)
                return (RecyclerView) f.getView().findViewById(R.id.recyclerTheme);
        throw new AssertionError("no tab " + position);
    }

    /** Binds each row of a tab the way the grid does and returns the views. */
    private static List<View> rowViews(ThemesActivity store, int position) {
        // Each position gets a new holder and is bound directly, so every item is read, whatever
        // rows the list itself has laid out.
        RecyclerView list = tab(store, position);
        RecyclerView.Adapter a = list.getAdapter();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(holder, i);
            views.add(holder.itemView);
        }
        return views;
    }

    /**
     * Row types differ, so the label comes from the first of tv_name, title or tv_empty that the
     * row has; the empty-result row therefore reads as its message text.
     */
    private static List<String> rows(ThemesActivity store, int position) {
        List<String> names = new ArrayList<>();
        for (View v : rowViews(store, position)) {
            TextView t = (TextView) v.findViewById(R.id.tv_name);
            if (t == null) t = (TextView) v.findViewById(R.id.title);
            if (t == null) t = (TextView) v.findViewById(R.id.tv_empty);
            names.add(t.getText().toString());
        }
        return names;
    }

    private static void search(final ThemesActivity store, String text, String... shown) throws InterruptedException {
        Toolbar toolbar = (Toolbar) store.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search))).setQuery(text, false);
        waitUntil(() -> rows(store, 0).equals(asList(shown)));
    }

    private ThemeDetailActivity detail(ThemeBean bean) {
        return Robolectric.buildActivity(ThemeDetailActivity.class,
                new Intent(app, ThemeDetailActivity.class).putExtra(ThemeManager.EXTRA_THEME, bean)).setup().get();
    }

    private static String text(ThemeDetailActivity d) {
        return ((Button) d.findViewById(R.id.btn_action)).getText().toString();
    }

    /**
     * The store has five tabs. The expected search results show that matching ignores case ("NEO"
     * finds "Neon"), that "Colors" stays in every non-empty result, that a query with no match
     * leaves one theme_not_found row, and that clearing the query brings back all seven rows.
     */
    @Test
    public void storeShowsCatalogueInTabsAndSearchNarrows() throws Exception {
        ThemesActivity store = openStore();
        assertEquals(5, ((TabLayout) store.findViewById(R.id.tabs)).getTabCount());
        assertEquals(asList("Colors", "Sunset", "Neon", "Nature", "Ocean", "Sunset", "Forest"), rows(store, 0));
        assertEquals(asList("Ocean", "Sunset", "Forest", "Neon"), rows(store, 1));
        assertEquals(asList("Ocean", "Sunset"), rows(store, 2));
        assertEquals(asList("Ocean", "Forest"), rows(store, 3));
        assertEquals(asList("Default"), rows(store, 4));

        search(store, "sun", "Colors", "Sunset", "Nature", "Sunset");
        search(store, "NEO", "Colors", "Neon");
        search(store, "zzz", store.getString(R.string.theme_not_found));
        search(store, "", "Colors", "Sunset", "Neon", "Nature", "Ocean", "Sunset", "Forest");
    }

    /**
     * The first openStore fetches the catalogue while the server is up. The stub is then stopped
     * and the active network removed, and a second store must still list tab 1 and hide its
     * progress bar. The finally block restarts the server so later tests still have it.
     */
    @Test
    public void offlineStoreShowsCachedCatalogue() throws Exception {
        openStore();
        stopServer();
        try {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ThemesActivity store = openStore();
            assertEquals(asList("Ocean", "Sunset", "Forest", "Neon"), rows(store, 1));
            assertEquals(View.GONE, store.findViewById(R.id.progress_load).getVisibility());
        } finally {
            startServer();
        }
    }

    @Test
    public void themeIsDownloadedAppliedToLockScreenAndDeleted() throws Exception {
        ThemesActivity store = openStore();
        // The click only records the started intent; the detail activity is then built from that
        // intent.
        rowViews(store, 1).get(0).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ThemeDetailActivity.class.getName(), next.getComponent().getClassName());
        final ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, next).setup().get();
        assertEquals("Download", text(detail));
        detail.findViewById(R.id.btn_action).performClick();
        // The download finishes off the main thread, so the test waits until the label becomes
        // "Apply".
        waitUntil(() -> "Apply".equals(text(detail)));
        // The downloaded theme is unpacked under external storage at IncApplock/.themes/<id>; here
        // the id is 1, the first row of tab 1.
        File dir = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes/1");
        assertTrue(new File(dir, "config.json").exists());
        assertTrue(new File(dir, "wallpaper.png").exists());
        // Tab 4 lists installed themes, so the new theme joins "Default".
        assertEquals(asList("Default", "Ocean"), rows(store, 4));

        // The second tap applies the theme locally, so one drain of the looper is enough.
        detail.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Applied", text(detail));
        // LockThemeUtils and a newly built LockActivity report the same window colour, so the
        // applied theme reaches the lock screen; the wallpaper image arrives later, hence the
        // wait.
        assertEquals(0xFF0D47A1, LockThemeUtils.getInstance().getLockWindowColor());
        final LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(0xFF0D47A1, ((ColorDrawable) lock.findViewById(R.id.main).getBackground()).getColor());
        assertEquals(0xFF1565C0, ((ColorDrawable) lock.findViewById(R.id.lock_top_container).getBackground()).getColor());
        waitUntil(() -> ((ImageView) lock.findViewById(R.id.bg_lock)).getDrawable() != null);

        // Deleting removes the directory, falls back to the default theme, resets the button and
        // shrinks tab 4 back to "Default".
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dir.exists());
        assertTrue(LockThemeUtils.getInstance().isDefaultTheme());
        assertEquals("Download", text(detail));
        assertEquals(asList("Default"), rows(store, 4));
    }

    /** A theme whose pad dot images are missing gets colour dots, also for a 7-digit passcode. */
    @Test
    public void themeWithoutDotImagesStillUnlocks() throws Exception {
        // A theme in internal storage whose config.json only turns off passcode_dot_color_mode and
        // which ships no images at all.
        File dir = new File(app.getFilesDir(), "plain");
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(),
                "{\"style_passcode\":{\"passcode_dot\":{\"passcode_dot_color_mode\":false}}}".getBytes());
        // A 7-digit passcode makes the pad draw seven dots, not four.
        PreferenceSettings.saveRecoveryPasscode("1234567", 7);
        LockThemeUtils.getInstance().changeTheme(app, "plain", dir.getPath());
        // Reuses UnlockTest's helpers; reaching MainActivity shows that all seven digits were
        // taken in.
        Activity lock = UnlockTest.lock();
        UnlockTest.type(lock, "1234567");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Going back to the default theme (null name and path) keeps the LockThemeUtils singleton
        // from carrying "plain" into later tests.
        LockThemeUtils.getInstance().changeTheme(app, null, null);
    }

    @Test
    public void failedDownloadAndUnpaidProThemeInstallNothing() throws Exception {
        final List<String> sent = new ArrayList<>();
        // Records every theme broadcast action in arrival order; the anonymous IntentFilter
        // subclass adds the other two actions in an instance initializer.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter(ThemeManager.ACTION_THEME_STARTED) {{
            addAction(ThemeManager.ACTION_THEME_COMPLETED);
            addAction(ThemeManager.ACTION_THEME_ERROR);
        }});
        // Theme 99 points at a zip that this test expects the download of to fail.
        ThemeDetailActivity missing = detail(new ThemeBean(new JSONObject(
                "{\"id\":99,\"name\":\"Gone\",\"url\":\"" + SERVER + "99.zip\"}")));
        missing.findViewById(R.id.btn_action).performClick();
        waitUntil(() -> sent.contains(ThemeManager.ACTION_THEME_ERROR));
        // Only STARTED then ERROR may arrive, with no COMPLETED. The failure also shows a toast,
        // resets the button and leaves no theme directory.
        assertEquals(asList(ThemeManager.ACTION_THEME_STARTED, ThemeManager.ACTION_THEME_ERROR), sent);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Download", text(missing));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes/99").exists());

        // Cleared so the purchase step below can be checked for sending no broadcast at all.
        sent.clear();
        ThemeDetailActivity pro = buyProTheme();
        assertEquals("unpaid keeps it locked", "Buy", text(pro));
        assertFalse(ThemeManager.getInstance().isProductPurchaged("theme_sunset"));
        assertTrue(sent.isEmpty());
    }

    /**
     * Runs with the PaidStore shadow; PaidStore.owned is cleared first so nothing from earlier
     * runs counts as bought.
     */
    @Test
    @Config(shadows = PaidStore.class)
    public void paidProThemeCanBeDownloaded() throws Exception {
        PaidStore.owned.clear();
        ThemeDetailActivity pro = buyProTheme();
        assertEquals("Download", text(pro));
        assertTrue(ThemeManager.getInstance().isProductPurchaged("theme_sunset"));
    }

    /** Opens the pro theme Sunset, which offers "Buy", and taps it. */
    private ThemeDetailActivity buyProTheme() throws Exception {
        // A pro bean with product_key theme_sunset; the looper is drained before the check so the
        // screen settles into offering "Buy".
        ThemeDetailActivity pro = detail(new ThemeBean(new JSONObject("{\"id\":2,\"name\":\"Sunset\",\"pro\":true,"
                + "\"product_key\":\"theme_sunset\",\"url\":\"" + SERVER + "2.zip\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy", text(pro));
        pro.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return pro;
    }
}
