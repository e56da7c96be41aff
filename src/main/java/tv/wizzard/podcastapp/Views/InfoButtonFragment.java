/*
 * Info-window fragments are created by reflection from a class and an item id. The id is kept in
 * the arguments, so a recreated fragment reloads the same item from ItemManager in onCreate.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;

/**
 * Base of the fragments shown in an InfoButtonActivity; mItem is the item of the arguments.
 */
public abstract class InfoButtonFragment extends Fragment {
    private static final String ARG_ITEM_ID = "tv.wizzard.podcastapp.info_item_id";

    protected Item mItem;

    public static Fragment newInstance(Class<?> cls, long itemId) {
        Fragment fragment;
        try {
            // Needs a public no-argument constructor; a class without one fails here and is
            // rethrown as IllegalArgumentException.
            fragment = (Fragment) cls.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }

        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id reads as 0.
        mItem = ItemManager.get().getItem(getArguments().getLong(ARG_ITEM_ID));
    }
}
