/*
 * Stars and unstars episodes, asking before a removal, and broadcasts DB_ITEM_UPDATED after each
 * change. Single toggles go through ItemManager and carry the item id; clearing a whole show is
 * one SQL update with a broadcast that has no id.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/** Favourite (starred) episodes. */
public class FavoritesManager {
    private static FavoritesManager sFavoritesManager;

    /**
     * Called back when the user confirms a removal in askToggle's dialog.
     */
    public interface yesToggleListener {
        void askToggleYes();
    }

    public static synchronized FavoritesManager get() {
        if (sFavoritesManager == null) sFavoritesManager = new FavoritesManager();
        return sFavoritesManager;
    }

    /**
     * Adding needs no confirmation: returns true and the caller toggles. Removing asks first, calls
     * the listener on "Yes" and returns false.
     */
    public boolean askToggle(Context context, boolean currentIsStar, Item item, final yesToggleListener listener) {
        if (!currentIsStar) return true;
        new AlertDialog.Builder(context)
                .setTitle("Favorites")
                .setMessage("Remove \"" + item.getTitle() + "\" from Favorites?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.askToggleYes();
                    }
                })
                .setNegativeButton("No", null)
                .show();
        // The dialog is asynchronous, so the user's answer only arrives through the listener,
        // never as this return value.
        return false;
    }

    public void toggleFavorites(boolean newState, Item item) {
        item.setStar(newState);
        ItemManager.get().updateItem(item);
        Bundle b = new Bundle();
        b.putLong("itemId", item.getItemId());
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", b);
    }

    public void removeAllFavorited(long destId) {
        ContentValues cv = new ContentValues();
        cv.put("star", false);
        // One update for every row of destId, matched literally, so 0 matches only rows whose
        // dest_id is 0; no per-item broadcast is sent.
        DB.get().getWritableDatabase().update("items", cv, "dest_id=?", new String[]{"" + destId});
        // Sent without an itemId extra, since many rows may have changed.
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
    }
}
