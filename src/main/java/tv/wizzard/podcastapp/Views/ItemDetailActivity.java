package tv.wizzard.podcastapp.Views;

import android.app.Fragment;

/**
 * Shows one episode, given by the long extra list_element_id.
 */
public class ItemDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // A missing extra gives id 0.
        return ItemDetailFragment.newInstance(getIntent().getLongExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0));
    }
}
