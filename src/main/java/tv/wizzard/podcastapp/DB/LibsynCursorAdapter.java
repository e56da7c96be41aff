package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;

/** The list adapters' base; ListMainFragment drives them through these members. */
public abstract class LibsynCursorAdapter extends CursorAdapter {

    public LibsynCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public abstract void refill(Cursor cursor);

    public abstract void setEditMode(boolean editMode);

    public abstract Object getObjectAtPosition(int position);

    /** The row position of the element with this id, or -1. */
    public abstract int getPositionWithLibsynId(long libsynId);

    public abstract View extractTransitionViewFromView(View view);
}
