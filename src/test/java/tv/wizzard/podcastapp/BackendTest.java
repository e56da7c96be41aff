/*
 * Robolectric tests for the app's backend refresh path. Starting the catalog main activity, or
 * starting BackendService with the refresh extra, makes the app fetch from BackendServer (started
 * by Host.start). The fetched results are written into the local database as shows, items and
 * categories, and actions prefixed "tv.wizzard.podcastapp." are broadcast. Each test installs a
 * show, triggers work, then calls Host.until to run recorded service starts and the main looper
 * until a broadcast or stored value appears. Tests clear recorded broadcasts before each phase,
 * since sent scans every broadcast recorded so far.
 */
package tv.wizzard.podcastapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The Robolectric application, read after Host.start; refresh, setOnline and sent all go
     * through it, so its recorded broadcasts and service starts carry over between one test's
     * phases.
     */
    private Application mApp;

    @Before
    public void setUp() {
        // Must run before any activity is built: it starts BackendServer and binds the media
        // player service.
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startRefreshesAppCategoriesAndInstalledShows() {
        // Installed before the activity starts, so the launch refresh covers show 1007.
        install(1007);
        Robolectric.buildActivity(CatalogMainActivity.class).setup();
        // DB_UPDATE_COMPLETE for 1007 ends the refresh; the assertions below read what it stored.
        Host.until(() -> sent("DB_UPDATE_COMPLETE", 1007));
        assertTrue(ApplicationManager.get().getApplication().hasAlerts());
        // Settings from the backend are stored as preferences; the login timeout reads back as 30.
        assertEquals(30, Utils.readLongPreference("libsyn_login_timeout"));
        assertEquals(4, CategoryManager.get().queryCategories().getCount());
        Show show = ShowManager.get().getShow(1007);
        assertEquals("Code Review Radio", show.getTitle());
        assertEquals(3, show.getItemCount());
        // The refresh keeps the install position that install() wrote instead of resetting it.
        assertEquals(0, show.getInstallPosition());
        assertEquals("Naming things", ItemManager.get().getItem(100701).getTitle());
        assertTrue(sent("DB_CATEGORIES_COMPLETE", 0) && sent("DB_NEW_ADDED", 0));
        // The show's first load is reported to the screens that show it.
        assertTrue(sent("DB_SHOW_UPDATED", 1007));

        // A changed episode is written back and reported; the main screen refreshes only once.
        Item item = ItemManager.get().getItem(100701);
        // A stale local title gives the next refresh a difference to write back.
        item.setTitle("Old title");
        ItemManager.get().updateItem(item);
        // From here, sent sees only broadcasts from the second refresh.
        shadowOf(mApp).clearBroadcastIntents();
        // The loop drains every recorded service start and fails on one aimed at BackendService,
        // so this launch does not refresh again.
        Robolectric.buildActivity(CatalogMainActivity.class).setup();
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertFalse(next.getComponent().getClassName().equals(BackendService.class.getName()));
        }
        // Started explicitly because the second launch did not start one.
        refresh(1007);
        Host.until(() -> sent("DB_UPDATE_COMPLETE", 1007));
        // The backend's title replaced the stale one.
        assertEquals("Naming things", ItemManager.get().getItem(100701).getTitle());
        assertTrue(sent("DB_SHOW_UPDATED", 1007));
        // The changed episode is not counted as new, so no DB_NEW_ADDED goes out.
        assertFalse(sent("DB_NEW_ADDED", 0));
    }

    /** The network check of the first fetch off the main thread takes a second, as a slow answer would. */
    @Implements(ConnectivityManager.class)
    public static class SlowFirstFetch extends ShadowConnectivityManager {
        /**
         * getAndSet(false) lets exactly one caller through the sleep, even when two background
         * threads race.
         */
        private static final AtomicBoolean sSlow = new AtomicBoolean(true);

        @Implementation
        @Override
        protected NetworkInfo getActiveNetworkInfo() {
            // Main-thread calls never sleep; only the first background check waits 1000 ms, and
            // later ones go straight to the shadow's answer.
            if (Looper.myLooper() != Looper.getMainLooper() && sSlow.getAndSet(false)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Interruption is wrapped as unchecked because the overridden method cannot
                    // throw it.
                    throw new RuntimeException(e);
                }
            }
            return super.getActiveNetworkInfo();
        }
    }

    @Test
    @Config(shadows = SlowFirstFetch.class)
    public void fetchShowsPagesFiltersAndKeepsInstallState() {
        // Lets the test check below that catalog fetches keep an installed show's position.
        install(1008);
        // A one-element array so the lambda can increment it; each finished fetch runs the
        // callback once.
        final int[] calls = {0};
        CatalogCategory all = new CatalogCategory(0, "Shows", () -> calls[0]++);
        // The first page's answer is slow; the pages still arrive in the order they were asked for.
        all.fetchShows(null, 0, 5);
        // Second page: offset 10, limit 5, empty search, asked while the first page (offset 0,
        // null search) is held by the one-second check.
        all.fetchShows("", 10, 5);
        Host.until(() -> calls[0] == 2);
        // 7 is the rows of both answers together; position 0 comes from the offset-0 page and
        // position 6 from the offset-10 page.
        assertEquals(7, all.getShowCount());
        assertEquals("Morning Brief", all.getShowAtPosition(0).getTitle());
        assertEquals("Language Lab", all.getShowAtPosition(6).getTitle());

        CatalogCategory tech = new CatalogCategory(3, "Technology", () -> calls[0]++);
        // The term "GA" narrows category 3 to the one show Gadget Garage, id 1008.
        tech.fetchShows("GA", 0, 50);
        Host.until(() -> calls[0] == 3);
        assertEquals(1, tech.getShowCount());
        Show show = ShowManager.get().getShow(1008);
        assertEquals("Gadget Garage", show.getTitle());
        // The fetch stored 1008 without losing install position 0; show 1001 was fetched but never
        // installed, so it stays at -1.
        assertEquals(0, show.getInstallPosition());
        assertEquals(-1, ShowManager.get().getShow(1001).getInstallPosition());
    }

    @Test
    public void customRssShowLoadsAndOpensOrIsRemoved() {
        // The show fragment is placed in leftContainer so its add-feed button is on screen;
        // Host.step runs the commit.
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) MainFragment.newInstance(CatalogShowFragment.class, 0);
        activity.getFragmentManager().beginTransaction().replace(R.id.leftContainer, fragment).commit();
        Host.step();

        // An empty URL gets a toast and stores nothing, so queryMyShows("") finds no row.
        addFeed(fragment, "");
        assertEquals("Please enter a feed URL", ShadowToast.getTextOfLatestToast());
        assertFalse(ShowManager.get().queryMyShows("").moveToFirst());

        // A feed served by BackendServer; success opens a list activity whose descriptor targets
        // the new show.
        addFeed(fragment, BackendServer.BASE + "rss/feed.xml");
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ListDescriptor list = shadowOf(activity).getNextStartedActivity().getParcelableExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR);
        // The first custom feed in this test is stored under destId -2; the failing feed below
        // must not create -3.
        assertEquals(-2, list.getDestId());
        Show show = ShowManager.get().getShow(-2);
        assertEquals("Backyard Birding", show.getTitle());
        assertEquals(3, show.getItemCount());
        assertEquals(0, show.getInstallPosition());

        // A missing feed: wait until some dialog other than the prompt is the latest, then read
        // its message.
        AlertDialog prompt = addFeed(fragment, BackendServer.BASE + "rss/missing.xml");
        Host.until(() -> ShadowDialog.getLatestDialog() != prompt);
        assertEquals("The RSS feed could not be read.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The failure stores no show and starts no activity.
        assertNull(ShowManager.get().getShow(-3));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineRefreshReportsOnceAndMarksShowsFailed() {
        // Refreshed online first so show 1001 has its 3 items before going offline.
        install(1001);
        refresh(1001);
        Host.until(() -> ShowManager.get().getShow(1001).getItemCount() == 3);
        // An episode published later, which only the refresh after the offline one brings.
        DB.get().getWritableDatabase().delete("items", "_id=?", new String[]{"100103"});
        // Only broadcasts from the offline launch are seen by sent below.
        shadowOf(mApp).clearBroadcastIntents();
        setOnline(false);
        Robolectric.buildActivity(CatalogMainActivity.class).setup();
        Host.until(() -> sent("DB_UPDATE_COMPLETE", 1001));
        // The offline refresh marks the show failed with an item count of -1.
        assertEquals(-1, ShowManager.get().getShow(1001).getItemCount());
        // The flag is set after the first offline report; the offline refresh below must send no
        // DEVICE_OFFLINE again.
        assertTrue(Utils.readBooleanPreference("libsyn_offline_sent"));
        final int[] calls = {0};
        CatalogCategory all = new CatalogCategory(0, "Shows", () -> calls[0]++);
        // While offline the fetch still calls back, with zero shows.
        all.fetchShows(null, 0, 50);
        Host.until(() -> calls[0] == 1);
        assertEquals(0, all.getShowCount());

        shadowOf(mApp).clearBroadcastIntents();
        refresh(1001);
        Host.until(() -> sent("DB_UPDATE_COMPLETE", 1001));
        assertFalse(sent("DEVICE_OFFLINE", 0));

        // Back online, the refresh restores all 3 items, DEVICE_ONLINE goes out, the flag clears,
        // and the deleted episode 100103 returns marked new.
        setOnline(true);
        refresh(1001);
        Host.until(() -> ShowManager.get().getShow(1001).getItemCount() == 3);
        Host.until(() -> sent("DEVICE_ONLINE", 0));
        assertFalse(Utils.readBooleanPreference("libsyn_offline_sent"));
        assertTrue(ItemManager.get().getItem(100103).isNew());
    }

    /**
     * Stores a Show with only its destId and install position 0 set; every other field keeps its
     * default.
     */
    private static void install(long destId) {
        Show show = new Show();
        show.setDestId(destId);
        show.setInstallPosition(0);
        ShowManager.get().updateShow(show);
    }

    /**
     * Robolectric only records the start; Host.step later runs BackendService with this intent.
     */
    private void refresh(long destId) {
        mApp.startService(new Intent(mApp, BackendService.class).putExtra("tv.wizzard.podcastapp.refresh", true)
                .putExtra("tv.wizzard.podcastapp.destId", destId));
    }

    /**
     * Taps rss_add, types into the EditText that is the first child of the dialog's custom view,
     * and presses the positive button. Returns the prompt so callers can tell a later dialog from
     * it.
     */
    private AlertDialog addFeed(MainFragment fragment, String url) {
        fragment.getView().findViewById(R.id.rss_add).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0)).setText(url);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
        return prompt;
    }

    /**
     * Replaces the active network with a Wi-Fi info marked available, whose connected flag and
     * detailed state follow online.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /** Whether the action went out, with that destId unless destId is 0. */
    private boolean sent(String action, long destId) {
        // A copy: the app's background work may still be sending while this looks.
        for (Intent i : shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
            // destId 0 matches any intent of that action; otherwise an absent extra reads as -1,
            // which never equals a real id. For example, sent("DB_SHOW_UPDATED", 1007) matches an
            // intent whose destId extra is 1007.
            if (i.getAction().equals("tv.wizzard.podcastapp." + action) && (destId == 0 || i.getLongExtra("destId", -1) == destId)) {
                return true;
            }
        }
        return false;
    }
}
