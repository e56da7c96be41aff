package tv.wizzard.podcastapp.CatalogViews;

import android.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

/** The show detail screen for the show in the dest id extra. */
public class CatalogShowDetailActivity extends SingleFragmentActivity {
    public static final String EXTRA_DEST_ID = "tv.wizzard.android.dest_id";

    @Override
    protected Fragment createFragment() {
        return CatalogShowDetailFragment.newInstance(getIntent().getLongExtra(EXTRA_DEST_ID, 0));
    }
}
