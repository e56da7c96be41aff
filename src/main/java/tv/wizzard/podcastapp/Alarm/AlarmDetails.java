/*
 * Holds the alarm's settings in memory and moves them to and from preferences under fixed
 * libsyn_alarm_ keys through the Utils helpers. readFromPrefs fills every field and save writes
 * every field back, so a caller reads, changes the active flag or time, then saves.
 * LibsynAlarmManager.setAlarm calls save itself before it schedules.
 */
package tv.wizzard.podcastapp.Alarm;

import android.net.Uri;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The wake-up alarm, kept in preferences: whether it is active, its time of day in minutes after
 * midnight (-1 = not attached to a time) and the episode it plays.
 */
public class AlarmDetails {
    private boolean mActive;
    /**
     * Starts at -1, and -1 is also the default read from preferences, so an alarm whose time was
     * never stored stays unattached and setAlarm cancels it.
     */
    private long mTimeOfDay = -1L;
    private long mItemId;
    private String mUri;
    private String mShowTitle;
    private String mItemTitle;
    private String mImageUrl;
    private long mDestId;

    /**
     * Replaces each field with its stored value; call it before the getters, or they return the
     * values a new object starts with.
     */
    public void readFromPrefs() {
        mActive = Utils.readBooleanPreference("libsyn_alarm_active");
        mTimeOfDay = Utils.readLongPreference("libsyn_alarm_time_of_day", -1L);
        mItemId = Utils.readLongPreference("libsyn_alarm_item_id");
        mUri = Utils.readStringPreference("libsyn_alarm_uri");
        mShowTitle = Utils.readStringPreference("libsyn_alarm_show_title");
        mItemTitle = Utils.readStringPreference("libsyn_alarm_item_title");
        mImageUrl = Utils.readStringPreference("libsyn_alarm_image_url");
        mDestId = Utils.readLongPreference("libsyn_alarm_dest_id");
    }

    /**
     * Writes all eight fields, including those with no setter here. Those keep the values last
     * read, so saving without reading first would write a new object's starting values over the
     * stored ones.
     */
    public void save() {
        Utils.saveBooleanPreference(mActive, "libsyn_alarm_active");
        Utils.saveLongPreference(mTimeOfDay, "libsyn_alarm_time_of_day");
        Utils.saveLongPreference(mItemId, "libsyn_alarm_item_id");
        Utils.saveStringPreference(mUri, "libsyn_alarm_uri");
        Utils.saveStringPreference(mShowTitle, "libsyn_alarm_show_title");
        Utils.saveStringPreference(mItemTitle, "libsyn_alarm_item_title");
        Utils.saveStringPreference(mImageUrl, "libsyn_alarm_image_url");
        Utils.saveLongPreference(mDestId, "libsyn_alarm_dest_id");
    }

    public boolean isAlarmActive() { return mActive; }
    public void setAlarmActive(boolean active) { mActive = active; }
    public long getTimeOfDay() { return mTimeOfDay; }
    public void setTimeOfDay(long minutes) { mTimeOfDay = minutes; }
    public long getItemId() { return mItemId; }
    /**
     * When Utils.empty judges the stored string empty, null is returned instead of a parsed Uri.
     */
    public Uri getUri() { return Utils.empty(mUri) ? null : Uri.parse(mUri); }
    public String getShowTitle() { return mShowTitle; }
    public String getItemTitle() { return mItemTitle; }
    public String getImageUrl() { return mImageUrl; }
    public long getDestId() { return mDestId; }
}
