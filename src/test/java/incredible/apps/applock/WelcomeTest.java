/*
 * Drives WelcomeActivity through first-run setup and through the help mode. Before each test the
 * lock state is reset through SetLockTest, three launcher apps are installed into the shadow
 * package manager, and usage access is left at MODE_DEFAULT as on a fresh device. Permissions are
 * granted by changing shadow state and then firing the callback or lifecycle event the activity
 * checks on. started() drains the queue of started activities, so each check sees only intents
 * started since the one before. SetLockTest.reset runs again after each test.
 */
package incredible.apps.applock;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.redbooth.WelcomeCoordinatorLayout;

import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.WelcomeActivity;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import static incredible.apps.applock.TestSupport.idle;
import static incredible.apps.applock.SetLockTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The runtime permissions expected in a single request; grantAll grants the same list.
     */
    private static final String[] RUNTIME = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void setUp() throws Exception {
        new SetLockTest().reset();
        install("com.android.settings", "Settings");
        install("com.whatsapp", "WhatsApp");
        install("com.example.notes", "Notes");
        usageAccess(AppOpsManager.MODE_DEFAULT);
    }

    @After
    public void tearDown() {
        new SetLockTest().reset();
    }

    /**
     * Registers a package together with a Main activity that has a MAIN/LAUNCHER filter, so the
     * app shows up in launcher queries.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
    }

    /** Usage access as on a device: MODE_DEFAULT until the user allows it. */
    private void usageAccess(int mode) throws Exception {
        // The app-op mode is stored per uid and package, so the uid is read from this app's own
        // ApplicationInfo.
        int uid = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).uid;
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), mode);
    }

    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(RUNTIME);
        ShadowSettings.setCanDrawOverlays(true);
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    /** The started activity with this action, if any, among those started since the last call. */
    private Intent started(String action) {
        // Empties the whole queue and keeps the last intent with this action, so later calls never
        // see these intents again.
        Intent i, found = null;
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            if (action.equals(i.getAction())) found = i;
        return found;
    }

    private static ActivityController<WelcomeActivity> welcome(Intent intent) {
        // Built visible, then idled 500 ms so the posted page setup runs.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().visible();
        idle(500);
        return c;
    }

    private static WelcomeCoordinatorLayout pager(WelcomeActivity w) {
        return (WelcomeCoordinatorLayout) w.findViewById(R.id.coordinator);
    }

    private static int page(WelcomeActivity w) {
        return pager(w).getPageSelected();
    }

    private static boolean listShown(WelcomeActivity w) {
        return w.findViewById(R.id.frame_recomendded).getVisibility() == View.VISIBLE;
    }

    private static View row(WelcomeActivity w, int i) {
        return ((RecyclerView) w.findViewById(R.id.recyclerApps)).getChildAt(i);
    }

    private static boolean checked(WelcomeActivity w, int i) {
        return ((CheckBox) row(w, i).findViewById(R.id.switch_app)).isChecked();
    }

    /** Launcher -> welcome pages -> theme -> passcode twice -> question -> permissions -> list -> Lock. */
    @Test
    public void firstRunSetsUpLockAndLocksChosenApps() throws Exception {
        // Launching the app goes to LockActivity, which with no lock set finishes at once and
        // starts WelcomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(Robolectric.buildActivity(LockActivity.class, launch).setup().get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<WelcomeActivity> c = welcome(next);
        WelcomeActivity w = c.get();
        // First run has seven pages; help mode below has only four.
        assertEquals(7, pager(w).getNumOfPages());
        w.findViewById(R.id.next).performClick();
        idle(500);
        assertEquals(1, page(w));

        // Choosing light recreates the activity (a new instance in the controller), so w is
        // fetched again; the new screen keeps light checked and has moved to page 2.
        w.findViewById(R.id.rb_light).performClick();
        idle(500);
        assertTrue(PreferenceSettings.isLight(app));
        assertNotSame(w, c.get());
        w = c.get();
        assertTrue(((RadioButton) w.findViewById(R.id.rb_light)).isChecked());
        assertEquals(2, page(w));

        // Skip goes from page 2 straight to page 4.
        w.findViewById(R.id.skip).performClick();
        idle(500);
        assertEquals(4, page(w));
        // The passcode is entered once to set it and once to confirm it, which stores it with lock
        // style 1 and moves to page 5.
        type(w, "2580");
        type(w, "2580");
        assertEquals("2580", PreferenceSettings.getRecoveryPasscode());
        assertEquals(1, PreferenceSettings.getLockStyleType());
        assertEquals(5, page(w));

        ((Spinner) w.findViewById(R.id.sp_seq)).setSelection(2);
        idle(100);
        ((EditText) w.findViewById(R.id.et_answer)).setText("blue");
        assertTrue(w.findViewById(R.id.fab_answer).isEnabled());
        w.findViewById(R.id.fab_answer).performClick();
        idle(500);
        assertEquals(2, PreferenceSettings.getQuestionIndex());
        assertEquals("blue", PreferenceSettings.getUserAnswer());
        assertEquals(6, page(w));
        // The app list stays hidden until every permission is in place.
        assertFalse(listShown(w));

        // With everything already granted, the tap goes straight to usage access settings; the
        // pause and resume make the page check again and show the list.
        grantAll();
        w.findViewById(R.id.btn_setOn_new).performClick();
        assertNotNull(started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        c.pause().resume();
        idle(500);
        assertTrue(listShown(w));

        CheckBox all = (CheckBox) w.findViewById(R.id.switch_all);
        // Two of the three installed apps are listed, all checked at first. Unchecking "all"
        // clears both rows, and tapping row 1 checks only it, which is saved as "com.whatsapp;"
        // with a trailing separator.
        assertEquals(2, ((RecyclerView) w.findViewById(R.id.recyclerApps)).getAdapter().getItemCount());
        assertTrue(all.isChecked());
        all.performClick();
        idle(100);
        assertFalse(checked(w, 0) || checked(w, 1));
        row(w, 1).performClick();
        w.findViewById(R.id.btn_lock).performClick();
        assertEquals("com.whatsapp;", PreferenceSettings.getAppsList(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    /** Help: only the four intro pages, no setup; skip closes the screen. */
    @Test
    public void helpShowsIntroPagesOnly() {
        // Help mode builds no app-list adapter, and skip finishes the screen.
        WelcomeActivity w = welcome(new Intent(app, WelcomeActivity.class).putExtra("help", true)).get();
        assertEquals(4, pager(w).getNumOfPages());
        assertNull(((RecyclerView) w.findViewById(R.id.recyclerApps)).getAdapter());
        w.findViewById(R.id.skip).performClick();
        assertTrue(w.isFinishing());
    }

    /** The permission page asks for each missing thing in turn: runtime permissions, overlay, usage access. */
    @Test
    public void permissionPageAsksForWhatIsMissing() throws Exception {
        ActivityController<WelcomeActivity> c = welcome(new Intent(app, WelcomeActivity.class));
        WelcomeActivity w = c.get();
        // The first tap requests both runtime permissions together.
        w.findViewById(R.id.btn_setOn_new).performClick();
        assertEquals(Arrays.asList(RUNTIME), Arrays.asList(shadowOf(w).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(RUNTIME);
        // The result callback is called directly, with request code 22; it must then show a dialog
        // whose positive button opens overlay settings.
        w.onRequestPermissionsResult(22, RUNTIME, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent overlay = started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertNotNull(overlay);
        // A cancelled result while drawing over apps is still denied shows the dialog again and
        // does not move on to usage access.
        shadowOf(w).receiveResult(overlay, android.app.Activity.RESULT_CANCELED, null);
        idle(100);
        assertNull("no usage access step without the overlay", started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertTrue("the overlay is asked for again", ShadowDialog.getLatestDialog().isShowing());

        // Once overlays are allowed, the OK result moves on to usage access settings; the list
        // appears only after usage access is allowed and the activity resumes.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(w).receiveResult(overlay, android.app.Activity.RESULT_OK, null);
        idle(100);
        assertNotNull(started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertFalse(listShown(w));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertTrue(listShown(w));
    }
}
