package tv.wizzard.podcastapp.Views;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

/**
 * Video episode: the surface is handed to the player while this item plays and taken back when
 * the screen is left, except when it is left for (or from) the fullscreen screen.
 */
public class VideoItemDetailFragment extends MediaItemDetailFragment {
    protected SurfaceView mSurfaceView;
    protected ImageButton mFullscreen;
    protected FadeAnimator mFullscreenAnimator;
    /**
     * Set when the fullscreen button is tapped. While set, onStop keeps the surface with the
     * player and onMediaPlayerConnected adopts the player's item. Every onStop resets it.
     */
    protected boolean mFullscreenTransition;

    private final PeriodicHandler mRingUpdater = AudioItemDetailFragment.ringUpdater(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_item_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Video";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSurfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        // The player ignores a surface that is not valid yet, so it is handed over again once
        // created.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                attachSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        mFullscreen = (ImageButton) view.findViewById(R.id.fullscreenButton);
        // The layout may have no fullscreen button. The animator then stays null and the fade
        // calls are skipped.
        if (mFullscreen != null) {
            mFullscreenAnimator = new FadeAnimator(getActivity(), mFullscreen);
            mFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before starting the activity, because this screen's onStop runs as soon
                    // as the fullscreen screen covers it.
                    mFullscreenTransition = true;
                    Intent i = new Intent(getActivity(), BonusVideoFullscreenActivity.class);
                    i.putExtra(EXTRA_LIST_ELEMENT_ID, mItem.getItemId());
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                            mSurfaceView, mSurfaceView.getTransitionName());
                    getActivity().startActivity(i, options.toBundle());
                }
            });
        }
        return view;
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService mediaPlayerService) {
        super.onMediaPlayerConnected(mediaPlayerService);

        // The fullscreen screen takes over whatever the player holds for this item, so a bonus
        // video opened full screen keeps being the one controlled.
        if (mFullscreenTransition) {
            PlaybackItem playerItem = mMediaPlayerService.getPlaybackItem();
            // Only an item associated with this screen's item is adopted. If another episode is
            // playing, mPlaybackItem stays as it was.
            if (playerItem != null && playerItem.getAssociatedItemId() == mItem.getItemId()) {
                mPlaybackItem = playerItem;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the ring once a second while started. onStop stops it.
        mRingUpdater.startUpdates(1000);
    }

    @Override
    public void onStop() {
        mRingUpdater.stopUpdates();
        // Skipped when leaving for full screen, so the playing video keeps its surface during the
        // transition.
        if (mMediaPlayerService != null && !mFullscreenTransition) {
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
        }
        mFullscreenTransition = false;
        super.onStop();
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        attachSurface();
    }

    /**
     * Called from surfaceCreated and serviceBound, whichever comes last. The service may not be
     * bound yet when the surface exists, and the reverse can also happen.
     */
    private void attachSurface() {
        if (mMediaPlayerService != null && (isPlaying() || isPreparing())) {
            mMediaPlayerService.setSurfaceView(mSurfaceView);
        }
    }

    @Override
    protected void playbackInitiated() {
        // Unlike attachSurface, this does no state check. The surface goes over as soon as
        // playback is initiated, and the service must be bound here.
        mMediaPlayerService.setSurfaceView(mSurfaceView);
    }

    @Override
    protected void playbackStarted() {
        // The player sets its display only once it plays, so the surface is handed over again.
        attachSurface();
        if (mFullscreenAnimator != null) {
            mFullscreenAnimator.fadeIn();
        }
    }

    @Override
    protected void playbackStopped() {
        if (mFullscreenAnimator != null) {
            mFullscreenAnimator.fadeOut();
        }
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }
}
