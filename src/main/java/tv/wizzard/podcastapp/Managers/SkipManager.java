/*
 * Reads the skip back and skip ahead intervals from preferences, each defaulting to 30 seconds,
 * and names the drawables for the skip buttons.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/** Skip back/ahead intervals in seconds (30 unless set in preferences) and their icons. */
public class SkipManager {
    private static SkipManager sSkipManager;

    public static SkipManager get() {
        if (sSkipManager == null) {
            sSkipManager = new SkipManager();
        }
        return sSkipManager;
    }

    public int getBackInterval() {
        return Utils.readIntPreference("LibsynSkipBackInterval", 30);
    }

    public int getAheadInterval() {
        return Utils.readIntPreference("LibsynSkipAheadInterval", 30);
    }

    /**
     * The drawables are the 30-second ones whatever interval is stored.
     */
    public int getBackImageResource() {
        return R.drawable.ic_skip_back_30;
    }

    public int getAheadImageResource() {
        return R.drawable.ic_skip_ahead_30;
    }
}
