/*
 * Lays out a passcode keypad in a three-column by four-row grid and turns button taps into a
 * growing digit string that is reported to a listener. After inflation, onRandom maps each digit
 * button's view id to the digit it shows, in order or shuffled, and the click handler looks up
 * that same map to know which digit a tap appends. initTheme restyles the buttons from theme JSON,
 * either as themed text or as images. setPadItemBackground gives every button a pressed/normal
 * state background. mInputPassword holds the entered digits; clear removes the last one, cancel
 * empties it, and reset clears it from outside.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeLayout extends ViewGroup {

    /**
     * View ids of the ten digit buttons, with index i holding the id of passcode_btn<i>. onRandom
     * and the image theme depend on this order.
     */
    private static int[] padIds = {
            R.id.passcode_btn0,
            R.id.passcode_btn1,
            R.id.passcode_btn2,
            R.id.passcode_btn3,
            R.id.passcode_btn4,
            R.id.passcode_btn5,
            R.id.passcode_btn6,
            R.id.passcode_btn7,
            R.id.passcode_btn8,
            R.id.passcode_btn9
    };

    private IOnPadButtonClickListener listener;

    public PasscodeLayout(Context context) {
        this(context, null);
    }

    public PasscodeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasscodeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PasscodeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Puts the visible children into grid cells in child order, left to right and then top to
     * bottom, and shrinks each cell to a centred square. Children marked GONE are skipped and use
     * no cell.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int layoutDirection = ViewCompat.getLayoutDirection(this);
        final boolean rtl = layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL;

        int xPos, yPos;
        final int width = r - l - paddingLeft - paddingRight;
        final int height = b - t - paddingTop - paddingBottom;

        // 3 columns x 4 rows grid
        final int colWidth = Math.round((float) width) / 3;
        final int rowHeight = Math.round((float) height) / 4;
        // Smallest measured size for a button: 60dp, which is 120 pixels at density 2.0.
        final int size = (int) (60 * getResources().getDisplayMetrics().density);

        int col = 0, row = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view.getVisibility() == GONE) {
                continue;
            }

            // This cast is safe because the generateLayoutParams overrides give every child
            // MarginLayoutParams.
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();

            yPos = paddingTop + marginLayoutParams.topMargin + rowHeight * row;
            int bottom = yPos - marginLayoutParams.topMargin - marginLayoutParams.bottomMargin + rowHeight;

            // In right-to-left layouts the column is mirrored, so column 0 lands in the rightmost
            // cell.
            if (rtl) {
                xPos = paddingLeft + marginLayoutParams.leftMargin + colWidth * (2 - col);
            } else {
                xPos = paddingLeft + marginLayoutParams.leftMargin + colWidth * col;
            }

            int right = xPos - marginLayoutParams.leftMargin - marginLayoutParams.rightMargin + colWidth;

            // keep each cell square
            int nW = right - xPos;
            int nH = bottom - yPos;
            if (nW > nH) {
                int offsetW = (nW - nH) / 2;
                xPos += offsetW;
                right -= offsetW;
                nW = nH;
            } else if (nW < nH) {
                int offsetH = (nH - nW) / 2;
                yPos += offsetH;
                bottom -= offsetH;
            }

            // The child is measured at the square side or at 60dp, whichever is larger. It is
            // re-measured only when that size changed, which avoids needless measure passes on
            // each layout.
            int nSize = Math.max(size, nW);
            boolean widthChanged = nSize != view.getMeasuredWidth();
            boolean heightChanged = nSize != view.getMeasuredHeight();
            if (widthChanged || heightChanged) {
                view.measure(
                        MeasureSpec.makeMeasureSpec(nSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(nSize, MeasureSpec.EXACTLY));
            }

            view.layout(xPos, yPos, right, bottom);

            // Moves to the next cell: after the third column the row goes up by one, and the
            // modulo sends a thirteenth visible child back to row 0.
            col += 1;
            int difCol = col / 3;
            row = (row + difCol) % 4;
            col = col % 3;
        }
    }

    /**
     * These overrides make every child, whether inflated, added in code or defaulted, carry
     * MarginLayoutParams, which onLayout casts to without checking.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * The keypad does not scroll, so pressed feedback appears right away instead of being delayed.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Digits entered so far. A digit tap appends to it (up to the listener's limit), clear drops
     * its last character, and cancel or reset empties it.
     */
    private String mInputPassword = "";

    /**
     * The children exist only after inflation finishes, so the keypad gets its default digits in
     * order and its default grey oval backgrounds here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        onRandom(false);
        setPadItemBackground(0xFF2C2C2C, 0xFF787878);
    }

    public void updateRandom() {

    }

    /**
     * Restyles the pad from theme JSON. In text mode the button labels keep the digits already
     * assigned in randoms. In image mode, passcode_images must be an array of exactly 12 entries,
     * or nothing changes.
     */
    public void initTheme(JSONObject json) {
        boolean textmode = json.optBoolean("passcode_text_mode", true);
        if (textmode) {
            Typeface typeface = LockThemeUtils.getInstance().getPasscodeTypeFace(json);

            // The text size comes from "passcode_text_size1" and defaults to 28, applied in sp.
            float textSize = json.optInt("passcode_text_size1", 28);

            int textColor =
                    LockThemeUtils.getInstance().getColorInt(json, "passcode_text_color_normal", 0xFFFFF857);
            int textColorPress =
                    LockThemeUtils.getInstance().getColorInt(json, "passcode_text_color_press", 0xFFFFF857);

            for (int i = 0; i < padIds.length; i++) {
                PinView btn = (PinView) findViewById(padIds[i]);
                btn.setOnClickListener(mPadButtonClickListener);
                btn.setText(randoms.get(padIds[i]) + "");
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                btn.setTypeface(typeface);
                btn.setTextColor(textColor, textColorPress);
            }

            PinView view = (PinView) findViewById(R.id.passcode_btn_clear);
            if (view != null) {
                view.setOnClickListener(mPadButtonClickListener);
                view.setLeft(R.drawable.ic_backspace, textColor, textColorPress);
            }

            view = (PinView) findViewById(R.id.passcode_btn_cancel);
            if (view != null) {
                view.setLeft(R.drawable.ic_close, textColor, textColorPress);
            }


            boolean colorbg = json.optBoolean("passcode_color_bg", true);
            // Image backgrounds are used only when colour backgrounds are turned off and the
            // normal image loads. Without a pressed image, the normal image is used for both
            // states. The early return skips the colour backgrounds below.
            if (!colorbg) {
                String bg = json.optString("passcode_bg_image_normal", null);
                Bitmap bgbitmap = bg == null ? null : LockThemeUtils.getInstance().getBitmapFor(bg, null);
                String pressed = json.optString("passcode_bg_image_press", null);
                Bitmap pressBg = pressed == null ? null : LockThemeUtils.getInstance().getBitmapFor(pressed, null);
                if (bgbitmap != null) {
                    if (pressBg != null)
                        setPadItemBackground(new BitmapDrawable(getResources(), bgbitmap),
                                new BitmapDrawable(getResources(), pressBg));
                    else
                        setPadItemBackground(new BitmapDrawable(getResources(), bgbitmap),
                                new BitmapDrawable(getResources(), bgbitmap));
                    return;
                }
            }
            setPadItemBackground(
                    LockThemeUtils.getInstance().getColorInt(json, "passcode_bg_color_normal", 0xFF2C2C2C),
                    LockThemeUtils.getInstance().getColorInt(json, "passcode_bg_color_press", 0xFF787878));
        } else {
            JSONArray array = json.optJSONArray("passcode_images");
            // Entries 0 to 9 are the digit images, 10 is clear and 11 is cancel; a wrong count
            // leaves the current look untouched.
            if (array == null || array.length() != 12) {
                return;
            }
            try {
                for (int i = 0; i < padIds.length; i++) {
                    PinView btn = (PinView) findViewById(padIds[i]);

                    btn.setOnClickListener(mPadButtonClickListener);

                    // The image is chosen by the digit mapped to the button, not by the button's
                    // position, so a shuffled pad shows the matching image for each digit.
                    setPadImageButton(btn, array.getJSONObject(randoms.get(padIds[i])));
                }
                PinView view = (PinView) findViewById(R.id.passcode_btn_clear);
                if (view != null) {
                    view.setOnClickListener(mPadButtonClickListener);
                    setPadImageButton(view, array.getJSONObject(10));
                }

                view = (PinView) findViewById(R.id.passcode_btn_cancel);
                if (view != null) {
                    view.setOnClickListener(mPadButtonClickListener);
                    setPadImageButton(view, array.getJSONObject(11));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a pressed image, the normal bitmap is set directly, which may be null if it failed
     * to load; otherwise a state list shows the pressed image when the button is pressed or
     * focused.
     */
    public void setPadImageButton(PinView btn, JSONObject json) {
        String normal = json.optString("passcode_image_normal", null);
        Bitmap normalBitmap = normal == null ? null : LockThemeUtils.getInstance().getBitmapFor(normal, null);
        String pressed = json.optString("passcode_image_press", null);
        Bitmap pressedBitmap = pressed == null ? null : LockThemeUtils.getInstance().getBitmapFor(pressed, null);
        if (pressedBitmap == null) {
            btn.setImageBitmap(normalBitmap);
            return;
        }
        Drawable pressedDrawable = new BitmapDrawable(getResources(), pressedBitmap);
        Drawable normalDrawable = new BitmapDrawable(getResources(), normalBitmap);

        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, pressedDrawable);
        // A StateListDrawable uses the first state that matches, so the empty catch-all state must
        // be added last.
        stateDrawable.addState(new int[] {}, normalDrawable);
        btn.setImageDrawable(stateDrawable);
    }

    /**
     * Maps each digit button's view id to the digit it shows and enters. The click handler reads
     * it too, so the labels and the entered digits always agree.
     */
    private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<>(10);

    /**
     * Rebuilds the id-to-digit map and resets the button labels, colours and listeners. With
     * shuffle false, passcode_btn3 shows and enters 3; with shuffle true, a random permutation
     * might put 7 on passcode_btn0, so tapping it appends "7".
     */
    void onRandom(boolean shuffle) {
        randoms.clear();

        // Digit and icon colour follow the accent colour of the light or dark setting.
        int color = getResources().getColor(PreferenceSettings.isLight(getContext()) ? R.color.colorAccentLight : R.color.colorAccent);

        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < padIds.length; i++) {
            values.add(i);
        }
        if (shuffle) {
            Collections.shuffle(values);
        }

        int index = 0;
        for (int i : values) {
            randoms.put(padIds[index++], i);
        }

        for (int i = 0; i < padIds.length; i++) {
            PinView btn = (PinView) findViewById(padIds[i]);

            btn.setOnClickListener(mPadButtonClickListener);

            btn.setText(randoms.get(padIds[i]) + "");
            btn.setTextColor(color);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
        PinView view = (PinView) findViewById(R.id.passcode_btn_clear);
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            view.setLeftDrawable(R.drawable.ic_backspace);
            view.setTint(color);

            view.setOnClickListener(mPadButtonClickListener);
        }
        view = (PinView) findViewById(R.id.passcode_btn_cancel);
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            view.setLeftDrawable(R.drawable.ic_close);
            view.setTint(color);
            view.setOnClickListener(mPadButtonClickListener);
        }
    }


    /**
     * True for a character that is not an ISO control character, not U+FFFF, belongs to a Unicode
     * block, and is not in the Specials block.
     */
    public boolean isPrintable(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return (!Character.isISOControl(ch)) &&
                ch != '\uffff' &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }


    public void setPadButtonListener(IOnPadButtonClickListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener mPadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener, taps are ignored entirely and the input does not change.
            if (PasscodeLayout.this.listener == null) {
                return;
            }
            if (v.getId() == R.id.passcode_btn_clear) {
                // Clearing an empty input sends no callback.
                int len = mInputPassword.length();
                if (len > 0) {
                    mInputPassword = mInputPassword.substring(0, len-1);
                    PasscodeLayout.this.listener.onPadInput(mInputPassword);
                }
            } else if (v.getId() == R.id.passcode_btn_cancel) {
                mInputPassword = "";
                PasscodeLayout.this.listener.onCancel();
            } else {
                if (!(v instanceof PinView)) {
                    return;
                }
                // Only views with an entry in randoms count as digits, so other PinViews in the
                // layout cannot add to the input.
                if (randoms.get(v.getId()) == null) {
                    return;
                }

                // Taps beyond the listener's maximum length are dropped silently, without a
                // callback.
                if (mInputPassword.length() >= PasscodeLayout.this.listener.getMaxInputLimit()) {
                    return;
                }

                String text = randoms.get(v.getId()) + "";
                mInputPassword += text;

                PasscodeLayout.this.listener.onPadInput(mInputPassword);
            }
        }
    };

    /**
     * Does the same thing as tapping the clear button, for callers outside the keypad such as a
     * hardware backspace.
     */
    public void onClearClicked() {
        if (listener == null) {
            return;
        }
        int len = mInputPassword.length();
        if (len > 0) {
            mInputPassword = mInputPassword.substring(0, len-1);
            listener.onPadInput(mInputPassword);
        }
    }

    /**
     * Empties the input. With notify true, the listener gets the empty string, so one must already
     * be set.
     */
    public void reset(boolean notify) {
        mInputPassword = "";
        if (notify)
            listener.onPadInput(mInputPassword);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the ten digit buttons are enabled or disabled here; clear and cancel keep their own
        // state.
        for (int i = 0; i < padIds.length; i++) {
            ((PinView) findViewById(padIds[i])).setEnabled(enabled);
        }
    }

    /**
     * Builds oval normal and pressed backgrounds. On screens denser than 1.5, the oval is inset by
     * 5dp on every side, for example 10 pixels at density 2.0, so it sits inside the button's
     * bounds.
     */
    public void setPadItemBackground(int normal, int press) {
        int offset = 0;
        float density = getResources().getDisplayMetrics().density;
        if (density > 1.5f) {
            offset = (int) (density * 5);
        }
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new OvalShape());
        shape.getPaint().setColor(normal);
        LayerDrawable bg = new LayerDrawable(new Drawable[] {shape});
        bg.setLayerInset(0, offset, offset, offset, offset);

        shape = new ShapeDrawable();
        shape.setShape(new OvalShape());
        shape.getPaint().setColor(press);
        LayerDrawable bgPress = new LayerDrawable(new Drawable[] {shape});
        bgPress.setLayerInset(0, offset, offset, offset, offset);

        setPadItemBackground(bg, bgPress);
    }

    /**
     * Wraps the same two drawables in a new state list for each digit button and for the clear and
     * cancel buttons when they exist. Pressed or focused shows the pressed drawable; otherwise the
     * normal one is shown.
     */
    public void setPadItemBackground(Drawable normal, Drawable pressed) {
        for (int i = 0; i < padIds.length; i++) {
            PinView btn = (PinView) findViewById(padIds[i]);
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
            stateDrawable.addState(new int[] {android.R.attr.state_focused}, pressed);
            stateDrawable.addState(new int[] {}, normal);
            btn.setPinBackground(stateDrawable);
        }
        PinView view = (PinView) findViewById(R.id.passcode_btn_clear);
        if (view != null) {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
            stateDrawable.addState(new int[] {android.R.attr.state_focused}, pressed);
            stateDrawable.addState(new int[] {}, normal);
            view.setPinBackground(stateDrawable);
        }
        view = (PinView) findViewById(R.id.passcode_btn_cancel);
        if (view != null) {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
            stateDrawable.addState(new int[] {android.R.attr.state_focused}, pressed);
            stateDrawable.addState(new int[] {}, normal);
            view.setPinBackground(stateDrawable);
        }
    }

    /**
     * Receives keypad events: the full current input after each change, the input length cap, and
     * cancel.
     */
    public interface IOnPadButtonClickListener {
        void onPadInput(String input);
        int getMaxInputLimit();
        void onCancel();
        boolean isButtonEnable();
    }

}
