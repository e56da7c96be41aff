/*
 * Exercises the episode pager and the screens reached from it under Robolectric. Each test seeds
 * show 100 with four episodes a day apart, one per file kind, and opens ItemPagerActivity the way
 * a tapped list row would. It then drives pages, touch gestures, activity lifecycles, the shared
 * player Host.sPlayer and the intents that get started. Helpers advance the main looper in
 * milliseconds and use Host.until where the awaited result can land only after the looper is
 * idled. The page on screen is found by scroll offset, and the player's current video surface is
 * read from a private field by reflection.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Host;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode pager, the detail screens, video, bonus, comments and sharing. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDetailTest {
    /**
     * Index i is item id i + 1 and page i, because the release dates make the list newest first in
     * this order.
     */
    private static final String[] KINDS = {"audio", "video", "pdf", "text"};
    /**
     * Base URL of the media served to the tests. Each item's media URL is this plus its kind.
     */
    private static final String MEDIA = "http://127.0.0.1:18080/media/";

    @Before
    public void setUp() {
        Host.start();
        Show show = new Show();
        show.setDestId(100);
        show.setTitle("Show");
        ShowManager.get().updateShow(show);
        // Newest first: the list (and pager) order is audio, video, pdf, text.
        for (int i = 0; i < 4; i++) {
            Item item = new Item();
            item.setItemId(i + 1);
            item.setDestId(100);
            item.setTitle("Ep " + KINDS[i]);
            item.setFileClass(KINDS[i]);
            item.setMediaUrl(MEDIA + KINDS[i]);
            item.setBodyDirty("<p>Body of <b>" + KINDS[i] + "</b></p>");
            // Worked dates: audio is 1,000,000,000,000 ms, and video, pdf and text each follow
            // 86,400,000 ms (one day) earlier.
            item.setReleased(new Date(1000000000000L - i * 86400000L));
            item.setDuration(120);
            item.setLink("http://example.com/ep" + (i + 1));
            item.setCommentUrl("http://example.com/comments/" + (i + 1));
            // Only the audio episode has a bonus file and bonus PDF, so its page alone shows the
            // bonus button.
            if (i == 0) {
                item.setBonusUrl(MEDIA + "bonus");
                item.setBonusTitle("Extra");
                item.setBonusFileClass("audio");
                item.setPdf("http://example.com/bonus.pdf");
            }
            ItemManager.get().updateItem(item);
        }
    }

    /** Opens the pager as CatalogMainActivity.onSecondaryView does for a tapped row. */
    private static ActivityController<ItemPagerActivity> pager(int position) {
        Intent intent = new Intent(app(), ItemPagerActivity.class);
        // The element id is position + 1 because item ids follow list order here. The pager opens
        // on the matching page.
        intent.putExtra("tv.wizzard.podcastapp.list_element_id", (long) position + 1);
        intent.putExtra("tv.wizzard.podcastapp.list_position", position);
        intent.putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, 100));
        // After setup the main looper is advanced 600 ms so the pages are laid out before the
        // tests read them.
        ActivityController<ItemPagerActivity> c = Robolectric.buildActivity(ItemPagerActivity.class, intent).setup();
        idle(600);
        return c;
    }

    private static LibsynViewPager viewPager(Activity a) {
        return (LibsynViewPager) a.findViewById(R.id.viewPager);
    }

    private static View page(Activity a) {
        LibsynViewPager p = viewPager(a);
        for (int i = 0; i < p.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // Neighbouring attached pages sit at other offsets. Returns null when none lines up,
            // e.g. mid-scroll.
            if (p.getChildAt(i).getLeft() == p.getScrollX()) return p.getChildAt(i);
        }
        return null;
    }

    /**
     * Drags from x 300 to x 40 in 20 px moves, thirteen of them, with event times from 20 to 260
     * ms after down and up at 300 ms. The pager then gets a second to settle, and computeScroll
     * finishes the scroll.
     */
    private static void swipeLeft(LibsynViewPager p) {
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int x = 280; x >= 40; x -= 20) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 40, 300, 0));
        idle(1000);
        p.computeScroll();
    }

    private static void idle(long ms) {
        // The looper is advanced before Host steps, the reverse of the player test's idle, and in
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.step();
    }

    private static void tap(View v) {
        // The view must be visible before being clicked, so a hidden button fails here rather than
        // being clicked anyway.
        assertTrue(v.isShown());
        v.performClick();
        Host.step();
    }

    private static void playing(long itemId, int type) {
        // Waits until the player is playing the given item id with the given type. Episode
        // playback is checked with 1 and bonus playback with 2; a show's bonus has item id 0.
        Host.until(() -> Host.sPlayer.isPlaying() && Host.sPlayer.getPlaybackItem().getAssociatedItemId() == itemId
                && Host.sPlayer.getPlaybackItem().getType() == type);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Object surface() {
        // The SurfaceView the player currently holds, read by reflection, or null once released.
        return ReflectionHelpers.getField(Host.sPlayer, "_surfaceView");
    }

    @Test
    public void pagerOpensOnTappedEpisodeTurnsToCarModeAndSwipes() {
        ActivityController<ItemPagerActivity> c = pager(0);
        assertEquals("Ep audio", text(page(c.get()), R.id.itemTitle));
        tap(page(c.get()).findViewById(R.id.playImageButton));
        // Audio is playing, so the rotation below moves to car mode.
        playing(1, 1);

        // Turned to landscape while the episode's audio plays: car mode takes over.
        RuntimeEnvironment.setQualifiers("+land");
        // Recreating after switching to landscape makes the pager start CarModeActivity, which is
        // then built from that intent.
        c.recreate();
        idle(600);
        Intent carIntent = started();
        assertEquals(CarModeActivity.class.getName(), carIntent.getComponent().getClassName());
        Activity car = Robolectric.buildActivity(CarModeActivity.class, carIntent).setup().get();
        idle(600);
        assertEquals("Ep audio", text(car.findViewById(R.id.fragmentContainer), R.id.itemTitle));

        // A swipe turns the page, but not while the play ring is held (to scrub).
        LibsynViewPager p = viewPager(c.get());
        View ring = page(c.get()).findViewById(R.id.playImageButton);
        // A finger held down on the play ring blocks swiping: the swipe leaves page 0 in place.
        // After UP, the same swipe turns to page 1.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipeLeft(p);
        assertEquals(0, p.getCurrentItem());
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        swipeLeft(p);
        assertEquals(1, p.getCurrentItem());
        assertEquals("Ep video", text(page(c.get()), R.id.itemTitle));

        // A newer episode comes in: each page shows the episode at its place in the new list.
        Item newest = new Item();
        newest.setItemId(5);
        newest.setDestId(100);
        newest.setTitle("Ep new");
        newest.setFileClass("text");
        // Released a day after the audio episode, so it goes first in the list. Every other
        // episode moves one place down.
        newest.setReleased(new Date(1000000000000L + 86400000L));
        ItemManager.get().updateItem(newest);
        app().sendBroadcast(new Intent("tv.wizzard.podcastapp.DB_NEW_ADDED"));
        idle(600);
        // The pager stays at index 1, which now holds "Ep audio" instead of "Ep video".
        assertEquals("Ep audio", text(page(c.get()), R.id.itemTitle));
    }

    @Test
    public void pageOfAnEpisodeRemovedSinceIsRecreatedEmpty() {
        ActivityController<ItemPagerActivity> c = pager(3);
        // The pager is built on the last page, then all the show's items are removed. Recreating
        // must give an empty adapter rather than a page for the missing item.
        ItemManager.get().deleteItemsForShow(100);
        c.recreate();
        idle(600);
        assertEquals(0, viewPager(c.get()).getAdapter().getCount());
    }

    @Test
    public void eachDetailKindShowsItsFieldsAndCommentsOpenTheirPage() {
        ActivityController<ItemPagerActivity> c = pager(0);
        String[] titles = {"Audio", "Video", "PDF", "Text"};
        for (int i = 0; i < 4; i++) {
            viewPager(c.get()).setCurrentItem(i, false);
            idle(600);
            View page = page(c.get());
            assertEquals(titles[i], c.get().getTitle());
            assertEquals("Ep " + KINDS[i], text(page, R.id.itemTitle));
            // The date line shows exactly the item's getReleased string.
            assertEquals(ItemManager.get().getItem(i + 1).getReleased(), text(page, R.id.textView));
            // The HTML body is shown as plain text: tags are dropped and surrounding whitespace is
            // trimmed.
            assertEquals("Body of " + KINDS[i], text(page, R.id.itemDescription).trim());
            // A play ring is shown only for audio and video. Only video has a surface, and only
            // the audio episode shows the bonus button.
            assertEquals(i < 2, page.findViewById(R.id.playImageButton) != null && page.findViewById(R.id.playImageButton).isShown());
            assertEquals(i == 1, page.findViewById(R.id.surfaceView) != null);
            assertEquals(i == 0, page.findViewById(R.id.bonusButton).isShown());
        }

        // Scrolling the text up shrinks the image above it by as much.
        View page = page(c.get());
        int imageHeight = page.findViewById(R.id.itemImage).getHeight();
        // Scrolling the text 100 px up must shrink the header image by 100 px once a frame has
        // passed.
        page.findViewById(R.id.observableScrollview).scrollTo(0, 100);
        idle(100);
        assertEquals(imageHeight - 100, page.findViewById(R.id.itemImage).getHeight());

        // The loop left the text episode on screen, so the comment page opens with its title and
        // its comment URL, ending in 4.
        tap(page.findViewById(R.id.commentButton));
        Intent comment = started();
        assertEquals("Ep text", comment.getStringExtra("comment_title"));
        Activity web = Robolectric.buildActivity(CommentActivity.class, comment).setup().get();
        assertEquals("Ep text", web.getTitle());
        // The comment screen's only content view is the WebView.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://example.com/comments/4", shadowOf(webView).getLastLoadedUrl());

        viewPager(c.get()).setCurrentItem(2, false);
        idle(100);
        // The PDF page's button hands the media URL to an external viewer as application/pdf.
        tap(page(c.get()).findViewById(R.id.openPdfButton));
        Intent pdf = started();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(Uri.parse(MEDIA + "pdf"), pdf.getData());
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void videoSurfaceIsAttachedKeptForFullscreenAndCleared() {
        ActivityController<ItemPagerActivity> c = pager(1);
        View page = page(c.get());
        tap(page.findViewById(R.id.playImageButton));
        playing(2, 1);
        // Playing the video attaches it to the page's own surface.
        assertSame(page.findViewById(R.id.surfaceView), surface());

        idle(600);
        tap(page.findViewById(R.id.fullscreenButton));
        Intent full = started();
        assertEquals(2L, full.getLongExtra("tv.wizzard.podcastapp.list_element_id", 0));
        // Lifecycle order as on a device: the pager pauses, the fullscreen activity starts and
        // resumes, and only then the pager stops. The surface must pass to the fullscreen view and
        // playback must keep going.
        c.pause();
        ActivityController<BonusVideoFullscreenActivity> f = Robolectric.buildActivity(BonusVideoFullscreenActivity.class, full).setup();
        c.stop();
        idle(100);
        assertSame(f.get().findViewById(R.id.surfaceView), surface());
        assertTrue(Host.sPlayer.isPlaying());

        // Tapping the video shows its controls. After 600 ms the restore button is shown and
        // finishes the fullscreen activity.
        tap(f.get().findViewById(R.id.surfaceView));
        idle(600);
        tap(f.get().findViewById(R.id.restoreButton));
        assertTrue(f.get().isFinishing());
        f.pause();
        // The reverse handover: the pager resumes before the fullscreen activity stops and is
        // destroyed, and the surface returns to the page.
        c.restart().resume();
        f.stop().destroy();
        idle(100);
        assertSame(page.findViewById(R.id.surfaceView), surface());
        assertTrue(Host.sPlayer.isPlaying());

        // Stopping the pager with nothing else shown releases the surface.
        c.pause().stop();
        assertNull(surface());
    }

    @Test
    public void bonusWindowOpensWithTheItemsBonusPlaysItZoomsAndSavesTheWallpaper() throws Exception {
        File png = new File(app().getCacheDir(), "wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 20×10 PNG written to the cache serves as the audio episode's wallpaper.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Item item = ItemManager.get().getItem(1);
        item.setWallpaper(Uri.fromFile(png).toString());
        ItemManager.get().updateItem(item);

        ActivityController<ItemPagerActivity> c = pager(0);
        tap(page(c.get()).findViewById(R.id.bonusButton));
        Intent intent = started();
        assertEquals(1L, intent.getLongExtra("tv.wizzard.podcastapp.info_item_id", 0));
        // The bonus window is given a positive floating width.
        assertTrue(intent.getIntExtra("tv.wizzard.podcastapp.floating_width", 0) > 0);
        ActivityController<BonusActivity> b = Robolectric.buildActivity(BonusActivity.class, intent).setup();
        BonusActivity bonus = b.get();
        assertEquals("Extra", text(bonus.findViewById(R.id.infoContainer), R.id.bonusTitle));

        tap(bonus.findViewById(R.id.bonusPdfButton));
        assertEquals(Uri.parse("http://example.com/bonus.pdf"), started().getData());

        ImageView wallpaper = (ImageView) bonus.findViewById(R.id.bonusWallpaper);
        Host.until(() -> wallpaper.getDrawable() != null);
        tap(wallpaper);
        ViewGroup main = (ViewGroup) bonus.findViewById(R.id.main_container);
        // Tapping the wallpaper zooms it, hides the info panel and adds the save button as the
        // container's last child.
        View save = main.getChildAt(main.getChildCount() - 1);
        assertTrue(save instanceof SaveGalleryButton);
        assertFalse(bonus.findViewById(R.id.infoContainer).isShown());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Whatever is written to this images URI lands in the buffer. Write permission is granted
        // so saving goes ahead.
        shadowOf(app().getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(save);
        idle(200);
        assertTrue(saved.size() > 0);
        assertEquals("Image Saved", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Tapping the zoomed image brings the info panel back and removes the save button.
        tap(bonus.findViewById(R.id.expanded_image));
        assertTrue(bonus.findViewById(R.id.infoContainer).isShown());
        assertFalse(save.isAttachedToWindow());

        tap(bonus.findViewById(R.id.bonusPlayButton));
        idle(600);
        tap(bonus.findViewById(R.id.playImageButton));
        // The bonus plays with type 2 under item 1, from the bonus URL.
        playing(1, 2);
        assertEquals(Uri.parse(MEDIA + "bonus"), Host.sPlayer.getPlaybackItem().getUri());
        // Closing the bonus window pauses the bonus.
        b.pause().stop().destroy();
        // Tearing down the bonus window leaves the player paused.
        assertTrue(Host.sPlayer.isPaused());
    }

    @Test
    public void eachShowsBonusPlaysItsOwnFile() {
        // Two shows in turn, to check that each opens its own bonus URL, not the previous show's.
        for (long destId = 101; destId <= 102; destId++) {
            Show show = new Show();
            show.setDestId(destId);
            show.setTitle("Show " + destId);
            show.setBonusUrl(MEDIA + "showbonus" + destId);
            show.setBonusFileClass("audio");
            ShowManager.get().updateShow(show);
            ActivityController<ShowExtrasActivity> c = Robolectric.buildActivity(ShowExtrasActivity.class,
                    new Intent(app(), ShowExtrasActivity.class).putExtra(ShowContactActivity.EXTRA_DEST_ID, destId)).setup();
            idle(600);
            tap(c.get().findViewById(R.id.playImageButton));
            // A show's bonus plays with item id 0, since it belongs to no episode.
            playing(0, 2);
            assertEquals(Uri.parse(MEDIA + "showbonus" + destId), Host.sPlayer.getPlaybackItem().getUri());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void eachShareKindBuildsItsIntent() throws Exception {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Intent twitter = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.twitter.android");
        // Registers a handler for the text message, mail and package-targeted send intents so each
        // resolves. Nothing is registered for the fourth button.
        for (Intent app : new Intent[]{sms, mail, twitter}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "handler";
            info.activityInfo.name = "handler.Activity";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(app, info);
        }
        ActivityController<ItemPagerActivity> c = pager(0);
        int[] buttons = {R.id.share_message_button, R.id.share_email_button, R.id.share_twitter_button, R.id.share_facebook_button};
        Intent[] sent = new Intent[4];
        for (int i = 0; i < 4; i++) {
            // The share menu is reopened for each kind. Tapping a kind dismisses it and, once the
            // intent is built off the looper, starts an activity.
            tap(page(c.get()).findViewById(R.id.shareButton));
            Dialog menu = ShadowDialog.getLatestDialog();
            tap(menu.findViewById(buttons[i]));
            assertFalse(menu.isShowing());
            Host.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
            sent[i] = started();
        }
        String link = "http://example.com/ep1";
        // The message carries a short link from the shortener, which leads to the episode's link.
        assertTrue(sent[0].filterEquals(sms));
        String body0 = sent[0].getStringExtra("sms_body");
        // "Ep audio " is nine characters, so the rest of the body is the short link.
        assertTrue(body0.startsWith("Ep audio http://127.0.0.1:18080/s/"));
        // Redirects are not followed, so the shortener's Location header can be compared with the
        // episode's link.
        HttpURLConnection http = (HttpURLConnection) new URL(body0.substring(9)).openConnection();
        http.setInstanceFollowRedirects(false);
        assertEquals(link, http.getHeaderField("Location"));
        assertTrue(sent[1].filterEquals(mail));
        assertEquals("Ep audio", sent[1].getStringExtra(Intent.EXTRA_SUBJECT));
        Spanned body = (Spanned) sent[1].getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals("Ep audio", body.toString());
        // The mail body shows only the title; the link is carried as a URLSpan.
        assertEquals(link, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        assertTrue(sent[2].filterEquals(twitter));
        assertEquals("Ep audio " + link, sent[2].getStringExtra(Intent.EXTRA_TEXT));
        // No Facebook app: the share sheet.
        assertEquals(Intent.ACTION_CHOOSER, sent[3].getAction());
        // With no handler for the fourth kind, a chooser wraps a plain text intent holding the
        // title and the link.
        Intent shared = sent[3].getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(shared);
        assertEquals("Ep audio " + link, shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
