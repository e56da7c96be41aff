/*
 * Shows a searchable catalog of shows in a RecyclerView that the user can switch between a
 * multi-column grid and a single-column list. Subclasses supply requestShowsForCategory, which
 * runs on view creation, on search submit or cancel, and on a reload broadcast; the adapter reads
 * the results from mCatalogCategory. Two broadcast receivers live from onCreate to onDestroy, and
 * a reload that arrives while the fragment is not visible is deferred through mShowRefreshNeeded
 * until onHiddenChanged shows it again. mIsGrid is shared with the adapter to pick compact or
 * verbose cells, and mSearchTerm drives the cancel button.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

/**
 * RecyclerFragment for displaying a grid or list of show info.
 */
public abstract class ShowsRecyclerFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback, SearchView.OnQueryTextListener {

    private static final String TAG = "CatalogShowRecycler";
    private static final int ADDITIONAL_LOAD_ITEMS = 60;
    /**
     * The column count is chosen from the isTablet boolean resource, both here on creation and
     * again when switching back to grid mode.
     */
    private static final int TABLET_COLUMNS = 5;
    private static final int PHONE_COLUMNS = 3;

    /**
     * True means a multi-column grid with item offsets and compact cells; false means a single
     * column with verbose cells and no offsets.
     */
    private boolean mIsGrid = true;
    /**
     * Set when a reload broadcast arrives while the fragment is not visible, and cleared in
     * onHiddenChanged after the deferred refresh runs.
     */
    private boolean mShowRefreshNeeded;
    protected boolean mLoading = false;

    /**
     * Null until the first submit and "" after the search is cleared; only a non-empty value shows
     * the cancel button.
     */
    protected String mSearchTerm;
    protected RecyclerView mRecyclerView;
    protected CatalogCategory mCatalogCategory;
    protected GridLayoutManager mLayoutManager;
    protected LinearLayout mLoadingView;
    private TextView mCategoriesSearchText;
    private ImageButton mAddRssButton;
    private Button mCancelButton;
    private SearchView mCategoriesSearchView;
    private ItemOffsetDecoration mItemDecoration;

    private BroadcastReceiver mOnReloadCatalogShows = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh right away only while visible; otherwise remember the request so the refresh
            // happens when the fragment is shown.
            if(mVisible) {
                checkRefreshShows();
            } else {
                mShowRefreshNeeded = true;
            }
        }
    };

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // destId is -1 when the broadcast carries no such extra, and it is passed on
            // unchanged.
            long destId = intent.getLongExtra("destId", -1L);
            ExternalShowManager.checkLaunchCustomRssShow(ShowsRecyclerFragment.this, destId);
        }
    };


    /**
     * Drops focus from the search field, reloads the shows for the current search term, then
     * updates the cancel button to match.
     */
    private void checkRefreshShows() {
        mCategoriesSearchView.clearFocus();
        requestShowsForCategory();
        updateSearchCancelVisibility();
    }

    @Override
    protected void setSecondaryViews() {
        // This screen has no secondary fragment or activity.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    /**
     * Implementations can read mSearchTerm, which may be null before the first search or "" after
     * a clear.
     */
    protected abstract void requestShowsForCategory();

    @Override
    protected int getLayoutResId() {
        return R.layout.catalog_show_recycler_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.shows_recycler);

        if(getResources().getBoolean(R.bool.isTablet)){
            mLayoutManager = new GridLayoutManager(getActivity(), TABLET_COLUMNS);
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), PHONE_COLUMNS);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loadingView);

        mCategoriesSearchView = (SearchView) rootView.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);
        mCategoriesSearchText = (TextView) rootView.findViewById(R.id.categories_search_text);
        mCancelButton = (Button) rootView.findViewById(R.id.categories_search_cancel);

        mAddRssButton = (ImageButton) rootView.findViewById(R.id.rss_add);
        // Cancel acts only when a search is active; setQuery with false clears the field without
        // submitting it, so onQueryTextSubmit("") is then called directly to reset the label and
        // term and reload.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchTerm != null && mSearchTerm.length() > 0) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }
        });

        // Adding a custom RSS show is only offered for catalog id "1"
        if(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")){
            mAddRssButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalShowManager.promptAddCustomRssShow(ShowsRecyclerFragment.this);
                }
            });
        } else {
            mAddRssButton.setVisibility(View.GONE);
        }

        // The decoration is kept in a field so the grid/list toggle can remove and re-add this
        // same instance.
        mItemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(mItemDecoration);

        mRecyclerView.setAdapter(new CatalogShowsAdapter());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The first request is made only after the adapter and layout manager are attached.
        requestShowsForCategory();

        // Without this call onCreateOptionsMenu is not invoked, and the grid/list toggle never
        // appears.
        setHasOptionsMenu(true);
        updateSearchCancelVisibility();

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            // The flag is cleared only after the deferred refresh has run.
            if(mShowRefreshNeeded) {
                checkRefreshShows();
                mShowRefreshNeeded = false;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recycler_grid_list, menu);
        MenuItem menuItem = menu.findItem(R.id.recycler_grid_list);

        ToggleButton button = (ToggleButton) menuItem.getActionView().findViewById(R.id.recycler_toggle_grid);
        // Checked means list mode, so the button state is the inverse of mIsGrid, which keeps it
        // in step when the menu is rebuilt.
        button.setChecked(!mIsGrid);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each switch installs a new layout manager; onBindViewHolder reads mIsGrid to
                // choose compact or verbose cells.
                mIsGrid = !isChecked;
                if(mIsGrid) {
                    if(getResources().getBoolean(R.bool.isTablet)){
                        mLayoutManager = new GridLayoutManager(getActivity(), TABLET_COLUMNS);
                    } else {
                        mLayoutManager = new GridLayoutManager(getActivity(), PHONE_COLUMNS);
                    }
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    // Grid mode restores the spacing that list mode removed.
                    mRecyclerView.addItemDecoration(mItemDecoration);

                } else {
                    // The list is a one-column GridLayoutManager, so mLayoutManager keeps a single
                    // type in both modes.
                    mLayoutManager = new GridLayoutManager(getActivity(), 1);
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.removeItemDecoration(mItemDecoration);
                }

            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mCategoriesSearchView.clearFocus();
        // For example, submitting "jazz" shows the label "Results for jazz:" and stores "jazz",
        // while an empty query hides the label and stores "" rather than null.
        if(query.length() > 0) {
            mCategoriesSearchText.setText("Results for " + query + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = query;
        } else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }
        requestShowsForCategory();
        updateSearchCancelVisibility();

        // Returning true tells the SearchView that the submit has been handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered on the application context with a permission string, so
        // only senders that hold that permission are delivered. They must stay paired with the
        // unregister calls in onDestroy.
        IntentFilter reloadFilter = new IntentFilter("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
        LibsynApp.getContext().registerReceiver(mOnReloadCatalogShows, reloadFilter,
                "com.example.android.dsc.PRIVATE", null);

        IntentFilter dbUpdateFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, dbUpdateFilter,
                "com.example.android.dsc.PRIVATE", null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnReloadCatalogShows);
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing triggers nothing; a search runs only on submit.
        return true;
    }

    private void updateSearchCancelVisibility() {
        // The null check covers calls made before onCreateView has found the button.
        if(mCancelButton != null) {
            if (mSearchTerm != null && mSearchTerm.length() > 0) {
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.GONE);
            }
        }
    }

    private class CatalogShowsAdapter extends RecyclerView.Adapter<CatalogShowsAdapter.ViewHolder> {

        public CatalogShowsAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a CatalogShowWidget built in code, and doInflate must run before the
            // holder is used.
            CatalogShowWidget itemLayoutView = new CatalogShowWidget(parent.getContext());
            itemLayoutView.doInflate();

            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Adapter positions map directly onto the category's show positions.
            Show show = mCatalogCategory.getShowAtPosition(position);
            viewHolder.mItemLayoutView.setShow(show);
            if(mIsGrid){
                viewHolder.mItemLayoutView.setVerbose(false);
            } else {
                viewHolder.mItemLayoutView.setVerbose(true);
            }
        }

        @Override
        public int getItemCount() {
            // mCatalogCategory must be assigned before the RecyclerView asks for a count, because
            // it is dereferenced here without a check.
            return mCatalogCategory.getShowCount();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CatalogShowWidget mItemLayoutView;

            public ViewHolder(CatalogShowWidget itemLayoutView) {
                super(itemLayoutView);
                mItemLayoutView = itemLayoutView;
            }
        }
    }


    /**
     * Puts the same offset on all four sides of every item, so with an offset d, neighbouring
     * cells end up 2d apart and the outer edges d.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // Converts the dimension resource into whole pixels.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass call set with equal offsets on every side.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
