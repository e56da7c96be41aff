/*
 * An abstract list screen that shows rows from a cursor supplied by a subclass, through
 * LoaderManager loader 0, in a ListView. Each list is keyed by its descriptor's type plus destId,
 * and its descriptor, scroll position and last selected row id are kept under that key. They are
 * saved in onSaveInstanceState and in preferences on pause, and read back in onCreate. The list
 * reloads on a DB-update broadcast, on a page turn, when hidden and on menu refresh. Once the
 * fragment is shown, it re-selects the last row, directly on landscape tablets and otherwise by
 * saving the descriptor in restoring state.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Widgets.LibsynDragSortListView;

public abstract class ListMainFragment extends MainFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CatalogMainActivity.ShownCallback, CatalogMainActivity.showUpdatedCallback, ListMainPagerFragment.pageTurned {
    private static final String TAG = "ListMainFragment";
    public static final String LIST_DESCRIPTOR = "list_descriptor";
    protected LibsynCursorAdapter mAdapter;
    protected ListView mElemList;
    protected Show mShow;
    private FrameLayout mEmptyView;
    private TextView mNoEpisodes;
    private LinearLayout mLoadingView;
    private SwipeRefreshLayout mRefreshControl;
    protected LibsynListDescriptor mListDescriptor;
    protected boolean mReloadDisabled;
    private int mInitialTopOffset = -1;
    private int mInitialIndex = -1;
    private static final String LIST_TOP_INDEX = "top_item_index";
    private static final String LIST_TOP_OFFSET = "top_item_offset";
    private static final String LIST_LAST_SELECTED = "list_last_selected";
    private long mLastElem = -1;
    private boolean mRestoreLastSelected = false;
    private Gson gson = new GsonBuilder().create();
    /**
     * Registered in onCreate and unregistered in onDestroy. It ends the swipe spinner only for
     * refreshable lists, then requeries through reloadList, which does nothing while a drag is in
     * progress.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListDescriptor.isRefreshable())
                mRefreshControl.setRefreshing(false);
            reloadList();
        }

    };

    /**
     * Does nothing before the first load, because mAdapter is only created in onLoadFinished.
     */
    protected void setEnabled(boolean enable) {
        if (mAdapter != null) {
            mAdapter.setEditMode(enable);
        }
    }

    /**
     * Leaving the page drops edit mode and requeries, so the list comes back with fresh rows in
     * normal mode.
     */
    @Override
    public void onPagerPageChanged() {
        setEnabled(false);
        reloadList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && mAdapter != null) {
            setEnabled(false);
            reloadList();
        }
    }

    @Override
    protected int getLayoutResId() {
        // Depends on mListDescriptor, so onCreate must have set it before this is called.
        return mListDescriptor.isRefreshable() ? R.layout.fragment_list : R.layout.fragment_list_reorder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered on the application context with a broadcast permission, so only broadcasters
        // holding that permission reach this receiver.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, intentFilter,
                "com.sandiegojack.android.dsc.PRIVATE", null);
        if (savedInstanceState == null) {
            // Fresh creation starts from the argument descriptor. It may then be replaced by JSON
            // saved earlier under LIST_DESCRIPTOR plus type plus destId, for example
            // "list_descriptor412" for type 4 and destId 12.
            mListDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
            String listDescriptorJson = Utils.readStringPreference(LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
            // Saved JSON is skipped when the argument descriptor is restoring or when nothing was
            // stored. Types 3 and 4 are rebuilt as their own classes, types 5 and 6 keep the
            // argument object, and every other type is rebuilt as a ListDescriptor.
            if (!mListDescriptor.isRestoring() && !listDescriptorJson.equals("")) {
                if (mListDescriptor.getType() == 3) { //change class
                    mListDescriptor = gson.fromJson(listDescriptorJson, AlertsDescriptor.class);
                } else if (mListDescriptor.getType() == 4) { //change class
                    mListDescriptor = gson.fromJson(listDescriptorJson, PlaylistsDescriptor.class);
                } else if (mListDescriptor.getType() != 5  //don't change class
                        && mListDescriptor.getType() != 6) {

                    // The drawer index is taken from the argument descriptor and put back after
                    // deserializing, so the saved JSON never overrides it. The cast assumes these
                    // other types arrive as ListDescriptor.
                    int index = ((ListDescriptor) mListDescriptor).getDrawerSelectedIdx();
                    mListDescriptor = gson.fromJson(listDescriptorJson, ListDescriptor.class); //just change content
                    ((ListDescriptor) mListDescriptor).setDrawerSelectedIdx(index);
                }
            }
            // These values come from the same key suffix as the descriptor and are used by
            // checkSetListAdapter when the adapter is bound.
            mLastElem = Utils.readLongPreference(LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());
            mInitialTopOffset = Utils.readIntPreference(LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
            mInitialIndex = Utils.readIntPreference(LIST_TOP_INDEX + mListDescriptor.getType() + mListDescriptor.getDestId());
        } else {
            // On recreation the state comes from onSaveInstanceState instead of preferences.
            mListDescriptor = savedInstanceState.getParcelable(LIST_DESCRIPTOR);
            mLastElem = savedInstanceState.getLong(LIST_LAST_SELECTED, 0);
            mInitialTopOffset = savedInstanceState.getInt(LIST_TOP_OFFSET, 0);
            mInitialIndex = savedInstanceState.getInt(LIST_TOP_INDEX, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A restoring argument descriptor replaces the current one and loses its flag. If it
        // carries a row id, that id becomes mLastElem and is cleared from the descriptor. The
        // adapter is then rebound and re-selection is requested; if it cannot happen yet, the flag
        // stays set until onLoadFinished retries it.
        LibsynListDescriptor bundleDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        if (bundleDescriptor.isRestoring()) {
            mListDescriptor = bundleDescriptor;
            mListDescriptor.setRestoring(false);
            if (mListDescriptor.getLastSelectedLibsynId() != -1) {
                mLastElem = mListDescriptor.getLastSelectedLibsynId();
                mListDescriptor.setLastSelectedLibsynId(-1);
                checkSetListAdapter();
                mRestoreLastSelected = true;
                checkSelectLastItem();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // fragment.
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mElemList = (ListView) rootView.findViewById(R.id.listView1);
        mEmptyView = (FrameLayout) rootView.findViewById(R.id.emptyView);
        mNoEpisodes = (TextView) rootView.findViewById(R.id.noepisodes);
        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loadingView);
        mNoEpisodes.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mElemList.setEmptyView(mEmptyView);
        // Only the drag-sort list reports touches. While a finger is down, mReloadDisabled makes
        // reloadList skip restarting the loader, so the rows are not swapped mid-drag.
        if (mElemList instanceof LibsynDragSortListView) {
            ((LibsynDragSortListView) mElemList).setTouchListener(new LibsynDragSortListView.OnTouchListener() {

                @Override
                public void onTouchDown() {
                    mReloadDisabled = true;
                }

                @Override
                public void onTouchUp() {
                    mReloadDisabled = false;
                }
            });
        }
        mRefreshControl = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_control);
        // The refresh control may be absent from the layout, hence the null check.
        if (mRefreshControl != null) {
            if (mListDescriptor.isRefreshable()) {
                mRefreshControl.setEnabled(true);
                mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        Intent refreshIntent = new Intent(getActivity(), BackendService.class);
                        refreshIntent.putExtra("tv.wizzard.podcastapp.refresh", true);
                        // destId is sent only when it is above 0 or below -1. For example, 7 or -3
                        // is passed, while 0 and -1 are left out of the intent.
                        if (mListDescriptor.getDestId() > 0 || mListDescriptor.getDestId() < -1) {
                            refreshIntent.putExtra("tv.wizzard.podcastapp.destId", mListDescriptor.getDestId());
                        }
                        refreshIntent.putExtra("tv.wizzard.podcastapp.refresh_type", mListDescriptor.getType());
                        getActivity().startService(refreshIntent);
                        // Stops the spinner after 60 seconds in case no DB-update broadcast
                        // arrives. If the broadcast comes first, the receiver stops it earlier.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (mListDescriptor.isRefreshable())
                                    mRefreshControl.setRefreshing(false);
                            }
                        }, 60000);
                    }
                });
            } else {
                mRefreshControl.setEnabled(false);
            }
        }
        // Binds the adapter here if a load already finished. Otherwise this sets a null adapter
        // and onLoadFinished binds it later.
        checkSetListAdapter();
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Single choice lets setItemChecked highlight the selected row on tablets.
            mElemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        extrasBundle = new Bundle();
        // Until a row is clicked, the bundle carries element id 0.
        extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0);
        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int pos, long id) {
                // The click position counts header views, so they are subtracted to get the
                // adapter position. With one header, pos 3 gives truePos 2.
                int truePos = pos - mElemList.getHeaderViewsCount();
                extrasBundle = new Bundle();
                BaseDBElem item = (BaseDBElem) mAdapter.getObjectAtPosition(truePos);
                if (item != null) {
                    extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, item.getLibsynId());
                    extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_POSITION, truePos);
                    extrasBundle.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
                    View transitionView = mAdapter.extractTransitionViewFromView(view);
                    // The secondary view receives the id, position and descriptor, and mLastElem
                    // is updated so that pause and save persist this row.
                    openSecondaryView(true, transitionView);
                    mLastElem = item.getLibsynId();
                }
            }
        });
        if (mListDescriptor.hasOptionsMenu()) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
        // Always loader id 0. reloadList restarts the same id, so every reload calls
        // getCursorLoader again.
        this.getLoaderManager().initLoader(0, null, ListMainFragment.this);
        return rootView;
    }

    /**
     * Implemented inline in onCreateOptionsMenu: a menu refresh calls reloadList and the edit
     * toggle calls setEnabled.
     */
    public static interface OnActionToggledListener {
        public void onActionRefresh();

        public void onActionEditMode(boolean on);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mListDescriptor.defineMenu(getActivity(), menu, inflater, new OnActionToggledListener() {

            @Override
            public void onActionRefresh() {
                reloadList();
            }

            @Override
            public void onActionEditMode(boolean on) {
                setEnabled(on);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mListDescriptor.onOptionsItemSelected(getActivity(), item);
        // Every item is reported as handled, whatever the descriptor did with it.
        return true;
    }

    /**
     * Returned from onCreateLoader each time loader 0 is created or restarted.
     */
    abstract Loader<Cursor> getCursorLoader();

    @Override
    public void onFragmentShown() {
        mRestoreLastSelected = true;
        checkSelectLastItem();
    }

    private void checkSelectLastItem() {
        // The flag stays set until selectItemWithId succeeds, so a failed attempt is retried after
        // the next load finishes.
        if (mRestoreLastSelected) {
            if (this.selectItemWithId(mLastElem))
                mRestoreLastSelected = false;
        }
    }

    /**
     * Succeeds once the activity, list and adapter all exist, even if the id is not in the list.
     * On a landscape tablet it clicks the row, adding header views and converting to a visible
     * child index: adapter position 5, one header and first visible position 4 give index 6 and
     * child 2. The view is null when the row is scrolled off. In other setups it stores the id in
     * the descriptor, marks it restoring and saves it as JSON.
     */
    protected boolean selectItemWithId(long itemId) {
        boolean returnValue = false;
        if (getActivity() != null) {
            boolean isTablet = LibsynApp.getContext().getResources().getBoolean(R.bool.isTablet);
            int orientation = getResources().getConfiguration().orientation;
            if (mElemList != null && mAdapter != null) {
                int index = mAdapter.getPositionWithLibsynId(itemId);
                if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (index != -1) {
                        index += mElemList.getHeaderViewsCount();
                        int wrappedIndex = index - mElemList.getFirstVisiblePosition();
                        View view = null;
                        if (wrappedIndex >= 0) {
                            view = mElemList.getChildAt(wrappedIndex);
                        }
                        mElemList.performItemClick(view, index, mElemList.getAdapter().getItemId(index));
                    } else if (isTablet) {
                        // The id is not in the list, so the detail pane is closed.
                        removeSecondaryView();
                    }
                    LibsynApp.setNewBoot(false);
                } else {
                    mListDescriptor.setRestoring(true);
                    mListDescriptor.setLastSelectedLibsynId(itemId);
                    Utils.saveStringPreference(gson.toJson(mListDescriptor),
                            LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
                }
                returnValue = true;
            }
        }
        return returnValue;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without an adapter, the pending initial values are saved unchanged. Otherwise the offset
        // is the first child's top minus the top padding: a top of -30 with padding 8 gives -38.
        int index = mInitialIndex;
        int top = mInitialTopOffset;
        if (mAdapter != null) {
            index = mElemList.getFirstVisiblePosition();
            View v = mElemList.getChildAt(0);
            if (v == null) {
                top = 0;
            } else
                top = (v.getTop() - mElemList.getPaddingTop());
        }
        outState.putInt(LIST_TOP_OFFSET, top);
        outState.putInt(LIST_TOP_INDEX, index);
        outState.putLong(LIST_LAST_SELECTED, mLastElem);
        outState.putParcelable(LIST_DESCRIPTOR, mListDescriptor);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same computation as onSaveInstanceState, but written to preferences along with the last
        // id and the descriptor JSON, which onCreate reads back on fresh creation.
        int index = mInitialIndex;
        int top = mInitialTopOffset;
        if (mAdapter != null) {
            index = mElemList.getFirstVisiblePosition();
            View v = mElemList.getChildAt(0);
            if (v == null) {
                top = 0;
            } else
                top = (v.getTop() - mElemList.getPaddingTop());
        }
        Utils.saveIntPreference(top, LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
        Utils.saveIntPreference(index, LIST_TOP_INDEX + mListDescriptor.getType() + mListDescriptor.getDestId());
        Utils.saveLongPreference(mLastElem, LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());
        Utils.saveStringPreference(gson.toJson(mListDescriptor), LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
    }

    /**
     * Called only on the first finished load, when mAdapter is still null.
     */
    abstract LibsynCursorAdapter getCursorAdapter(Cursor c);

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Later loads refill the existing adapter, so the list keeps one adapter instance.
        if (mAdapter == null) {
            mAdapter = getCursorAdapter(cursor);
            checkSetListAdapter();
        } else {
            mAdapter.refill(cursor);
        }
        // These views sit in the empty view, so they show only when the cursor has no rows. A
        // filtered list shows the no-episodes text and an unfiltered one shows the loading view.
        if (mListDescriptor.isFiltered()) {
            mNoEpisodes.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            mNoEpisodes.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
        // Re-selection is posted as a message, so it runs on the main looper after this callback
        // returns and the list has been updated.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        checkSelectLastItem();
                        break;
                }
            }
        };
        handler.sendEmptyMessage(1);
    }

    private void checkSetListAdapter() {
        if (mElemList != null) {
            // The pending scroll position is applied once and then reset to -1, so later binds do
            // not jump back to it. The last selected row is checked after adding header views.
            mElemList.setAdapter(mAdapter);
            if (mAdapter != null) {
                if (mInitialIndex != -1) {
                    mElemList.setSelectionFromTop(mInitialIndex, mInitialTopOffset);
                }
                int index = mAdapter.getPositionWithLibsynId(mLastElem);
                if (index != -1) {
                    index += mElemList.getHeaderViewsCount();
                    mElemList.setItemChecked(index, true);
                }
                mInitialIndex = -1;
                mInitialTopOffset = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter so the list no longer reads the cursor that is being released.
        mElemList.setAdapter(null);
    }

    @Override
    public void onShowUpdated(Show show) {
        // Only stores the show and logs; the list is not reloaded here.
        this.mShow = show;
        if (mListDescriptor != null)
            Log.i(TAG, "onShowUpdated for " + this.mListDescriptor.getType());
        else
            Log.i(TAG, "onShowUpdated for null");

    }

    public boolean reloadList() {
        // Returns false when a drag blocked the restart.
        boolean reloaded = false;
        if (!mReloadDisabled) {
            this.getLoaderManager().restartLoader(0, null, ListMainFragment.this);
            reloaded = true;
        }
        return reloaded;
    }

}
