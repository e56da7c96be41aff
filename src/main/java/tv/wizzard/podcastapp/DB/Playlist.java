/*
 * Holds one playlist row: its name, filter settings, list position and the summary values shown
 * for it. Unlike Item, none of its setters call ch, so it marks no changed columns, and the fields
 * are written by whoever saves the playlist. setDisplayOrder overrides the base class: it writes
 * list_order straight to the playlists table instead of display_orders.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * A playlist: the episodes that pass its filters. Count, duration and the next episode are
 * computed by PlaylistManager.
 */
public class Playlist extends BaseDBElem {
    long mId;
    String mName = "";
    long mTimeStamp;
    /**
     * Cutoff in epoch milliseconds; 0 means no date limit, as PlaylistEditActivity reads it.
     */
    long mIncludeNewerThan;
    boolean mIncludeAudio;
    boolean mIncludeVideo;
    boolean mIncludePlayed;
    boolean mIncludePremium;
    boolean mIncludeStarredOnly;
    boolean mIncludeDownloadedOnly;
    String mFilterTerm = "";
    long mListOrder;
    int mPlaylistCount;
    long mPlaylistDuration;
    String mNextShowTitle = "";
    String mNextEpisodeTitle = "";
    String mNextShowUrl = "";

    /** 0 until stored. */
    public long getId() { return mId; }
    @Override
    public long getLibsynId() { return mId; }
    public String getName() { return mName; }
    /**
     * Null becomes "", as in the other string setters.
     */
    public void setName(String name) { mName = nn(name); }
    /**
     * Needs a non-null Date; a null one throws NullPointerException.
     */
    public void setTimeStamp(Date timeStamp) { mTimeStamp = timeStamp.getTime(); }
    /**
     * A new Date on each call, so changing the returned object leaves the playlist unchanged.
     */
    public Date getIncludeNewerThan() { return new Date(mIncludeNewerThan); }
    /**
     * Needs a non-null Date; only its millisecond value is kept.
     */
    public void setIncludeNewerThan(Date date) { mIncludeNewerThan = date.getTime(); }
    public boolean isIncludeAudio() { return mIncludeAudio; }
    public void setIncludeAudio(boolean include) { mIncludeAudio = include; }
    public boolean isIncludeVideo() { return mIncludeVideo; }
    public void setIncludeVideo(boolean include) { mIncludeVideo = include; }
    public boolean isIncludePlayed() { return mIncludePlayed; }
    public void setIncludePlayed(boolean include) { mIncludePlayed = include; }
    public boolean isIncludePremium() { return mIncludePremium; }
    public void setIncludePremium(boolean include) { mIncludePremium = include; }
    public boolean getIncludeStarredOnly() { return mIncludeStarredOnly; }
    public void setIncludeStarredOnly(boolean only) { mIncludeStarredOnly = only; }
    public boolean getIncludeDownloadedOnly() { return mIncludeDownloadedOnly; }
    public void setIncludeDownloadedOnly(boolean only) { mIncludeDownloadedOnly = only; }
    public String getFilterTerm() { return mFilterTerm; }
    public void setFilterTerm(String term) { mFilterTerm = nn(term); }
    public void setListOrder(long order) { mListOrder = order; }
    public int getPlaylistCount() { return mPlaylistCount; }
    /** Seconds. */
    public long getPlaylistDuration() { return mPlaylistDuration; }
    public String getNextShowTitle() { return mNextShowTitle; }
    public String getNextEpisodeTitle() { return mNextEpisodeTitle; }
    public String getNextShowUrl() { return mNextShowUrl; }

    /** Playlists keep their order in the playlists table. */
    @Override
    public void setDisplayOrder(int order, LibsynListDescriptor desc) {
        // The field is updated too, so this object matches the row it writes; the descriptor is
        // not used.
        mListOrder = order;
        ContentValues cv = new ContentValues();
        cv.put("list_order", order);
        // Keyed by mId; for a playlist never stored (id 0), no row matches and only the field
        // changes.
        DB.get().getWritableDatabase().update("playlists", cv, "_id=?", new String[]{"" + mId});
    }
}
