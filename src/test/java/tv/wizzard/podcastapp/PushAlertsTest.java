/*
 * Checks that the app registers this install's push token as an SNS platform endpoint and keeps
 * show topic subscriptions in step with installed shows. LibsynApp.onCreate, SNSManager.doInit and
 * Show install and uninstall do the writing. The test's own SNS client reads endpoint attributes
 * and topic subscriptions back. The endpoint ARN the app keeps is read from the
 * LibsynSNSEndpointArn preference. Shows come from MobileBackend's show JSON; the assertions treat
 * dest id 1001 as having alerts and 1002 as having none.
 */
package tv.wizzard.podcastapp;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {
    /**
     * Client built with null credentials, used here only to set, delete and read what the app
     * stored.
     */
    private final AmazonSNSClient mSns = new AmazonSNSClient(null);
    private LibsynApp mApp;

    @Before
    public void setUp() {
        Host.start();
        mApp = (LibsynApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartRegistersTheInstallsTokenWhenAnInstalledShowHasAlerts() throws Exception {
        Application record = new Application();
        // The application record has alerts on, yet with only show 1002 installed no endpoint is
        // registered.
        record.setHasAlerts(true);
        ApplicationManager.get().saveApplication(record);
        install(stored(1002));
        mApp.onCreate();
        Host.settle(300);
        assertTrue(Utils.empty(endpointArn()));

        // Once 1001 is installed, another onCreate registers the endpoint and subscribes the show.
        // The wait ends when the show gets a subscription ARN.
        Show show = install(stored(1001));
        mApp.onCreate();
        Host.until(() -> !Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        // The token InstanceID returns for the app's sender id must be the one the endpoint holds.
        String token = InstanceID.getInstance(mApp).getToken(mApp.getString(R.string.gcm_sender_id), "GCM");
        assertEquals(token, token(endpointArn()));
        assertEquals(endpointArn(), subscriptions(show).get(0).getEndpoint());
    }

    @Test
    public void endpointIsCreatedOnceAndAgainWhenSnsForgetsIt() {
        String arn = register();
        // The ARN is passed as the failure message, so a mismatched prefix is shown in full.
        assertTrue(arn, arn.startsWith("arn:aws:sns:us-east-1:418273645091:endpoint/GCM/com.example.android.app/"));
        String token = token(arn);

        // An endpoint holding another token is brought back to the install's token.
        mSns.setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(arn)
                .withAttributes(Collections.singletonMap("Token", "stale")));
        // The endpoint now holds "stale". doInit brings back the install's token under the same
        // ARN.
        SNSManager.get().doInit(mApp);
        Host.until(() -> token.equals(token(arn)));
        assertEquals(arn, endpointArn());

        // With the endpoint deleted, doInit makes a new one, so the stored ARN changes while the
        // token stays the same.
        mSns.deleteEndpoint(new DeleteEndpointRequest().withEndpointArn(arn));
        SNSManager.get().doInit(mApp);
        Host.until(() -> !arn.equals(endpointArn()));
        assertEquals(token, token(endpointArn()));
    }

    @Test
    public void installingAShowWithAlertsSubscribesAndRemovingUnsubscribes() {
        String endpoint = register();
        Show quiet = stored(1002);
        quiet.installShow(mApp);
        Show show = stored(1001);
        show.installShow(mApp);
        Host.until(() -> !Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        List<Subscription> subs = subscriptions(show);
        // Only show 1001 gets a subscription, to this install's endpoint. Show 1002 keeps an empty
        // subscription ARN.
        assertEquals(1, subs.size());
        assertEquals(endpoint, subs.get(0).getEndpoint());
        assertEquals("", ShowManager.get().getShow(1002).getSNSSubscriptionArn());

        // Uninstalling clears the show's subscription ARN and removes the subscription from the
        // topic.
        ShowManager.get().getShow(1001).uninstallShow(mApp);
        Host.until(() -> Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        assertTrue(subscriptions(show).isEmpty());
    }

    /** The app registers the token the push service hands out for this install. */
    private String register() {
        // Waits until an endpoint ARN is stored, then returns it.
        SNSManager.get().doInit(mApp);
        Host.until(() -> !Utils.empty(endpointArn()));
        return endpointArn();
    }

    private static String endpointArn() {
        return Utils.readStringPreference("LibsynSNSEndpointArn");
    }

    private String token(String arn) {
        // Reads the Token attribute of an endpoint straight from SNS, not from the app's own
        // records.
        return mSns.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes().get("Token");
    }

    private List<Subscription> subscriptions(Show show) {
        // Each show has its own topic, named from the show id after the fixed ARN prefix.
        return mSns.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(
                "arn:aws:sns:us-east-1:418273645091:mobilepush_" + show.getShowId())).getSubscriptions();
    }

    private static Show install(Show show) {
        // Marks the show installed by giving it the next install position and saving it, without
        // calling installShow. Any subscribing is left to the next onCreate.
        show.setInstallPosition(ShowManager.get().nextInstallPosition());
        ShowManager.get().updateShow(show);
        return show;
    }

    private static Show stored(long destId) {
        // Fetches the show's JSON for that dest id from MobileBackend, converts it with toShow and
        // stores it, not installed.
        Show show = MobileBackend.toShow((JSONObject) new MobileBackend().getJson("show?destId=" + destId));
        ShowManager.get().updateShow(show);
        return show;
    }
}
