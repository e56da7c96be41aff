/*
 * Robolectric UI tests for the catalog screens. Each test builds CatalogMainActivity or a screen
 * it opens, then lets Host.step or Host.until run recorded service starts and the main looper
 * before reading views. open builds whichever activity an intent names, and confirm taps a show
 * detail's add/remove button and accepts its dialog. texts walks a view tree collecting the
 * visible texts that tests compare as strings. Expected titles and counts come from the categories
 * and shows that BackendServer answers with.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragmentActivity;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer, the catalog home, the category screen, My Shows and show detail. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Host.start runs before each test so the server and player binding exist before any activity.
     */
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void opensOnCatalogWhoseShowsAndSeeAllOpenTheirScreens() throws Exception {
        CatalogMainActivity main = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        ViewGroup sections = (ViewGroup) main.findViewById(R.id.catalog_shows_layout);
        // The home adds a category section each second: let the clock run ahead.
        Host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return sections.getChildCount() == 4;
        });
        assertEquals("Shows", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.nowPlayingContainerMain) instanceof NowPlayingFragment);
        // choice_title views across all sections, in layout order, name the four categories.
        assertEquals("[News, Comedy, Technology, Education]", texts(sections, R.id.choice_title).toString());
        assertEquals("[Morning Brief, World Desk, City Hall Weekly]", texts(sections.getChildAt(0), R.id.showWidgetTitle).toString());

        ((ViewGroup) sections.getChildAt(0).findViewById(R.id.choice_grid)).getChildAt(0).performClick();
        Activity detail = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Morning Brief", ((ActionBarActivity) detail).getSupportActionBar().getTitle());
        // With no favorites, downloads or extras, the detail screen shows only these buttons;
        // compare the longer list in the My Shows test.
        assertEquals("[Add to My Shows, Contact, Share, Episodes]", texts(detail.getWindow().getDecorView(), 0).toString());

        // The third section is Technology; its See all must target the category screen.
        sections.getChildAt(2).findViewById(R.id.see_all).performClick();
        Intent seeAll = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogShowRecyclerFragmentActivity.class.getName(), seeAll.getComponent().getClassName());
        Activity category = open(seeAll);
        RecyclerView shows = (RecyclerView) category.findViewById(R.id.shows_recycler);
        // Waits until the three rows are bound before reading them.
        Host.until(() -> shows.getChildCount() == 3);
        assertEquals("Technology", ((ActionBarActivity) category).getSupportActionBar().getTitle());
        assertEquals("[Code Review Radio, Gadget Garage, Open Source Stories]", texts(shows, R.id.showWidgetTitle).toString());

        // A search with no results leaves no rows of the search before it.
        SearchView search = (SearchView) category.findViewById(R.id.categories_search_bar);
        // Submitting the query runs the search; only Gadget Garage matches "ga".
        search.setQuery("ga", true);
        Host.until(() -> texts(shows, R.id.showWidgetTitle).toString().equals("[Gadget Garage]"));
        search.setQuery("xyzzy", true);
        // loadingView turning GONE marks the answer as handled; then no rows remain.
        Host.until(() -> category.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals("Results for xyzzy:", ((TextView) category.findViewById(R.id.categories_search_text)).getText().toString());
        assertEquals(0, shows.getChildCount());
    }

    @Test
    public void catalogHomeLeftBeforeItsSectionsLoadFetchesNoMore() {
        // Left once the categories are in, before the home's ticks reach Technology's shows.
        ActivityController<CatalogMainActivity> c = Robolectric.buildActivity(CatalogMainActivity.class).setup();
        // Category 3 stored means the home has its categories and is about to start its section
        // ticks.
        Host.until(() -> CategoryManager.get().getCategory(3) != null);
        c.pause().stop().destroy();
        // Ten rounds of 500 ms of looper time plus 100 ms of settling is about five seconds, more
        // than four one-second ticks need; still no fetch stores show 1007.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Host.settle(100);
        }
        assertEquals(null, ShowManager.get().getShow(1007));
    }

    @Test
    public void drawerPicksMyShowsWhichFollowsAddAndRemove() throws Exception {
        CatalogMainActivity main = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Five drawer entries; clicking position 1 picks My Shows.
        assertEquals(5, drawer.getCount());
        drawer.performItemClick(null, 1, 1);
        Host.step();
        // The drawer places its fragment under tag "0".
        assertTrue(main.getFragmentManager().findFragmentByTag("0") instanceof MyShowsRecyclerFragment);
        assertEquals("My Shows", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText());
        // The next start opens on the drawer entry picked last.
        CatalogMainActivity again = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        // Shows that the pick is remembered across a new activity instance.
        assertTrue(again.getFragmentManager().findFragmentByTag("0") instanceof MyShowsRecyclerFragment);

        // The show is stored by a catalog fetch; a favorite and a download add their buttons.
        new CatalogCategory(3, "Technology", () -> { }).fetchShows(null, 0, 60);
        // The fetch with limit 60 stores show 1007, so the detail screen can open it.
        Host.until(() -> ShowManager.get().getShow(1007) != null);
        // An item that is both starred and downloaded; the detail screen then lists the Favorites
        // and Downloads buttons.
        Item item = new Item();
        item.setItemId(100799);
        item.setDestId(1007);
        item.setStar(true);
        item.setDownloaded("/tmp/100799");
        ItemManager.get().updateItem(item);
        // The dest id is passed as a long.
        Activity detail = open(new Intent(main, CatalogShowDetailActivity.class).putExtra(CatalogShowDetailActivity.EXTRA_DEST_ID, 1007L));
        assertEquals("[Add to My Shows, Contact, Extras, Share, Episodes, Favorites, Downloads]",
                texts(detail.getWindow().getDecorView(), 0).toString());

        RecyclerView myShows = (RecyclerView) main.findViewById(R.id.shows_recycler);
        // My Shows is empty until the show is added.
        assertEquals(0, myShows.getAdapter().getItemCount());
        // The same button adds here and removes below; each confirm runs the work with Host.step.
        confirm(detail);
        Host.until(() -> myShows.getChildCount() == 1);
        assertEquals("[Code Review Radio]", texts(myShows, R.id.showWidgetTitle).toString());
        confirm(detail);
        Host.until(() -> myShows.getAdapter().getItemCount() == 0);
        // After removal, the Favorites and Downloads buttons are gone again.
        assertEquals("[Add to My Shows, Contact, Extras, Share, Episodes]", texts(detail.getWindow().getDecorView(), 0).toString());
    }

    @Test
    public void nowPlayingPanelStillSlidesAndClosesOnceTheScreenIsTurned() {
        // Three screens that each carry the now-playing panel; the pager gets list position 0 and
        // a descriptor for show 1007.
        Intent category = new Intent(RuntimeEnvironment.getApplication(), CatalogShowRecyclerFragmentActivity.class);
        Intent pager = new Intent(RuntimeEnvironment.getApplication(), ItemPagerActivity.class)
                .putExtra("tv.wizzard.podcastapp.list_position", (Integer) 0)
                .putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, 1007));
        for (ActivityController<? extends Activity> c : Arrays.asList(Robolectric.buildActivity(CatalogMainActivity.class),
                Robolectric.buildActivity(CatalogShowRecyclerFragmentActivity.class, category), Robolectric.buildActivity(ItemPagerActivity.class, pager))) {
            // recreate() rebuilds the activity as a screen turn does; the panel must still work
            // afterwards.
            Activity a = c.setup().recreate().get();
            Host.step();
            SlidingUpPanelLayout panel = (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
            panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // computeScroll advances the slide animation one step per round until the panel is
            // expanded.
            Host.until(() -> {
                panel.computeScroll();
                return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
            });
            ImageView upDown = (ImageView) a.findViewById(R.id.drawer_updown);
            // When expanded, the arrow shows ic_down.
            assertEquals(R.drawable.ic_down, shadowOf(upDown.getDrawable()).getCreatedFromResId());
            a.findViewById(R.id.cancel_now_playing).performClick();
            // Closing now playing leaves the panel with zero height.
            assertEquals(0, panel.getPanelHeight());
        }
    }

    /**
     * Resolves the activity class from the intent's component name, builds it with that intent,
     * and steps so that its started services and looper tasks run.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        Host.step();
        return activity;
    }

    /** Taps Add/Remove on the show detail and says yes. */
    private static void confirm(Activity detail) {
        // show_button_1 is the add/remove button; the positive button confirms, and Host.step runs
        // the resulting work.
        detail.findViewById(R.id.show_button_1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
    }

    /** The texts of the shown views with this id (0: the show detail's buttons), in layout order. */
    private static List<String> texts(View view, int id) {
        // A view that is not VISIBLE returns nothing for its whole subtree; a matching view's
        // children are not searched.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (id == 0 ? view instanceof LibsynInfoButton : view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }
}
