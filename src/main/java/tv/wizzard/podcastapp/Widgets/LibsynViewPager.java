/*
 * Pager whose enabled flag also controls swiping.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** ViewPager that cannot be swiped while disabled. */
public class LibsynViewPager extends ViewPager {
    public LibsynViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled it never takes a touch from its pages, so their own taps and scrolls
        // still work.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // It also ignores any swipe that reaches it.
        return isEnabled() && super.onTouchEvent(ev);
    }
}
