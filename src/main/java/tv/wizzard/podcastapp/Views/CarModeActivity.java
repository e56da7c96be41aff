package tv.wizzard.podcastapp.Views;

import android.app.Fragment;

import tv.wizzard.podcastapp.R;

/**
 * The playing audio episode with large controls. The extras (list_element_id, list_descriptor)
 * become the fragment's arguments.
 */
public class CarModeActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Fragment fragment = new CarModeFragment();
        // All extras pass through unchanged, so the fragment reads the same keys the intent
        // carries.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * Behaves like the audio detail page, including the once-a-second ring updates. Only the
     * layout differs.
     */
    public static class CarModeFragment extends AudioItemDetailFragment {
        @Override
        protected int getLayoutResId() {
            return R.layout.fragment_car_mode;
        }
    }
}
