/*
 * Shows the "forgot password" recovery screen: the security question stored in preferences, an
 * answer field, and reset and cancel buttons. The layout is inflated once in init, which all three
 * constructors call, so the views are ready before the host calls setMode and setListener. Reset
 * stays disabled until the answer field has text. When Reset is pressed, the trimmed answer is
 * compared, ignoring case, with the stored answer: a match calls onSuccess, and a mismatch puts an
 * error on the field. setMode picks the pattern or passcode wording and colours the views from the
 * theme.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import org.json.JSONObject;

public class ForgetPasswordLayout extends FrameLayout {

    private Button btnReset;
    private Button btnCancel;
    private EditText etAnswer;
    private TextView tvQuestion;

    private IOnForgetListener mListener;

    public ForgetPasswordLayout(Context context) {
        super(context);
        init();
    }

    public ForgetPasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForgetPasswordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view is inflated without attaching it so that addView can place it as this frame's
        // only child; the findViewById lookups below only work after that.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_forget_recover, this, false); //inflate from XML.

        addView(view);

        tvQuestion = (TextView) findViewById(R.id.tv_question);
        // The question text is chosen by the stored index into the question titles array, so the
        // index must be within that array's range.
        tvQuestion.setText(getResources().getStringArray(R.array.pref_questions_list_titles)[PreferenceSettings.getQuestionIndex()]);
        etAnswer = (EditText) findViewById(R.id.et_answer);
        btnReset = (Button) findViewById(R.id.fab_reset);
        btnCancel = (Button) findViewById(R.id.fab_cancel);

        // Reset starts disabled; the text watcher below turns it on as soon as the field holds at
        // least one character.
        btnReset.setEnabled(false);

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, pressing Reset does nothing, not even the error check.
                if(mListener != null) {
                    // Leading and trailing spaces are removed and case is ignored, so "  Blue "
                    // matches a stored answer of "blue".
                    if(etAnswer.getText().toString().trim().equalsIgnoreCase(PreferenceSettings.getUserAnswer())) {
                        mListener.onSuccess();
                    } else {
                        etAnswer.setError(getContext().getString(R.string.wrong_input));
                    }
                }
            }
        });

        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a previous wrong-answer error, and Reset is enabled only while
                // the field is non-empty; text made only of spaces still enables it.
                etAnswer.setError(null);
                btnReset.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns a muted colour with the opposite brightness. A dark colour (HSV value below 0.5)
     * gets value 0.7, and any other colour gets 0.3; saturation is cut to a fifth. For pure red,
     * HSV (0, 1, 1) becomes (0, 0.2, 0.3), which is roughly RGB (77, 61, 61).
     */
    public static int getContrastVersionForColor(int color)
    {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        if (hsv[2] < .5) {
            hsv[2] = 0.7f;//0.7
        }
        else {
            hsv[2] = 0.3f;//0.3
        }
        hsv[1] *= 0.2f;//0.2
        return Color.HSVToColor(hsv);
    }

    /**
     * Mode 0 selects the pattern wording and any other value selects the passcode wording. That
     * wording goes into the Reset label, the title and the subtitle.
     */
    public void setMode(int mode) {
        TextView tvTitle = (TextView) findViewById(R.id.title);
        TextView tvSubtitle = (TextView) findViewById(R.id.subtitle);

        btnReset.setText(getResources().getString(R.string.title_reset,
                getResources().getString(mode == 0 ? R.string.locktype_pattern : R.string.locktype_passcode)));

        tvTitle.setText(getResources().getString(R.string.recover_title,
                mode == 0 ? getResources().getString(R.string.locktype_pattern) : getResources().getString(R.string.locktype_passcode)));
        tvSubtitle.setText(getResources().getString(R.string.recover_subtitle,
                mode == 0 ? getResources().getString(R.string.locktype_pattern) : getResources().getString(R.string.locktype_passcode)));

        JSONObject json = LockThemeUtils.getInstance().getPasscodeJSON();
        int accentColor = DeviceUtils.fetchAccentColor(getContext());
        int forgotTextColor;
        // A passcode theme JSON, when one is loaded, supplies the hint colour; otherwise the
        // device accent colour is used. Either way the result passes through getCenterTextColor
        // before it is applied.
        if (json != null)
            forgotTextColor = LockThemeUtils.getInstance().getColorInt(json, "hint_text_color", 0xFFFFF857);
        else
            forgotTextColor = accentColor;

        int textColor = LockThemeUtils.getInstance().getCenterTextColor(forgotTextColor);

        tvTitle.setTextColor(textColor);
        tvSubtitle.setTextColor(textColor);
        tvQuestion.setTextColor(textColor);
        etAnswer.setTextColor(textColor);
        btnReset.setTextColor(textColor);
        btnCancel.setTextColor(textColor);
        // The answer field's background is the contrast version of the text colour, which keeps
        // the typed text readable against it.
        etAnswer.setBackgroundColor(getContrastVersionForColor(textColor));
    }

    public void setListener(IOnForgetListener listener) {
        this.mListener = listener;
    }

    public interface IOnForgetListener {
        void onSuccess();
        void onCancel();
    }
}
