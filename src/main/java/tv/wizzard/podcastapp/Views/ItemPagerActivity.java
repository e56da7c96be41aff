/*
 * Shows the items of one list as swipeable detail pages, fed by a cursor that a loader queries for
 * the list descriptor given in the launching intent. The first load builds the adapter and jumps
 * to the starting page; database broadcasts restart the loader, and later loads swap the new
 * cursor into the adapter, which rebuilds every page. A playthrough broadcast moves the pager to a
 * neighbouring page whose item matches. The activity also hosts the now-playing panel and compares
 * the orientation across recreation, so that a turn from portrait to landscape during item audio
 * opens car mode once the player service connects.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class ItemPagerActivity extends LibsynActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, NowPlayingFragment.OnNowPlayingCancelledListener {
    /**
     * Saved-state keys: the orientation at save time, compared in onCreate, and the page to
     * reopen.
     */
    private static final String PAGER_SAVE_ORIENTATION = "pager_save_orientation";
    private static final String PAGER_CURRENT_ITEM = "pager_current_item";
    private LibsynViewPager mViewPager;
    private ItemCursorPagerAdapter mPagerAdapter;
    /**
     * -1 means no pending jump; onLoadFinished moves to this page on the first load and then
     * resets it to -1.
     */
    private int mInitialPosition = -1;
    private ListDescriptor mListDescriptor;
    protected LibsynImageView mBackgroundImage;
    /**
     * True from onCreate until the first load finishes and the postponed enter transition is
     * started.
     */
    private boolean mTransitionsPostponed;
    private int mOrientation;
    /**
     * Set in onCreate when the saved orientation was portrait and the new one is landscape;
     * onServiceConnected acts on it once and clears it.
     */
    private boolean mRotatedLandscape;
    private SlidingUpPanelLayout mSlidingLayout;

    public static final String TAG = "ItemPagerActivity";

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loader 0 is the only loader here; restarting it runs a fresh query and delivers the
            // new cursor to onLoadFinished, which refills the adapter.
            getLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPagerAdapter != null && mViewPager != null) {
                // The extra defaults to 0 when absent, and then only a page whose item id is 0
                // could match.
                long playthroughItemId = intent.getLongExtra("playthroughItemId", 0);
                int currentPos = mViewPager.getCurrentItem();

                // Only the two neighbours are checked, previous first: from page 3 it tests page 2
                // and then page 4, and moves with animation to the first match; with no match the
                // pager stays put.
                if (currentPos > 0) {
                    // getItem builds a new fragment from the cursor just to read that page's item
                    // id; it is not the fragment on screen.
                    ItemDetailFragment prevFragment = (ItemDetailFragment) mPagerAdapter.getItem(currentPos - 1);
                    if (prevFragment.getItemId() == playthroughItemId) {
                        mViewPager.setCurrentItem(currentPos - 1, true);
                        return;
                    }
                }

                if (currentPos < (mPagerAdapter.getCount() - 1)) {
                    ItemDetailFragment nextFragment = (ItemDetailFragment) mPagerAdapter.getItem(currentPos + 1);
                    if (nextFragment.getItemId() == playthroughItemId) {
                        mViewPager.setCurrentItem(currentPos + 1, true);
                    }
                }


            }
        }
    };

    public void onNowPlayingCancelled() {
        // a layout without the panel has nothing to hide
        if (mSlidingLayout == null)
            return;

        // Height 0 together with the collapsed state leaves no strip of the panel visible.
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRotatedLandscape = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition is held until onLoadFinished has set up the pager; the flag
            // records that it still has to be started.
            postponeEnterTransition();
            mTransitionsPostponed = true;
        }

        setContentView(R.layout.activity_item_pager);

        mViewPager = (LibsynViewPager)findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);

        mBackgroundImage = (LibsynImageView)findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(mBackgroundImage);

        if (savedInstanceState != null) {
            // A recreated activity reopens the saved page, defaulting to 0; a first start takes
            // the position from the intent, which must carry it as an Integer, since unboxing a
            // missing extra throws.
            mInitialPosition = savedInstanceState.getInt(PAGER_CURRENT_ITEM, 0);
        } else {
            mInitialPosition = (Integer)getIntent().getSerializableExtra(ItemDetailFragment.EXTRA_LIST_POSITION);
        }

        //get the list descriptor for the items shown in this pager
        mListDescriptor = getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");

        // The loader is built from mListDescriptor, so the descriptor has to be read before this
        // call.
        getLoaderManager().initLoader(0, null, this);

        IntentFilter updateCompleteFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Receivers are registered on the application context with a permission that senders must
        // hold, and onDestroy unregisters all three from the same context.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, updateCompleteFilter, "com.examplepodcast.android.dsc.PRIVATE", null);

        IntentFilter newAddedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, newAddedFilter, "com.examplepodcast.android.dsc.PRIVATE", null);

        IntentFilter playthroughFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, playthroughFilter, "com.examplepodcast.android.dsc.PRIVATE", null);

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.nowPlayingContainerItemPager);

        // The now-playing fragment survives recreation, so only a first start adds it; the panel
        // and its listener are set up each time, for the fragment that is there.
        final NowPlayingFragment nowPlayingFragment = (fragment != null) ? (NowPlayingFragment) fragment : new NowPlayingFragment();
        if (fragment == null) {
            fragmentManager.beginTransaction().add(R.id.nowPlayingContainerItemPager, nowPlayingFragment).commit();
        }

        mSlidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);

        if (mSlidingLayout != null) {
            // Only expand and collapse are passed on to the now-playing fragment; slide, anchor
            // and hide are ignored.
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelExpanded(View panel) {
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }

        // Saved in onSaveInstanceState so that the next instance can tell the device was rotated.
        mOrientation = getResources().getConfiguration().orientation;

        if (savedInstanceState != null) {
            int prevOrientation = savedInstanceState.getInt(PAGER_SAVE_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);

            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mRotatedLandscape = true;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // Car mode opens only after a portrait-to-landscape turn, while playing, for audio of type
        // 1 tied to a non-zero item id; the car mode screen gets that item id and the same list
        // descriptor.
        if (mMediaPlayerService != null && mRotatedLandscape) {
            if (mMediaPlayerService.isPlaying()) {
                PlaybackItem playbackItem = mMediaPlayerService.getPlaybackItem();

                if (playbackItem != null && playbackItem.getType() == 1 &&
                        playbackItem.isAudio() && playbackItem.getAssociatedItemId() != 0) {
                    // launch car mode fragment to continue audio on landscape

                    Intent carModeIntent = new Intent(this, CarModeActivity.class);

                    Bundle extrasBundle = new Bundle();

                    //pass id of item in playback
                    extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, playbackItem.getAssociatedItemId());
                    extrasBundle.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);

                    carModeIntent.putExtras(extrasBundle);

                    startActivity(carModeIntent);
                }
            }
        }

        // Cleared whatever the outcome, so a later reconnection does not open car mode again.
        mRotatedLandscape = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(PAGER_CURRENT_ITEM, mViewPager.getCurrentItem());
        outState.putInt(PAGER_SAVE_ORIENTATION, mOrientation);
    }

    @Override
    public void onDestroy() {
        // The loader goes first, and the receivers come off last, because the application context
        // they were registered on outlives this activity.
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PagerCursorLoader(this, mListDescriptor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mPagerAdapter == null) {
            // The first delivery builds the adapter around this cursor and applies the pending
            // start page.
            mPagerAdapter = new ItemCursorPagerAdapter(getFragmentManager(), (ItemDatabase.ItemCursor) cursor, mListDescriptor);
            mViewPager.setAdapter(mPagerAdapter);

            if (mInitialPosition != -1) {
                mViewPager.setCurrentItem(mInitialPosition);
                mInitialPosition = -1;
            }
        }
        else {
            // Later deliveries hand the new cursor to the adapter, which ignores it when it is the
            // same object.
            mPagerAdapter.refill(cursor);
        }

        //target 21 and up
        Handler handler = new Handler();
        // Posted with a delay of 1 so the transition starts after this callback returns, and only
        // once, because the flag is cleared on the first run.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mTransitionsPostponed) {
                    startPostponedEnterTransition();
                    mTransitionsPostponed = false;
                }
            }
        }, 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void setSwipeEnabled(boolean enable) {
        mViewPager.setEnabled(enable);
    }

    /**
     * Builds one ItemDetailFragment per cursor row; as a FragmentStatePagerAdapter it drops pages
     * away from the current one and has getItem build them again when they come back.
     */
    private static class ItemCursorPagerAdapter extends FragmentStatePagerAdapter {
        private ItemDatabase.ItemCursor mItemCursor;
        private final ListDescriptor mListDescriptor;

        public ItemCursorPagerAdapter(FragmentManager fm, ItemDatabase.ItemCursor cursor, ListDescriptor listDescriptor) {
            super(fm);
            mItemCursor = cursor;
            mListDescriptor = listDescriptor;
        }

        public void refill(Cursor cursor) {
            // Receiving the same cursor object changes nothing, so no page is rebuilt.
            if (mItemCursor != cursor) {
                mItemCursor = (ItemDatabase.ItemCursor) cursor;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (mItemCursor != null ) {
                // Pages map to cursor rows one to one, so page n shows row n of the query.
                mItemCursor.moveToPosition(position);
                Item item = mItemCursor.getItem();
                fragment = ItemDetailFragment.newInstance(item.getItemId());
                Bundle args = fragment.getArguments();
                // Each page gets the list descriptor in its arguments next to the item id.
                args.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // No cursor yet means an empty pager, so getItem is never asked for a page while its
            // cursor is null.
            return mItemCursor == null ? 0 : mItemCursor.getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // After a refill every page is built again, so each shows the item at its position.
            return POSITION_NONE;
        }
    }

    private static class PagerCursorLoader extends SQLiteCursorLoader {
        private ListDescriptor mListDescriptor;

        public PagerCursorLoader(Context context, ListDescriptor listDescriptor) {
            super(context);
            mListDescriptor = listDescriptor;
        }

        @Override
        protected Cursor loadCursor() {
            // Each load or restart runs the list query again for the same descriptor.
            return ItemManager.get().queryItems(mListDescriptor);
        }
    }
}
