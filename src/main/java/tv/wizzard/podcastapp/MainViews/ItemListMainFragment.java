/*
 * Shows a podcast's items (or another item list) as rows loaded from the database, with a search
 * box and scope buttons that filter the list. The scope and search text live in the
 * ListDescriptor. A loader passes that descriptor to ItemManager, and ItemCursorAdapter binds each
 * returned row: title, art, progress pie, description, duration and action buttons. Two search
 * views, one fixed above the list and one scrolling as a list header, are kept in step through
 * shared listeners. Broadcast receivers are registered in onCreate and must be unregistered in
 * onDestroy. Database broadcasts reload the list, and playthrough broadcasts select the played
 * item, or defer that until onResume while the fragment is paused.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynSearchView;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

/**
 * List fragment for items. It adds search headers, row binding and drag reordering on top of
 * ListMainFragment, and can drive the screenshot step CatalogMainActivity asks for.
 */
public class ItemListMainFragment extends ListMainFragment implements CatalogMainActivity.screenShot{
    public static final String TAG = "ItemListMainFragment";

    /**
     * Libsyn id of an item to select once the fragment resumes; -1 means nothing is pending.
     */
    private long mPendingItemId = -1;
    /**
     * Search view added as the list's first header row, so it scrolls with the items and shifts
     * every list position by getHeaderViewsCount.
     */
    private LibsynSearchView mSearchTableHeader;
    /**
     * Search view from the layout that stays above the list; setSearchLayout shows it only while a
     * filter is active.
     */
    private LibsynSearchView mSearchFixedHeader;
    /**
     * Item whose description is fully expanded. Rows compare by item id, so the state survives
     * view recycling and rebinding.
     */
    private Item mExpandedItem;
    /**
     * Re-entry guard: mirroring a change into the other search view fires the same listener again,
     * and this flag makes that nested call return at once.
     */
    private boolean mInListener;
    /**
     * Set in onPause and cleared in onResume; playthrough broadcasts that arrive in between are
     * stored instead of acted on.
     */
    private boolean mFragmentPaused;

/** BroadcastReceivers **/
    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every database broadcast simply reloads; reloadList also re-runs setSearchLayout when
        // the base reload succeeds.
        reloadList();
    }
    };
    private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };
    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };

    /**
     * Ignored while the fragment is hidden or has no adapter yet, and for items not in the current
     * list; otherwise the item is selected now, or remembered for onResume if paused.
     */
    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((isHidden()) || (mAdapter == null)) return;
            // A missing extra yields 0, which matches no row unless some item has that id.
            long itemId = intent.getLongExtra("playthroughItemId", 0);
            // The lookup scans the adapter's cursor from the first row, so the cursor's position
            // changes as a side effect.
            int pos = mAdapter.getPositionWithLibsynId(itemId);
            if (pos != -1) {
                if (mFragmentPaused) {
                    mPendingItemId = itemId;
                } else {
                    selectItemWithId(itemId);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setSecondaryViews() {
        // The detail fragment and pager activity classes the base class uses when an item is
        // opened.
        secondaryFragmentClass = ItemDetailFragment.class;
        secondaryActivityClass = ItemPagerActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the application context with a permission argument, so only senders
        // holding that permission are delivered. Registration happens in onCreate, before any view
        // exists, so the receivers can fire before onCreateView.
        IntentFilter playthroughFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, playthroughFilter, "example.podcastclient.android.PRIVATE", null);

        IntentFilter newAddedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, newAddedFilter, "example.podcastclient.android.PRIVATE", null);

        IntentFilter itemUpdatedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, itemUpdatedFilter, "example.podcastclient.android.PRIVATE", null);

        IntentFilter playlistUpdatedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, playlistUpdatedFilter, "example.podcastclient.android.PRIVATE", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and sets up mElemList, which the header code below
        // relies on.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Keeps the scope radio buttons of both search views in agreement. The checked button's
        // text is copied into the other view and stored as the descriptor's scope, and the list is
        // reloaded with it.
        LibsynSearchView.OnCheckedChangeListener scopeListener = new LibsynSearchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(LibsynSearchView searchView, int checkedId) {
                if (mInListener) return;
                mInListener = true;
                RadioButton button = (RadioButton)searchView.findViewById(checkedId);
                if (button != null) {
                    // Only a button that is now checked triggers the mirror and the reload.
                    if (button.isChecked()) {
                        LibsynSearchView other = null;
                        if (mSearchFixedHeader.equals(searchView)) {
                            other = mSearchTableHeader;
                        } else if (mSearchTableHeader.equals(searchView)) {
                            other = mSearchFixedHeader;
                        }
                        // setChecked on the other view calls this listener again; mInListener, set
                        // above, makes that nested call return without reloading twice.
                        if (other != null) other.setChecked(button.getText());
                        Log.i(TAG, "checked:" + button.getText());
                        ((ListDescriptor)mListDescriptor).setScope(button.getText().toString());
                        reloadList();
                    }
                    mInListener = false;
                }
            }
        };

        // Text changes are mirrored into the other search view and stored as the descriptor's
        // search text before reloading; submitting only drops focus from the fixed header.
        LibsynSearchView.OnQueryTextChangeListener searchListener = new LibsynSearchView.OnQueryTextChangeListener() {
            @Override
            public boolean onQueryTextSubmit(LibsynSearchView searchView, String query) {
                if (mInListener) return true;
                mInListener = true;
                Log.i(TAG, "Submit text is " + query);
                // Submit does no extra filtering, because each keystroke already reloaded the list
                // in onQueryTextChange.
                mSearchFixedHeader.clearFocus();
                mInListener = false;
                return true;
            }
            @Override
            public boolean onQueryTextChange(LibsynSearchView searchView, String newText) {
                if (mInListener) return true;
                mInListener = true;
                Log.i(TAG, "Change text is " + newText);
                LibsynSearchView other = null;
                if (mSearchFixedHeader.equals(searchView)) {
                    other = mSearchTableHeader;
                } else if (mSearchTableHeader.equals(searchView)) {
                    other = mSearchFixedHeader;
                }
                if (other != null) other.setText(newText);
                // The guard is cleared before reloadList, so only the mirroring step is shielded
                // from re-entry.
                mInListener = false;
                ((ListDescriptor)mListDescriptor).setSearchText(newText);
                reloadList();
                return true;
            }
        };

        mSearchFixedHeader = (LibsynSearchView)v.findViewById(R.id.search_header);
        mSearchFixedHeader.setOnCheckedChangeListener(scopeListener);
        mSearchFixedHeader.setOnQueryTextListener(searchListener);
        // Without a show there are no scopes to offer; setSearchLayout then collapses both views.
        if (mShow != null) {
            mSearchFixedHeader.setShow(mShow);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }

        Log.i(TAG,"onCreateView for " + mListDescriptor.getType() + "Show is " + mShow);

        // Built in code rather than inflated, because it goes into the list as a header row
        // instead of the fixed layout.
        mSearchTableHeader = new LibsynSearchView(getActivity());
        mSearchTableHeader.setOnCheckedChangeListener(scopeListener);
        mSearchTableHeader.setOnQueryTextListener(searchListener);
        if (mShow != null) {
            mSearchTableHeader.setShow(mShow);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }

        // From here on, adapter index and list position differ by the header count, which the
        // click handlers add back.
        mElemList.addHeaderView(mSearchTableHeader);

        setSearchLayout(mListDescriptor.isFiltered());

        return v;
    }

    /**
     * Chooses which search view is visible. With no show, both collapse. With a show and an active
     * filter, the fixed header is shown and focused and the table header collapses, so the box
     * stays on screen while results scroll. With no filter, the table header is expanded and
     * focused and the fixed one is gone. Null checks cover calls from reloadList before
     * onCreateView has run.
     */
    private void setSearchLayout(boolean hasFilter) {
        if (mShow == null) {
            if (mSearchFixedHeader != null) mSearchFixedHeader.collapse();
            if (mSearchTableHeader != null) mSearchTableHeader.collapse();
        } else {
            // Both are expanded first; the filter branch below then collapses or hides the one not
            // in use.
            if (mSearchFixedHeader != null) mSearchFixedHeader.expand();
            if (mSearchTableHeader != null) mSearchTableHeader.expand();

            if (hasFilter) {
                if (mSearchFixedHeader != null) {
                    mSearchFixedHeader.setVisibility(View.VISIBLE);
                    mSearchFixedHeader.checkRequestFocus();
                }
                if (mSearchTableHeader != null) mSearchTableHeader.collapse();
            } else {
                if (mSearchTableHeader != null) {
                    mSearchTableHeader.expand();
                    mSearchTableHeader.checkRequestFocus();
                }
                if (mSearchFixedHeader != null) mSearchFixedHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onShowUpdated(Show show) {
        // A changed show changes the scopes on offer, so both views get the new show and the
        // descriptor's current scope and text again before the list reloads.
        super.onShowUpdated(show);
        if (mSearchFixedHeader != null) {
            mSearchFixedHeader.setShow(show);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }
        if (mSearchTableHeader != null) {
            mSearchTableHeader.setShow(show);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }
        reloadList();
    }

    public boolean reloadList() {
        // The search layout is refreshed only when the base class reports that a reload actually
        // started.
        if (super.reloadList()) {
            setSearchLayout(mListDescriptor.isFiltered());
            return true;
        }
        return false;
    }

    /**
     * The search headers receive the opposite of enable. There are no null checks here, so this
     * must only run after onCreateView.
     */
    protected void setEnabled(boolean enable) {
        super.setEnabled(enable);
        mSearchFixedHeader.setEnabled(!enable);
        mSearchTableHeader.setEnabled(!enable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mFragmentPaused = false;
        // -1 marks that no playthrough arrived while paused.
        if (mPendingItemId == -1) return;
        // If selection fails, the id stays pending and is tried again on the next resume.
        if (selectItemWithId(mPendingItemId)) {
            mPendingItemId = -1;
        }
    }

    @Override
    public void onDestroy() {
        // Matches the four registrations in onCreate; each receiver must be unregistered exactly
        // once here.
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected Loader<Cursor> getCursorLoader() {
        // A new loader tied to this fragment; it reads the descriptor at load time, so scope and
        // search changes apply on the next reload.
        return new ItemListCursorLoader(getActivity(), this);
    }

    protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        // The cast holds because ItemListCursorLoader returns the cursor from
        // ItemManager.queryItems.
        return new ItemCursorAdapter((ItemDatabase.ItemCursor)cursor);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private class ItemCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {
        /**
         * Typed alias of the adapter's cursor. getPositionWithLibsynId, getObjectAtPosition and
         * drop all move it, so its position is shared state.
         */
        private ItemDatabase.ItemCursor mItemCursor;
        /**
         * When true, rows show remove and move controls and description taps are ignored; bindView
         * reads it on each bind.
         */
        private boolean mEditMode = false;
        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }
        @Override
        public void refill(Cursor cursor) {
            // changeCursor closes the old cursor, and the typed field is updated with it so both
            // always refer to the same cursor.
            super.changeCursor(cursor);
            mItemCursor =  (ItemDatabase.ItemCursor)cursor;
        }

        /**
         * Rows already on screen keep their controls until they are bound again.
         */
        public void setEditMode(boolean editMode) {
            mEditMode = editMode;
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            // The row image is the shared-element view; setupImage gives it a per-item transition
            // name.
            return view != null ? view.findViewById(R.id.rowImage): null;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, because the ListView attaches the row itself.
            return inflater.inflate(R.layout.item_row_layout,parent,false);
        }

        private void setupBackgroundAlpha(Item item, View cell) {
            // Locked items are dimmed to 70% unless the is_private string resource equals "1", in
            // which case they show at full opacity like any other.
            if ((item.locked()) && (!ItemListMainFragment.this.getResources().getString(R.string.is_private).equals("1"))) {
                cell.setAlpha(0.7f);
            } else {
                cell.setAlpha(1.0f);
            }
        }

        @Override
        public void bindView(View cell, final Context context, Cursor cursor) {
            // Reads from mItemCursor rather than the cursor argument. Both are the same object,
            // already moved to this row by CursorAdapter before bindView.
            Item item = mItemCursor.getItem();
            setupBackgroundAlpha(item, cell);
            setupTitle(item, (TextView)cell.findViewById(R.id.itemTitle));
            setupImage(context,item,(LibsynImageView)cell.findViewById(R.id.rowImage));
            setupDate(item,(TextView)cell.findViewById(R.id.itemDate));
            setupDetails(item,(TextView)cell.findViewById(R.id.itemDetails),cell.findViewById(R.id.pieProgress));
            // The description, expand link and duration share one setup, because the expand link
            // toggles the description's line count.
            setupDescriptionExpandAndDuration(item,(TextView)cell.findViewById(R.id.itemDescription),
                                             (TextView)cell.findViewById(R.id.row_expand_item),
                                             (TextView)cell.findViewById(R.id.row_duration),
                                             cursor.getPosition());
            setupPlaying(item, (LibsynImageView)cell.findViewById(R.id.itemPlaying));
            setupFavoriteButton(context, item, (ImageButton)cell.findViewById(R.id.favoriteButton));
            setupDownloadButton(context, item, (LibsynSmallDownloadButton) cell.findViewById(R.id.downloadButton));
            setupPremiumButton(context, item, (ImageButton)cell.findViewById(R.id.premiumButton));
            setupTypeImage(context, item, (ImageView)cell.findViewById(R.id.itemType));
            setupEditMode(context, item, (ImageButton)cell.findViewById(R.id.row_remove_item), (ImageView) cell.findViewById(R.id.row_move_item));
        }

        private void setupTitle(Item item, TextView titleView) {
            if (item.isNew()) {
                // The HTML prefix renders "New! " in red ahead of the title, so the text must be
                // set as spannable.
                String title = "<font color='red'>New! </font>" + item.getTitle();
                titleView.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
            } else {
                titleView.setText(item.getTitle(), TextView.BufferType.NORMAL);
            }
        }

        private void setupImage(Context context, Item item, LibsynImageView imageView) {
            // Transition names exist only from API 21; adding the item id keeps the name unique
            // among rows.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                imageView.setTransitionName("TransitionImage" + item.getItemId());
            }
            // Artwork falls back in this order: item thumbnail, the fragment's show image, the
            // image of the show found by the item's destination id, then the launcher icon as a
            // placeholder.
            String thumb = item.getThumb();
            if (!Utils.empty(thumb)) {
                imageView.imageLoadUrl(context, thumb, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            } else if ((mShow != null) && (!Utils.empty(mShow.getUrl()))) {
                imageView.imageLoadUrl(context, mShow.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            } else {
                Show show = ShowManager.get().getShow(item.getDestId());
                if ((show != null) && (!Utils.empty(show.getUrl()))) {
                    imageView.imageLoadUrl(context, show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
                } else {
                    imageView.imageLoadUrl(context, null, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
                }
            }
        }

        private void setupDate(Item item, TextView dateView) {
            dateView.setText(item.getReleased());
        }

        private void setupDetails(Item item, TextView detailView, View pieProgress) {
            int percentComplete = 0;
            // Only audio and video have a play position. Other types that are played get -1, which
            // shows "Viewed" with a full pie. For example, lastPlayed 400 with duration 360 gives
            // 100, and duration 0 for an unplayed item gives 0. getFileClass must not be null.
            if ((item.getFileClass().equals("audio")) ||
                (item.getFileClass().equals("video"))) {
                    int lastPlayed = item.getLastPlayed();
                    int duration = item.getDuration();
                    if (lastPlayed < duration) {
                        // Integer percentage, truncated. For example, lastPlayed 90 and duration
                        // 360 gives 25. A zero duration never reaches the division: such an item
                        // counts as 100 only when it is marked played.
                        percentComplete = ((lastPlayed * 100) / duration);
                    } else if ((duration > 0) || item.isPlayed()) {
                        percentComplete = 100;
                    }
            } else if (item.isPlayed()) {
                percentComplete = -1;
            }

            Drawable background = null;

            // Zero percent leaves the text empty and sets no background, which removes any pie
            // left from a recycled row.
            if (percentComplete > 0) {
                SpannableString spanString = new SpannableString("Episode Played " + percentComplete + " %");
                // 14 is the length of "Episode Played", so the accent colour covers the space, the
                // number and the percent sign.
                int startIndex = 14;
                int color = LibsynApp.getContext().getResources().getColor(R.color.accent);
                ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                spanString.setSpan(fcs, startIndex, spanString.length(), 0);

                detailView.setText(spanString, TextView.BufferType.SPANNABLE);
                background = createProgress(percentComplete);
            } else if (percentComplete == -1) {
                detailView.setText("Viewed");
                background = createProgress(100);
            } else {
                detailView.setText("");
            }
            // setBackground exists from API 16; older versions use the deprecated setter. Both
            // accept null to clear the pie.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                pieProgress.setBackgroundDrawable(background);
            } else {
                pieProgress.setBackground(background);
            }
        }

        private void setupDescriptionExpandAndDuration(Item item, TextView descriptionTextView, TextView expandText, TextView durationTextView, int position) {
            // The tag stores this row's item, so the click listeners read the item currently bound
            // to a recycled view rather than one captured earlier.
            descriptionTextView.setText(item.getBody().trim());
            // Only the one expanded item shows its full text; every other row is capped at three
            // lines.
            if (mExpandedItem != null && mExpandedItem.getItemId() == item.getItemId()) {
                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                expandText.setText("Read Less");
            } else {
                descriptionTextView.setMaxLines(3);
                expandText.setText("Read More");
            }
            descriptionTextView.setTag(item);
            // Duration is treated as seconds. For example, 3725 gives "1 hr 2 min", and 59 gives
            // "0 min".
            int dur = item.getDuration();
            int hour = dur / 3600;
            int min = (dur % 3600) / 60;
            String fileClass = item.getFileClass();
            if ((fileClass.equals("audio")) || (fileClass.equals("video"))) {
                if (hour > 0) {
                    durationTextView.setText("" + hour + " hr " + min + " min");
                } else {
                    durationTextView.setText("" + min + " min");
                }
            } else {
                durationTextView.setText(null);
            }

            // A tap on the description acts like a tap on the row. It adds the header count to
            // turn the adapter index into a list position, then subtracts the first visible
            // position to find the child view. When the row is above the visible range, the view
            // passed is null.
            descriptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEditMode) return;
                    TextView tv = (TextView)view;
                    Item scopedItem = (Item)tv.getTag();
                    final int pos = getPositionWithLibsynId(scopedItem.getLibsynId()) + mElemList.getHeaderViewsCount();
                    int relativePos = pos  - mElemList.getFirstVisiblePosition();
                    // Below API 16 the tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        View targetView = null;
                        if (relativePos >= 0) {
                            targetView = mElemList.getChildAt(relativePos);
                        }
                        mElemList.performItemClick(targetView, pos, mElemList.getAdapter().getItemId(pos));
                    }
                }
            });

            expandText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Toggling first marks the row checked, then switches the line count after 150 ms,
            // then smooth-scrolls the row to the top after another 150 ms so the changed layout
            // has been measured.
            expandText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Item scopedItem = (Item)descriptionTextView.getTag();
                    int pos = getPositionWithLibsynId(scopedItem.getLibsynId())  + mElemList.getHeaderViewsCount();
                    mElemList.setItemChecked(pos,true);
                    final int finalPos = pos;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // More than three lines means the row is currently expanded, so this
                            // collapses it and clears mExpandedItem.
                            if (descriptionTextView.getMaxLines() > 3) {
                                mExpandedItem = null;
                                descriptionTextView.setMaxLines(3);
                                expandText.setText("Read More");
                            } else {
                                mExpandedItem = scopedItem;
                                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                expandText.setText("Read Less");
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mElemList.smoothScrollToPositionFromTop(finalPos, 0);
                                }
                            }, 150);
                        }
                    }, 150);
                }
            });
        }

        private void setupPlaying(Item item, LibsynImageView playingView) {
            if (item.isPlaying()) {
                playingView.setVisibility(View.VISIBLE);
            } else {
                playingView.setVisibility(View.GONE);
            }
        }

        /**
         * Example: 25 percent sweeps 90 degrees from 270, which starts at twelve o'clock and fills
         * clockwise to three o'clock.
         */
        private Drawable createProgress(int percentComplete) {
            // init circle
            GradientDrawable circle = new GradientDrawable();
            circle.setColor(Color.TRANSPARENT);
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(2, Color.parseColor("#000000"));

            // init a pie progress
            ShapeDrawable pie = new ShapeDrawable(new ArcShape(270, (percentComplete * 360) / 100));
            pie.getPaint().setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));

            // pie in circle
            InsetDrawable inset = new InsetDrawable(pie, 2,2,2,2);
            Drawable[] layers = new Drawable[] {
                    circle, inset,};

            return new LayerDrawable(layers);
        }

        private void setupFavoriteButton(final Context context, final Item item, final ImageButton favButton) {
            // Locked items get no favorite button.
            if (!item.locked()) {
                favButton.setVisibility(View.VISIBLE);
                if (item.isStar()) {
                    favButton.setImageResource(R.drawable.ic_star_filled);
                } else {
                    favButton.setImageResource(R.drawable.ic_star);
                }
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When askToggle returns true, the star flips at once. The listener given
                        // to it makes the same flip when askToggleYes is called. Both paths negate
                        // the item's current star state.
                        if (FavoritesManager.get().askToggle(context, item.isStar(), item, new FavoritesManager.yesToggleListener() {
                            @Override
                            public void askToggleYes() {
                                FavoritesManager.get().toggleFavorites((!item.isStar()), item);
                            }
                        })) {
                            FavoritesManager.get().toggleFavorites((!item.isStar()), item);
                        }
                    }
                });
            } else {
                favButton.setVisibility(View.GONE);
            }
        }

        private void setupDownloadButton(final Context context, final Item item, final LibsynSmallDownloadButton download) {
            // The item is set even when the button is hidden, so a recycled button never keeps a
            // previous row's item.
            download.setItem(item);
            if(! item.locked()) {
                download.setVisibility(View.VISIBLE);
                String fileClass = item.getFileClass();
                // Only unlocked audio, video and PDF items offer a download.
                if ((!item.locked()) && ((fileClass.equals("audio") ||
                        (fileClass.equals("video")) || (fileClass.equals("pdf"))))) {
                    download.setVisibility(View.VISIBLE);
                } else {
                    download.setVisibility(View.GONE);
                }
            } else {
                download.setVisibility(View.GONE);
            }
        }

        private void setupPremiumButton(final Context context, final Item item, final ImageButton premiumButton) {
            // Shown only for locked items; the listener is attached either way and only matters
            // when the button is visible.
            if (item.locked()) {
                premiumButton.setVisibility(View.VISIBLE);
            } else {
                premiumButton.setVisibility(View.GONE);
            }
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's own show: lists such as playlists, Favorites and Downloads have no mShow.
                    final Show show = ShowManager.get().getShow(item.getDestId());
                    // The build counts as a catalog when the app_dest_id string resource is empty
                    // by Utils.empty.
                    boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
                    // In a catalog build, a show with a negative install position gets the offer
                    // to add it to My Shows, then a login screen for that show.
                    if ((isCatalog) && (show.getInstallPosition() < 0)) {
                        new AlertDialog.Builder(getActivity())
                            .setTitle("Add to My Shows")
                            .setMessage("This will add \"" + show.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    show.installShow(getActivity());
                                    Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);
                                    mylibsynIntent.putExtra(LoginActivity.DEST_ID,""+item.getDestId());
                                    getActivity().startActivity(mylibsynIntent);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    } else if (LoginFragment.isLoggedIn()) {
                            new AlertDialog.Builder(getActivity())
                            .setTitle("No Access")
                            .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                            .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MobileBackend mb = new MobileBackend();
                                    mb.sendRegistration(LoginFragment.getLoginEmail(), ""+show.getDestId());
                                    Bundle intentBundle = new Bundle();
                                    intentBundle.putString("title", "Resend Requested");
                                    intentBundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
                                    new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
                                }
                            })
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                    } else {
                        // Otherwise the user is sent to log in for this item's destination.
                        Intent mylibsynIntent = new Intent(getActivity(),LoginActivity.class);
                        mylibsynIntent.putExtra(LoginActivity.DEST_ID,""+item.getDestId());
                        getActivity().startActivity(mylibsynIntent);
                    }
                }
            });
        }

        private void setupTypeImage(Context context, Item item, ImageView tImageView) {
            String fileClass = item.getFileClass();
            // The type icon is hidden only when the list belongs to a show with a single media
            // type; lists without a show always show it.
            if ((mShow != null) && (! mShow.hasMultipleMediaTypes())) {
                tImageView.setVisibility(View.GONE);
            } else {
                tImageView.setVisibility(View.VISIBLE);
                // A string switch throws on a null file class; any class other than audio, video
                // or pdf gets the text icon.
                switch (fileClass) {
                    case "audio":
                        tImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_audio));
                        break;
                    case "video":
                        tImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_video));
                        break;
                    case "pdf":
                        tImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_pdf));
                        break;
                    default:
                        tImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_text));
                        break;
                }
            }
        }

        private void setupEditMode(final Context context, final Item item, final ImageButton removeButton, ImageView moveItem) {
            if (mEditMode) {
                removeButton.setVisibility(View.VISIBLE);
                moveItem.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.GONE);
                moveItem.setVisibility(View.GONE);
            }

            // The tag carries the item so a recycled button removes the row it is currently bound
            // to.
            removeButton.setTag(item);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The descriptor decides how removal works for its kind of list.
                    Item item = (Item)view.getTag();
                    ((ListDescriptor)mListDescriptor).requestItemRemove(context, item);
                }
            });
        }

        @Override
        public Object getObjectAtPosition(int pos) {
            // CursorAdapter.getItem moves the shared cursor to pos and returns it, so this reads
            // the row at pos.
            ItemDatabase.ItemCursor cursor = (ItemDatabase.ItemCursor)(getItem(pos));
            return cursor.getItem();
        }
        /**
         * Linear scan that returns an adapter index without the header offset, or -1. Each step
         * repositions the cursor to index through getObjectAtPosition and then steps it forward,
         * and the loop ends when it passes the last row.
         */
        public int getPositionWithLibsynId(long libsynId)
        {
            mItemCursor.moveToFirst();
            int index = 0;
            while (!mItemCursor.isAfterLast()) {
                BaseDBElem elem = (BaseDBElem)getObjectAtPosition(index);
                if ((elem != null) && (elem.getLibsynId() == libsynId)) {
                    return index;
                }
                mItemCursor.moveToNext();
                index += 1;
            }
            return -1;
        }
        public void drag(int from, int to) {
        }
        public void remove(int which) {
        }
        /**
         * Reorders by rewriting display orders. listChanges maps each new index to the old index
         * whose item should sit there. For example, dropping from 1 to 3 maps 1 to 2, 2 to 3 and 3
         * to 1, and unlisted indices map to themselves.
         */
        public void drop(int from, int to) {
            SparseIntArray listChanges = new SparseIntArray();
            if (from != to) {
                // The map is still empty, so fromPos is just from.
                int fromPos = listChanges.get(from, from);

                if (from > to) {
                    for (int i = from; i > to; i--) {
                        listChanges.put(i, listChanges.get(i-1, i-1));
                    }
                } else {
                    for (int i = from; i < to; i++) {
                        listChanges.put(i, listChanges.get(i+1, i+1));
                    }
                }
                listChanges.put(to, fromPos);

                // Each row gets display order index + 1, counted from 1. moveToPosition(index)
                // undoes the jump made by getObjectAtPosition, so the isAfterLast check follows
                // the sequential index.
                mItemCursor.moveToFirst();
                int index = 0;
                while (!mItemCursor.isAfterLast()) {
                    BaseDBElem elem = (BaseDBElem) getObjectAtPosition(listChanges.get(index, index));
                    if (elem != null) {
                        elem.setDisplayOrder(index+1, mListDescriptor);
                    }
                    index += 1;
                    mItemCursor.moveToPosition(index);
                }
            }
            // Reloads even when from equals to, which redraws the row after the drag.
            reloadList();
        }
    }

    /**
     * Static, so the loader holds only this explicit fragment reference and no hidden outer
     * instance.
     */
    private static class ItemListCursorLoader extends SQLiteCursorLoader {
        private ItemListMainFragment mFragment;

        public ItemListCursorLoader(Context context, ItemListMainFragment fragment) {
            super(context);
            mFragment = fragment;
        }

        @Override
        protected Cursor loadCursor() {
            // Passes the fragment's current descriptor, with its scope and search text, to the
            // item query.
            return ItemManager.get().queryItems((ListDescriptor)mFragment.mListDescriptor);
        }
    }

    public void doScreenshot() {
        // Position 1 is the first item after the search header at position 0. getChildAt(1) is
        // that row only while the list sits at its top.
        mElemList.performItemClick(mElemList.getChildAt(1), 1, mElemList.getAdapter().getItemId(1));
        Handler handler = new Handler();
        // The two log markers are written 4000 ms after the click.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT","SCREENSHOTS_COMPLETE");
            }
        }, 4000);


    }
}
