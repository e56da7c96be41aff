/*
 * Builds the drawer's titles, fragment classes and list types once, from the app_dest_id resource:
 * empty means the catalog layout, otherwise that id becomes the show of every episode list. The
 * three parallel arrays share positions, and getListDescriptorForPosition turns a position's type
 * into a new descriptor.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The drawer's entries. Catalog build: Shows, My Shows, Playlists, Favorites, Downloads (of all
 * shows); single-show build (app_dest_id set): Episodes, Favorites, Downloads, Playlists.
 */
public class MainMenuManager {
    private static MainMenuManager sMainMenuManager;
    private final String[] mTitles;
    private final Class<?>[] mClasses;
    /** List type of each entry; -1 for entries that are not episode lists. */
    private final int[] mTypes;
    /**
     * Stays 0 in the catalog build, so its favorites and downloads descriptors cover every show.
     */
    private long mDestId;

    public static MainMenuManager get() {
        if (sMainMenuManager == null) {
            sMainMenuManager = new MainMenuManager();
        }
        return sMainMenuManager;
    }

    private MainMenuManager() {
        Context c = LibsynApp.getContext();
        String favorites = c.getString(R.string.title_favorites_view);
        String downloads = c.getString(R.string.title_downloads_view);
        String destId = c.getString(R.string.app_dest_id);
        // An empty resource selects the catalog layout; otherwise the value must parse as a long,
        // or Long.parseLong throws and no manager is built.
        if (Utils.empty(destId)) {
            mTitles = new String[]{"Shows", "My Shows", "Playlists", favorites, downloads};
            mClasses = new Class<?>[]{CatalogShowFragment.class, MyShowsRecyclerFragment.class, PlaylistListMainFragment.class, ItemListMainFragment.class, ItemListMainFragment.class};
            // 4 marks the playlists entry and 1 and 2 the favorites and downloads lists; Shows and
            // My Shows (-1) get no descriptor.
            mTypes = new int[]{-1, -1, 4, 1, 2};
        } else {
            mDestId = Long.parseLong(destId);
            mTitles = new String[]{c.getString(R.string.title_episodes_view), favorites, downloads, "Playlists"};
            mClasses = new Class<?>[]{ItemListMainFragment.class, ItemListMainFragment.class, ItemListMainFragment.class, PlaylistListMainFragment.class};
            mTypes = new int[]{0, 1, 2, 4};
        }
    }

    public int getCount() {
        return mTitles.length;
    }

    public CharSequence getTitleForPosition(int position) {
        return mTitles[position];
    }

    public CharSequence getSuperscriptForPosition(int position) {
        // Always empty; no entry carries a superscript.
        return "";
    }

    /** The application's title image for the first entry, else "" (the title text is shown). */
    public String getMenuImageForPosition(int position) {
        Application application = ApplicationManager.get().getApplication();
        // Also "" while no application has been loaded.
        return position == 0 && application != null ? application.getTitleImageUrl() : "";
    }

    public Class<?> getFragmentClassForPosition(int position) {
        return mClasses[position];
    }

    /** A new descriptor for list entries, null for the others. */
    public LibsynListDescriptor getListDescriptorForPosition(int position) {
        int type = mTypes[position];
        if (type < 0) return null;
        // Playlist entries get a PlaylistsDescriptor without a drawer index. In the single-show
        // build, position 1 gives ListDescriptor(1, mDestId) with drawer index 1.
        if (type == 4) return new PlaylistsDescriptor();
        ListDescriptor descriptor = new ListDescriptor(type, mDestId);
        descriptor.setDrawerSelectedIdx(position);
        return descriptor;
    }
}
