/*
 * Shows one catalog show: its title in the action bar, its artwork, a scrollable description and
 * up to seven action buttons. newInstance stores the show's destination id in the arguments;
 * onCreateView looks the show up through ShowManager, and updateDisplay fills the views and then
 * calls setupButtons. Two receivers, registered in onCreate and unregistered in onDestroy, listen
 * for database broadcasts: one reloads and redraws when this show changes, the other alerts when a
 * show failed to load. The buttons open contact, extras, share or list screens, or add or remove
 * the show after the user confirms, then rebuild the button column.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.MainViews.ShowShareActivity;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;

public class CatalogShowDetailFragment extends LibsynFragment{

    private final static String TAG = "CatalogShowDetailFragment";

    /**
     * Argument key for the show's destination id. newInstance writes it and onCreateView and the
     * update receiver read it back.
     */
    public static final String EXTRA_SHOW_DESTID = "tv.wizzard.podcastapp.show_destid";

    /**
     * Inflated layout root. getShowButton searches it for the numbered buttons, so it must be set
     * before setupButtons runs.
     */
    private View            mRootView;
    /**
     * The show being displayed. It is null until onCreateView runs and is replaced whenever a
     * matching update broadcast arrives.
     */
    private Show            mShow;
    private LibsynImageView mImageView;
    private TextView        mDescription;

    /**
     * Handles the database-update-complete broadcast by showing an error dialog when the updated
     * show is not usable.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // A missing extra gives -1, which fails the destId > 0 test, so no dialog is shown for
            // it.
            long destId = intent.getLongExtra( "destId", -1 );
            // The show is looked up before the id is checked, so the lookup runs even for the -1
            // default.
            Show show = ShowManager.get().getShow( destId );
            // An item count below zero is what this code treats as a show that did not populate.
            if ( destId > 0 && show.getItemCount() < 0 ) {   // ensure that Show got populated correctly
                new AlertDialog.Builder( getActivity() )
                        .setTitle( "Error" )
                        .setMessage( "Error reading show.  Please try again later" )
                        .setNegativeButton( "Done", new DialogInterface.OnClickListener() {
                            // The listener does nothing; the dialog closes because the button was
                            // tapped.
                            public void onClick( DialogInterface dialog, int whichButton ) {
                            }
                        } ).show();
            }
        }

    };

    /**
     * Redraws the screen when the database reports that this fragment's show was updated.
     * Broadcasts for other shows are ignored.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {
            long destId = intent.getLongExtra("destId", -1);
            // The null check skips broadcasts that arrive before onCreateView has loaded the show.
            if (mShow != null && destId == mShow.getDestId()){
                // Reloads through the argument id rather than reusing mShow, so the fresh copy
                // from ShowManager replaces the stale one.
                mShow = ShowManager.get().getShow(getArguments().getLong(EXTRA_SHOW_DESTID));
                updateDisplay();
            }
        }

    };

    /**
     * Factory that returns null when showDestId is 0, so callers must check the result before
     * using it.
     */
    public static CatalogShowDetailFragment newInstance(long showDestId) {
        Bundle args = new Bundle();
        // The long is boxed and stored as a Serializable; Bundle.getLong still reads it back as a
        // long because the stored value is a Long.
        args.putSerializable(EXTRA_SHOW_DESTID, showDestId);

        CatalogShowDetailFragment fragment = null;

        if (showDestId != 0) {
            fragment = new CatalogShowDetailFragment();
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered on the application context with a permission string, so
        // only senders that hold that permission are delivered. onDestroy must unregister both, or
        // the application context keeps them and the fragment alive.
        IntentFilter filter = new IntentFilter( "tv.wizzard.podcastapp.DB_SHOW_UPDATED" );
        LibsynApp.getContext().registerReceiver( mOnDbShowUpdatedNotification, filter, "com.example.android.dsc.PRIVATE", null );

        filter = new IntentFilter( "tv.wizzard.podcastapp.DB_UPDATE_COMPLETE" );
        LibsynApp.getContext().registerReceiver( mOnDbUpdateCompleteNotification, filter, "com.example.android.dsc.PRIVATE", null );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to its parent.
        mRootView = inflater.inflate(R.layout.catalog_show_detail_fragment, parent, false);
        mImageView = (LibsynImageView) mRootView.findViewById(R.id.showImage);
        mDescription = (TextView) mRootView.findViewById(R.id.showDescription);
        // The scrolling movement method lets a long description scroll inside its own TextView.
        mDescription.setMovementMethod(new ScrollingMovementMethod());

        mShow = ShowManager.get().getShow(getArguments().getLong(EXTRA_SHOW_DESTID));

        // With no matching show, the fragment returns no view, so updateDisplay never runs against
        // a null show.
        if (mShow == null ) {
            return null;
        } else {
            updateDisplay();
            return mRootView;
        }
    }

    /**
     * Pushes mShow into the action bar, the image and the description, then rebuilds the buttons.
     * It needs mShow, mRootView and an activity of type LibsynActionBarActivity.
     */
    private void updateDisplay() {
        final ActionBar actionBar = ((LibsynActionBarActivity) getActivity()).getSupportActionBar();
        // If the activity uses a custom action bar view, the title goes into its actionbar_title
        // TextView. Otherwise the standard action bar title is set.
        View titleView = actionBar.getCustomView();
        if (titleView != null) {
            ((TextView) titleView.findViewById( R.id.actionbar_title )).setText( mShow.getTitle() );
        } else {
            actionBar.setTitle( mShow.getTitle() );
        }

        // The image loads at 750 by 750 and uses the launcher icon for both drawable arguments. It
        // is skipped when the show has no URL or the view is missing.
        if (!Utils.empty( mShow.getUrl() ) && !Utils.empty( mImageView )) {
            mImageView.imageLoadUrl(LibsynApp.getContext(), mShow.getUrl(), 750, 750, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }

        setupButtons();

        if (!Utils.empty( mDescription )) {
            mDescription.setText(mShow.getDescription());
        }
    }

    /**
     * Fills the numbered button slots in a fixed order and hides the slots left over. For example,
     * a show with contact and share but no extras, no favorites and two downloads gets Add in 1,
     * Contact in 2, Share in 3, Episodes in 4 and Downloaded in 5, while slots 6 and 7 are hidden.
     * With every option present all seven slots fill, currentButton reaches 8 and nothing is
     * hidden.
     */
    private void setupButtons()
    {
        // Add/Remove button
        int currentButton = 1;
        LibsynInfoButton button = getShowButton(currentButton);
        setupAddButton( button );
        button.setVisibility(View.VISIBLE);
        // currentButton always points at the next free slot, so each optional button only takes a
        // slot when its condition holds.
        currentButton++;

        if (mShow.hasContact()) {
            // Contact button
            button = getShowButton(currentButton);
            setupContactButton( button );
            button.setVisibility(View.VISIBLE);
            currentButton++;
        }

        if (mShow.hasExtras()){
            // Extras button
            button = getShowButton(currentButton);
            setupExtrasButton( button );
            button.setVisibility(View.VISIBLE);
            currentButton++;
        }

        if (mShow.hasShare()){
            button = getShowButton(currentButton);
            setupShareButton( button );
            button.setVisibility(View.VISIBLE);
            currentButton++;
        }

        // Episodes button
        button = getShowButton(currentButton);
        setupEpisodesButton( button );
        button.setVisibility(View.VISIBLE);
        currentButton++;

        // Favorited and downloaded buttons appear only when the show has at least one such
        // episode. Because these counts are read on every call, running setupButtons again after a
        // removal hides them once the counts are zero.
        if (ItemManager.get().getFavoritedCount( mShow.getDestId()) > 0) {
            button = getShowButton( currentButton );
            setupFavoritedButton( button );
            button.setVisibility( View.VISIBLE );
            currentButton++;
        }

        if (ItemManager.get().getDownloadedCount(mShow.getDestId()) > 0) {
            button = getShowButton(currentButton);
            setupDownloadedButton( button );
            button.setVisibility(View.VISIBLE);
            currentButton++;
        }

        // The layout must define slots show_button_1 through show_button_7. This loop marks every
        // unused slot GONE, which also clears buttons left from an earlier call.
        for (int i=currentButton; i<8; i++) {
            button = getShowButton( i );
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Finds a slot by building its id name at runtime. For example, index 3 gives "show_button_3",
     * which is resolved in the activity's package. A name the layout lacks gives id 0 and no view.
     */
    private LibsynInfoButton getShowButton(int buttonIndex) {
        String buttonID = "show_button_" + buttonIndex;
        int resID = getResources().getIdentifier(buttonID, "id", getActivity().getPackageName() );
        LibsynInfoButton returnButton = (LibsynInfoButton) mRootView.findViewById(resID);
        // Clears the previous icon because setupButtons can run again and put a different button
        // in the same slot.
        returnButton.setButtonDrawable(null);
        return returnButton;
    }

    private void setupContactButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_contact_view ) );
        button.setButtonDrawable( R.drawable.ic_icon_contact_white );
        // Each navigation callback starts its activity and returns false from allowCheckChange
        // instead of true.
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ){
                final Intent nextActivity = new Intent( LibsynApp.getContext(), ShowContactActivity.class );
                nextActivity.putExtra(ShowContactActivity.EXTRA_DEST_ID, mShow.getDestId());
                getActivity().startActivity(nextActivity);
                return false;
            }
        } );
    }

    private void setupExtrasButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_extras_view ) );
        button.setButtonDrawable( R.drawable.ic_icon_extras_white );
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ){
                final Intent nextActivity = new Intent( LibsynApp.getContext(), ShowExtrasActivity.class );
                // The show id goes in under ShowContactActivity's extra key.
                nextActivity.putExtra(ShowContactActivity.EXTRA_DEST_ID, mShow.getDestId());
                getActivity().startActivity(nextActivity);
                return false;
            }
        } );
    }

    private void setupShareButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_share_view ) );
        button.setButtonDrawable( R.drawable.ic_icon_share_small );
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ){
                final Intent nextActivity = new Intent( LibsynApp.getContext(), ShowShareActivity.class );
                nextActivity.putExtra(ShowContactActivity.EXTRA_DEST_ID, mShow.getDestId());
                getActivity().startActivity(nextActivity);
                return false;
            }
        } );
    }

    /**
     * The label is chosen from the install position when the buttons are built, and the callback
     * checks the position again when tapped. A position of zero or more counts as installed.
     */
    private void setupAddButton( LibsynInfoButton button ) {
        if (mShow.getInstallPosition() >= 0) {
            // add button text and icon
            button.setText(getResources().getString(R.string.title_remove_show));
            button.setButtonDrawable(R.drawable.ic_info_remove);
        } else {
            // add button text and icon
            button.setText(getResources().getString(R.string.title_add_show));
            button.setButtonDrawable(R.drawable.ic_info_add);
        }
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ){
                if (mShow.getInstallPosition() >= 0) { // we are trying to remove a show
                    new AlertDialog.Builder( getActivity())
                        .setTitle( "Remove" )
                        .setMessage( "Are you sure you want to remove \"" + mShow.getTitle() + "\" from My Shows?\n\nThis will also remove all favorited and downloaded episodes." )
                        .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int whichButton ) {
                                // Removal uninstalls the show, deletes its downloads and clears
                                // its favorites. setupButtons then relabels this slot as Add and
                                // drops the list buttons whose counts are now zero.
                                mShow.uninstallShow(getActivity());
                                DownloadsManager.get().deleteAllDownloads( mShow.getDestId() );
                                FavoritesManager.get().removeAllFavorited( mShow.getDestId() );
                                setupButtons();
                            }
                        } ).setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {}
                } ).show();
                } else {   // we are trying to add show
                    new AlertDialog.Builder( getActivity())
                            .setTitle( "Add" )
                            .setMessage( "Add \"" + mShow.getTitle() + "\" to My Shows?" )
                            .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int whichButton ) {
                                    // After installing, setupButtons switches this slot's label
                                    // and icon to Remove.
                                    mShow.installShow(getActivity());
                                    setupButtons();
                                }
                            } ).setNegativeButton( "No", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                    } ).show();
                }
                return false;
            }
        } );
    }

    /**
     * The Episodes, Favorited and Downloaded buttons all open CatalogMainActivity. They pass a
     * ListDescriptor whose first argument is 0, 1 or 2 respectively, together with the show's id.
     */
    private void setupEpisodesButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_episodes_view ) );
        button.setButtonDrawable( R.drawable.ic_action_list );
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ) {
                final Intent nextActivity = new Intent( LibsynApp.getContext(), CatalogMainActivity.class );
                ListDescriptor listDescriptor = new ListDescriptor(0, mShow.getDestId());
                // Carries over the saved navigation drawer position, or -1 if none is stored, so
                // the list screen can restore its drawer selection.
                listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));
                nextActivity.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
                getActivity().startActivity( nextActivity );
                return false;
            }
        } );
    }

    private void setupFavoritedButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_favorites_view ));
        button.setButtonDrawable( R.drawable.ic_icon_favorites_list_white);
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ){
                final Intent nextActivity = new Intent( LibsynApp.getContext(), CatalogMainActivity.class );
                ListDescriptor listDescriptor = new ListDescriptor(1, mShow.getDestId());
                listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));
                nextActivity.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
                getActivity().startActivity( nextActivity );
                return false;
            }
        } );
    }

    private void setupDownloadedButton( LibsynInfoButton button ) {
        // add button text and icon
        button.setText( getResources().getString( R.string.title_downloads_view ) );
        button.setButtonDrawable( R.drawable.ic_icon_downloads_list_white);
        button.setCheckChangedCallback( new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange( boolean onOff ) {
                final Intent nextActivity = new Intent( LibsynApp.getContext(), CatalogMainActivity.class );
                ListDescriptor listDescriptor = new ListDescriptor(2, mShow.getDestId());
                listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));
                nextActivity.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
                getActivity().startActivity( nextActivity );
                return false;
            }
        } );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These unregister the two receivers added in onCreate. Unregistering a receiver that was
        // never registered throws, so these calls must stay paired with the registrations.
        LibsynApp.getContext().unregisterReceiver( mOnDbShowUpdatedNotification );
        LibsynApp.getContext().unregisterReceiver( mOnDbUpdateCompleteNotification );
    }

}
