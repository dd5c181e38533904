/*
 * Shows how much storage the app uses for cache and for data, and lets the user wipe either one.
 * On creation, two background threads measure sizes with folderSize. They post formatted totals to
 * the UI thread and store the raw byte counts in cacheSize and dataSize, which the clear methods
 * check first. Clearing the cache deletes both cache directories and measures again. Clearing data
 * asks for confirmation and runs a countdown on the Handler, then deletes app files and
 * preferences before the system wipe or a process kill.
 */
package incredible.apps.applock.ui.activity;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity {
	private View data, cache;
	private TextView tdata, tcache;
	private long dataSize = 0;
	private long cacheSize = 0;
	private TextView title_data, title_tcache;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ActivityCompat.finishAfterTransition(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceSettings.init(getApplicationContext());
		// When the stored lock style is -1, the screen is replaced by WelcomeActivity.
		// super.onCreate still runs first because an Activity must call it even when it finishes
		// at once.
		if (PreferenceSettings.getLockStyleType() == -1) {
			super.onCreate(savedInstanceState);
			Intent mainIntent = new Intent(ManageSpaceActivity.this,
					WelcomeActivity.class);
			startActivity(mainIntent);
			finish();
			return;
		}
		OverlayService.startStop(this, PreferenceSettings.isEnable());
		LockService.startLock(getApplicationContext(), getPackageName(),
				ManageSpaceActivity.class.getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_space);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		data = findViewById(R.id.lin_data);
		cache = findViewById(R.id.lin_cache);
		tdata = (TextView) findViewById(R.id.data_size);
		tcache = (TextView) findViewById(R.id.cache_size);
		title_data = (TextView) findViewById(R.id.title_data_size);
		title_tcache = (TextView) findViewById(R.id.title_cache_size);

		// Both measurements run on their own threads, so the size labels fill in after onCreate
		// returns. Until then dataSize and cacheSize stay 0, which makes the clear methods return
		// early.
		loadCache();
		loadData();

		data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestClearData();
			}
		});

		cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row and its labels are disabled before clearing so a second tap cannot start
				// another delete. loadCache re-enables them only if some cache bytes remain.
				v.setEnabled(false);
				title_tcache.setEnabled(false);
				tcache.setEnabled(false);

				clearCache();
			}
		});
	}

	private void requestClearData() {
		new AlertDialog.Builder(ManageSpaceActivity.this,
				DeviceUtils.isLight(this) ? R.style.AppTheme_Light_DialogTitle
						: R.style.AppTheme_DialogTitle)
				.setTitle(R.string.clear_data_title)
				.setMessage(R.string.clear_data_message)
				.setPositiveButton(R.string.btn_clear,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Every row is disabled at once, and the data label shows zero
								// bytes before the countdown even begins.
								data.setEnabled(false);
								title_data.setEnabled(false);
								tdata.setEnabled(false);

								title_tcache.setEnabled(false);
								tcache.setEnabled(false);
								cache.setEnabled(false);

								String size = Formatter
										.formatFileSize(
												ManageSpaceActivity.this, 0);
								tdata.setText(getString(R.string.data) + size);
								clearData();
							}
						}).setNegativeButton(R.string.btn_cancel, null)
				.create().show();
	}

	private Toast toast;
	/**
	 * Countdown steps left before data is wiped. onBackPressed also uses it as a flag, since back
	 * only works while it still holds 3.
	 */
	private int timer = 3;
	private Handler mHandler;
	{
		// Built in an instance initializer, so the Handler binds to the thread constructing the
		// activity, and the delayed countdown steps run on that same thread.
		mHandler = new Handler();
	}

	/**
	 * Calls itself again through the Handler. Starting at 3, it shows toasts for 3, 2 and 1, 1.5
	 * seconds apart. On the fourth call, about 4.5 seconds after the first, timer is 0 and the
	 * wipe runs. Nothing happens if the measured data size is below one byte.
	 */
	private void clearData() {
		if (dataSize < 1) {
			return;
		}

		if (timer >= 1) {
			// Cancelling the previous long toast stops the countdown messages from queueing behind
			// each other.
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(this,
					getString(R.string.clear_data_delay_exit, timer),
					Toast.LENGTH_LONG);
			toast.show();
			--timer;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					clearData();
				}
			}, 1500);
		} else {
			OverlayService.startStop(this, false);
			clearApplicationData();
			// From KitKat, the system call wipes the app's user data. On older releases, the
			// activity stack is closed and the process killed after the manual deletion above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				((ActivityManager) getSystemService(ACTIVITY_SERVICE))
						.clearApplicationUserData();
			} else {
				finish();
				ActivityCompat.finishAffinity(this);
				try {
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored once the countdown has started, because timer then drops below 3 and is
		// never reset.
		if (timer == 3) {
			super.onBackPressed();
		}
	}

	/**
	 * Each directory is deleted in its own try, so a failure on the internal cache still lets the
	 * external one be tried. The measurement afterwards shows whatever is left.
	 */
	private void clearCache() {
		if (cacheSize < 1) {
			return;
		}

		try {
			deleteDir(getCacheDir());
		} catch (Exception e) {
		}

		try {
			deleteDir(getExternalCacheDir());
		} catch (Exception e) {
		}

		loadCache();
	}

	/**
	 * Deletes every entry except lib in the parent of the cache directory, which is the app's
	 * private data root. It then does the same in the parent of the external cache directory and
	 * empties both preference stores. Each pass has its own try, so a null external cache only
	 * skips the second pass.
	 */
	public void clearApplicationData() {

		try {
			File cache = getCacheDir();
			File appDir = new File(cache.getParent());
			Log.e("CACHE PATH", cache.getAbsolutePath());
			Log.e("DATA PATH", appDir.getAbsolutePath());

			if (appDir.exists()) {
				String[] children = appDir.list();
				for (String s : children) {
					if (!s.equals("lib")) {
						deleteDir(new File(appDir, s));
					}
				}
			}
		} catch (Exception ex) {

		}

		try {

			File appDir = new File(getExternalCacheDir().getParent());
			Log.e("EX DATA PATH", appDir.getAbsolutePath());
			if (appDir.exists()) {
				if (appDir.exists()) {
					String[] children = appDir.list();
					for (String s : children) {
						if (!s.equals("lib")) {
							deleteDir(new File(appDir, s));
						}
					}
				}
			}
		} catch (Exception ex) {

		}

		// commit writes synchronously, so the cleared preferences reach disk before the process
		// may be killed.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear()
				.commit();
		PreferenceSettings.clear(this);
	}

	/**
	 * Deletes depth first, because File.delete fails on a non-empty directory. It stops at the
	 * first child that cannot be deleted and returns false. A plain file skips the loop and is
	 * deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Adds file lengths recursively. A null, missing, empty or unlistable directory counts as 0.
	 * Example: a folder with a 100-byte file and a subfolder holding a 50-byte file gives 150.
	 */
	public static long folderSize(File directory) {
		long length = 0;
		if (directory == null || !directory.exists()) {
			return 0;
		}

		File[] files = directory.listFiles();
		if (files == null || files.length == 0) {
			return 0;
		}

		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The screen finishes whenever it is hidden, so it is not kept in the back stack.
		finish();
	}

	private void loadData() {
		new Thread() {
			@Override
			public void run() {
				// The internal root contains the cache directory, so this total is never smaller
				// than the cache figure. The external part stays 0 if getExternalCacheDir throws.
				File root = getFilesDir().getParentFile();
				long external = 0;
				try {
					File externalRoot = getExternalCacheDir()
							.getParentFile();
					if (externalRoot != null && externalRoot.exists()) {
						external = folderSize(externalRoot);
					}
				} catch (Exception e) {
				}
				final long totalSize = folderSize(root) + external;
				final String strSize = Formatter.formatFileSize(
						ManageSpaceActivity.this, totalSize);
				ManageSpaceActivity.this.dataSize = totalSize;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Rows with zero bytes are disabled so there is nothing to tap.
							final boolean enable = (totalSize > 0);
							title_data.setEnabled(enable);
							tdata.setEnabled(enable);
							data.setEnabled(enable);
							tdata.setText(getString(R.string.data) + " "
									+ strSize);
						} catch (Exception e) {
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Uses the same pattern as loadData, over the two cache directories only. It runs again after
	 * clearCache so the row shows what deletion left.
	 */
	private void loadCache() {
		new Thread() {
			@Override
			public void run() {
				long externalCache = 0;
				try {
					File externalCacheDir = getExternalCacheDir();
					if (externalCacheDir != null && externalCacheDir.exists()) {
						externalCache = folderSize(externalCacheDir);
					}
				} catch (Exception e) {
				}
				final long totalSize = folderSize(getCacheDir()) + externalCache;
				final String strSize = Formatter.formatFileSize(
						ManageSpaceActivity.this, totalSize);
				ManageSpaceActivity.this.cacheSize = totalSize;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							final boolean enable = (totalSize > 0);
							title_tcache.setEnabled(enable);
							tcache.setEnabled(enable);

							cache.setEnabled(enable);
							tcache.setText(getString(R.string.cache) + " "
									+ strSize);
						} catch (Exception e) {
						}
					}
				});
			}
		}.start();
	}
}
