/*
 * The audio episode page: the shared item-detail page with the audio layout and title, plus a
 * once-a-second ticker that refreshes its dynamic widgets while the item plays. The ticker runs
 * only between onStart and onStop, and the playback and scrub hooks do nothing.
 */
package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class AudioItemDetailFragment extends MediaItemDetailFragment {
    /**
     * Built in the field initializer with this fragment, so each fragment instance has its own
     * ticker.
     */
    private final PeriodicHandler mRingUpdater = ringUpdater(this);

    // Playback progress is not broadcast, so the ring follows the player once a second while the
    // item plays (video pages too).
    static PeriodicHandler ringUpdater(final MediaItemDetailFragment fragment) {
        return new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                if (fragment.isPlaying()) {
                    fragment.updateDynamicWidgets();
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_audio_item_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Audio";
    }

    @Override
    public void onStart() {
        super.onStart();
        // startUpdates first removes any pending tick, so a repeated onStart never doubles the
        // rate; the first refresh comes after one second.
        mRingUpdater.startUpdates(1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here means the ticker no longer refreshes the widgets while the fragment is
        // stopped.
        mRingUpdater.stopUpdates();
    }

    @Override
    protected void playbackInitiated() {
    }

    @Override
    protected void playbackStarted() {
    }

    @Override
    protected void playbackStopped() {
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }
}
