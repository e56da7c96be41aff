package tv.wizzard.podcastapp.Utils;

import android.app.Fragment;

public class FragmentUtils {

    /** The fragment's parent fragment, or else its activity. */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment fragment, Class<T> parentClass) {
        Fragment parent = fragment.getParentFragment();
        // parentClass only fixes T and is never checked, so a parent of another type fails where
        // the result is used.
        return (T) (parent != null ? parent : fragment.getActivity());
    }
}
