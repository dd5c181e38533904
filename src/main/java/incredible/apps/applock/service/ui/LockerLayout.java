/*
 * A full-window lock overlay that a LockService builds once, adds to the WindowManager hidden, and
 * shows over a locked app when show() receives a bundle naming the package. It inflates the lock
 * screen, applies the theme and wallpaper, and puts one unlocker into the lock container according
 * to cMode: 0 pattern, 1 passcode, 2 fingerprint. A successful unlock calls stop() and then
 * lockService.onSuccess with the stored bundle. A failure goes through onFailed, which counts
 * attempts and may play an alert, take an intruder picture or call lockService.onFailed. An
 * overflow menu switches unlockers or opens a forgot-password screen, and an orientation change
 * rebuilds the whole UI while keeping the mode and the attempt count.
 */
package incredible.apps.applock.service.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.FingerPrintActivity;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.util.SelfieTaker;
import incredible.apps.applock.widget.FingerPrintLockLayout;
import incredible.apps.applock.widget.ForgetPasswordLayout;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LockerLayout extends FrameLayout {

	private final WindowManager mWindowManager;
	private final LockService lockService;
	private FingerPrintLockLayout mFingerPrint;
	private final SelfieTaker selfieTaker;
	private PatternLockLayout mPatternLock;
	private PasscodeLockLayout mPinLock;
	private FrameLayout mFrameLock;
	private TextView txtAppName;
	/**
	 * Failed unlock attempts since the last reset(); onFailed compares it with the preference
	 * thresholds.
	 */
	private int attempt = 0;
	/**
	 * Fixed at construction: true only above API 22 with fingerprint enabled in preferences, and
	 * it gates every later fingerprint check.
	 */
	private final boolean showFinger;
	/**
	 * Wallpaper bitmaps keyed by the wallpaper's parent folder path, "_" and the orientation. The
	 * map is static, so all instances share it, and startLoadImage recycles and evicts entries
	 * from other folders.
	 */
	public static Map<String, Bitmap> mLocalCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(2));
	/**
	 * Whether fingerprint should override the saved lock style for the current package; recomputed
	 * in setupUi, reset and onScreenOnReset.
	 */
	private boolean finger = false;
	/**
	 * True while the forgot-password screen is shown, which forces reset() and onScreenOnReset to
	 * rebuild the unlocker.
	 */
	private boolean isForget = false;
	private View mRootView;
	/**
	 * Current unlocker mode; -1 marks a UI rebuilt by show() after a rotation, so the next reset()
	 * must rebuild the unlocker.
	 */
	private int cMode = 0;
	private int orientation;
	/**
	 * True only after addView succeeded; it guards every updateViewLayout call and orientation
	 * reload.
	 */
	private boolean added = false;
	private String pName;
	/**
	 * Last bundle passed to show(); handed back to lockService.onSuccess and reapplied by
	 * reloadAll to restore the app name.
	 */
	private Bundle mBundle = null;
	private boolean isVisible = false;
	/**
	 * Main-thread handler; startLoadImage posts decoded bitmaps here because the ImageView and the
	 * cache must be touched on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor;
	private ListPopupWindow mPopup;
	private String activityName;

	/**
	 * The light or dark style is chosen once from the preference when the context wrapper is
	 * built, so a later theme change needs a new instance. The view goes into the window as GONE
	 * before its children exist, and stays hidden until show().
	 */
	public LockerLayout(LockService lockService) {
		super(new ContextThemeWrapper(lockService, PreferenceSettings.isLight(lockService.getApplicationContext()) ? R.style.LockStyle_Light : R.style.LockStyle));
		this.lockService = lockService;
		this.setClickable(true);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

		mWindowManager = (WindowManager) lockService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		selfieTaker = new SelfieTaker(lockService);
		showFinger = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PreferenceSettings.isFingerPrintEnable(lockService.getApplicationContext());
		this.pName = lockService.getPackageName();
		isVisible = false;
		attempt = 0;
		orientation = lockService.getResources().getConfiguration().orientation;

		this.setVisibility(View.GONE);

		// If addView throws, added stays false and all later window layout updates and orientation
		// reloads are skipped.
		try {
			mWindowManager.addView(this, LockService.getViewParam(getContext(), orientation, false));
			added = true;
		} catch (Exception e) {
		}
		// setBackground
		this.setBackgroundColor(Color.BLACK);
		// Example: a saved lock style of 1 with fingerprint active for this package still starts
		// in mode 2.
		setupUi();
		int mode = PreferenceSettings.getLockStyleType();
		if (finger) {
			mode = 2;
		}
		onModeChange(mode);
	}
	
	/**
	 * Rebuilds the view tree from scratch. Old children are removed, and a running fingerprint
	 * listener is stopped and dropped so initFingerPrint creates a fresh one. The lock container
	 * is empty afterwards, so callers must follow with onModeChange.
	 */
	private void setupUi(){	
		
		this.removeAllViews();
		
		if(mFingerPrint!=null){
			mFingerPrint.stopListener();
			mFingerPrint = null;
		}
		
		mRootView = LayoutInflater.from(getContext()).inflate(R.layout.service_lock, this, true);
		
		finger = showFinger && PreferenceSettings.isFinger();

		mFrameLock = mRootView.findViewById(R.id.lock_container);
		txtAppName = mRootView.findViewById(R.id.tv_appname);
		
		
		orientation = lockService.getResources().getConfiguration().orientation;
		// On KitKat and above the main view is padded by the status bar height so its content
		// starts below the bar; a missing dimension gives a padding of 0.
		int statusBarHeight = getStatusBarHeight(getContext());
		if (statusBarHeight >= 0 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			View v = mRootView.findViewById(R.id.main);
			v.setPadding(0, statusBarHeight, 0, 0);
		}
		// no fingerprint for the recent apps screen
		finger = showFinger && PreferenceSettings.isFinger() && !"com.android.systemui".equals(pName);
		
		initTheme();
		
		loadWallpaper();
	}

	/**
	 * Used after a rotation and when the forgot screen is cancelled. The attempt count is restored
	 * after setupUi so failures made before the rebuild still count towards the thresholds. The
	 * fingerprint listener is restarted only if the overlay is showing.
	 */
	private void reloadAll(int mode, int attempt){
		setupUi();
		this.attempt = attempt;
		if(mBundle!=null) init(mBundle);
		onModeChange(mode);
		// onModeChange builds a new fingerprint view but does not start it.
		if (isVisible && cMode == 2 && mFingerPrint != null) mFingerPrint.startListener(this);
		if (added) {
			mWindowManager.updateViewLayout(this, LockService.getViewParam(getContext(), orientation, isForget));
        }
	}
	
	/**
	 * Looks up the platform dimension "status_bar_height" by name; returns 0 when it is missing or
	 * the lookup throws.
	 */
	public static int getStatusBarHeight(Context context) {
		try {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return resources.getDimensionPixelSize(resourceId);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Only a non-default theme recolours the views; the default theme keeps the layout's own
	 * colours, and a null typeface keeps the current one.
	 */
	private void initTheme() {
		if (!LockThemeUtils.getInstance().isDefaultTheme()) {
			//top container
			mRootView.findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeUtils.getInstance().getLockTopBarColor());
			//bottom frame
			mFrameLock.setBackgroundColor(LockThemeUtils.getInstance().getLockBottomBarColor());
			//app name text
			Typeface tf = LockThemeUtils.getInstance().getAppNameTypeFace();
			if (tf != null) txtAppName.setTypeface(tf);
			int color = LockThemeUtils.getInstance().getLockNameTextColor();
			txtAppName.setTextColor(color);
			
			mRootView.findViewById(R.id.topbar).setBackgroundColor(LockThemeUtils.getInstance().getLockActionBarColor());
			mRootView.setBackgroundColor(LockThemeUtils.getInstance().getLockWindowColor());
			
			
		} 
	}

	/**
	 * Reloads only when the view is in the window and the orientation differs from the one setupUi
	 * last recorded, passing cMode so the user stays on the same unlocker.
	 */
	public void onOrientationChanged(Configuration newConfig) {
		if (added && orientation != newConfig.orientation) {
			reloadAll(cMode, attempt);
        }
	}

	/**
	 * Any exception is swallowed, and in that case added stays true.
	 */
	public void removeFromWindow() {
		try {
			destroy();
			mWindowManager.removeViewImmediate(this);
			added = false;
			mFingerPrint = null;
			mPatternLock = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Recycles every cached bitmap before clearing the map, so any ImageView still showing one
	 * must be cleared first, as loadWallpaper does.
	 */
	private void clearBitmaps() {
		for (Map.Entry<String, Bitmap> entry : mLocalCache.entrySet()) {
			Bitmap bmp = entry.getValue();
			if (bmp != null && !bmp.isRecycled()) bmp.recycle();
		}
		mLocalCache.clear();
	}

	/**
	 * Applies a changed lock-style preference while the overlay is shown; unlike reset() it does
	 * not apply the fingerprint override.
	 */
	public void resetMode() {
		if (isVisible) {
			int mode = PreferenceSettings.getLockStyleType();
			if (mode != cMode) {
				onModeChange(mode);
            }
		}
	}

	private void resetView(int mode) {
		if (added) {
			reloadAll(mode, attempt);
        }
	}

	/**
	 * If the orientation changed while hidden, the UI is rebuilt with the new orientation and
	 * cMode is set to -1 so reset() rebuilds the unlocker. When already visible, only the app name
	 * is refreshed, so the attempt count and the current unlocker survive. A null bundle hides the
	 * overlay.
	 */
	public void show(Bundle bundle) {
		if (orientation != lockService.getResources().getConfiguration().orientation) {
			setupUi();
			cMode = -1;
            if (added) mWindowManager.updateViewLayout(this, LockService.getViewParam(getContext(), orientation, false));
        }
		this.mBundle = bundle;
		if (bundle != null) {
			init(bundle);
			if (!isVisible) {
				isVisible = true;
				setVisibility(View.VISIBLE);
				reset();
			}
		} else hide();
	}

	
	/**
	 * Runs only while visible with fingerprint available. It matches reset() except that the
	 * attempt count is not zeroed, so failures before the screen went off still count.
	 */
	public void onScreenOnReset() {
		if (isVisible && showFinger) {
			setVisibility(View.VISIBLE);
			int mode = PreferenceSettings.getLockStyleType();
			// no fingerprint for the recent apps screen
			finger = PreferenceSettings.isFinger() && !"com.android.systemui".equals(pName);
			if (finger) mode = 2;
			if (mode != cMode || cMode == -1 || isForget) {
				onModeChange(mode);
			}
			if (cMode == 0 && mPatternLock != null) mPatternLock.reset();
			if (cMode == 2 && mFingerPrint != null) mFingerPrint.startListener(this);
			// load background
			loadWallpaper();
			initNativeAds();
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		destroy();
	}

	/**
	 * A bundle without "package" falls back to this app's own package, and the system UI package
	 * is labelled with the recent-apps string instead of an app name.
	 */
	private void init(Bundle bundle) {
		if (bundle != null && bundle.containsKey("package")) {
			pName = bundle.getString("package");
		} else {
			pName = getContext().getPackageName();
		}
		if (bundle != null && bundle.containsKey("activity")) {
			activityName = bundle.getString("activity");
		} else {
			activityName = null;
		}
		String appname = (pName.equals("com.android.systemui")) ? getContext().getString(R.string.app_recent) : AppListHelper.getInstance().getAppName(getContext(), pName);
		txtAppName.setText(appname);
	}

	/**
	 * Zeroes attempts and picks the mode. The unlocker is rebuilt only when the mode differs,
	 * cMode is -1, or the forgot screen is open; otherwise the existing pattern is cleared and the
	 * fingerprint listener restarted.
	 */
	private void reset() {
		attempt = 0;
		int mode = PreferenceSettings.getLockStyleType();
		if (showFinger) {
			finger = showFinger && PreferenceSettings.isFinger() && !"com.android.systemui".equals(pName);
			if (finger) mode = 2;
		}
		if (mode != cMode || cMode == -1 || isForget) {
			onModeChange(mode);
		}
		if (cMode == 0 && mPatternLock != null) mPatternLock.reset();
		if (cMode == 2 && mFingerPrint != null) mFingerPrint.startListener(this);
		// load background
		loadWallpaper();
		initNativeAds();
	}

	/**
	 * The fingerprint listener is stopped first so a stale scan cannot unlock while another
	 * unlocker is shown. A mode outside 0 to 2 leaves the container unchanged. The menu lists only
	 * alternatives to the current mode. Example: in mode 0 with a recovery passcode, a recovery
	 * pattern and finger true, it holds three items: passcode, fingerprint and forgot pattern.
	 */
	public synchronized void onModeChange(int mode) {
		if(mFingerPrint!=null) mFingerPrint.stopListener();
		isForget = false;
		mRootView.findViewById(R.id.lock_top_container).setVisibility(View.VISIBLE);
		cMode = mode;
		if (cMode == -1) {
			cMode = PreferenceSettings.getLockStyleType();
			if (finger) cMode = 2;
		}
		// INIT UI: 0 pattern, 1 passcode, 2 fingerprint
		if (cMode == 0) {
			initPattern();
		} else if (cMode == 1) {
			initPin();
		} else if (cMode == 2) {
			initFingerPrint();
		}
		final List<String> items = new ArrayList<>();
		if(cMode!=1 && PreferenceSettings.getRecoveryPasscode()!=null){
			items.add(lockService.getString(R.string.unlock_using_passcode));
		}
		if(cMode!=0 && PreferenceSettings.getRecoveryPattern()!=null){
			items.add(lockService.getString(R.string.unlock_using_pattern));
		}
		if (cMode!=2 && finger) items.add(lockService.getString(R.string.unlock_using_finger));
		boolean showForgot = (cMode == 1 && PreferenceSettings.getRecoveryPasscode()!=null) ||
				(cMode == 0 && PreferenceSettings.getRecoveryPattern()!=null);
		if (showForgot) {
			items.add(cMode == 0 ? lockService.getString(R.string.unlock_forget, lockService.getString(R.string.locktype_pattern)) :lockService.getString(R.string.unlock_forget, lockService.getString(R.string.locktype_passcode)));
		}
		final ImageView view = findViewById(R.id.lock_overflow_menu);
		// Without the overflow icon in the layout, no menu is wired.
		if (view == null) return;
		
		// An empty list hides the icon with INVISIBLE, so it still takes up its space.
		if (items.size() > 0) {
			final boolean light = PreferenceSettings.isLight(getContext());
				
			view.setColorFilter(LockThemeUtils.getInstance().getMenuColor(light), PorterDuff.Mode.SRC_ATOP);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopUpMenu(cMode,v, items, light);
				}
			});
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An existing fingerprint view is reused and only rethemed. This method does not start
	 * listening; callers call startListener. error() counts a failure only while mode 2 is still
	 * active, so late errors after a switch are ignored.
	 */
	private void initFingerPrint() {
		
		mFrameLock.removeAllViews();
		if (mFingerPrint == null) {
			mFingerPrint = new FingerPrintLockLayout(lockService);
		} else{
			mFingerPrint.initTheme();
		}
		mFrameLock.addView(mFingerPrint);
		mFingerPrint.setListener(new FingerPrintLockLayout.IUnlockListener() {
			@Override
			public void onSuccess() {
				stop();
				lockService.onSuccess(mBundle);
			}

			@Override
			public void error() {
				if (cMode == 2) {
					onFailed();
				}
			}
		});
	}

	/**
	 * A new pattern view is built each time, then set to the UNLOCK stage before its preferences
	 * are loaded.
	 */
	private void initPattern() {
		mFrameLock.removeAllViews();
		mPatternLock = new PatternLockLayout(getContext(),true);
		mFrameLock.addView(mPatternLock);
		mPatternLock.setListener(new PatternLockLayout.IOnPatternListener() {

			@Override
			public void onPatternWrong(PatternLockLayout.Stage s) {
				onFailed();
			}

			@Override
			public void onPatternSuccess(PatternLockLayout.Stage s,List<BaseLockPatternView.Cell> pattern) {
				stop();
				lockService.onSuccess(mBundle);
			}
		});
		mPatternLock.updateStage(PatternLockLayout.Stage.UNLOCK);
		mPatternLock.initPref();
	}

	/**
	 * Cancelling the passcode calls lockService.onFailed directly without counting an attempt or
	 * triggering a picture.
	 */
	private void initPin() {
		mFrameLock.removeAllViews();
		mPinLock = new PasscodeLockLayout(lockService,true);
		mFrameLock.addView(mPinLock);
		mPinLock.setListener(new PasscodeLockLayout.IPasscodeListener() {

			@Override
			public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
				stop();
				lockService.onSuccess(mBundle);
			}

			@Override
			public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
				onFailed();
			}

			@Override
			public void onPasscodeCancel() {
				lockService.onFailed();
			}
		});
		mPinLock.init(PasscodeLockLayout.MODE.MODE_VERIFY);
	}

	/**
	 * type is the mode whose secret is being recovered: 0 pattern, 1 passcode. The top container
	 * is hidden while the screen is shown. On success the lock is dismissed through
	 * lockService.onFailed, the unlocker is restored and SetLockActivity is opened to set a new
	 * secret. Cancel rebuilds the whole UI through resetView.
	 */
	public void onForget(final int type) {
		mFrameLock.removeAllViews();
		isForget = true;
		ForgetPasswordLayout forgetPassword = new ForgetPasswordLayout(getContext());
		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
			forgetPassword.setPadding(0, spacing, 0, 0);
		}
		
		mFrameLock.addView(forgetPassword);
		forgetPassword.setMode(type);
		mRootView.findViewById(R.id.lock_top_container).setVisibility(View.GONE);
		forgetPassword.setListener(new ForgetPasswordLayout.IOnForgetListener() {

			@Override
			public void onSuccess() {
				isForget = false;
				stop();
				lockService.onFailed();
				onModeChange(type);
				SetLockActivity.startIntentForReset(getContext(), type);
			}

			@Override
			public void onCancel() {
				isForget = false;
				resetView(type);
			}
		});
	}

	/**
	 * The popup is shifted left by 80% of its width and up by 20%: a 200 px menu gets offsets of
	 * -160 and -40. A clicked item is identified by comparing its text with the three unlock
	 * strings, so anything else is treated as the forgot entry. Exceptions are swallowed, so a
	 * failure just means no menu appears.
	 */
	private void showPopUpMenu(final int type,View anchor, final List<String> items, boolean light) {
		try{
			final int textColor = LockThemeUtils.getInstance().getMenuTextColor(light);
			final int bgColor = LockThemeUtils.getInstance().getMenuBgColor(light);
			
			mPopup = new ListPopupWindow(getContext());
			mPopup.setAnchorView(anchor);
			int widthMenu = getContext().getResources().getDimensionPixelSize(R.dimen.lock_menu_pop_width);
			mPopup.setWidth(widthMenu);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) mPopup.setDropDownGravity(Gravity.LEFT);
			mPopup.setHorizontalOffset(-(int)(widthMenu * 0.8f));
			mPopup.setVerticalOffset(-(int)(widthMenu * 0.2f));
			mPopup.setAdapter(new ArrayAdapter<String>(getContext(), 
					R.layout.layout_row_popup , android.R.id.text1, items ){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView)view).setTextColor(textColor);
					view.setBackgroundColor(bgColor);
					return view;
				}
			});
			mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (items.get(position).equals(getContext().getString(R.string.unlock_using_pattern))) {
						onModeChange(0);
					} else if (items.get(position).equals(getContext().getString(R.string.unlock_using_passcode))) {
						onModeChange(1);
					} else if (items.get(position).equals(getContext().getString(R.string.unlock_using_finger))) {
						onModeChange(2);
						if (mFingerPrint != null) mFingerPrint.startListener(LockerLayout.this);
					} else {
						onForget(type);
					}
					mPopup.dismiss();
				}
			});
			mPopup.show();
		}catch(Exception e){}
	}

	// for image
	public void startLoadImage(final File file, final ImageView imageView, final int w, final int h) {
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
								Bitmap b = ThumbnailUtils.extractThumbnail(result, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								imageView.setImageBitmap(b);
								// Entries from other wallpaper folders are recycled and removed,
								// while both orientations of the current folder are kept.
								Iterator<Map.Entry<String, Bitmap>> it = mLocalCache.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, Bitmap> entry = it.next();
									if (entry.getKey().startsWith(file.getParentFile().getAbsolutePath() + "_")) continue;
									Bitmap bmp = entry.getValue();
									if (bmp != null && !bmp.isRecycled()) bmp.recycle();
									it.remove();
								}
								// The key uses the orientation at the time the post runs, matching
								// the key loadWallpaper builds.
								mLocalCache.put(file.getParentFile().getAbsolutePath() + "_" + orientation, b);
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

	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void loadWallpaper() {
		ImageView background = mRootView.findViewById(R.id.bg_lock);
		
		File file = LockThemeUtils.getInstance().getWallpaperPath();
		
		if (file != null) {
			background.setVisibility(View.VISIBLE);
			initTheme();
			//calc bitmap
			final int h = background.getHeight();
			final int w = background.getWidth();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				File landscape = LockThemeUtils.getInstance().getWallpaperPathLand();
				if (landscape != null) file = landscape;
			}
			final String cacheKey = file.getParentFile().getAbsolutePath() + "_" + orientation;
			if(mLocalCache.containsKey(cacheKey)){
				Bitmap bitmap = mLocalCache.get(cacheKey);
				if(bitmap!=null && !bitmap.isRecycled()){
					background.setImageBitmap(bitmap);
					return;
				}
			}
			final int realWidth;
			final int realHeight;
			// Before the first layout the view reports 0 by 0, so the display size is used: on a
			// 1080 by 1920 screen the thumbnail is 1080 by 1920.
			if(w==0 || h==0){
				DisplayMetrics dm = getResources().getDisplayMetrics();
		        realWidth = dm.widthPixels;
		        realHeight = dm.heightPixels;
			}else{
				realWidth = w;
				realHeight = h;
			}
			//load
			startLoadImage(file, background, realWidth, realHeight);
		} else {
			// The image is cleared before clearBitmaps recycles the cache, so the view never draws
			// a recycled bitmap.
			background.setImageBitmap(null);
			background.setVisibility(View.INVISIBLE);
			if (mLocalCache.size() > 0) clearBitmaps();
		}
	}

	/**
	 * The selfie helper is initialised on every failure. Example with an attempt threshold of 3
	 * and a selfie threshold of 2, with alerts and intruder capture on: failure 1 does nothing,
	 * failure 2 takes a picture, failures 3 and 4 play the alert and take a picture, and failure 5
	 * calls lockService.onFailed with no picture.
	 */
	private void onFailed() {
		attempt = attempt + 1;
		// TAKE PICTURE
		selfieTaker.init();
		if (attempt >= PreferenceSettings.getAttempt()) {
			if (attempt > 4) {
				lockService.onFailed();
			} else {
				// ALERT
				if (PreferenceSettings.isAlertSound()) playSound(PreferenceSettings.getSoundLoudness());
			}
		}
		if (attempt <= 4 && attempt >= PreferenceSettings.getSelfieAttempt()) {
			if (PreferenceSettings.catchIntruder()) takePicture();
		}
	}

	/**
	 * Exceptions are swallowed, including a ClassCastException if the application is not
	 * IncAppLockApp.
	 */
	private void playSound(int loudness) {
		try {
			((IncAppLockApp) lockService.getApplication()).playSound(loudness);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on every successful unlock before lockService.onSuccess and takes focus back for this
	 * view; any exception is swallowed.
	 */
	private void stop() {
		try {
			((IncAppLockApp) lockService.getApplication()).stop();
			requestFocus();
		} catch (Exception e) {
		}
	}
	
	/**
	 * While the alert sound is enabled, volume keys are consumed here; this depends on the view
	 * holding focus, as set up in the constructor.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(PreferenceSettings.isAlertSound() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Intruder record carries the time, package, current cMode as the pass type, and the
	 * activity when known, and is handed to the selfie helper before the picture is taken.
	 */
	private void takePicture() {
		Intruder intruder = new Intruder();
		intruder.setTime(System.currentTimeMillis());
		if (pName != null) intruder.setPackageName(pName);
		else intruder.setPackageName(getContext().getPackageName());
		intruder.setPassType(cMode);
		if (selfieTaker != null) {
			if (activityName != null) intruder.setActivity(activityName);
			selfieTaker.mIntruder = intruder;
			selfieTaker.takePicture();
		}
	}

	private void initNativeAds() {
		if (PreferenceSettings.isPremium()) {
		}
	}
	/**
	 * Marks the overlay hidden and stops the selfie helper, pin entry, fingerprint listener, popup
	 * and FingerPrintActivity's fingerprint session. It does not remove the view, so show() can
	 * reuse it.
	 */
	private void destroy(){
		isVisible = false;
		if (selfieTaker != null) selfieTaker.release();
		if (mPinLock != null) mPinLock.reset();
		if (mFingerPrint != null) mFingerPrint.stopListener();
		if(mPopup!=null && mPopup.isShowing()) mPopup.dismiss();
		FingerPrintActivity.stopFinger();
	}
	
	
}
