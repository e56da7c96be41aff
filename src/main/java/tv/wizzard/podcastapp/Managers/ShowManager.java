package tv.wizzard.podcastapp.Managers;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;

/** The stored shows: catalog shows seen, installed shows (My Shows) and custom RSS shows. */
public class ShowManager {
    private static ShowManager sShowManager;

    public static synchronized ShowManager get() {
        if (sShowManager == null) sShowManager = new ShowManager();
        return sShowManager;
    }

    /** Null when not stored. */
    public Show getShow(long destId) {
        ShowDatabase.ShowCursor c = new ShowDatabase.ShowCursor(DB.get().getReadableDatabase()
                .query("shows", null, "dest_id=?", new String[]{"" + destId}, null, null, null));
        Show show = c.moveToFirst() ? c.getShow() : null;
        c.close();
        return show;
    }

    public ShowDatabase.ShowCursor getShows() {
        return getShows(DB.get().getReadableDatabase());
    }

    public ShowDatabase.ShowCursor getShows(SQLiteDatabase db) {
        return new ShowDatabase.ShowCursor(db.query("shows", null, null, null, null, null, "title"));
    }

    /** Installed shows whose title contains search ("" for all), in install order. */
    public ShowDatabase.ShowCursor queryMyShows(String search) {
        // install_position of 0 or more marks an installed show. A null search acts as "". A % or
        // _ in search works as a LIKE wildcard.
        return new ShowDatabase.ShowCursor(DB.get().getReadableDatabase().query("shows", null,
                "install_position>=0 AND title LIKE ?", new String[]{"%" + (search == null ? "" : search) + "%"},
                null, null, "install_position"));
    }

    public void updateShow(Show show) {
        ShowDatabase.save(DB.get().getWritableDatabase(), show);
    }

    public void updateShow(SQLiteDatabase db, Show show) {
        ShowDatabase.save(db, show);
    }

    /** Deletes the show and its episodes. */
    public void deleteShow(long destId) {
        // Removes the show row first, then its episodes.
        DB.get().getWritableDatabase().delete("shows", "dest_id=?", new String[]{"" + destId});
        ItemManager.get().deleteItemsForShow(destId);
    }

    /** The install position after the last installed show. */
    public int nextInstallPosition() {
        // With no rows MAX is NULL, so this gives 0. With a highest position of 4 it gives 5.
        return (int) DatabaseUtils.longForQuery(DB.get().getReadableDatabase(),
                "SELECT IFNULL(MAX(install_position), -1) + 1 FROM shows", null);
    }
}
