/*
 * Lists stored notifications through NotificationAdapter, and the menu can delete all of them
 * after confirmation. The adapter reloads on resume, on a new intent, and on each local broadcast
 * with the new-notification action. That receiver is registered in onCreate and unregistered in
 * onDestroy. AdHelper is created in onCreate and follows the pause, resume and destroy callbacks.
 */
package incredible.apps.applock.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import incredible.apps.applock.R;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.ui.adapter.NotificationAdapter;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class NotificationActivity extends BaseActivity {

	private AdHelper mAdHelper;
	private RecyclerView mRecyclerView;
	private NotificationAdapter mAdapter;
	/**
	 * Registered only with LocalBroadcastManager, so only broadcasts sent within this process
	 * reach it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.reload();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.theme, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The delete item shows only when the adapter holds at least one entry. mAdapter is read
		// without a check, so this relies on onCreate having built it.
		final int count = mAdapter.getCount();
		final MenuItem item = menu.findItem(R.id.menu_delete);
		if (item != null) {
			item.setVisible(count > 0);
			return true;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			ActivityCompat.finishAfterTransition(this);
			return true;
		} else if (id == R.id.menu_delete) {
			new AlertDialog.Builder(NotificationActivity.this,
					DeviceUtils.isLight(this) ? R.style.AppTheme_Light_Dialog
							: R.style.AppTheme_Dialog)
					.setMessage(R.string.delete_notification)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Entries are removed only on the positive button. The
									// negative button just dismisses the dialog.
									mAdapter.clearAll();
								}
							}).setNegativeButton(R.string.btn_no, null)
					.create().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Services are started before super.onCreate and the layout. The overlay follows the
		// enabled preference.
		OverlayService.startStop(this, PreferenceSettings.isEnable());
		LockService.startLock(getApplicationContext(), getPackageName(),
				NotificationActivity.class.getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		NotificationHandler.initNotificationHandler(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerNotifications);
		mAdapter = new NotificationAdapter(this);

		int orientation = NotificationActivity.this.getResources()
				.getConfiguration().orientation;
		// getColumnSize returns 1 for any orientation, so columns is 1. Every span then equals 1,
		// whatever the view type.
		final int columns = getColumnSize(this, orientation);
		final GridLayoutManager layoutManager = new GridLayoutManager(this,
				columns);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int type = mAdapter.getItemViewType(position);
				// only view type 2 takes a single column, the rest span the full row
				if (type != 2) {
					return columns;
				}
				return 1;
			}
		});

		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setAdapter(mAdapter);

		mAdHelper = new AdHelper(NotificationActivity.this);

		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts with exactly this action string trigger a live reload.
		intentFilter.addAction("inc.applock.action_new_notification");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mAdapter != null) {
			mAdapter.reload();
		}
	}

	/**
	 * Ignores both arguments and always returns a single column.
	 */
	private static int getColumnSize(Context con, int orientation) {
		return 1;
	}

	@Override
	protected void onPause() {
		mAdHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdHelper.onResume();
		if (mAdapter != null) {
			// Reloading on every resume refreshes the list whenever the screen comes back into
			// view.
			mAdapter.reload();
		}
	}

	@Override
	protected void onDestroy() {
		mAdHelper.onDestroy();
		// Any exception from unregistering is dropped so super.onDestroy still runs.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
