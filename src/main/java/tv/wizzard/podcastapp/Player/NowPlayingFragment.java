/*
 * Shows the now-playing panel: the current episode's title, show and progress, plus play, skip,
 * seek, volume, speed, repeat, sleep-timer and track-change controls that forward user actions to
 * the bound MediaPlayerService. Between onStart and onStop a PeriodicHandler calls updateDisplay,
 * which reads the service's playback item. When that item changes it reloads the Item and Show and
 * refreshes the title texts, and on every tick it refreshes times, seek bar, play icon and sleep
 * label. Seek-bar drags and skip buttons write the new position into the cached Item first, so the
 * display uses it before the service is told to seek. A step-by-step tour of the controls plays
 * the first time the panel is expanded, or whenever help is tapped.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SleepTimerDialogFragment;
import tv.wizzard.podcastapp.Widgets.LibsynTourGuide;

//The now playing panel, which can be expanded and collapsed.

public class NowPlayingFragment extends LibsynMediaFragment {

    /**
     * Log tag used when the repeat button is found at service bind time.
     */
    static private final String TAG = "NowPlayingFragment";

    /**
     * Bound in onCreateView; the skip buttons also get their icons from SkipManager there and
     * again whenever the skip-change broadcast arrives.
     */
    private ImageButton mPlayButton, mForward30, mBack30, mHelpButton, mNextButton, mPrevButton, mCancelButton;
    private Button mSleepButton;
    private ToggleButton mRepeatButton, mSpeedButton;
    /**
     * Elapsed and remaining times are shown as clock strings built from the position in seconds.
     */
    private TextView mElapsed = null;
    private TextView mRemaining = null;
    private SeekBar mSeekBar;
    private SeekBar mVolumeBar;
    private TextView mNowPlayingTitle = null;
    private TextView mNowPlayingShow = null;
    private AudioManager mAudioManager;
    /**
     * Cached episode for the service's current playback item; replaced only when the playback
     * item's id changes, and needed by every position calculation.
     */
    private Item mItem = null;
    /**
     * Show of the cached episode, looked up by the item's destination id; it must be non-null for
     * the title texts to be filled.
     */
    private Show mShow = null;
    private PeriodicHandler mPeriodicHandler;
    private View mSpeedSpacer;
    /**
     * True while the user drags the seek bar or a skip button sets a new position, so
     * getCurrentProgress reads the cached item's last-played value instead of the player's
     * position.
     */
    private boolean mSeekBarTracking;
    /**
     * Latest playback item fetched from the service in updateDisplay; used for state checks, seeks
     * and the list descriptor.
     */
    private PlaybackItem mPlaybackItem;
    /**
     * Set once a help tour is started, so a title tap can be ignored while the tour is still
     * showing.
     */
    private LibsynTourGuide mTourGuide;
    private ImageView mUpDown;

    /**
     * Fragment-manager tag under which the sleep timer dialog is shown.
     */
    private static final String DIALOG_SLEEP_TIMER = "sleep_timer";
    /**
     * Request code set on the sleep dialog's target fragment and checked in onActivityResult.
     */
    private static final int REQUEST_TIME = 0;

    //Activities implement this to be told when now playing is cancelled
    public interface OnNowPlayingCancelledListener {
        /**
         * Called when the user taps the cancel button on the panel.
         */
        void onNowPlayingCancelled();
    }

    OnNowPlayingCancelledListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the hosting activity does not implement the listener, the cast fails, mCallback
            // stays null, and the cancel button then does nothing.
            mCallback = (OnNowPlayingCancelledListener) activity;
        } catch (ClassCastException e) {
        }
    }

    //Updates the skip back/ahead icons when the skip settings change
    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads both icons from SkipManager so they match the current back and ahead
            // intervals.
            mBack30.setImageResource(SkipManager.get().getBackImageResource());
            mForward30.setImageResource(SkipManager.get().getAheadImageResource());
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_now_playing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver listens only for this skip-changed action.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
        // Registered with a broadcaster permission, so only senders that hold it reach the
        // receiver; it is unregistered in onDestroy to pair with this call.
        getActivity().registerReceiver(mOnSkipChanged, filter, "com.exampledev.android.dsc.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration in onCreate, so the receiver does not
        // outlive the fragment.
        getActivity().unregisterReceiver(mOnSkipChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container now; the caller attaches the returned root view.
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        mElapsed = (TextView)rootView.findViewById(R.id.nowPlayingElapsed);
        mRemaining = (TextView)rootView.findViewById(R.id.nowPlayingRemaining);
        mSeekBar = (SeekBar)rootView.findViewById(R.id.nowPlayingSeekBar);
        mNowPlayingTitle = (TextView)rootView.findViewById(R.id.nowPlayingTitle);
        mNowPlayingShow = (TextView)rootView.findViewById(R.id.nowPlayingShow);
        mVolumeBar = (SeekBar)rootView.findViewById(R.id.nowPlayingVolumeBar);
        mPlayButton = (ImageButton)rootView.findViewById(R.id.nowPlayingPlayButton);
        mBack30 = (ImageButton)rootView.findViewById(R.id.nowPlayingBack30);
        mForward30 = (ImageButton)rootView.findViewById(R.id.nowPlayingForward30);
        mRepeatButton = (ToggleButton) rootView.findViewById(R.id.nowPlayingRepeatButton);
        mSleepButton = (Button) rootView.findViewById(R.id.nowPlayingSleepButton);
        mNextButton = (ImageButton)rootView.findViewById(R.id.nowPlayingNext);
        mPrevButton = (ImageButton)rootView.findViewById(R.id.nowPlayingPrev);
        mHelpButton = (ImageButton)rootView.findViewById(R.id.nowPlayingHelp);
        mSpeedSpacer = rootView.findViewById(R.id.nowPlayingSpeedSpacer);
        mSpeedButton = (ToggleButton)rootView.findViewById(R.id.nowPlayingSpeedButton);
        mCancelButton = (ImageButton)rootView.findViewById(R.id.cancel_now_playing);
        mUpDown = (ImageView) rootView.findViewById(R.id.drawer_updown);

        //Speed changes are only supported on Marshmallow and above
        if(mSpeedButton != null) {
            // Below API level M the speed button and its spacer are hidden, so the help tour also
            // leaves the speed step out on those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final MediaPlayerService.MediaSpeed speed = MediaPlayerService.getSpeed();
                // The toggle is checked whenever the stored speed is not normal, e.g. a rate of
                // 1.5 shows checked and 1.0 shows unchecked; the label shows the speed text.
                if(speed.getSpeedRate() == 1.0) {
                    mSpeedButton.setChecked(false);
                }
                else {
                    mSpeedButton.setChecked(true);
                }

                mSpeedButton.setText(speed.getSpeedText());
                mSpeedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The speed is static service state, so it is toggled and saved even when
                        // no service is bound; a bound service is then told to apply it.
                        MediaPlayerService.MediaSpeed speed = MediaPlayerService.getSpeed();
                        speed.toggle();
                        MediaPlayerService.setSpeed(speed);
                        if(speed.getSpeedRate() == 1.0) {
                            mSpeedButton.setChecked(false);
                        }
                        else {
                            mSpeedButton.setChecked(true);
                        }
                        mSpeedButton.setText(speed.getSpeedText());
                        if(mMediaPlayerService != null) {
                            mMediaPlayerService.updateSpeed();
                        }
                    }
                });
            } else {
                mSpeedSpacer.setVisibility(View.GONE);
                mSpeedButton.setVisibility(View.GONE);
            }

        }
        //This code copes with dragging the seekbar in any mode, whether the track is playing,
        //paused or stopped.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls from updateDynamicWidgets alike;
                // writing the value into the item keeps the shown times in step with the thumb.
                if (mItem != null) { //set last played so it will update the display
                    mItem.setLastPlayed(progress);
                    updateDynamicWidgets();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekBarTracking = true;
            }

            // Seeks only when the service is playing or paused on this playback item; otherwise
            // the chosen position stays in the item and the play button starts from it.
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeekBarTracking = false;
                if(mMediaPlayerService != null) {
                    if(mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                        mMediaPlayerService.seekTo(mSeekBar.getProgress());
                    }
                }
            }

        });

        mAudioManager = (AudioManager)LibsynApp.getContext().getSystemService(Context.AUDIO_SERVICE);

        // The slider's range and position come from the music stream, e.g. a maximum of 15 with
        // the volume at 7 puts the thumb just under halfway.
        if(mVolumeBar != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeBar.setMax(maxVolume);
            mVolumeBar.setProgress(curVolume);
            //This code adjusts the volume when the volume slider is dragged
            mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    // Only user drags change the volume, so the slider updates made each tick in
                    // updateDisplay do not write the volume back.
                    if (fromUser) {
                        // Flags of 0 change the volume without showing the system volume UI.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    }
                }
            });
        }
        //This button plays or pauses the media player
        if(mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mItem != null && mMediaPlayerService != null) {
                        // Pauses if this item is playing; in any other state it plays from the
                        // seek bar's position, which may be a point the user dragged to while
                        // stopped.
                        if(mMediaPlayerService.isPlaying(mPlaybackItem)) {
                            mMediaPlayerService.pause();
                        } else {
                            mMediaPlayerService.play(mPlaybackItem, mSeekBar.getProgress());
                        }
                        updateDynamicWidgets();
                    }
                }
            });
        }
        //This button interfaces with the SkipManager
        mBack30.setImageResource(SkipManager.get().getBackImageResource());
        mBack30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem != null && mMediaPlayerService != null) {
                    // Steps back from the current position and clamps at zero, e.g. 20 s with a 30
                    // s back interval gives -10, stored as 0.
                    int seekPosition = getCurrentProgress();
                    seekPosition = seekPosition - SkipManager.get().getBackInterval();
                    if(seekPosition < 0) {
                        seekPosition = 0;
                    }
                    // Tracking is set around the refresh so getCurrentProgress returns the new
                    // position and the seek bar moves to it before seekTo reads the bar.
                    mSeekBarTracking = true;
                    mItem.setLastPlayed(seekPosition);
                    updateDynamicWidgets();
                    mSeekBarTracking = false;
                    if(mMediaPlayerService != null) {
                        if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                            mMediaPlayerService.seekTo(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        mForward30.setImageResource(SkipManager.get().getAheadImageResource());
        mForward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem != null && mMediaPlayerService != null) {
                    // Steps ahead and clamps at the episode duration, e.g. 100 s with a 30 s ahead
                    // interval on a 110 s episode gives 130, stored as 110.
                    int seekPosition = getCurrentProgress();
                    int seekMax = mItem.getDuration();
                    seekPosition = seekPosition + SkipManager.get().getAheadInterval();
                    if(seekPosition > seekMax) {
                        seekPosition = seekMax;
                    }
                    mSeekBarTracking = true;
                    mItem.setLastPlayed(seekPosition);
                    updateDynamicWidgets();
                    mSeekBarTracking = false;
                    if(mMediaPlayerService != null) {
                        if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                            mMediaPlayerService.seekTo(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        if(mRepeatButton !=null) {
            mRepeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Repeat is static service state, so it is stored even without a bound
                    // service; serviceBound sets the toggle from it.
                    MediaPlayerService.setRepeat(isChecked);
                }
            });
        }
        if(mSleepButton != null) {
            mSleepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens with the service's current sleep setting, and the chosen
                    // time comes back through onActivityResult under REQUEST_TIME.
                    FragmentManager fm = getActivity().getFragmentManager();
                    if(mMediaPlayerService != null) {
                        SleepTimerDialogFragment dialog = SleepTimerDialogFragment.newInstance(mMediaPlayerService.getSleepSetting());
                        dialog.setTargetFragment(NowPlayingFragment.this, REQUEST_TIME);
                        dialog.show(fm, DIALOG_SLEEP_TIMER);
                    }
                }
            });
        }
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaPlayerService != null) {
                    // The next button passes true as the first argument and the previous button
                    // passes false; both pass false as the second.
                    mMediaPlayerService.doPlaythrough(true, false);
                }

            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaPlayerService != null) {
                    mMediaPlayerService.doPlaythrough(false, false);
                }
            }
        });
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doHelpGuide();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onNowPlayingCancelled();
                }
            }
        });

        //Tapping the title returns to the playing episode, unless the tour guide is showing
        mNowPlayingTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a bound service and a playback item, and is ignored while the help tour is
                // active so a tap during the title step does not leave the screen.
                if(mMediaPlayerService != null && mPlaybackItem != null && (mTourGuide == null || !mTourGuide.tourGuideActive())) {
                    long itemId = mPlaybackItem.getAssociatedItemId();
                    ListDescriptor listDescriptor = mPlaybackItem.getListDescriptor();

                    RestoreViewManager viewMgr = RestoreViewManager.get();
                    // Builds a back stack from the list the episode was played from plus its item
                    // id, then starts it.
                    TaskStackBuilder builder = viewMgr.buildBackStackFromList(listDescriptor,
                            itemId);
                    builder.startActivities();
                }
            }
        });

        return rootView;
    }

    public void onStart() {
        super.onStart();

        // A new handler is made on each start and dropped in onStop, so display updates run only
        // while the fragment is started.
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDisplay();
            }
        });
        //Refresh the display every 500 ms while the fragment is started
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping and clearing the handler ends the periodic callbacks until the next onStart
        // makes a new one.
        if(mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    //Gives the title focus so its marquee scrolls
    @Override
    public void onResume() {
        super.onResume();
        mNowPlayingTitle.requestFocus();
        mNowPlayingTitle.setSelected(true);
    }

    //Updates the volume, play location, total time and the play/pause button on the display.
    private void updateDisplay() {
        // The volume slider is reset every tick, so volume changes made outside the slider also
        // show.
        if (mVolumeBar != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeBar.setMax(maxVolume);
            mVolumeBar.setProgress(curVolume);
        }
        if(mMediaPlayerService != null) {
            mPlaybackItem = mMediaPlayerService.getPlaybackItem();
            if(mPlaybackItem != null) {
                long itemId = mPlaybackItem.getAssociatedItemId();
                // Item, show and title texts are reloaded only when the playback item's id differs
                // from the cached item's, not on every tick.
                if (mItem == null || itemId != mItem.getItemId()) {
                    // Ids 0 and -1 are not looked up; the cached item is then kept, and if there
                    // is none the update stops here.
                    if (itemId > 0 || itemId < -1) {
                        mItem = ItemManager.get().getItem(itemId);
                        mShow = mItem != null ? ShowManager.get().getShow(mItem.getDestId()) : null;
                        updateStaticWidgets();
                    }
                    // Without an item nothing can be shown, so the dynamic widgets are skipped,
                    // since they would dereference the item.
                    if (mItem == null) return;
                }
                updateDynamicWidgets();
            }
        }
    }

    //This makes sure that if we are paused, we do not update from the player
    private int getCurrentProgress() {
        int progress;

        // Requires a non-null item. The cached last-played value is used while dragging or
        // skipping, with no service, or when this item is not playing, e.g. paused at 42 s gives
        // 42 even if the player reports another value.
        if(mSeekBarTracking || mMediaPlayerService == null || !mMediaPlayerService.isPlaying(mPlaybackItem)) {
            progress = mItem.getLastPlayed();
        } else {
            progress = mMediaPlayerService.getProgress();
        }

        return progress;
    }

    private void updateDynamicWidgets() {
        // Requires mItem to be non-null; every caller checks this first.
        int total = mItem.getDuration();
        int progress = getCurrentProgress();

        int remaining = total - progress;
        // Remaining time never goes below zero, e.g. a 100 s episode at 105 s shows 0:00
        // remaining.
        if(remaining < 0) remaining = 0;

        if(mElapsed != null) {
            mElapsed.setText(DateUtils.formatElapsedTime(progress));
        }
        if(mRemaining != null) {
            mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        }
        if(mSeekBar != null) {
            // The bar's maximum is the duration, so its progress is the position in the same units
            // as the times shown.
            mSeekBar.setMax(total);
            mSeekBar.setProgress(progress);
        }
        if(mPlayButton != null && mMediaPlayerService != null) {
            int state = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);
            // STOPPED or PAUSED shows play, PREPARING shows the loading spinner, and PLAYING shows
            // pause; any other value leaves the icon unchanged.
            switch (state) {
                case MediaPlayerService.STOPPED:
                case MediaPlayerService.PAUSED:
                    mPlayButton.setImageResource(R.drawable.ic_play);
                    break;
                case MediaPlayerService.PREPARING:
                    Drawable d = mPlayButton.getDrawable();
                    //Only start the spinner if it isn't already showing
                    if (!(d instanceof AnimationDrawable)) {
                        AnimationDrawable spinner = (AnimationDrawable) getResources().getDrawable(R.drawable.spinner);
                        mPlayButton.setImageDrawable(spinner);
                        spinner.start();
                    }
                    break;
                case MediaPlayerService.PLAYING:
                    mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                    break;
            }
        }
        if(mSleepButton != null && mMediaPlayerService != null) {
            int seconds = mMediaPlayerService.getSleepSecondsRemaining();
            // A value of -1 means no sleep timer is running, so the button shows its plain label;
            // otherwise it counts down, e.g. 125 s shows 02:05.
            if (seconds == -1) {
                mSleepButton.setText(getResources().getString(R.string.sleep_title));
            } else {
                mSleepButton.setText(DateUtils.formatElapsedTime(seconds));
            }
        }
    }

    private void updateStaticWidgets() {
        // Both the item and its show must be loaded, or the title texts are left as they were.
        if (mItem != null && mShow != null) {
            if (mNowPlayingTitle != null) {
                // Relies on mPlaybackItem having been set by updateDisplay just before this call.
                ListDescriptor listDesc = mPlaybackItem.getListDescriptor();
                //List types from 1000 up are playlists
                if (listDesc != null && listDesc.getType() >= 1000) {
                    // The playlist id is the list type minus 1000, e.g. type 1003 loads playlist 3
                    // and, if it is named "Morning", the title reads "Playlist Morning: " followed
                    // by the episode title.
                    Playlist playlist = PlaylistManager.get().getPlaylist(listDesc.getType() - 1000);
                    String playlistStr = "";
                    if (playlist != null && !Utils.empty(playlist.getName())) {
                        playlistStr = "Playlist " + playlist.getName() + ": ";
                    }
                    playlistStr += mItem.getTitle();
                    mNowPlayingTitle.setText(playlistStr);
                } else {
                    mNowPlayingTitle.setText(mItem.getTitle());
                }
                // Focus and selection are reapplied after new text, as in onResume, so the new
                // title scrolls.
                mNowPlayingTitle.requestFocus();
                mNowPlayingTitle.setSelected(true);
            }
            if (mNowPlayingShow != null) {
                mNowPlayingShow.setText(mShow.getTitle());
            }
        }
    }

    @Override
    protected void serviceBound() {
        // Refreshes at once instead of waiting for the next tick, then sets the repeat toggle from
        // the service's stored flag; that in turn calls setRepeat with the same value.
        updateDisplay();
        if (mRepeatButton != null) {
            Log.d(TAG, "Repeat Button is here");
            mRepeatButton.setChecked(MediaPlayerService.getRepeatOn());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_TIME && mMediaPlayerService != null) {
            // If the extra is missing, the sleep setting defaults to 0.
            int setting = data.getIntExtra(SleepTimerDialogFragment.EXTRA_SLEEP_TIME, 0);
            //Save off the sleep setting.
            mMediaPlayerService.setSleepSetting(setting);
        }
    }

    public void expanded() {
        // The preference is saved before the tour starts, so the tour opens automatically on the
        // first expansion only; the help button can still replay it.
        if (!Utils.readBooleanPreference("LibsynNowPlayingGuidePresented")) {
            Utils.saveBooleanPreference(true, "LibsynNowPlayingGuidePresented");
            doHelpGuide();
        }
        // The arrow points down while expanded and up while collapsed.
        mUpDown.setImageResource(R.drawable.ic_down);
    }

    public void collapsed() {
        mUpDown.setImageResource(R.drawable.ic_up);
    }


    /**
     * Builds one tooltip step for each control, chains them with a shared overlay and pointer, and
     * keeps the running tour in mTourGuide for the title-tap check.
     */
    private void doHelpGuide() {

        // Always show the Episode Title, Volume, Repeat Button and Sleep Button
        // Only do speed button on M+
        TourGuide titleGuide = TourGuide.init(getActivity())
                .setToolTip(new ToolTip()
                        .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                        .setTitle("Episode Title")
                        .setDescription("Click the Episode Title at any time\nto return to the playing episode")
                        .setGravity(Gravity.TOP))
                .playLater(mNowPlayingTitle);
        TourGuide volumeGuide = TourGuide.init(getActivity())
                .setToolTip(new ToolTip()
                        .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                        .setTitle("Volume Slider")
                        .setDescription("Adjust volume here")
                        .setGravity(Gravity.TOP))
                .playLater(mVolumeBar);
        TourGuide speedGuide = TourGuide.init(getActivity())
                .setToolTip(new ToolTip()
                        .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                        .setTitle("Speed Button")
                        .setDescription("Adjust speed here")
                        .setGravity(Gravity.TOP))
                .playLater(mSpeedButton);
        TourGuide repeatGuide = TourGuide.init(getActivity())
                .setToolTip(new ToolTip()
                        .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                        .setTitle("Repeat Button")
                        .setDescription("Toggle repeat on or off here")
                        .setGravity(Gravity.TOP))
                .playLater(mRepeatButton);
        TourGuide sleepGuide = TourGuide.init(getActivity())
                .setToolTip(new ToolTip()
                        .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                        .setTitle("Sleep Button")
                        .setDescription("Enable the Sleep Timer here")
                        .setGravity(Gravity.TOP))
                .playLater(mSleepButton);

        // Each overlay fades in and out over 600 ms, and fill-after keeps the end state when the
        // fade finishes.
        AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(600);
        enterAnimation.setFillAfter(true);

        AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
        exitAnimation.setDuration(600);
        exitAnimation.setFillAfter(true);

        // The speed step is left out below API level M, where the speed button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Sequence sequence = new Sequence.SequenceBuilder()
                    .add(titleGuide, volumeGuide, speedGuide, repeatGuide, sleepGuide)
                    .setDefaultOverlay(new Overlay()
                            .setStyle(Overlay.Style.Rectangle)
                            .setEnterAnimation(enterAnimation)
                            .setExitAnimation(exitAnimation)
                            .setBackgroundColor(Color.parseColor("#AA000000"))
                    )
                    .setDefaultPointer(new Pointer())
                    .setContinueMethod(Sequence.ContinueMethod.Overlay)
                    .build();

            mTourGuide = (LibsynTourGuide)LibsynTourGuide.init(getActivity()).playInSequence(sequence);
        } else {
            Sequence sequence = new Sequence.SequenceBuilder()
                    .add(titleGuide, volumeGuide, repeatGuide, sleepGuide)
                    .setDefaultOverlay(new Overlay()
                            .setStyle(Overlay.Style.Rectangle)
                            .setEnterAnimation(enterAnimation)
                            .setExitAnimation(exitAnimation)
                            .setBackgroundColor(Color.parseColor("#AA000000"))
                    )
                    .setDefaultPointer(new Pointer())
                    .setContinueMethod(Sequence.ContinueMethod.Overlay)
                    .build();

            mTourGuide = (LibsynTourGuide)LibsynTourGuide.init(getActivity()).playInSequence(sequence);
        }
    }

}
