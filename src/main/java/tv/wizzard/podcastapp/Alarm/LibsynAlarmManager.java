/*
 * Turns the saved alarm into one pending start of MediaPlayerService with the play action. The
 * intent carries the episode's uri, ids, titles, image and a snooze flag. setAlarm saves the
 * details first, then either cancels that pending intent or sets a wake-up alarm for the next
 * occurrence of the time of day.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import tv.wizzard.podcastapp.Player.MediaPlayerService;

/** Schedules the alarm's episode to start playing at its next time of day. */
public class LibsynAlarmManager {

    /** Saves the details and (re)schedules them; an inactive or unattached alarm is cancelled. */
    public void setAlarm(Context context, AlarmDetails details) {
        details.save();
        Intent intent = new Intent(context, MediaPlayerService.class)
                .setAction(MediaPlayerService.ACTION_PLAY)
                .putExtra("libsyn_playbackitem_uri", details.getUri())
                .putExtra("libsyn_playbackitem_itemid", details.getItemId())
                .putExtra("libsyn_playbackitem_show_title", details.getShowTitle())
                .putExtra("libsyn_playbackitem_item_title", details.getItemTitle())
                .putExtra("libsyn_playbackitem_item_imageurl", details.getImageUrl())
                .putExtra("libsyn_playbackitem_destid", details.getDestId())
                .putExtra("libsyn_playback_snooze", true);
        // Request code 3 with the same service and action names one pending intent, so each call
        // replaces or cancels the earlier alarm; FLAG_UPDATE_CURRENT puts the new extras into it.
        PendingIntent pi = PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!details.isAlarmActive() || details.getTimeOfDay() < 0) {
            am.cancel(pi);
            return;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Midnight today plus the minutes, taken mod 1440 so 1500 acts as 60; for example, 450
        // gives 07:30 today.
        c.add(Calendar.MINUTE, (int) (details.getTimeOfDay() % (24 * 60)));
        // A time already past, or exactly now, moves to tomorrow: at 08:00 a 07:30 alarm is set
        // for 07:30 the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        // set schedules a single firing; this method sets no repeat.
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }
}
