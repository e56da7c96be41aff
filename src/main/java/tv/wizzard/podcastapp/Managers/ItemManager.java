package tv.wizzard.podcastapp.Managers;

import android.database.DatabaseUtils;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.Utils.Utils;

/** The stored episodes and the list queries over them. */
public class ItemManager {
    private static ItemManager sItemManager;

    public static synchronized ItemManager get() {
        if (sItemManager == null) sItemManager = new ItemManager();
        return sItemManager;
    }

    /** Null when not stored. */
    public Item getItem(long itemId) {
        ItemDatabase.ItemCursor c = new ItemDatabase.ItemCursor(DB.get().getReadableDatabase()
                .query("items", null, "_id=?", new String[]{"" + itemId}, null, null, null));
        Item item = c.moveToFirst() ? c.getItem() : null;
        c.close();
        return item;
    }

    /**
     * Stores a new episode whole; of a stored one only the fields set on this object are written.
     */
    public void updateItem(Item item) {
        ItemDatabase.save(DB.get().getWritableDatabase(), item);
    }

    public void deleteItemsForShow(long destId) {
        DB.get().getWritableDatabase().delete("items", "dest_id=?", new String[]{"" + destId});
    }

    public long getFavoritedCount(long destId) {
        return DatabaseUtils.queryNumEntries(DB.get().getReadableDatabase(), "items", "dest_id=? AND star=1", new String[]{"" + destId});
    }

    public long getDownloadedCount(long destId) {
        return DatabaseUtils.queryNumEntries(DB.get().getReadableDatabase(), "items", "dest_id=? AND downloaded<>''", new String[]{"" + destId});
    }

    /**
     * The episodes of the list, narrowed by its search text (title or body) and scope (file
     * class), in the list's stored display order, else newest first. Playlist lists (1000 + id)
     * use the playlist's filters.
     */
    public ItemDatabase.ItemCursor queryItems(ListDescriptor d) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        // The list key fills the JOIN's placeholder, which comes before all WHERE placeholders, so
        // it must stay first in args.
        args.add(d.getListKey());
        int type = d.getType();
        // type keeps the original value; only the filters come from the stored playlist.
        if (type >= 1000) {
            // The stored playlist's filters are current; a descriptor restored from JSON may not be.
            Playlist p = PlaylistManager.get().getPlaylist(type - 1000);
            if (p != null) d = PlaylistManager.descriptor(p);
        }
        // Episode lists always filter by show; favorites and downloads only for a non-zero destId;
        // playlists never.
        if (type == 0 || ((type == 1 || type == 2) && d.getDestId() != 0)) {
            where.append(" AND dest_id=?");
            args.add("" + d.getDestId());
        }
        if (type == 1 || (type >= 1000 && d.mIsStar)) where.append(" AND star=1");
        if (type == 2 || (type >= 1000 && d.mIsDownload)) where.append(" AND downloaded<>''");
        if (type >= 1000) {
            // Without mIsPlayed only unplayed episodes are listed.
            if (!d.mIsPlayed) where.append(" AND played=0");
            if (!d.mIncludePremium) where.append(" AND premium=0");
            where.append(" AND file_class IN (?, ?) AND released>=?");
            // "-" matches no file class, so an unchecked kind drops out; with both unchecked the
            // list is empty.
            args.add(d.mIncludeAudio ? "audio" : "-");
            args.add(d.mIncludeVideo ? "video" : "-");
            // With 0 every episode with a non-negative release time passes.
            args.add("" + d.mIncludeNewerThan);
        }
        if (!Utils.empty(d.mSearchText)) {
            where.append(" AND (title LIKE ? OR body LIKE ?)");
            // % or _ in the search text also act as wildcards.
            args.add("%" + d.mSearchText + "%");
            args.add("%" + d.mSearchText + "%");
        }
        if (!d.mScope.equalsIgnoreCase("All")) {
            where.append(" AND file_class=? COLLATE NOCASE");
            args.add(d.mScope);
        }
        // Rows with a stored display order come first in that order, then the rest newest first,
        // with the id breaking ties.
        return new ItemDatabase.ItemCursor(DB.get().getReadableDatabase().rawQuery(
                "SELECT items.* FROM items LEFT JOIN display_orders o ON o.list_key=? AND o.elem_id=items._id WHERE 1"
                        + where + " ORDER BY o.display_order IS NULL, o.display_order, released DESC, items._id DESC",
                args.toArray(new String[0])));
    }
}
