/*
 * A passcode entry widget that inflates a keypad layout, sizes it to the screen, and shows up to
 * eight dots that track how many digits have been typed. The pad-button listener installed by
 * init(MODE, int) drives a three-mode flow. In create mode the first full entry is kept and the
 * dot row slides over to confirm mode. Confirm compares the second entry, then either saves it
 * through PreferenceSettings or restarts creation, while verify checks against the stored recovery
 * passcode and reports success or shakes. The enable flag, read by the keypad through
 * isButtonEnable, blocks input while the slide and shake animations run.
 */
package incredible.apps.applock.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.PreferenceSettings;

import org.json.JSONObject;

public class PasscodeLockLayout extends LinearLayout {
  private PasscodeLayout mPasscodeLayout;
  private IPasscodeListener mListener;
  private TextView tvMessage;
  private MODE myMode;
  private String savedPassword = "";
  /**
   * Dot views in display order; dot i is lit once at least i+1 digits are entered, so eight is the
   * largest length the row can show.
   */
  private static int[] padDotIds = new int[]{R.id.passcode_dot1, R.id.passcode_dot2, R.id.passcode_dot3,
          R.id.passcode_dot4, R.id.passcode_dot5, R.id.passcode_dot6,
          R.id.passcode_dot7, R.id.passcode_dot8};
  /**
   * Gate the keypad reads through isButtonEnable; animateToLeft and shake clear it, and their end
   * callbacks set it again.
   */
  private boolean enable = true;


  public PasscodeLockLayout(Context context) {
    super(context);
    this.myMode = MODE.MODE_VERIFY;
    this.init(false);
  }

  public PasscodeLockLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.myMode = MODE.MODE_VERIFY;
    init(false);
  }

  public PasscodeLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.myMode = MODE.MODE_VERIFY;
    this.init(false);
  }

  public PasscodeLockLayout(Context context, boolean isThemed) {
    super(context);
    this.myMode = MODE.MODE_VERIFY;
    this.init(isThemed);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  /**
   * The row is inflated with attachToRoot false and then added by hand. mPasscodeLayout and
   * tvMessage must be looked up before init(MODE_CREATE), because setNewMode writes the title.
   * With density 2 and a 1080x1920 screen: padding = (int)(2*2)*2 = 8, width = max(1072, 480) =
   * 1072, height = max(1912, 640, 1429) = 1912.
   */
  private void init(boolean isThemed) {
    View v = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_passcodelock, this, false);
    this.addView(v);
    this.mPasscodeLayout = this.findViewById(R.id.passcode_layout);
    tvMessage = this.findViewById(R.id.passcode_lock_title);
    // Leaves the layout in create mode with the stored passcode length, even though each
    // constructor set MODE_VERIFY first.
    this.init(MODE.MODE_CREATE);
    LinearLayout.LayoutParams layoutParams = (LayoutParams) mPasscodeLayout.getLayoutParams();
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int widthPixels = dm.widthPixels;
    int heightPixels = dm.heightPixels;
    int padding = (int) (2 * dm.density) * 2;
    int inputWidth = widthPixels - padding;
    inputWidth = Math.max(inputWidth, (int) (240 * dm.density));
    int inputHeight = heightPixels - padding;
    inputHeight = Math.max(inputHeight, (int) (320 * dm.density));
    // Height is never less than 4/3 of the chosen width.
    inputHeight = Math.max(inputHeight, (int) (4f / 3 * inputWidth));

    layoutParams.width = inputWidth;
    layoutParams.height = inputHeight;
    mPasscodeLayout.setLayoutParams(layoutParams);
    // now, the width and height is got. Relayout the view now.
    mPasscodeLayout.requestLayout();

    boolean isRandom = false;
    int lightDotBackground = 0xFFE8E8E8;
    int darkDotBackground = 0xFF787878;
    int lightPadBtnBg = 0xFFF2F2F2; // padbutton background light theme
    int darkPadBtnBg = 0xFF2C2C2C;  // padbutton background dark theme

    // Themed views may use a random keypad order, then apply the theme JSON when one exists;
    // otherwise they fall back to the same light/dark colors as the unthemed branch.
    if (isThemed) {
      isRandom = PreferenceSettings.isRandomKeyboard();
      if (isRandom) {
        mPasscodeLayout.onRandom(true);
      }
      JSONObject passcodeData = LockThemeUtils.getInstance().getPasscodeJSON();
      if (passcodeData != null) {
        this.mPasscodeLayout.initTheme(passcodeData);
        this.initTheme(passcodeData);
      } else {
        if (isRandom) {
          mPasscodeLayout.setPadItemBackground(darkPadBtnBg, darkDotBackground);
        }
        boolean islight = PreferenceSettings.isLight(getContext());
        int textColor = getResources().getColor(islight ? R.color.colorAccentLight : R.color.colorAccent);
        int padBtnColor = islight ? lightPadBtnBg : darkPadBtnBg;
        int stateColor = islight ? lightDotBackground : darkDotBackground;
        mPasscodeLayout.setPadItemBackground(padBtnColor, stateColor);
        int normalColor = islight ? lightDotBackground : darkDotBackground;
        setPinDotSelector(normalColor, textColor);
        this.tvMessage.setTextColor(textColor);
      }
    } else {
      boolean islight = PreferenceSettings.isLight(getContext());
      int textColor = getResources().getColor(islight ? R.color.colorAccentLight : R.color.colorAccent);
      int padBtnColor = islight ? lightPadBtnBg : darkPadBtnBg;
      int stateColor = islight ? lightDotBackground : darkDotBackground;
      mPasscodeLayout.setPadItemBackground(padBtnColor, stateColor);
      int normalColor = islight ? lightDotBackground : darkDotBackground;
      setPinDotSelector(normalColor, textColor);
      this.tvMessage.setTextColor(textColor);

    }


  }

  /**
   * set if this layout can response the button click
   */
  public void setEnable(boolean isEnable) {
    // Unlike setEnabled, this also sets the gate checked by the keypad listener.
    this.enable = isEnable;
    this.mPasscodeLayout.setEnabled(isEnable);
  }

  public void init(MODE mode) {
    this.init(mode, PreferenceSettings.getPasscodeLengthValue());
  }

  /**
   * Only forwards to the keypad; it does not call super and does not touch the enable gate.
   */
  @Override
  public void setEnabled(boolean enabled) {
    this.mPasscodeLayout.setEnabled(enabled);
  }

  /**
   * number is the passcode length and is captured by the new listener. The recovery passcode is
   * read once here, so verify compares against the value stored at the time of this call.
   */
  public void init(MODE mode, final int number) {
    this.setNewMode(mode);
    final String storedPasscode = PreferenceSettings.getRecoveryPasscode();


    // For lengths below eight, dots from index number on are hidden; for example, number 4 shows
    // dots 0–3 and hides 4–7. Lengths above eight change no visibility.
    if (number < padDotIds.length) {
      for (int i = 0; i < padDotIds.length; i++) {
        if (i >= number) {
          findViewById(padDotIds[i]).setVisibility(View.GONE);
        } else {
          findViewById(padDotIds[i]).setVisibility(View.VISIBLE);
        }
      }
    }
    if (number == 8) {
      for (int i = 0; i < padDotIds.length; i++) {
        findViewById(padDotIds[i]).setVisibility(View.VISIBLE);
      }
    }
    // Each call replaces the previous listener, so the latest init decides the length and the
    // stored passcode.
    this.mPasscodeLayout.setPadButtonListener(new PasscodeLayout.IOnPadButtonClickListener() {
      @Override
      public void onPadInput(String code) {
        // With no listener set, key presses do not even light the dots.
        if (PasscodeLockLayout.this.mListener == null) {
          return;
        }
        PasscodeLockLayout.this.onDotInput(code.length());

        // Only an entry of exactly number digits is judged; shorter entries just update the dots.
        if (number == code.length()) {
          if (PasscodeLockLayout.this.myMode == MODE.MODE_CREATE) {
            // The first entry is kept for the confirm step; animateToLeft blocks input until the
            // slide back has reset the keypad.
            PasscodeLockLayout.this.savedPassword = code;
            PasscodeLockLayout.this.setNewMode(MODE.MODE_CONFIRM);
            PasscodeLockLayout.this.animateToLeft();
          } else if (PasscodeLockLayout.this.myMode == MODE.MODE_CONFIRM) {
            if (PasscodeLockLayout.this.savedPassword.equals(code)) {
              PreferenceSettings.saveRecoveryPasscode(code, number);
              PasscodeLockLayout.this.mListener.onPasscodeSuccess(PasscodeLockLayout.this.myMode);

            } else {
              // On a mismatch creation restarts: the create title set by init is overwritten with
              // this error text until animateFromRight ends, about 800 ms later, and puts the mode
              // title back.
              PasscodeLockLayout.this.switchToCreateMode(number);
              tvMessage.setText(R.string.passcode_title_confirm_wrong);
            }
          } else if (PasscodeLockLayout.this.myMode == MODE.MODE_VERIFY) {
            // With no stored passcode, a full entry is ignored and its dots stay lit.
            if (storedPasscode == null) {
              return;
            }
            if (storedPasscode.equals(code)) {
              PasscodeLockLayout.this.mListener.onPasscodeSuccess(PasscodeLockLayout.this.myMode);
            } else {
              // A wrong entry shows the error, notifies the listener, then shakes; the shake's end
              // callback clears the entry.
              tvMessage.setText(R.string.passcode_title_verify_wrong);
              PasscodeLockLayout.this.mListener.onPasscodeWrong(myMode);
              PasscodeLockLayout.this.shake();
            }
          }
        }
      }

      @Override
      public void onCancel() {
        PasscodeLockLayout.this.onDotInput(0);
        if (PasscodeLockLayout.this.mListener != null) {
          PasscodeLockLayout.this.mListener.onPasscodeCancel();
        }
      }

      @Override
      public int getMaxInputLimit() {
        return number;
      }

      @Override
      public boolean isButtonEnable() {
        return PasscodeLockLayout.this.enable;
      }
    });
  }

  /**
   * The title is rewritten only when the mode actually changes, so a same-mode call keeps any
   * error message.
   */
  public void setNewMode(MODE mode) {
    if (this.myMode != mode) {
      this.myMode = mode;
      if (this.findViewById(R.id.passcode_lock_title) != null) {
        this.tvMessage.setText(mode.textId);
      }
    }
  }


  /**
   * Clears the dots, then slides the dot row in from one parent width to the right over 400 ms.
   * When it finishes, the mode title is restored, the keypad is cleared and input is allowed
   * again.
   */
  private void animateFromRight() {

    PasscodeLockLayout.this.onDotInput(0);
    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0);
    animation.setDuration(400);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        PasscodeLockLayout.this.tvMessage.setText(PasscodeLockLayout.this.myMode.textId);
        PasscodeLockLayout.this.mPasscodeLayout.reset(false);
        PasscodeLockLayout.this.enable = true;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    this.findViewById(R.id.passcode_dot_parent).clearAnimation();
    this.findViewById(R.id.passcode_dot_parent).startAnimation(animation);
  }

  /**
   * Disables input and slides the dot row one parent width to the left over 400 ms, then chains
   * animateFromRight, so a full switch takes 800 ms.
   */
  private void animateToLeft() {

    this.enable = false;
    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0);
    animation.setDuration(400);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        PasscodeLockLayout.this.animateFromRight();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    this.findViewById(R.id.passcode_dot_parent).clearAnimation();
    this.findViewById(R.id.passcode_dot_parent).startAnimation(animation);

  }

  /**
   * Shakes the dot row sideways over 800 ms with shrinking offsets. Both end and cancel restore
   * the title, clear the keypad and dots, and re-enable input, so a cancelled shake does not leave
   * input blocked.
   */
  private void shake() {
    this.enable = false;
    ObjectAnimator objectAnimator = ObjectAnimator
            .ofFloat(this.findViewById(R.id.passcode_dot_parent), "translationX", 0, 30, -28, 25, -25, 15, -15, 6, -6, 0)
            .setDuration(800);
    objectAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        PasscodeLockLayout.this.tvMessage.setText(PasscodeLockLayout.this.myMode.textId);
        PasscodeLockLayout.this.mPasscodeLayout.reset(false);
        PasscodeLockLayout.this.onDotInput(0);
        PasscodeLockLayout.this.enable = true;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        PasscodeLockLayout.this.tvMessage.setText(PasscodeLockLayout.this.myMode.textId);
        PasscodeLockLayout.this.mPasscodeLayout.reset(false);
        PasscodeLockLayout.this.onDotInput(0);
        PasscodeLockLayout.this.enable = true;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
    objectAnimator.start();
  }

  /**
   * Selects at most one newly lit dot per call and stops there, while deselecting every dot at or
   * past the count. With dots 0 and 1 selected and dot = 3, index 2 is selected and the loop
   * breaks; with dot = 0, every selected dot is cleared. This relies on the count rising by one
   * per key press.
   */
  private void onDotInput(int dot) {
    for (int i = 0; i < padDotIds.length; i++) {
      View padDot = this.findViewById(padDotIds[i]);
      if (!padDot.isSelected() && i < dot) {
        padDot.setSelected(true);
        break;
      }
      if (padDot.isSelected() && i >= dot) {
        padDot.setSelected(false);
        padDot.clearAnimation();
      }
    }
    // Clearing the dots (dot = 0) gives no haptic feedback.
    if (dot > 0) {
      this.onDot();
    }
  }

  private void onDot() {
    if (PreferenceSettings.isHapticFeedback()) {
      // Both flags bypass the system and view haptic settings, so the app preference alone
      // decides.
      this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }
  }

  public void setListener(IPasscodeListener listener) {
    this.mListener = listener;
  }


  /**
   * Hides the built-in title; every later message update goes to the given view instead.
   */
  public void setTextView(TextView textView) {
    this.tvMessage.setVisibility(INVISIBLE);
    this.tvMessage = textView;
  }

  /**
   * Applies the hint typeface and color, then the dot look. Images are used when color mode is off
   * and both bitmaps load; otherwise themed colors are used, with fallbacks. If there is no
   * passcode_dot object, the dots are left as they are.
   */
  public void initTheme(JSONObject json) {

    boolean islight = PreferenceSettings.isLight(getContext());
    int colorAccent = getResources().getColor(islight ? R.color.colorAccentLight : R.color.colorAccent);
    Typeface typefaceHint = LockThemeUtils.getInstance().getPasscodeHintTypeFace(json);
    if (typefaceHint != null) {
      this.tvMessage.setTypeface(typefaceHint);
    }
    this.tvMessage.setTextColor(LockThemeUtils.getInstance().getColorInt(json, "hint_text_color", colorAccent));
    JSONObject passcodeDotObj = json.optJSONObject("passcode_dot");
    if (passcodeDotObj != null) {
      boolean dotColorMode = passcodeDotObj.optBoolean("passcode_dot_color_mode");
      if (!dotColorMode) {
        Bitmap normalBitmap = LockThemeUtils.getInstance()
                .getBitmapFor(passcodeDotObj.optString("passcode_dot_image_normal", null));
        Bitmap selectedBitmap = LockThemeUtils.getInstance()
                .getBitmapFor(passcodeDotObj.optString("passcode_dot_image_press", null));
        // For lengths above six, both images shrink to 60%; for example, 50x50 becomes 30x30.
        if (PreferenceSettings.getPasscodeLengthValue() > 6 && normalBitmap != null && selectedBitmap != null) {
          normalBitmap = getResizedBitmap(normalBitmap, 0.6f);
          selectedBitmap = getResizedBitmap(selectedBitmap, 0.6f);
        }
        if (normalBitmap != null && selectedBitmap != null) {
          this.setPinDotSelector(normalBitmap, selectedBitmap);
          return;
        }
      }
      this.setPinDotSelector(
              LockThemeUtils.getInstance()
                      .getColorInt(passcodeDotObj, "passcode_dot_color_normal", 0xFF787878),
              LockThemeUtils.getInstance()
                      .getColorInt(passcodeDotObj, "passcode_dot_color_press", colorAccent)

      );
    }
  }

  /**
   * Sizes are truncated, so 45 px at 0.6 gives 27. The source bitmap is recycled, so callers must
   * use only the returned one.
   */
  private Bitmap getResizedBitmap(Bitmap bitmap, float factor) {
    int targetW = (int) ((float) bitmap.getWidth() * factor);
    int targetH = (int) ((float) bitmap.getHeight() * factor);
    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
    bitmap.recycle();
    return resizedBitmap;
  }

  public void switchToCreateMode(int number) {
    this.init(MODE.MODE_CREATE, number);
    this.mPasscodeLayout.reset(false);
    this.animateToLeft();
  }

  public void setMessage(String message) {
    this.tvMessage.setText(message);
  }

  /**
   * The normal oval is inset 2 dp on every side, so it draws smaller than the selected oval, which
   * fills the dot view.
   */
  public void setPinDotSelector(int normalColor, int selectedColor) {
    final float density = getResources().getDisplayMetrics().density;
    int padding = (int) (2 * density);
    ShapeDrawable defaultShape = new ShapeDrawable();
    defaultShape.setShape(new OvalShape());
    defaultShape.getPaint().setColor(normalColor);
    LayerDrawable defaultDrawable = new LayerDrawable(new Drawable[]{defaultShape});
    defaultDrawable.setLayerInset(0, padding, padding, padding, padding);

    ShapeDrawable selectedDrawable = new ShapeDrawable();
    selectedDrawable.setShape(new OvalShape());
    selectedDrawable.getPaint().setColor(selectedColor);

    this.setPinDotSelector(defaultDrawable, selectedDrawable);
  }

  public void setPinDotSelector(Bitmap normalBitmap, Bitmap selectedBitmap) {
    Drawable defaultDrawable = new BitmapDrawable(getResources(), normalBitmap);

    Drawable selectedDrawable = new BitmapDrawable(getResources(), selectedBitmap);
    // Every dot view is sized to the larger of the two bitmaps in each dimension, so both states
    // fit.
    int width = Math.max(normalBitmap.getWidth(), selectedBitmap.getWidth());
    int height = Math.max(normalBitmap.getHeight(), selectedBitmap.getHeight());
    for (int i = 0; i < padDotIds.length; i++) {
      StateListDrawable stateDrawable = new StateListDrawable();
      // StateListDrawable takes the first matching state and the empty set matches everything, so
      // the selected state must be added first.
      stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
      stateDrawable.addState(new int[]{}, defaultDrawable);
      final View padDot = findViewById(padDotIds[i]);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) padDot.getLayoutParams();
      layoutParams.width = width;
      layoutParams.height = height;
      padDot.setLayoutParams(layoutParams);
      PinView.setBackgroundCompat(padDot, stateDrawable);
    }
  }

  public void setPinDotSelector(Drawable normalDrawable, Drawable selectedDrawable) {
    for (int i = 0; i < padDotIds.length; i++) {
      StateListDrawable stateDrawable = new StateListDrawable();
      stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
      stateDrawable.addState(new int[]{}, normalDrawable);
      PinView.setBackgroundCompat(findViewById(padDotIds[i]), stateDrawable);
    }
  }

  /**
   * Clears the entry and dots, then switches to verify mode with the stored length, installing a
   * fresh listener. The title first shows the old mode's text and changes only if the mode
   * differs.
   */
  public void reset() {
    this.tvMessage.setText(this.myMode.textId);
    this.mPasscodeLayout.reset(false);
    this.onDotInput(0);
    init(MODE.MODE_VERIFY);

  }

  /**
   * Each mode carries the string resource shown as the title by setNewMode and by the animation
   * end callbacks.
   */
  public enum MODE {
    MODE_CREATE(R.string.passcode_title_create),

    MODE_CONFIRM(R.string.passcode_title_confirm),

    MODE_VERIFY(R.string.passcode_title_verify);
    int textId;

    MODE(int textId) {
      this.textId = textId;
    }
  }

  /**
   * onPasscodeSuccess receives the mode the entry succeeded in (confirm or verify).
   * onPasscodeWrong is raised only in verify mode, and onPasscodeCancel comes from the keypad's
   * cancel after the dots are cleared.
   */
  public interface IPasscodeListener {
    void onPasscodeSuccess(MODE mode);

    void onPasscodeCancel();

    void onPasscodeWrong(MODE mode);
  }
}
