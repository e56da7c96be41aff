/*
 * Robolectric tests of the local data behind the episode, favorite, download and playlist lists.
 * setUp stores two shows and seven items with chosen types, titles, release ages and durations
 * (100 times the id). The tests then query ItemManager through ListDescriptor and build playlists
 * through PlaylistManager. Some open CatalogMainActivity with a descriptor to tap or drag rows,
 * and others read the recorded broadcasts. The star and download helpers read, change and write
 * back one item.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The local data behind the episode, favorites, downloads and playlist lists and My Shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ListDataTest {
    /**
     * NOW is fixed once, so every release date and playlist cutoff counts from the same instant.
     */
    private static final long DAY = 86400000L, NOW = System.currentTimeMillis();

    /** Show 5 "Five": 1 audio, 2 video, 3 pdf, 7 old audio, 8 played audio, 9 premium audio; show 6 "Six": 4 audio. */
    @Before
    public void setUp() {
        Host.start();
        show(5, "Five");
        item(1, 5, "audio", "Alpha", "<p>About cats</p>", 3);
        item(2, 5, "video", "Beta", "", 2);
        item(3, 5, "pdf", "Gamma", "", 1);
        item(4, 6, "audio", "Delta", "", 0);
        item(7, 5, "audio", "Old", "", 60);
        // The played and premium flags are set after the first write, so each needs a second
        // updateItem.
        Item heard = item(8, 5, "audio", "Heard", "", 4);
        heard.setPlayed(true);
        ItemManager.get().updateItem(heard);
        Item paid = item(9, 5, "audio", "Paid", "", 5);
        paid.setPremium(true);
        ItemManager.get().updateItem(paid);
        show(6, "Six"); // stored after its episodes, as a refresh does
    }

    @Test
    public void episodeQueriesFollowListTypeSearchAndScope() {
        ListDescriptor episodes = new ListDescriptor(0, 5);
        // Newest release first: ages 1, 2, 3, 4, 5 and 60 days give 3, 2, 1, 8, 9, 7; item 4
        // belongs to show 6.
        assertEquals("[3, 2, 1, 8, 9, 7]", ids(episodes));
        episodes.setScope("AUDIO");
        episodes.setSearchText("CATS");
        // Uppercase scope and search still find item 1, whose body contains "cats".
        assertEquals("[1]", ids(episodes));
        episodes.setScope("video");
        episodes.setSearchText("a");
        // Video scope and "a" leave only Beta.
        assertEquals("[2]", ids(episodes));
        // The file classes come back distinct and sorted.
        assertEquals("[audio, pdf, video]", ShowManager.get().getShow(5).getFileClasses().toString());
        assertEquals("[audio]", ShowManager.get().getShow(6).getFileClasses().toString());

        star(1);
        star(4);
        download(2);
        download(4);
        // List type 1 with destId 0 spans both shows; 4, released today, precedes 1.
        assertEquals("[4, 1]", ids(new ListDescriptor(1, 0)));
        assertEquals("[1]", ids(new ListDescriptor(1, 5)));
        ListDescriptor downloads = new ListDescriptor(2, 0);
        downloads.setScope("audio");
        // Audio scope drops 2, a video, from the downloads.
        assertEquals("[4]", ids(downloads));
        assertEquals("[2]", ids(new ListDescriptor(2, 5)));
        assertEquals(1, ItemManager.get().getFavoritedCount(5));
        assertEquals(1, ItemManager.get().getDownloadedCount(6));

        // Premium item 9 is locked until show 5 is authorized; the non-premium item 1 is not
        // locked.
        assertTrue(ItemManager.get().getItem(9).locked());
        Show five = ShowManager.get().getShow(5);
        five.setIsAuthorized(true);
        ShowManager.get().updateShow(five);
        assertFalse(ItemManager.get().getItem(9).locked());
        assertFalse(ItemManager.get().getItem(1).locked());
    }

    @Test
    public void playlistsFilterTheirEpisodesAndSumThem() {
        // Audio and video, no played, no premium, newer than 30 days; this drops 3 (pdf), 7 (60
        // days), 8 (played) and 9 (premium).
        Playlist recent = playlist(true, true, false, false, false, false, NOW - 30 * DAY, "");
        // A playlist's list type is its id plus 1000.
        assertEquals("[4, 2, 1]", ids(new ListDescriptor((int) recent.getId() + 1000, 0)));
        Playlist stored = PlaylistManager.get().getPlaylist(recent.getId());
        assertEquals(3, stored.getPlaylistCount());
        // 700 = 400 + 200 + 100, the durations of items 4, 2 and 1.
        assertEquals(700, stored.getPlaylistDuration());
        // The next show and episode come from the first row, Delta of Six.
        assertEquals("Six", stored.getNextShowTitle());
        assertEquals("Delta", stored.getNextEpisodeTitle());

        star(1);
        star(3);
        download(2);
        // A cutoff of 0 is the epoch, so no item is too old; audio only with played and premium
        // gives 4, 1, 8, 9, 7.
        assertEquals("[4, 1, 8, 9, 7]", ids(playlist(true, false, true, true, false, false, 0, "").getId()));
        // Starred only: 3 is starred but is a pdf, so only 1 remains.
        assertEquals("[1]", ids(playlist(true, true, true, false, true, false, 0, "").getId()));
        assertEquals("[2]", ids(playlist(true, true, true, false, false, true, 0, "").getId()));
        assertEquals("[1]", ids(playlist(true, true, false, false, false, false, 0, "cats").getId()));

        // A list opened before the playlist was edited shows the stored filters.
        recent.setIncludeVideo(false);
        PlaylistManager.get().updatePlaylist(recent);
        // With video off, Beta (2) drops out.
        assertEquals("[4, 1]", ids(new ListDescriptor((int) recent.getId() + 1000, 0)));
    }

    @Test
    public void starOnEpisodeRowIsStoredAndBroadcast() {
        Activity activity = openList(new ListDescriptor(0, 5));
        // Waits until all six episodes of show 5 are bound.
        Host.until(() -> titles(activity, R.id.itemTitle).size() == 6);
        // The first tap stars at once, with no dialog.
        row(activity, "Alpha").findViewById(R.id.favoriteButton).performClick();
        Host.step();
        assertTrue(ItemManager.get().getItem(1).isStar());

        row(activity, "Alpha").findViewById(R.id.favoriteButton).performClick();
        // Unstarring asks first; the star stays until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ItemManager.get().getItem(1).isStar());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
        assertFalse(ItemManager.get().getItem(1).isStar());
        // One DB_ITEM_UPDATED per change, both for itemId 1.
        assertEquals("[1, 1]", itemUpdates().toString());
    }

    @Test
    public void draggedListsKeepTheirOrderAfterReload() {
        star(1);
        star(2);
        star(4);
        Activity activity = openList(new ListDescriptor(1, 0));
        Host.until(() -> titles(activity, R.id.itemTitle).size() == 3);
        // Favorites start newest first.
        assertEquals("[Delta, Beta, Alpha]", titles(activity, R.id.itemTitle).toString());
        // drop(0, 2) moves the first row to third place.
        dragSort(activity).drop(0, 2);
        Host.until(() -> titles(activity, R.id.itemTitle).equals(List.of("Beta", "Alpha", "Delta")));

        star(3);
        Activity again = openList(new ListDescriptor(1, 0));
        Host.until(() -> titles(again, R.id.itemTitle).size() == 4);
        // The newly starred Gamma goes after the stored order.
        assertEquals("[Beta, Alpha, Delta, Gamma]", titles(again, R.id.itemTitle).toString());

        // A host screen with no descriptor, to which the playlist list fragment is added.
        Activity host = openList(null);
        android.app.Fragment playlists = MainFragment.newInstance(PlaylistListMainFragment.class, 2);
        playlists.getArguments().putParcelable("tv.wizzard.podcastapp.fragment_user_object", new PlaylistsDescriptor());
        host.getFragmentManager().beginTransaction().add(R.id.leftContainer, playlists).commit();
        Host.until(() -> titles(host, R.id.playlistTitle).size() == 3);
        assertEquals("[Recent, Favorites, Downloads]", titles(host, R.id.playlistTitle).toString());
        // drop(2, 0) moves Downloads to the top.
        dragSort(host).drop(2, 0);
        Host.until(() -> titles(host, R.id.playlistTitle).equals(List.of("Downloads", "Recent", "Favorites")));
    }

    @Test
    public void descriptorsSurviveParcelAndGson() {
        // Every field is set so the round trips check them all.
        ListDescriptor list = new ListDescriptor(1003, 0);
        list.setScope("video");
        list.setSearchText("cats");
        list.setIsStar(true);
        list.setIncludeNewerThan(NOW);
        list.setDrawerSelectedIdx(3);
        list.setRestoring(true);
        list.setLastSelectedLibsynId(9);
        Gson gson = new Gson();
        for (LibsynListDescriptor d : new LibsynListDescriptor[]{list, new PlaylistsDescriptor(), new AlertsDescriptor()}) {
            String json = gson.toJson(d);
            Bundle out = new Bundle();
            out.putParcelable("d", d);
            Parcel parcel = Parcel.obtain();
            // Written through a Bundle, then rewound before reading, as a process boundary would.
            out.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            LibsynListDescriptor back = parcel.readBundle(getClass().getClassLoader()).getParcelable("d");
            assertSame(d.getClass(), back.getClass());
            // Both the parcel copy and a Gson copy must serialize to the same JSON as the
            // original.
            assertEquals(json, gson.toJson(back));
            assertEquals(json, gson.toJson(gson.fromJson(json, d.getClass())));
        }
        assertTrue(new ListDescriptor(0, 5).isRefreshable());
    }

    @Test
    public void installedShowsQueueUpAndRefresh() {
        Application app = RuntimeEnvironment.getApplication();
        ShowManager.get().getShow(5).installShow(app);
        ShowManager.get().getShow(6).installShow(app);
        // The second install takes the next position, 1.
        assertEquals(1, ShowManager.get().getShow(6).getInstallPosition());
        Intent refresh = shadowOf(app).getNextStartedService();
        // Skips recorded starts for other services until the BackendService refresh.
        while (!refresh.getComponent().getClassName().equals(BackendService.class.getName())) {
            refresh = shadowOf(app).getNextStartedService();
        }
        // The first refresh is for show 5, the first one installed.
        assertEquals(5, refresh.getLongExtra("tv.wizzard.podcastapp.destId", 0));
        ShowManager.get().getShow(5).uninstallShow(app);
        assertEquals(-1, ShowManager.get().getShow(5).getInstallPosition());
        // Each install and the uninstall broadcast DB_SHOW_UPDATED, in call order.
        assertEquals("[5, 6, 5]", showUpdates().toString());
    }

    private static void show(long destId, String title) {
        Show s = new Show();
        s.setDestId(destId);
        s.setTitle(title);
        ShowManager.get().updateShow(s);
    }

    /**
     * The release date is daysOld days before NOW; daysOld * DAY is computed as a long. The item
     * is returned so callers can change it and write it again.
     */
    private static Item item(long id, long destId, String fileClass, String title, String body, int daysOld) {
        Item i = new Item();
        i.setItemId(id);
        i.setDestId(destId);
        i.setFileClass(fileClass);
        i.setTitle(title);
        i.setBodyDirty(body);
        i.setDuration(100 * (int) id);
        i.setReleased(new Date(NOW - daysOld * DAY));
        ItemManager.get().updateItem(i);
        return i;
    }

    private static void star(long id) {
        Item i = ItemManager.get().getItem(id);
        i.setStar(true);
        ItemManager.get().updateItem(i);
    }

    private static void download(long id) {
        Item i = ItemManager.get().getItem(id);
        i.setDownloaded("/tmp/" + id);
        ItemManager.get().updateItem(i);
    }

    private static Playlist playlist(boolean audio, boolean video, boolean played, boolean premium,
                                     boolean starred, boolean downloaded, long newerThan, String term) {
        Playlist p = new Playlist();
        p.setIncludeAudio(audio);
        p.setIncludeVideo(video);
        p.setIncludePlayed(played);
        p.setIncludePremium(premium);
        p.setIncludeStarredOnly(starred);
        p.setIncludeDownloadedOnly(downloaded);
        p.setIncludeNewerThan(new Date(newerThan));
        p.setFilterTerm(term);
        PlaylistManager.get().updatePlaylist(p);
        return p;
    }

    /**
     * Maps a playlist id to its list type, id plus 1000.
     */
    private static String ids(long playlistId) {
        return ids(new ListDescriptor((int) playlistId + 1000, 0));
    }

    /**
     * Reads the query in cursor order and closes the cursor.
     */
    private static String ids(ListDescriptor d) {
        List<Long> ids = new ArrayList<>();
        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(d);
        while (c.moveToNext()) ids.add(c.getItem().getItemId());
        c.close();
        return ids.toString();
    }

    private static Activity openList(ListDescriptor d) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogMainActivity.class);
        if (d != null) intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, d);
        Activity a = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
        Host.step();
        return a;
    }

    private static List<String> titles(Activity a, int titleId) {
        List<String> titles = new ArrayList<>();
        ListView list = a.findViewById(R.id.listView1);
        // A missing list gives an empty result, so Host.until keeps polling until the list exists.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(titleId);
            // The "New! " prefix is removed so titles compare the same whether or not the episode
            // is new.
            if (t != null) titles.add(t.getText().toString().replace("New! ", ""));
        }
        return titles;
    }

    private static android.view.View row(Activity a, String title) {
        ListView list = a.findViewById(R.id.listView1);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.itemTitle);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        // Fails with the title that was not found.
        throw new AssertionError(title);
    }

    private static DragSortListView.DragSortListener dragSort(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.listView1)).getAdapter();
        // A list with headers wraps its adapter, and the drag listener is the inner one.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return (DragSortListView.DragSortListener) adapter;
    }

    private static List<Long> itemUpdates() {
        return extras("tv.wizzard.podcastapp.DB_ITEM_UPDATED", "itemId");
    }

    private static List<Long> showUpdates() {
        return extras("tv.wizzard.podcastapp.DB_SHOW_UPDATED", "destId");
    }

    /**
     * A missing extra reads as 0.
     */
    private static List<Long> extras(String action, String key) {
        List<Long> values = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) values.add(i.getLongExtra(key, 0));
        }
        return values;
    }
}
