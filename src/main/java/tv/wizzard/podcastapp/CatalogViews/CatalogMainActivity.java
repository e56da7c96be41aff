/*
 * Hosts the catalog's main screen: a navigation drawer whose entries swap the left-pane fragment,
 * an optional right pane that shows details on landscape tablets, and a sliding now-playing panel.
 * onCreate works out which show to present, from a resource or the launching intent, and builds
 * the fragments in one transaction. It then either pins an item list taken from the intent or
 * restores the last drawer choice. The current show is refreshed through a loader keyed by its
 * dest id, restarted at start and whenever a show-updated broadcast names that id. Each loaded
 * show is pushed to fragments implementing showUpdatedCallback. On resume and on each broadcast, a
 * private app without a login is sent to LoginActivity, and a failed login finishes the screen.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ShowLoader;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Manifest;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Acts as the callback target for its fragments: they ask it to set the action bar title, size the
 * right pane and open secondary views, and the now-playing fragment asks it to hide the panel.
 */
public class CatalogMainActivity extends LibsynActionBarActivity
                                 implements MainFragment.Callbacks,
                                            NowPlayingFragment.OnNowPlayingCancelledListener {
    private static final String TAG = "CatalogMainActivity";

    /**
     * Intent extra key for a ListDescriptor; when present it pins an item list in the left pane
     * and also supplies the dest id if the resource leaves it empty.
     */
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.android.list_descriptor";
    /**
     * Bundle key that carries the dest id from bgLoadShow to ShowLoaderCallbacks.onCreateLoader.
     */
    private static final String ARG_DEST_ID = "DEST_ID";

    /**
     * Action bar title state, filled by onSectionAttached and read by restoreActionBar; a
     * non-empty mTitleImage shows an image instead of the text.
     */
    private CharSequence mTitle;
    private CharSequence mSuperscript;
    private String mTitleImage;

    protected LibsynImageView mBackgroundImage;
    /**
     * Current show; null until initShow or the loader supplies it, and its change from null to
     * non-null marks the first load.
     */
    protected Show mShow;
    /**
     * Dest id of the show; zero or less disables all show loading.
     */
    private long mDestId;
    /**
     * Counts consecutive null loads so ShowLoaderCallbacks can cap its retries.
     */
    protected int mRetryCount = 0;

    /**
     * Right pane used on landscape tablets; may be null in layouts without it, and each use checks
     * for that.
     */
    private FrameLayout mRightContainer;

    /**
     * Sliding now-playing panel; may be null when the layout has none.
     */
    private SlidingUpPanelLayout mSlidingLayout;

    @Override
    public void onNowPlayingCancelled() {
        // A height of 0 removes the collapsed strip, so no part of the panel stays visible.
        if( mSlidingLayout != null ) {
            mSlidingLayout.setPanelHeight(0);
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Does nothing once mShow is set, so a subclass that fills mShow first skips this lookup.
     */
    protected void initShow() {
        if( mShow == null ) {
            mDestId = 0;
            // A dest id built into the resources wins over the intent; it must parse as an int or
            // parseInt throws.
            if( !Utils.empty(getResources().getString(R.string.app_dest_id)) ) {
                mDestId = Integer.parseInt(getResources().getString(R.string.app_dest_id));
            } else {
                ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);

                if (listDescriptor != null) {
                    mDestId = listDescriptor.getDestId();
                }
            }

            // Takes the show from ShowManager at once, then restarts the loader so a loaded copy
            // replaces it; the show may still be null here, and then only the loader can supply
            // it.
            if (mDestId > 0) {
                mShow = ShowManager.get().getShow(mDestId);

                bgLoadShow();

                // Push registration needs a show with alerts and an empty app_catalog_id resource;
                // the loader's first load repeats this check.
                if (mShow != null && mShow.hasAlerts())
                    if(Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id)))
                        SNSManager.get().registerWithSNS();
            }
        }
    }

    /**
     * Subclasses override this to use another layout, which must still provide the ids looked up
     * in onCreate.
     */
    protected int getLayoutResId() {
        return R.layout.activity_catalog_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		/*
	     * Setup the podcast to show
	     */
        initShow();

		/*
		* If an item list has been passed in the intent store it in the bundle for the main fragment
		*/

        FragmentManager fragmentManager = getFragmentManager();
        // One transaction collects the left list fragment and the now-playing fragment; it is
        // committed only after setContentView, so their containers exist by then.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ListDescriptor listDescriptor = getIntent().getParcelableExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR);

        if( listDescriptor != null ) {
            // Tag "0" is the left pane's slot; selectDrawerItem and the show-update loop use the
            // same tag.
            int fragmentTag = 0;
            Fragment myFragment = fragmentManager.findFragmentByTag(Integer.toString(fragmentTag));

            if (myFragment != null) {
                // fragment already exists for position, remove it so we can replace it
                transaction.remove(myFragment);
                myFragment = null;
            }

            if (myFragment == null) {
                //Create a new instance of ItemListMainFragment
                myFragment = ItemListMainFragment.newInstance(ItemListMainFragment.class, 0);
                // Keeps the arguments from newInstance and adds the descriptor under the key the
                // fragment reads.
                Bundle bundle = myFragment.getArguments();
                if( bundle == null ) {
                    bundle = new Bundle();
                }
                bundle.putParcelable("tv.wizzard.podcastapp.fragment_user_object", listDescriptor);
                myFragment.setArguments(bundle);

                transaction.add(R.id.leftContainer, myFragment, Integer.toString(fragmentTag));
            }
        }

        setContentView(getLayoutResId());

        mRightContainer = (FrameLayout)findViewById(R.id.rightContainer);

        mBackgroundImage = (LibsynImageView)findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(mBackgroundImage);

        // Register to receive notifications that a new show is available.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        // Registered on the application context with the PRIVATE permission, so only senders
        // holding it reach the receiver; onDestroy must unregister it, or the app context keeps
        // this activity alive.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter,
                Manifest.permission.PRIVATE, null);

        Fragment restoredNowPlayingFragment = fragmentManager.findFragmentById(R.id.nowPlayingContainerMain);

        // On recreation the now-playing fragment is restored by the fragment manager, so only a
        // first start adds it; the panel and its listener are set up each time.
        // set up the now playing view
        final NowPlayingFragment nowPlayingFragment = (restoredNowPlayingFragment != null) ? (NowPlayingFragment) restoredNowPlayingFragment : new NowPlayingFragment();
        if (restoredNowPlayingFragment == null) {
            transaction.add(R.id.nowPlayingContainerMain, nowPlayingFragment);
        }

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if( mSlidingLayout != null ) {
            // Expanding and collapsing the panel is forwarded to the now-playing fragment.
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
        transaction.commit();

        // Make sure we set the background image
        if( mShow != null && mBackgroundImage != null && !Utils.empty(mShow.getBgUrl()) ) {
            BgImageManager.get().setBgUrl(mShow.getBgUrl());
        } else {
            Application application = ApplicationManager.get().getApplication();
            if (application != null) {
                BgImageManager.get().setBgUrl(application.getBgUrl());
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar);

        ListView drawerList = (ListView) findViewById(R.id.navigation_drawer);
        // Drawer titles come from MainMenuManager in position order, so a clicked position maps
        // straight back to the same entry.
        CharSequence[] titles = new CharSequence[MainMenuManager.get().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = MainMenuManager.get().getTitleForPosition(i);
        }
        drawerList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_activated_1, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(position);
            }
        });
        // With a list from the intent, the pinned list stays and no drawer selection is applied at
        // start.
        if (listDescriptor == null) {
            if (fragmentManager.findFragmentByTag("0") == null) {
                // A fresh start opens the entry saved by the last selectDrawerItem call, or entry
                // 0 if none was saved.
                selectDrawerItem(Utils.readIntPreference("selected_navigation_drawer_position", 0));
            } else {
                // A fragment restored by the fragment manager has told its section already.
                restoreActionBar();
            }
        }

        // The first time the main screen opens in this process, everything is refreshed.
        if (LibsynApp.isNewBoot()) {
            LibsynApp.setNewBoot(false);
            // The refresh extra asks BackendService for a full refresh; the new-boot flag was set
            // by LibsynApp.onCreate, so this runs once per process.
            startService(new Intent(this, BackendService.class).putExtra("tv.wizzard.podcastapp.refresh", true));
        }
    }

    /** Shows the drawer entry's fragment in the left pane (tag "0") and titles the action bar. */
    private void selectDrawerItem(int position) {
        // newInstance must return a fragment that already has arguments, since the descriptor is
        // put straight into them.
        Fragment fragment = MainFragment.newInstance(MainMenuManager.get().getFragmentClassForPosition(position), position);
        fragment.getArguments().putParcelable("tv.wizzard.podcastapp.fragment_user_object",
                MainMenuManager.get().getListDescriptorForPosition(position));
        // Replacing under tag "0" lets onCreate recognise a restored fragment and lets show
        // updates find it.
        getFragmentManager().beginTransaction().replace(R.id.leftContainer, fragment, "0").commit();
        if (fragment instanceof ShownCallback) {
            ((ShownCallback) fragment).onFragmentShown();
        }
        // Saved so the next fresh start reopens this entry.
        Utils.saveIntPreference(position, "selected_navigation_drawer_position");
        ((ListView) findViewById(R.id.navigation_drawer)).setItemChecked(position, true);
        // The title fields must be filled before restoreActionBar reads them.
        onSectionAttached(position);
        restoreActionBar();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen without logging in is checked again.
        checkPrivatePremium();
    }

    private void checkPrivatePremium() {
		/*
	     * If the host application has been defined as private force the user to login
		*/
        if (getResources().getString(R.string.is_private).equals("1") &&
                ( Utils.empty(getResources().getString(R.string.init_token)) && !LibsynApp.isScreenshotting() && !LoginFragment.isLoggedIn() && !Utils.readBooleanPreference("LoginActivityRunning") ) ) {
            Intent mylibsynIntent = new Intent(this, LoginActivity.class);
            // The dest id is passed as a string; it is 0 when no show was resolved.
            mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mDestId);
            startActivityForResult(mylibsynIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled login, closes this screen;
        // requestCode is not checked.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onSectionAttached(int number) {
        mSuperscript = MainMenuManager.get().getSuperscriptForPosition(number);
        mTitle = MainMenuManager.get().getTitleForPosition(number);
        mTitleImage = MainMenuManager.get().getMenuImageForPosition(number);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; the two calls must stay paired.
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        View customView = actionBar.getCustomView();

        if( customView != null ) {
            TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            ImageView titleImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_image);
            // Text is shown only when no title image is set; a set image hides the text.
            if( Utils.empty(mTitleImage) ) {
                // Example: title "News" and superscript "2" give "News2" with both spans over
                // [4,5), so the 2 is raised and drawn at half size.
                if( mSuperscript.length() > 0 ) {
                    SpannableStringBuilder cs = new SpannableStringBuilder(mTitle.toString() + mSuperscript.toString());

                    int titleLength = mTitle.length();
                    int superscriptLength = mSuperscript.length();

                    cs.setSpan(new SuperscriptSpan(), titleLength, titleLength + superscriptLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cs.setSpan(new RelativeSizeSpan((float) 0.5), titleLength, titleLength + superscriptLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    titleTextView.setText(cs);

                } else {
                    titleTextView.setText(mTitle);
                }

                titleTextView.setVisibility(View.VISIBLE);
                titleImageView.setVisibility(View.GONE);

            } else {
                titleTextView.setVisibility(View.GONE);
                titleImageView.setVisibility(View.VISIBLE);

                // Resized to fit within 500x500 while keeping its aspect ratio.
                Picasso.with(LibsynApp.getContext())
                        .load(mTitleImage)
                        .resize(500, 500)
                        .centerInside()
                        .into(titleImageView);
            }
        }
    }

    @Override
    public void onLayoutSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity) {
        int orientation = getResources().getConfiguration().orientation;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Only a landscape tablet with a right pane can show that pane; in every other case it
        // gets zero width.
        if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE && mRightContainer != null) {
            if( secondaryFragment == null ) {
                // Make the secondary view disappear
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
                // ADJUST_RESIZE lets the keyboard shrink the window while only the left pane
                // shows; with the right pane open, ADJUST_NOTHING leaves the layout as it is.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                // Make the secondary view bigger
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            // Make the secondary view disappear
            if( mRightContainer != null ) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * We've received a click on one of the list items in the left hand MainFragment.  Here we just launch the
     * secondary fragment
     * @param secondaryFragment   The fragment to show.  Generally a detail fragment but in the case of a slide show
     *                            would be a dialog fragment
     * @param secondaryActivity   Activity to be launched if we are a smartphone and we have a detail fragment
     * @param extrasBundle        A Bundle initialized with the element id that drives the detail/slide show
     * @param startActivity       Allows us to signal False when we don't want a secondary activity to launch
     */
    @Override
    public void onSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity, Bundle extrasBundle, boolean startActivity, View transitionView) {
        int orientation = getResources().getConfiguration().orientation;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // If we are on a tablet in landscape mode show the fragment in the right container
        if( isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // The previous secondary fragment is removed first, so at most one stays in the right
            // pane, and a null secondaryFragment just clears it.
            Fragment oldSecondary = fm.findFragmentById(R.id.rightContainer);
            if( oldSecondary != null ) {
                ft.remove(oldSecondary);
            }

            if( secondaryFragment != null && extrasBundle != null ) {
                try {
                    //We have a fragment and bundle
                    long elementId = (Long)extrasBundle.getSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID);
                    // secondaryFragment must declare a static newInstance(long), which reflection
                    // calls with a null receiver.
                    Method method = secondaryFragment.getDeclaredMethod("newInstance", Long.TYPE);
                    Fragment fragment = (Fragment)method.invoke(null, elementId);
                    Bundle existingBundle = fragment.getArguments();
                    // Merges the fragment's own arguments into the extras, overwriting any shared
                    // keys, then uses the extras as its arguments.
                    extrasBundle.putAll(existingBundle);
                    fragment.setArguments(extrasBundle);
                    ft.add(R.id.rightContainer, fragment);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // Committed even after a failure, so the old secondary is still removed.
            ft.commit();
        } else {
            //Start a new activity for the fragment
            if( startActivity && secondaryActivity != null && extrasBundle != null ) {
                Intent i = new Intent(this, secondaryActivity);
                i.putExtras(extrasBundle);
                if( transitionView != null ) {
                    // Shared-element transitions need API 21; older versions start the activity
                    // without one.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, transitionView, transitionView.getTransitionName());
                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                } else {
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Implemented by fragments that want each loaded show; it is called for left fragments tagged
     * "0" to "19" and for the right pane's fragment.
     */
    public interface showUpdatedCallback {
        void onShowUpdated(Show show);
    }

    //Callback used to signal a fragment is shown for the first time
    public interface ShownCallback {
        public void onFragmentShown();
    }

    //Callback used to notify Slide Fragment to perform a screenshot
    public interface screenShot {
        public void doScreenshot();
    }

    /**
     * Rechecks the login rule, then reloads only when the broadcast's destId equals the current
     * show's; a missing extra reads as -1.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPrivatePremium();

            long destId = intent.getLongExtra("destId", -1);

            if( mShow != null && destId == mShow.getDestId() ) {
                Log.i(TAG, "show updated");
                bgLoadShow();
            }
        }
    };

    private void bgLoadShow() {
        // restartLoader discards any running load for this id and starts again; the loader id is
        // the dest id cast to int.
        if( mDestId > 0 ) {
            final Bundle args = new Bundle();
            LoaderManager lm = getLoaderManager();

            args.putSerializable(ARG_DEST_ID, mDestId);

            lm.restartLoader((int) mDestId, args, new ShowLoaderCallbacks());
        }
    }

    /**
     * Hook for subclasses, called after each non-null load; firstLoad is true when no show was
     * held before.
     */
    protected void loaderLoadedShow(boolean firstLoad) {}

    private class ShowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Show> {
        @Override
        public Loader<Show> onCreateLoader(int id, Bundle args) {
            return new ShowLoader(LibsynApp.getContext(), args.getLong(ARG_DEST_ID));
        }

        @Override
        public void onLoadFinished(Loader<Show> loader, Show show) {
            // If we get a null show, retry the load a limited number of times.
            if( show == null ) {
                // Example: null loads 1 to 10 each schedule bgLoadShow 5000 ms later; the 11th
                // exceeds 10, resets the count to 0 and stops retrying.
                mRetryCount++;

                if( mRetryCount > 10 ) {
                    mRetryCount = 0;
                } else {
                    // The Handler binds to the looper of the thread running onLoadFinished, which
                    // is the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            bgLoadShow();
                        }
                    }, 5000);
                }
            } else {
                boolean loaderShowFirstLoad = false;
                if (mShow == null && show != null) {
                    loaderShowFirstLoad = true;
                }

                mShow = show;

                if (mShow != null && mBackgroundImage != null && !Utils.empty(mShow.getBgUrl())) {
                    BgImageManager.get().setBgUrl(mShow.getBgUrl());
                }

                if( mShow != null ) {
                    // Checks tags "0" to "19"; a fragment under a higher tag is not told.
                    for( int i=0; i<20; i++) {
                        Fragment leftFragment = getFragmentManager().findFragmentByTag(Integer.toString(i));
                        if( leftFragment instanceof showUpdatedCallback ) {
                            ((showUpdatedCallback)leftFragment).onShowUpdated(mShow);
                        }
                    }

                    Fragment rightFragment = getFragmentManager().findFragmentById(R.id.rightContainer);
                    if( rightFragment instanceof showUpdatedCallback ) {
                        ((showUpdatedCallback)rightFragment).onShowUpdated(mShow);
                    }

                    // Registers for push only when the first show arrives, by the same rule as
                    // initShow.
                    if (loaderShowFirstLoad && mShow.hasAlerts())
                        if(Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id)))
                            SNSManager.get().registerWithSNS();

                    loaderLoadedShow(loaderShowFirstLoad);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Show> loader) {}
    }
}
