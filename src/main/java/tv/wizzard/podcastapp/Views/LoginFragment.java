/*
 * Signs a user in for premium content, either through an embedded web login page or an email and
 * password form, and keeps the resulting token, login time and email in preferences. Static
 * helpers read that token, expire it after a configured number of days, and log out by clearing it
 * and marking every stored show unauthorized. A background LoginTask calls MobileBackend, and back
 * on the main thread it marks the returned show ids authorized, decides between success, denial
 * and error, stores the token and email, and hands the status to a callback. On success the
 * fragment starts a refresh through BackendService and finishes the activity at once, or, if it is
 * waiting on shows, when update broadcasts have removed each one from mShowsToRefresh. Logout and
 * the authorization update both lock the LoginFragment class object, so they never interleave.
 */
package tv.wizzard.podcastapp.Views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.DB.ShowDatabase.ShowCursor;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class LoginFragment extends LibsynFragment {

    private static final String TAG = "LoginFragment";

    /**
     * Argument key for the destination id; newInstance writes it, and onCreateView and the
     * register button read it back.
     */
    public static final String LOGIN_FRAGMENT_DESTID = "tv.wizzard.podcastapp.login_fragment_destid";

    /**
     * Preference key for the auth token; an empty value means logged out, and the skip-login path
     * stores the literal "free".
     */
    public static final String authTokenPref = "premium_auth_token";
    /**
     * Preference key for the login time in seconds since the epoch, which isLoggedIn compares with
     * the timeout.
     */
    private static final String authTime = "libsyn_auth_time";

    private static final String authEmailPref = "premium_auth_email";
    /**
     * Login page address built in onCreateView's web branch and loaded again by retry.
     */
    private String mSSoUrl;

    private WebView mWebView;

    /**
     * Shows whose refresh is still awaited; the activity finishes only once broadcasts have
     * emptied this list.
     */
    private ArrayList<Show> mShowsToRefresh = new ArrayList<Show>();

    /**
     * The timeout preference counts days, and a value below 1 disables expiry. For example, with a
     * timeout of 30 and a login 31 days ago, the elapsed 2678400 seconds exceed 2592000, so the
     * user is logged out and false is returned. Expiry is checked only while a token exists.
     */
    public static Boolean isLoggedIn() {
        long lastLogin = Utils.readLongPreference(authTime);
        long timeout = Utils.readLongPreference("libsyn_login_timeout");
        String token = Utils.readStringPreference(authTokenPref);

        Boolean rVal;

        // if session timed out, log out
        if (!Utils.empty(token) && timeout >= 1 && (System.currentTimeMillis() / 1000) - lastLogin > timeout * 60 * 60 * 24) {
            LoginFragment.logout();

            return false;
        }

        rVal = !Utils.empty(token);

        return rVal;
    }

    /**
     * Returns "" when not logged in. For a positive destId whose show is stored but not in the
     * "premium" archive state, it also returns "" so the token is not sent for that show. A show
     * that is not found, or a destId of 0 or less, gets the stored token.
     */
    public static String getLoginToken(long destId) {
        String token = "";

        if (LoginFragment.isLoggedIn()) {
            // make sure that the login token is only returned for
            // premium shows.

            if (destId > 0) {
                Show selShow = ShowManager.get().getShow(destId);

                if (selShow != null && (selShow.getArchivesState() == null || !selShow.getArchivesState().equals("premium"))) {
                    return "";
                }
            }

            token = Utils.readStringPreference(authTokenPref);
        }

        return token;
    }

    public static String getLoginEmail() {
        return Utils.readStringPreference(authEmailPref);
    }

    /**
     * The time is stored in seconds to match the arithmetic in isLoggedIn. Any non-null show
     * passed in is only flagged in memory here; it is not written back.
     */
    public static void updateLoginToken(String token, Show forShow) {
        Utils.saveStringPreference(token, authTokenPref);
        Utils.saveLongPreference(System.currentTimeMillis() / 1000, authTime);

        if (forShow != null) {
            forShow.setIsAuthorized(true);
        }
    }

    public static void updateLoginEmail(String email) {
        Utils.saveStringPreference(email, authEmailPref);
    }

    /**
     * Same as the no-argument logout, except it reads and writes shows through the given database.
     * The token is cleared, but the login time and email stay. It takes the class lock so it
     * cannot run during updateAuthorizedShows.
     */
    public static void logout(SQLiteDatabase db) {
        synchronized (LoginFragment.class) {
            Utils.saveStringPreference("", authTokenPref);

            ShowCursor sc = ShowManager.get().getShows(db);

            // Rewinding to -1 makes the first moveToNext land on row 0.
            sc.moveToPosition(-1);

            while (sc.moveToNext()) {
                Show s = sc.getShow();

                s.setIsAuthorized(false);

                ShowManager.get().updateShow(db, s);
            }

            sc.close();

            LibsynBroadcast br = new LibsynBroadcast(LibsynApp.getContext());

            // Listeners are told that items changed, so lists can drop premium markers.
            br.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
        }
    }

    /**
     * Clears the token and marks every show unauthorized through ShowManager's default database,
     * then broadcasts an item update. isLoggedIn calls this when a session expires.
     */
    public static void logout() {
        synchronized (LoginFragment.class) {
            Utils.saveStringPreference("", authTokenPref);

            ShowCursor sc = ShowManager.get().getShows();

            sc.moveToPosition(-1);

            while (sc.moveToNext()) {
                Show s = sc.getShow();

                s.setIsAuthorized(false);

                ShowManager.get().updateShow(s);
            }

            sc.close();

            LibsynBroadcast br = new LibsynBroadcast(LibsynApp.getContext());

            br.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
        }
    }

    /**
     * A missing destId extra becomes -1 before it is passed to showUpdated.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long destId = intent.getLongExtra("destId", -1);

            showUpdated(destId);
        }
    };

    private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long destId = intent.getLongExtra("destId", -1);

            showUpdated(destId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mShowsToRefresh and both
        // receivers survive rotation.
        setRetainInstance(true);

        IntentFilter dbUpdateCompleteFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered on the application context with a broadcast permission, so only senders that
        // hold that permission reach these receivers. onDestroy must unregister them, or they
        // would outlive the fragment.
        LibsynApp.getContext()
                .registerReceiver(mOnDbUpdateCompleteNotification, dbUpdateCompleteFilter, "com.exampledev.android.dsc.PRIVATE", null);

        IntentFilter premiumUpdateCompleteFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
        LibsynApp.getContext()
                .registerReceiver(mOnPremiumUpdateCompleteNotification, premiumUpdateCompleteFilter, "com.exampledev.android.dsc.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
    }

    /**
     * Wipes all WebView cookies so the login page starts without an earlier session. From Lollipop
     * on, removeAllCookies and flush are used; older releases go through CookieSyncManager.
     */
    @SuppressWarnings("deprecation")
    public void clearCookies() {
        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));

            CookieManager.getInstance()
                    .removeAllCookies(null);
            CookieManager.getInstance()
                    .flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));

            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());

            cookieSyncMngr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Runs the backend login off the main thread. onPostExecute then updates preferences and show
     * authorization, and reports the result through the callback.
     */
    private static class LoginTask extends AsyncTask<String, Void, MobileBackend> {
        private LoginTaskCompleteCallback mTaskCompleteCallback;

        /**
         * Records "LibsynLastLogin" in seconds when the task is created, on the creating thread,
         * even if the login later fails.
         */
        public LoginTask(LoginTaskCompleteCallback taskCompleteCallback) {
            Utils.saveLongPreference((System.currentTimeMillis() / 1000), "LibsynLastLogin");
            mTaskCompleteCallback = taskCompleteCallback;
        }

        @Override
        protected MobileBackend doInBackground(String... tokens) {
            MobileBackend mb = null;

            // fail if we don't have exactly three tokens
            if (tokens.length != 3) {
                return null;
            } else {
                String email = tokens[0];
                String password = tokens[1];
                String auth_token = tokens[2];

                mb = new MobileBackend();

                if (email != null && password != null) {
                    mb.doLogin(email, password, null);
                    mb.setUserObject(email);
                } else if (auth_token != null) {
                    mb.doLogin(null, null, auth_token);
                    mb.setUserObject(null);
                } else {
                    mb.setUserObject("free");
                }
            }

            return mb;
        }

        @Override
        protected void onPostExecute(MobileBackend mb) {
            // Stays LOGIN_ERROR unless the bypass branch runs or the backend reports "success" as
            // "1".
            LOGIN_STATUS loginStatus = LOGIN_STATUS.LOGIN_ERROR;
            String authToken = null;

            // Detects the "free" marker that doInBackground sets when no credentials and no token
            // were given.
            Boolean loginBypassed = mb.getUserObject() == "free";

            if (loginBypassed) {
                loginStatus = LOGIN_STATUS.LOGIN_SUCCESS;
                // The bypass path empties the stored valid-show set and replaces the user object
                // with "" so no email is saved.
                Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShows");
                authToken = "free";
                mb.setUserObject("");
            } else if (mb.getStringForKey("success")
                    .equals("1")) {
                // update database with premium access

                boolean loggedIn = true;

                // Show authorization is updated for any successful response, before the
                // private-app check decides success or denial.
                updateAuthorizedShows(mb.getObjectForKey("dest_ids"), mb.getObjectForKey("debug"));

                if (LibsynApp.getContext()
                        .getResources()
                        .getString(R.string.is_private)
                        .equals("1")) {
                    // A private app starts from denied. A show app then needs its own app_dest_id
                    // among the returned keys, and a catalog app needs at least one key. For
                    // example, with app_dest_id "123" and dest_ids {"456": ...}, the result is
                    // LOGIN_SUBSCRIPTION_DENIED.
                    loggedIn = false;

                    Object val = mb.getObjectForKey("dest_ids");

                    if (Utils.empty(LibsynApp.getContext()
                            .getResources()
                            .getString(R.string.app_catalog_id))) {
                        // this is a show, so the returned dest_ids should have our dest id in it!

                        if (val instanceof Map) {
                            Map m = (Map) val;

                            if (m.containsKey(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
                                loggedIn = true;
                            }
                        }
                    } else {
                        // this is a catalog, so check to see that there are values
                        if (val instanceof Map) {
                            Map m = (Map) val;

                            if (m.size() > 0) {
                                loggedIn = true;
                            }
                        }
                    }
                }

                if (loggedIn) {
                    loginStatus = LOGIN_STATUS.LOGIN_SUCCESS;
                } else {
                    loginStatus = LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED;
                }

                authToken = mb.getStringForKey("auth_token");
            }

            // The token is stored only on success. A denied or failed attempt leaves the previous
            // token in place.
            if (loginStatus == LOGIN_STATUS.LOGIN_SUCCESS) {
                LoginFragment.updateLoginToken(authToken, null);
            }

            // The email is saved whenever it is non-empty, including after a failed credential
            // login, so the form can prefill it next time.
            String email = (String) mb.getUserObject();

            if (!Utils.empty(email)) {
                LoginFragment.updateLoginEmail(email);
            }

            if (mTaskCompleteCallback != null) {
                mTaskCompleteCallback.loginComplete(loginStatus);
            }
        }

        /**
         * Acts only when dest_ids is a Map. First every show is reset to unauthorized, or, when
         * debug is Boolean true, every show is authorized and announced. Then each returned key is
         * authorized. For example, with keys {"12", "40"} and stored shows 12 and 33, show 12
         * becomes authorized, 33 does not, and 40 is skipped but still saved as valid.
         */
        private void updateAuthorizedShows(Object dest_ids, Object debug) {
            synchronized (LoginFragment.class) {
                if (dest_ids instanceof Map) {
                    Map m = (Map) dest_ids;

                    // update all the shows to not authed
                    ShowCursor showEntries = ShowManager.get()
                            .getShows();

                    showEntries.moveToPosition(-1);

                    while (showEntries.moveToNext()) {
                        Show show = showEntries.getShow();

                        // In debug mode every show is authorized and each one is announced, so the
                        // per-show reset does not happen.
                        if ((debug instanceof Boolean && ((Boolean) debug) == true)) {
                            show.setIsAuthorized(true);

                            LibsynBroadcast br = new LibsynBroadcast(LibsynApp.getContext());

                            Bundle bundle = new Bundle();
                            bundle.putLong("destId", show.getDestId());

                            br.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", bundle);
                        } else {
                            show.setIsAuthorized(false);
                        }

                        ShowManager.get()
                                .updateShow(show);
                    }

                    showEntries.close();

                    // update all the ones returned by the network test
                    Set m2 = m.entrySet();
                    Iterator i2 = m2.iterator();

                    while (i2.hasNext()) {
                        Map.Entry me = (Map.Entry) i2.next();
                        // Keys must be Strings holding decimal integers, because the cast and
                        // Integer.parseInt throw otherwise.
                        String id = (String) me.getKey();
                        Show s = ShowManager.get()
                                .getShow(Integer.parseInt(id));

                        if (s != null) {
                            s.setIsAuthorized(true);

                            ShowManager.get()
                                    .updateShow(s);

                            LibsynBroadcast br = new LibsynBroadcast(LibsynApp.getContext());

                            Bundle bundle = new Bundle();
                            bundle.putLong("destId", s.getDestId());

                            br.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", bundle);
                        }
                    }

                    // The valid set keeps every returned id, including ids with no stored show.
                    Set<String> validShows = new HashSet<String>();

                    m2 = m.entrySet();
                    i2 = m2.iterator();
                    while (i2.hasNext()) {
                        Map.Entry me = (Map.Entry) i2.next();
                        String id = (String) me.getKey();

                        validShows.add(id);
                    }

                    Utils.saveStringSetPreference(validShows, "LibsynValidShows");

                    LibsynBroadcast br = new LibsynBroadcast(LibsynApp.getContext());
                    // One final item-update broadcast follows the per-show premium broadcasts.
                    br.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
                }
            }
        }

        /**
         * Receives the final status on the main thread once onPostExecute has stored the token and
         * email.
         */
        public interface LoginTaskCompleteCallback {
            public void loginComplete(LOGIN_STATUS loginStatus);
        }
    }

    /**
     * Removes the first awaited show with a matching destId. The break is required because
     * removing during the for-each and then iterating again would throw
     * ConcurrentModificationException. The activity finishes only when the list is empty and
     * WorkingDialogFragment.stopWorkingFragment returns true.
     */
    private void showUpdated(long destId) {
        for (Show s : mShowsToRefresh) {
            if (s.getDestId() == destId) {
                mShowsToRefresh.remove(s);
                break;
            }
        }

        if (mShowsToRefresh.isEmpty() == true && WorkingDialogFragment.stopWorkingFragment(this, "Dialog")) {
            getActivity().finish();
        }
    }

    /**
     * Shows a working dialog under the tag only if none is already attached, so repeated calls do
     * not stack dialogs.
     */
    private void startWorkingFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        WorkingDialogFragment dialog = (WorkingDialogFragment) fm.findFragmentByTag(tag);

        if (dialog == null) {
            dialog = new WorkingDialogFragment();
            dialog.show(fm, tag);
        }
    }

    /**
     * Dismisses the dialog under the tag if one is attached; with none attached it does nothing.
     */
    private void stopWorkingFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        WorkingDialogFragment dialog = (WorkingDialogFragment) fm.findFragmentByTag(tag);

        if (dialog != null) {
            dialog.getDialog()
                    .dismiss();
        }
    }

    /**
     * The dialog's only button, "Retry", calls retry, which uses mWebView, so this is usable only
     * in web login mode.
     */
    private void retryError(String title, String message) {
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message)
                .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        retry();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When is_sso is "1", the fragment's view is a full-screen WebView login page; otherwise
        // the email and password form from R.layout.login is used.
        if (LibsynApp.getContext()
                .getResources()
                .getString(R.string.is_sso)
                .equals("1")) {
            mWebView = new WebView(getActivity());

            final LoginFragment lf = this;

            // clear the cookies

            clearCookies();

            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Returning false from shouldOverrideUrlLoading keeps every navigation inside this
            // WebView, so the page that carries the token can be seen in onPageFinished.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    WorkingDialogFragment.startWorkingFragment(lf, "SsoLoad");
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Only main-frame errors are acted on, so a failed sub-resource such as an
                    // image does not interrupt login. A 403 is shown as access denied and any
                    // other status as a login error, both offering a retry.
                    if (request.isForMainFrame() == true) {
                        WorkingDialogFragment.stopWorkingFragment(lf, "SsoLoad");

                        Toast.makeText(view.getContext(), "HTTP error " + errorResponse.getStatusCode(), Toast.LENGTH_LONG)
                                .show();

                        if (errorResponse.getStatusCode() == 403) {
                            lf.retryError("Access Denied", "User does not have access");
                        } else {
                            lf.retryError("Login Error", "Error logging in");
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    WorkingDialogFragment.stopWorkingFragment(lf, "SsoLoad");

                    // Walks the URL path from its end as if it were a file path, keeping the
                    // component seen just before, which is the one after it in the URL. For
                    // example, ".../auth_token/abc123" yields "abc123" first, then "auth_token",
                    // so the token is "abc123" and a token login starts.
                    if (url.contains("/auth_token/")) {
                        Log.i(TAG, "Sign in complete");

                        // done signing in -- extract the auth token and do the login
                        File file = new File(url);
                        String lastPathComponent = null;

                        do {
                            String readComponent = file.getName();

                            if (readComponent.equals("auth_token") && !Utils.empty(lastPathComponent)) {
                                String authToken = lastPathComponent;

                                lf.doMyLibsynLogin(null, null, authToken);
                            }

                            lastPathComponent = readComponent;

                            file = file.getParentFile();
                        } while (file.getParentFile() != null);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    WorkingDialogFragment.stopWorkingFragment(lf, "SsoLoad");

                    // Network-level failures also stop the loading dialog and offer to reload the
                    // login page.
                    lf.retryError("Connect Error", "Error navigating to login page");
                }
            });
            // JavaScript is turned on for the web login page.
            mWebView.getSettings()
                    .setJavaScriptEnabled(true);

            // load the login page

            if (Utils.empty(getResources().getString(R.string.app_catalog_id))) {
                // A show app, with an empty catalog id, logs in by show id; a catalog app logs in
                // by network id.
                mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) + "auth/login/show_id/" + getResources().getString(R.string.app_show_id) + "/app_login/1";
            } else {
                mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) + "auth/login/network_id/" + getResources().getString(R.string.app_network_id) + "/app_login/1";
            }

            mWebView.loadUrl(mSSoUrl);

            WorkingDialogFragment.stopWorkingFragment(this, "SsoLoad");

            return mWebView;
        } else {
            // The form path needs arguments set by newInstance, because getArguments is read here
            // without a null check.
            View v = inflater.inflate(R.layout.login, container, false);

            Button helpBtn = (Button) v.findViewById(R.id.needHelp);

            final long destId = getArguments().getLong(LoginFragment.LOGIN_FRAGMENT_DESTID);

            final EditText emailField = (EditText) v.findViewById(R.id.email);
            final EditText passwordField = (EditText) v.findViewById(R.id.password);

            String emailPref = Utils.readStringPreference(authEmailPref);

            if (!Utils.empty(emailPref)) {
                emailField.setText(emailPref);
            }

            // Private show apps hide the help button. Private catalog apps relabel it to reset the
            // password by catalog id, and every other app opens show help for this destId.
            if (LibsynApp.getContext()
                    .getResources()
                    .getString(R.string.is_private)
                    .equals("1") && Utils.empty(LibsynApp.getContext()
                    .getResources()
                    .getString(R.string.app_catalog_id))) {
                helpBtn.setVisibility(View.GONE);
            } else {
                if (LibsynApp.getContext()
                        .getResources()
                        .getString(R.string.is_private)
                        .equals("1") && !Utils.empty(LibsynApp.getContext()
                        .getResources()
                        .getString(R.string.app_catalog_id))) {
                    helpBtn.setText("Reset Password");
                }

                helpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LibsynApp.getContext()
                                .getResources()
                                .getString(R.string.is_private)
                                .equals("1") && !Utils.empty(LibsynApp.getContext()
                                .getResources()
                                .getString(R.string.app_catalog_id))) {
                            String catalogId = LibsynApp.getContext().getResources().getString(R.string.app_catalog_id);

                            Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
                            browserIntent.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) + "password/reset/catalog_id/" + catalogId));
                            getActivity().startActivity(browserIntent);
                        } else {
                            Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
                            browserIntent.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) + "show/help/did/" + destId));
                            getActivity().startActivity(browserIntent);
                        }
                    }
                });
            }

            Button skipLoginBtn = (Button) v.findViewById(R.id.skiplogin);

            // Skip login is shown only when private_has_public_access is "1"; otherwise the
            // layout's own visibility applies.
            if (LibsynApp.getContext()
                    .getResources()
                    .getString(R.string.private_has_public_access)
                    .equals("1")) {
                skipLoginBtn.setVisibility(View.VISIBLE);
                skipLoginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");

                        // Runs the task with three nulls, which takes the "free" bypass, and the
                        // callback ignores the status. mShowsToRefresh is not rebuilt here, so it
                        // holds whatever the last login attempt left, and it is empty if none was
                        // made.
                        LoginTask lt = new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
                            @Override
                            public void loginComplete(LOGIN_STATUS loginStatus) {
                                // kick off the refresh service
                                Intent iRefresh = new Intent(getActivity(), BackendService.class);
                                iRefresh.putExtra("tv.wizzard.podcastapp.refresh", true);

                                getActivity().startService(iRefresh);
                                getActivity().setResult(Activity.RESULT_OK, null);

                                if (mShowsToRefresh.size() == 0) {
                                    getActivity().finish();
                                }

                                LibsynBroadcast lb = new LibsynBroadcast(getActivity());

                                lb.sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
                            }
                        });
                        lt.execute(new String[]{null, null, null});
                    }
                });
            }

            Button loginBtn = (Button) v.findViewById(R.id.login);

            loginBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The awaited list is built before login starts, so update broadcasts that
                    // arrive during the refresh can be matched against it.
                    createUpdateList();

                    String email = emailField.getText()
                            .toString();
                    String password = passwordField.getText()
                            .toString();

                    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");

                    doMyLibsynLogin(email, password, null);
                }
            });

            Button registerBtn = (Button) v.findViewById(R.id.register);

            // Registration is hidden for private apps and when no destination id was given.
            // Otherwise it opens RegisterActivity with the id as a string and closes this screen.
            if (LibsynApp.getContext()
                    .getResources()
                    .getString(R.string.is_private)
                    .equals("1") || destId == 0) {
                registerBtn.setVisibility(View.GONE);
            } else {
                registerBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent registerActivity = new Intent(getActivity(), RegisterActivity.class);

                        long destId = getArguments().getLong(LoginFragment.LOGIN_FRAGMENT_DESTID);

                        registerActivity.putExtra(RegisterActivity.DEST_ID, "" + destId);
                        getActivity().startActivity(registerActivity);

                        getActivity().finish();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Success starts a refresh service and sets RESULT_OK, and it finishes at once only if no
     * shows are awaited; otherwise showUpdated finishes later. Failure broadcasts a system
     * message, stops the dialog and, in web login mode, reloads the login page. Either way,
     * catalog shows are told to reload.
     */
    private void doMyLibsynLogin(String email, String password, String token) {
        LoginTask lt = new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
            @Override
            public void loginComplete(LOGIN_STATUS loginStatus) {
                if (loginStatus == LOGIN_STATUS.LOGIN_SUCCESS) {
                    // kick off the refresh service
                    Intent iRefresh = new Intent(getActivity(), BackendService.class);
                    iRefresh.putExtra("tv.wizzard.podcastapp.refresh", true);

                    getActivity().startService(iRefresh);
                    getActivity().setResult(Activity.RESULT_OK, null);

                    if (mShowsToRefresh.size() == 0) {
                        getActivity().finish();
                    }
                } else {
                    Bundle args = new Bundle();

                    LibsynBroadcast lb = new LibsynBroadcast(getActivity());

                    if (loginStatus == LOGIN_STATUS.LOGIN_ERROR) {
                        args.putString("title", "Invalid Login");
                        args.putString("message", "Your email and/or password is incorrect.  Please try again or reset your password.");

                        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                    } else if (loginStatus == LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED) {
                        args.putString("title", "Access Denied");
                        args.putString("message", "Account does not have sufficient privileges.");

                        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                    }

                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog");

                    if (LibsynApp.getContext()
                            .getResources()
                            .getString(R.string.is_sso)
                            .equals("1")) {
                        retry();
                    }
                }

                new LibsynBroadcast(getActivity()).sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
            }
        });
        lt.execute(new String[]{email, password, token});
    }

    /**
     * Clears cookies, reloads the saved login address and shows the loading dialog; it requires
     * mWebView, which only the web login branch creates.
     */
    private void retry() {
        clearCookies();

        mWebView.loadUrl(mSSoUrl);

        WorkingDialogFragment.startWorkingFragment(this, "SsoLoad");
    }

    /**
     * An empty app_dest_id means a catalog app, which awaits every show returned by
     * queryMyShows(""). Otherwise only that one show is awaited. The list is cleared first, so
     * each login starts afresh.
     */
    private void createUpdateList() {
        boolean isInCatalog = (Utils.empty(LibsynApp.getContext()
                .getResources()
                .getString(R.string.app_dest_id)));

        mShowsToRefresh.clear();

        if (!isInCatalog) {
            // app_dest_id must parse as a number; a show not yet in the database is not waited for.
            Show show = ShowManager.get()
                    .getShow(Long.valueOf(getResources().getString(R.string.app_dest_id))
                            .longValue());
            if (show != null) {
                mShowsToRefresh.add(show);
            }
        } else {
            // is in catalog, so add all the shows to the update list
            ShowCursor sc = ShowManager.get()
                    .queryMyShows("");
            sc.moveToPosition(-1);

            while (sc.moveToNext()) {
                Show show = sc.getShow();

                mShowsToRefresh.add(show);
            }

            sc.close();
        }
    }

    /**
     * The only place that sets the destination-id argument that onCreateView reads.
     */
    public static Fragment newInstance(long destId) {
        Bundle args = new Bundle();
        args.putLong(LoginFragment.LOGIN_FRAGMENT_DESTID, destId);

        LoginFragment lf = new LoginFragment();

        lf.setArguments(args);

        return lf;
    }

    /**
     * Login outcomes passed to the callback; LOGIN_SUBSCRIPTION_DENIED means the credentials were
     * accepted but a private app found no access.
     */
    public enum LOGIN_STATUS {
        LOGIN_ERROR, LOGIN_SUCCESS, LOGIN_SUBSCRIPTION_DENIED
    }
}
