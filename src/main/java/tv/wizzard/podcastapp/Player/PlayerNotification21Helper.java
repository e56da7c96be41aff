/*
 * Builds the media-style playback notification for Lollipop and later and ties it to a
 * MediaSession owned by this helper. handleAction turns action strings into transport-control
 * calls on a MediaController bound to that same session. The session callback then forwards those
 * calls to the PlayerNotificationCallbacks. When buildNotification is given an image URL it keeps
 * its builder, so that updateNotificationBitmap can rebuild the notification with the loaded
 * artwork and refresh the session metadata.
 */
package tv.wizzard.podcastapp.Player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayerNotification21Helper extends PlayerNotificationHelper {
    private static final String TAG = "PlayerNotification21Helper";
    /**
     * Non-null only between a buildNotification call that had an image URL and the next
     * updateNotificationBitmap call.
     */
    private Notification.Builder mNotificationBuilder;
    private MediaSession mSession;
    private MediaController mController;
    /**
     * The last text and title, kept so the session metadata can be rebuilt when artwork arrives.
     */
    private String mText;
    private String mTitle;

    public PlayerNotification21Helper(MediaPlayerService service, PlayerNotificationCallbacks callback) {
        super(service, callback);
        mSession = new MediaSession(mService.getApplicationContext(), "simple player session");
        // The controller uses this session's own token, so transport calls from handleAction come
        // back into the callback registered below.
        mController = new MediaController(mService.getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                Log.i(TAG, "onPause");
                // A pause request from the session is mapped to the player's stop callback.
                mCallback.stop();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.e("MediaPlayerService", "onPlay");
                mCallback.play();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.e("MediaPlayerService", "onSkipToNext");
                mCallback.skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                mCallback.skipToPrevious();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                mCallback.seekTo(pos);
            }

        });
        // Lets the session receive hardware media-button events and transport-control calls.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        // Lists pause, play, previous and next as supported actions; this state sets no playback
        // status or position.
        PlaybackState state = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_SKIP_TO_NEXT).build();
        mSession.setPlaybackState(state);
    }

    /**
     * action names the button to show: ACTION_PLAY gives a play button and ACTION_STOP gives a
     * pause button plus the seek buttons.
     */
    protected Notification buildNotification(PendingIntent pi, String action, long itemId, String title, String text, String imageUrl, boolean addSnooze) {
        mText = text;
        mTitle = title;
        Notification.MediaStyle style = new Notification.MediaStyle().setMediaSession(mSession.getSessionToken());

        Notification.Builder builder = new Notification.Builder(mService);
        builder.setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_icon_audio)
                .setContentTitle(title)
                .setStyle(style)
                .setContentText(text);

        // With the pause button showing the notification is ongoing and cannot be swiped away;
        // with the play button it can be dismissed.
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            builder.setOngoing(false);
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            builder.setOngoing(true);
        }

        Notification.Action nextAction = generateNextAction(action);
        Notification.Action prevAction = generatePrevAction(action);
        // Seek buttons exist only for ACTION_STOP. In that case compact-view indices 0, 1 and 2
        // pick back, play/pause and ahead in the order they were added; otherwise index 0 is the
        // single play/pause button.
        if ((nextAction != null) && (prevAction != null)) {
            builder.addAction(prevAction);
            builder.addAction(generateAction(action));
            builder.addAction(nextAction);
            style.setShowActionsInCompactView(0, 1, 2);
        } else {
            builder.addAction(generateAction(action));
            style.setShowActionsInCompactView(0);
        }
        // Snooze is added last, so it never falls within the compact-view indices chosen above.
        if (addSnooze)
            builder.addAction(generateSnoozeAction());

        // Any builder left from an earlier call is dropped here; it is kept again only when
        // artwork is to be loaded.
        mNotificationBuilder = null;
        if (!Utils.empty(imageUrl)) {
            mNotificationBuilder = builder;
            loadBitmap(imageUrl);
        }

        if (mText != null) {
            // The launcher icon stands in as large icon and session art until
            // updateNotificationBitmap receives a bitmap. The notification text becomes the
            // metadata title and the notification title becomes the album.
            Bitmap image = BitmapFactory.decodeResource(LibsynApp.getContext().getResources(), R.drawable.ic_launcher);
            builder.setLargeIcon(image);
            MediaMetadata md = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, mTitle)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, image)
                    .build();
            mSession.setMetadata(md);
        }
        return builder.build();
    }

    protected void notificationCancelled() {
    }

    protected void notificationShown() {
    }

    /**
     * Goes through the controller instead of calling mCallback directly, so these actions reach
     * the player by the same session-callback path as media buttons. Seek targets come from
     * current progress: progress 60000 with an ahead interval of 30000 sends seekTo(90000).
     * Unknown actions are ignored.
     */
    protected void handleAction(String action) {
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_NEXT)) {
            mController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PREV)) {
            mController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_SEEKAHEAD)) {
            mController.getTransportControls().seekTo(mService.getProgress() + SkipManager.get().getAheadInterval());
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_SEEKBACK)) {
            mController.getTransportControls().seekTo(mService.getProgress() - SkipManager.get().getBackInterval());
        }
    }

    /**
     * Returns a rebuilt notification only when a builder is pending and b is non-null, and null
     * otherwise. The pending builder is dropped in both cases, so a second bitmap for the same
     * notification is ignored.
     */
    protected Notification updateNotificationBitmap(Bitmap b) {
        Notification result = null;
        if (!Utils.empty(mNotificationBuilder)) {
            if (b != null) {
                mNotificationBuilder.setLargeIcon(b);
                result = mNotificationBuilder.build();
                if (mText != null) {
                    MediaMetadata md = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                            .putString(MediaMetadata.METADATA_KEY_ALBUM, mTitle)
                            .putBitmap(MediaMetadata.METADATA_KEY_ART, b)
                            .build();
                    mSession.setMetadata(md);
                }
            }
            mNotificationBuilder = null;
        }
        return result;
    }

    /**
     * Snooze reuses ACTION_STOP with a libsyn_snooze_invoked extra. Request code 2 keeps its
     * PendingIntent apart from the pause button's, because the two intents share action and
     * component and extras alone do not make PendingIntents distinct.
     */
    private Notification.Action generateSnoozeAction() {

        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_STOP);
        intent.putExtra("libsyn_snooze_invoked", true);
        PendingIntent snoozeIntent = PendingIntent.getService(LibsynApp.getContext(),
                2, intent, 0);

        return new Notification.Action.Builder(R.drawable.ic_alarm_snooze, "Snooze", snoozeIntent).build();
    }

    /**
     * ACTION_PLAY gets a Play button and ACTION_STOP a Pause button, each sending that same action
     * back to MediaPlayerService; any other action gets null.
     */
    private Notification.Action generateAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            return new Notification.Action.Builder(R.drawable.ic_media_play, "Play", pendingIntent).build();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            return new Notification.Action.Builder(R.drawable.ic_media_pause, "Pause", pendingIntent).build();
        } else {
            return null;
        }
    }

    /**
     * Labelled "Next", but it sends ACTION_SEEKAHEAD, so handleAction seeks ahead by the skip
     * interval instead of using ACTION_NEXT. It shares request code 1 with the other buttons and
     * stays distinct because its intent carries a different action.
     */
    private Notification.Action generateNextAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_SEEKAHEAD);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            return new Notification.Action.Builder(SkipManager.get().getAheadImageResource(), "Next", pendingIntent).build();
        } else {
            return null;
        }
    }

    /**
     * Mirrors generateNextAction: it sends ACTION_SEEKBACK with the back-skip icon and the label
     * "Previous", again only for ACTION_STOP.
     */
    private Notification.Action generatePrevAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_SEEKBACK);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            return new Notification.Action.Builder(SkipManager.get().getBackImageResource(), "Previous", pendingIntent).build();
        } else {
            return null;
        }
    }

}
