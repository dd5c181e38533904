/*
 * Checks how LockActivity unlocks and refuses: by passcode, by pattern, by fingerprint and by the
 * recovery question, plus the wrong-entry limits. The static helpers lock, type, draw, menu and
 * text build a visible lock screen and feed it taps, touch strokes and overflow-menu picks;
 * ThemeStoreTest calls lock and type too. Every test starts from a fresh store holding passcode
 * 1234, lock style 1 and question 1 answered "Rex". Results are read from the next started intent
 * and from whether the activity is finishing.
 */
package incredible.apps.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.FingerPrintLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnlockTest {
    /**
     * Indexed by digit value, so type can turn a character into its pad button with c - '0'.
     */
    static final int[] DIGITS = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
            R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8,
            R.id.passcode_btn9};
    private final Application app = RuntimeEnvironment.getApplication();

    /** A user who set passcode 1234 (lock style 1) and answered question 1 with "Rex". */
    @Before
    public void existingUser() throws Exception {
        TestSupport.freshSettings(app);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveQuestionIndex(1);
        PreferenceSettings.saveUserAnswer("Rex", 1);
    }


    /**
     * visible() gives the views real sizes, which draw needs for its touch coordinates; the 100 ms
     * idle runs work posted during setup.
     */
    static Activity lock(Intent intent) {
        Activity a = Robolectric.buildActivity(LockActivity.class, intent).setup().visible().get();
        idle(100);
        return a;
    }

    static Activity lock() {
        return lock(new Intent(RuntimeEnvironment.getApplication(), LockActivity.class));
    }

    /** Presses the pad's digits, then waits out the shake of a wrong entry. */
    static void type(Activity a, String code) {
        // A character outside '0'..'9' gives an index outside DIGITS and throws. The 1000 ms idle
        // after the last digit lets a wrong entry's shake finish before the next input.
        for (char c : code.toCharArray()) a.findViewById(DIGITS[c - '0']).performClick();
        idle(1000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Drags a finger over the cells (row*3+col) of the pattern view. */
    static void draw(Activity a, int... cells) {
        BaseLockPatternView v = a.findViewById(R.id.pattern_view);
        // Treats the grid as a square of side min(width, height), centred in the view, and touches
        // cell c at column c%3, row c/3, at the cell's centre. Example: cell 5 is column 2, row 1,
        // so x = offset + 2.5 * cell and y = offset + 1.5 * cell.
        float side = Math.min(v.getWidth(), v.getHeight()), cell = side / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs cells.length + 1 times: DOWN on the first cell, MOVE through the rest, then UP
        // again on the last cell, each event 20 ms after the one before.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action,
                    (v.getWidth() - side) / 2 + cell * (c % 3 + .5f), (v.getHeight() - side) / 2 + cell * (c / 3 + .5f), 0));
        }
    }

    /** Opens the overflow menu (menu_more) and picks the entry with this label. */
    static void menu(Activity a, String label) {
        a.findViewById(R.id.menu_more).performClick();
        // The host's list popup only records show(); its adapter and listener are what a tap reaches.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // Reads the popup's private adapter and listener by reflection.
        ListAdapter items = ReflectionHelpers.getField(popup, "mAdapter");
        AdapterView.OnItemClickListener tap = ReflectionHelpers.getField(popup, "mItemClickListener");
        for (int i = 0; i < items.getCount(); i++) {
            // Every item equal to the label is tapped, with its index given as both position and
            // id and a null parent and view.
            if (label.equals(items.getItem(i))) tap.onItemClick(null, null, i, i);
        }
        idle(100);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensMain(Activity a) {
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private void assertSentHome(Activity a) {
        Intent home = next();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    /** A wrong passcode is refused, the right one opens MainActivity, or the themes with open_theme. */
    @Test
    public void passcodeUnlocksToMainOrThemes() {
        Activity a = lock();
        type(a, "1111");
        assertNull(next());
        assertFalse(a.isFinishing());
        type(a, "1234");
        assertOpensMain(a);

        Activity b = lock(new Intent(app, LockActivity.class).putExtra("open_theme", true));
        type(b, "1234");
        assertEquals("incredible.apps.applock.ACTION_OPEN_THEMES", next().getAction());
        assertTrue(b.isFinishing());
    }

    /** Wrong entries: alert from getAttempt() on, picture from getSelfieAttempt() up to the 4th, home on the 5th. */
    @Test
    public void attemptLimits() {
        // The limits are stored as strings. With alert 2 and picture 3 the expected counts are:
        // alerts {0,1,2,3,3}, from the 2nd wrong entry on; pictures {0,0,1,2,2}, on the 3rd and
        // 4th. The 5th entry adds neither and sends the user home.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("alert_attempt", "2").putString("intruder_attempt", "3").commit();
        // A front camera is registered so an intruder picture can be taken; each MediaPlayer
        // created is counted as one alert, and every media source is given a 1000 ms duration.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        IntruderHelper intruders = new IntruderHelper(app);

        Activity a = lock();
        int[] alerts = {0, 1, 2, 3, 3}, pictures = {0, 0, 1, 2, 2};
        for (int i = 0; i < 5; i++) {
            type(a, "9999");
            assertEquals("alerts after wrong entry " + (i + 1), alerts[i], sounds.size());
            assertEquals("pictures after wrong entry " + (i + 1), pictures[i], intruders.getAllLookMyPrivates().size());
            if (i < 4) assertNull(next());
        }
        // The third alert is still playing when the loop ends, and the first stored intruder
        // record has pass type 1 and this app's package.
        assertTrue(sounds.get(2).isPlaying());
        assertEquals(1, intruders.getAllLookMyPrivates().get(0).getPassType());
        assertEquals(app.getPackageName(), intruders.getAllLookMyPrivates().get(0).getPackageName());
        assertSentHome(a);
    }

    /** "Forgot passcode": a wrong answer is refused, the right one opens SetLockActivity to reset the passcode. */
    @Test
    public void forgotPasscodeNeedsTheRightAnswer() {
        // "Max" is refused with a field error and nothing starts. " rex " is accepted, so the
        // answer is matched ignoring surrounding spaces and case, and SetLockActivity opens in
        // mode 1 with the forget extra.
        Activity a = lock();
        menu(a, a.getString(R.string.unlock_forget, a.getString(R.string.locktype_passcode)));
        EditText answer = a.findViewById(R.id.et_answer);
        answer.setText("Max");
        a.findViewById(R.id.fab_reset).performClick();
        assertNotNull(answer.getError());
        assertNull(next());
        answer.setText(" rex ");
        a.findViewById(R.id.fab_reset).performClick();
        Intent reset = next();
        assertEquals(SetLockActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(1, reset.getIntExtra("mode", -1));
        assertTrue(reset.hasExtra("forget"));
        assertTrue(a.isFinishing());
    }

    /** Pattern style: a wrong pattern is refused, the drawn one unlocks; the menu switches to the passcode. */
    @Test
    public void patternUnlockAndMenuSwitch() {
        // In SetLockActivity mode 0 the pattern is drawn twice, once to set it and once to confirm
        // it, which switches the lock style to 0.
        Activity set = Robolectric.buildActivity(SetLockActivity.class,
                new Intent(app, SetLockActivity.class).putExtra("mode", 0)).setup().visible().get();
        idle(100);
        draw(set, 0, 1, 2, 5);
        draw(set, 0, 1, 2, 5);
        assertEquals(0, PreferenceSettings.getLockStyleType());

        Activity a = lock();
        // Cells 0, 3, 6, 7 trace the left column and then the bottom middle, unlike the saved 0,
        // 1, 2, 5; the 1100 ms idle waits out the error state before the right pattern is drawn.
        draw(a, 0, 3, 6, 7);
        assertEquals(a.getString(R.string.msg_try_again), text(a, R.id.pattern_lock_title));
        assertNull(next());
        idle(1100);
        draw(a, 0, 1, 2, 5);
        assertOpensMain(a);

        Activity b = lock();
        // Switching to the passcode from the menu takes the pattern view out of the layout.
        menu(b, b.getString(R.string.unlock_using_passcode));
        assertNull(b.findViewById(R.id.pattern_view));
        type(b, "1234");
        assertOpensMain(b);
    }

    /** On a narrow screen the pad's cells are taller than wide; its keys stay square. */
    @Test
    @Config(qualifiers = "w320dp-h720dp-xhdpi")
    public void padKeysStaySquareInTallCells() {
        View key = lock().findViewById(R.id.passcode_btn5);
        assertEquals(key.getWidth(), key.getHeight());
    }

    /** With hardware and an enrolled finger the lock offers fingerprint; misses count, a match unlocks; switching away ends the scan; "forgot" outlasts a stop. */
    @Test
    public void fingerprintUnlock() {
        // The first view in lock_container must be the fingerprint layout. Four misses start
        // nothing and the fifth sends the user home, the same limit of five as for passcodes.
        ShadowFingerprintManager fp = TestSupport.enrolledFinger(app);

        Activity a = lock();
        assertTrue(((ViewGroup) a.findViewById(R.id.lock_container)).getChildAt(0) instanceof FingerPrintLayout);
        assertNotNull(a.findViewById(R.id.fingerprint_icon));
        for (int i = 0; i < 4; i++) fp.authenticationFails();
        assertNull(next());
        fp.authenticationFails();
        assertSentHome(a);

        Activity b = lock();
        fp.authenticationSucceeds();
        assertOpensMain(b);

        Activity c = lock();
        fp.authenticationFails();
        menu(c, c.getString(R.string.unlock_using_passcode));
        // The shadow throws when no authentication is pending, so this proves that switching to
        // the passcode cancelled the scan.
        assertThrows("no scan is left running", IllegalStateException.class, fp::authenticationSucceeds);
        assertNull(next());
        type(c, "1234");
        assertOpensMain(c);

        // Switches to the passcode, opens "forgot", then runs a full pause, stop, restart, start
        // and resume; the answer field must survive that cycle.
        ActivityController<LockActivity> d = Robolectric.buildActivity(LockActivity.class).setup();
        menu(d.get(), d.get().getString(R.string.unlock_using_passcode));
        menu(d.get(), d.get().getString(R.string.unlock_forget, d.get().getString(R.string.locktype_passcode)));
        d.pause().stop().restart().start().resume();
        assertNotNull("the recovery screen stays", d.get().findViewById(R.id.et_answer));
    }
}
