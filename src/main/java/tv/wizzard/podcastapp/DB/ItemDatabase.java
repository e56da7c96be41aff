/*
 * Maps Item fields to items columns both ways. save packs every field into ContentValues under the
 * column names and hands them to DB.save, which inserts a new _id or updates only the columns the
 * item marked. ItemCursor.getItem copies the current row into a new Item's fields directly, so the
 * item starts with no marked columns.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Row mapping of the items table. */
public class ItemDatabase {

    /** Inserts the item or writes its changed fields. */
    public static void save(SQLiteDatabase db, Item i) {
        ContentValues cv = new ContentValues();
        // Every column is put, even unchanged ones: a new row needs all of them, and DB.save
        // strips the unmarked ones for an existing row. The names here must equal those passed to
        // ch in Item's setters, or a changed field is dropped.
        cv.put("_id", i.mItemId);
        cv.put("dest_id", i.mDestId);
        cv.put("title", i.mTitle);
        cv.put("file_class", i.mFileClass);
        cv.put("media_url", i.mMediaUrl);
        cv.put("downloaded", i.mDownloaded);
        cv.put("bonus_url", i.mBonusUrl);
        cv.put("bonus_title", i.mBonusTitle);
        cv.put("bonus_file_class", i.mBonusFileClass);
        cv.put("pdf", i.mPdf);
        cv.put("wallpaper", i.mWallpaper);
        cv.put("thumb", i.mThumb);
        cv.put("duration", i.mDuration);
        cv.put("last_played", i.mLastPlayed);
        // Booleans go to SQLite as 1 or 0, and getItem reads any nonzero value as true.
        cv.put("is_new", i.mIsNew);
        cv.put("star", i.mStar);
        cv.put("played", i.mPlayed);
        cv.put("playing", i.mPlaying);
        cv.put("body", i.mBody);
        cv.put("body_dirty", i.mBodyDirty);
        cv.put("released", i.mReleased);
        cv.put("comment_url", i.mCommentUrl);
        cv.put("link", i.mLink);
        cv.put("premium", i.mPremium);
        DB.save(db, "items", "_id", cv, i);
    }

    public static class ItemCursor extends DB.Rows {
        public ItemCursor(Cursor c) {
            super(c);
        }

        public Item getItem() {
            // Before the first row or after the last one, null is returned instead of reading a
            // column.
            if (!onRow()) return null;
            Item e = new Item();
            // Fields are set directly rather than through setters, so reading a row marks nothing
            // changed and saving an untouched item writes no columns.
            e.mItemId = l("_id");
            e.mDestId = l("dest_id");
            e.mTitle = s("title");
            e.mFileClass = s("file_class");
            e.mMediaUrl = s("media_url");
            e.mDownloaded = s("downloaded");
            e.mBonusUrl = s("bonus_url");
            e.mBonusTitle = s("bonus_title");
            e.mBonusFileClass = s("bonus_file_class");
            e.mPdf = s("pdf");
            e.mWallpaper = s("wallpaper");
            e.mThumb = s("thumb");
            e.mDuration = i("duration");
            e.mLastPlayed = i("last_played");
            e.mIsNew = b("is_new");
            e.mStar = b("star");
            e.mPlayed = b("played");
            e.mPlaying = b("playing");
            e.mBody = s("body");
            e.mBodyDirty = s("body_dirty");
            e.mReleased = l("released");
            e.mCommentUrl = s("comment_url");
            e.mLink = s("link");
            e.mPremium = b("premium");
            return e;
        }
    }
}
