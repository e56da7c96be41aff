/* Stand-in for the gridlayout-v7 library's GridLayout (not served by any registry): the
 * framework GridLayout under the support name, with the constructor layouts use. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library class, which extends ViewGroup, this is an android.widget.GridLayout.
 */
public class GridLayout extends android.widget.GridLayout {
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
