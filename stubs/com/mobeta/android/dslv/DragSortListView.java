/* Stand-in for the DragSortListView library (not served by any registry): a ListView whose rows
 * are dragged by their handle (the child view with id "row_move_item" of the context's package);
 * the adapter, when it is a DragSortListener, is told drag(from, to) as the target row changes
 * and drop(from, to) on release. Positions exclude header views. Touches off a handle are left
 * to the ListView (clicks, scrolling). */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {
    public interface DragSortListener {
        void drag(int from, int to);

        void drop(int from, int to);

        /**
         * Never called here; the library calls it in its remove mode.
         */
        void remove(int which);
    }

    private final int mHandleId;
    private DragSortListener mListener;
    private int mFrom = -1;
    private int mTo;
    private final Rect mRect = new Rect();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed name here; the library takes the handle from its drag_handle_id attribute.
        mHandleId = getResources().getIdentifier("row_move_item", "id", context.getPackageName());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mListener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
    }

    /** Number of data rows (without headers and footers). */
    private int dataCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /** Starts a drag when (x, y) is on a visible handle of a data row. */
    private boolean startDrag(int x, int y) {
        int pos = pointToPosition(x, y);
        if (mListener == null || mHandleId == 0 || pos == INVALID_POSITION) {
            return false;
        }
        int data = pos - getHeaderViewsCount();
        View handle = getChildAt(pos - getFirstVisiblePosition()).findViewById(mHandleId);
        if (data < 0 || data >= dataCount() || handle == null || !handle.isShown()) {
            return false;
        }
        mRect.set(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, mRect);
        if (!mRect.contains(x, y)) {
            return false;
        }
        mFrom = mTo = data;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /** Moves the target to the data row under y, scrolling when near the top or bottom edge. */
    private void moveTo(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION) {
            pos = y < getHeight() / 2 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int to = Math.max(0, Math.min(dataCount() - 1, pos - getHeaderViewsCount()));
        if (to != mTo && mListener != null) {
            mListener.drag(mTo, to);
            mTo = to;
        }
        int edge = getHeight() / 8;
        if (y < edge) {
            scrollListBy(-edge / 4);
        } else if (y > getHeight() - edge) {
            scrollListBy(edge / 4);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFrom < 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // No floating copy of the row follows the finger here, unlike the library.
                moveTo((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveTo((int) ev.getX(), (int) ev.getY());
                if (mFrom != mTo && mListener != null) {
                    mListener.drop(mFrom, mTo);
                }
                mFrom = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mFrom = -1;
                break;
        }
        return true;
    }
}
