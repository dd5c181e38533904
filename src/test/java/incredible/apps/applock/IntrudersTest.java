/*
 * Robolectric tests of intruder capture and of the intruders screen. Each test starts from fresh
 * settings with passcode 1234, lock style 1, the intruder_attempt preference at "1" and one shadow
 * front camera, so each wrong passcode on LockActivity is photographed and stored in
 * IntruderHelper's database. wrongEntries drives the lock screen, and open() starts
 * IntrudersActivity and waits for its rows. The tests then check the stored records, the photo
 * files, the new-intruder counter, the list rows, the detail dialog and both delete actions.
 */
package incredible.apps.applock;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntrudersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final IntruderHelper db = new IntruderHelper(app);
    private ActivityController<IntrudersActivity> screen;

    /** A passcode user (1234) whose front camera catches every wrong entry (intruder_attempt 1). */
    @Before
    public void existingUser() throws Exception {
        TestSupport.freshSettings(app);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveLockStyle(1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intruder_attempt", "1").commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // ShadowCamera reports this as camera 0, so SelfieTaker's front-camera search finds it.
        ShadowCamera.addCameraInfo(0, front);
    }


    /** Enters a wrong passcode on the app's lock screen this many times. */
    private void wrongEntries(int times) {
        // One lock screen serves all attempts; it is built with an explicit LockActivity intent
        // and fully set up before any click.
        Activity lock = Robolectric.buildActivity(LockActivity.class, new Intent(app, LockActivity.class)).setup().get();
        for (int i = 0; i < times; i++) {
            // Four presses of 9 enter 9999, which differs from the saved 1234.
            for (int j = 0; j < 4; j++) lock.findViewById(R.id.passcode_btn9).performClick();
            // Gives each wrong entry one second of looper time, so the capture callback and save
            // finish before the next attempt.
            idle(1000);
        }
    }

    /** Opens the intruders screen and waits until its list shows this many rows. */
    private RecyclerView open(int rows) throws InterruptedException {
        screen = Robolectric.buildActivity(IntrudersActivity.class).setup().visible();
        AppCompatActivity a = screen.get();
        RecyclerView list = a.findViewById(R.id.recyclerIntruders);
        // Rows are bound asynchronously. The loop polls up to 100 times, each advancing the looper
        // 50 ms and sleeping 50 ms of real time, until some row's app_name view exists. A row
        // count mismatch then fails the assert rather than hanging.
        for (int i = 0; i < 100 && list.findViewById(R.id.app_name) == null; i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    /** Wrong entries are photographed and listed with app, time and photo; a row opens the detail; opening clears the count. */
    @Test
    public void caughtIntrudersAreListed() throws Exception {
        wrongEntries(2);
        assertEquals(2, PreferenceSettings.getNewIntruderCount());
        List<Intruder> stored = db.getAllLookMyPrivates();
        assertEquals(2, stored.size());
        // The first stored record's path must point at an existing file, which shows the JPEG was
        // written.
        assertTrue(new File(stored.get(0).getPicPath()).exists());

        RecyclerView list = open(2);
        // Opening the screen resets the new-intruder count to 0.
        assertEquals(0, PreferenceSettings.getNewIntruderCount());
        View row = list.getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // Row 0 matches record 0 of getAllLookMyPrivates, so the list follows the database order.
        assertEquals(IntrudersActivity.getDateByTime(stored.get(0).getTime()), ((TextView) row.findViewById(R.id.time)).getText().toString());

        row.performClick();
        idle(100);
        AppCompatActivity a = (AppCompatActivity) list.getContext();
        DialogFragment detail = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("view_intruder");
        String title = ((TextView) detail.getView().findViewById(R.id.title)).getText().toString();
        // The title begins with the locked app's name and ends with the lock type, here passcode.
        assertTrue(title, title.startsWith(app.getString(R.string.app_name)) && title.endsWith(app.getString(R.string.locktype_passcode)));

        // recreate() destroys and rebuilds the activity, so the dialog is looked up again in the
        // new fragment manager.
        screen.recreate();
        detail = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("view_intruder");
        assertEquals("the detail survives a rotation", title, ((TextView) detail.getView().findViewById(R.id.title)).getText().toString());
    }

    /** Delete one removes that row and its photo only; delete all empties the list. */
    @Test
    public void deleteOneThenAll() throws Exception {
        wrongEntries(3);
        // Taken before opening the screen, so its photo path can be checked after the delete.
        Intruder newest = db.getAllLookMyPrivates().get(0);
        RecyclerView list = open(3);

        list.getChildAt(0).findViewById(R.id.popup_menu_more).performClick();
        // The row's overflow control shows a PopupWindow, and clicking position 0 of its list
        // performs the single delete.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = find(popup.getContentView());
        items.performItemClick(null, 0, 0);
        idle(500);
        assertEquals(2, db.getAllLookMyPrivates().size());
        // Only the deleted record's photo must be gone; the other two records remain.
        assertFalse(new File(newest.getPicPath()).exists());
        assertEquals(2, list.getAdapter().getItemCount());

        // The options menu's delete item asks for confirmation in an AlertDialog, and the positive
        // button confirms.
        shadowOf((Activity) list.getContext()).clickMenuItem(R.id.menu_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(db.getAllLookMyPrivates().isEmpty());
        // With no records left, the list shows the no-intruder text in its empty row.
        assertEquals(app.getString(R.string.no_intruder), ((TextView) list.findViewById(R.id.tv_empty)).getText().toString());
    }

    /**
     * Depth-first search for the first ListView in a view tree, or null if there is none; the
     * popup's list can sit inside wrapper layouts.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
