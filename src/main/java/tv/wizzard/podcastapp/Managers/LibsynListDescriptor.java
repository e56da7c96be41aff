/*
 * Base of the list descriptors: holds the list type, show id and restore state, writes them to a
 * Parcel in a fixed order that subclasses extend, and derives the display-order key. It also
 * builds the list screen's single action item, Refresh for show episode lists or an Edit/Done
 * toggle elsewhere. Taps go to the listener passed to defineMenu, which must run before
 * onOptionsItemSelected handles anything.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.Network.BackendService;

/**
 * What a list screen shows. Passed in Parcels and kept in preferences as Gson JSON, so the state
 * is in plain fields; the menu state is transient.
 */
public abstract class LibsynListDescriptor implements Parcelable {
    private static final int MENU_REFRESH = Menu.FIRST + 100;
    private static final int MENU_EDIT = Menu.FIRST + 101;

    int mType;
    long mDestId;
    boolean mRestoring;
    /**
     * -1 until a row has been selected.
     */
    long mLastSelectedLibsynId = -1;
    private transient boolean mEditing;
    private transient ListMainFragment.OnActionToggledListener mListener;

    LibsynListDescriptor(int type, long destId) {
        mType = type;
        mDestId = destId;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; subclasses read their own fields
     * after calling this.
     */
    LibsynListDescriptor(Parcel in) {
        mType = in.readInt();
        mDestId = in.readLong();
        mRestoring = in.readInt() != 0;
        mLastSelectedLibsynId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mType);
        out.writeLong(mDestId);
        out.writeInt(mRestoring ? 1 : 0);
        out.writeLong(mLastSelectedLibsynId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() { return mType; }
    public long getDestId() { return mDestId; }
    public boolean isRestoring() { return mRestoring; }
    public void setRestoring(boolean restoring) { mRestoring = restoring; }
    public long getLastSelectedLibsynId() { return mLastSelectedLibsynId; }
    public void setLastSelectedLibsynId(long id) { mLastSelectedLibsynId = id; }

    /** The key of this list's stored display order. */
    public String getListKey() { return mType + "_" + mDestId; }

    /** Only a show's episode list is pulled from the backend; the others can be reordered. */
    public boolean isRefreshable() { return mType == 0; }

    public boolean hasOptionsMenu() { return true; }

    public boolean isFiltered() { return false; }

    /**
     * Stores the listener for later taps; the Edit title follows mEditing, so a rebuilt menu keeps
     * showing Done while editing.
     */
    public void defineMenu(Activity activity, Menu menu, MenuInflater inflater, ListMainFragment.OnActionToggledListener listener) {
        mListener = listener;
        MenuItem item = isRefreshable() ? menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh")
                : menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, mEditing ? "Done" : "Edit");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        // If defineMenu has not run, no tap is handled, and false leaves the item to the activity.
        if (mListener == null) return false;
        if (item.getItemId() == MENU_REFRESH) {
            Intent refresh = new Intent(activity, BackendService.class).putExtra("tv.wizzard.podcastapp.refresh", true);
            // The destId extra is left out for 0 and -1, so such a refresh carries no show; a show
            // with id 7 or a custom show with -3 sends its id.
            if (mDestId > 0 || mDestId < -1) refresh.putExtra("tv.wizzard.podcastapp.destId", mDestId);
            activity.startService(refresh);
            mListener.onActionRefresh();
        } else if (item.getItemId() == MENU_EDIT) {
            // mEditing is transient and not parcelled, so edit mode is lost when the descriptor is
            // recreated.
            mEditing = !mEditing;
            item.setTitle(mEditing ? "Done" : "Edit");
            mListener.onActionEditMode(mEditing);
            // Rows show the edit controls when they are bound again.
            mListener.onActionRefresh();
        } else {
            return false;
        }
        return true;
    }
}
