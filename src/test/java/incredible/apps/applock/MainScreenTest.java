/*
 * Robolectric tests for the main app-list screen, run against a package manager that the tests
 * fill in themselves. setUp installs four launcher apps, and each test then launches MainActivity
 * and waits for the adapter's background load to finish. After that it taps rows by title and
 * checks the saved locked-app string, the broadcasts, the dialogs and the started intents. The
 * static helpers turn the adapter contents into one comma string, so that a whole grouped layout
 * can be compared in a single assertion. The waits mix main-looper idling with real sleeps,
 * because the rows are built on another thread and then handed to the UI thread.
 */
package incredible.apps.applock;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.SettingsActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.AllAppsAdapter;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen size matters because tap only searches rows that the RecyclerView has laid out
 * as children, so every row a test taps must fit on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * reset runs first so that PreferenceSettings writes to this test's app. The labels mix cases
     * ("bank" is lowercase) so that the expected order bank, Chat, Notes shows that sorting
     * ignores case.
     */
    @Before
    public void setUp() throws Exception {
        reset();
        addApp("com.whatsapp", "WhatsApp");
        addApp("com.example.notes", "Notes");
        addApp("com.example.chat", "Chat");
        addApp("com.example.bank", "bank");
    }

    /** Change log once, the grouped list, a toggle saved and announced, the tabs with the badge. */
    @Test
    public void choosingAppsToLock() {
        // The flag is saved twice, and the navigation badge checked below is expected to read "2".
        PreferenceSettings.saveNewIntruder(true);
        PreferenceSettings.saveNewIntruder(true);
        MainActivity a = launch();
        // On a first launch with usage access not refused, the latest dialog is the change log,
        // and it is dismissed before the list is used.
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing() && shows(log.getWindow().getDecorView(), "Update Change Log:1.7.3"));
        log.dismiss();
        AllAppsAdapter ad = list(a);
        // The expected string is traced as follows: the Recommended header, the notification row
        // and WhatsApp come first, then the Other apps header with bank, Chat and Notes in
        // case-insensitive order. No row carries a "*" yet, since nothing is locked.
        assertEquals("[Recommended],Lock notifications,WhatsApp,[Other apps],bank,Chat,Notes,", rows(shown(ad)));

        // The tap saves the package and shows the "Notes locked" text at once.
        // ACTION_APPLIST_UPDATED is not seen until the main looper has idled 500 ms, so the
        // broadcast is delayed.
        tap(a, "Notes");
        assertEquals("com.example.notes;", PreferenceSettings.getAppsList(a));
        assertTrue(shows(a.getWindow().getDecorView(), "Notes locked"));
        assertFalse(sent("ACTION_APPLIST_UPDATED"));
        idle(500);
        assertTrue(sent("ACTION_APPLIST_UPDATED"));

        AHBottomNavigation nav = a.findViewById(R.id.navigation);
        assertTrue(shows(nav, "2"));
        Class<?>[] tabs = {ThemesActivity.class, SettingsActivity.class, IntrudersActivity.class};
        // Tabs 1 to 3 start Themes, Settings and Intruders for a result with request codes 2, 3
        // and 4 (i + 1). The selected tab stays at 0 afterwards.
        for (int i = 1; i <= 3; i++) {
            nav.getViewAtPosition(i).performClick();
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(tabs[i - 1].getName(), next.intent.getComponent().getClassName());
            assertEquals(i + 1, next.requestCode);
        }
        assertEquals(0, nav.getCurrentItem());

        // A second launch must show no new dialog, which means the change log appears only once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list(launch());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The usage-access sheet (instead of the change log) goes to settings and closes once granted; "turn off" disables the lock. */
    @Test
    public void usageAccessSheet() {
        // MODE_DEFAULT means usage access is not granted, so the access sheet is shown in place of
        // the change log and is the only dialog shown.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing() && sheet.findViewById(R.id.open_service) != null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        sheet.findViewById(R.id.open_service).performClick();
        sheet.findViewById(R.id.open_service).performClick();
        // Only the next started activity is checked, and it must be the usage-access settings
        // screen.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(c.get()).getNextStartedActivity().getAction());
        // After access is allowed, a pause and resume is enough for the screen to re-check the
        // mode and close the sheet.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertFalse(sheet.isShowing());
        // The screen is destroyed and the broadcast list cleared, so any
        // package_access_status_changed broadcast seen after the mode change would have to come
        // from a watcher that was still registered.
        c.pause().stop().destroy();
        shadowOf(app()).clearBroadcastIntents();
        usageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse("no watcher outlives the screen", sent("incredible.apps.applock.inc.applock.package_access_status_changed"));

        usageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity a = launch();
        sheet = ShadowDialog.getLatestDialog();
        // "Turn off" closes the sheet and clears both enable flags. Clicking tab 0 then shows the
        // applock_disabled text.
        sheet.findViewById(R.id.turn_off).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(PreferenceSettings.isEnable() || PreferenceSettings.isEnable(a));
        ((AHBottomNavigation) a.findViewById(R.id.navigation)).getViewAtPosition(0).performClick();
        idle(10);
        assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.applock_disabled)));
    }

    /** The loader hands its rows to the UI thread; until then the list is the loading row alone. */
    @Test
    public void rowsArriveOnTheUiThread() throws Exception {
        // This is a second adapter built directly on the activity. Shutting down its executor and
        // awaiting termination lets the background load finish, yet the count stays 1 (the loading
        // row) until the main looper runs. This shows that the results are posted to the UI
        // thread.
        AllAppsAdapter ad = new AllAppsAdapter(launch());
        ExecutorService loader = ReflectionHelpers.getField(ad, "mExecutorService");
        loader.shutdown();
        assertTrue(loader.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, ad.getItemCount());
        idle(10);
        assertEquals("[Recommended],Lock notifications,WhatsApp,[Other apps],bank,Chat,Notes,", rows(shown(ad)));
    }

    /** The notification row asks for listener access, then turns the blocker on. */
    @Test
    public void notificationLockRow() {
        MainActivity a = launch();
        AllAppsAdapter ad = list(a);
        // The notification row first opens the listener-access settings for a result, and it stays
        // unchecked with the blocker off.
        tap(a, "Lock notifications");
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next.intent.getAction());
        assertFalse(PreferenceSettings.isNotificationBlocker() || ad.getItem(1).isChecked());
        // Registering this package's NotificationService as an enabled listener and then
        // delivering RESULT_OK (-1) turns the blocker on and checks row 1.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                a.getPackageName() + "/.service.NotificationService");
        shadowOf(a).receiveResult(next.intent, -1, null);
        idle(10);
        assertTrue(PreferenceSettings.isNotificationBlocker() && ad.getItem(1).isChecked());
        assertTrue(shows(a.getWindow().getDecorView(), "Lock notifications locked"));
    }

    /** Rule: recommended rows first (notification, important, recent apps); "other" header only if other apps exist; sort ignores case. */
    @Test
    public void headerGrouping() {
        // loadAppsList is called directly here, so there is no waiting. com.android.systemui is
        // saved but not yet installed, so only Chat gets a "*".
        AppListHelper h = AppListHelper.getInstance();
        PreferenceSettings.saveAppsList(app(), "com.example.chat;com.android.systemui;");
        assertEquals("[Recommended],Lock notifications,WhatsApp,[Other apps],bank,Chat*,Notes,", rows(h.loadAppsList(app())));
        // After com.android.systemui is installed, the expected list gains a checked Recent apps
        // row in the Recommended group.
        addApp("com.android.systemui", "UI");
        for (String p : new String[]{"com.example.notes", "com.example.chat", "com.example.bank", "com.android.systemui"})
            shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcher(), p);
        assertEquals("[Recommended],Lock notifications,Recent apps*,WhatsApp,", rows(h.loadAppsList(app())));
    }

    /** Rule: the locked list is a sorted "a;b;" string merged with the saved one; downloads ui pairs with documentsui. */
    @Test
    public void lockedListString() {
        // com.zeta.gone is saved but not installed, so the merge must keep entries that match no
        // row.
        addApp("com.android.providers.downloads.ui", "Downloads");
        PreferenceSettings.saveAppsList(app(), "com.zeta.gone;com.example.chat;");
        MainActivity a = launch();
        list(a);
        tap(a, "Notes");
        // Trace: the saved "com.zeta.gone;com.example.chat;" plus notes is sorted into chat,
        // notes, zeta.
        assertEquals("com.example.chat;com.example.notes;com.zeta.gone;", PreferenceSettings.getAppsList(a));
        tap(a, "Chat");
        assertTrue(shows(a.getWindow().getDecorView(), "Chat unlocked"));
        // Locking Downloads also adds com.android.documentsui, and unlocking it removes both
        // entries.
        tap(a, "Downloads");
        assertEquals("com.android.documentsui;com.android.providers.downloads.ui;com.example.notes;com.zeta.gone;",
                PreferenceSettings.getAppsList(a));
        tap(a, "Downloads");
        assertEquals("com.example.notes;com.zeta.gone;", PreferenceSettings.getAppsList(a));
    }

    /** Rule: search regroups matches, keeps hidden apps' state when toggling, empty query restores all. */
    @Test
    public void searchFilter() {
        // Notes is saved before launch, so the captured full list already shows "Notes*".
        PreferenceSettings.saveAppsList(app(), "com.example.notes;");
        MainActivity a = launch();
        AllAppsAdapter ad = list(a);
        String all = rows(shown(ad));
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // "CHA" matching Chat shows that the filter ignores case, and the matches are regrouped
        // under their own header.
        assertEquals("[Other apps],Chat,", query(search, ad, "CHA"));
        tap(a, "Chat");
        // Chat is toggled while Notes is filtered out, yet Notes stays in the saved string.
        assertEquals("com.example.chat;com.example.notes;", PreferenceSettings.getAppsList(a));
        assertEquals("[Recommended],WhatsApp,", query(search, ad, "wha"));
        // "no" matches both Lock notifications and Notes, and each keeps its group header.
        assertEquals("[Recommended],Lock notifications,[Other apps],Notes*,", query(search, ad, "no"));
        // No match leaves only the empty-type row, which shown reports as no rows.
        assertEquals("", query(search, ad, "zzz"));
        assertEquals(AllAppsAdapter.TYPE_VIEW_EMPTY, ad.getItemViewType(0));
        // An empty query restores every row, and Chat is now checked.
        assertEquals(all.replace("Chat,", "Chat*,"), query(search, ad, ""));
    }

    /**
     * setQuery(q, false) filters without submitting. The loop waits up to 100 rounds of 20 ms idle
     * plus 30 ms sleep, about 5 s of real sleep, until the row string changes. If the rows never
     * change, it returns them unchanged after the full wait.
     */
    private static String query(SearchView search, AllAppsAdapter ad, String q) {
        String before = rows(shown(ad));
        search.setQuery(q, false);
        for (int i = 0; i < 100 && rows(shown(ad)).equals(before); i++) {
            idle(20);
            sleep(30);
        }
        return rows(shown(ad));
    }

    // helpers, also used by ManageSpaceTest, PremiumAdsTest and RatingTest

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** PreferenceSettings keeps the first test's store in a static: point it at this test's app. */
    static void reset() throws Exception {
        TestSupport.freshSettings(app());
    }

    /**
     * This sets the GET_USAGE_STATS op mode for this app's own uid and package in the shadow
     * AppOpsManager, which MainActivity reads for its usage-access state.
     */
    private static void usageAccess(int mode) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app().getApplicationInfo().uid, app().getPackageName(), mode);
    }

    /**
     * Apps are both registered and removed under this intent, so both calls must build the same
     * action and category.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * This installs the package and registers a launcher activity named pkg + ".Main" that shares
     * the same ApplicationInfo. nonLocalizedLabel becomes the row title.
     */
    static void addApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher(), ri);
    }

    /**
     * setup() takes the activity through create, start and resume, so dialogs shown on launch
     * already exist when this returns.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }


    /**
     * The checked InterruptedException is wrapped so that the polling helpers need no throws
     * clause.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This scans every broadcast recorded since the last clearBroadcastIntents and returns true on
     * the first exact action match.
     */
    static boolean sent(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (action.equals(i.getAction())) return true;
        return false;
    }

    /**
     * While row 0 is still the empty-type loading row, it polls up to 200 rounds of 20 ms idle
     * plus 50 ms sleep, then idles 50 ms more so the posted rows get bound. It returns even if
     * loading never ends.
     */
    static AllAppsAdapter list(MainActivity a) {
        RecyclerView r = a.findViewById(R.id.recyclerApps);
        AllAppsAdapter ad = (AllAppsAdapter) r.getAdapter();
        for (int i = 0; i < 200 && ad.getItemViewType(0) == AllAppsAdapter.TYPE_VIEW_EMPTY; i++) {
            idle(20);
            sleep(50);
        }
        idle(50);
        return ad;
    }

    static void tap(MainActivity a, String title) {
        // The idle lets pending updates and layout land before the children are searched. A title
        // with no laid-out row fails the test.
        idle(50);
        RecyclerView r = a.findViewById(R.id.recyclerApps);
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView name = r.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null && title.contentEquals(name.getText())) {
                r.getChildAt(i).performClick();
                idle(10);
                return;
            }
        }
        fail("no row " + title);
    }

    /**
     * It returns an empty list whenever row 0 is the empty type, which covers both "still loading"
     * and "no matches".
     */
    static List<AppBean> shown(AllAppsAdapter ad) {
        List<AppBean> l = new ArrayList<>();
        if (ad.getItemViewType(0) != AllAppsAdapter.TYPE_VIEW_EMPTY)
            for (int i = 0; i < ad.getItemCount(); i++) l.add(ad.getItem(i));
        return l;
    }

    /** Headers as [text], checked apps marked with *. */
    static String rows(List<AppBean> beans) {
        // Header rows are the beans with an empty package name, and their desc is a string
        // resource shown in brackets. For example, a checked Chat adds "Chat*,".
        StringBuilder b = new StringBuilder();
        for (AppBean bean : beans)
            b.append(bean.getPackageName().isEmpty() ? "[" + app().getString(bean.getDesc()) + "]"
                    : bean.getTitle() + (bean.isChecked() ? "*" : "")).append(',');
        return b.toString();
    }

    /**
     * The search is depth-first, and it skips any view that is not VISIBLE together with its
     * subtree. A match needs the exact, whole text.
     */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
