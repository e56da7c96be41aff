/*
 * Drives playback end to end under Robolectric. Each test seeds one show (dest id 7) and three
 * two-minute audio episodes, then opens ItemPagerActivity on that show's list. It clicks page
 * buttons or the now-playing panel and checks the shared MediaPlayerService, the stored Item rows,
 * the posted notification and the shadow system services. Each click is followed by Host.step or
 * idle, so the work it starts has run before the assertions. Pages are looked up by title because
 * the pager keeps several pages attached at once.
 */
package tv.wizzard.podcastapp.Player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import tv.wizzard.podcastapp.Alarm.AlarmDetails;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Host;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback from the episode pager through the bound service, the panel and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Application context used to build intents and to reach the notification, wifi and alarm
     * services.
     */
    private Application mApp;
    /**
     * The same instance as Host.sPlayer, so the tests read back exactly the state the UI clicks
     * drive.
     */
    private MediaPlayerService mService;
    private ActivityController<ItemPagerActivity> mPager;

    @Before
    public void setUp() {
        // Host.start runs before Host.sPlayer or any manager is read.
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        mService = Host.sPlayer;
        Show show = new Show();
        show.setDestId(7);
        show.setTitle("The Show");
        // Dest id 7 ties the items below to this show and gives the notification and panel the
        // title "The Show".
        ShowManager.get().updateShow(show);
        // Newest first: Episode 1, 2, 3 (ids 101-103), two minutes each.
        for (int i = 1; i <= 3; i++) {
            Item item = new Item();
            // Item ids 101 to 103, so assertPlaying(102) means Episode 2.
            item.setItemId(100 + i);
            item.setDestId(7);
            item.setTitle("Episode " + i);
            item.setFileClass("audio");
            item.setMediaUrl("http://example.com/" + i + ".mp3");
            // Duration is in seconds: 120 s, which makes a quarter turn of the play ring 30 s and
            // lets three 30 s skips plus 30 s of idling reach the end.
            item.setDuration(120);
            // Worked dates: Episode 1 is 9,000,000 ms, Episode 2 is 8,000,000 and Episode 3 is
            // 7,000,000, so Episode 1 is newest and comes first.
            item.setReleased(new Date(1000000L * (10 - i)));
            ItemManager.get().updateItem(item);
        }
    }

    /** Opens the pager on Episode 2 of the show's list. */
    private ItemPagerActivity open() {
        // Position 1 in a newest-first list of three is Episode 2, the middle page. Both
        // neighbours are therefore attached and next and previous both exist.
        Intent intent = new Intent(mApp, ItemPagerActivity.class)
                .putExtra("tv.wizzard.podcastapp.list_position", (Integer) 1)
                .putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, 7));
        mPager = Robolectric.buildActivity(ItemPagerActivity.class, intent).setup();
        ItemPagerActivity a = mPager.get();
        // Pages are filled in after setup, so this waits until a play button exists before idling
        // a second.
        Host.until(() -> a.findViewById(R.id.playImageButton) != null);
        idle(1);
        return a;
    }

    /** Opens the pager and taps Episode 2's play button. */
    private ItemPagerActivity openAndPlay() {
        ItemPagerActivity a = open();
        // Clicks the button on the page titled "Episode 2", not the first child, because child
        // order need not follow page position. Five idle seconds leave playback a few seconds in.
        page(a, "Episode 2").findViewById(R.id.playImageButton).performClick();
        idle(5);
        return a;
    }

    /**
     * Scans the pager's attached children for the one whose itemTitle matches. A page that is not
     * attached, or a wrong title, fails with an AssertionError.
     */
    private static View page(ItemPagerActivity a, String title) {
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (text(child, R.id.itemTitle).equals(title)) return child;
        }
        throw new AssertionError("no page " + title);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view with that id in the activity, which reaches the now-playing panel's
     * controls, and steps Host once so the service reacts before the next assertion.
     */
    private static void click(ItemPagerActivity a, int id) {
        a.findViewById(id).performClick();
        Host.step();
    }

    /**
     * Steps Host, moves the main looper's clock forward by the given seconds (running tasks that
     * fall due), then steps Host again. The tests use it as simulated listening time.
     */
    private static void idle(int seconds) {
        Host.step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.step();
    }

    /**
     * Reads the first notification the shadow NotificationManager holds, which the tests treat as
     * the player's notification.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * Checks both the service state and the item behind the current playback item, so playing the
     * wrong episode fails too.
     */
    private void assertPlaying(long itemId) {
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        assertEquals(itemId, mService.getPlaybackItem().getAssociatedItemId());
    }

    @Test
    public void playPauseResumeSkipBackAndPanel() {
        ItemPagerActivity a = open();
        // Before anything has played, tapping the panel title starts no activity.
        click(a, R.id.nowPlayingTitle); // nothing played yet: nothing opens
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        View page = page(a, "Episode 2");
        page.findViewById(R.id.playImageButton).performClick();
        idle(5);
        assertPlaying(102);
        // Playback also flags the stored Item as playing, not only the service.
        assertTrue(ItemManager.get().getItem(102).isPlaying());
        Notification n = notification();
        assertEquals("The Show", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 2", n.extras.getString(Notification.EXTRA_TEXT));
        // While playing, Pause is the second notification action. After pausing, the first action
        // reads Play.
        assertEquals("Pause", n.actions[1].title);
        View panel = a.findViewById(R.id.nowPlayingContainerItemPager);
        assertEquals("Episode 2", text(panel, R.id.nowPlayingTitle));
        assertEquals("The Show", text(panel, R.id.nowPlayingShow));

        page.findViewById(R.id.playImageButton).performClick();
        // Progress is read right after the pause click. It must not move during ten idle seconds
        // and must match the position saved to the item's lastPlayed.
        int pos = mService.getProgress();
        idle(10);
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
        assertEquals(pos, mService.getProgress());
        assertEquals(pos, ItemManager.get().getItem(102).getLastPlayed());
        assertEquals("Play", notification().actions[0].title);
        // Resuming continues from the paused position rather than from the start.
        page.findViewById(R.id.playImageButton).performClick();
        Host.step();
        assertPlaying(102);
        assertEquals(pos, mService.getProgress());

        // Guards the next step. With pos under 30, e.g. 5 s, going back 30 s clamps to 0 instead
        // of -25.
        assertTrue(pos > 0 && pos < 30);
        page.findViewById(R.id.mediaBack30).performClick();
        Host.step();
        assertEquals(0, mService.getProgress());

        // The panel's title returns to the playing episode: the list, then the pager on it.
        click(a, R.id.nowPlayingTitle);
        // The started intent reopens the pager on Episode 2: element id 102 at list position 1.
        Intent pagerIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
        assertEquals(102L, pagerIntent.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
        assertEquals(1, pagerIntent.getSerializableExtra("tv.wizzard.podcastapp.list_position"));

        // Another episode played while this one is paused takes over its player and wifi lock.
        page.findViewById(R.id.playImageButton).performClick();
        // Episode 2 was just paused by the click above. Starting Episode 3 must leave one wifi
        // lock held, not one per episode.
        page(a, "Episode 3").findViewById(R.id.playImageButton).performClick();
        idle(1);
        assertPlaying(103);
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // getActiveLockCount counts locks currently held, so a second lock left held by Episode 2
        // would show as 2.
        assertEquals(1, shadowOf(wm).getActiveLockCount());
    }

    @Test
    public void ringScrubTakenByAParentStillSeeksAndFreesTheSwipe() throws Exception {
        ItemPagerActivity a = openAndPlay();
        View ring = page(a, "Episode 2").findViewById(R.id.playImageButton);
        // Touch coordinates are relative to the ring view, so its centre is half its width and
        // height.
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f;
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        Thread.sleep(300); // a drag only counts 250 ms after touch down
        // Dragged to the right of the centre: a quarter of the ring, 30 s of 120.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx + 200, cy, 0));
        // CANCEL replaces UP, as when a parent takes over the gesture. The seek must still be
        // applied and the pager re-enabled for swiping.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, cx + 200, cy, 0));
        Host.step();
        // Worked number: 200 px straight right of centre is 90° of 360°, a quarter of 120 s, so 30
        // s.
        assertEquals(30, mService.getProgress());
        assertTrue(a.findViewById(R.id.viewPager).isEnabled());
    }

    @Test
    public void nextAndPreviousThroughTheListKeepEachPosition() {
        ItemPagerActivity a = openAndPlay();
        // Fifteen more seconds of play, so pos is roughly 20 s into Episode 2.
        idle(15);
        int pos = mService.getProgress();
        page(a, "Episode 2").findViewById(R.id.mediaNext).performClick();
        idle(1);
        assertPlaying(103);
        // The pager follows playback to index 2, Episode 3's page.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        Item left = ItemManager.get().getItem(102);
        // Leaving an episode for the next one saves where it stopped and clears its playing flag.
        assertEquals(pos, left.getLastPlayed());
        assertFalse(left.isPlaying());

        // Next at the end of the list runs to the end of the episode.
        page(a, "Episode 3").findViewById(R.id.mediaNext).performClick();
        idle(1);
        // At the end of the list Next stops playback but keeps Episode 3 as the current item, so
        // Previous still has a starting point.
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals(103, mService.getPlaybackItem().getAssociatedItemId());

        // Previous goes back to Episode 2 where it was left, then to Episode 1, then to its start.
        click(a, R.id.nowPlayingPrev);
        idle(1);
        assertPlaying(102);
        // Episode 2 resumes from its saved position. The one second of idle may add up to a
        // second.
        assertTrue(mService.getProgress() >= pos && mService.getProgress() <= pos + 1);
        click(a, R.id.nowPlayingPrev);
        idle(3);
        assertPlaying(101);
        // Three seconds into Episode 1, which has nothing before it, Previous restarts it at 0 and
        // keeps the same item.
        click(a, R.id.nowPlayingPrev);
        assertPlaying(101);
        assertEquals(0, mService.getProgress());
    }

    @Test
    public void endOfEpisodeRepeatsContinuesOrSleeps() {
        ItemPagerActivity a = openAndPlay();
        // Turns repeat on before the episode runs out.
        click(a, R.id.nowPlayingRepeatButton);
        toEnd(a);
        assertPlaying(102);
        // With repeat on, the end restarts the same episode (under 10 s again) and still marks it
        // played.
        assertTrue(mService.getProgress() < 10);
        assertTrue(ItemManager.get().getItem(102).isPlayed());

        // Clicking repeat again turns it off. The two preferences then make the end move down the
        // list to Episode 3, with the pager following to index 2.
        click(a, R.id.nowPlayingRepeatButton);
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        Utils.saveBooleanPreference(true, "libsynPlayTopToBottom");
        toEnd(a);
        assertPlaying(103);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());

        // The current choice is 0. Per the assertions below, choice 7 stops playback when the
        // episode ends and resets the sleep setting to 0.
        pickSleep(a, 0, 7);
        toEnd(a);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals(0, mService.getSleepSetting());
    }

    /** Skips ahead from the panel to near the end, then lets the episode end. */
    private static void toEnd(ItemPagerActivity a) {
        // Worked numbers: from about 5 s in, three 30 s skips give 95 s of 120. Thirty idle
        // seconds then pass the end.
        for (int i = 0; i < 3; i++) click(a, R.id.nowPlayingForward30);
        idle(30);
    }

    /** Opens the panel's sleep dialog, checks the current choice and picks another. */
    private void pickSleep(ItemPagerActivity a, int current, int choice) {
        click(a, R.id.nowPlayingSleepButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sleep dialog offers eight choices. The checked row is the current setting.
        assertEquals(8, dialog.getListView().getCount());
        assertEquals(current, dialog.getListView().getCheckedItemPosition());
        // Choosing a row applies it and dismisses the dialog without a separate confirm button.
        shadowOf(dialog.getListView()).performItemClick(choice);
        Host.step();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sleepTimerStopsPlaybackAndCanBeSetAgain() {
        ItemPagerActivity a = openAndPlay();
        View panel = a.findViewById(R.id.nowPlayingContainerItemPager);
        // Two rounds show that an expired timer returns the dialog's choice to 0 and can be set
        // again.
        for (int round = 0; round < 2; round++) {
            pickSleep(a, 0, 1);
            // Choice 1 sets a 300 s countdown.
            assertEquals(300, mService.getSleepSecondsRemaining());
            idle(2);
            // After two idle seconds about 298 s remain, shown on the button as "04:58".
            assertTrue(text(panel, R.id.nowPlayingSleepButton).startsWith("04:5"));
            // This pauses playback. The countdown keeps running while paused: after 300 more
            // seconds the player stops, the remaining time becomes -1 and the label goes back to
            // "Sleep".
            click(a, R.id.nowPlayingPlayButton);
            idle(300);
            assertEquals(MediaPlayerService.STOPPED, mService.getState());
            assertEquals(-1, mService.getSleepSecondsRemaining());
            assertEquals("Sleep", text(panel, R.id.nowPlayingSleepButton));
            // After the timer stops playback, Play resumes Episode 2.
            click(a, R.id.nowPlayingPlayButton);
            idle(1);
            assertPlaying(102);
        }
    }

    @Test
    public void alarmPlaysAndSnoozeRearmsIt() throws Exception {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight one hour ahead, wrapped to the day. For example 23:30 gives 1410
        // + 60 = 1470, and 1470 % 1440 = 30.
        long time = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 60) % (24 * 60);
        Utils.saveBooleanPreference(true, "libsyn_alarm_active");
        Utils.saveLongPreference(time, "libsyn_alarm_time_of_day");
        Utils.saveLongPreference(102, "libsyn_alarm_item_id");
        Utils.saveStringPreference("http://example.com/2.mp3", "libsyn_alarm_uri");
        Utils.saveLongPreference(7, "libsyn_alarm_dest_id");
        AlarmDetails details = new AlarmDetails();
        // Loads the values just saved to preferences into the details that setAlarm schedules
        // from.
        details.readFromPrefs();
        new LibsynAlarmManager().setAlarm(mApp, details);
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled with the shadow AlarmManager. Its pending intent is fired by hand
        // instead of waiting for the trigger time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();

        alarm.operation.send();
        idle(2);
        assertPlaying(102);
        // While alarm playback runs, the fourth notification action is Snooze.
        Notification.Action snooze = notification().actions[3];
        assertEquals("Snooze", snooze.title);

        snooze.actionIntent.send();
        idle(1);
        // Snooze pauses rather than stops playback.
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // The alarm is replaced, not added to: one alarm remains, moved 9 × 60000 = 540000 ms
        // later.
        assertEquals(alarm.triggerAtTime + 9 * 60000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        details.readFromPrefs();
        // The stored time of day moves 9 minutes as well, e.g. 30 becomes 39.
        assertEquals(time + 9, details.getTimeOfDay());
        // Firing the alarm also broadcast the app's ALARM action.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "tv.wizzard.android.podcastapp.ALARM".equals(i.getAction())));
    }
}
