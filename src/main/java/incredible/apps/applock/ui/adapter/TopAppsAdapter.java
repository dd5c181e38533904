/*
 * Shows the recommended apps from AppListHelper as checkable rows during first-run setup, and
 * keeps WelcomeActivity's select-all control in step with them. Each bean's checked flag holds the
 * state: binding copies it into the CheckBox, and the CheckBox listener writes it back, also to
 * other rows of the same package. After each change the adapter reports through setCheck whether
 * all rows are checked. saveToPreference hands the final list to AllAppsAdapter.
 */
package incredible.apps.applock.ui.adapter;

import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.ui.activity.WelcomeActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;

import java.util.List;

/**
 * The recommended apps of the first-run setup, all checked at first. The select-all switch of
 * WelcomeActivity follows the rows through setCheck.
 */
public class TopAppsAdapter extends RecyclerView.Adapter<TopAppsAdapter.AppHolder> {
    private final WelcomeActivity mActivity;
    private final List<AppBean> apps;

    public TopAppsAdapter(WelcomeActivity activity) {
        mActivity = activity;
        // The icon loader must exist before any bind calls AppIconLoader.getInstance(); init does
        // nothing after its first call.
        AppIconLoader.init(activity);
        apps = AppListHelper.getInstance().loadRecommendedList(activity);
        // Reports the initial state to the activity at once, before any row is bound.
        mActivity.setCheck(this, isAllChecked());
    }

    private boolean isAllChecked() {
        for (AppBean bean : apps)
            if (!bean.isChecked()) return false;
        // An empty list counts as not all checked, so the select-all control starts off when
        // nothing is recommended.
        return !apps.isEmpty();
    }

    /**
     * Bulk toggle from the select-all control; a full rebind refreshes every visible CheckBox.
     */
    public void check(boolean checked) {
        for (AppBean bean : apps)
            bean.setChecked(checked);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(mActivity.getLayoutInflater().inflate(R.layout.adapter_item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        final AppBean app = apps.get(position);
        holder.tvAppName.setText(app.getTitle());
        holder.tvDesc.setText(app.getDesc());
        AppIconLoader.getInstance().displayImage(app.getPackageName(), app.getActivityName(), holder.thumbIcon);
        final CheckBox checkBox = holder.mSwitch;
        // A recycled CheckBox still carries the listener of the row it showed before. Without this
        // detach, setChecked would write this row's state into that other app.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(app.isChecked());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the listener below, so taps on the row and on the CheckBox take
                // the same path.
                checkBox.toggle();
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A package with several launcher rows is checked or unchecked as one.
                boolean duplicate = false;
                for (AppBean bean : apps) {
                    // Compares by package name and skips the tapped bean itself; every other bean
                    // of that package takes the new state.
                    if (bean != app && bean.getPackageName().equals(app.getPackageName())) {
                        bean.setChecked(isChecked);
                        duplicate = true;
                    }
                }
                app.setChecked(isChecked);
                // Other rows need a rebind only when some were changed; the tapped CheckBox
                // already shows its new state.
                if (duplicate) notifyDataSetChanged();
                mActivity.setCheck(TopAppsAdapter.this, isAllChecked());
            }
        });
    }

    public void saveToPreference() {
        AllAppsAdapter.saveToPreference(mActivity, apps);
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        final CheckBox mSwitch;
        final ImageView thumbIcon;
        final TextView tvAppName, tvDesc;

        AppHolder(View itemView) {
            super(itemView);
            mSwitch = (CheckBox) itemView.findViewById(R.id.switch_app);
            thumbIcon = (ImageView) itemView.findViewById(R.id.image_icon);
            tvAppName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
            thumbIcon.setBackgroundDrawable(VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_hexagone_app, itemView.getContext().getTheme()));
        }
    }
}
