/*
 * Maps Show objects to and from rows of the shows table. save copies every field into
 * ContentValues and hands them to DB.save with dest_id as the key column. ShowCursor reads a row
 * back into a new Show. The column names here are the same ones Show's setters pass to ch.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Row mapping of the shows table. */
public class ShowDatabase {

    /** Inserts the show or writes its changed fields. */
    public static void save(SQLiteDatabase db, Show s) {
        // All eighteen columns are put on every save, not only the changed ones.
        ContentValues cv = new ContentValues();
        cv.put("dest_id", s.mDestId);
        cv.put("show_id", s.mShowId);
        cv.put("title", s.mTitle);
        cv.put("url", s.mUrl);
        cv.put("bg_url", s.mBgUrl);
        cv.put("bonus_url", s.mBonusUrl);
        cv.put("bonus_file_class", s.mBonusFileClass);
        cv.put("description", s.mDescription);
        cv.put("item_count", s.mItemCount);
        cv.put("install_position", s.mInstallPosition);
        // Boolean values put into ContentValues are stored in SQLite as the integers 1 and 0.
        cv.put("has_alerts", s.mHasAlerts);
        cv.put("contact_email", s.mContactEmail);
        cv.put("contact_web", s.mContactWeb);
        cv.put("share_url", s.mShareUrl);
        cv.put("archives_state", s.mArchivesState);
        cv.put("is_authorized", s.mIsAuthorized);
        cv.put("sns_arn", s.mSNSSubscriptionArn);
        cv.put("feed_url", s.mFeedUrl);
        // Passes the table, the key column dest_id, the values and the Show itself.
        DB.save(db, "shows", "dest_id", cv, s);
    }

    public static class ShowCursor extends DB.Rows {
        public ShowCursor(Cursor c) {
            super(c);
        }

        public Show getShow() {
            // Returns null when the cursor has no current row.
            if (!onRow()) return null;
            Show s = new Show();
            s.mDestId = l("dest_id");
            s.mShowId = l("show_id");
            s.mTitle = s("title");
            s.mUrl = s("url");
            s.mBgUrl = s("bg_url");
            s.mBonusUrl = s("bonus_url");
            s.mBonusFileClass = s("bonus_file_class");
            s.mDescription = s("description");
            s.mItemCount = i("item_count");
            // A negative stored position, such as -1, keeps the loaded show out of My Shows.
            s.mInstallPosition = i("install_position");
            s.mHasAlerts = b("has_alerts");
            s.mContactEmail = s("contact_email");
            s.mContactWeb = s("contact_web");
            s.mShareUrl = s("share_url");
            s.mArchivesState = s("archives_state");
            s.mIsAuthorized = b("is_authorized");
            s.mSNSSubscriptionArn = s("sns_arn");
            s.mFeedUrl = s("feed_url");
            return s;
        }
    }
}
