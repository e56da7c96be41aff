package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;

/**
 * The app's one SQLite database. Ids are the rows' keys; display_orders keeps the user's order of
 * the elements of each reorderable list (key "type_destId").
 */
public class DB extends SQLiteOpenHelper {
    private static DB sDB;
    private static Context sContext;

    private DB(Context context) {
        super(context, "podcast.db", null, 1);
    }

    /** A new application object (a new process, or a new test) gets a new helper. */
    public static synchronized DB get() {
        if (sDB == null || sContext != LibsynApp.getContext()) {
            sContext = LibsynApp.getContext();
            sDB = new DB(sContext);
        }
        return sDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE application (_id INTEGER PRIMARY KEY, bg_url TEXT, title_image_url TEXT, has_alerts INTEGER, login_timeout INTEGER)");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, cat_id INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE shows (dest_id INTEGER PRIMARY KEY, show_id INTEGER, title TEXT, url TEXT, bg_url TEXT, bonus_url TEXT, bonus_file_class TEXT, description TEXT, item_count INTEGER, install_position INTEGER, has_alerts INTEGER, contact_email TEXT, contact_web TEXT, share_url TEXT, archives_state TEXT, is_authorized INTEGER, sns_arn TEXT, feed_url TEXT)");
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, dest_id INTEGER, title TEXT, file_class TEXT, media_url TEXT, downloaded TEXT, bonus_url TEXT, bonus_title TEXT, bonus_file_class TEXT, pdf TEXT, wallpaper TEXT, thumb TEXT, duration INTEGER, last_played INTEGER, is_new INTEGER, star INTEGER, played INTEGER, playing INTEGER, body TEXT, body_dirty TEXT, released INTEGER, comment_url TEXT, link TEXT, premium INTEGER)");
        db.execSQL("CREATE INDEX items_dest ON items (dest_id)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time_stamp INTEGER, newer_than INTEGER, inc_audio INTEGER, inc_video INTEGER, inc_played INTEGER, inc_premium INTEGER, starred_only INTEGER, downloaded_only INTEGER, filter_term TEXT, list_order INTEGER, count INTEGER, duration INTEGER, next_show_title TEXT, next_episode_title TEXT, next_show_url TEXT)");
        db.execSQL("CREATE TABLE display_orders (list_key TEXT, elem_id INTEGER, display_order INTEGER, PRIMARY KEY (list_key, elem_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the row when its key is not stored yet; otherwise writes only the columns whose
     * setters were called on the element, so writers of different fields (refresh, playback,
     * downloads, favourites) do not undo each other.
     */
    static void save(SQLiteDatabase db, String table, String key, ContentValues cv, BaseDBElem elem) {
        String[] id = {cv.getAsString(key)};
        if (DatabaseUtils.queryNumEntries(db, table, key + "=?", id) == 0) {
            db.insert(table, null, cv);
        } else {
            for (String k : new ArrayList<>(cv.keySet())) {
                if (!elem.mChanged.contains(k)) cv.remove(k);
            }
            if (cv.size() > 0) db.update(table, cv, key + "=?", id);
        }
        elem.mChanged.clear();
    }

    /** Base of the cursor wrappers: column reads by name. */
    public static class Rows extends CursorWrapper {
        public Rows(Cursor c) {
            super(c);
        }

        String s(String col) {
            String v = getString(getColumnIndex(col));
            return v == null ? "" : v;
        }

        long l(String col) {
            return getLong(getColumnIndex(col));
        }

        int i(String col) {
            return getInt(getColumnIndex(col));
        }

        boolean b(String col) {
            return getInt(getColumnIndex(col)) != 0;
        }

        boolean onRow() {
            return !isBeforeFirst() && !isAfterLast();
        }
    }
}
