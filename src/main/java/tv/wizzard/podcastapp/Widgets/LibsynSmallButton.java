/*
 * Image button whose tapped look comes from a color filter rather than a second image.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Small image button; invert() gives it the tapped look until restoreBitmap(). */
public class LibsynSmallButton extends ImageButton {
    /**
     * Each color channel becomes 255 minus itself and alpha is kept, so red 200 turns to 55.
     */
    private static final float[] INVERT = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0};

    public LibsynSmallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void invert() {
        setColorFilter(new ColorMatrixColorFilter(INVERT));
    }

    public void restoreBitmap() {
        clearColorFilter();
    }
}
