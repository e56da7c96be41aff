package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Image container of the detail screen that shrinks as the text scrolls over it: it and its image
 * are laid out at the requested height, kept between its minimum height (android:minHeight) and
 * its natural height.
 */
public class CustomDetailsLayout extends FrameLayout {
    /**
     * MAX_VALUE means no request, so the natural height is used.
     */
    private int mRequestedHeight = Integer.MAX_VALUE;

    public CustomDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedHeight(int height) {
        mRequestedHeight = height;
    }

    public int getMinLayoutHeight() {
        return getMinimumHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a minimum of 100 and a natural height of 400: requested 250 gives 250, requested 50
        // gives 100, requested 600 gives 400. The minimum wins even over a smaller natural height.
        int height = Math.max(getMinimumHeight(), Math.min(getMeasuredHeight(), mRequestedHeight));
        setMeasuredDimension(getMeasuredWidth(), height);
        // The image is laid out at that height, so it scales instead of being cut off.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
