/*
 * Static helpers for blank checks, connectivity, and typed reads and writes of the app-wide
 * default SharedPreferences, opened through LibsynApp's context on each call. A read falls back to
 * false, 0 or the given default when the key is missing, and every write is applied
 * asynchronously.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Set;

import tv.wizzard.podcastapp.LibsynApp;

/** Static helpers; preferences live in the app's default SharedPreferences. */
public class Utils {

    /** True for null and for an empty string. */
    public static boolean empty(Object o) {
        // Any other object, even an empty collection or a string of only spaces, counts as not
        // empty.
        return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that exists but
        // is still connecting gives false.
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(LibsynApp.getContext());
    }

    public static boolean readBooleanPreference(String key) {
        // getBoolean throws ClassCastException if the key holds a value of another type; the other
        // typed reads behave the same.
        return prefs().getBoolean(key, false);
    }

    public static int readIntPreference(String key) {
        return prefs().getInt(key, 0);
    }

    public static int readIntPreference(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static long readLongPreference(String key) {
        return prefs().getLong(key, 0);
    }

    public static long readLongPreference(String key, long def) {
        return prefs().getLong(key, def);
    }

    /** "" when missing. */
    public static String readStringPreference(String key) {
        return prefs().getString(key, "");
    }

    public static void saveBooleanPreference(boolean value, String key) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after it already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void saveIntPreference(int value, String key) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void saveLongPreference(long value, String key) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void saveStringPreference(String value, String key) {
        prefs().edit().putString(key, value).apply();
    }

    public static void saveStringSetPreference(Set<String> value, String key) {
        prefs().edit().putStringSet(key, value).apply();
    }
}
