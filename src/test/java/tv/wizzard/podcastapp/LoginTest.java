/*
 * Tests the login, registration and private-app flows against the local BackendServer, checking
 * the links built from its BASE and the registrations it records. The Settings shadow answers
 * chosen string resources by entry name, such as is_private, while every other string comes from
 * the real resources. Before each test, setUp clears those answers and starts Host. premiumList
 * installs show 1004 and opens its episode list; the lock buttons in that list lead to login.
 * sent() checks the app's broadcasts, and row() finds a list row by its title.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.RegisterActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Settings replaces Resources.getString for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = LoginTest.Settings.class)
public class LoginTest {

    /** The string resources the code reads, with some answered as another build would set them. */
    @Implements(Resources.class)
    public static class Settings extends ShadowResources {
        /**
         * Answers keyed by resource entry name. The map is static so a test can set it before the
         * app reads it, and setUp clears it so answers do not carry over between tests.
         */
        static final Map<String, String> sValues = new HashMap<>();
        @RealObject Resources mReal;

        @Implementation
        protected String getString(int id) {
            // The id is turned into its entry name, e.g. is_private, for the lookup.
            String v = sValues.get(mReal.getResourceEntryName(id));
            // Without an answer, the call goes through the reflector's @Direct method to the real
            // getString, skipping this shadow so it does not call itself.
            return v != null ? v : reflector(Real.class, mReal).getString(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct String getString(int id);
        }
    }

    @Before
    public void setUp() {
        // Cleared before Host.start, so nothing started there sees answers left from an earlier
        // test.
        Settings.sValues.clear();
        Host.start();
    }

    @Test
    public void wrongLoginShowsRefusalAndEpisodesStayLocked() {
        Activity list = premiumList();
        // The lock on a premium episode starts LoginActivity with the show's id passed as the
        // string "1004".
        row(list, "Writers' room").findViewById(R.id.premiumButton).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("1004", open.getStringExtra(LoginActivity.DEST_ID));
        Activity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        // While the login screen is up, the LoginActivityRunning preference is true.
        assertTrue(Utils.readBooleanPreference("LoginActivityRunning"));
        // Without private_has_public_access answered, the skip button is GONE.
        assertEquals(View.GONE, login.findViewById(R.id.skiplogin).getVisibility());

        login.findViewById(R.id.needHelp).performClick();
        // The help link is built from the backend base and the show's id.
        assertEquals(BackendServer.BASE + "show/help/did/1004", shadowOf(login).getNextStartedActivity().getDataString());

        ((EditText) login.findViewById(R.id.email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("guess");
        login.findViewById(R.id.login).performClick();
        // The backend answers the login asynchronously, so the test waits for the dialog to
        // appear.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(login.isFinishing());
        assertFalse(LoginFragment.isLoggedIn());
        // After the refusal, 100402 and 100403 stay locked and 100401 stays unlocked.
        assertTrue(ItemManager.get().getItem(100403).locked() && ItemManager.get().getItem(100402).locked());
        assertFalse(ItemManager.get().getItem(100401).locked());
        assertEquals(View.VISIBLE, row(list, "Writers' room").findViewById(R.id.premiumButton).getVisibility());

        // Register passes the same show id on and finishes the login screen.
        login.findViewById(R.id.register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals("1004", register.getStringExtra(RegisterActivity.DEST_ID));
        assertTrue(login.isFinishing());
    }

    @Test
    public void registrationRefusesBadAddressesAndSendsAGoodOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra(RegisterActivity.DEST_ID, "1004");
        Activity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        EditText email = a.findViewById(R.id.registerEmail);
        int before = BackendServer.registrations().size();
        // An empty address and one with nothing after "@" get the same toast, and the screen stays
        // open.
        for (String bad : new String[]{"", "reader@"}) {
            email.setText(bad);
            a.findViewById(R.id.registerButton).performClick();
            assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // The recorded email has no spaces, so surrounding spaces are trimmed before sending.
        email.setText(" reader@example.com ");
        a.findViewById(R.id.registerButton).performClick();
        // before is the count taken before the click, so get(before) is the registration this
        // click added.
        Host.until(() -> BackendServer.registrations().size() > before);
        assertEquals("reader@example.com", BackendServer.registrations().get(before).get("email"));
        assertEquals("1004", BackendServer.registrations().get(before).get("destId"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void privateAppCheckOpensLoginAndLeavingItClosesTheApp() {
        // Answering is_private with 1 makes the main screen open login as soon as it starts.
        Settings.sValues.put("is_private", "1");
        ActivityController<CatalogMainActivity> c = Robolectric.buildActivity(CatalogMainActivity.class).setup();
        CatalogMainActivity main = c.get();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        // In private mode the help link reads Reset Password and points at the password reset page
        // for catalog 1.
        assertEquals("Reset Password", ((TextView) login.findViewById(R.id.needHelp)).getText().toString());
        login.findViewById(R.id.needHelp).performClick();
        assertEquals(BackendServer.BASE + "password/reset/catalog_id/1", shadowOf(login).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());

        // While the login screen runs, coming back to the main screen does not open another one.
        c.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Coming back from login with RESULT_CANCELED finishes the main screen.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void skipLoginFinishesOkAndPremiumStaysLocked() {
        Activity list = premiumList();
        // Answered only after premiumList, so the episode list above was opened without public
        // access.
        Settings.sValues.put("private_has_public_access", "1");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra(LoginActivity.DEST_ID, "1004");
        Activity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("reader@example.com");
        login.findViewById(R.id.login).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Clearing the broadcasts lets sent() below see only those that follow the skip.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        login.findViewById(R.id.skiplogin).performClick();
        // Skipping ends the login screen with RESULT_OK and is followed by a
        // DB_CATEGORIES_COMPLETE broadcast.
        Host.until(() -> login.isFinishing() && sent("DB_CATEGORIES_COMPLETE"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(ItemManager.get().getItem(100403).locked());

        // Without premium access the lock offers to resend the activation mail.
        int before = BackendServer.registrations().size();
        // Without premium access, the lock shows "No Access" instead of the login screen.
        row(list, "Writers' room").findViewById(R.id.premiumButton).performClick();
        AlertDialog noAccess = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Access", shadowOf(noAccess).getTitle());
        // The positive button resends activation, recorded as a registration that carries the
        // email typed at login and the show's id.
        noAccess.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> BackendServer.registrations().size() > before);
        assertEquals("1004", BackendServer.registrations().get(before).get("destId"));
        assertEquals("reader@example.com", BackendServer.registrations().get(before).get("email"));
    }

    /** Show 1004 (premium) installed as a user does, and its episode list open after the start's refresh. */
    private static Activity premiumList() {
        Show show = new Show();
        show.setDestId(1004);
        // The show is stored before installShow is called on it.
        ShowManager.get().updateShow(show);
        show.installShow(RuntimeEnvironment.getApplication());
        // Waits until the install has brought in 100403, the show's third item.
        Host.until(() -> ItemManager.get().getItem(100403) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogMainActivity.class)
                .putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, new ListDescriptor(0, 1004));
        Activity a = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
        // Also waits for DB_CATEGORIES_COMPLETE, so the refresh is over before a test acts on the
        // list.
        Host.until(() -> ((ListView) a.findViewById(R.id.listView1)).getChildCount() >= 3 && sent("DB_CATEGORIES_COMPLETE"));
        return a;
    }

    private static boolean sent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Actions are matched under the app's package prefix, e.g.
            // tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE.
            if (i.getAction().equals("tv.wizzard.podcastapp." + action)) return true;
        }
        return false;
    }

    private static View row(Activity a, String title) {
        ListView list = a.findViewById(R.id.listView1);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.itemTitle);
            // endsWith also matches titles with a prefix. Rows without an itemTitle view, such as
            // headers, are skipped.
            if (t != null && t.getText().toString().endsWith(title)) return list.getChildAt(i);
        }
        // A title not among the laid-out rows fails the test with an AssertionError naming it.
        throw new AssertionError(title);
    }
}
