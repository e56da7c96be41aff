/*
 * Fullscreen video screen built on the detail fragment. It loads its own layout, starts with the
 * control overlay hidden, and fades it in when the video surface is tapped, recording the tap
 * time. On each updateDynamicWidgets refresh, once playback is running and five seconds have
 * passed since the last tap, the overlay fades out; the same refresh redraws the elapsed and
 * remaining labels and the seek bar. A receiver lives from onCreate to onDestroy and closes the
 * activity when a playthrough starts for a different item.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;

public class VideoFullscreenFragment extends VideoItemDetailFragment {

    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mSeekBar;

    private LinearLayout mVideoOverlay;
    private FadeAnimator mOverlayAnimator;
    private ImageButton mRestoreButton;
    private long mTouchTime;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_fullscreen_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFullscreenTransition = true;
        // The receiver is registered on the app context with a permission string, so only senders
        // holding that permission reach it, and it must be unregistered in onDestroy or it
        // outlives the fragment.
        IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification,
                intentFilter, "com.example.android.app.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, which differs from any nonzero item id and so also closes
            // this screen.
            long id = intent.getLongExtra("playthroughItemId", 0);
            if (mItem.getItemId() != id) {
                // finishAfterTransition is only available from Lollipop on; older versions fall
                // back to a plain finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                }
                else {
                    getActivity().finish();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mVideoOverlay = (LinearLayout) rootView.findViewById(R.id.video_overlay);
        mOverlayAnimator = new FadeAnimator(getActivity(), mVideoOverlay);
        mPlayButtonAnimator = null;

        // Disabling progress drawing also turns scrubbing off on the button, so seeking here goes
        // through the seek bar alone.
        mPlayButton.disableProgressDrawing();
        mPlayButton.setVisibility(View.VISIBLE);
        mOverlayAnimator.fadeOut();

        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlayAnimator.fadeIn();
                mTouchTime = System.currentTimeMillis();
            }
        });

        mRestoreButton = (ImageButton) rootView.findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getActivity().finishAfterTransition();
                else
                    getActivity().finish();
            }
        });

        mElapsed = (TextView) rootView.findViewById(R.id.fullscreenElapsed);
        mRemaining = (TextView) rootView.findViewById(R.id.fullscreenRemaining);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.fullscreenSeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A SeekBar reports a change only when the value differs, so the setProgress in
                // updateDynamicWidgets does not loop back here endlessly.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent once on release, and only when the service is bound and this
                // item is playing or paused.
                mScrubbing = false;
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress());
                }
            }
        });

        // Starts the five-second overlay timer from view creation.
        mTouchTime = System.currentTimeMillis();

        return rootView;
    }

    public static VideoFullscreenFragment newInstance(long elementId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_LIST_ELEMENT_ID, elementId);
        VideoFullscreenFragment fragment = null;
        // An id of 0 returns null rather than a fragment, so callers must check the result.
        if (elementId != 0) {
            fragment = new VideoFullscreenFragment();
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Example: a tap at 10,000 ms and a refresh at 15,001 ms while playing gives a gap of
        // 5,001, so the overlay fades; while paused it stays visible.
        if (isPlaying() && System.currentTimeMillis() - mTouchTime > 5000) {
            mOverlayAnimator.fadeOut();
        }

        int elapsed = getCurrentProgress();
        int duration = getCurrentDuration();
        int remaining = duration - elapsed;

        // Example: a duration of 0 with 12 elapsed gives -12, which is shown as 00:00 instead.
        if (remaining < 0)
            remaining = 0;

        if (mElapsed != null) {
            // formatElapsedTime takes seconds, so 125 shows as 02:05.
            mElapsed.setText(DateUtils.formatElapsedTime(elapsed));
        }

        if (mRemaining != null) {
            mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        }

        if (mSeekBar != null) {
            // The max is set before the progress so the new progress is not clipped to an older,
            // smaller max.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(elapsed);
        }
    }
}
