/* Stand-in for the TourGuide library's Overlay (not served by any registry): the dimming layer
 * of a tour, with the shape left clear around the target and its enter/exit animations. */
package tourguide.tourguide;

import android.view.animation.Animation;

public class Overlay {
    public enum Style { Circle, Rectangle }

    Style mStyle = Style.Circle;
    int mBackgroundColor = 0xAA000000;
    Animation mEnterAnimation;
    Animation mExitAnimation;

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public Overlay setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    public Overlay setExitAnimation(Animation animation) {
        mExitAnimation = animation;
        return this;
    }

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }
}
