/*
 * Drives the catalog screens under Robolectric: each test opens CatalogMainActivity through
 * open(), acts on list rows found with row(), and checks row texts and visibilities as bracketed
 * strings built by texts() and shown(). Before each test, setUp starts Host, refreshes show 1010
 * and marks its three episodes New. List updates arrive asynchronously, so checks on a changing
 * screen go through expect(). It polls with Host.until and, if the wait fails, falls back to
 * assertEquals so the failure shows a readable diff. mShown holds the last opened screen so that
 * each new open() pauses it first.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Episode, favorites and playlist screens and downloads, on the stand-in backend's shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ListScreensTest {
    /**
     * The application, used to build intents, start the backend service and reach system services.
     */
    private Application mApp;
    /**
     * Controller of the screen opened last by open(). It is null until the first open and is kept
     * so the next open can pause that screen.
     */
    private ActivityController<CatalogMainActivity> mShown;

    /** History Hours (1010): 101001 audio, 101002 premium audio, 101003 premium pdf; all New. */
    @Before
    public void setUp() {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        // refresh returns only once item 101003 exists, so the loop below finds all three items.
        refresh(1010);
        // With isNew set, the rows prefix each title with "New! ", as the tests expect.
        for (long id = 101001; id <= 101003; id++) {
            Item item = ItemManager.get().getItem(id);
            item.setIsNew(true);
            ItemManager.get().updateItem(item);
        }
    }

    @Test
    public void episodeRowsAndSearchHeaders() {
        Item played = ItemManager.get().getItem(101001);
        // 900 s played of a 30 min (1800 s) episode is what the row reports as Played 50 %.
        played.setLastPlayed(900);
        ItemManager.get().updateItem(played);
        Activity a = open(new ListDescriptor(0, 1010));
        expect("[New! The Bronze Age collapse, New! Rome's roads, New! Lecture handout]", () -> texts(a, R.id.itemTitle));
        expect("[Episode Played 50 %, , ]", () -> texts(a, R.id.itemDetails));
        // In the visibility strings below, 8 is View.GONE and 0 is View.VISIBLE, with one entry
        // per data row in list order.
        expect("[30 min, 30 min, ]", () -> texts(a, R.id.row_duration));
        // Locked episodes show the lock instead of the star and download buttons.
        assertEquals("[8, 0, 0][0, 8, 8][0, 8, 8]", shown(a, R.id.premiumButton) + shown(a, R.id.favoriteButton)
                + shown(a, R.id.downloadButton));
        assertEquals("[0, 0, 0]", shown(a, R.id.itemType));

        // The list has two search headers: one scrolls as the list's first child, and a fixed one
        // sits outside the list. At first only the in-list one is shown.
        View fixed = a.findViewById(R.id.search_header);
        View inList = list(a).getChildAt(0);
        assertTrue(inList.findViewById(R.id.searchText).isShown() && !fixed.isShown());
        ((TextView) inList.findViewById(R.id.searchText)).setText("ROADS");
        // Typing "ROADS" matches "Rome's roads" regardless of case. It also swaps the visible
        // header to the fixed one and carries the text over.
        expect("[New! Rome's roads]", () -> texts(a, R.id.itemTitle));
        assertTrue(fixed.isShown() && !inList.findViewById(R.id.searchText).isShown());
        assertEquals("ROADS", ((TextView) fixed.findViewById(R.id.searchText)).getText().toString());
        ((TextView) fixed.findViewById(R.id.searchText)).setText("");
        // Clearing the text in the fixed header brings all three rows back.
        expect("[New! The Bronze Age collapse, New! Rome's roads, New! Lecture handout]", () -> texts(a, R.id.itemTitle));
        ((ViewGroup) inList.findViewById(R.id.searchScope)).getChildAt(2).performClick();
        // The third scope button (index 2) limits the list to pdf episodes, leaving only the
        // handout.
        expect("[New! Lecture handout]", () -> texts(a, R.id.itemTitle));
        // The fixed header's scope group follows the choice made in the in-list one.
        RadioGroup fixedScopes = fixed.findViewById(R.id.searchScope);
        assertEquals("pdf", ((TextView) fixedScopes.findViewById(fixedScopes.getCheckedRadioButtonId())).getText());

        // The scope is kept for the list when it is opened again.
        Activity again = open(new ListDescriptor(0, 1010));
        expect("[New! Lecture handout]", () -> texts(again, R.id.itemTitle));
        // With a scope kept, the fixed header is the visible one when the list reopens.
        assertTrue(again.findViewById(R.id.search_header).isShown());
        // Expanding a row switches its toggle text to "Read Less".
        row(again, 0).findViewById(R.id.row_expand_item).performClick();
        expect("[Read Less]", () -> texts(again, R.id.row_expand_item));
    }

    @Test
    public void favoritesEditModeRemovesAndDrags() {
        // Refreshing show 1007 makes items 100701 and 100702 exist before they are starred.
        refresh(1007);
        star(101001);
        star(100701);
        star(100702);
        // ListDescriptor(1, 0) opens the favorites list, which here holds episodes of two shows.
        Activity a = open(new ListDescriptor(1, 0));
        // Move handles stay GONE until edit mode is turned on.
        assertEquals("[8, 8, 8]", shown(a, R.id.row_move_item));
        click(a.getWindow().getDecorView(), "Edit");
        expect("[0, 0, 0]", () -> shown(a, R.id.row_remove_item));
        // The first row is dragged by its handle to the last place.
        View handle = row(a, 0).findViewById(R.id.row_move_item);
        // Touch points are in the list's coordinates: the handle's centre, shifted by the list's
        // window position, and a target 10 px below the top of the third row.
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        list(a).getLocationInWindow(l);
        int x = h[0] - l[0] + handle.getWidth() / 2, y = h[1] - l[1] + handle.getHeight() / 2, to = row(a, 2).getTop() + 10;
        // DOWN on the handle, MOVE to the target and UP to drop, which puts the first row last.
        touch(list(a), MotionEvent.ACTION_DOWN, x, y);
        touch(list(a), MotionEvent.ACTION_MOVE, x, to);
        touch(list(a), MotionEvent.ACTION_UP, x, to);
        expect("[Naming things, Style guide, New! The Bronze Age collapse]", () -> texts(a, R.id.itemTitle));

        // Removing row 1 ("Style guide") asks first; only the positive button removes it.
        row(a, 1).findViewById(R.id.row_remove_item).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove \"Style guide\" from Favorites?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect("[Naming things, New! The Bronze Age collapse]", () -> texts(a, R.id.itemTitle));
        // Removal clears the star on the stored item, not just the row.
        assertFalse(ItemManager.get().getItem(100702).isStar());
    }

    @Test
    public void lockOnAListOfSeveralShowsOffersToAddTheRowsShow() {
        // Only 101002, a premium episode of show 1010, is starred, so favorites has a single
        // locked row.
        star(101002);
        Activity a = open(new ListDescriptor(1, 0));
        expect("[New! Rome's roads]", () -> texts(a, R.id.itemTitle));
        // On a list spanning several shows, the lock names the row's own show in its offer.
        row(a, 0).findViewById(R.id.premiumButton).performClick();
        assertEquals("This will add \"History Hours\" to My Shows\n\nDo you still want to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void playlistsSeededOpenedEditedAndRemoved() {
        // Starring 101001 gives the Favorites playlist one 30 min episode.
        star(101001);
        // A null descriptor opens the catalog screen without a list extra.
        Activity a = open(null);
        // The playlists fragment is put into the left container by hand, with its
        // PlaylistsDescriptor in the fragment's arguments and tag "0".
        android.app.Fragment playlists = MainFragment.newInstance(PlaylistListMainFragment.class, 2);
        playlists.getArguments().putParcelable("tv.wizzard.podcastapp.fragment_user_object", new PlaylistsDescriptor());
        a.getFragmentManager().beginTransaction().replace(R.id.leftContainer, playlists, "0").commit();
        expect("[Recent, Favorites, Downloads]", () -> texts(a, R.id.playlistTitle));
        // Only Favorites holds an episode: 1 episode of 30 min. Recent and Downloads are empty.
        expect("[0 Episodes: 0 sec , 1 Episodes: 30 min 0 sec , 0 Episodes: 0 sec ]", () -> texts(a, R.id.playlistDescription));
        assertEquals("[Next: Empty, Next: History Hours\n           The Bronze Age collapse, Next: Empty]",
                texts(a, R.id.playlistDescription2));
        // Tapping the Favorites row starts a catalog screen; the descriptor from that started
        // intent is opened through open().
        row(a, 1).findViewById(R.id.row_frame).performClick();
        Activity favorites = open(shadowOf(a).getNextStartedActivity().getParcelableExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR));
        expect("[New! The Bronze Age collapse]", () -> texts(favorites, R.id.itemTitle));

        // Edit mode plays the guided tour once: three steps, each dismissed with a tap.
        click(a.getWindow().getDecorView(), "Edit");
        // Edit mode shows the remove buttons (VISIBLE) on all three playlist rows.
        expect("[0, 0, 0]", () -> shown(a, R.id.row_remove_item));
        // Each tour step is an overlay added as the decor view's last child. The loop checks the
        // step's text and taps it away before the next step appears.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (String step : new String[]{"Delete", "Edit", "Reorder"}) {
            View overlay = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(find(overlay, step) != null);
            overlay.performClick();
        }
        // The screen draws again while the overlay leaves.
        decor.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        // Child count after the tour, used below to check that a second Edit adds no overlay.
        int children = decor.getChildCount();
        click(decor, "Done");
        expect("[8, 8, 8]", () -> shown(a, R.id.row_remove_item));
        click(decor, "Edit");
        expect("[0, 0, 0]", () -> shown(a, R.id.row_remove_item));
        assertEquals(children, decor.getChildCount());

        // Tapping Recent while editing starts PlaylistEditActivity for it.
        row(a, 0).findViewById(R.id.row_frame).performClick();
        Activity edit = Robolectric.buildActivity(PlaylistEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Recent", ((TextView) edit.findViewById(R.id.playlist_name)).getText().toString());
        ((TextView) edit.findViewById(R.id.playlist_name)).setText(" ");
        // A name of a single space is refused with a toast, and the editor stays open.
        edit.findViewById(R.id.playlist_save).performClick();
        assertEquals("Please enter a name for the playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.playlist_name)).setText("All unplayed");
        ((Spinner) edit.findViewById(R.id.playlist_newer_than)).setSelection(0);
        // A valid name saves, finishes the editor and renames the first playlist row.
        edit.findViewById(R.id.playlist_save).performClick();
        assertTrue(edit.isFinishing());
        expect("[All unplayed, Favorites, Downloads]", () -> texts(a, R.id.playlistTitle));
        // After the edit, the renamed playlist counts one 30 min episode.
        assertEquals("1 Episodes: 30 min 0 sec ", ((TextView) row(a, 0).findViewById(R.id.playlistDescription)).getText().toString());

        // Removing Downloads takes effect only after the confirm dialog's positive button.
        row(a, 2).findViewById(R.id.row_remove_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect("[All unplayed, Favorites]", () -> texts(a, R.id.playlistTitle));
    }

    @Test
    public void downloadIsStoredPlayedOfflineAndDeleted() {
        Activity a = open(new ListDescriptor(0, 1010));
        row(a, 0).findViewById(R.id.downloadButton).performClick();
        // The button's content description reports progress: "Downloading 0%" right after the
        // click, then "Downloaded".
        assertEquals("Downloading 0%", row(a, 0).findViewById(R.id.downloadButton).getContentDescription());
        expect("Downloaded", () -> "" + row(a, 0).findViewById(R.id.downloadButton).getContentDescription());
        File file = new File(ItemManager.get().getItem(101001).getDownloaded());
        // The stored file has the same length as the media file the backend serves.
        assertEquals(new File("stubs/backend/data/media/episode.mp3").length(), file.length());

        // Offline, only a local file can be played.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active network makes the app offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        // Position 1 is the first data row, because the search header takes position 0.
        list(a).performItemClick(row(a, 0), 1, 0);
        Activity pager = Robolectric.buildActivity(ItemPagerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Host.step();
        pager.findViewById(R.id.playImageButton).performClick();
        Host.until(() -> Host.sPlayer.isPlaying());
        // Playback uses the downloaded file's path rather than a remote address.
        assertEquals(file.getPath(), Host.sPlayer.getPlaybackItem().getUri().getPath());
        Activity back = open(new ListDescriptor(0, 1010));
        // Only the playing episode's row shows the playing marker when the list reopens.
        expect("[0, 8, 8]", () -> shown(back, R.id.itemPlaying));

        // On a downloaded episode the button asks to delete. Confirming removes the file, sets the
        // stored path to an empty string and turns the button back to "Download".
        row(back, 0).findViewById(R.id.downloadButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect("Download", () -> "" + row(back, 0).findViewById(R.id.downloadButton).getContentDescription());
        assertFalse(file.exists());
        assertEquals("", ItemManager.get().getItem(101001).getDownloaded());
    }

    /** Waits for the screen to show what is expected; a diff when it does not come. */
    private static void expect(String expected, Supplier<String> actual) {
        // If Host.until ends with an AssertionError, assertEquals reads the value once more so the
        // failure shows both expected and actual.
        try {
            Host.until(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    private void refresh(long destId) {
        // The extras ask the backend service to refresh the show with this id.
        mApp.startService(new Intent(mApp, BackendService.class).putExtra("tv.wizzard.podcastapp.refresh", true)
                .putExtra("tv.wizzard.podcastapp.destId", destId));
        // The refresh counts as done once the show's third item exists; for 1010 that is 1010 *
        // 100 + 3 = 101003.
        Host.until(() -> ItemManager.get().getItem(destId * 100 + 3) != null);
    }

    private static void star(long id) {
        Item i = ItemManager.get().getItem(id);
        i.setStar(true);
        ItemManager.get().updateItem(i);
    }

    private Activity open(ListDescriptor d) {
        Intent intent = new Intent(mApp, CatalogMainActivity.class);
        // Without a descriptor, the intent carries no list extra.
        if (d != null) intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, d);
        // The screen shown so far pauses, as when the user moves on.
        if (mShown != null) mShown.pause();
        // setup() takes the new screen through create, start and resume.
        mShown = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup();
        Host.settle(300);
        return mShown.get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView1);
    }

    /** Data row i (the episode lists have the search header as their first row). */
    private static View row(Activity a, int i) {
        // getChildAt only reaches rows that are laid out, so i must fall within the visible data
        // rows.
        return list(a).getChildAt(i + list(a).getHeaderViewsCount());
    }

    private static String texts(Activity a, int id) {
        List<String> texts = new ArrayList<>();
        // Starts after the header views and reads the view with this id from each laid-out data
        // row. Every data row must hold a TextView with that id.
        for (int i = list(a).getHeaderViewsCount(); i < list(a).getChildCount(); i++) {
            texts.add(((TextView) list(a).getChildAt(i).findViewById(id)).getText().toString());
        }
        // Uses List.toString, so the result looks like "[a, b, c]" and can be compared with one
        // literal.
        return texts.toString();
    }

    /** The visibility of the view in each data row. */
    private static String shown(Activity a, int id) {
        List<Integer> shown = new ArrayList<>();
        for (int i = list(a).getHeaderViewsCount(); i < list(a).getChildCount(); i++) {
            shown.add(list(a).getChildAt(i).findViewById(id).getVisibility());
        }
        // Visibilities as ints, e.g. "[0, 8, 8]", where 0 is VISIBLE and 8 is GONE.
        return shown.toString();
    }

    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0. The coordinates are relative to
        // v.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Depth-first search that returns the first TextView, v included, whose text equals the given
     * text exactly, or null if there is none.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View root, String text) {
        // If no view carries the text, find returns null and this call throws.
        find(root, text).performClick();
    }
}
