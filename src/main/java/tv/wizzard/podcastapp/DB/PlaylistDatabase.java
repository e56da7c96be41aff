/*
 * Maps a Playlist to and from a row of the playlists table. save writes the user-set filter
 * settings and list order, and on first insert gives the playlist a row id and, when it has no
 * order, a place at the end of the list. saveStats writes the computed count, duration and
 * next-episode columns separately, and skips the write when nothing changed. PlaylistCursor reads
 * both groups of columns back into a new Playlist.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/** Row mapping of the playlists table. */
public class PlaylistDatabase {

    /**
     * Inserts a new playlist (id 0; it gets its id and, without one, the last list order) or
     * rewrites a stored one.
     */
    public static void save(SQLiteDatabase db, Playlist p) {
        // Only a new playlist without a positive order gets one: one past the current maximum.
        // With orders 1, 2 and 5 stored it gets 6, and on an empty table IFNULL turns MAX's NULL
        // into 0, giving 1.
        if (p.mId == 0 && p.mListOrder <= 0) {
            p.mListOrder = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(list_order), 0) + 1 FROM playlists", null);
        }
        // The stats columns (count, duration, next titles and URL) are left out, so this save
        // never overwrites what saveStats stored.
        ContentValues cv = new ContentValues();
        cv.put("name", p.mName);
        cv.put("time_stamp", p.mTimeStamp);
        cv.put("newer_than", p.mIncludeNewerThan);
        cv.put("inc_audio", p.mIncludeAudio);
        cv.put("inc_video", p.mIncludeVideo);
        cv.put("inc_played", p.mIncludePlayed);
        cv.put("inc_premium", p.mIncludePremium);
        cv.put("starred_only", p.mIncludeStarredOnly);
        cv.put("downloaded_only", p.mIncludeDownloadedOnly);
        cv.put("filter_term", p.mFilterTerm);
        cv.put("list_order", p.mListOrder);
        // Id 0 marks an unsaved playlist. The id returned by insert is stored back on the object,
        // so a later save updates that row instead of inserting again.
        if (p.mId == 0) {
            p.mId = db.insert("playlists", null, cv);
        } else {
            db.update("playlists", cv, "_id=?", new String[]{"" + p.mId});
        }
    }

    /** Stores the computed fields; returns whether any of them changed. */
    public static boolean saveStats(SQLiteDatabase db, Playlist p, int count, long duration, String showTitle, String episodeTitle, String showUrl) {
        // Compares the new values with those already on the object. The three string comparisons
        // call equals on the arguments, so showTitle, episodeTitle and showUrl must not be null.
        if (count == p.mPlaylistCount && duration == p.mPlaylistDuration && showTitle.equals(p.mNextShowTitle)
                && episodeTitle.equals(p.mNextEpisodeTitle) && showUrl.equals(p.mNextShowUrl)) {
            return false;
        }
        // The object is updated before the row, so both hold the same values once the update runs.
        p.mPlaylistCount = count;
        p.mPlaylistDuration = duration;
        p.mNextShowTitle = showTitle;
        p.mNextEpisodeTitle = episodeTitle;
        p.mNextShowUrl = showUrl;
        ContentValues cv = new ContentValues();
        cv.put("count", count);
        cv.put("duration", duration);
        cv.put("next_show_title", showTitle);
        cv.put("next_episode_title", episodeTitle);
        cv.put("next_show_url", showUrl);
        // Matches by id only, so the playlist must already have been saved; with id 0 no row
        // matches.
        db.update("playlists", cv, "_id=?", new String[]{"" + p.mId});
        return true;
    }

    public static class PlaylistCursor extends DB.Rows {
        public PlaylistCursor(Cursor c) {
            super(c);
        }

        public Playlist getPlaylist() {
            // Returns null when onRow reports no current row.
            if (!onRow()) return null;
            Playlist p = new Playlist();
            p.mId = l("_id");
            p.mName = s("name");
            p.mTimeStamp = l("time_stamp");
            p.mIncludeNewerThan = l("newer_than");
            p.mIncludeAudio = b("inc_audio");
            p.mIncludeVideo = b("inc_video");
            p.mIncludePlayed = b("inc_played");
            p.mIncludePremium = b("inc_premium");
            p.mIncludeStarredOnly = b("starred_only");
            p.mIncludeDownloadedOnly = b("downloaded_only");
            p.mFilterTerm = s("filter_term");
            p.mListOrder = l("list_order");
            // count is read as an int and duration as a long, the same types saveStats takes.
            p.mPlaylistCount = i("count");
            p.mPlaylistDuration = l("duration");
            p.mNextShowTitle = s("next_show_title");
            p.mNextEpisodeTitle = s("next_episode_title");
            p.mNextShowUrl = s("next_show_url");
            return p;
        }
    }
}
