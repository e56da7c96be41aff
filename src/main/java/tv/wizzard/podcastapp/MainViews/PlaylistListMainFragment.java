/*
 * Shows the stored playlists as a drag-sortable list and seeds three default playlists the first
 * time the playlist query comes back empty. PlaylistListCursorLoader runs the query through
 * PlaylistManager, and PlaylistListCursorAdapter binds each row: episode count, total duration,
 * next episode and image. The adapter also wires the tap, delete and drag handlers, whose
 * behaviour follows the fragment-wide mEditMode flag. Dropping a row renumbers every playlist's
 * display order and reloads the list. Any DB_PLAYLIST_UPDATED broadcast also reloads it, so the
 * receiver must be registered in onCreate and unregistered in onDestroy.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Calendar;
import java.util.Date;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynTourGuide;

/**
 * mElemList, mListDescriptor and reloadList are inherited from ListMainFragment and used here
 * without being declared.
 */
public class PlaylistListMainFragment extends ListMainFragment {

    private static final String TAG = "PlayListMainFragment";

    /**
     * The adapter's setEditMode writes this flag, and bindView and the row click listeners read
     * it. Clicks read it when they happen, so a row's tap action follows the current mode even
     * before the row is rebound. Button visibility changes only on the next bind.
     */
    private boolean mEditMode = false;

    /**
     * Ignores the intent's contents; any matching broadcast triggers a full reload.
     */
    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent i) {
            reloadList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        // The receiver is registered on the application context, which outlives this fragment, so
        // the unregister in onDestroy is required. The permission argument means only senders
        // holding that permission get their broadcasts delivered here.
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, filter, "com.example.android.dsc.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }

    @Override
    public void onResume() {

        super.onResume();

        PlaylistManager.get().determineAllPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // mElemList is set up by the base onCreateView, so the background can only be changed
        // after the super call.
        mElemList.setBackgroundColor(getResources().getColor(R.color.settings_gray));

        return v;
    }

    /**
     * Both targets stay null because row taps are handled by the adapter's own click listeners,
     * which start the edit or catalog activity directly.
     */
    @Override
    protected void setSecondaryViews() {
        //set up secondary activity to return
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    Loader<Cursor> getCursorLoader() {
        return new PlaylistListCursorLoader(getActivity());
    }

    @Override
    LibsynCursorAdapter getCursorAdapter(Cursor c) {
        // The cast relies on the loader returning the cursor from queryPlayists; a cursor of any
        // other type would throw ClassCastException here.
        return new PlaylistListCursorAdapter((PlaylistDatabase.PlaylistCursor)c);
    }

    /**
     * Creates three playlists with list orders 1, 2 and 3 and saves each through updatePlaylist.
     * "Recent" keeps only unplayed episodes newer than one month before now. "Favorites" and
     * "Downloads" include played episodes and narrow the list by the starred flag or the
     * downloaded flag.
     */
    private static void insertDefaultPlaylists() {

        Playlist recentPlaylist = new Playlist();
        recentPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        recentPlaylist.setIncludeNewerThan(c.getTime());
        recentPlaylist.setName("Recent");
        recentPlaylist.setIncludeAudio(true);
        recentPlaylist.setIncludeVideo(true);
        recentPlaylist.setIncludePlayed(false);
        recentPlaylist.setListOrder(1L);
        PlaylistManager.get().updatePlaylist(recentPlaylist);

        Playlist favoritedPlaylist = new Playlist();
        favoritedPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        favoritedPlaylist.setName("Favorites");
        favoritedPlaylist.setIncludeAudio(true);
        favoritedPlaylist.setIncludeVideo(true);
        favoritedPlaylist.setIncludeStarredOnly(true);
        favoritedPlaylist.setIncludePlayed(true);
        // Date(0) is the epoch, so this newer-than test puts no age limit on episodes.
        favoritedPlaylist.setIncludeNewerThan(new Date(0));
        favoritedPlaylist.setListOrder(2L);
        PlaylistManager.get().updatePlaylist(favoritedPlaylist);

        Playlist downloadedPlaylist = new Playlist();
        downloadedPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        downloadedPlaylist.setName("Downloads");
        downloadedPlaylist.setIncludeAudio(true);
        downloadedPlaylist.setIncludeVideo(true);
        downloadedPlaylist.setIncludeDownloadedOnly(true);
        downloadedPlaylist.setIncludePlayed(true);
        downloadedPlaylist.setIncludeNewerThan(new Date(0));
        downloadedPlaylist.setListOrder(3L);
        PlaylistManager.get().updatePlaylist(downloadedPlaylist);
    }

    private class PlaylistListCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {

        private PlaylistDatabase.PlaylistCursor mPlaylistCursor;

        public PlaylistListCursorAdapter(PlaylistDatabase.PlaylistCursor c) {
            super(getActivity(), c, 0);
            mPlaylistCursor = c;
        }

        /**
         * changeCursor closes the old cursor, so the typed reference has to move to the new one in
         * the same step. Otherwise bindView and drop would read a closed cursor.
         */
        @Override
        public void refill(Cursor cursor) {
            super.changeCursor(cursor);
            mPlaylistCursor = (PlaylistDatabase.PlaylistCursor)cursor;
        }

        @Override
        public Object getObjectAtPosition(int position) {

            // CursorAdapter.getItem moves the shared cursor to the position and returns it, so
            // each call changes mPlaylistCursor's position as a side effect.
            PlaylistDatabase.PlaylistCursor c = (PlaylistDatabase.PlaylistCursor) getItem(position);
            return c.getPlaylist();
        }

        /**
         * Scans the rows in order and returns the index of the first playlist with that id, or -1
         * if none matches. The loop stays in step because getObjectAtPosition(counter) leaves the
         * cursor at row counter, and moveToNext then goes to counter + 1.
         */
        @Override
        public int getPositionWithLibsynId(long libsynId) {

            int result = -1;

            int counter = 0;
            mPlaylistCursor.moveToFirst();
            while(!mPlaylistCursor.isAfterLast()) {

                BaseDBElem elem = (BaseDBElem)getObjectAtPosition(counter);
                if(elem != null && elem.getLibsynId() == libsynId) {
                    result = counter;
                    break;
                }

                mPlaylistCursor.moveToNext();
                counter++;
            }

            return result;
        }

        @Override
        public void setEditMode(boolean enabled) {
            mEditMode = enabled;
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            // Returns no view, so rows offer no shared view for a screen transition.
            return null;
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.playlist_row_layout, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor)
        {
            // Reads from mPlaylistCursor instead of the cursor parameter. This works because
            // CursorAdapter moves that same cursor to the row before calling bindView, and refill
            // keeps the two in sync.
            Playlist playlist = mPlaylistCursor.getPlaylist();

            TextView playlistTitle = (TextView)view.findViewById(R.id.playlistTitle);
            playlistTitle.setText(playlist.getName());

            TextView playlistDescription = (TextView)view.findViewById(R.id.playlistDescription);

            String description = playlist.getPlaylistCount() + " Episodes: ";

            long secondsTotal = playlist.getPlaylistDuration();

            // For example, 3725 seconds gives 3725/3600 = 1 hr, (3725/60)%60 = 2 min and 3725%60 =
            // 5 sec, which prints "1 hr 2 min 5 sec". Once hours are nonzero, minutes and seconds
            // are always printed, even when they are zero.
            long hours = secondsTotal / 3600;
            long minutes = (secondsTotal / 60) % 60;
            long seconds = secondsTotal % 60;

            if(hours > 0) {
                description += (hours + " hr " + minutes + " min " + seconds + " sec ");
            } else if(minutes > 0) {
                description += (minutes + " min " + seconds + " sec ");
            } else {
                description += (seconds + " sec ");
            }

            playlistDescription.setText(description);

            TextView nextShowAndEpisode  = (TextView)view.findViewById(R.id.playlistDescription2);
            if(Utils.empty(playlist.getNextShowTitle())) {
                nextShowAndEpisode.setText("Next: Empty");
            }
            else {
                // The run of spaces indents the episode title on the second line so it sits under
                // the show title that follows "Next: ".
                String text = "Next: " + playlist.getNextShowTitle() + "\n           " + playlist.getNextEpisodeTitle();
                nextShowAndEpisode.setText(text);
            }

            LibsynImageView libsynImage = (LibsynImageView)view.findViewById(R.id.playlistImage);
            // With no next-show URL the placeholder is shown, so a recycled row view drops the
            // previous row's image.
            libsynImage.imageLoadUrl(LibsynApp.getContext(), playlist.getNextShowUrl(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);

            // Every view is looked up again on each bind, so recycled row views get handlers and
            // visibility for the row they now show.
            setupEditMode(context, playlist, (RelativeLayout)view.findViewById(R.id.row_frame), (ImageButton)view.findViewById(R.id.row_remove_item),
                    (ImageView)view.findViewById(R.id.row_move_item));
        }

        /**
         * The listeners are replaced on every bind, and each one reads the playlist from its
         * view's tag at click time. This keeps a recycled view acting on its current row, not on
         * the row it showed before.
         */
        private void setupEditMode(final Context context, final Playlist playlist, final RelativeLayout rowFrame, final ImageButton removeButton, final ImageView moveImage) {

            if(mEditMode) {
                removeButton.setVisibility(View.VISIBLE);
                moveImage.setVisibility(View.VISIBLE);
            }
            else {
                removeButton.setVisibility(View.GONE);
                moveImage.setVisibility(View.GONE);
            }

            removeButton.setTag(playlist);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Playlist playlist = (Playlist)v.getTag();
                    ((PlaylistsDescriptor)mListDescriptor).requestItemRemove(context, playlist);
                }
            });

            rowFrame.setTag(playlist);
            rowFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Playlist playlist = (Playlist)v.getTag();

                    if(mEditMode) {

                        Intent intent = new Intent(LibsynApp.getContext(), PlaylistEditActivity.class);
                        intent.putExtra(PlaylistEditActivity.EXTRA_PLAYLIST_ID, playlist.getId());
                        getActivity().startActivity(intent);
                    }
                    else {

                        Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                        // The descriptor id is the playlist id plus 1000, so playlist id 5 gives
                        // 1005. The long id is cast to int before the addition.
                        ListDescriptor lDescriptor = new ListDescriptor((int)playlist.getId() + 1000, 0);
                        lDescriptor.setIsStar(playlist.getIncludeStarredOnly());
                        lDescriptor.setIsDownload(playlist.getIncludeDownloadedOnly());
                        lDescriptor.setIncludeNewerThan(playlist.getIncludeNewerThan().getTime());
                        lDescriptor.setSearchText(playlist.getFilterTerm());
                        lDescriptor.setIsPlayed(playlist.isIncludePlayed());
                        lDescriptor.setIncludeVideo(playlist.isIncludeVideo());
                        lDescriptor.setIncludeAudio(playlist.isIncludeAudio());
                        lDescriptor.setIncludePremium(playlist.isIncludePremium());
                        // If no drawer position was ever saved, -1 is passed on.
                        int selectedDrawerPosition = Utils.readIntPreference("selected_navigation_drawer_position", -1);
                        lDescriptor.setDrawerSelectedIdx(selectedDrawerPosition);
                        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, lDescriptor);
                        getActivity().startActivity(intent);
                    }
                }
            });

            // The flag is saved before the tour is built, so the guide never shows again, even if
            // the user leaves it partway. Because this runs per row, only the first row bound in
            // edit mode gets the tour.
            if(mEditMode && !Utils.readBooleanPreference("LibsynPlaylistEditGuidePresented")) {

                Utils.saveBooleanPreference(true, "LibsynPlaylistEditGuidePresented");

                TourGuide remove = TourGuide.init(getActivity()).setToolTip(new ToolTip().setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark)).setTitle("Delete").setDescription("Click here\nto delete the playlist").setGravity(Gravity.RIGHT)).playLater(removeButton);
                TourGuide edit = TourGuide.init(getActivity()).setToolTip(new ToolTip().setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark)).setTitle("Edit").setDescription("Click here\nto edit the playlist").setGravity(Gravity.BOTTOM)).playLater(rowFrame);
                TourGuide reorder = TourGuide.init(getActivity()).setToolTip(new ToolTip().setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark)).setTitle("Reorder").setDescription("Drag here up or down to reorder the list").setGravity(Gravity.LEFT)).playLater(moveImage);

                AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
                enterAnimation.setDuration(600);
                enterAnimation.setFillAfter(true);

                AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
                exitAnimation.setDuration(600);
                exitAnimation.setFillAfter(true);

                // The tour steps play in order (delete, edit, reorder), and a tap on the overlay
                // moves to the next step.
                Sequence sequence = new Sequence.SequenceBuilder()
                        .add(remove, edit, reorder)
                        .setDefaultOverlay(new Overlay()
                                .setStyle(Overlay.Style.Rectangle)
                                .setEnterAnimation(enterAnimation)
                                .setExitAnimation(exitAnimation)
                                .setBackgroundColor(Color.parseColor("#AA000000")))
                        .setDefaultPointer(new Pointer())
                        .setContinueMethod(Sequence.ContinueMethod.Overlay)
                        .build();

                LibsynTourGuide.init(getActivity()).playInSequence(sequence);
            }
        }

        /**
         * Builds a map from each new list position to the old cursor position, then writes display
         * orders 1..n in the new order. For example, with rows A,B,C,D and a drag from 1 to 3, the
         * map is 1→2, 2→3, 3→1. That gives A=1, C=2, D=3, B=4.
         */
        @Override
        public void drop(int from, int to) {

            SparseIntArray listMapping = new SparseIntArray();

            if (from != to) {
                // listMapping starts empty, so this always returns from itself.
                int cursorFrom = listMapping.get(from, from);

                if (from > to) {
                    for (int i = from; i > to; --i) {
                        listMapping.put(i, listMapping.get(i - 1, i - 1));
                    }
                } else {
                    for (int i = from; i < to; ++i) {
                        listMapping.put(i, listMapping.get(i + 1, i + 1));
                    }
                }

                listMapping.put(to, cursorFrom);

                int counter = 0;
                mPlaylistCursor.moveToFirst();
                while(!mPlaylistCursor.isAfterLast()) {

                    // Positions not in the map default to themselves, so rows outside the from..to
                    // range keep their relative order.
                    BaseDBElem elem = (BaseDBElem)getObjectAtPosition(listMapping.get(counter, counter));
                    if(elem != null) {
                        elem.setDisplayOrder(counter + 1, mListDescriptor);
                    }

                    counter++;
                    // moveToPosition is used because getObjectAtPosition just moved the cursor to
                    // a mapped row, so moveToNext would step from the wrong place.
                    mPlaylistCursor.moveToPosition(counter);
                }
            }

            // The list is reloaded even when from equals to, so the dragged row goes back to its
            // place.
            reloadList();
        }

        @Override
        public void remove(int which) {
        }

        @Override
        public void drag(int from, int to) {

        }
    }

    private static class PlaylistListCursorLoader extends SQLiteCursorLoader {

        public PlaylistListCursorLoader(Context context) {
            super(context);
        }

        /**
         * If the first query finds no rows, that cursor is closed, the defaults are inserted and
         * the query runs again. The second cursor is returned as is, even if it is still empty.
         */
        protected Cursor loadCursor() {

            Cursor c = PlaylistManager.get().queryPlayists();
            if(c.getCount() == 0) {
                c.close();
                insertDefaultPlaylists();
                c = PlaylistManager.get().queryPlayists();
            }

            return c;
        }
    }
}
