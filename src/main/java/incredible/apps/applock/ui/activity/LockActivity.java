/*
 * Shows a lock screen in front of a guarded package, or in front of this app itself, and asks for
 * a pattern, passcode or fingerprint before letting the user through. onCreate picks a mode from
 * saved state or preferences, and showStyle swaps the matching layout into the lock container.
 * Each layout's listener then calls onSuccessVerified, onFailed or onFinish. The fields cMode,
 * attempt, pName and isForget are shared by these paths and survive recreation through
 * onSaveInstanceState. The wallpaper is decoded off the main thread and kept in LockerLayout's
 * shared bitmap map, keyed by theme folder and orientation.
 */
package incredible.apps.applock.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.util.SelfieTaker;
import incredible.apps.applock.widget.FingerPrintLayout;
import incredible.apps.applock.widget.ForgetPasswordLayout;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mode numbers used throughout: 0 is pattern, 1 is passcode and 2 is fingerprint; showStyle sends
 * any other value to the passcode layout.
 */
public class LockActivity extends AppCompatActivity {
    private TextView tvAppName;
    private ImageView imageMore;
    /**
     * Package being guarded; it falls back to this app's own package when the intent carries no
     * "package" extra.
     */
    private String pName;
    private PatternLockLayout mPatternLock;
    private FrameLayout mFrameLock;
    private FingerPrintLayout mFingerPrint;
    /**
     * True only when the API level and both fingerprint preferences allow it; without it, mode 2
     * shows the passcode layout instead.
     */
    private boolean showFinger = false;
    /**
     * Counts wrong entries for this activity instance and is restored after recreation; it is
     * never reset on the shown paths.
     */
    private int attempt = 0;
    private Handler mHandler;
    private ExecutorService mExecutor;
    private View mMainView;
    private SelfieTaker selfieManager;
    /**
     * Mode most recently requested from showStyle, or -1 before the first call; onForget does not
     * change it.
     */
    private int cMode = -1;
    /**
     * True while the recovery screen is open, so a recreated activity reopens recovery instead of
     * the lock.
     */
    private boolean isForget;

    /**
     * Handler on the main looper, so the wallpaper decode thread can hand its bitmap back to the
     * UI thread.
     */
    public LockActivity() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void finish() {
        this.overridePendingTransition(0, 0);
        super.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // Preferences must be initialised before the theme and lock style are read on the next
        // lines.
        PreferenceSettings.init(getApplicationContext());
        final boolean isLight = PreferenceSettings.isLight(this);
        setTheme(isLight ? R.style.LockTheme_Light : R.style.LockTheme);
        getTheme().applyStyle(isLight ? R.style.LockStyle_Light : R.style.LockStyle, true);
        // A lock style of -1 means none has been set up yet. Locking is enabled, the welcome flow
        // opens, and the return skips inflating the lock layout entirely.
        if (PreferenceSettings.getLockStyleType() == -1) {
            PreferenceSettings.saveEnable(this, true);
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        LockThemeUtils.getInstance().init(this);
        this.setContentView(R.layout.activity_lock);
        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.mMainView = this.findViewById(R.id.main);
        this.mFrameLock = this.findViewById(R.id.lock_container);
        this.imageMore = this.findViewById(R.id.menu_more);
        this.tvAppName = this.findViewById(R.id.title);
        // Fingerprint requires API 23 or higher (strictly above LOLLIPOP_MR1) plus both the
        // fingerprint preference and the fingerprint-enabled check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PreferenceSettings.isFinger() && PreferenceSettings.isFingerPrintEnable(getApplicationContext())) {
            this.showFinger = true;
        }
        // Without a "package" extra the lock guards this app itself, and the overlay service is
        // started or stopped to match the enabled preference.
        if (this.getIntent().hasExtra("package")) {
            this.pName = this.getIntent().getStringExtra("package");
        } else {
            this.pName = this.getPackageName();
            OverlayService.startStop(this, PreferenceSettings.isEnable());
        }
        selfieManager = new SelfieTaker(this);

        this.imageMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LockActivity.this.openPopup(view);
            }
        });
        // On a fresh start fingerprint takes priority over the saved style; on restore the saved
        // "type" wins, and mode stays 2 only if no type was saved and fingerprint is available.
        if (savedInstanceState == null) {
            int mode = PreferenceSettings.getLockStyleType();
            this.showStyle(showFinger ? 2 : mode);
            initTheme();
        } else {
            initTheme();
            int lockStyleType = PreferenceSettings.getLockStyleType();
            int mode = 2;
            if (savedInstanceState.containsKey("type")) {
                mode = savedInstanceState.getInt("type");
            } else if (!showFinger) {
                mode = lockStyleType;
            }
            if (savedInstanceState.containsKey("attempt")) {
                attempt = savedInstanceState.getInt("attempt");
            }
            if (savedInstanceState.containsKey("pname")) {
                this.pName = savedInstanceState.getString("pname");
            }
            if (savedInstanceState.containsKey("isForget")) {
                isForget = savedInstanceState.getBoolean("isForget");
                // An open recovery screen is rebuilt in place of the lock, and the return skips
                // showStyle so the two layouts are not both added.
                if (isForget) {
                    this.onForget(mode);
                    return;
                }
            }
            this.showStyle(mode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pname", this.pName);
        // Saves cMode as it stands, so a fallback case such as 2 without fingerprint is restored
        // as 2 and again shows the passcode layout.
        outState.putInt("type", cMode);
        outState.putInt("attempt", attempt);
        outState.putBoolean("isForget", isForget);
    }

    /**
     * Sets the view to zero scale at once but does not start the animation; the caller starts it,
     * and the view then grows back to full size over 300 ms with an overshoot.
     */
    private AnimatorSet getScaleAndVisibilityAnimator(View view) {
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f)
        );
        return animatorSet;
    }

    /**
     * Each time the activity becomes visible with fingerprint enabled, the fingerprint view is
     * rebuilt and replaces whatever view was shown, except an open recovery screen.
     */
    protected void onStart() {
        super.onStart();
        // onCreate has already shown fingerprint on a fresh start, so the first onStart builds the
        // fingerprint layout a second time.
        if (this.showFinger && !isForget)
            this.showStyle(2);
    }

    /**
     * Lists only modes other than the current one. Passcode needs a recovery passcode and pattern
     * needs a recovery pattern. The forget item appears only for pattern or passcode with its
     * matching recovery. Example: cMode 2 with both recoveries set gives the passcode and pattern
     * items but no forget item, and an empty list opens no menu.
     */
    private void openPopup(View view) {
        final List<String> items = new ArrayList<>();
        if (cMode != 1 && PreferenceSettings.getRecoveryPasscode() != null)
            items.add(getString(R.string.unlock_using_passcode));
        if (cMode != 0 && PreferenceSettings.getRecoveryPattern() != null)
            items.add(getString(R.string.unlock_using_pattern));
        if (cMode != 2 && showFinger)
            items.add(getString(R.string.unlock_using_finger));
        final boolean isForgetVisible = (cMode == 1 && PreferenceSettings.getRecoveryPasscode() != null) || (cMode == 0 && PreferenceSettings.getRecoveryPattern() != null);
        if (isForgetVisible)
            items.add(cMode == 0 ? getString(R.string.unlock_forget, getString(R.string.locktype_pattern)) : getString(R.string.unlock_forget, getString(R.string.locktype_passcode)));
        if (items.size() > 0) {
            showPopUpMenu(cMode, view, items);
        }
    }

    /**
     * Items are matched by their label text on click, so any label other than the three unlock
     * strings is treated as the forget item and passes style to onForget.
     */
    private void showPopUpMenu(int style, View view, final List<String> items) {
        try {
            final int textColor = LockThemeUtils.getInstance().getMenuTextColor(PreferenceSettings.isLight(this));
            final int menuBgColor = LockThemeUtils.getInstance().getMenuBgColor(PreferenceSettings.isLight(this));
            int popupWidth = this.getResources().getDimensionPixelSize(R.dimen.lock_menu_pop_width);
            final ListPopupWindow popup = new ListPopupWindow(this);
            popup.setAnchorView(view);
            popup.setWidth(popupWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popup.setDropDownGravity(Gravity.LEFT);
            }
            // Shifts the popup left by 80% and up by 20% of its width; a 200 px width gives
            // offsets of -160 and -40.
            popup.setHorizontalOffset(-(int) (popupWidth * 0.8f));
            popup.setVerticalOffset(-(int) (popupWidth * 0.2f));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_row_popup,
                    android.R.id.text1, items) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final TextView textview = (TextView) view;
                    textview.setTextColor(textColor);
                    view.setBackgroundColor(menuBgColor);
                    return view;
                }
            };
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (items.get(position).equals(getString(R.string.unlock_using_passcode))) {
                        showStyle(1);
                    } else if (items.get(position).equals(getString(R.string.unlock_using_pattern))) {
                        showStyle(0);
                    } else if (items.get(position).equals(getString(R.string.unlock_using_finger))) {
                        showStyle(2);
                    } else {
                        onForget(style);
                    }
                    popup.dismiss();

                }
            });
            popup.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the application object to stop; it runs before leaving through success or recovery.
     */
    private void stop() {
        try{
            ((IncAppLockApp)getApplication()).stop();
        }catch (Exception e){
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow volume-down while the alert sound is enabled
        if (PreferenceSettings.isAlertSound() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        // Every other key, and volume-down when the alert sound is off, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clearing the container first keeps exactly one lock layout on screen. cMode records the
     * requested mode even when a fallback is shown; for example, mode 2 without fingerprint shows
     * the passcode layout but stores 2.
     */
    private void showStyle(int mode) {
        this.stopFinger();
        if (mode == 0) {
            this.initPattern();
        } else if (mode == 2 && showFinger) {
            this.initFingerPrint();
        } else {
            this.initPin();
        }
        this.imageMore.setVisibility(View.VISIBLE);
        cMode = mode;
    }

    /**
     * Custom colours apply only for a non-default theme; the app name and the menu icon tint are
     * set for every theme.
     */
    private void initTheme() {
        String name = AppListHelper.getInstance().getAppName(this, this.pName);
        this.tvAppName.setText(name);
        this.imageMore.setColorFilter(LockThemeUtils.getInstance().getMenuColor(PreferenceSettings.isLight(this)), PorterDuff.Mode.SRC_ATOP);
        if (!LockThemeUtils.getInstance().isDefaultTheme()) {
            this.tvAppName.setTextColor(LockThemeUtils.getInstance().getLockNameTextColor());
            this.mMainView.setBackgroundColor(LockThemeUtils.getInstance().getLockWindowColor());
            this.mFrameLock.setBackgroundColor(LockThemeUtils.getInstance().getLockBottomBarColor());
            this.findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeUtils.getInstance().getLockTopBarColor());
            this.findViewById(R.id.toolbar).setBackgroundColor(LockThemeUtils.getInstance().getLockActionBarColor());
        }
        loadWallpaper();
    }

    /**
     * Before layout the view size is 0, so the screen size is used instead. Landscape prefers the
     * theme's landscape file when one exists. A cached bitmap that has been recycled is ignored
     * and decoded again. With no wallpaper, the image is cleared and hidden.
     */
    private void loadWallpaper() {
        ImageView imageView = findViewById(R.id.bg_lock);
        File file = LockThemeUtils.getInstance().getWallpaperPath();
        if (file != null) {
            int heightImg = imageView.getHeight();
            int widthImg = imageView.getWidth();
            int ori = getResources().getConfiguration().orientation;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                File fileLand = LockThemeUtils.getInstance().getWallpaperPathLand();
                if (fileLand != null) {
                    file = fileLand;
                }
            }
            // The key is the wallpaper's folder plus the orientation; for example, folder /t/blue
            // in portrait gives "/t/blue_1", so each theme keeps one bitmap per orientation.
            final String path = file.getParentFile().getAbsolutePath() + "_" + ori;
            if (LockerLayout.mLocalCache.containsKey(path)) {
                Bitmap cache = LockerLayout.mLocalCache.get(path);
                if (cache != null && !cache.isRecycled()) {
                    imageView.setImageBitmap(cache);
                    return;
                }
            }
            if (widthImg == 0 || heightImg == 0) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                heightImg = displayMetrics.heightPixels;
                widthImg = displayMetrics.widthPixels;
            }
            startLoadImage(file, ori, imageView, widthImg, heightImg);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decodes the whole file on a single background thread. The result is posted to the main
     * thread, where it is centre-cropped and scaled to w by h while the full bitmap is recycled.
     * If the decode returns null, nothing is posted and the view keeps its current image.
     */
    public void startLoadImage(final File file, final int orientation, final ImageView imageView, final int w, final int h) {
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    final Bitmap result = BitmapFactory.decodeStream(inputStream);
                    if (result != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap thumb = ThumbnailUtils.extractThumbnail(result, w, h,
                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                imageView.setImageBitmap(thumb);
                                // Drop cached wallpapers that belong to another theme
                                Iterator<Map.Entry<String, Bitmap>> iterator = LockerLayout.mLocalCache.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Bitmap> entry = iterator.next();
                                    // Entries with the same folder prefix are kept, so the other
                                    // orientation of the current theme stays cached while other
                                    // themes' bitmaps are recycled and removed.
                                    if (!entry.getKey().startsWith(file.getParentFile().getAbsolutePath() + "_")) {
                                        Bitmap bitmap = entry.getValue();
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                        iterator.remove();
                                    }
                                }
                                // Stored after the eviction pass, so the new thumbnail is never
                                // removed by it.
                                LockerLayout.mLocalCache.put(file.getParentFile().getAbsolutePath() + "_" + orientation, thumb);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        // shutdown lets the task already submitted run to completion and then ends the thread; a
        // new executor is created on every call.
        mExecutor.shutdown();

    }

    /**
     * A new fingerprint layout is built on each call; showStyle has already destroyed the previous
     * one through stopFinger.
     */
    private void initFingerPrint() {
        this.mFingerPrint = new FingerPrintLayout(this);
        this.mFrameLock.addView(mFingerPrint);
        this.mFingerPrint.setListener(new FingerPrintLayout.IUnlockListener() {
            @Override
            public void onSuccess() {
                onSuccessVerified();
            }

            @Override
            public void error() {
                onFailed();
            }
        });
    }

    /**
     * The pattern layout is reused across mode switches and reset instead of rebuilt; it can be
     * added again because the container was just emptied. The listener is attached again each
     * time.
     */
    private void initPattern() {
        if (this.mPatternLock == null) {
            this.mPatternLock = new PatternLockLayout(this, true);
        } else {
            this.mPatternLock.reset();
        }
        this.mFrameLock.addView(this.mPatternLock);
        this.mPatternLock.setListener(new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternWrong(PatternLockLayout.Stage state) {
                onFailed();
            }

            @Override
            public void onPatternSuccess(PatternLockLayout.Stage state, List<BaseLockPatternView.Cell> pattern) {
                onSuccessVerified();
            }
        });
        // The stage is set to UNLOCK before initPref runs.
        this.mPatternLock.updateStage(PatternLockLayout.Stage.UNLOCK);
        this.mPatternLock.initPref();
    }

    /**
     * Cancelling sends the user home, and only a success in verify mode counts as an unlock.
     */
    private void initPin() {
        final PasscodeLockLayout mPinCodeLock = new PasscodeLockLayout(this, true);
        this.mFrameLock.addView(mPinCodeLock);
        mPinCodeLock.setListener(new PasscodeLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeCancel() {
                onFinish();
            }

            @Override
            public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
                if (mode == PasscodeLockLayout.MODE.MODE_VERIFY) {
                    onSuccessVerified();
                }
            }

            @Override
            public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
                onFailed();
            }
        });
        mPinCodeLock.init(PasscodeLockLayout.MODE.MODE_VERIFY);
    }

    /**
     * Runs stop, then broadcasts the verified package inside this app only. For this app's own
     * lock it opens the themes screen or the main screen; for another package, finishing alone
     * reveals the app beneath.
     */
    public void onSuccessVerified() {

        stop();
        sendBroadcast(new Intent().setAction("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package",
                this.pName).setPackage(getPackageName()));
        String packageName = this.pName;
        if (packageName == null || packageName.equals(getPackageName())) {
            if (getIntent().hasExtra("open_theme")) {
                // Set when the lock was opened on the way to themes; that screen is brought
                // forward instead of MainActivity.
                Intent intent = new Intent("incredible.apps.applock.ACTION_OPEN_THEMES");
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("show_ads",true));
            }
        }
        finish();
    }

    /**
     * Fingerprint has no recovery of its own, so type 2 maps to the saved style; for example, a
     * saved style of 0 gives pattern recovery, and cancelling returns to the pattern lock rather
     * than to fingerprint. Success finishes this activity and opens the reset flow for that mode.
     */
    public void onForget(int type) {
        imageMore.setVisibility(View.INVISIBLE);
        stopFinger();
        // Fingerprint has no recovery of its own; fall back to the saved lock style
        if (type == 2) {
            type = PreferenceSettings.getLockStyleType();
        }
        isForget = true;
        final ForgetPasswordLayout forget = new ForgetPasswordLayout(this);
        mFrameLock.addView(forget);
        forget.setMode(type);
        final int mode = type;
        forget.setListener(new ForgetPasswordLayout.IOnForgetListener() {
            @Override
            public void onSuccess() {
                isForget = false;
                stop();
                finish();
                SetLockActivity.startIntentForReset(LockActivity.this, mode);
            }

            @Override
            public void onCancel() {
                isForget = false;
                showStyle(mode);
            }
        });

    }

    /**
     * Worked case with an attempt limit of 3: tries 1 and 2 only count, tries 3 and 4 play the
     * alert if it is enabled, and try 5 or later sends the user home. A limit above 5 means the
     * home jump waits until the limit is reached. Intruder photos are taken only on tries 1 to 4,
     * from the selfie threshold on.
     */
    public void onFailed() {
        this.attempt++;
        selfieManager.init();
        if (this.attempt >= PreferenceSettings.getAttempt()) {
            if (this.attempt > 4) {
                onFinish();
            } else if (PreferenceSettings.isAlertSound()) {
                playSound(PreferenceSettings.getSoundLoudness());
            }
        }
        if (attempt <= 4
                && attempt >= PreferenceSettings.getSelfieAttempt()
                && PreferenceSettings.catchIntruder()) {
            takePicture();
        }
    }

    /**
     * The record holds the time, the guarded package, the mode in use and, if present, the
     * "activity" extra; it must be assigned to the selfie manager before takePicture runs.
     */
    private void takePicture() {
        Intruder intruder = new Intruder();
        intruder.setTime(System.currentTimeMillis());
        intruder.setPackageName(pName == null ? getPackageName() : pName);
        intruder.setPassType(cMode);
        if (selfieManager != null) {
            if (getIntent().hasExtra("activity")) {
                intruder.setActivity(getIntent().getStringExtra("activity"));
            }
            selfieManager.mIntruder = intruder;
            selfieManager.takePicture();
        }
    }

    /**
     * Releases the fingerprint reader and the camera helper before the activity is destroyed.
     */
    public void onDestroy() {
        if (this.mFingerPrint != null)
            this.mFingerPrint.destroy();
        if (selfieManager != null) {
            selfieManager.release();
        }
        this.stopFinger();
        this.overridePendingTransition(0, 0);
        super.onDestroy();
    }

    /**
     * Empties the whole container, so it removes the pattern, passcode and recovery layouts as
     * well as fingerprint.
     */
    private void stopFinger() {
        if (this.mFingerPrint != null) {
            this.mFingerPrint.destroy();
            this.mFingerPrint = null;
        }
        if (this.mFrameLock != null) {
            this.mFrameLock.removeAllViews();
        }
    }

    /**
     * A configuration change is handled in place here, and resetting clears any pattern that was
     * half drawn.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.mPatternLock != null) {
            this.mPatternLock.reset();
        }
    }

    /**
     * Back never returns to the guarded app; it goes to the home screen.
     */
    public void onBackPressed() {
        this.onFinish();
    }

    /**
     * Launches the home screen as a new task and finishes, leaving the guarded app locked behind
     * it.
     */
    private void onFinish() {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
        finish();
    }

    /**
     * Loudness comes from preferences; playback is handled by the application object.
     */
    private void playSound(int loudness) {
        ((IncAppLockApp)getApplication()).playSound(loudness);
    }
}
