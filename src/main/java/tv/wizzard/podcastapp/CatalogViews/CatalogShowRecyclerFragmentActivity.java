package tv.wizzard.podcastapp.CatalogViews;

import android.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

/** One category's shows ("see all"), for the category id in SINGLE_FRAGMENT_ELEM_ID. */
public class CatalogShowRecyclerFragmentActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return CatalogShowRecyclerFragment.newInstance(getIntent().getLongExtra(SINGLE_FRAGMENT_ELEM_ID, 0));
    }
}
