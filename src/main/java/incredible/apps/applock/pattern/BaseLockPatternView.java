/*
 * Custom view that draws a 3x3 pad of dots and turns a touch gesture into an ordered list of
 * Cells. onTouchEvent passes each touch point to addCellAt. addCellAt hit-tests the point against
 * the dot centres, adds any jumped-over middle cell, records the cell in mPattern and mDrawn, and
 * notifies the OnPatternListener. Lifting the finger reports the finished pattern. onDraw paints
 * lines between the chosen cells, a trailing segment to the finger during a gesture, and then the
 * dots. Colours come from a theme attribute, the light or dark preference, or a theme's JSON.
 */
package incredible.apps.applock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The 3x3 pattern pad: touching and moving over the dots builds the pattern.
 */
public class BaseLockPatternView extends View {

    /**
     * Fixed grid positions: only the nine instances in CELLS exist, so cells can be compared with
     * == and of never allocates.
     */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * A row or column outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",col=" + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Chosen cells in order. There are at most nine, because mDrawn blocks repeats.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Per-cell flag that mirrors mPattern. It gives addCellAt a constant-time check for used cells
     * and tells onDraw which dots to highlight.
     */
    private final boolean[][] mDrawn = new boolean[3][3];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode;
    private boolean mTactileFeedback = true;
    private boolean mInProgress;
    /**
     * Last touch position, used as the end of the trailing segment while a gesture is in progress.
     * It is -1 until the first touch event.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    private int mDotColor;
    private int mPathColor;
    private int mWrongColor = 0xFFF44336;

    public BaseLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mDotColor = DeviceUtils.getColor(context, R.attr.defaultLocHintTextColor);
        // A zero from the attribute lookup falls back to a light grey.
        if (mDotColor == 0) mDotColor = 0xFFBDBDBD;
        mPathColor = getResources().getColor(PreferenceSettings.isLight(context)
                ? R.color.colorAccentLight : R.color.colorAccent);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is 4 dp wide, so a density of 2.0 gives 8 px.
        mPathPaint.setStrokeWidth(4 * mDensity);
    }

    /**
     * Colours of a theme's style_pattern: pattern_dot_color, pattern_path_color, pattern_wrong_color.
     */
    public void initTheme(JSONObject json) {
        LockThemeUtils utils = LockThemeUtils.getInstance();
        mDotColor = utils.getColorInt(json, "pattern_dot_color", mDotColor);
        mPathColor = utils.getColorInt(json, "pattern_path_color", mPathColor);
        mWrongColor = utils.getColorInt(json, "pattern_wrong_color", mWrongColor);
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /**
     * Stealth only changes drawing; touches still build and report the pattern.
     */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        mInputEnabled = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    /**
     * Resets to an empty pad in Correct mode. It does not call onPatternCleared; onTouchEvent does
     * that itself.
     */
    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mDrawn) {
            Arrays.fill(row, false);
        }
        mInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default side is 280 dp. Any dimension that is not EXACTLY is cut to the smaller of
        // the two. For example, at density 3 with width EXACTLY 1080 and height AT_MOST 600, h
        // resolves to 600, the side is 600, and the view measures 1080x600.
        int def = (int) (280 * mDensity);
        int w = resolveSize(def, widthMeasureSpec);
        int h = resolveSize(def, heightMeasureSpec);
        int side = Math.min(w, h);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) w = side;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) h = side;
        setMeasuredDimension(w, h);
    }

    // The pad is the largest centred square inside the padding.
    private float squareSide() {
        // For a 1080x600 view with no padding, the side is 600. If the padding exceeds the size,
        // the result is clamped to 0.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(w, h));
    }

    private float centerX(int column) {
        float side = squareSide();
        // Centres the square horizontally. For width 1080 and side 600, left is 240, column 0
        // centres at 340 and column 2 at 740.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        return left + side / 3f * (column + 0.5f);
    }

    private float centerY(int row) {
        float side = squareSide();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        return top + side / 3f * (row + 0.5f);
    }

    private Cell hitCell(float x, float y) {
        // The hit radius is 40% of a cell, so a 600 px side gives 200 px cells and an 80 px
        // radius. Because 0.4 is under half a cell, the circles never overlap and a point matches
        // at most one dot. Points in the gaps match nothing.
        float radius = squareSide() / 3f * 0.4f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return Cell.of(r, c);
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = hitCell(x, y);
        // Points outside every dot and dots already used are ignored, so no cell enters the
        // pattern twice.
        if (cell == null || mDrawn[cell.row][cell.column]) return;
        if (!mPattern.isEmpty()) {
            // A cell jumped over on a straight line (row and column steps of 0 or 2) joins first.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
                // For example, going from (0,0) to (2,2) gives dr = dc = 2 and the middle cell
                // (1,1). Going from (2,0) to (2,2) gives (2,1). A move from (0,0) to (2,1) has a
                // column step of 1, so no cell is inserted.
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                // A middle cell that is already in the pattern is passed over, not added again.
                if (!mDrawn[middle.row][middle.column]) addCell(middle);
            }
        } else {
            // The first hit of a gesture starts it; this is the only place onPatternStart fires.
            mInProgress = true;
            if (mListener != null) mListener.onPatternStart();
        }
        addCell(cell);
        if (mTactileFeedback) {
            // One haptic tick per call, even when a middle cell joined too. It fires regardless of
            // the view's and the system's haptic settings.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void addCell(Cell cell) {
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        // The listener gets a copy, so it can keep the list while the pad goes on changing.
        if (mListener != null) mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed. After a refused ACTION_DOWN, the view
        // gets no further events of that gesture.
        if (!mInputEnabled || !isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch wipes the previous pattern, including a Wrong display, and reports
                // the clear before the first cell is added.
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Replays the points batched into this move in order, so a fast swipe does not
                // skip dots between samples.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                mInProgress = false;
                // A gesture that hit no dot reports nothing. Setting mInProgress to false ends the
                // trailing segment.
                if (!mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                break;
            default:
                // Other actions, such as secondary pointers, are not consumed and do not redraw.
                return false;
        }
        // Stored after handling the event, so onDraw's trailing segment ends where the finger is
        // now.
        mTouchX = event.getX();
        mTouchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In Wrong mode, both the path and the used dots take the wrong colour.
        int active = mDisplayMode == DisplayMode.Wrong ? mWrongColor : mPathColor;
        float cell = squareSide() / 3f;
        if (!mInStealthMode && !mPattern.isEmpty()) {
            mPathPaint.setColor(active);
            Cell prev = mPattern.get(0);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell next = mPattern.get(i);
                canvas.drawLine(centerX(prev.column), centerY(prev.row),
                        centerX(next.column), centerY(next.row), mPathPaint);
                prev = next;
            }
            // The trailing segment from the last cell to the finger is drawn only while the
            // gesture is active.
            if (mInProgress) {
                canvas.drawLine(centerX(prev.column), centerY(prev.row), mTouchX, mTouchY, mPathPaint);
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean shown = mDrawn[r][c] && !mInStealthMode;
                mDotPaint.setColor(shown ? active : mDotColor);
                // Used dots are drawn at 12% of a cell and the others at 7%, so 200 px cells give
                // radii of 24 px and 14 px.
                canvas.drawCircle(centerX(c), centerY(r), cell * (shown ? 0.12f : 0.07f), mDotPaint);
            }
        }
    }
}
