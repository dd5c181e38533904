/*
 * Lists the themes of one store tab in a RecyclerView, with a text filter over theme names. The
 * full list is read from ThemeManager into one buffer. A filtered copy of it, in which each
 * category header is kept only when a matching theme follows it, is what the RecyclerView binds.
 * The current query is remembered, so reloads after download events keep the filter applied. The
 * hosting fragment supplies strings, image loading and the start of the detail screen, and
 * destroy() drops it together with both lists.
 */
package incredible.apps.applock.ui.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.activity.ThemeDetailActivity;
import incredible.apps.applock.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Themes of one store tab (ThemeManager.getThemes(position)): category headers span the row,
 * themes (view type 2) fill one grid cell each.
 */
public class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_THEME = 2;

    private Fragment fragment;
    private final int position;
    /**
     * Unfiltered headers and themes of this tab, in ThemeManager order; match() only reads it.
     */
    private final List<ThemeBean> all = new ArrayList<>();
    /**
     * The rows actually shown, a filtered copy of all. When it is empty the adapter still shows
     * one empty-state row.
     */
    private final List<ThemeBean> items = new ArrayList<>();
    /**
     * Last published filter text. It starts empty, so reload() before any filtering shows every
     * theme and every header that has a theme under it.
     */
    private String query = "";

    public ThemesAdapter(Fragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
        // Fills both lists at construction, so the first layout pass already has rows.
        reload();
    }

    /**
     * Re-reads the tab from ThemeManager and re-applies the remembered query, so a state change
     * does not undo the user's filter.
     */
    private void reload() {
        all.clear();
        all.addAll(ThemeManager.getInstance().getThemes(position));
        items.clear();
        items.addAll(match(query));
        notifyDataSetChanged();
    }

    private List<ThemeBean> match(String text) {
        // Both sides are lower-cased with the default locale, so this is a case-insensitive
        // substring search; an empty text matches every name.
        String q = text.toLowerCase(Locale.getDefault());
        List<ThemeBean> result = new ArrayList<>();
        // Holds the latest header not yet emitted. It is written out only when a theme under it
        // matches, so headers with no matching theme are dropped. With rows [H1, Alpha, Beta, H2,
        // Gamma] and text "b", the result is [H1, Beta].
        ThemeBean header = null;
        for (ThemeBean b : all) {
            if (b.isHeader()) {
                header = b;
            } else if (b.getName().toLowerCase(Locale.getDefault()).contains(q)) {
                if (header != null) result.add(header);
                // Reset after emitting, so a second match under the same header does not repeat
                // it.
                header = null;
                result.add(b);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = match(constraint == null ? "" : constraint.toString());
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stored here, on the UI thread, so later reload() calls reuse this text; a null
                // constraint resets the filter to show everything.
                query = constraint == null ? "" : constraint.toString();
                items.clear();
                items.addAll((List<ThemeBean>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Marks every bean with this id in ThemeManager's list for tab 1, then reloads this adapter's
     * own tab. A finished install also copies the bean's version into its local version.
     */
    private void update(long id, boolean installed, boolean downloading, String path) {
        for (ThemeBean b : ThemeManager.getInstance().getThemes(1)) {
            if (b.getId() == id) {
                b.setInstalled(installed);
                b.setDownloading(downloading);
                b.setLocalPath(path);
                if (installed) b.setLocalVersion(b.getVersion());
            }
        }
        reload();
    }

    /**
     * Download finished: installed, not downloading, with the saved file path.
     */
    public void downloadCompletedItem(long id, String path) {
        update(id, true, false, path);
    }

    /**
     * Failed download: neither installed nor downloading, and the local path is cleared.
     */
    public void errorItem(long id) {
        update(id, false, false, null);
    }

    public void startedItem(long id) {
        update(id, false, true, null);
    }

    /**
     * Binding after this call would reach the nulled fragment in getState and in the Glide load.
     */
    public void destroy() {
        all.clear();
        items.clear();
        fragment = null;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty filtered list is reported as a single TYPE_EMPTY row, matching the count of 1
        // from getItemCount.
        if (items.isEmpty()) return TYPE_EMPTY;
        return items.get(position).isHeader() ? TYPE_HEADER : TYPE_THEME;
    }

    @Override
    public int getItemCount() {
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Theme cells, headers and the empty row each get their own layout; any other type falls
        // through to the empty layout.
        int layout = viewType == TYPE_THEME ? R.layout.adapter_item_theme
                : viewType == TYPE_HEADER ? R.layout.adapter_item_theme_header : R.layout.adapter_item_empty;
        // A bare anonymous holder is enough, because onBindViewHolder looks its views up by id on
        // every bind.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        int type = getItemViewType(position);
        if (type == TYPE_EMPTY) {
            // The empty row hides its progress bar and shows the not-found text.
            view.findViewById(R.id.progressbar).setVisibility(View.GONE);
            TextView empty = (TextView) view.findViewById(R.id.tv_empty);
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.theme_not_found);
            return;
        }
        final ThemeBean bean = items.get(position);
        if (type == TYPE_HEADER) {
            ((TextView) view.findViewById(R.id.title)).setText(bean.getName());
            return;
        }
        ((TextView) view.findViewById(R.id.tv_name)).setText(bean.getName());
        ((TextView) view.findViewById(R.id.tv_desc)).setText(getState(bean));
        // Glide bound to the fragment ties the thumbnail request to the fragment's lifecycle. A
        // device-dependent placeholder shows until the image arrives.
        Glide.with(fragment)
                .load(bean.getThumbUrl())
                .placeholder(DeviceUtils.getDrawableThumb(fragment.getActivity()))
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.image_thumb));
        // The listener is set again on each bind, so a recycled cell always opens the bean it now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startActivity(new Intent(fragment.getActivity(), ThemeDetailActivity.class)
                        .putExtra(ThemeManager.EXTRA_THEME, bean));
            }
        });
    }

    /**
     * Status line under the name, checked in priority order: applied, then downloading, installed
     * and pro, else empty. A theme that is both installed and applied shows only the applied text.
     */
    private String getState(ThemeBean bean) {
        if (ThemeDetailActivity.isApplied(bean)) return fragment.getString(R.string.theme_applied);
        if (bean.isDownloading()) return fragment.getString(R.string.theme_downloading);
        if (bean.isInstalled()) return fragment.getString(R.string.theme_installed);
        if (bean.isPro()) return fragment.getString(R.string.theme_pro);
        return "";
    }
}
