/*
 * Backs MainActivity's checkbox list of apps. A single-thread executor loads AppBean rows from
 * AppListHelper, and the UI thread then copies them into apps, which is what is shown, and
 * originalApps, the full set that the filter searches. A row with an empty package name is drawn
 * as a section divider, and while loading or when the list is empty one placeholder row stands in.
 * Toggling a box updates the bean, and saveToPreference merges the checked state into the stored
 * semicolon list, then broadcasts ACTION_APPLIST_UPDATED. The privacy_notification row needs
 * notification access: openActivity asks for it and onResult settles the row afterwards.
 */
package incredible.apps.applock.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List adapter of applications.
 */
public class AllAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder to pick
     * the layout.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_DIVIDER = 2;
    public static final int TYPE_VIEW_APP = 3;
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Read once in the constructor and used only to tint the privacy_notification row's icon.
     */
    private final int colorAccent;
    private ExecutorService mExecutorService;

    /**
     * While true, every position reports TYPE_VIEW_EMPTY. Together with getItemCount's minimum of
     * 1, this shows a single spinner row.
     */
    private boolean mIsLoading = true;

    /**
     * Rows currently shown. The filter replaces its contents, so positions refer to this list
     * only.
     */
    private final List<AppBean> apps = new ArrayList<>();
    /**
     * Full loaded list, including dividers. The filter always searches this list, never apps, so
     * narrowing the search again starts from everything.
     */
    private final List<AppBean> originalApps = new ArrayList<>();

    private LayoutInflater mInflater;
    private MainActivity mActivity;


    public AllAppsAdapter(MainActivity activity) {
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        colorAccent = DeviceUtils.fetchAccentColor(mActivity);
        AppIconLoader.init(mActivity);
        startLoad();
    }

    /**
     * Clears both lists and loads them off the UI thread. The lists are filled and mIsLoading
     * turns false only on the UI thread, and only if the activity is not finishing.
     */
    private void startLoad() {
        mIsLoading = true;
        apps.clear();
        originalApps.clear();
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. Neither list is touched here; both are filled only
                // in the UI-thread runnable below.
                List<AppBean> beans = AppListHelper.getInstance().loadAppsList(mActivity);
                // If the activity is finishing, the result is dropped and mIsLoading stays true.
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apps.addAll(beans);
                            originalApps.addAll(beans);
                            mIsLoading = false;
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        // shutdown does not cancel the submitted task. It lets the task finish and then the thread
        // ends, which is why each load creates a fresh executor.
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        if (mIsLoading) {
            return TYPE_VIEW_EMPTY;
        }
        // With no rows, getItemCount still reports 1, so position 0 must be answered here before
        // getItem would index an empty list.
        if (getCount() == 0) {
            return TYPE_VIEW_EMPTY;
        }
        // An empty package name marks a section header; its description becomes the header text.
        if (getItem(position).getPackageName().length() == 0) {
            return TYPE_VIEW_DIVIDER;
        } else {
            return TYPE_VIEW_APP;
        }
    }

    public AppBean getItem(int position) {
        return apps.get(position);
    }

    @Override
    public int getItemCount() {
        final int count = getCount();
        // For example, 0 apps gives 1 row (the "no app" placeholder), and 5 apps gives 5 rows.
        return count != 0 ? count : 1;
    }

    private int getCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof AppHolder) {
            final AppHolder holder = (AppHolder) viewHolder;
            holder.tvAppName.setText(getItem(position).getTitle());
            holder.tvDesc.setText(getItem(position).getDesc());
            final CheckBox checkBox = holder.mSwitch;
            final AppBean app = getItem(position);
            // The holder may be recycled from another row. Its old listener is removed first, so
            // setChecked below cannot fire it against the previous app.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isChecked());
            // The notification row gets a fixed tinted icon. Every other row clears the filter,
            // because a recycled holder may still carry that tint.
            if(app.getPackageName().equals("privacy_notification")) {
                holder.thumbIcon.setImageResource(R.drawable.ic_notification_tint);
                holder.thumbIcon.setColorFilter(colorAccent);
            } else {
                holder.thumbIcon.clearColorFilter();
                AppIconLoader.getInstance().displayImage(app.getPackageName(), app.getActivityName(), holder.thumbIcon);
            }
            // A tap anywhere on the row toggles the box, which runs the change listener below.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores calls where the box already matches the bean, so only real changes
                    // save and show a message.
                    if (app.isChecked() != isChecked) {
                        if (app.getPackageName().equals("privacy_notification")) {
                            // Turning the row on without notification access leaves the bean
                            // unchanged and opens the settings screen instead; onResult later sets
                            // the bean from the granted state.
                            if (!AppListHelper.isNotificationEnabled(mActivity) && isChecked) {
                                openActivity();
                            } else {
                                apps.get(position).setChecked(isChecked);
                                PreferenceSettings.setNotificationBlocker(isChecked);
                                mActivity.showMessage(app.getTitle(), isChecked);
                            }
                        } else {
                            apps.get(position).setChecked(isChecked);
                            // getPosition also sets the new state on every row with this package.
                            // If the package appears more than once, the other rows changed too,
                            // so the whole list is redrawn. For example, two matches give size 2
                            // and notifyDataSetChanged is called.
                            final List<Integer> duplicate = getPosition(apps.get(position).getPackageName(), isChecked);
                            if (duplicate.size() > 1) {
                                saveToPreference();
                                notifyDataSetChanged();
                            } else {
                                saveToPreference();
                                mActivity.showMessage(app.getTitle(), isChecked);
                            }
                        }
                    }
                }
            });
        } else if (viewHolder instanceof DividerHolder) {
            final DividerHolder holder = (DividerHolder) viewHolder;
            // Divider rows show the bean's description as the header text.
            holder.tvDivider.setText(getItem(position).getDesc());
        } else if (viewHolder instanceof EmptyHolder) {
            // The same placeholder layout serves both cases: a progress bar while loading, and the
            // "no app" text once loading has finished with zero rows.
            if (mIsLoading) {
                viewHolder.itemView.findViewById(R.id.tv_empty).setVisibility(View.GONE);
                viewHolder.itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                ((TextView) viewHolder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_app);
                viewHolder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * isFirstTime true takes the current access state as it is. Otherwise nothing happens unless
     * access differs from the stored flag, and the new state is access AND flag. For example, flag
     * on with access revoked gives false, so the row is unchecked; flag off with access granted
     * also gives false.
     */
    public void onResult(boolean isFirstTime) {
        // Before the load finishes there are no rows to update.
        if (mIsLoading) return;

        final int pos;
        AppBean appBean = null;
        int x = 0;
        for (AppBean app : apps) {
            if (app.getPackageName().equals("privacy_notification")) {
                appBean = app;
                break;
            } else {
                x += 1;
            }
        }
        // x counts the rows before the notification row, so pos is its index in apps, which
        // notifyItemChanged needs.
        pos = x;
        // Stops when the row is absent from apps, for instance when a filter has hidden it.
        if (appBean == null) return;

        boolean isGranted = AppListHelper.isNotificationEnabled(mActivity);

        if (!isFirstTime) {
            if (isGranted == PreferenceSettings.isNotificationBlocker()) {
                return;
            } else {
                isGranted = isGranted && PreferenceSettings.isNotificationBlocker();
            }
        }
        appBean.setChecked(isGranted);
        PreferenceSettings.setNotificationBlocker(isGranted);
        saveToPreference();
        mActivity.showMessage(appBean.getTitle(), isGranted);
        notifyItemChanged(pos);
    }

    /**
     * Broadcasts ACTION_APPLOCK_VERIFY_SUCCESS, naming com.android.settings, to this app's own
     * package, then opens the notification listener settings with request code 12 and shows the
     * access guide overlay.
     */
    private void openActivity() {
        try {
            mActivity.sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS")
                    .putExtra("package", "com.android.settings")
                    .setPackage(mActivity.getPackageName()));
            mActivity.startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), 12);
            OverlayService.showNotificationAccessGuide(mActivity);
        } catch (Exception e) {
            // The settings screen did not open: the box goes back to the unchanged model.
            notifyDataSetChanged();
        }
    }

    /**
     * Besides returning the indices of every row with this package, it sets each of those rows to
     * the given checked state.
     */
    public List<Integer> getPosition(String packageName, boolean checked) {
        List<Integer> positions = new ArrayList<>();
        int i = 0;
        for (AppBean bean : apps) {
            if (bean.getPackageName().equals(packageName)) {
                positions.add(i);
                bean.setChecked(checked);
            }
            i += 1;
        }
        return positions;
    }

    public void saveToPreference() {
        // Saves from apps, the shown list. Packages hidden by a filter keep their stored state,
        // because the static overload starts from the saved list.
        saveToPreference(mActivity, apps);
    }

    /**
     * Also saves the welcome screen's choice (TopAppsAdapter).
     */
    public static void saveToPreference(final Context context, List<AppBean> apps) {
        final String[] savedPackages = PreferenceSettings.getAppsList(context).split(";");
        Set<String> stringSet = new TreeSet<>();
        if (savedPackages.length > 0) {
            // TreeSet removes duplicate packages and keeps the saved string in sorted order.
            stringSet.addAll(Arrays.asList(savedPackages));
        }
        for (AppBean bean : apps) {
            if (bean.isChecked()) {
                // The downloads UI package is always paired with com.android.documentsui, so both
                // are locked or unlocked together.
                if (bean.getPackageName().equals("com.android.providers.downloads.ui")) {
                    stringSet.add("com.android.documentsui");
                }
                stringSet.add(bean.getPackageName());
            } else {
                if (bean.getPackageName().equals("com.android.providers.downloads.ui")) {
                    stringSet.remove("com.android.documentsui");
                }
                stringSet.remove(bean.getPackageName());
            }
        }
        String commitList = "";
        for (String string : stringSet) {
            // Drops the empty entry that split yields when the stored list is empty.
            if (!string.isEmpty()) {
                commitList += string + ";";
            }
        }
        PreferenceSettings.saveAppsList(context, commitList);
        // The Handler is bound to the calling thread's Looper, so the caller must be on a thread
        // that has one, such as the UI thread. The broadcast follows the save after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(context.getPackageName()));
            }
        }, 500);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        } else if (viewType == TYPE_VIEW_DIVIDER) {
            return new DividerHolder(mInflater.inflate(R.layout.adapter_item_app_header, parent, false));
        } else {
            return new AppHolder(mInflater.inflate(R.layout.adapter_item_app, parent, false));
        }
    }

    @Override
    public Filter getFilter() {
        // Per the Android Filter contract, performFiltering runs on a worker thread and
        // publishResults runs on the UI thread, so apps is changed only on the UI thread.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // apps is cleared before the results are added, which works even when the results
                // are originalApps, because the two are separate lists.
                apps.clear();
                if(results != null && results.values != null)
                    apps.addAll((List<AppBean>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<AppBean> filteredList;

                // An empty query restores the full list with its dividers. A non-empty query
                // yields a flat list without dividers.
                if (constraint.length() == 0) {
                    // No constraint, return all
                    filteredList = originalApps;
                } else {
                    // Lower-cased with the same default locale used for titles in
                    // getFilteredResults, so matching ignores case.
                    filteredList = getFilteredResults(constraint.toString().toLowerCase(Locale.getDefault()));
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }
        };
        return filter;
    }

    /**
     * Matches by substring of the lower-cased title. For example, "cam" matches "Camera" and
     * "Webcam".
     */
    protected List<AppBean> getFilteredResults(String constraint) {
        List<AppBean> result = new ArrayList<>();
        final List<AppBean> beans = originalApps;
        for (AppBean bean : beans) {
            // Divider rows are skipped, so search results carry no headers.
            if (bean.getPackageName().length() != 0) {
                if (bean.getTitle().toLowerCase(Locale.getDefault()).contains(constraint)) {
                    result.add(bean);
                }
            }
        }
        if (result.size() > 0) {
            // Matches are re-sorted by AppListHelper, since originalApps is ordered by section.
            result = AppListHelper.getInstance().getSortedApps(result);
        }
        return result;
    }

    /**
     * Views of one app row. The hexagon background is set once at creation, and the icon is drawn
     * over it on each bind.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        private final CheckBox mSwitch;
        final AppCompatImageView thumbIcon;
        private final TextView tvAppName, tvDesc;

        public AppHolder(View itemView) {
            super(itemView);
            mSwitch = (CheckBox) itemView.findViewById(R.id.switch_app);
            thumbIcon = (AppCompatImageView) itemView.findViewById(R.id.image_icon);
            tvAppName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
            thumbIcon.setBackgroundDrawable(getDrawableCompat(R.drawable.ic_hexagone_app));
        }

        /**
         * Inflates the vector resource with the item view's theme, so theme attributes inside the
         * drawable resolve.
         */
        public Drawable getDrawableCompat(int id) {
            final Context context = itemView.getContext();
            Resources.Theme theme = context.getTheme();
            return VectorDrawableCompat.create(context.getResources(), id, theme);
        }
    }

    private static class DividerHolder extends RecyclerView.ViewHolder {
        private TextView tvDivider;

        public DividerHolder(View itemView) {
            super(itemView);
            tvDivider = (TextView) itemView.findViewById(R.id.tv_divider);
        }
    }

    /**
     * Holds no view references; onBindViewHolder looks up the text and progress bar each time it
     * binds.
     */
    private static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }
}
