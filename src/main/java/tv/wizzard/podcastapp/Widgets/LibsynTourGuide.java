package tv.wizzard.podcastapp.Widgets;

import android.app.Activity;

import tourguide.tourguide.TourGuide;

/** TourGuide that can tell whether the sequence it plays is still on screen. */
public class LibsynTourGuide extends TourGuide {
    public LibsynTourGuide(Activity activity) {
        super(activity);
    }

    /**
     * A factory equivalent to the constructor. Every call makes a new guide.
     */
    public static LibsynTourGuide init(Activity activity) {
        return new LibsynTourGuide(activity);
    }

    public boolean tourGuideActive() {
        return isSequenceShowing();
    }
}
