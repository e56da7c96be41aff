/*
 * Singleton over the categories table. replaceCategories swaps the whole table for a new list
 * inside one transaction. queryCategories returns every row in insertion order, and getCategory
 * looks one up by its catalog id.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.DB;

/** The catalog's categories, in the backend's order. */
public class CategoryManager {
    private static CategoryManager sCategoryManager;

    public static synchronized CategoryManager get() {
        if (sCategoryManager == null) sCategoryManager = new CategoryManager();
        return sCategoryManager;
    }

    /** Null when not stored. */
    public Category getCategory(long categoryId) {
        CategoryDatabase.CategoryCursor c = new CategoryDatabase.CategoryCursor(DB.get().getReadableDatabase()
                .query("categories", null, "cat_id=?", new String[]{"" + categoryId}, null, null, null));
        // moveToFirst puts the cursor on the first match before getCategory reads it. With no
        // match the result is null.
        Category category = c.moveToFirst() ? c.getCategory() : null;
        c.close();
        return category;
    }

    public CategoryDatabase.CategoryCursor queryCategories() {
        // Ordering by _id follows the insertion order of replaceCategories, so the backend's list
        // order is kept. The caller must close the returned cursor.
        return new CategoryDatabase.CategoryCursor(DB.get().getReadableDatabase()
                .query("categories", null, null, null, null, null, "_id"));
    }

    public void replaceCategories(List<Category> categories) {
        SQLiteDatabase db = DB.get().getWritableDatabase();
        // The delete and the inserts commit together. If an exception escapes before
        // setTransactionSuccessful, endTransaction rolls back and the old categories stay.
        db.beginTransaction();
        try {
            // An empty list leaves the table empty.
            db.delete("categories", null, null);
            for (Category category : categories) {
                ContentValues cv = new ContentValues();
                cv.put("cat_id", category.getCatId());
                cv.put("name", category.getName());
                db.insert("categories", null, cv);
            }
            // Success is marked only after every insert has run.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
