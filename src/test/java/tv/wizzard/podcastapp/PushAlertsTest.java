package tv.wizzard.podcastapp;

import android.app.Application;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.Subscription;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {
    private final AmazonSNSClient mSns = new AmazonSNSClient(null);
    private Application mApp;

    @Before
    public void setUp() {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void endpointIsCreatedOnceAndAgainWhenSnsForgetsIt() {
        String arn = register("token-a");
        assertTrue(arn, arn.startsWith("arn:aws:sns:us-east-1:418273645091:endpoint/GCM/com.example.android.app/"));

        // A new token from the push service updates the stored endpoint.
        SNSManager.get().setRegistrationToken("token-b");
        SNSManager.get().doInit(mApp);
        Host.until(() -> "token-b".equals(token(arn)));
        assertEquals(arn, endpointArn());

        mSns.deleteEndpoint(new DeleteEndpointRequest().withEndpointArn(arn));
        SNSManager.get().doInit(mApp);
        Host.until(() -> !arn.equals(endpointArn()));
        assertEquals("token-b", token(endpointArn()));
    }

    @Test
    public void installingAShowWithAlertsSubscribesAndRemovingUnsubscribes() {
        String endpoint = register("token-c");
        Show quiet = stored(1002);
        quiet.installShow(mApp);
        Show show = stored(1001);
        show.installShow(mApp);
        Host.until(() -> !Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        List<Subscription> subs = subscriptions(show);
        assertEquals(1, subs.size());
        assertEquals(endpoint, subs.get(0).getEndpoint());
        assertEquals("", ShowManager.get().getShow(1002).getSNSSubscriptionArn());

        ShowManager.get().getShow(1001).uninstallShow(mApp);
        Host.until(() -> Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        assertTrue(subscriptions(show).isEmpty());
    }

    /** The push service hands in its token and the app registers it, as doInit does. */
    private String register(String token) {
        SNSManager.get().setRegistrationToken(token);
        SNSManager.get().doInit(mApp);
        Host.until(() -> !Utils.empty(endpointArn()));
        return endpointArn();
    }

    private static String endpointArn() {
        return Utils.readStringPreference("LibsynSNSEndpointArn");
    }

    private String token(String arn) {
        return mSns.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes().get("Token");
    }

    private List<Subscription> subscriptions(Show show) {
        return mSns.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(
                "arn:aws:sns:us-east-1:418273645091:mobilepush_" + show.getShowId())).getSubscriptions();
    }

    private static Show stored(long destId) {
        Show show = MobileBackend.toShow((JSONObject) new MobileBackend().getJson("show?destId=" + destId));
        ShowManager.get().updateShow(show);
        return show;
    }
}
