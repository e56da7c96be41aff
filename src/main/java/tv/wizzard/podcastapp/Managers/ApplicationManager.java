/*
 * Lazily created singleton for the single app record in the application table. saveApplication
 * replaces row 1 and copies the login timeout into a preference. getApplication reads the first
 * row back into an Application.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.ContentValues;
import android.database.Cursor;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.Utils.Utils;

/** The app record from the backend. */
public class ApplicationManager {
    private static ApplicationManager sApplicationManager;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ApplicationManager get() {
        if (sApplicationManager == null) sApplicationManager = new ApplicationManager();
        return sApplicationManager;
    }

    /** Null before the first refresh stored one. */
    public Application getApplication() {
        Cursor c = DB.get().getReadableDatabase().query("application", null, null, null, null, null, null);
        Application a = null;
        // Only the first row is read. Saves here always use _id 1, so this class writes at most
        // one row.
        if (c.moveToFirst()) {
            a = new Application();
            a.setBgUrl(c.getString(c.getColumnIndex("bg_url")));
            a.setTitleImageUrl(c.getString(c.getColumnIndex("title_image_url")));
            // has_alerts is stored as an integer, and any nonzero value reads as true.
            a.setHasAlerts(c.getInt(c.getColumnIndex("has_alerts")) != 0);
            a.setLoginTimeout(c.getLong(c.getColumnIndex("login_timeout")));
        }
        c.close();
        return a;
    }

    /** Stores the record; its login timeout also goes to the preference the login code reads. */
    public void saveApplication(Application a) {
        ContentValues cv = new ContentValues();
        // A fixed _id of 1 with replace makes each save overwrite the previous record instead of
        // adding a row.
        cv.put("_id", 1);
        cv.put("bg_url", a.getBgUrl());
        cv.put("title_image_url", a.getTitleImageUrl());
        cv.put("has_alerts", a.hasAlerts());
        cv.put("login_timeout", a.getLoginTimeout());
        DB.get().getWritableDatabase().replace("application", null, cv);
        // The preference is written after the table row.
        Utils.saveLongPreference(a.getLoginTimeout(), "libsyn_login_timeout");
    }
}
