/*
 * Keeps the playlists table and, per playlist, stored figures: how many episodes match its
 * filters, their total duration, and the titles and image of the first match, the next episode.
 * The figures come from running the playlist as a ListDescriptor through ItemManager and saving
 * them with PlaylistDatabase.saveStats. updatePlaylist recomputes only the playlist it saved.
 * determineAllPlaylists walks all playlists and broadcasts only when a save reports a change,
 * while deletePlaylist always broadcasts.
 */
package tv.wizzard.podcastapp.Managers;

import android.database.sqlite.SQLiteDatabase;

import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/** The playlists and their computed count, duration and next episode. */
public class PlaylistManager {
    /**
     * Created lazily by get(), which is synchronized so concurrent first calls share one instance.
     */
    private static PlaylistManager sPlaylistManager;

    public static synchronized PlaylistManager get() {
        if (sPlaylistManager == null) sPlaylistManager = new PlaylistManager();
        return sPlaylistManager;
    }

    /** In list order. */
    public PlaylistDatabase.PlaylistCursor queryPlayists() {
        // Sorting by _id after list_order gives playlists with equal order a stable order; the
        // caller closes the cursor.
        return new PlaylistDatabase.PlaylistCursor(DB.get().getReadableDatabase()
                .query("playlists", null, null, null, null, null, "list_order, _id"));
    }

    /** Null when not stored. */
    public Playlist getPlaylist(long id) {
        PlaylistDatabase.PlaylistCursor c = new PlaylistDatabase.PlaylistCursor(DB.get().getReadableDatabase()
                .query("playlists", null, "_id=?", new String[]{"" + id}, null, null, null));
        Playlist p = c.moveToFirst() ? c.getPlaylist() : null;
        c.close();
        return p;
    }

    /** Inserts (id 0) or rewrites the playlist and computes its episodes' figures. */
    public void updatePlaylist(Playlist playlist) {
        SQLiteDatabase db = DB.get().getWritableDatabase();
        PlaylistDatabase.save(db, playlist);
        // Runs after the save so the figures are written for the stored row; unlike
        // deletePlaylist, nothing is broadcast here.
        determine(db, playlist);
    }

    public void deletePlaylist(Playlist playlist) {
        SQLiteDatabase db = DB.get().getWritableDatabase();
        db.delete("playlists", "_id=?", new String[]{"" + playlist.getId()});
        // Display orders are keyed by the descriptor's list key, so descriptor() must build the
        // same key the playlist's list uses or its order rows stay behind.
        db.delete("display_orders", "list_key=?", new String[]{descriptor(playlist).getListKey()});
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
    }

    /** Recomputes every playlist; broadcasts DB_PLAYLIST_UPDATED only when a figure changed. */
    public void determineAllPlaylists() {
        SQLiteDatabase db = DB.get().getWritableDatabase();
        PlaylistDatabase.PlaylistCursor c = queryPlayists();
        boolean changed = false;
        while (c.moveToNext()) {
            // |= rather than || so determine still runs for every remaining playlist after one has
            // reported a change.
            changed |= determine(db, c.getPlaylist());
        }
        c.close();
        if (changed) {
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        }
    }

    /** The episode list of a playlist, as its row opens it. */
    static ListDescriptor descriptor(Playlist p) {
        // The list type is the playlist id plus 1000, so playlist 5 opens list type 1005; the cast
        // keeps only the low 32 bits of the id.
        ListDescriptor d = new ListDescriptor((int) p.getId() + 1000, 0);
        d.setIsStar(p.getIncludeStarredOnly());
        d.setIsDownload(p.getIncludeDownloadedOnly());
        d.setIncludeNewerThan(p.getIncludeNewerThan().getTime());
        d.setSearchText(p.getFilterTerm());
        d.setIsPlayed(p.isIncludePlayed());
        d.setIncludeVideo(p.isIncludeVideo());
        d.setIncludeAudio(p.isIncludeAudio());
        d.setIncludePremium(p.isIncludePremium());
        return d;
    }

    private boolean determine(SQLiteDatabase db, Playlist p) {
        // The first row is taken as the next episode; with no rows, count and duration stay 0 and
        // the three strings stay empty.
        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(descriptor(p));
        long duration = 0;
        String showTitle = "", episodeTitle = "", showUrl = "";
        if (c.moveToFirst()) {
            Item next = c.getItem();
            episodeTitle = next.getTitle();
            // The episode thumbnail is the image unless the show is stored with a non-empty url,
            // which replaces it.
            showUrl = next.getThumb();
            Show show = ShowManager.get().getShow(next.getDestId());
            if (show != null) {
                showTitle = show.getTitle();
                if (show.getUrl().length() > 0) showUrl = show.getUrl();
            }
            do {
                // Sums the duration column of every row, starting with the first episode already
                // read.
                duration += c.getInt(c.getColumnIndex("duration"));
            } while (c.moveToNext());
        }
        int count = c.getCount();
        c.close();
        // Returns saveStats' result, which determineAllPlaylists uses to decide whether to
        // broadcast.
        return PlaylistDatabase.saveStats(db, p, count, duration, showTitle, episodeTitle, showUrl);
    }
}
