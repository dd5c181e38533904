/*
 * Tests the notification lock and the push-message handler. NotificationService receives
 * notifications through the shadow's active list and onNotificationPosted. It moves those of
 * locked apps into NotifDbUtil on another thread and posts a summary notification with id 1001.
 * NotificationActivity is gated by LockService, lists the stored entries newest first, opens them
 * and deletes them. A separate test feeds a RemoteMessage into the messaging service and checks
 * the service it starts and the notification it posts. The polling in waitFor is needed because
 * the storing and the list updates finish off the main thread.
 */
package incredible.apps.applock;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import incredible.apps.applock.notification.NotifDbUtil;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.MyFirebaseMessagingService;
import incredible.apps.applock.service.NotificationService;
import incredible.apps.applock.service.PrivacyService;
import incredible.apps.applock.ui.activity.NotificationActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.NotificationAdapter;
import incredible.apps.applock.util.PreferenceSettings;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification lock and the push message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationLockTest {
    private static final String CHAT = "com.example.chat";
    private Application app;

    /**
     * Every test starts with only CHAT locked and the blocker on. One test turns the blocker off
     * partway through.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshSettings(app);
        PreferenceSettings.saveAppsList(app, CHAT + ";");
        PreferenceSettings.setNotificationBlocker(true);
    }

    @Test
    public void lockedAppNotificationsAreStoredListedOpenedAndCleared() {
        // Both CHAT notifications are taken off the active list at once, while storing and the
        // summary arrive later, so the wait needs both conditions.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        NotificationService listener = service.get();
        post(listener, CHAT, 1, "Anna", 1000, 0);
        post(listener, CHAT, 2, "Ben", 2000, 0);
        assertEquals(0, listener.getActiveNotifications().length);
        waitFor(() -> NotifDbUtil.getAllNotification().size() == 2 && notification(1001) != null);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(notification(1001).contentIntent).getSavedIntent().getComponent().getClassName());

        // Opening the screen first asks LockService to show the lock for this app's own package.
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
        Intent gate = next(LockService.class);
        assertEquals("show", gate.getAction());
        assertEquals(app.getPackageName(), gate.getStringExtra("package"));
        RecyclerView list = screen.get().findViewById(R.id.recyclerNotifications);
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        // Ben, posted at 2000, is above Anna, posted at 1000, so the newest entry comes first.
        assertEquals("Ben", title(list, 0));
        assertEquals("Anna", title(list, 1));

        // Tapping Anna fires her own content intent ("open:1") and removes only that entry from
        // the list and the database.
        list.getChildAt(1).performClick();
        assertEquals("open:1", shadowOf(app).getNextStartedActivity().getAction());
        waitFor(() -> adapter.getCount() == 1);
        assertEquals(1, NotifDbUtil.getAllNotification().size());

        // Deleting through the menu and confirming empties the list and the database, cancels the
        // 1001 summary and shows the empty-row text.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter.getCount() == 0);
        assertTrue(NotifDbUtil.getAllNotification().isEmpty());
        assertNull(notification(1001));
        assertEquals(app.getString(R.string.no_notification), ((TextView) list.getChildAt(0).findViewById(R.id.tv_empty)).getText().toString());
        screen.get().finish();
        service.destroy();
    }

    @Test
    public void onlyClearableNotificationsOfLockedAppsWhileLockIsOnAreTaken() {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        NotificationService listener = service.get();
        // Three posts, each excluded for a different reason: notes is not locked, the call is
        // ongoing, and the last one arrives after the blocker is turned off. All three stay
        // active.
        post(listener, "com.example.notes", 1, "Notes", 1000, 0);
        post(listener, CHAT, 2, "Call", 2000, Notification.FLAG_ONGOING_EVENT);
        PreferenceSettings.setNotificationBlocker(false);
        post(listener, CHAT, 3, "Anna", 3000, 0);
        assertEquals(3, listener.getActiveNotifications().length);
        // A fixed idle gives any background storing time to run before the test checks that
        // nothing was stored.
        idle(200);
        assertTrue(NotifDbUtil.getAllNotification().isEmpty());
        assertNull(notification(1001));
        service.destroy();
    }

    @Test
    public void pushMessageResyncsLockServiceAndPostsThemesNotification() {
        // The service is driven directly through onMessageReceived with a data bundle that carries
        // the body text.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "New themes are out");
        service.onMessageReceived(new RemoteMessage(data));

        // The message restarts PrivacyService and posts exactly one notification. Tapping it opens
        // ThemesActivity with ACTION_OPEN_THEMES.
        assertNotNull(next(PrivacyService.class));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New themes are out", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("incredible.apps.applock.ACTION_OPEN_THEMES", open.getAction());
        assertEquals(ThemesActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * The id doubles as the PendingIntent request code, so each content intent stays distinct. The
     * time becomes the post time that orders the rows. The StatusBarNotification is added to the
     * shadow's active list before the callback, so the service can see it and remove it.
     */
    private void post(NotificationService listener, String pkg, int id, String title, long time, int flags) {
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(title + " wrote")
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("open:" + id), PendingIntent.FLAG_IMMUTABLE))
                .build();
        n.flags |= flags;
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, time);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    /**
     * It reads the title of a row the RecyclerView has laid out, so the row must be on screen.
     */
    private String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * It returns null when no notification with this id was posted or when it was cancelled.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * It drains the queue of started services until one matches the class. Non-matching intents
     * are consumed, and it returns null when the queue runs out.
     */
    private Intent next(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /**
     * It polls up to 100 rounds of main-looper idle plus a 50 ms sleep. An interrupt stops the
     * wait early, but the final assert still runs.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue(done.getAsBoolean());
    }

}
