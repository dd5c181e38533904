/*
 * Lists the intruder records that IntruderHelper keeps in a database, each with a photo file,
 * package, time and lock type. The constructor starts load, which reads every record on a worker
 * thread and puts them into items on the UI thread. Until then, or when nothing is stored, one
 * placeholder row stands in. A delete from a row's menu, or clearAll, removes records from the
 * database first and changes items only if that succeeds, and each change makes the activity
 * rebuild its options menu. Tapping a row opens IntruderViewDialog for that record.
 */
package incredible.apps.applock.ui.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List adapter of Intruders fetch from database.
 */
public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes: one placeholder row, or one row per record.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_INTRUDER = 2;
    private ExecutorService mExecutorService;
    /**
     * While true, getItemViewType returns TYPE_VIEW_EMPTY for every position, and the placeholder
     * shows a spinner.
     */
    private boolean isLoading = true;

    /**
     * Mirrors the database rows. It is changed only after the matching database call succeeds, or
     * when a load publishes.
     */
    private final List<Intruder> items = new ArrayList<>();

    private LayoutInflater mInflater;
    private IntrudersActivity activity;
    private IntruderHelper helper;

    public IntruderAdapter(IntrudersActivity intrudersActivity) {
        activity = intrudersActivity;
        mInflater = activity.getLayoutInflater();
        helper = new IntruderHelper(activity);
        load();
    }

    /**
     * Same pattern as the apps list: load off the UI thread, then fill the list and refresh on it.
     * invalidateOptionsMenu makes the activity rebuild its menu for the new list.
     */
    void load() {
        items.clear();
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Database read on the executor thread; items is filled later, on the UI thread.
                List<Intruder> beans = helper.getAllLookMyPrivates();
                // If the activity is finishing, the records are dropped and isLoading stays true.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.addAll(beans);
                            isLoading = false;
                            notifyDataSetChanged();
                            ActivityCompat.invalidateOptionsMenu(activity);
                        }
                    });
                }
            }
        });
        // Lets the submitted read finish and then ends the thread; a later load creates its own
        // executor.
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading || getCount() == 0) {
            return TYPE_VIEW_EMPTY;
        }
        return TYPE_VIEW_INTRUDER;
    }

    public int getCount() {
        return items.size();
    }

    public int getItemCount() {
        final int count = getCount();
        // An empty list still reports one row, so the placeholder has a slot. For example, 0
        // records gives 1 row, and 3 records gives 3 rows.
        return count > 0 ? count : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof IntruderHolder) {
            final Intruder item = items.get(position);
            final IntruderHolder vHolder = (IntruderHolder) viewHolder;
            // The intruder photo is read from its file path on disk, not from the database.
            Glide.with(activity)
                    .load(new File(item.getPicPath()))
                    .into(vHolder.thumbIcon);
            final String appName = AppListHelper.getInstance().getAppName(activity, item.getPackageName());
            vHolder.tvAppName.setText(appName);
            // Records for this app use the launcher icon; other packages get their icon through
            // AppIconLoader.
            if(item.getPackageName().equals(activity.getPackageName())) {
                vHolder.imageApp.setImageResource(R.mipmap.ic_launcher);
            } else {
                AppIconLoader.getInstance().displayImage(item.getPackageName(), item.getActivity(), vHolder.imageApp);
            }
            // Time shown in the short format from IntrudersActivity.getDateByTime. The dialog uses
            // getTimeByMillis instead.
            vHolder.tvTime.setText(IntrudersActivity.getDateByTime(item.getTime()));
            vHolder.mOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time. After
                    // notifyItemRemoved the rows below shift without being rebound. A row on its
                    // way out has none.
                    if (vHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        showOverFlowPopup(v, vHolder.getAdapterPosition());
                }
            });
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        show(vHolder.getAdapterPosition());
                }
            });
        } else if (viewHolder instanceof EmptyHolder) {
            if (isLoading) {
                ((EmptyHolder) viewHolder).progress.setVisibility(View.VISIBLE);
                ((EmptyHolder) viewHolder).tvEmpty.setVisibility(View.INVISIBLE);
            } else {
                ((EmptyHolder) viewHolder).progress.setVisibility(View.GONE);
                ((EmptyHolder) viewHolder).tvEmpty.setVisibility(View.VISIBLE);
                ((EmptyHolder) viewHolder).tvEmpty.setText(R.string.no_intruder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        } else {
            return new IntruderHolder(mInflater.inflate(R.layout.adapter_item_intruder, parent, false));
        }
    }

    /**
     * The list is cleared only when the database clear reports success. Otherwise the rows stay as
     * they are.
     */
    public void clearAll() {
        if(helper.clearLookMyPrivate()) {
            items.clear();
            notifyDataSetChanged();
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }

    public void showOverFlowPopup(View view, final int pos) {
        // The menu is rebuilt on each open and holds a single delete item, identified below by its
        // order of 1.
        final PopupMenu menu = new PopupMenu(activity, view, Gravity.BOTTOM);
        menu.getMenu().clear();
        menu.getMenu().add(1, 1, 1, R.string.menu_theme_delete);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getOrder() == 1) {
                    // pos is the holder's adapter position read at click time, so it indexes the
                    // current items.
                    Intruder delIntruder = items.get(pos);
                    if (helper.removeLookMyPrivate(delIntruder)) {
                        items.remove(pos);
                        // The last row turns into the empty placeholder, so the count stays 1.
                        if (items.isEmpty())
                            notifyItemChanged(pos);
                        else
                            notifyItemRemoved(pos);
                        // Rebuilding the menu lets the activity reflect the new record count.
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                }
                return true;
            }
        });
        menu.show();
    }

    private void show(int position) {
        // Opens the dialog under the tag "view_intruder" with the record at this position.
        IntruderViewDialog.getInstance(items.get(position)).show(activity.getSupportFragmentManager(), "view_intruder");
    }

    /**
     * Views for one record row: the photo thumbnail, the app icon and name, the time, and the
     * overflow button.
     */
    static class IntruderHolder extends RecyclerView.ViewHolder {

        final ImageView thumbIcon, imageApp;
        private final ImageView mOverflow;
        private final TextView tvAppName, tvTime;

        public IntruderHolder(View itemView) {
            super(itemView);
            imageApp = (ImageView) itemView.findViewById(R.id.image_app);
            mOverflow = (ImageView) itemView.findViewById(R.id.popup_menu_more);
            thumbIcon = (ImageView) itemView.findViewById(R.id.image_thumb);
            tvAppName = (TextView) itemView.findViewById(R.id.app_name);
            tvTime = (TextView) itemView.findViewById(R.id.time);
        }
    }

    /**
     * Placeholder holder that keeps its text and progress bar so binding can switch between them.
     */
    private static class EmptyHolder extends RecyclerView.ViewHolder {
        private final TextView tvEmpty;
        private final View progress;

        public EmptyHolder(View itemView) {
            super(itemView);
            tvEmpty = (TextView) itemView.findViewById(R.id.tv_empty);
            progress = itemView.findViewById(R.id.progressbar);
        }
    }

    /**
     * Full-view dialog for one intruder record, created through getInstance, which puts the record
     * in the arguments so a recreated dialog reads it again.
     */
    public static class IntruderViewDialog extends DialogFragment {
        /**
         * Set directly by getInstance, then read again from the arguments in onCreate, which also
         * covers a dialog recreated by the system.
         */
        Intruder intruder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar; the dialog theme follows whether the app's current theme is light or
            // dark.
            int style = DialogFragment.STYLE_NO_TITLE, theme = DeviceUtils.isLight(getActivity()) ? R.style.AppTheme_Light_Dialog : R.style.AppTheme_Dialog;
            setStyle(style, theme);
            intruder = (Intruder) getArguments().getSerializable("intruder");
        }

        static IntruderViewDialog getInstance(Intruder intruder) {
            IntruderViewDialog dialog = new IntruderViewDialog();
            dialog.intruder = intruder;
            Bundle args = new Bundle();
            args.putSerializable("intruder", intruder);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_fullview_intruder, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if(intruder.getPackageName().equals(getActivity().getPackageName())) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image_app);
                imageView.setImageResource(R.mipmap.ic_launcher);
            } else {
                // A 50 dp icon size converted to pixels. For example, a density of 2.0 gives 100
                // px.
                final int size = (int) (50 * getActivity().getResources().getDisplayMetrics().density);
                Bitmap bm = AppIconLoader.getIconBitmap(getActivity().getPackageManager(), intruder.getPackageName(), intruder.getActivity(), size);
                ImageView imageView = (ImageView) view.findViewById(R.id.image_app);
                imageView.setImageBitmap(bm);
            }

            // passType 1 maps to passcode, 2 to fingerprint, and any other value to pattern.
            final String passTypes = getActivity().getString(intruder.getPassType() == 1 ? R.string.locktype_passcode : intruder.getPassType() == 2 ? R.string.locktype_finger : R.string.locktype_pattern);
            // Fills the detail title with the app name, the full time from getTimeByMillis and the
            // lock type name.
            final String pkgText = getActivity()
                    .getString(R.string.title_intruder_detail, AppListHelper.getInstance().getAppName(getActivity(), intruder.getPackageName()),
                            IntrudersActivity.getTimeByMillis(intruder.getTime()), passTypes);
            ((TextView) view.findViewById(R.id.title)).setText(pkgText);
            final ImageView pView = (ImageView) view.findViewById(R.id.photo_view);

            // Loads the full intruder photo from its file path.
            Glide.with(getActivity())
                    .load(new File(intruder.getPicPath()))
                    .into(pView);

            // The OK button only closes the dialog.
            view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
