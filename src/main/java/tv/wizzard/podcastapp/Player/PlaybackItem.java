/*
 * Wraps one playable entry for MediaPlayerService and links it back to its stored Item. An episode
 * can look up the next or previous playable row of the list it came from. While one plays, a
 * PeriodicHandler samples the player every second and writes the position to the Item every fifth
 * tick. playbackStopped relies on the service stored by playbackStarted, so the two are called in
 * that order.
 */
package tv.wizzard.podcastapp.Player;

import android.net.Uri;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

/**
 * What MediaPlayerService plays: type 1 an episode, type 2 a bonus (associated item id 0 for the
 * show's bonus). An episode's position is kept on its Item while it plays.
 */
public class PlaybackItem {
    /** Seconds from the end that count as finished. */
    private static final int END_MARGIN = 3;

    /**
     * 1 an episode, 2 a bonus; only type 1 saves positions or has neighbours.
     */
    private int mType;
    private Uri mUri;
    private long mAssociatedItemId;
    private boolean mIsAudio;
    private String mShowTitle;
    private String mText;
    private String mImageUrl;
    private ListDescriptor mListDescriptor;
    /**
     * Set by playbackStarted and read by playbackStopped.
     */
    private MediaPlayerService mService;
    private PeriodicHandler mSaver;
    /**
     * One-second ticks since the saver started; every fifth one triggers a save.
     */
    private int mTicks;
    /**
     * Last sampled progress and duration; mDuration 0 means nothing sampled yet and keeps save
     * from writing a position.
     */
    private int mPosition;
    private int mDuration;

    public PlaybackItem(int type, Uri uri, long associatedItemId, boolean isAudio, String showTitle, String itemTitle, String imageUrl, ListDescriptor listDescriptor) {
        mType = type;
        mUri = uri;
        mAssociatedItemId = associatedItemId;
        mIsAudio = isAudio;
        mShowTitle = showTitle;
        mText = itemTitle;
        mImageUrl = imageUrl;
        mListDescriptor = listDescriptor;
    }

    public int getType() { return mType; }
    public Uri getUri() { return mUri; }
    public void setUri(Uri uri) { mUri = uri; }
    public long getAssociatedItemId() { return mAssociatedItemId; }
    public boolean isAudio() { return mIsAudio; }
    public String getShowTitle() { return mShowTitle; }
    /** The episode (or bonus) title. */
    public String getText() { return mText; }
    public String getImageUrl() { return mImageUrl; }
    public ListDescriptor getListDescriptor() { return mListDescriptor; }

    public boolean isLocalFile() {
        return mUri != null && "file".equals(mUri.getScheme());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackItem)) return false;
        PlaybackItem p = (PlaybackItem) o;
        // The URI decides only when the associated id is 0, telling one show's bonus from another;
        // hashCode leaves it out, which still gives equal objects equal hashes.
        return p.mType == mType && p.mAssociatedItemId == mAssociatedItemId
                && (mAssociatedItemId != 0 || (mUri == null ? p.mUri == null : mUri.equals(p.mUri)));
    }

    @Override
    public int hashCode() {
        return 31 * (int) (mAssociatedItemId ^ (mAssociatedItemId >>> 32)) + mType;
    }

    /** The neighbouring playable episode of the list, or null at either end. */
    public PlaybackItem getNextPlaybackItem(boolean forward, boolean onlyAudio) {
        if (mType != 1 || mListDescriptor == null) return null;
        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(mListDescriptor);
        try {
            // pos stays -1 when the current episode is not in the list, and then no neighbour is
            // returned.
            int pos = -1;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                if (c.getItem().getItemId() == mAssociatedItemId) {
                    pos = c.getPosition();
                    break;
                }
            }
            // The step happens before moveToPosition, which fails past either end and ends the
            // loop with null.
            while (pos >= 0 && c.moveToPosition(pos += forward ? 1 : -1)) {
                Item item = c.getItem();
                boolean audio = item.getFileClass().equals("audio");
                // Audio always qualifies, video only when onlyAudio is false, and locked episodes
                // are passed over.
                if ((audio || !onlyAudio && item.getFileClass().equals("video")) && !item.locked()) {
                    Show show = ShowManager.get().getShow(item.getDestId());
                    return new PlaybackItem(1, item.getPlaybackUri(), item.getItemId(), audio,
                            show != null ? show.getTitle() : "", item.getTitle(), item.getThumb(), mListDescriptor);
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    /** Seconds to start at: the override unless -1, else the saved position (0 once at the end). */
    public int getStartPos(int override, int durationSec) {
        if (override != -1) return override;
        Item item = getItem();
        int pos = item != null ? item.getLastPlayed() : 0;
        // With a 600 s duration and a saved 598, 598 >= 597 so play restarts at 0, while a saved
        // 500 resumes at 500; an unknown duration (0) resumes at the saved position.
        return durationSec > 0 && pos >= durationSec - END_MARGIN ? 0 : pos;
    }

    /** Marks the episode playing and saves its position every 5 seconds while it plays. */
    public void playbackStarted(final MediaPlayerService service) {
        if (mType != 1) return;
        mService = service;
        // A restart stops any earlier saver so two timers do not run at once.
        if (mSaver != null) mSaver.stopUpdates();
        mSaver = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                if (service.isPlaying()) {
                    mPosition = service.getProgress();
                    mDuration = service.getDuration();
                }
                // Saves every fifth tick without a broadcast; the sample above is taken only while
                // playing, so a paused player keeps its last values.
                if (++mTicks % 5 == 0) save(true, false);
            }
        });
        mSaver.startUpdates(1000);
        // Clearing the duration keeps this first save from writing a position left from an earlier
        // run; it only marks the episode playing and announces it.
        mDuration = 0;
        save(true, true);
    }

    /** Saves the position, clears playing and marks the episode played when it got to the end. */
    public void playbackStopped() {
        // Does nothing unless playbackStarted ran since the last stop.
        if (mType != 1 || mSaver == null) return;
        mSaver.stopUpdates();
        mSaver = null;
        // A paused player still knows its position; a released one reports 0, so the last tick counts.
        if (mService.getDuration() > 0) {
            mPosition = mService.getProgress();
            mDuration = mService.getDuration();
        }
        // Saving with playing false clears the flag and, when the position is within END_MARGIN of
        // the end, marks the episode played.
        save(false, true);
    }

    private Item getItem() {
        // Ids 0 and -1 give no Item, so saves are skipped for them.
        return mAssociatedItemId > 0 || mAssociatedItemId < -1 ? ItemManager.get().getItem(mAssociatedItemId) : null;
    }

    private void save(boolean playing, boolean announce) {
        Item item = getItem();
        if (item == null) return;
        if (mDuration > 0) {
            item.setLastPlayed(mPosition);
            if (!playing && mPosition >= mDuration - END_MARGIN) item.setPlayed(true);
        }
        item.setPlaying(playing);
        ItemManager.get().updateItem(item);
        if (announce) {
            Bundle extras = new Bundle();
            extras.putLong("itemId", mAssociatedItemId);
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", extras);
        }
    }
}
