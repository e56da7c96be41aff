/*
 * Immutable pair of a catalog category's backend id and display name, built from rows by
 * CategoryDatabase.
 */
package tv.wizzard.podcastapp.DB;

/** A catalog category. */
public class Category {
    private final long mCatId;
    private final String mName;

    public Category(long catId, String name) {
        mCatId = catId;
        mName = name;
    }

    public long getCatId() { return mCatId; }
    public String getName() { return mName; }
}
