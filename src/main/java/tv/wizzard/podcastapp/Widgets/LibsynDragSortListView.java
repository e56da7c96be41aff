/*
 * List that lets drags reorder rows and tells one listener when a finger goes down and when the
 * gesture ends, without changing how touches are handled.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mobeta.android.dslv.DragSortListView;

/** DragSortListView that tells a listener when a touch starts and ends. */
public class LibsynDragSortListView extends DragSortListView {
    public interface OnTouchListener {
        void onTouchDown();

        void onTouchUp();
    }

    private OnTouchListener mTouchListener;

    public LibsynDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null) {
            // The masked action ignores the pointer index, so extra fingers are not reported.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mTouchListener.onTouchDown();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchListener.onTouchUp();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
