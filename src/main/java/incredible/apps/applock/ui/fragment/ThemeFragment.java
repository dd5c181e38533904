/*
 * Shows one page of themes in a grid whose column count follows screen size and orientation, with
 * a search box that filters the adapter. getInstance stores the page index in the arguments, and
 * onViewCreated hands it to ThemesAdapter. Download events arrive as local broadcasts registered
 * in onCreate and removed in onDestroy, and each is turned into an adapter update for the theme id
 * it carries.
 */
package incredible.apps.applock.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.ThemesAdapter;

public class ThemeFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private ThemesAdapter mAdapter;

    /**
     * The position goes into the arguments so it survives fragment recreation; onViewCreated reads
     * it back, defaulting to 0.
     */
    public static ThemeFragment getInstance(int position) {
        ThemeFragment myFragment = new ThemeFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * mAdapter is only set in onViewCreated, after the receiver is registered in onCreate. A
     * broadcast arriving in between throws, and the catch swallows it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("DOWNLOAD_COMPLETED") && intent.hasExtra("THEME_PATH")) {
                    // A missing id arrives as -1.
                    long id = intent.getLongExtra("THEME_ID", -1);
                    String path = intent.getStringExtra("THEME_PATH");
                    mAdapter.downloadCompletedItem(id, path);
                } else if (intent.getAction().equals("DOWNLOAD_FAILED") && intent.hasExtra("THEME_ID")) {
                    long id = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.errorItem(id);
                } else if (intent.getAction().equals("DOWNLOAD_STARTED") && intent.hasExtra("THEME_ID")) {
                    long id = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.startedItem(id);
                } else if (intent.getAction().equals("DOWNLOAD_DELETED") && intent.hasExtra("THEME_ID")) {
                    long id = intent.getLongExtra("THEME_ID", -1);
                    // A deleted theme is reported through errorItem, the same call used for a
                    // failed download.
                    mAdapter.errorItem(id);
                } else if (intent.getAction().equals("DOWNLOAD_APPLIED")) {
                    // Applying a theme refreshes every row instead of a single id.
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception ignored) {

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("DOWNLOAD_APPLIED");
            filter.addAction("DOWNLOAD_COMPLETED");
            filter.addAction("DOWNLOAD_DELETED");
            filter.addAction("DOWNLOAD_FAILED");
            filter.addAction("DOWNLOAD_STARTED");
            // Registered with LocalBroadcastManager, so only in-process broadcasts sent through it
            // arrive here.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver, filter);
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_premium) {
            ((ThemesActivity) getActivity()).showBuyDialog(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes any items already in the menu before the search menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from using a full-screen editor in
            // landscape.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit is not consumed, because filtering already happens on every text
                    // change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    mAdapter.getFilter().filter(query);
                    return true;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new manager and lookup are built because the old lookup captured the old column count.
        final int columnSize = getColumnSize(getActivity(), newConfig.orientation);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnSize);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 2 takes a single column, every other type the full row
                switch (mAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    default:
                        return columnSize;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int position = getArguments().getInt("position", 0);
        mAdapter = new ThemesAdapter(ThemeFragment.this, position);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerTheme);

        final int columnSize = getColumnSize(getActivity(), getResources().getConfiguration().orientation);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnSize);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Same span rule as in onConfigurationChanged: type 2 fills one cell, and other
                // types span the whole row.
                switch (mAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    default:
                        return columnSize;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
            // mAdapter stays null if the view was never created.
            if (mAdapter != null)
                mAdapter.destroy();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }


    private static int getColumnSize(Context context, int orientation) {
        // The size bits are compared with >=, so both large and xlarge layouts count as tablets.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            // Tablets get 5 columns in landscape and 3 in portrait; other screens get 3 and 2.
            return orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
        } else {
            return orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        }
    }
}
