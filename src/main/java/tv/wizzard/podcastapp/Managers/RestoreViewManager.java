/*
 * Builds a back stack for reopening an episode: CatalogMainActivity showing the given list, then,
 * when the episode is found in that list, ItemPagerActivity positioned on it. The position comes
 * from running the list's query through ItemManager and scanning it for the item id.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

/** Rebuilds the screens leading to an episode: its list, then the pager on it. */
public class RestoreViewManager {
    private static RestoreViewManager sRestoreViewManager;

    public static RestoreViewManager get() {
        if (sRestoreViewManager == null) {
            sRestoreViewManager = new RestoreViewManager();
        }
        return sRestoreViewManager;
    }

    /** The list alone when there is none or the episode is not in it. */
    public TaskStackBuilder buildBackStackFromList(ListDescriptor listDescriptor, long itemId) {
        Context context = LibsynApp.getContext();
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        Intent main = new Intent(context, CatalogMainActivity.class);
        // With a null descriptor the main activity opens with no list extra and the pager is never
        // added.
        if (listDescriptor != null) {
            main.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
        }
        builder.addNextIntent(main);
        int position = -1;
        if (listDescriptor != null) {
            ItemDatabase.ItemCursor c = ItemManager.get().queryItems(listDescriptor);
            // The position < 0 test ends the scan at the first match; an episode in the third row
            // gives position 2.
            for (c.moveToFirst(); !c.isAfterLast() && position < 0; c.moveToNext()) {
                if (c.getItem().getItemId() == itemId) position = c.getPosition();
            }
            c.close();
        }
        // The pager gets the id, the row position and the same descriptor, so it can page through
        // the same query.
        if (position >= 0) {
            Bundle extras = new Bundle();
            extras.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, itemId);
            extras.putSerializable(ItemDetailFragment.EXTRA_LIST_POSITION, position);
            extras.putParcelable("tv.wizzard.podcastapp.list_descriptor", listDescriptor);
            builder.addNextIntent(new Intent(context, ItemPagerActivity.class).putExtras(extras));
        }
        return builder;
    }
}
