/*
 * Fingerprint prompt for the lock screen run by LockService, where scanning happens in
 * FingerPrintActivity and results come back as broadcasts. startListener keeps the LockerLayout,
 * resets the prompt, registers mReceiver for the five ACTION_ strings and launches the activity;
 * stopListener stops the activity's scanning and unregisters. The receiver turns each action into
 * a UI change: success goes to the IUnlockListener, errors show an error icon and message, SHOW
 * makes the locker visible, and DESTROY stops listening and resets the locker's mode. The started
 * flag records whether the receiver is registered, so it is unregistered at most once per
 * registration.
 */
package incredible.apps.applock.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.FingerPrintActivity;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class FingerPrintLockLayout extends FrameLayout {

    /**
     * Matched with equals in the receiver, so the sender must use these exact strings.
     */
    public static final String ACTION_AUTHENTICATED = "ACTION_AUTHENTICATED";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_RESET = "ACTION_RESET";
    public static final String ACTION_SHOW = "ACTION_SHOW";
    public static final String ACTION_DESTROY = "ACTION_DESTROY";

    private IUnlockListener mListener;
    private LockerLayout lockerLayout;

    private ImageView mIcon;
    private TextView mErrorTextView;
    /**
     * True only between a successful registration in startListener and the unregistering in
     * stopListener.
     */
    private boolean started = false;
    /**
     * Semi-transparent black until init replaces it with the theme's fingerprint text color.
     */
    int mTextColor = 0x42000000;
    private Bitmap themeBitmap = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            if (action.equals(ACTION_AUTHENTICATED)) {
                if (mListener != null) {
                    mListener.onSuccess();
                }
            } else if (action.equals(ACTION_SHOW)) {
                if (null != lockerLayout) {
                    lockerLayout.setVisibility(VISIBLE);
                }
            } else if (action.equals(ACTION_ERROR)) {
                // The message shown comes from the "error_msg" extra; the icon loses its tint and
                // the status text switches to a fixed error color.
                String error = intent.getStringExtra("error_msg");
                mIcon.clearColorFilter();
                mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                mErrorTextView.setText(error);
                mErrorTextView.setTextColor(0xfff4511e);
                if (mListener != null) {
                    mListener.error();
                }
            } else if (action.equals(ACTION_RESET)) {
                reset();
            } else if (action.equals(ACTION_DESTROY)) {
                // Stops the scan and unregisters before the locker's mode is reset.
                stopListener();
                if (lockerLayout != null) {
                    lockerLayout.resetMode();
                }
            }
        }
    };
    /**
     * Set by the service constructor; registering, launching the activity and unregistering all go
     * through it.
     */
    private LockService lockService;

    public FingerPrintLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerPrintLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Constructor for the lock service, which serves as the view's context.
     */
    public FingerPrintLockLayout(LockService lockService) {
        super(lockService);
        this.lockService = lockService;
        init();
    }

    private void init() {
        // Unlike FingerPrintLayout, no Activity is needed here, because scanning runs in
        // FingerPrintActivity; only hardware and enrollment are checked.
        if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
            LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, this, true);
            mIcon = findViewById(R.id.fingerprint_icon);
            mErrorTextView = findViewById(R.id.fingerprint_status);
            boolean isLight = PreferenceSettings.isLight(getContext());
            mTextColor = LockThemeUtils.getInstance().getFingerTextColor(isLight);
            if (isLight && LockThemeUtils.getInstance().isDefaultTheme()) {
                mIcon.setColorFilter(mTextColor);
            } else {
                mIcon.clearColorFilter();
            }
            ((TextView) findViewById(R.id.fingerprint_description)).setTextColor(mTextColor);
            themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
            if (themeBitmap != null) {
                mIcon.setImageBitmap(themeBitmap);
            }
            mErrorTextView.setTextColor(mTextColor);
        }
    }

    /**
     * Re-reads the theme bitmap; with none, the icon is left as it is.
     */
    public void initTheme(){
        themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
        if (themeBitmap != null) {
            mIcon.setImageBitmap(themeBitmap);
        }
    }


    public void startListener(LockerLayout lockerLayout) {
        this.lockerLayout = lockerLayout;
        // Calling startListener again first stops the earlier session, so the receiver is not
        // registered twice.
        if (started) {
            stopListener();
        }
        try {
            // Resetting first shows the hint before any scan result can arrive.
            reset();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_AUTHENTICATED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addAction(ACTION_RESET);
            intentFilter.addAction(ACTION_SHOW);
            intentFilter.addAction(ACTION_DESTROY);
            // Not exported: only FingerPrintActivity, in this app, reports the scan.
            DeviceUtils.registerOwnReceiver(lockService, mReceiver, intentFilter);
            FingerPrintActivity.startFinger(lockService.getApplication());
            // Set only after every step succeeds; an exception earlier leaves it false, so
            // stopListener will not try to unregister.
            started = true;
        } catch (Exception e) {
        }
    }

    public void setListener(IUnlockListener listener) {
        mListener = listener;
    }

    public interface IUnlockListener {
        void onSuccess();

        void error();
    }

    public void stopListener() {
        try {
            // The activity is told to stop whether or not the receiver was registered.
            FingerPrintActivity.stopFinger();
            if (started) {
                lockService.unregisterReceiver(mReceiver);
                started = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the prompt to its idle state: hint text in the theme color, and the theme bitmap or
     * the default drawable, tinted only for the light setting with the default theme.
     */
    private void reset() {
        mIcon.clearColorFilter();
        mErrorTextView.setTextColor(mTextColor);
        mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.fingerprint_hint));
        if (themeBitmap != null) {
            mIcon.setImageBitmap(themeBitmap);
        } else {
            mIcon.setImageResource(R.drawable.ic_finger_g);
            if (PreferenceSettings.isLight(getContext()) && LockThemeUtils.getInstance().isDefaultTheme()) {
                mIcon.setColorFilter(mTextColor);
            }
        }
    }
}
