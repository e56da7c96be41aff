package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment of the main (left) pane. A tap in it opens its secondary view: the secondary fragment
 * in the right pane of a landscape tablet, otherwise the secondary activity. The host is told
 * through Callbacks when it implements them.
 */
public abstract class MainFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "tv.wizzard.podcastapp.section_number";

    protected Class<?> secondaryFragmentClass;
    protected Class<?> secondaryActivityClass;
    protected Bundle extrasBundle;
    /**
     * Follows onHiddenChanged, and starts true for a fragment that is not hidden.
     */
    protected boolean mVisible = true;
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onSectionAttached(int number);

        void onLayoutSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity);

        void onSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity, Bundle extrasBundle,
                             boolean startActivity, View transitionView);
    }

    /** Creates cls (a public no-arg class) with the drawer section number in its arguments. */
    public static Fragment newInstance(Class<?> cls, int section) {
        // cls needs an accessible no-arg constructor and must extend android.app.Fragment. A
        // reflection or cast failure is rethrown unchecked.
        try {
            Fragment fragment = (Fragment) cls.getDeclaredConstructor().newInstance();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, section);
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract void setSecondaryViews();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without Callbacks is allowed; every callback call below is then skipped.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
            // Needs the arguments set by newInstance; without them getArguments returns null.
            mCallbacks.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment never calls into its former activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set secondaryFragmentClass, secondaryActivityClass and extrasBundle here,
        // before onResume lays out the pane with them.
        setSecondaryViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lays out again on every resume, because the pane depends on which main fragment is
        // showing.
        layoutSecondaryView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mVisible = !hidden;
        // Only on being shown; a fragment being hidden leaves the layout to the one that replaces
        // it.
        if (mVisible) {
            layoutSecondaryView();
        }
    }

    /** Sizes the host's right pane for this fragment's secondary view (none: collapsed). */
    private void layoutSecondaryView() {
        if (mCallbacks != null) {
            mCallbacks.onLayoutSecondaryView(secondaryFragmentClass, secondaryActivityClass);
        }
    }

    public void openSecondaryView(boolean startActivity, View transitionView) {
        if (mCallbacks != null) {
            mCallbacks.onSecondaryView(secondaryFragmentClass, secondaryActivityClass, extrasBundle,
                    startActivity, transitionView);
        }
    }

    /** Removes the right-pane fragment and collapses the pane. */
    public void removeSecondaryView() {
        if (mCallbacks != null) {
            // Null classes and no activity start clear the right pane first, then the pane is
            // collapsed.
            mCallbacks.onSecondaryView(null, null, null, false, null);
            mCallbacks.onLayoutSecondaryView(null, null);
        }
    }
}
