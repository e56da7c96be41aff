/*
 * Wraps a categories query cursor; getCategory turns the current row into a Category, or gives
 * null when the cursor is on no row.
 */
package tv.wizzard.podcastapp.DB;

import android.database.Cursor;

/** Row mapping of the categories table. */
public class CategoryDatabase {

    public static class CategoryCursor extends DB.Rows {
        public CategoryCursor(Cursor c) {
            super(c);
        }

        public Category getCategory() {
            return onRow() ? new Category(l("cat_id"), s("name")) : null;
        }
    }
}
