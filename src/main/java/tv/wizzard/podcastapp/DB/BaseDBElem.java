package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;

import java.util.HashSet;
import java.util.Set;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/** Base of the list row models. */
public abstract class BaseDBElem {
    /** Columns whose setters were called since the element was read or saved. */
    final Set<String> mChanged = new HashSet<>();

    public abstract long getLibsynId();

    void ch(String column) {
        mChanged.add(column);
    }

    static String nn(String s) {
        return s == null ? "" : s;
    }

    /** Stores this element's 1-based position in the list the descriptor names. */
    public void setDisplayOrder(int order, LibsynListDescriptor desc) {
        ContentValues cv = new ContentValues();
        cv.put("list_key", desc.getListKey());
        cv.put("elem_id", getLibsynId());
        cv.put("display_order", order);
        DB.get().getWritableDatabase().replace("display_orders", null, cv);
    }
}
