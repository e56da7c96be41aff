/*
 * Shared base for the audio and video detail screens. It builds a PlaybackItem from the fragment
 * arguments and wires the play button, skip, previous and next controls to the bound
 * MediaPlayerService. It also keeps the button's icon, max and progress in step with the player's
 * state. onCreate registers two broadcast receivers that onDestroy unregisters, and onCreateView
 * finds the controls, installs their listeners and then calls updateDisplay. updateDynamicWidgets
 * is the one refresh point used by touch, click, bind and display updates; it reads position
 * through getCurrentProgress and getCurrentDuration, which subclasses may override.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

//
// Superclass for both an Audio and Video item.
public abstract class MediaItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "MediaItemDetailFragment";
    protected FadeAnimator mPlayButtonAnimator;
    protected LibsynPlayButton mPlayButton;
    protected ImageButton mMediaPrev, mMediaNext, mBack30, mForward30;
    /**
     * Identifies this screen's media to the service; it stays null when there are no arguments or
     * when the item or show did not load, and the play click then returns early.
     */
    protected PlaybackItem mPlaybackItem;
    /**
     * True while the user drags the button or a skip click sets progress; getCurrentProgress then
     * returns the item's saved last-played position instead of the live player position, so a
     * refresh doesn't snap the button back.
     */
    protected boolean mScrubbing;

    /**
     * Last player state applied to the play button; starting at -1 makes the first refresh set the
     * icon unless the service itself reports -1.
     */
    int mPreviousState = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extrasBundle = getArguments();
        if (extrasBundle != null) {
            long itemId = (Long) getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
            ListDescriptor descriptor = (ListDescriptor) getArguments().getParcelable("tv.wizzard.podcastapp.list_descriptor");
            // mItem and mShow are checked after super.onCreate; without both, mPlaybackItem stays
            // null and most controls do nothing.
            if (mItem != null && mShow != null) {
                // Type 1 is a regular item (a bonus uses type 2); the boolean is true only when
                // the file class is exactly "audio".
                mPlaybackItem = new PlaybackItem(1,
                        mItem.getPlaybackUri(),
                        itemId,
                        mItem.getFileClass().equals("audio"),
                        mShow.getTitle(),
                        mItem.getTitle(),
                        mItem.getThumb(),
                        descriptor);
            }
        } else {
            mPlaybackItem = null;
        }

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Both receivers only accept broadcasts from senders holding the named permission, and
        // both are unregistered in onDestroy, so registration and removal must stay paired.
        getActivity().registerReceiver(mOnDbUpdateCompleteNotification, filter, "example.vendor.android.dsc.PRIVATE", null);
        filter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
        getActivity().registerReceiver(mOnSkipChanged, filter, "example.vendor.android.dsc.PRIVATE", null);
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService mediaPlayerService) {
        super.onMediaPlayerConnected(mediaPlayerService);

        // We may have come from the background and now are in the foreground,
        // the systems may have forgotten about us. Get a reference from the
        // service
        if (mMediaPlayerService != null) {
            PlaybackItem playerItem = mMediaPlayerService.getPlaybackItem();
            // Adopt the service's own instance only when it is the same item (PlaybackItem.equals:
            // same type and associated id, and for id 0, such as a show's bonus, the same uri), so
            // that later state and progress queries match what the service is playing. A type 1
            // item and a type 2 bonus item with the same id stay separate.
            if (playerItem != null && playerItem.equals(mPlaybackItem)) {
                mPlaybackItem = mMediaPlayerService.getPlaybackItem();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this must mirror the registrations in onCreate.
        getActivity().unregisterReceiver(mOnDbUpdateCompleteNotification);
        getActivity().unregisterReceiver(mOnSkipChanged);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fade-in is posted 500 ms after resume on this thread's looper; the null check inside
        // covers layouts without a play button, and onPause fades it out again.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayButtonAnimator != null) {
                    mPlayButtonAnimator.fadeIn();
                }
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);

        mPlayButton = (LibsynPlayButton) parentView.findViewById(R.id.playImageButton);
        if (mPlayButton != null) {
            // The button starts invisible; the delayed fadeIn from onResume reveals it.
            mPlayButton.setVisibility(View.INVISIBLE);
            mPlayButtonAnimator = new FadeAnimator(LibsynApp.getContext(), mPlayButton);
        }

        mBack30 = (ImageButton) parentView.findViewById(R.id.mediaBack30);
        mForward30 = (ImageButton) parentView.findViewById(R.id.mediaForward30);

        mMediaPrev = (ImageButton) parentView.findViewById(R.id.mediaPrev);
        mMediaNext = (ImageButton) parentView.findViewById(R.id.mediaNext);

        if (mPlayButton != null) {
            mPlayButton.setOnPlayButtonChangeListener(
                    new LibsynPlayButton.OnPlayButtonChangeListener() {
                        public void onProgressChanged(LibsynPlayButton seekBar, int progress, boolean fromUser) {
                            // Every progress change, including drags, is saved as the item's
                            // last-played value, which getCurrentProgress reads while scrubbing or
                            // not playing.
                            if (mItem != null)
                                mItem.setLastPlayed(progress);
                            updateDynamicWidgets();
                        }

                        public void onStartTrackingTouch(LibsynPlayButton seekBar) {
                            mScrubbing = true;
                            onStartScrub();
                        }

                        public void onStopTrackingTouch(LibsynPlayButton seekBar) {
                            mScrubbing = false;
                            onEndScrub();
                            // Seeks only when this item is playing; otherwise the dragged position
                            // stays on the button and is passed to play on the next tap.
                            if (isPlaying()) {
                                mMediaPlayerService.seekTo(mPlayButton.getProgress());
                            }
                        }

                        public void onTouchDown(LibsynPlayButton seekBar) {
                            // Page swiping is turned off while the finger is on the button, so a
                            // drag scrubs instead of paging; onTouchUp turns it back on.
                            Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                            if (parent instanceof ItemPagerActivity) {
                                ((ItemPagerActivity) parent).setSwipeEnabled(false);
                            }
                        }

                        public void onTouchUp(LibsynPlayButton seekBar) {
                            Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                            if (parent instanceof ItemPagerActivity) {
                                ((ItemPagerActivity) parent).setSwipeEnabled(true);
                            }
                        }
                    }
            );

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap toggles the state: pause if this item is playing, otherwise start it
                    // at the button's current progress.
                    if (mShow == null || mMediaPlayerService == null || mPlaybackItem == null) {
                        return;
                    } else if (isPlaying()) {
                        mMediaPlayerService.pause();
                    } else {
                        playbackInitiated();
                        if (mItem != null) {
                            // The uri is refreshed before each play; type 2 bonus items take the
                            // item's bonus uri.
                            if (mPlaybackItem.getType() == 2) {
                                mPlaybackItem.setUri(mItem.getBonusPlaybackUri());
                            } else {
                                mPlaybackItem.setUri(mItem.getPlaybackUri());
                            }
                        }
                        mMediaPlayerService.play(mPlaybackItem, mPlayButton.getProgress());
                    }
                    updateDynamicWidgets();
                }
            });
        }

        if (mBack30 != null) {
            mBack30.setImageResource(SkipManager.get().getBackImageResource());
            mBack30.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mShow == null || mMediaPlayerService == null)
                        return;
                    // Example: at position 20 with a back interval of 30 the result is -10, which
                    // is clamped to 0.
                    int currentPosition = getCurrentProgress();
                    currentPosition -= SkipManager.get().getBackInterval();
                    if (currentPosition < 0)
                        currentPosition = 0;
                    // While mScrubbing is set, updateDynamicWidgets takes progress from the item's
                    // saved position rather than the live player, so the new value is not
                    // overwritten.
                    mScrubbing = true;
                    mPlayButton.setProgress(currentPosition);
                    updateDynamicWidgets();
                    mScrubbing = false;
                    // Seeks when the service has this item playing or paused; when it is stopped,
                    // only the button moves.
                    if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                        mMediaPlayerService.seekTo(mPlayButton.getProgress());
                    }
                }
            });
        }

        if (mForward30 != null) {
            mForward30.setImageResource(SkipManager.get().getAheadImageResource());

            mForward30.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mShow == null || mMediaPlayerService == null) {
                        return;
                    }

                    int currentPosition = getCurrentProgress();
                    int max = getCurrentDuration();

                    // The position is clamped to the duration: at 580 of 600 with an interval of
                    // 30 it becomes 600.
                    currentPosition += SkipManager.get().getAheadInterval();
                    if (currentPosition > max)
                        currentPosition = max;
                    mScrubbing = true;
                    mPlayButton.setProgress(currentPosition);
                    updateDynamicWidgets();
                    mScrubbing = false;
                    if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                        mMediaPlayerService.seekTo(mPlayButton.getProgress());
                    }
                }
            });
        }

        if (mMediaPrev != null) {
            mMediaPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Previous and next act only while this item is playing; Next passes true and
                    // Prev passes false as the first argument.
                    if (mMediaPlayerService != null && isPlaying()) {
                        mMediaPlayerService.doPlaythrough(false, false);
                    }
                }
            });
        }

        if (mMediaNext != null) {
            mMediaNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mMediaPlayerService != null && isPlaying()) {
                        mMediaPlayerService.doPlaythrough(true, false);
                    }
                }
            });
        }

        // First refresh, run once all the controls exist.
        updateDisplay();

        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayButtonAnimator != null) {
            mPlayButtonAnimator.fadeOut();
        }
    }

    // Currently, we will key off the operative "mPlaybackItem"
    protected boolean isPlaying() {
        // A null service counts as not playing.
        return mMediaPlayerService != null ? mMediaPlayerService.isPlaying(mPlaybackItem) : false;
    }

    protected boolean isPreparing() {
        return mMediaPlayerService != null ? mMediaPlayerService.isPreparing(mPlaybackItem) : false;
    }

    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Nothing is refreshed until both the show and the playback item exist.
        if (mShow != null && mPlaybackItem != null) {
            int progress = getCurrentProgress();
            int max = getCurrentDuration();

            if (mPlayButton != null) {
                mPlayButton.setMax(max);
                mPlayButton.setProgress(progress);
            }

            // Play button & titles
            if (mPlayButton != null && mMediaPlayerService != null) {
                // Locked items show the lock icon and cannot be tapped.
                if (mItem != null && mItem.locked()) {
                    mPlayButton.setImageResource(R.drawable.ic_premium_lock);
                    mPlayButton.setEnabled(false);
                } else {
                    mPlayButton.setEnabled(true);
                    int playerState = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);
                    // Icon work runs only when the state has changed since the last refresh, so
                    // repeated refreshes don't restart the spinner or repeat the playbackStarted
                    // or playbackStopped calls.
                    if (playerState != mPreviousState) {
                        switch (playerState) {
                            // The service states map as follows: PLAYING shows pause with
                            // scrubbing enabled, PREPARING shows the spinner, and STOPPED and
                            // PAUSED show play. Any other value leaves the icon alone but is still
                            // recorded.
                            case MediaPlayerService.PLAYING:
                                mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                                mPlayButton.setScrubEnabled(true);
                                playbackStarted();
                                break;
                            case MediaPlayerService.PREPARING:
                                Drawable drawable = mPlayButton.getDrawable();
                                // Breaking here still records the state below.
                                if (drawable instanceof AnimationDrawable)
                                    break;     // Don't force it if it's already started

                                //If the resource is of nested type of animation-list
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) LibsynApp.getContext().getResources().getDrawable(R.drawable.spinner);

                                mPlayButton.setImageDrawable(frameAnimation);
                                mPlayButton.setScrubEnabled(false);
                                //Start the animation (looped playback by default).
                                frameAnimation.start();
                                break;
                            case MediaPlayerService.STOPPED:
                            case MediaPlayerService.PAUSED:
                                mPlayButton.setImageResource(R.drawable.ic_play);
                                mPlayButton.setScrubEnabled(false);
                                playbackStopped();
                                break;
                        }
                        mPreviousState = playerState;
                    }
                }
            }

            if (mMediaPrev != null) {
                if (isPlaying()) {
                    // Prev and next are drawn black only while this item is playing, matching
                    // their click handlers, which ignore taps otherwise.
                    mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
                } else {
                    mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
                }
            }
            if (mMediaNext != null) {
                if (isPlaying()) {
                    mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
                } else {
                    mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
                }
            }
        }
    }

    protected void updateDisplay() {
        super.updateDisplay();
        if (mShow != null) {
            updateDynamicWidgets();
        }
    }

    protected void serviceBound() {
        super.serviceBound();
        // Refreshes once the service is bound, so the button picks up the player's state.
        updateDynamicWidgets();
    }

    protected int getCurrentDuration() {
        // The base duration is the item's stored duration, or 0 without an item.
        return mItem == null ? 0 : mItem.getDuration();
    }

    protected int getCurrentProgress() {
        // Uses the live player position only when not scrubbing and this item is playing;
        // otherwise the item's saved last-played value, and 0 without an item.
        return mItem == null ? 0 : mScrubbing || mMediaPlayerService == null || !isPlaying() ? mItem.getLastPlayed() : mMediaPlayerService.getProgress();
    }

    /**
     * playbackInitiated runs on a play tap before play is requested; playbackStarted and
     * playbackStopped run from updateDynamicWidgets when the state turns to PLAYING or to
     * STOPPED/PAUSED; onStartScrub and onEndScrub bracket a drag of the button.
     */
    protected abstract void playbackInitiated();

    protected abstract void playbackStarted();

    protected abstract void playbackStopped();

    protected abstract void onStartScrub();

    protected abstract void onEndScrub();

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mItem != null && mPlaybackItem != null) {
                // After a database update the item's playback uri may differ, so it is copied into
                // the playback item.
                mPlaybackItem.setUri(mItem.getPlaybackUri());
            }
        }
    };

    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mBack30 != null) {
                // Only the icons need re-reading; the skip intervals are read from SkipManager on
                // each click.
                mBack30.setImageResource(SkipManager.get().getBackImageResource());
            }
            if (mForward30 != null) {
                mForward30.setImageResource(SkipManager.get().getAheadImageResource());
            }
        }
    };

}
