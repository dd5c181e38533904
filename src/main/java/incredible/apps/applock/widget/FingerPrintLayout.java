/*
 * Shows a fingerprint prompt inside an Activity and reports the outcome to an IUnlockListener.
 * init builds the prompt only when hosted by an Activity on a device with fingerprint hardware and
 * an enrolled print, then starts a FingerPrintManager that reports through mCallback. The callback
 * switches the icon and status text between error, hint and themed states, reusing the text color
 * and optional theme bitmap read once in init. destroy stops the manager from listening.
 */
package incredible.apps.applock.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.FingerPrintManager;
import incredible.apps.applock.util.PreferenceSettings;

public class FingerPrintLayout extends FrameLayout {

    private IUnlockListener mListener;

    private FingerPrintManager mFingerPrintManager;
    private ImageView mIcon;
    private TextView mErrorTextView;
    /**
     * Semi-transparent black until init replaces it with the theme's fingerprint text color.
     */
    int mTextColor = 0x42000000;

    /**
     * Theme image for the icon; while null the built-in fingerprint drawable is shown instead.
     */
    private Bitmap themeBitmap = null;
    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {
        @Override
        public void showError(CharSequence error) {
            // The tint is cleared so the error icon keeps its own colors, and the status text
            // switches to a fixed error color.
            mIcon.clearColorFilter();
            mIcon.setImageResource(R.drawable.ic_fingerprint_error);
            mErrorTextView.setText(error);
            mErrorTextView.setTextColor(0xfff4511e);
            if (mListener != null) {
                mListener.error();
            }
        }

        @Override
        public void onReset() {
            mIcon.clearColorFilter();
             mErrorTextView.setTextColor(mTextColor);
            mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            // Restores the idle look: the theme bitmap if there is one, otherwise the default
            // drawable, tinted only for the light setting with the default theme, as in init.
            if (themeBitmap != null) {
                mIcon.setImageBitmap(themeBitmap);
            } else {
                mIcon.setImageResource(R.drawable.ic_finger_g);
                if (PreferenceSettings.isLight(getContext()) && LockThemeUtils.getInstance().isDefaultTheme()) {
                    mIcon.setColorFilter(mTextColor);
                }
            }
        }

        @Override
        public void onAuthenticated() {
            // The listener is optional; results are dropped while none is set.
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    };

    public FingerPrintLayout(Context context) {
        super(context);
        init();
    }

    public FingerPrintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerPrintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Reprint.initialize needs an Activity; in any other context nothing is inflated and the
        // view and manager fields stay null.
        if (getContext() instanceof Activity) {
            Reprint.initialize((Activity) getContext());
            if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, this, true);
                mIcon = findViewById(R.id.fingerprint_icon);
                mErrorTextView = findViewById(R.id.fingerprint_status);
                // The views are looked up before the manager is built and started, since mCallback
                // writes to them.
                mFingerPrintManager = new FingerPrintManager((Activity) getContext(), mCallback);
                mFingerPrintManager.init();
                boolean isLight = PreferenceSettings.isLight(getContext());
                mTextColor = LockThemeUtils.getInstance().getFingerTextColor(isLight);
                // Only the light setting with the default theme tints the icon; any other
                // combination keeps the icon's own colors.
                if (isLight && LockThemeUtils.getInstance().isDefaultTheme()) {
                    mIcon.setColorFilter(mTextColor);
                } else {
                    mIcon.clearColorFilter();
                }
                ((TextView) findViewById(R.id.fingerprint_description)).setTextColor(mTextColor);
                // A theme bitmap replaces the inflated icon image when the theme supplies one.
                themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
                if (themeBitmap != null) {
                    mIcon.setImageBitmap(themeBitmap);
                }
                mErrorTextView.setTextColor(mTextColor);
            }
        }
    }


    /**
     * The listener may be null; every callback checks before calling it.
     */
    public void setListener(IUnlockListener listener) {
        mListener = listener;
    }

    public interface IUnlockListener {
        void onSuccess();

        void error();
    }

    public void destroy() {
        // The manager exists only when init found hardware and an enrolled print.
        if (mFingerPrintManager != null) {
            mFingerPrintManager.stopListener();
        }
    }
}
