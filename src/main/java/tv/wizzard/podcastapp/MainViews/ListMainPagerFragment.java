package tv.wizzard.podcastapp.MainViews;

import android.app.Fragment;

/** Pager of main lists; its pages are told when they are turned to. */
public class ListMainPagerFragment extends Fragment {
    /**
     * Implemented by pages that want to hear when the pager turns to them.
     */
    public interface pageTurned {
        void onPagerPageChanged();
    }
}
