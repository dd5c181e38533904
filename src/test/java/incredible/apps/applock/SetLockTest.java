/*
 * Drives SetLockActivity, the screen that records a new lock, through its pattern mode (mode 0)
 * and passcode mode (mode 1). It checks what the screen writes through PreferenceSettings: the
 * lock style, the pattern's SHA-1 hex, the passcode and its length. Each test starts the activity
 * with an intent, feeds it input with draw or type, and reads the title text, the visible dots and
 * the activity's result. reset runs before and after every test so stored values cannot leak from
 * one test into the next.
 */
package incredible.apps.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;

import static incredible.apps.applock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SetLockTest {
    /**
     * Pad button ids indexed by digit value, so DIGITS[7] is the 7 key; type depends on this
     * order.
     */
    static final int[] DIGITS = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
            R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8,
            R.id.passcode_btn9};

    @Before
    @After
    public void reset() {
        // PreferenceSettings keeps its store across tests of one JVM: clear what these tests set.
        PreferenceSettings.init(RuntimeEnvironment.getApplication());
        // init must come first because these saves write to the store it sets up. Style -1 with a
        // null pattern and null passcode gives each test nothing saved to start from.
        PreferenceSettings.saveLockStyle(-1);
        PreferenceSettings.saveRecoveryPasscode(null, 4);
        PreferenceSettings.saveRecoveryPattern(null);
    }


    /** Presses the pad's digit views one by one, then waits out the pad's slide animation. */
    static void type(Activity a, String code) {
        // c - '0' turns a digit character into its index, so code may contain only '0' to '9'. The
        // single idle runs after all the digits, not after each one.
        for (char c : code.toCharArray()) a.findViewById(DIGITS[c - '0']).performClick();
        idle(1000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Activity start(Intent intent) {
        // visible() attaches and lays out the window so the views have real sizes, which draw
        // needs to place its touches.
        Activity a = Robolectric.buildActivity(SetLockActivity.class, intent).setup().visible().get();
        idle(100);
        return a;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), SetLockActivity.class);
    }

    /** Drags a finger over the cells (index row*3+col) of the pattern view. */
    private static void draw(Activity a, int... cells) {
        BaseLockPatternView v = (BaseLockPatternView) a.findViewById(R.id.pattern_view);
        // The grid is taken as a square with the view's shorter side, centred in the view and
        // split into three cells per side.
        float side = Math.min(v.getWidth(), v.getHeight()), cell = side / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell 5 gives column 5 % 3 = 2 and row 5 / 3 = 1, so its centre lies 2.5 cells across
            // and 1.5 cells down from the square's corner, plus the margin that centres the
            // square.
            float x = (v.getWidth() - side) / 2 + cell * (cells[i] % 3 + .5f);
            float y = (v.getHeight() - side) / 2 + cell * (cells[i] / 3 + .5f);
            // One gesture: DOWN on the first cell, then a MOVE for each later cell, 20 ms apart,
            // all sharing the same down time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
            if (i == cells.length - 1)
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(100);
    }

    /** The stored form of a pattern: SHA-1 hex of its cell indices. */
    private static String sha1(int... cells) throws Exception {
        // Each cell index becomes one byte, so cells 0, 1, 2, 5 hash the bytes 0, 1, 2, 5.
        byte[] b = new byte[cells.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) cells[i];
        StringBuilder sb = new StringBuilder();
        // & 0xff stops negative bytes from sign-extending, and %02x keeps leading zeros, giving 40
        // lower-case hex characters for the 20-byte digest.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** A pattern of four dots drawn twice is saved and the pattern style (0) recorded. */
    @Test
    public void patternDrawnTwiceIsSaved() throws Exception {
        Activity a = start(intent().putExtra("mode", 0));
        // The first draw is only held: the title asks for a confirm and nothing is saved yet.
        draw(a, 0, 1, 2, 5);
        assertEquals(a.getString(R.string.msg_redraw_pattern_to_confirm), text(a, R.id.pattern_lock_title));
        draw(a, 0, 1, 2, 5);
        assertEquals(0, PreferenceSettings.getLockStyleType());
        assertEquals(sha1(0, 1, 2, 5), PreferenceSettings.getRecoveryPattern());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** A pattern under 4 dots is refused; a confirm that differs starts over from the first draw. */
    @Test
    public void shortOrMismatchedPatternIsNotSaved() throws Exception {
        Activity a = start(intent().putExtra("mode", 0));
        // Three dots are refused outright and do not count as the first draw, since the following
        // four-dot draw is still treated as a first draw.
        draw(a, 0, 1, 2);
        assertEquals(a.getString(R.string.apmsg_connect_4_dots), text(a, R.id.pattern_lock_title));
        draw(a, 0, 1, 2, 5);
        assertEquals(a.getString(R.string.msg_redraw_pattern_to_confirm), text(a, R.id.pattern_lock_title));
        // A confirm that differs shows try again, saves nothing and keeps the screen open.
        draw(a, 0, 3, 6, 7);
        assertEquals(a.getString(R.string.msg_try_again), text(a, R.id.pattern_lock_title));
        assertNull(PreferenceSettings.getRecoveryPattern());
        assertFalse(a.isFinishing());
        // After the mismatch two matching draws are needed again: the first becomes the new first
        // draw and the second confirms it.
        draw(a, 0, 3, 6, 7);
        draw(a, 0, 3, 6, 7);
        assertEquals(sha1(0, 3, 6, 7), PreferenceSettings.getRecoveryPattern());
        assertTrue(a.isFinishing());
    }

    /** Passcode create -> confirm mismatch says so and drops the first entry -> a new code entered twice is saved (style 1). */
    @Test
    public void passcodeConfirmMismatchStartsOver() {
        Activity a = start(intent().putExtra("mode", 1));
        type(a, "1234");
        assertEquals(a.getString(R.string.passcode_title_confirm), text(a, R.id.passcode_lock_title));
        // The four 9s are pressed with no idle, so the wrong-confirm title is checked at once,
        // before the pause that follows it.
        for (int i = 0; i < 4; i++) a.findViewById(DIGITS[9]).performClick();
        assertEquals(a.getString(R.string.passcode_title_confirm_wrong), text(a, R.id.passcode_lock_title));
        idle(1000);
        // After that pause the screen is back at create and the 1234 entry is gone, so 5678 has to
        // be entered twice.
        assertEquals(a.getString(R.string.passcode_title_create), text(a, R.id.passcode_lock_title));
        assertNull(PreferenceSettings.getRecoveryPasscode());
        assertFalse(a.isFinishing());
        type(a, "5678");
        type(a, "5678");
        assertEquals("5678", PreferenceSettings.getRecoveryPasscode());
        assertEquals(1, PreferenceSettings.getLockStyleType());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Counts only the visible dots in the dot row, which show the passcode length the screen
     * expects.
     */
    private static int dots(Activity a) {
        ViewGroup row = (ViewGroup) a.findViewById(R.id.passcode_dot_parent);
        int n = 0;
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    /** The length from settings ("number", 4..8) sets dots and digits; it becomes the length setting. */
    @Test
    public void passcodeLengthIsHonoured() {
        Activity a = start(intent().putExtra("mode", 1).putExtra("number", 6));
        assertEquals(6, dots(a));
        // Four of six digits leave the create title in place; the screen moves on only once all
        // six digits are in.
        type(a, "1234");
        assertEquals(a.getString(R.string.passcode_title_create), text(a, R.id.passcode_lock_title));
        type(a, "56");
        assertEquals(a.getString(R.string.passcode_title_confirm), text(a, R.id.passcode_lock_title));
        type(a, "123456");
        assertEquals("123456", PreferenceSettings.getRecoveryPasscode());
        assertEquals(6, PreferenceSettings.getPasscodeLengthValue());
        // Started with no number extra, the screen uses the saved length, now 6; an explicit
        // number of 8 overrides it.
        assertEquals(6, dots(start(intent().putExtra("mode", 1))));
        assertEquals(8, dots(start(intent().putExtra("mode", 1).putExtra("number", 8))));
    }
}
