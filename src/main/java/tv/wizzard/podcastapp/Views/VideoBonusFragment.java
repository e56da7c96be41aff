/*
 * Detail screen for a bonus video, attached either to one item or, with item id 0, to the whole
 * show. onCreate replaces the base class's PlaybackItem with a type 2 bonus item, and onCreateView
 * hides the fullscreen control when there is no item. Between onStart and onStop a periodic
 * handler keeps calling updateDynamicWidgets. Position and duration come from the live player
 * while playing and otherwise from the play button itself, replacing the base class's item-based
 * values.
 */
package tv.wizzard.podcastapp.Views;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class VideoBonusFragment extends VideoItemDetailFragment {
    /**
     * Exists only between onStart and onStop and is recreated on each start.
     */
    private PeriodicHandler mPeriodicHandler;

    @Override
    public void onStart() {
        super.onStart();
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });
        // Polls updateDynamicWidgets at the 500 period passed here, so the button keeps up with
        // the player.
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopped and dropped so that no refresh reaches the views after the fragment stops.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_bonus;
    }

    /**
     * Item id 0 plus a show id: when mItem is null, onCreate takes the show-wide bonus branch.
     */
    public static VideoBonusFragment newInstance(long showId) {
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_LIST_ELEMENT_ID, 0L);  // Not tied to any item!
        args.putSerializable(EXTRA_LIST_SHOW_ID, showId);

        VideoBonusFragment fragment = new VideoBonusFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a bonus playback item
        if (mItem != null && mShow != null) {
            // Replaces any type 1 item the base onCreate built with a bonus item that keeps the
            // same id, so the bonus and regular items of one episode stay separate in equals.
            mPlaybackItem = new PlaybackItem(2,
                    mItem.getBonusPlaybackUri(),
                    mItem.getItemId(),
                    false,
                    mShow.getTitle(),
                    "Bonus: " + mItem.getTitle(),
                    null,
                    null);
        } else {
            if (mShow != null) { // General purpose show-wide bonus
                // The show-wide bonus uses id 0, so PlaybackItem.equals also compares its uri.
                mPlaybackItem = new PlaybackItem(2,
                        Uri.parse(mShow.getBonusUrl()),
                        0L,
                        false,
                        mShow.getTitle(),
                        "Show Bonus",
                        null,
                        null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = super.onCreateView(inflater, container, savedInstanceState);

        TextView itemBonus = (TextView) returnView.findViewById(R.id.itemBonusTitle);

        mSurfaceView.setBackgroundColor(getResources().getColor(android.R.color.black));

        // Without an item there is nothing to open fullscreen, so the control is hidden and its
        // references cleared, which also skips the listener below.
        if (mItem == null) {
            mFullscreen.setVisibility(View.GONE);
            mFullscreen.setOnClickListener(null);
            mFullscreenAnimator = null;
            mFullscreen = null;
        } else if (mItem.getBonusTitle().length() > 0) {
            itemBonus.setText("Bonus Video: " + mItem.getBonusTitle());
        }

        if (mFullscreen != null) {
            mFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFullscreenTransition = true;
                    Intent i = new Intent(getActivity(), BonusVideoFullscreenActivity.class);
                    // The click handler reads mItem, which is non-null here because the control
                    // was cleared otherwise.
                    i.putExtra(EXTRA_LIST_ELEMENT_ID, mItem.getItemId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Just animate the surface view
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                                mSurfaceView,
                                mSurfaceView.getTransitionName());
                        getActivity().startActivity(i, options.toBundle());
                    } else {
                        // No transition animation for SDK < 21
                        startActivity(i);
                    }
                }
            });
        }
        return returnView;
    }

    protected int getCurrentDuration() {
        int max = 0;

        // While scrubbing or not playing, the button keeps its own max, so a value set from the
        // player survives a pause; the result is 0 without a button.
        if (!mScrubbing && isPlaying()) {
            max = mMediaPlayerService.getDuration();
        } else if (mPlayButton != null) {
            max = mPlayButton.getMaxProgress();
        }

        return max;
    }

    protected int getCurrentProgress() {
        int progress = 0;

        if (!mScrubbing && isPlaying()) {
            // Same rule as the duration: live position only while playing and not scrubbing,
            // otherwise the button's progress.
            progress = mMediaPlayerService.getProgress();
        } else if (mPlayButton != null) {
            progress = mPlayButton.getProgress();
        }

        return progress;
    }

    protected void playbackInitiated() {
        super.playbackInitiated();
        // Clears the black surface background set in onCreateView so the video frames show;
        // setBackground needs API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mSurfaceView.setBackgroundDrawable(null);
        } else {
            mSurfaceView.setBackground(null);
        }
    }
}
