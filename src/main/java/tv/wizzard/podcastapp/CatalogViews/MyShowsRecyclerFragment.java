/*
 * Shows the user's own shows in the shared recycler list, loading them through a CatalogCategory
 * named "My Shows" and redrawing the whole list when its callback arrives. A DB_SHOW_UPDATED
 * broadcast, registered in onCreate and removed in onDestroy, triggers a full reload.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.LibsynApp;

public class MyShowsRecyclerFragment extends ShowsRecyclerFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter,
                "com.example.android.dsc.PRIVATE", null);

    }

    @Override
    protected void requestShowsForCategory() {
        mCatalogCategory = new CatalogCategory(0L, "My Shows", this);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;
        // getMyShows takes only the search term, with no offset or count, so there is no paging
        // here.
        mCatalogCategory.getMyShows(mSearchTerm);
    }

    @Override
    public void categoriesUpdated() {
        // The whole data set is redrawn, because each reload replaces mCatalogCategory rather than
        // appending to it.
        mRecyclerView.getAdapter().notifyDataSetChanged();

        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestShowsForCategory();
        }
    };

}
