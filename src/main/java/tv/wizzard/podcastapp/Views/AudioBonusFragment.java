/*
 * Plays a bonus audio track for one item or, with no item, for a whole show, and keeps a seek bar
 * and elapsed and remaining labels in step with the media player service. onCreate picks the
 * playback source and title. onStart starts a periodic refresh of updateDynamicWidgets and onStop
 * ends it. Progress and duration come from the service while it plays and no drag is under way;
 * otherwise they come from the play button's stored values, so the labels follow the thumb during
 * a drag.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

public class AudioBonusFragment extends AudioItemDetailFragment {
    private PeriodicHandler mPeriodicHandler;
    private SeekBar mSeekBar;
    private TextView mElapsed;
    private TextView mRemaining;
    /**
     * Title shown in the view and given to the playback item; set only when an item and a show are
     * both present, so it stays null for a show-level bonus.
     */
    private String mBonusTitle;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_audio_bonus;
    }

    public static AudioBonusFragment newInstance(long showId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LIST_ELEMENT_ID, (long)0);
        args.putSerializable(EXTRA_LIST_SHOW_ID, showId);

        AudioBonusFragment fragment = new AudioBonusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });
        // The refresh runs with a period of 500 while the fragment is started; onStop stops it and
        // drops it, so each onStart builds a new handler.
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaving the screen pauses the bonus only when a show is loaded and the service reports
        // playback.
        if (mShow != null && mMediaPlayerService != null && isPlaying()) {
            mMediaPlayerService.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With both item and show, the bonus belongs to the item: the item's own bonus title wins
        // over the built one, e.g. an item titled Episode 5 with no bonus title gives "Bonus:
        // Episode 5".
        if (mItem != null && mShow != null) {
            mBonusTitle = "Bonus: " + mItem.getTitle();

            if (!Utils.empty(mItem.getBonusTitle()))
                mBonusTitle = mItem.getBonusTitle();

            // Type 2 with the item's id as the associated id; the show-only branch passes 0 and a
            // fixed title, and with no show mPlaybackItem is left untouched.
            mPlaybackItem = new PlaybackItem(2, mItem.getBonusPlaybackUri(), mItem.getItemId(), true, mShow.getTitle(), mBonusTitle, null, null);
        }
        else if (mShow != null) {
            mPlaybackItem = new PlaybackItem(2, Uri.parse(mShow.getBonusUrl()), 0, true, mShow.getTitle(), "Show Bonus", null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mElapsed = (TextView)view.findViewById(R.id.bonusElapsed);
        mRemaining = (TextView)view.findViewById(R.id.bonusRemaining);
        mSeekBar = (SeekBar)view.findViewById(R.id.bonusSeekBar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The play button keeps the dragged value so getCurrentProgress can read it back
                // while scrubbing.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this is true the getters ignore the service, so the periodic refresh does
                // not pull the thumb back to the playing position mid-drag.
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;

                if (mMediaPlayerService == null)
                    return;

                // Seek only when the service holds this playback item, so a drag never moves
                // another track that is playing.
                if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress());
                }
            }
        });

        mPlayButton.disableProgressDrawing();
        return view;
    }

    @Override
    protected int getCurrentDuration() {
        int duration = 0;

        if (!mScrubbing && isPlaying())
            duration = mMediaPlayerService.getDuration();
        else {
            if (mPlayButton != null)
                duration = mPlayButton.getMaxProgress();
        }

        return duration;
    }

    @Override
    protected int getCurrentProgress() {
        int progress = 0;

        if (!mScrubbing && isPlaying())
            progress = mMediaPlayerService.getProgress();
        else {
            if (mPlayButton != null)
                progress = mPlayButton.getProgress();
        }
        return progress;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        if (mMediaPlayerService != null) {
            int progress = getCurrentProgress();
            int duration = getCurrentDuration();
            // Remaining is clamped to 0, and 0 shows as --:-- rather than 00:00, e.g. before any
            // duration is known.
            int remaining = duration - progress;

            if (remaining < 0)
                remaining = 0;

            if (mElapsed != null) {
                // formatElapsedTime takes seconds, so progress and duration are treated as seconds
                // here: 125 prints 02:05.
                mElapsed.setText(DateUtils.formatElapsedTime(progress));
            }

            if (mRemaining != null) {
                String remainString;

                if (remaining > 0)
                    remainString = DateUtils.formatElapsedTime(remaining);
                else
                    remainString = "--:--";

                mRemaining.setText(remainString);
            }

            if (mSeekBar != null) {
                // Max is set before progress so the new progress is not clamped against the old
                // max.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(progress);
            }
        }
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();

        if (mTitle != null) {
            // Title priority: the bonus title from onCreate, then "BONUS: " plus the item title,
            // then the show title plus " Bonus"; with none of these the parent's title stays.
            if (!Utils.empty(mBonusTitle)) {
                mTitle.setText(mBonusTitle);
            }
            else if (mItem != null) {
                mTitle.setText("BONUS: " + mItem.getTitle());
            } else if (mShow != null) {
                mTitle.setText(mShow.getTitle() + " Bonus");
            }
        }

    }
}
