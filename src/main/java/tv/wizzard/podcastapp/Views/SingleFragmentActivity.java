/*
 * Hosts one content fragment from createFragment and, when the layout has a now-playing container,
 * a NowPlayingFragment inside a sliding-up panel. On first creation both fragments are added in
 * one transaction; on recreation the restored ones are reused and only the panel listener is set
 * up again. Panel expand and collapse events are forwarded to the now-playing fragment, and
 * onNowPlayingCancelled shrinks the panel to zero height. Subclasses supply createFragment and may
 * override getLayoutResId.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public abstract class SingleFragmentActivity extends LibsynActionBarActivity
        implements NowPlayingFragment.OnNowPlayingCancelledListener {
    private SlidingUpPanelLayout mSlidingLayout;
    public static final String SINGLE_FRAGMENT_ELEM_ID = "tv.wizzard.podcastapp.elem_id";

    public void onNowPlayingCancelled() {
        // Hide the panel entirely, now playing has been cancelled
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        LibsynImageView backgroundImage = (LibsynImageView) findViewById(R.id.backgroundImage);
        // The background image view is handed to BgImageManager on every creation, whether
        // restored or not.
        BgImageManager.get().setImageView(backgroundImage);

        // On recreation both fragments are restored; the panel and its listener are set up again.
        boolean restored = (fragment != null);
        if (!restored) {
            fragment = createFragment();
        }
        // A null from createFragment leaves the activity with no fragments and no panel setup.
        if (fragment != null) {
            View nowPlayingContainer = findViewById(R.id.nowPlayingContainer);
            if (nowPlayingContainer != null) {
                // On recreation the cast relies on the container holding the NowPlayingFragment
                // that was added on first creation.
                final NowPlayingFragment nowPlayingFragment = restored
                        ? (NowPlayingFragment) fm.findFragmentById(R.id.nowPlayingContainer) : new NowPlayingFragment();
                if (!restored) {
                    // Content and now-playing fragments are added in one commit, so a restore
                    // finds both.
                    fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .add(R.id.nowPlayingContainer, nowPlayingFragment)
                            .commit();
                }

                // onNowPlayingCancelled dereferences mSlidingLayout, so it relies on the panel
                // existing.
                mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

                /* Handle the "slidings" events */
                if (mSlidingLayout != null) {
                    // The listener captures nowPlayingFragment, so it must be the instance that is
                    // actually in the container.
                    mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                        public void onPanelSlide(View panel, float slideOffset) {
                        }

                        public void onPanelExpanded(View panel) {
                            nowPlayingFragment.expanded();
                        }

                        public void onPanelCollapsed(View panel) {
                            nowPlayingFragment.collapsed();
                        }

                        public void onPanelAnchored(View panel) {
                        }

                        public void onPanelHidden(View panel) {
                        }
                    });
                }
            } else if (!restored) {
                // Layouts without a now-playing container get only the content fragment and leave
                // mSlidingLayout null.
                fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .commit();
            }
        }
    }

    protected abstract Fragment createFragment();
}
