/*
 * Builds the catalog screen as a vertical stack of category sections, each filled with show
 * widgets. requestCategories opens a category cursor, and a PeriodicHandler walks it one row per
 * tick, creating a CatalogCategory per row and asking it for up to 50 shows that match the current
 * search term. Each CatalogCategory reports back through categoriesUpdated, which appends sections
 * for categories not yet on screen, or rebuilds them all when the grid/list choice changes or a
 * reload was requested. Receivers registered in onCreate and removed in onDestroy do three jobs:
 * they restart the walk, switch the offline panel, or pass finished RSS updates to
 * ExternalShowManager. Search submissions and the cancel button reset the term and restart the
 * walk.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.util.Log;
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

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

/**
 * Serves as the callback target of every CatalogCategory it creates, the query listener of the
 * search bar, and the screenshot hook called through CatalogMainActivity.
 */
public class CatalogShowFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback, SearchView.OnQueryTextListener, CatalogMainActivity.screenShot {
    private static final String TAG = "CatalogShowFragment";

    /**
     * Search filter passed to every fetchShows call; null until the first submission, then the
     * submitted text or the empty string.
     */
    private String mSearchTerm;
    private LinearLayout mLinearLayout;
    private LinearLayout mLoadingView;
    private SearchView mCategoriesSearchView;
    private Button mCancelButton;
    private ImageButton mAddRssButton;
    private TextView mCategoriesSearchText;
    /**
     * Categories created so far in the current walk, in cursor order; categoriesUpdated pairs them
     * by position with the sections already in mLinearLayout.
     */
    private ArrayList<CatalogCategory> mCategoryShows = new ArrayList<CatalogCategory>();
    private PeriodicHandler mPeriodicHandler;
    /**
     * Cursor walked by the periodic callback; null when no walk is in progress, which makes every
     * tick do nothing.
     */
    private CategoryDatabase.CategoryCursor mCategoryCursor;
    /**
     * When set, the next redraw in categoriesUpdated removes every section first; set by
     * requestCategories and by a grid/list change.
     */
    private boolean mReloadList;
    /**
     * First widget of the first drawn section, clicked by doScreenshot.
     */
    private CatalogShowWidget mFirstShow;
    private LinearLayout mOfflineView;

    @Override
    protected int getLayoutResId() {
        return R.layout.catalog_show_main;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    /**
     * Opens the first show if a section has been drawn, then logs two marker lines under the
     * SCREENSHOT tag after 4000 ms.
     */
    @Override
    public void doScreenshot() {

        if (mFirstShow != null) {
            mFirstShow.performClick();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each receiver is registered on the application context with a broadcast permission, so
        // only senders holding that permission reach it; onDestroy unregisters all four on the
        // same context.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbCategoriesCompleteNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOfflineNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOnlineNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter,
                "com.example.android.dsc.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receivers are inner classes that hold this fragment, so leaving them registered on
        // the application context would keep the fragment reachable after it is destroyed.
        LibsynApp.getContext().unregisterReceiver(mOnDbCategoriesCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);

        // The category ticks end with the fragment.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
        }
    }

    /**
     * Category data finished loading, so the walk restarts from the first row.
     */
    private BroadcastReceiver mOnDbCategoriesCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestCategories();
        }
    };


    /**
     * Hides the spinner and shows the offline panel; sections already drawn and any walk in
     * progress are left as they are.
     */
    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Back online: hide the offline panel and reload every category from scratch.
     */
    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOfflineView.setVisibility(View.GONE);
            requestCategories();
        }
    };

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            long destId = intent.getLongExtra("destId", -1);
            // destId is -1 when the intent carries no such extra; ExternalShowManager receives it
            // together with this fragment.
            ExternalShowManager.checkLaunchCustomRssShow(CatalogShowFragment.this, destId);
        }
    };


    /**
     * Drawn layout versus the layout the menu toggle asks for; because they start unequal, the
     * first categoriesUpdated always draws and sets mReloadList.
     */
    private boolean mIsGrid = false;
    private boolean mRequestIsGrid = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mLinearLayout = (LinearLayout) view.findViewById(R.id.catalog_shows_layout);
        mLoadingView = (LinearLayout) view.findViewById(R.id.loadingView);

        mCategoriesSearchView = (SearchView) view.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);

        mCategoriesSearchText = (TextView) view.findViewById(R.id.categories_search_text);

        mCancelButton = (Button) view.findViewById(R.id.categories_search_cancel);

        mAddRssButton = (ImageButton) view.findViewById(R.id.rss_add);

        mOfflineView = (LinearLayout) view.findViewById(R.id.offlineView);
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a search is active; submitting the empty string clears the
                // label, empties mSearchTerm and reloads every category unfiltered.
                if ((mSearchTerm != null) && (mSearchTerm.length() > 0)) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }

        });

        // Custom RSS feeds can be added only when the app_catalog_id resource is "1"; any other
        // catalog hides the button.
        if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
            mAddRssButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalShowManager.promptAddCustomRssShow(CatalogShowFragment.this);
                }

            });
        } else {
            mAddRssButton.setVisibility(View.GONE);
        }


        // The walk starts here, after every view field that requestCategories and the receivers
        // touch has been looked up.
        setHasOptionsMenu(true);
        requestCategories();
        updateSearchCancelVisibility();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.grid_list, menu);

        MenuItem item = menu.findItem(R.id.grid_list);
        ToggleButton toggle = (ToggleButton) item.getActionView().findViewById(R.id.toggle_grid);

        // The toggle is checked while the list layout is asked for, so checking it requests the
        // list (mRequestIsGrid = false).
        toggle.setChecked(!mRequestIsGrid);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The changed request makes categoriesUpdated see mRequestIsGrid differ from
                // mIsGrid, set mReloadList and redraw every section in the new layout.
                mRequestIsGrid = (!isChecked);
                categoriesUpdated();
            }
        });
    }

    /**
     * Restarts loading from the first category. The PeriodicHandler is created once and reused,
     * and each tick advances the cursor by one row, so categories are fetched one at a time. When
     * the cursor runs out, it is closed and nulled, and later ticks do nothing until the next call
     * sets a new cursor. Any earlier cursor is closed before the new query, and mCategoryShows is
     * emptied so the old CatalogCategory objects are dropped.
     */
    void requestCategories() {

        mLoadingView.setVisibility(View.VISIBLE);

        // Forces the next redraw to clear old sections, so results for a new search replace the
        // stale ones instead of appending to them.
        mReloadList = true;

        if (mPeriodicHandler == null) {

            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    if (mCategoryCursor != null) {

                        if (mCategoryCursor.moveToNext()) {
                            Category category = mCategoryCursor.getCategory();
                            CatalogCategory newCategoryShow = new CatalogCategory(category.getCatId(), category.getName(), CatalogShowFragment.this);
                            // Asks for the first 50 shows at offset 0 under the current search
                            // term; results come back through categoriesUpdated, since this
                            // fragment is the callback passed to the constructor.
                            newCategoryShow.fetchShows(mSearchTerm, 0, 50);
                            mCategoryShows.add(newCategoryShow);
                        } else {
                            mCategoryCursor.close();
                            mCategoryCursor = null;
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }

            });


            mPeriodicHandler.startUpdates(1000);
        }


        if (mCategoryCursor != null) {
            mCategoryCursor.close();
        }

        mCategoryCursor = CategoryManager.get().queryCategories();
        // Position -1 puts the cursor before the first row, so the first tick's moveToNext lands
        // on row 0.
        mCategoryCursor.moveToPosition(-1);

        mCategoryShows.clear();
    }

    /**
     * Number of show widgets made visible since the last clear; categoriesUpdated redraws only
     * when the total of loaded shows exceeds it, unless the layout changed or nothing is loaded.
     */
    private int mVisibleShowCount;

    /**
     * Sums the shows held by all categories, then draws when the layout choice changed, the sum is
     * zero, or the sum exceeds mVisibleShowCount. Sections already present are skipped by position
     * and only new ones are inflated. Example: two sections hold 6 visible widgets and a third
     * category reports 4 shows, so the sum is 10 > 6, the first two categories are skipped and
     * only the third section is inflated.
     */
    @Override
    public void categoriesUpdated() {

        // check to see if there are a bunch of shows we may not have had before
        int showCount = 0;

        for (CatalogCategory category : mCategoryShows) {
            if (category.getCategoryShows() != null) {
                showCount += category.getCategoryShows().size();
            }
        }

        if ((mRequestIsGrid != mIsGrid) || (showCount <= 0) || (showCount > mVisibleShowCount)) {

            if (mIsGrid != mRequestIsGrid)
                mReloadList = true;

            mIsGrid = mRequestIsGrid;

            // Drawing is skipped when no activity is attached, because the inflater is taken from
            // it.
            if (getActivity() != null) {

                if (mReloadList) {
                    mLinearLayout.removeAllViews();
                    mReloadList = false;
                    mVisibleShowCount = 0;
                }

                int i = 0;
                for (CatalogCategory category : mCategoryShows) {

                    if (category.getShowCount() != 0) {

                        // An existing child at index i is treated as this category's section and
                        // left untouched; i counts only categories whose show count is non-zero.
                        if (mLinearLayout.getChildCount() > i) {
                            i++;
                            continue;
                        }

                        // The list layout is the default and the grid layout is used when mIsGrid
                        // is set; widget verbosity below follows the same choice.
                        int layoutId = R.layout.category_layout_list;

                        if (mIsGrid) {
                            layoutId = R.layout.category_layout_grid;
                        }

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout categoryLayout = (LinearLayout) inflater.inflate(layoutId, mLinearLayout, false);


                        TextView title = (TextView) categoryLayout.findViewById(R.id.choice_title);
                        title.setText(category.getCategoryName());

                        Button seeAll = (Button) categoryLayout.findViewById(R.id.see_all);

                        // A section layout may lack a see_all button; when present, it opens
                        // CatalogShowRecyclerFragmentActivity for the category id read back from
                        // the view tag.
                        if (seeAll != null) {
                            seeAll.setTag(category);

                            seeAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent showRecyclerActivity = new Intent(getActivity(), CatalogShowRecyclerFragmentActivity.class);
                                    showRecyclerActivity.putExtra(SingleFragmentActivity.SINGLE_FRAGMENT_ELEM_ID, ((CatalogCategory) v.getTag()).getCategoryId());
                                    getActivity().startActivity(showRecyclerActivity);
                                }
                            });

                        }

                        GridLayout gridLayout = (GridLayout) categoryLayout.findViewById(R.id.choice_grid);

                        ArrayList<Show> categoryShows = category.getCategoryShows();

                        if (categoryShows != null) {
                            // Shows fill the section's prebuilt widgets in order; widget 0 of the
                            // section at i == 0 becomes mFirstShow.
                            for (int j = 0; j < gridLayout.getChildCount(); j++) {
                                CatalogShowWidget showWidget = (CatalogShowWidget) gridLayout.getChildAt(j);

                                if ((j == 0) && (i == 0)) {
                                    mFirstShow = showWidget;
                                }

                                // Example: with 8 widgets and 3 shows, widgets 0 to 2 display
                                // shows and add 3 to mVisibleShowCount, widgets 3 to 7 are hidden
                                // with height 1, and the outer loop ends through the break.
                                if (j < categoryShows.size()) {

                                    if (mIsGrid) {
                                        showWidget.setVerbose(false);
                                    } else {
                                        showWidget.setVerbose(true);
                                    }

                                    Show show = categoryShows.get(j);
                                    showWidget.setVisibility(View.VISIBLE);
                                    mVisibleShowCount++;

                                    showWidget.setShow(show);

                                } else {

                                    // hide the rest of the widgets and set their height to 1 so they take up almost no space in the layout

                                    for (; j < gridLayout.getChildCount(); j++) {
                                        showWidget = (CatalogShowWidget) gridLayout.getChildAt(j);
                                        showWidget.setVisibility(View.INVISIBLE);
                                        ViewGroup.LayoutParams lp = showWidget.getLayoutParams();
                                        lp.height = 1;
                                        showWidget.setLayoutParams(lp);
                                    }

                                    break;
                                }
                            }
                        }

                        // A section is attached only when its category returned at least one show.
                        if ((categoryShows != null) && (categoryShows.size() > 0)) {
                            mLinearLayout.addView(categoryLayout);
                        }

                        Log.i(TAG, "Visible show count is " + mVisibleShowCount);

                        i++;
                    }
                }
            }
        }
    }

    /**
     * Stores the term, using the empty string for a cleared search, and updates the results label.
     * It then zeros the visible count and restarts the category walk, which sets mReloadList so
     * the old sections are cleared on the next redraw.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {

        Log.i(TAG, "Submit text is " + s);

        mCategoriesSearchView.clearFocus();

        if (s.length() > 0) {
            mCategoriesSearchText.setText("Results for " + s + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = s;
        } else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }

        // With the count at zero, the first results of the new search pass the showCount >
        // mVisibleShowCount test.
        mVisibleShowCount = 0;

        requestCategories();

        updateSearchCancelVisibility();

        return true;
    }

    /**
     * Cancel is shown only while a non-empty search term is set; the null check covers calls made
     * before mCancelButton has been looked up.
     */
    private void updateSearchCancelVisibility() {
        if (mCancelButton != null) {
            if ((mSearchTerm != null) && (mSearchTerm.length() > 0)) {
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Typing alone changes nothing; searching happens only on submit.
     */
    @Override
    public boolean onQueryTextChange(String s) {

        return true;
    }
}
