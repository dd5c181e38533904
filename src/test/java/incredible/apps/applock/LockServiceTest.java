/*
 * Robolectric tests of app locking end to end. PrivacyService watches usage-stats foreground
 * events and asks LockService to show the lock for listed packages, and OverlayService shows the
 * new-app window. Each test starts from fresh settings with passcode 1234, Chat as the only locked
 * package, Chat installed with its label, and usage access granted. Helpers fake foreground
 * switches through ShadowUsageStatsManager, read back the service intents the app started, find
 * windows in the shadow window manager and send the app's own verify and relock broadcasts. The
 * tests cover the passcode overlay, missing usage access, the new-package prompt, relock timeouts,
 * screen off and fingerprint after rotation.
 */
package incredible.apps.applock;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import incredible.apps.applock.service.AppInterceptorImpl;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.PrivacyService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.FingerPrintActivity;
import incredible.apps.applock.widget.FingerPrintLockLayout;
import incredible.apps.applock.util.PreferenceSettings;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locking other apps through PrivacyService and LockService, and the new app prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockServiceTest {
    /**
     * Fake package names; only those passed to install() exist in the shadow package manager.
     */
    private static final String CHAT = "com.example.chat", HOME = "com.example.home", BANK = "com.example.bank";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshSettings(app);
        // public statics of the interceptor outlive a test
        AppInterceptorImpl.mLockedPackage = AppInterceptorImpl.mAllowedPackage = null;
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveLockStyle(1);
        // The locked-app list is stored as package names, each followed by a semicolon.
        PreferenceSettings.saveAppsList(app, CHAT + ";");
        install(CHAT, "Chat");
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void lockedAppShowsOverlayRightPasscodeLetsItThroughDisablingStops() {
        // "30" keeps a verified app open for 30 seconds after it is left, as the relock test
        // shows.
        PreferenceSettings.setRelock(app, "30");
        PreferenceSettings.saveAppsList(app, CHAT + ";" + BANK + ";");
        ServiceController<PrivacyService> privacy = startPrivacy();
        // The notification under id 1002 shows the on message while locking runs.
        assertEquals(app.getString(R.string.notification_applock_message_on), text(notification(1002)));

        LockerLayout lock = showLock(open(CHAT));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("Chat", ((TextView) lock.findViewById(R.id.tv_appname)).getText().toString());
        // Entering 1234 matches the saved passcode and hides the overlay.
        for (int id : new int[]{R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3, R.id.passcode_btn4})
            lock.findViewById(id).performClick();
        idle(300);
        assertEquals(View.GONE, lock.getVisibility());
        open(HOME);
        // Within the 30 s window, returning to Chat through HOME produces no show request.
        assertNull(open(CHAT));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PrivacyService.class);
        // Lists PrivacyService among the running services in the shadow ActivityManager before
        // locking is switched off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        OverlayService.startStop(app, false);
        // With locking off, even a listed package gets no show request, and the notification
        // switches to the off text.
        assertNull(open(BANK));
        assertEquals(app.getString(R.string.notification_applock_message_off), text(notification(1002)));
        privacy.destroy();
    }

    @Test
    public void missingUsageAccessWarnsUntilGranted() {
        // Without usage access, PrivacyService posts a warning under id 1003, and no app is
        // locked.
        usageAccess(AppOpsManager.MODE_IGNORED);
        startPrivacy();
        assertEquals(app.getString(R.string.notification_warning_title),
                notification(1003).extras.getString(Notification.EXTRA_TITLE));
        assertNull(open(CHAT));

        // Granting access while the service runs clears the warning within 100 ms of looper time,
        // and locking starts to work without a restart.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        idle(100);
        assertNull(notification(1003));
        assertEquals(CHAT, open(CHAT));
    }

    @Test
    public void newPackagePromptLockAddsItToLockedList() {
        startPrivacy();
        String fresh = "com.example.fresh";
        install(fresh, "Fresh");
        // Sent as the system would on an install; the app answers by starting OverlayService with
        // the package-added action.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", fresh, null)));
        idle(50);
        Intent prompt = nextService(OverlayService.class);
        assertEquals(OverlayService.SHOW_FLOATING_PACKAGE_ADDED, prompt.getAction());
        // The captured intent drives a real OverlayService, so its window can be inspected.
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class, prompt).create().startCommand(0, 1);
        View window = windowWith(R.id.btn_lock);
        // The prompt names the new app by its label in single quotes.
        assertTrue(((TextView) window.findViewById(R.id.appname)).getText().toString().contains("'Fresh'"));

        window.findViewById(R.id.btn_lock).performClick();
        idle(400);
        // Lock appends the package to the stored list in the same semicolon-terminated form, and
        // the overlay service stops itself.
        assertEquals(CHAT + ";" + fresh + ";", PreferenceSettings.getAppsList(app));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        assertEquals(fresh, open(fresh));
    }

    @Test
    public void relockTimeoutZeroRelocksAtOnceTimeoutKeepsAppOpenUntilItEnds() {
        startPrivacy();
        // Before any relock value is set, a verified Chat is locked again as soon as it is left
        // and reopened.
        assertEquals(CHAT, open(CHAT));
        verified(CHAT);
        open(HOME);
        assertEquals(CHAT, open(CHAT));

        PreferenceSettings.setRelock(app, "30");
        // The new value takes effect only after this broadcast, which is scoped to the app's own
        // package.
        app.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(app.getPackageName()));
        verified(CHAT);
        open(HOME);
        assertNull(open(CHAT));
        // After 31 s of looper time the 30 s window has passed, so reopening Chat locks it again.
        idle(31000);
        open(HOME);
        assertEquals(CHAT, open(CHAT));

        // switching to "after screen off" drops the pending 30 s timer
        verified(CHAT);
        PreferenceSettings.setRelock(app, "-1");
        app.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(app.getPackageName()));
        verified(CHAT);
        open(HOME);
        idle(31000);
        // With the timer dropped, Chat stays unlocked after 31 s, because it relocks only when the
        // screen goes off.
        assertNull(open(CHAT));
    }

    @Test
    public void screenOffClearsAllowedApp() {
        PreferenceSettings.setRelock(app, "-1");
        startPrivacy();
        assertEquals(CHAT, open(CHAT));
        verified(CHAT);
        open(HOME);
        // Under "-1", a verified Chat stays unlocked across app switches.
        assertNull(open(CHAT));

        // Screen off clears the allowed package, so the next open of Chat after screen on locks it
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(CHAT, open(CHAT));
    }

    /** Fingerprint in the overlay: a turned screen rebuilds the fingerprint view, which still scans; a match lets Chat through. The receivers take this app's broadcasts only. */
    @Test
    public void overlayFingerprintScansAgainAfterRotation() {
        // Enrolls a finger in the shadow FingerprintManager, so the overlay offers fingerprint.
        ShadowFingerprintManager fp = TestSupport.enrolledFinger(app);
        startPrivacy();
        LockerLayout lock = showLock(open(CHAT));
        assertNotNull(lock.findViewById(R.id.fingerprint_icon));
        int own = 0;
        // Sums the not-exported flag over the receivers for the verify-success and authenticated
        // actions. Two matching registrations that carry the flag give twice its value.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("ACTION_APPLOCK_VERIFY_SUCCESS") || w.intentFilter.hasAction(FingerPrintLockLayout.ACTION_AUTHENTICATED))
                own += w.flags & Context.RECEIVER_NOT_EXPORTED;
        assertEquals("both receivers take this app's broadcasts only", 2 * Context.RECEIVER_NOT_EXPORTED, own);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // Switches to landscape and delivers the new configuration to the running LockService, as
        // the system would on rotation.
        RuntimeEnvironment.setQualifiers("+land");
        lockService.get().onConfigurationChanged(app.getResources().getConfiguration());
        // The queue was drained above, so this is the activity started by the rebuilt fingerprint
        // view.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerPrintActivity.class.getName(), scan.getComponent().getClassName());
        // Setting up FingerPrintActivity lets the shadow manager's success reach it.
        Robolectric.buildActivity(FingerPrintActivity.class, scan).setup();
        fp.authenticationSucceeds();
        idle(50);
        assertEquals(View.GONE, lock.getVisibility());
        // Success hides the overlay and records Chat as allowed in the interceptor's static field.
        assertEquals(CHAT, AppInterceptorImpl.mAllowedPackage);
    }

    @Test
    public void onlyListedAppsAreLocked() {
        startPrivacy();
        // An unlisted package gets no show request.
        assertNull(open("com.example.notes"));
        assertEquals(CHAT, open(CHAT));
    }

    private ServiceController<PrivacyService> startPrivacy() {
        // startStop(true) starts PrivacyService by intent; that intent is taken from the shadow
        // and used to build a real service.
        OverlayService.startStop(app, true);
        ServiceController<PrivacyService> c = Robolectric.buildService(PrivacyService.class, nextService(PrivacyService.class)).create().startCommand(0, 1);
        idle(50);
        return c;
    }

    /** Brings pkg to the foreground; returns the package LockService was then told to show, or null. */
    private String open(String pkg) {
        // Adds a move-to-foreground event at the current time, then gives PrivacyService 300 ms of
        // looper time to poll it.
        ShadowUsageStatsManager usage = Shadow.extract(app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(300);
        Intent show = null;
        // Drains every LockService intent started since the last call, keeping only the latest
        // "show" one; other LockService actions are ignored.
        for (Intent i; (i = nextService(LockService.class)) != null; )
            if ("show".equals(i.getAction())) show = i;
        // Kept so showLock can start LockService with the exact intent.
        lastShow = show;
        return show == null ? null : show.getStringExtra("package");
    }

    private Intent lastShow;

    private ServiceController<LockService> lockService;

    private LockerLayout showLock(String pkg) {
        assertEquals(CHAT, pkg);
        // Starts LockService with the last show intent and returns the lock window it adds; only
        // Chat is expected here.
        lockService = Robolectric.buildService(LockService.class, lastShow).create().startCommand(0, 1);
        return (LockerLayout) windowWith(R.id.lock_container);
    }

    private void verified(String pkg) {
        // Sent to the app's own package and naming the package to allow; this is the broadcast
        // that lets an app through.
        app.sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", pkg).setPackage(app.getPackageName()));
        idle(50);
    }

    /**
     * Consumes started-service intents in order until one for cls turns up, discarding intents for
     * other classes on the way, so the order of helper calls matters. Returns null once the queue
     * is empty.
     */
    private Intent nextService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /**
     * Returns the last window in the shadow window manager whose tree contains id, and fails the
     * test if none does.
     */
    private View windowWith(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View found = null;
        for (View v : wm.getViews()) if (v.findViewById(id) != null) found = v;
        assertNotNull(found);
        return found;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Sets the usage-stats app-op for this app's uid in the shadow AppOpsManager, the access
     * PrivacyService needs before it locks anything.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Registers a minimal installed package whose nonLocalizedLabel gives the name that the lock
     * overlay and the new-app prompt show.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

}
