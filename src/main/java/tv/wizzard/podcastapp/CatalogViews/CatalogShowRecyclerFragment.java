/*
 * Lists every show of one category in a RecyclerView and loads more in pages of 60 as the user
 * scrolls to the end. The category id comes from the arguments set by newInstance.
 * requestShowsForCategory builds a CatalogCategory for that id, or a generic "Shows" one when the
 * id is 0 or less, and fetches the first page. categoriesUpdated, called back by that
 * CatalogCategory, tells the adapter about the newly added rows. mLoading is shared by the scroll
 * listener, the offline receiver and the fetch paths, and keeps a second page request from
 * starting while one is pending.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogShowRecyclerFragment extends ShowsRecyclerFragment implements CatalogMainActivity.screenShot {

    public static final String CATEGORY_ID = "tv.wizzard.podcastapp.category_id";

    /**
     * Page size for every fetch, both the first and each scroll-triggered one.
     */
    static private final int ADDITIONAL_LOAD_ITEMS = 60;

    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mPastVisibleItems;

    /**
     * mItemsDisplayed counts rows already reported to the adapter, and mItemsRequested is the
     * offset for the next fetch; requestShowsForCategory resets both to 0.
     */
    private int mItemsDisplayed;
    private int mItemsRequested;

    private LinearLayout mOfflineView;


    /**
     * The id is read back in requestShowsForCategory, where 0 or less selects the generic "Shows"
     * list.
     */
    public static CatalogShowRecyclerFragment newInstance(long categoryId) {
        Bundle args = new Bundle();
        args.putLong(CATEGORY_ID, categoryId);

        CatalogShowRecyclerFragment fragment = new CatalogShowRecyclerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Clicks the row at adapter position 0, then logs two SCREENSHOT marker lines after 4000 ms.
     */
    @Override
    public void doScreenshot() {

        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);

        holder.itemView.performClick();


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

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOfflineNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOnlineNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
    }


    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
            // Clearing mLoading lets the scroll listener issue a new fetch later.
            mLoading = false;
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOfflineView.setVisibility(View.GONE);
            requestShowsForCategory();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mOfflineView = (LinearLayout) v.findViewById(R.id.offlineView);
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mVisibleItemCount = mLayoutManager.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mPastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                if (!mLoading) {
                    // End of list is reached when the first visible position plus the visible row
                    // count reaches the total. Example: 20 rows visible from position 40 of 60
                    // gives 60 >= 60, so 60 more shows are fetched at offset mItemsRequested, here
                    // 60.
                    if ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount) {
                        //End of list
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoading = true;
                        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
                        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
                    }
                }
            }
        });

        return v;
    }


    @Override
    protected void requestShowsForCategory() {

        mItemsDisplayed = 0;
        mItemsRequested = 0;

        long categoryId = getArguments().getLong(CATEGORY_ID);

        if (categoryId > 0) {
            Category category = CategoryManager.get().getCategory(categoryId);

            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            View v = actionBar.getCustomView();
            if (v != null) {
                TextView tvTitle = (TextView) v.findViewById(R.id.actionbar_title);
                tvTitle.setText(category.getName());
            } else {
                actionBar.setTitle(category.getName());
            }

            mCatalogCategory = new CatalogCategory(category.getCatId(), category.getName(), this);
        } else {
            mCatalogCategory = new CatalogCategory(0L, "Shows", this);
        }
        // The adapter is told the data changed as soon as mCatalogCategory is replaced, before any
        // rows of the new category arrive.
        mRecyclerView.getAdapter().notifyDataSetChanged();

        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;

        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
    }

    @Override
    public void categoriesUpdated() {
        int updatedItemCount = mCatalogCategory.getShowCount();
        // Only the new tail is announced. Example: with 60 rows displayed and the category now
        // holding 120, rows 60 to 119 are inserted and mItemsDisplayed becomes 120.
        mRecyclerView.getAdapter().notifyItemRangeInserted(mItemsDisplayed, updatedItemCount - mItemsDisplayed);
        mItemsDisplayed = updatedItemCount;

        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }
}
