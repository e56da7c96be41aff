package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;

/**
 * Plays the video of the item in list_element_id full screen. Back and the restore button leave
 * through finishAfterTransition, so the surface animates back to the screen that opened it.
 */
public class BonusVideoFullscreenActivity extends LibsynActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // A missing extra gives id 0.
            Fragment fragment = VideoFullscreenFragment.newInstance(getIntent().getLongExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0));
            // Without a fragment there is nothing to show, so the activity closes at once.
            if (fragment == null) {
                finish();
                return;
            }
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
