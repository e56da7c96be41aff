package tv.wizzard.podcastapp.MainViews;

import android.app.Fragment;

/** Base of the app's detail fragments. */
public class LibsynFragment extends Fragment {
}
