/*
 * Runs media playback as an Android service that callers bind to through MediaBinder, and that
 * also starts itself so playback outlives unbinding. play builds a fresh MediaPlayer after gaining
 * audio focus, then takes wake and Wi-Fi locks and registers a noisy-audio receiver; onPrepared
 * applies the start position and speed and starts output, and stopOrPause undoes this. A single
 * integer state (STOPPED, PREPARING, PLAYING, PAUSED) is shared by every path and decides what
 * play, seekTo and the focus handler do. A notification helper routes its buttons back into the
 * same methods, and results leave the service as broadcasts: the now-playing file class,
 * playthrough item ids, and system messages for offline and error cases.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

import tv.wizzard.podcastapp.Alarm.AlarmDetails;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The service registers itself as the prepared, error and audio-focus listener, so those callbacks
 * below run on this instance and share its fields.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "MediaPlayerService";

    /**
     * Transitions: play moves to PREPARING, onPrepared or a finished seek moves to PLAYING, pause
     * moves to PAUSED and stop moves to STOPPED; seekTo while playing drops back to PREPARING
     * until the seek completes.
     */
    public static final int STOPPED = 0;
    public static final int PREPARING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;

    /**
     * Of these, ACTION_STOP and ACTION_PLAY are passed to the notification helper as the button to
     * show: ACTION_STOP while playing or preparing, ACTION_PLAY once paused or stopped.
     */
    public static final String ACTION_PREV = "tv.wizzard.podcastap.PREV";
    public static final String ACTION_NEXT = "tv.wizzard.podcastap.NEXT";
    public static final String ACTION_STOP = "tv.wizzard.podcastapp.STOP";
    public static final String ACTION_PLAY = "tv.wizzard.podcastapp.PLAY";
    public static final String ACTION_TOGGLE = "tv.wizzard.podcastapp.TOGGLE";
    public static final String ACTION_SEEKAHEAD = "tv.wizzard.podcastap.SEEKAHEAD";
    public static final String ACTION_SEEKBACK = "tv.wizzard.podcastap.SEEKBACK";


    /**
     * Null means no sleep countdown is running, which makes getSleepSecondsRemaining report -1.
     */
    private PeriodicHandler _sleepTimer;
    /**
     * Seconds until the sleep timer stops playback; each tick removes one, or for the
     * end-of-episode setting it is recomputed from the player position.
     */
    private int _sleepTimeLeft;
    private PlaybackItem _playbackItem;
    /**
     * Set by startSelf and cleared by the delayed shutdown in stopOrPause, so that shutdown runs
     * at most once per start.
     */
    private boolean _startedSelf;
    private int _state = STOPPED;
    private WifiManager.WifiLock _wifiLock;
    private MediaPlayer _player;
    private SurfaceView _surfaceView;
    private final IBinder _binder = new MediaBinder();
    /**
     * True only when a focus loss paused active playback, so a later focus gain may resume it;
     * ducking and stops clear it.
     */
    private boolean _resumeOnFocusGain;
    /**
     * -1 means no override; play stores the caller's start position here and onPrepared consumes
     * it and resets it to -1.
     */
    private int _startPositionOverride;
    /**
     * Cached copy of the sleep preference, read by the timer tick so it can tell the
     * end-of-episode mode (7) from the fixed-length ones.
     */
    private int _sleepSetting;
    private PlayerNotificationHelper _notificationHelper;
    /**
     * Snooze flag from the starting intent, forwarded to the notification while playing; play
     * clears it after its first notification update on a new player.
     */
    private boolean _addSnooze;

    public int getState() {
        return _state;
    }

    /**
     * Compares with equals, so any item other than the current one reports STOPPED even when the
     * player is busy.
     */
    public int getStateForPlaybackItem(PlaybackItem item) {
        int state = STOPPED;
        if (_playbackItem != null &&
                _playbackItem.equals(item)) {
            state = getState();
        }

        return state;
    }

    /**
     * Receives the SKIP_CHANGED broadcast registered in onCreate and redraws the notification with
     * the button that fits the current state, keeping the snooze flag only while playing.
     */
    private BroadcastReceiver _onSkipChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_notificationHelper != null) {
                if (isPlaying()) {
                    _notificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_STOP, _playbackItem, _addSnooze);
                }
                else {
                    _notificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_PLAY, _playbackItem, false);
                }
            }
        }
    };

    /**
     * Only the notification is removed here; the player and its state are left as they are.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if (_notificationHelper != null) {
            _notificationHelper.removeNotification();
        }
    }

    /**
     * Creates the helper once. Its buttons map onto this service: stop pauses, play toggles
     * between pause and play of the current item, skips move through the list of audio-only items,
     * and seek positions are narrowed from long to int.
     */
    private void initNotificationHelper() {
        if (_notificationHelper == null) {
            _notificationHelper = PlayerNotificationHelperFactory.getNotificationHelper(this, new PlayerNotificationHelper.PlayerNotificationCallbacks() {
                @Override
                public void stop() {
                    pause();
                }

                @Override
                public void play() {
                    if (isPlaying()) {
                        pause();
                    }
                    else {
                        MediaPlayerService.this.play(_playbackItem);
                    }
                }

                @Override
                public void skipToNext() {
                    doPlaythrough(true, true);
                }

                @Override
                public void skipToPrevious() {
                    doPlaythrough(false, true);
                }

                @Override
                public void seekTo(long pos) {
                    MediaPlayerService.this.seekTo((int)pos);
                }
            });
        }
    }

    /**
     * Null whenever no noisy-audio receiver is registered; registerAudioNoisy and
     * unregisterAudioNoisy keep it that way so the receiver is never registered twice.
     */
    private BroadcastReceiver _audioNoisyReceiver = null;

    /**
     * Acts only on intents that carry a non-empty action and only after the notification helper
     * exists. A URI extra replaces the current item, while a snooze flag reschedules the saved
     * alarm; either way the action is then passed to the helper, which may start playback of the
     * new item.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "Intent is " + intent);

        if (intent != null) {
            String action = intent.getAction();

            if (!Utils.empty(action)) {
                if (_notificationHelper != null) {
                    Uri uri = (Uri)intent.getParcelableExtra("libsyn_playbackitem_uri");
                    // The new item is built with type 1, the type that sendNowPlayingBroadcast
                    // treats as a playable audio or video file.
                    if (!Utils.empty(uri)) {
                        // Someone is trying to play something.
                        _playbackItem = new PlaybackItem(1, uri,
                                intent.getLongExtra("libsyn_playbackitem_itemid", 0L),
                                true,
                                intent.getStringExtra("libsyn_playbackitem_show_title"),
                                intent.getStringExtra("libsyn_playbackitem_item_title"),
                                intent.getStringExtra("libsyn_playbackitem_item_imageurl"),
                                new ListDescriptor(0, intent.getLongExtra("libsyn_playbackitem_destid", 0L))
                        );
                        // The snooze flag is remembered so the notification shown by the next play
                        // can offer snooze.
                        _addSnooze = intent.getBooleanExtra("libsyn_playback_snooze",
                                                            false);
                        // Unset the playback item
                        intent.putExtra("libsyn_playbackitem_uri", (Parcelable)null);
                    }
                    else if (intent.getBooleanExtra("libsyn_snooze_invoked", false)) {
                        // The flag is reset on the intent object so the snooze branch runs once
                        // for it.
                        intent.putExtra("libsyn_snooze_invoked", false);
                        // Starts from the saved alarm settings and re-arms them, then shifts the
                        // time of day by 9 before scheduling again.
                        AlarmDetails details = new AlarmDetails();
                        details.readFromPrefs();
                        details.setAlarmActive(true);
                        // If this is not an un-attached alarm (alarm.timeOfDay != -1) then add snooze time.
                        if(details.getTimeOfDay() != -1L) {
                            details.setTimeOfDay(details.getTimeOfDay() + 9L);
                            LibsynAlarmManager alarmManager = new LibsynAlarmManager();
                            // The alarm is rescheduled and an ALARM broadcast is sent that only
                            // receivers holding the given permission will get.
                            alarmManager.setAlarm(this, details);
                            Intent setIntent = new Intent("tv.wizzard.android.podcastapp.ALARM");
                            this.sendBroadcast(setIntent, "example.podcaster.android.PRIVATE");
                        }
                    }

                    // The action is handled after the item or alarm has been updated, so the
                    // helper acts on the new state.
                    _notificationHelper.handleAction(action);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public PlaybackItem getPlaybackItem() {
        return _playbackItem;
    }

    /**
     * Milliseconds are turned into whole seconds by integer division, e.g. 90500 ms gives 90; with
     * no player the result is 0.
     */
    public int getProgress() {
        return _player != null ? _player.getCurrentPosition() / 1000 : 0;
    }

    /**
     * Same rule as getProgress: whole seconds, or 0 when no player exists.
     */
    public int getDuration() {
        return _player != null ? _player.getDuration() / 1000 : 0;
    }

    /**
     * Takes seconds and seeks in milliseconds, e.g. 75 becomes 75000. Stopped or preparing players
     * are left alone. When playing, the state turns PREPARING until the seek-complete listener
     * restores PLAYING; a paused player stays PAUSED.
     */
    public void seekTo(int progress) {
        if (isPlaying() || isPaused()) {
            if (isPlaying()) {
                _state = PREPARING;
            }

            _player.seekTo(progress * 1000);
        }
    }

    public static boolean getRepeatOn() {
        return Utils.readBooleanPreference("LibsynPlaybackRepeat");
    }

    public static void setRepeat(boolean isChecked) {
        Utils.saveBooleanPreference(isChecked, "LibsynPlaybackRepeat");
    }

    public static void setSpeed(MediaSpeed speed) {
        Utils.saveIntPreference(speed.getValue(), "LibsynPlaybackSpeed");
    }

    /**
     * A speed that was never saved reads as 1, which MediaSpeed maps to normal speed.
     */
    public static MediaSpeed getSpeed() {
        int value = Utils.readIntPreference("LibsynPlaybackSpeed", 1);
        return new MediaSpeed(value);
    }

    /**
     * Asks the current item for its neighbour in the given direction; a found item is played and
     * its associated id broadcast, otherwise the current item is jumped to its end (forward) or
     * its start.
     */
    public void doPlaythrough(boolean forward, boolean onlyPlaythroughAudio) {
        if(_playbackItem != null) {
            PlaybackItem nextItem = _playbackItem.getNextPlaybackItem(forward, onlyPlaythroughAudio);
            if (nextItem != null) {
                play(nextItem);
                sendPlaythoughBroadcast(nextItem.getAssociatedItemId());
            }
            else if (forward) {
                seekTo(getDuration());
            } else {
                seekTo(0);
            }
        }
    }

    public int getSleepSetting() {
        return Utils.readIntPreference("LibsynSleepSetting");
    }

    /**
     * -1 signals that no timer is running, separate from a timer that has reached 0.
     */
    public int getSleepSecondsRemaining() {
        return _sleepTimer == null ? -1 : _sleepTimeLeft;
    }

    /**
     * Does nothing when the setting equals the stored one. Settings 1 to 6 set a fixed countdown,
     * e.g. 3 gives 15 * 60 = 900 seconds, 7 follows the end of the episode, and 0 cancels the
     * timer and returns without starting a new one.
     */
    public void setSleepSetting(int setting) {
        if (getSleepSetting() != setting) {
            // The field is updated first so the timer created below sees the new mode.
            _sleepSetting = setting;

            // Saved before the timer starts because each tick rereads the preference, and a tick
            // does not stop playback once the preference is back at 0.
            Utils.saveIntPreference(setting, "LibsynSleepSetting");

            switch(setting) {
                case 0:
                    // disabled, just cancel any existing sleep timer.
                    stopSleepTimer();
                    return;

                case 1:
                    _sleepTimeLeft = 5 * 60;
                    break;

                case 2:
                    _sleepTimeLeft = 10 * 60;
                    break;

                case 3:
                    _sleepTimeLeft = 15 * 60;
                    break;

                case 4:
                    _sleepTimeLeft = 30 * 60;
                    break;

                case 5:
                    _sleepTimeLeft = 45 * 60;
                    break;

                case 6:
                    _sleepTimeLeft = 60 * 60;
                    break;

                // For mode 7 the previous value is kept until the first tick replaces it with the
                // real remaining time.
                case 7:
                    // this will be set by the 1 second overall timer.
                    break;

                default:
                    stopSleepTimer();
                    break;
            }

            // Any running timer is stopped first so only one countdown ticks at a time.
            if (_sleepTimer != null) {
                stopSleepTimer();
            }

            _sleepTimer = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    // In mode 7 the remaining time is duration minus position in seconds, e.g.
                    // 1800 - 1790 = 10; a result of 0 or less is ignored, so the count is not
                    // reset while no player exists.
                    if (_sleepSetting == 7) {
                        int timeLeft = getDuration() - getProgress();
                        if (timeLeft > 0) {
                            _sleepTimeLeft = timeLeft;
                        }
                    } else if(_sleepTimeLeft > 0) {
                        _sleepTimeLeft--;
                    }

                    // At zero, playback is stopped, the preference returns to disabled and this
                    // timer ends itself, so it fires once.
                    if (_sleepTimeLeft <= 0) {
                        if (getSleepSetting() != 0) {
                            stop();

                            // reset the setting.
                            Utils.saveIntPreference(0, "LibsynSleepSetting");
                            stopSleepTimer();
                        }
                    }
                }
            });

            // The countdown treats each update as one second.
            _sleepTimer.startUpdates(1000);
        }
    }

    private void stopSleepTimer() {
        if (_sleepTimer != null) {
            _sleepTimer.stopUpdates();
            _sleepTimer = null;
        }
    }

    /**
     * Clears only if the given view is still the active one, so a view being torn down cannot
     * detach a newer view that replaced it.
     */
    public void clearSurfaceView(SurfaceView surfaceViewToClear) {
        if (_surfaceView == surfaceViewToClear) {
            setSurfaceView(null);
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        // A view whose surface exists but is not valid is stored as null, so the player is never
        // pointed at an invalid surface.
        _surfaceView = surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null && !surfaceView.getHolder().getSurface().isValid() ? null : surfaceView;

        if (_player != null) {
            if (_surfaceView == null) {
                _player.setDisplay(null);
            } else {
                // A view set while stopped or paused is only stored; play reapplies it to the new
                // player it creates.
                if (isPlaying() || isPreparing()) {
                    _player.setDisplay(_surfaceView.getHolder());
                    setVideoSize();
                }
            }
        }
    }

    /**
     * Fits the video inside the parent while keeping its aspect ratio. Example: a 1920x1080 video
     * (ratio 1.78) in a 1080x1920 parent (0.56) is wider, so width 1080 and height 1080 / 1.78 =
     * 607.
     */
    private void setVideoSize() {
        if (_surfaceView != null && _player != null) {
            View parent = (View)_surfaceView.getParent();
            if (parent != null) {
                int videoWidth = _player.getVideoWidth();
                int videoHeight = _player.getVideoHeight();
                // For audio the player reports 0x0, so the ratio is NaN; the comparison below is
                // then false and the else branch sets width 0 and the parent's height.
                float videoProportion = (float)videoWidth / (float)videoHeight;

                int screenWidth = parent.getWidth();
                int screenHeight = parent.getHeight();

                float screenProportion = (float)screenWidth / (float)screenHeight;

                ViewGroup.LayoutParams lp = _surfaceView.getLayoutParams();

                int prevHeight = lp.height;
                int prevWidth = lp.width;

                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int)((float)screenWidth / videoProportion);
                } else {
                    lp.width = (int)((float)screenHeight * videoProportion);
                    lp.height = screenHeight;
                }

                // Layout parameters are applied only when a size changed, so repeated calls do not
                // trigger needless layout passes.
                if (prevHeight != lp.height ||
                        prevWidth != lp.width) {
                    _surfaceView.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // true suggest accepting a rebind
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        // bind again
        onBind(intent);
    }

    /**
     * Clients obtain the running service through this binder and call its public methods directly.
     */
    public class MediaBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Pausing keeps the player and its locks. Stopping releases the player, wifi lock and audio
     * focus and drops the noisy-audio receiver. Both paths show the play button and tell the item
     * that playback stopped.
     */
    private void stopOrPause(boolean pause) {
        // A pause request while no player exists falls through to the full stop path.
        if(pause && _player != null) {
            _state = PAUSED;
            _player.pause();
        } else {
            _state = STOPPED;

            if(_player != null) {
                _player.release();
                _player = null;
            }

            clearPlayerLocks();
            unregisterAudioNoisy();
            ((AudioManager) getSystemService(Service.AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        if (_notificationHelper != null) {
            _notificationHelper.updatePlaybackNotification(ACTION_PLAY, _playbackItem, false);
        }

        if(_playbackItem != null) {
            _playbackItem.playbackStopped();
        }

        // After stopping or pausing a self-started service, a check is scheduled 1000 * 60 * 15 =
        // 900000 ms (15 minutes) later to remove the notification and stop the service.
        if(_startedSelf) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the delay ends because playback may have resumed in the
                    // meantime; clearing the flag keeps overlapping delayed checks from acting
                    // twice.
                    if(_startedSelf && !isPlaying()) {
                        _startedSelf = false;
                        if (_notificationHelper != null) {
                            _notificationHelper.removeNotification();
                        }
                        MediaPlayerService.this.stopSelf();
                    }
                }
            }, 1000 * 60 * 15);
        }
    }

    public void pause() {
        stopOrPause(true);
    }

    public void stop() {
        stopOrPause(false);
    }

    /**
     * These item checks use equals, while play compares items by reference when deciding whether
     * to resume.
     */
    public boolean isPlaying(PlaybackItem item) {
        return isPlaying() && _playbackItem.equals(item);
    }

    public boolean isPlayingOrPaused(PlaybackItem item) {
        return (isPlaying() || isPaused()) && _playbackItem.equals(item);
    }

    public boolean isPreparing(PlaybackItem item) {
        return isPreparing() && _playbackItem.equals(item);
    }

    public boolean isPlaying() {
        return _state == PLAYING;
    }

    public boolean isPaused() {
        return _state == PAUSED;
    }

    public boolean isPreparing() {
        return _state == PREPARING;
    }

    /**
     * -1 tells onPrepared that there is no caller-supplied start position.
     */
    public void play(PlaybackItem item) {
        play(item, -1);
    }

    /**
     * Three outcomes: a remote item while offline only sends an Offline message; the same paused
     * item resumes on its existing player; anything else builds a new player. Calling it for the
     * item that is already playing does nothing.
     */
    public void play(PlaybackItem item, int startPos) {
        if (!Utils.isNetworkAvailable(this) &&
            item != null &&
            !item.isLocalFile()) {

            Bundle extras = new Bundle();
            final String systemMessageTitle = "Offline";
            final String systemMessageText = "Unable to play.  Device is Offline";
            extras.putString("title", systemMessageTitle);
            extras.putString("message", systemMessageText);

            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", extras);
        }
        else if (!isPlaying() || _playbackItem != item) {
            // Resuming reuses the paused player, so no new audio focus request, data source or
            // prepare is needed.
            if (isPaused() && _playbackItem == item) {
                _state = PLAYING;
                _player.start();
                _playbackItem.playbackStarted(this);
                _notificationHelper.updatePlaybackNotification(ACTION_STOP, _playbackItem, _addSnooze);
            }
            else {
                // Stored before stop so onPrepared of the new player can use it.
                _startPositionOverride = startPos;

                // The old player is released first so at most one MediaPlayer exists.
                if (isPlaying() || isPreparing() || isPaused()) {
                    stop();
                }

                try {
                    // If focus is denied nothing else happens and the state stays as stop left it.
                    if (requestAudioFocus()) {
                        _playbackItem = item;

                        _player = new MediaPlayer();
                        setPlayerLocks();

                        registerAudioNoisy();

                        if (_surfaceView != null) {
                            try {
                                setSurfaceView(_surfaceView);
                            } catch (Exception ignore) {
                            }
                        }

                        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        _player.setOnPreparedListener(this);
                        _player.setOnErrorListener(this);

                        Uri uri = _playbackItem.getUri();

                        // Local files are passed as a file descriptor; the stream can be closed
                        // once setDataSource returns.
                        if (_playbackItem.isLocalFile()) {
                            File localFile = new File(uri.getPath());
                            FileInputStream fis = new FileInputStream(localFile);
                            try {
                                _player.setDataSource(fis.getFD());
                            } finally {
                                fis.close();
                            }
                        } else {
                            _player.setDataSource(this, uri);
                        }
                        // Preparation runs asynchronously; onPrepared or onError reports the
                        // outcome later.
                        _player.prepareAsync();

                        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // On completion the player is stopped first, then at most one
                                // follow-up runs: an end-of-episode sleep setting is cleared,
                                // repeat restarts the same item from 0, or continuous playback
                                // moves in the direction given by the top-to-bottom preference.
                                stop();

                                // if sleep has end of episode ending, set to disabled.
                                if (getSleepSetting() == 7) {
                                    Utils.saveIntPreference(0, "LibsynSleepSetting");
                                    stopSleepTimer();
                                } else if (getRepeatOn()) {
                                    play(_playbackItem, 0);
                                } else if (Utils.readBooleanPreference("libsynContinuousPlayback")) {
                                    doPlaythrough(Utils.readBooleanPreference("libsynPlayTopToBottom"), false);
                                }
                            }
                        });

                        _player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                // Only a seek made while playing (state PREPARING) turns back into
                                // PLAYING; a seek while paused stays paused.
                                if (_state == PREPARING) {
                                    _state = PLAYING;
                                }
                            }
                        });

                        // Starting the service keeps it alive after clients unbind and arms the
                        // delayed shutdown in stopOrPause.
                        startSelf();

                        _state = PREPARING;
                        _notificationHelper.updatePlaybackNotification(ACTION_STOP, _playbackItem, _addSnooze);
                        _addSnooze = false;

                        // Audio items get a playback notification; for video it is removed.
                        if(_notificationHelper != null) {
                            if (_playbackItem != null &&
                                _playbackItem.isAudio()) {
                                _notificationHelper.showNotification();
                            }
                            else {
                                // not audio, so just remove it.
                                _notificationHelper.removeNotification();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while setting up the player is reported through onError with
                    // codes 0 and 0, which also stops playback.
                    onError(null, 0, 0);
                }
            }
        }
    }

    /**
     * The partial wake lock is handed to the player, while a full Wi-Fi lock is taken only for
     * streamed items.
     */
    private void setPlayerLocks() {
        _player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        if (!_playbackItem.isLocalFile()) {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
            _wifiLock.acquire();
        }
    }

    /**
     * Only the Wi-Fi lock is released here; the wake mode belongs to the player and goes with it.
     */
    private void clearPlayerLocks() {
        if (_wifiLock != null) {
            _wifiLock.release();
            _wifiLock = null;
        }
    }

    /**
     * Marks PLAYING and announces the file class before starting. The start position is chosen
     * from the override and the duration in seconds, and seekTo is called while the state is
     * PLAYING, so it drops to PREPARING until the seek finishes.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _state = PLAYING;

        sendNowPlayingBroadcast();

        int duration = mediaPlayer.getDuration() / 1000;

        int startPos = _playbackItem.getStartPos(_startPositionOverride, duration);
        _startPositionOverride = -1;

        // A start position of 0 or less means playback starts from the beginning without a seek.
        if (startPos > 0) {
            seekTo(startPos);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only works, and only allowed on 23 or above.
            _player.setPlaybackParams(_player.getPlaybackParams().setSpeed(getSpeed().getSpeedRate()));
        }

        mediaPlayer.start();
        _playbackItem.playbackStarted(this);

        setVideoSize();
    }

    /**
     * Reapplies the saved speed to a live player, e.g. after MediaSpeed.toggle and setSpeed;
     * without a player the new speed takes effect at the next onPrepared.
     */
    public void updateSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only works, and only allowed on 23 or above.
            if (_player != null) {
                _player.setPlaybackParams(_player.getPlaybackParams().setSpeed(getSpeed().getSpeedRate()));
            }
        }
    }

    /**
     * The notification helper is created here because onStartCommand ignores intents until it
     * exists; the skip receiver requires the sender to hold the given permission.
     */
    @Override public void onCreate() {
        super.onCreate();

        initNotificationHelper();

        _sleepSetting = getSleepSetting();

        IntentFilter skipChangedFilter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");

        registerReceiver(_onSkipChanged, skipChangedFilter, "example.podcaster.android.PRIVATE", null);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Stopping here also releases the player, its locks, audio focus and the noisy-audio
        // receiver. removeNowPlaying then broadcasts the "none" file class.
        unregisterReceiver(_onSkipChanged);
        stop();

        if (_notificationHelper != null) {
            _notificationHelper.removeNotification();
        }

        stopSleepTimer();
        removeNowPlaying();
    }

    /**
     * Stops playback and posts a message such as: Error playing "Title" [ERR1 -1004]. Returning
     * true tells MediaPlayer the error was handled, so its completion listener is not called. play
     * passes a null player here when setup fails.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();

        Bundle extras = new Bundle();
        final String systemMessageTitle = "Playback Error";
        final String unknownText = "Unknown";
        // The item text is read after stop, which keeps _playbackItem, so the message still names
        // the failed item.
        final String playBackErrorText = "Error playing \"" + (_playbackItem != null ? _playbackItem.getText() : unknownText) + "\" [ERR" + what + " " + extra + "]";
        extras.putString("title", systemMessageTitle);
        extras.putString("message", playBackErrorText);

        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", extras);

        return true;
    }

    private void startSelf() {
        Intent startService = new Intent(this, MediaPlayerService.class);
        startService(startService);
        _startedSelf = true;
    }

    /**
     * Only a granted request counts; a delayed or failed request returns false and play does
     * nothing.
     */
    private boolean requestAudioFocus() {
        AudioManager audiomanager = (AudioManager) getSystemService (Service.AUDIO_SERVICE);
        int result = audiomanager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Exceptions are caught and ignored, so a focus change that arrives while no player exists is
     * dropped quietly.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    _player.setVolume(0.5f, 0.5f);
                    _resumeOnFocusGain = false;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time: pause if playing, otherwise stop
                    if (!Utils.empty(_player) && _player.isPlaying()) {
                        pause();
                        _resumeOnFocusGain = true;
                    }
                    else {
                        stop();
                        _resumeOnFocusGain = false;
                    }

                    Log.i(TAG, "Audio focus lost");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause first,
                    // and stop if still paused after 30 seconds.
                    if (!Utils.empty(_player) && _player.isPlaying()) {
                        pause();
                        _resumeOnFocusGain = true;

                        Handler handler = new Handler();
                        // The delayed check stops only if nothing resumed playback within the
                        // 30000 ms.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // If the player is still paused after 30 seconds, stop the player
                                if (isPaused()) {
                                    stop();
                                    _resumeOnFocusGain = false;
                                }
                            }
                        }, 30000);
                    }
                    else {
                        stop();
                        _resumeOnFocusGain = false;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Your app has been granted audio focus again
                    // Raise volume to normal, restart playback if necessary
                    if (_player != null) {
                        _player.setVolume(1.0f, 1.0f);
                    }

                    // Resuming goes through play, which restarts the paused player when the same
                    // item is still current.
                    if (_resumeOnFocusGain &&
                            _playbackItem != null) {
                        play(_playbackItem);
                    }

                    Log.i(TAG, "Audio focus gained");
                    break;
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * The system sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to switch to the
     * device speaker, and playback is stopped when it arrives. The null check keeps a single
     * registration across repeated play calls.
     */
    private void registerAudioNoisy() {
        if (_audioNoisyReceiver == null) {
            _audioNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        stop();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(_audioNoisyReceiver, intentFilter);
        }
    }

    private void unregisterAudioNoisy() {
        if(_audioNoisyReceiver != null) {
            unregisterReceiver(_audioNoisyReceiver);
            _audioNoisyReceiver = null;
        }
    }

    /**
     * Ids of 0 or less are not broadcast.
     */
    private void sendPlaythoughBroadcast(long playthroughItemId) {
        if (playthroughItemId > 0) {
            Bundle extras = new Bundle();
            extras.putLong("playthroughItemId", playthroughItemId);
            LibsynBroadcast notificationBroadcast = new LibsynBroadcast(LibsynApp.getContext());
            notificationBroadcast.sendBroadcast("tv.wizzard.podcastapp.PLAYTHROUGH", extras);
        }
    }

    /**
     * The item is cleared first so the broadcast reports "none".
     */
    private void removeNowPlaying() {
        _playbackItem = null;
        sendNowPlayingBroadcast();
    }

    /**
     * Items of type 1 report "audio" or "video"; any other item, or none, reports "none". The
     * value is saved as a preference and sent in the broadcast.
     */
    private void sendNowPlayingBroadcast() {
        String fileClass = "none";
        Bundle extras = new Bundle();

        if (_playbackItem != null &&
            _playbackItem.getType() == 1) {
            fileClass = _playbackItem.isAudio() ? "audio" : "video";
        }

        Utils.saveStringPreference(fileClass, "nowPlayingFileClass");
        extras.putString("fileClass", fileClass);
        LibsynBroadcast notificationBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        notificationBroadcast.sendBroadcast("tv.wizzard.podcastapp.NOW_PLAYING", extras);
    }

    /**
     * Speed index from 0 to 3, stored in preferences as that integer; toggle cycles 0, 1, 2, 3 and
     * back to 0.
     */
    public static class MediaSpeed {
        private int _value;

        MediaSpeed(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public void toggle() {
            _value++;

            if (_value > 3) {
                _value = 0;
            }
        }

        /**
         * An index outside 0 to 3 gives an empty label.
         */
        public String getSpeedText() {
            String rc = "";

            switch (_value) {
                case 0: {
                    rc = "Speed 0.5x";
                    break;
                }

                case 1: {
                    rc = "Speed 1x";
                    break;
                }

                case 2: {
                    rc = "Speed 1.5x";
                    break;
                }

                case 3: {
                    rc = "Speed 2x";
                    break;
                }
            }

            return rc;
        }

        /**
         * Maps the index to a playback rate, e.g. 2 gives 1.5; an index outside 0 to 3 falls back
         * to 1.0.
         */
        public float getSpeedRate() {
            float rc = 1.f;

            switch (_value) {
                case 0: {
                    rc = 0.5f;
                    break;
                }

                case 1: {
                    rc = 1.f;
                    break;
                }

                case 2: {
                    rc = 1.5f;
                    break;
                }

                case 3: {
                    rc = 2.f;
                    break;
                }
            }

            return rc;
        }
    }
}
