/*
 * Shows the detail page for one podcast item, or for a show when no item id is given. It loads the
 * records from the item and show stores, fills in the title, description, artwork and release
 * text, and wires up the comment, bonus, share, premium, download and favorite buttons.
 * newInstance picks a concrete subclass from the item's file class, and subclasses supply the
 * layout and title text. onCreate loads mItem and mShow and registers two database receivers,
 * which onDestroy unregisters. onCreateView binds the views and calls updateDisplay; later store
 * broadcasts reload mItem and rerun updateDynamicWidgets, so buttons that depend on state follow
 * store changes.
 */
package tv.wizzard.podcastapp.Views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynShareEmailManager;
import tv.wizzard.podcastapp.Managers.LibsynShareFacebookManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.Managers.LibsynShareMessageManager;
import tv.wizzard.podcastapp.Managers.LibsynShareTwitterManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CustomDetailsLayout;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;
import tv.wizzard.podcastapp.Widgets.ObservableScrollView;
import tv.wizzard.podcastapp.Widgets.ScrollViewListener;
import tv.wizzard.podcastapp.Widgets.WebTextView;

/**
 * Base for every item detail page; a subclass layout may leave out any of the looked-up views,
 * which is why widget use is guarded by null checks, and it also acts as its own scroll listener
 * to shrink the header image.
 */
public abstract class ItemDetailFragment extends LibsynMediaFragment implements ScrollViewListener {

    /**
     * Argument key for the item id, stored as a Serializable long; 0 means the page shows a show
     * rather than an item.
     */
    public static final String EXTRA_LIST_ELEMENT_ID = "tv.wizzard.podcastapp.list_element_id";
    public static final String EXTRA_LIST_POSITION = "tv.wizzard.podcastapp.list_position";
    /**
     * Argument key for the show id, read only when the item id argument is 0.
     */
    public static final String EXTRA_LIST_SHOW_ID = "tv.wizzard.podcastapp.list_show_id";

    private static final String TAG = "ItemDetailFragment";

    private WebTextView mDescription;
    protected LibsynImageView mImageView;
    protected TextView mTitle;
    private View mSpacer;
    private LibsynShareManager mShareManager;
    private LibsynSmallButton mFavoriteButton;

    private TextView mTextView;

    protected Item mItem;
    protected Show mShow;

    /**
     * Tallest height seen so far for the image container; it only grows, and onScrollChanged
     * subtracts the scroll offset from it.
     */
    private int mSpacerHeight;
    /**
     * Parent passed to onCreateView; its height sizes the description, and it stands in for the
     * scroll view when placing the bonus popup.
     */
    protected ViewGroup mRootContainer;

    private LibsynSmallDownloadButton mDownloadButton;
    protected LibsynSmallButton mCommentButton;
    protected LibsynSmallButton mBonusButton;
    protected LibsynSmallButton mShareButton;
    private ObservableScrollView mScrollView;
    private LibsynInfoButton mPremiumButton;
    private CustomDetailsLayout mImageContainer;

    /**
     * View inside the spacer action-bar item whose width is set in onCreateOptionsMenu.
     */
    private View     mActionBarSpacer;

    /**
     * Returns null when elemId is 0 or no stored item has that id, so callers must handle a
     * missing page. The file class is matched exactly: "audio" gives AudioItemDetailFragment, and
     * any class other than audio, video or pdf (for example "html") falls through to
     * TextItemDetailFragment.
     */
    public static ItemDetailFragment newInstance(long elemId) {
        ItemDetailFragment fragment = null;
        Bundle args = new Bundle();

        // The id goes into the arguments before lookup so the created fragment reloads the item
        // itself in onCreate.
        args.putSerializable(EXTRA_LIST_ELEMENT_ID, elemId);

        if (elemId != 0) {
            Item item = ItemManager.get().getItem(elemId);
            if (item != null) {
                if (item.getFileClass().equals("audio")) {
                    fragment = new AudioItemDetailFragment();
                    fragment.setArguments(args);
                } else if (item.getFileClass().equals("video")) {
                    fragment = new VideoItemDetailFragment();
                    fragment.setArguments(args);
                } else if (item.getFileClass().equals("pdf")) {
                    fragment = new PdfItemDetailFragment();
                    fragment.setArguments(args);
                } else {
                    fragment = new TextItemDetailFragment();
                    fragment.setArguments(args);
                }
            }
        }

        return fragment;
    }

    protected Item loadItem(long itemId) {
        return ItemManager.get().getItem(itemId);
    }

    private Show loadShow(long destId) {
        return ShowManager.get().getShow(destId);
    }

    /**
     * Reloads the item only when the broadcast's itemId matches the one on screen; a broadcast
     * without the extra reads as 0 and is ignored.
     */
    private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            long itemId = i.getLongExtra("itemId", 0);
            if (mItem != null && itemId != 0 && itemId == mItem.getItemId()) {
                mItem = loadItem(itemId);
                updateDynamicWidgets();
            }
        }
    };

    /**
     * After a whole store update, rereads the shown item; if the reload finds nothing, the
     * previous copy is kept and the widgets are left alone.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (mItem != null) {
                Item tempItem = loadItem(mItem.getItemId());
                if (tempItem != null) {
                    mItem = tempItem;
                    updateDynamicWidgets();
                }
            }
        }
    };


    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extrasBundle = getArguments();
        if (extrasBundle != null) {
            // The Serializable is unboxed from Long, so this argument must have been stored as a
            // long, as newInstance does.
            long itemId = (long) getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
            // A nonzero id means one item is shown, and its show is looked up from the item's dest
            // id. Opening the item also clears its new flag and writes that back to the store. An
            // item removed from the store since (a page recreated from its arguments) leaves mItem
            // and mShow null, so the widgets stay unset.
            if (itemId != 0) {
                mItem = loadItem(itemId);
                if (mItem != null) {
                    mShow = loadShow(mItem.getDestId());
                    mItem.setIsNew(false);
                    ItemManager.get().updateItem(mItem);
                }
            } else {
                // Show-only mode: mItem stays null and only mShow is loaded.
                long showId = (long) getArguments().getSerializable(EXTRA_LIST_SHOW_ID);
                mShow = loadShow(showId);
            }
        } else {
            mItem = null;
            mShow = null;
        }

        IntentFilter itemUpdatedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        // Receivers are registered on the application context, not the activity, so they outlive
        // the view and must be removed in onDestroy; the permission argument limits delivery to
        // broadcasters holding that permission.
        LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, itemUpdatedFilter, "com.example.android.dsc.PRIVATE", null);

        IntentFilter updateCompleteFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, updateCompleteFilter, "com.example.android.dsc.PRIVATE", null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
    }

    /**
     * Shrinks the header as the content scrolls: with mSpacerHeight 600 and scroll y 200 the
     * container is asked for 400, and scrolling past 600 passes a negative request on as is.
     */
    public void onScrollChanged(ObservableScrollView scrollView,
                                int x, int y, int oldx, int oldy) {
        if (mImageContainer != null) {
            mImageContainer.setRequestedHeight(mSpacerHeight - y);
            mImageContainer.requestLayout();
        }
    }

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        mRootContainer = container;

        mTextView = (TextView)rootView.findViewById(R.id.textView);

        mTitle = (TextView) rootView.findViewById(R.id.itemTitle);
        mImageView = (LibsynImageView) rootView.findViewById(R.id.itemImage);

        mDescription = (WebTextView) rootView.findViewById(R.id.itemDescription);

        mFavoriteButton = (LibsynSmallButton) rootView.findViewById(R.id.favoriteButton);
        mDownloadButton = (LibsynSmallDownloadButton) rootView.findViewById(R.id.downloadButton);
        mCommentButton = (LibsynSmallButton) rootView.findViewById(R.id.commentButton);
        mBonusButton = (LibsynSmallButton) rootView.findViewById(R.id.bonusButton);
        mShareButton = (LibsynSmallButton) rootView.findViewById(R.id.shareButton);
        mPremiumButton = (LibsynInfoButton) rootView.findViewById(R.id.premiumButton);

        mSpacer = rootView.findViewById(R.id.descriptionSpacer);
        mImageContainer = (CustomDetailsLayout) rootView.findViewById(R.id.imageContainer);
        mScrollView = (ObservableScrollView) rootView.findViewById(R.id.observableScrollview);
        if (mScrollView != null) {
            mScrollView.setScrollViewListener(this);
        }
        // With no image container in the layout, the spacer is collapsed to zero height so the
        // description starts at the top.
        if (mImageContainer == null) {
            if (mSpacer != null) {
                ViewGroup.LayoutParams spacerParams = mSpacer.getLayoutParams();
                spacerParams.height = 0;
                mSpacer.setLayoutParams(spacerParams);
            }
        } else {
            // Runs after every layout pass. The spacer only ever grows to the tallest image
            // container height seen, so the container shrinking in onScrollChanged does not pull
            // the spacer, and with it the scroll content, back up.
            mSpacer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams spacerParams = mSpacer.getLayoutParams();

                    if (mImageContainer.getHeight() > mSpacerHeight) {
                        mSpacerHeight = mImageContainer.getHeight();
                        spacerParams.height = mSpacerHeight;
                        mSpacer.setLayoutParams(spacerParams);
                    }

                    // we also need to adjust the container for the description so it extends to the bottom..
                    int containerHeight = mRootContainer.getHeight();
                    // Keeps the description tall enough to fill the screen when the header is at
                    // its minimum: a root of 1200 and a minimum header of 300 give a description
                    // of at least 900.
                    int minDescriptionHeight = containerHeight - mImageContainer.getMinLayoutHeight();

                    ViewGroup.LayoutParams descriptionLayoutParams = mDescription.getLayoutParams();
                    if (mDescription.getHeight() < minDescriptionHeight) {
                        descriptionLayoutParams.height = minDescriptionHeight;
                        mDescription.setLayoutParams(descriptionLayoutParams);
                    }
                }
            });
        }

        // The button is hidden for a locked item or an empty comment URL, yet still receives a
        // listener.
        if (mCommentButton != null && mItem != null) {
            if (mItem.locked() || Utils.empty(mItem.getCommentUrl())) {
                mCommentButton.setVisibility(View.GONE);
            }

            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inverted look set here is undone by restoreBitmap in onResume after
                    // returning from the comment screen.
                    mCommentButton.invert();

                    Intent browserIntent = new Intent(getActivity(), CommentActivity.class);
                    browserIntent.setData(Uri.parse(mItem.getCommentUrl()));

                    browserIntent.putExtra("comment_title", mItem.getTitle());

                    startActivity(browserIntent);
                }
            });
        }

        if (mBonusButton != null && mItem != null) {
            // Hidden when the item is locked, or when it has none of bonus, pdf or wallpaper
            // content; any one of the three keeps it visible.
            if (mItem.locked() || (Utils.empty(mItem.getBonus()) && Utils.empty(mItem.getPdf()) && Utils.empty(mItem.getWallpaper()))) {
                mBonusButton.setVisibility(View.GONE);
            }

            mBonusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBonusButton.invert();

                    // The popup's top is the view's screen y minus the top of the visible window
                    // frame: a scroll view at screen y 250 under a frame top of 75 gives
                    // floating_top 175.
                    Rect rectangle= new Rect();
                    Window window= getActivity().getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    int top = rectangle.top;

                    int[] pos = new int[2];
                    View scrollView = mScrollView;
                    if (scrollView == null) {
                        scrollView = mRootContainer;
                    }
                    scrollView.getLocationOnScreen(pos);

                    Intent intent = new Intent(getActivity(), BonusActivity.class);

                    intent.putExtra("tv.wizzard.podcastapp.info_item_id", mItem.getItemId());
                    intent.putExtra("tv.wizzard.podcastapp.floating_left", pos[0]);
                    intent.putExtra("tv.wizzard.podcastapp.floating_top", pos[1] - top);
                    intent.putExtra("tv.wizzard.podcastapp.floating_width", scrollView.getWidth());
                    intent.putExtra("tv.wizzard.podcastapp.floating_height", scrollView.getHeight());

                    startActivity(intent);

                    // Fades the bonus screen in and gives the outgoing screen no animation.
                    getActivity().overridePendingTransition(R.anim.fastfadein, 0);

                }
            });
        }

        // Private apps never show sharing. Otherwise the share button is hidden for a locked item;
        // without an item the show is shared.
        final boolean IS_PRIVATE = LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1");

        if (IS_PRIVATE) {
            if (mShareButton != null) {
                mShareButton.setVisibility(View.GONE);
            }
        } else {
            if (mShareButton != null) {
                if ((mItem != null) && mItem.locked()) {
                    mShareButton.setVisibility(View.GONE);
                }

                mShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShareButton.invert();

                        // A new bottom-anchored, full-width dialog is built on each tap, and its
                        // buttons are looked up in the share_menu layout.
                        final Dialog dialog = new Dialog(getActivity());

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.share_menu);
                        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        // Every way of closing the dialog, including each share choice and cancel,
                        // restores the share button's normal image.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mShareButton.restoreBitmap();
                            }
                        });

                        Button messageButton = (Button) dialog.findViewById(R.id.share_message_button);
                        messageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // Each choice replaces mShareManager and keeps it so onStop can
                                // call activityStopping; Message sends plain text with link
                                // shortening, while Email keeps the manager's defaults for both
                                // settings.
                                mShareManager = new LibsynShareMessageManager();

                                mShareManager.setItem(mItem);
                                mShareManager.setContactElem(mShow);
                                mShareManager.setUseHtml(false);
                                mShareManager.setUseBitly(true);

                                mShareManager.sendIntent(getActivity(), "Message");
                            }
                        });

                        Button emailButton = (Button) dialog.findViewById(R.id.share_email_button);
                        emailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                mShareManager = new LibsynShareEmailManager();

                                mShareManager.setItem(mItem);
                                mShareManager.setContactElem(mShow);

                                mShareManager.sendIntent(getActivity(), "Email");
                            }
                        });

                        Button twitterButton = (Button) dialog.findViewById(R.id.share_twitter_button);
                        twitterButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                mShareManager = new LibsynShareTwitterManager();

                                mShareManager.setItem(mItem);
                                mShareManager.setContactElem(mShow);
                                mShareManager.setUseHtml(false);

                                mShareManager.sendIntent(getActivity(), "Twitter");
                            }
                        });

                        Button facebookButton = (Button) dialog.findViewById(R.id.share_facebook_button);
                        facebookButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                mShareManager = new LibsynShareFacebookManager();

                                mShareManager.setItem(mItem);
                                mShareManager.setContactElem(mShow);
                                mShareManager.setUseHtml(false);

                                mShareManager.sendIntent(getActivity(), "Facebook");
                            }
                        });

                        Button cancelButton = (Button) dialog.findViewById(R.id.share_cancel_button);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog.show();
                    }
                });
            }
        }

        // Runs only after every view field has been bound, because both update methods write to
        // those views.
        updateDisplay();

        // make sure we add the action bar spacer..

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Tells the active share manager that the activity is stopping and drops it, so a later share
     * starts with a fresh manager.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (mShareManager != null) {
            mShareManager.activityStopping();
            mShareManager = null;
        }
    }

    /**
     * Restores the inverted comment and bonus button images when returning from their screens, and
     * retries the title, since resuming may be the last condition to become true.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mBonusButton != null) {
            mBonusButton.restoreBitmap();
        }

        if (mCommentButton != null) {
            mCommentButton.restoreBitmap();
        }

        checkTitleUpdate();
    }

    /**
     * Sets the activity title only when this page is both the visible pager page and resumed, the
     * subclass returns text, and the show has more than one media type. Both onResume and
     * setUserVisibleHint call it, because either can happen last.
     */
    private void checkTitleUpdate() {
        if (getUserVisibleHint() && isResumed()) {
            String text = getFragmentTitleText();
            if (text != null && mShow != null && mShow.hasMultipleMediaTypes()) {
                getActivity().setTitle(text);
            }
        }
    }

    /**
     * Called when the page becomes or stops being the current page, for example in a pager.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        checkTitleUpdate();
    }

    /**
     * Adds the spacer action item. Inside the pager and detail activities it gets zero width.
     * Elsewhere its width is set to this fragment's view width in a runnable posted with no delay,
     * so it runs after the current work on the main looper, when the view may already be measured;
     * if the view is gone by then, nothing is set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.spacer, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_spacer);

        mActionBarSpacer = menuItem.getActionView().findViewById(R.id.spacer_view);

        final Activity parent = FragmentUtils.getParent(this, null);

        if (parent instanceof ItemPagerActivity || parent instanceof ItemDetailActivity) {
            mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(0, ActionBar.LayoutParams.WRAP_CONTENT));
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    final View view = getView();

                    if (view != null) {
                        int width = view.getWidth();

                        mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(width, ActionBar.LayoutParams.WRAP_CONTENT));
                    }
                }
            }, 0);
        }
    }

    /**
     * Refreshes everything that depends on the item's stored state (locked, downloaded, starred).
     * It is called through updateDisplay and again by both receivers, and it re-sets the listeners
     * on each call.
     */
    protected void updateDynamicWidgets() {

        if (mPremiumButton != null && mItem != null) {
            if (mItem.locked()) {
                mPremiumButton.setVisibility(View.VISIBLE);
            } else {
                mPremiumButton.setVisibility(View.GONE);
            }

            // The callback always returns false, so the premium button's checked state never
            // changes. Instead, a catalog app (empty app_dest_id) with the show not yet installed
            // (install position below 0) asks to add the show, then installs it and opens login. A
            // logged-in user gets the no-access dialog with a resend option, and anyone else goes
            // straight to login for the item's dest id.
            mPremiumButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
                @Override
                public boolean allowCheckChange(boolean checked) {
                    final boolean IS_CATALOG = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

                    if (IS_CATALOG && mShow.getInstallPosition() < 0) {

                        new AlertDialog.Builder(getActivity())
                        .setTitle("Add to My Shows")
                        .setMessage("This will add \"" + mShow.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                mShow.installShow(getActivity());

                                Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);
                                mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
                                getActivity().startActivity(mylibsynIntent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();


                    } else if (LoginFragment.isLoggedIn() == true) {
                        new AlertDialog.Builder(getActivity())
                        .setTitle("No Access")
                        .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                        .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MobileBackend mobileBackend = new MobileBackend();
                                // Requests the registration mail for the logged-in address and
                                // this show, then posts a system message broadcast telling the
                                // user to check that address.
                                mobileBackend.sendRegistration(LoginFragment.getLoginEmail(), "" + mShow.getDestId());

                                Bundle data = new Bundle();
                                data.putString("title", "Resend Requested");
                                data.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
                                new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);
                            }
                        })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                    } else {
                        Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);
                        mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
                        getActivity().startActivity(mylibsynIntent);
                    }

                    return false;
                }
            });
        }

        if (mDownloadButton != null && mItem != null) {

            boolean isDownloaded = (!Utils.empty(mItem.getDownloaded())) ? true : false;
            String fileClass = mItem.getFileClass();

            // A locked item that is not downloaded, or any file class other than audio, video or
            // pdf, hides the button; so a locked audio item that was already downloaded still
            // shows it, bound to the item.
            if (mItem.locked() && (isDownloaded == false)) {
                mDownloadButton.setVisibility(View.GONE);
            } else if (!fileClass.equals("audio") &&
                    !fileClass.equals("video") &&
                    !fileClass.equals("pdf")) {
                mDownloadButton.setVisibility(View.GONE);
            } else {
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setItem(mItem);


            }
        }

        if (mFavoriteButton != null && mItem != null) {
            // Locked items get no favorite button; otherwise the star image follows isStar on
            // every refresh.
            if (mItem.locked() == false) {
                mFavoriteButton.setVisibility(View.VISIBLE);

                // update favorites image button

                if (mItem.isStar()) {
                    mFavoriteButton.setImageResource(R.drawable.ic_star_filled);
                } else {
                    mFavoriteButton.setImageResource(R.drawable.ic_star);
                }

                mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When askToggle returns true the favorite flips at once; otherwise the
                        // listener flips it when FavoritesManager calls askToggleYes. Both pass
                        // the opposite of the current star state.
                        if (FavoritesManager.get().askToggle(getActivity(), mItem.isStar(), mItem, new FavoritesManager.yesToggleListener() {
                            @Override
                            public void askToggleYes() {
                                FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                            }
                        })) {
                            FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                        }
                    }
                });
            } else {
                mFavoriteButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Fills the widgets that don't change with store updates; it does nothing without an item.
     */
    protected void updateStaticWidgets() {

        if (mItem != null) {
            if (mTitle != null) {
                Log.i(TAG, "updating title to " + mItem.getTitle());
                mTitle.setText(mItem.getTitle());
            }
            if (mDescription != null) {
                mDescription.setHTMLText(mItem.getBodyDirty());
                mDescription.setMaxLines(Integer.MAX_VALUE);
            }

            String thumbUrl;

            // Artwork falls back from the item's thumb to the show's URL, and loading is skipped
            // when both are empty or no show is loaded.
            if (!Utils.empty(mItem.getThumb())) {
                thumbUrl = mItem.getThumb();
            } else {
                thumbUrl = "";
                if (mShow != null) {
                    thumbUrl = mShow.getUrl();
                }
            }

            if (mImageView != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The name is unique per item, for example "TransitionImage42" for item 42, so
                    // a shared-element transition can match this image; it is set only where the
                    // platform level supports transitions.
                    mImageView.setTransitionName("TransitionImage" + mItem.getItemId());
                }

                if (!Utils.empty(thumbUrl)) {
                    // Requests the image at 750 by 750, with the launcher icon given for both
                    // drawable arguments.
                    mImageView.imageLoadUrl(getActivity(), thumbUrl, 750, 750, R.drawable.ic_launcher, R.drawable.ic_launcher);
                }
            }

            if (mTextView != null) {
                mTextView.setText(mItem.getReleased());
            }
        }
    }

    /**
     * Runs when an item or a show is loaded; with only a show, both base update methods leave the
     * widgets unchanged, since each body requires mItem.
     */
    protected void updateDisplay() {
        if (mItem != null || mShow != null) {
            updateStaticWidgets();
            updateDynamicWidgets();
        }
    }

    /**
     * A null return leaves the activity title unchanged.
     */
    abstract protected String getFragmentTitleText();

    /**
     * Nothing to do when the media service binds.
     */
    @Override
    protected void serviceBound() {
    }

    /**
     * Read from the arguments rather than mItem, so it answers even if the item failed to load; a
     * show-only page returns 0.
     */
    public long getItemId() {
        return (long) getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
    }
}
