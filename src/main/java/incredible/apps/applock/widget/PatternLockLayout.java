/*
 * Hosts a pattern grid and a hint line, and runs two flows through one Stage value. The first sets
 * a new pattern: DRAW, then CONFIRM, then CONFIRMCORRECT, which stores the pattern's SHA-1 through
 * PreferenceSettings. The second unlocks: UNLOCK checks a drawing against that stored hash, and
 * UnlockWrong is a timed error state. The grid reports each finished drawing to onPatternDetected,
 * which picks the next stage. updateStage then sets the hint, turns input on or off and applies
 * that stage's side effects. A shared delayed runnable clears the grid after errors or a success,
 * and IOnPatternListener receives the results.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.pattern.LockPatternUtils;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PatternLockLayout extends FrameLayout implements
        BaseLockPatternView.OnPatternListener {

    protected BaseLockPatternView mPatternView;

    /**
     * Wait before a wrong or too-short drawing is wiped; successful unlocks and UnlockWrong use
     * the shorter 1000 ms delay of postClearSuccessPatternRunnable.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    protected TextView mMessageText;

    /**
     * Starts in DRAW, so a new instance runs the set-pattern flow until updateStage(Stage.UNLOCK)
     * is called.
     */
    private Stage mStage = Stage.DRAW;
    private int mMinPatternSize;

    /**
     * Copy of the first valid drawing, held from DRAW until the second drawing is compared against
     * it in CONFIRM.
     */
    private List<BaseLockPatternView.Cell> mPattern;

    private IOnPatternListener listener;

    /**
     * Each stage pairs the hint shown on entry with whether the grid accepts input, and
     * updateStage applies both. UnlockWrong's text is never applied there; onPatternDetected sets
     * the hint itself before entering it.
     */
    public enum Stage {
        DRAW(R.string.msg_draw_an_unlock_pattern, true), DRAWTOOSHORT(
                R.string.apmsg_connect_4_dots,
                true), DRAWVALID(
                R.string.msg_pattern_recorded,
                false), CONFIRM(R.string.msg_redraw_pattern_to_confirm,
                true), CONFIRMWRONG(R.string.msg_try_again,
                true), CONFIRMCORRECT(R.string.msg_your_new_unlock_pattern,
                false), UNLOCK(R.string.msg_draw_pattern_to_unlock,
                true), UnlockWrong(R.string.msg_try_again, false);
        final public int messageId;
        final public boolean patternEnabled;

        Stage(int messageId, boolean patternEnabled) {
            this.messageId = messageId;
            this.patternEnabled = patternEnabled;
        }
    }

    public void setListener(IOnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Results carry the stage that produced them: success comes from CONFIRMCORRECT with the new
     * pattern or from UNLOCK with the drawn one.
     */
    public interface IOnPatternListener {
        void onPatternSuccess(Stage stage, List<BaseLockPatternView.Cell> pattern);

        void onPatternWrong(Stage stage);

    }

    public PatternLockLayout(Context context) {
        super(context);
        init(false);
    }

    public PatternLockLayout(Context context, boolean isThemed) {
        super(context);
        init(isThemed);
    }

    /**
     * A configuration change clears the drawing and any pending clear, but leaves the stage as it
     * was.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reset();
    }

    /**
     * Leaves the grid empty, in Correct mode and accepting input, whatever the current stage's
     * patternEnabled says.
     */
    public void reset() {
        initPref();
        removeClearPatternRunnable();
        mPatternView.clearPattern();
        mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
        mPatternView.setInputEnabled(true);
    }

    private void init(boolean isThemed) {

        boolean isModern = true;
        JSONObject themeJson = null;

        // Without a theme or its pattern JSON, the modern layout is used. A theme JSON lacking
        // "pattern_modern" gets false from optBoolean and selects the classic layout.
        if (isThemed) {
            themeJson = LockThemeUtils.getInstance().getPatternJSON();
            if (themeJson != null) {
                isModern = themeJson.optBoolean("pattern_modern");
            }
        }

        int resId = isModern ? R.layout.layout_patternlock_modern
                : R.layout.layout_patternlock;

        // Inflated with no parent and then added, so the root's layout_ attributes are not
        // applied. initView must follow addView because findViewById searches the children.
        View layout = LayoutInflater.from(getContext()).inflate(resId, null);
        addView(layout);

        initView(Stage.DRAW);

        // Theme styling runs after initView because it needs mMessageText and mPatternView.
        if (themeJson != null) {
            initTheme(themeJson);
        } else {
            mMessageText.setTextColor(DeviceUtils.getColor(getContext(),
                    R.attr.defaultLocHintTextColor));
        }

    }

    public void initTheme(JSONObject themeJSON) {
        Typeface tf = LockThemeUtils.getInstance()
                .getPatternHintTypeFace(themeJSON);

        if (tf != null) {
            mMessageText.setTypeface(tf);
        }

        mMessageText.setTextColor(LockThemeUtils.getInstance().getColorInt(
                themeJSON, "hint_text_color", DeviceUtils.fetchAccentColor(getContext())));

        mPatternView.initTheme(themeJSON);

    }

    private void initView(Stage stage) {

        // With a minimum of 4 cells, a 3-cell drawing in DRAW leads to DRAWTOOSHORT.
        mMinPatternSize = 4;

        mMessageText = (TextView) findViewById(R.id.pattern_lock_title);

        mPatternView = (BaseLockPatternView) findViewById(R.id.pattern_view);

        // updateStage below at once replaces this prompt with the given stage's hint.
        mMessageText.setText(R.string.msg_draw_pattern_to_unlock);

        mPatternView.setInStealthMode(false);
        mPatternView
                .setHapticFeedbackEnabled(isHapticFeedbackPatternEnabled());
        mPatternView.setOnPatternListener(this);
        updateStage(stage);
    }

    /**
     * Removes the clear pattern timer.
     */
    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Clear pattern after a delay.
     */
    protected void postClearPatternRunnable() {
        // Removing first keeps a single clear pending, so a new error restarts the full 2000 ms
        // wait.
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable,
                CLEAR_PATTERN_DELAY_MILLI);
    }

    // clear with short time for success pattern
    protected void postClearSuccessPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, 1000);
    }

    // clears the pattern, re-enables input and returns to unlock stage after a wrong attempt
    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
            mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
            mPatternView.setInputEnabled(true);
            // Only UnlockWrong moves on here: after the pause it returns to UNLOCK and its prompt.
            // Other stages keep their stage and hint.
            if (mStage == Stage.UnlockWrong) {
                updateStage(Stage.UNLOCK);
            }
        }
    };

    @Override
    public void onPatternStart() {
        // Cancels a pending clear so it cannot wipe a drawing mid-gesture, and drops the Wrong
        // mode left by the last attempt.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    public void initPref() {
        mPatternView.clearPattern();
        mPatternView.setInStealthMode(PreferenceSettings.isStealthPattern());
        mPatternView.setTactileFeedbackEnabled(PreferenceSettings
                .isHapticFeedback());
    }

    @Override
    public void onPatternCellAdded(List<BaseLockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<BaseLockPatternView.Cell> pattern) {

        // DRAW stages check length, CONFIRM stages compare with mPattern, UNLOCK checks the stored
        // hash, and any other stage ignores the drawing.
        switch (mStage) {

            case DRAW:
            case DRAWTOOSHORT:
                if (pattern.size() < mMinPatternSize) {
                    updateStage(Stage.DRAWTOOSHORT);
                } else {
                    // A separate list, so mPattern is not the object the grid passed in.
                    mPattern = new ArrayList<BaseLockPatternView.Cell>(pattern);
                    updateStage(Stage.DRAWVALID);
                }
                break;

            case CONFIRM:
            case CONFIRMWRONG:

                // List.equals compares cells in order, so the same dots drawn in another order
                // count as wrong.
                if (pattern.equals(mPattern)) {
                    updateStage(Stage.CONFIRMCORRECT);
                } else {
                    updateStage(Stage.CONFIRMWRONG);
                }
                break;

            case UNLOCK:
                // Input stays off and the grid clears after 1000 ms. The stage stays UNLOCK, which
                // is the stage the listener receives.
                if (isPatternCorrect(pattern)) {
                    mPatternView.setInputEnabled(false);
                    postClearSuccessPatternRunnable();
                    onSuccess(pattern);
                } else {
                    // A too-short attempt only shows the connect-dots hint and is not reported; a
                    // longer wrong one is. Both enter UnlockWrong, which blocks input for 1000 ms.
                    if (pattern.size() < mMinPatternSize) {
                        mMessageText.setText(Stage.DRAWTOOSHORT.messageId);
                    } else {
                        mMessageText.setText(R.string.msg_try_again);
                        if (listener != null) {
                            listener.onPatternWrong(Stage.UNLOCK);
                        }
                    }
                    updateStage(Stage.UnlockWrong);
                }
                break;

			default:
				break;
        }

    }

    /**
     * Reports the current stage as wrong, if a listener is set.
     */
    protected void onWrongPattern() {
        if (listener != null) {
            listener.onPatternWrong(mStage);
        }
    }

    protected void onForgotPassword() {

    }

    protected void onCancel() {

    }

    protected boolean isHapticFeedbackPatternEnabled() {
        return PreferenceSettings.isHapticFeedback();
    }

    /**
     * The drawing is hashed with the same patternToSha1 used when saving, so hashes are compared,
     * not cells.
     */
    protected boolean isPatternCorrect(List<BaseLockPatternView.Cell> pattern) {
        return LockPatternUtils.patternToSha1(pattern).equals(
                PreferenceSettings.getRecoveryPattern());
    }

    protected void onSuccess(List<BaseLockPatternView.Cell> pattern) {
        if (listener != null) {
            listener.onPatternSuccess(mStage, pattern);
        }
    }

    public void setMessage(String message) {
        mMessageText.setText(message);
    }

    /**
     * DRAWVALID moves on to CONFIRM, and CONFIRMWRONG to DRAW, by calling this again, so neither
     * stage remains once it returns.
     */
    public void updateStage(Stage stage) {
        Stage previousStage = mStage;

        mStage = stage;

        if (mStage != Stage.UnlockWrong) {
            mMessageText.setText(mStage.messageId);
        }

        // different action for different stage
        mPatternView.setInputEnabled(mStage.patternEnabled);
        switch (mStage) {
            case DRAW:
                mPatternView.clearPattern();

                break;
            case DRAWTOOSHORT:
                mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();

                break;
            case DRAWVALID:
                // DRAWVALID's hint is overwritten at once by CONFIRM's, which also clears the grid
                // for the second drawing.
                updateStage(Stage.CONFIRM);

                break;
            case CONFIRM:
                mPatternView.clearPattern();
                break;
            case CONFIRMWRONG:

                mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
                // The delayed clear is posted, but DRAW clears the grid at once. mPattern stays
                // until the next valid drawing replaces it.
                postClearPatternRunnable();
                updateStage(Stage.DRAW);
                // DRAW starts over but keeps the retry message.
                mMessageText.setText(Stage.CONFIRMWRONG.messageId);
                if (listener != null) {
                    listener.onPatternWrong(Stage.CONFIRMWRONG);
                }

                break;
            case CONFIRMCORRECT:

                // Only the SHA-1 is stored; the listener still gets the raw cells.
                if (mPattern != null) {
                    //Save mPattern
                    PreferenceSettings.saveRecoveryPattern(LockPatternUtils.patternToSha1(mPattern));

                }
                if (listener != null) {
                    listener.onPatternSuccess(mStage, mPattern);
                }

                break;

            case UnlockWrong:

                // patternEnabled has already turned input off. The 1000 ms clear then returns the
                // view to UNLOCK.
                postClearSuccessPatternRunnable();
                mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
                break;
            default:
                break;
        }
    }
}
