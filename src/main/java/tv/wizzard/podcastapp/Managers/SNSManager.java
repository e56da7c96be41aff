/*
 * Keeps this device registered as an Amazon SNS push endpoint and subscribes it to one topic for
 * each show that has alerts. One lazily created instance owns an SNS client that gets its
 * credentials from a Cognito identity pool named in string resources. The device token and the
 * endpoint ARN are kept in string preferences. doRegisterWithSNS creates or repairs the endpoint,
 * and whenever it created or changed it, it clears and redoes every show's subscription. The three
 * network entry points move their work to an AsyncTask when called on the main thread and run it
 * inline otherwise, and each worker catches exceptions and only logs them.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class SNSManager {
    private static final String TAG = "SNSManager";
    /**
     * Built in the constructor with Cognito credentials; doRegisterWithSNS points it at the
     * configured region before making endpoint calls.
     */
    private AmazonSNSClient SNS;
    /**
     * Set by the first get() call and reused afterwards, so the subclass chosen then stays for the
     * rest of the process.
     */
    private static SNSManager sSNSManager;

    /**
     * The availability check runs only on the first call: ADMSNSManager is created when
     * LibsynApp.isADMAvailable() is true, and GCMSNSManager otherwise.
     */
    public static SNSManager get() {
        if (sSNSManager == null) {
            if (LibsynApp.isADMAvailable()) { // check if ADM is supported
                sSNSManager = new ADMSNSManager();
            } else {
                sSNSManager = new GCMSNSManager();
            }
        }
        return sSNSManager;
    }

    SNSManager() {
        // The Cognito pool ID is the region resource, a colon, then the pool resource; for example
        // region R and pool P give "R:P". The same region string also selects the Regions value.
        String region = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_sns_region);
        String poolId = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_pool_id);

        // Initialize the credentials provider using your app's Cognito
        // identity pool ID
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                FacebookSdk.getApplicationContext(), // get the context for the application
                region + ":" + poolId, // Identity Pool ID
                Regions.fromName(region)); // Region


        // Create the SNS client.
        SNS = new AmazonSNSClient(cognitoProvider);
    }

    /**
     * A unit of work handed to BGTask so that a blocking SNS call can be run off the main thread.
     */
    interface Closure {
        void exec();
    }

    public void registerWithSNS() {
        // SNS calls block on the network, so on the main thread the work goes to an AsyncTask; on
        // any other thread it runs synchronously before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new BGTask().execute(new Closure() {
                public void exec() {
                    doRegisterWithSNS();
                }
            });
        } else {
            doRegisterWithSNS();
        }
    }

    /**
     * Reads the token that setRegistrationToken saved; doRegisterWithSNS makes no SNS call while
     * this is empty.
     */
    public static String getRegistrationToken() {
        return Utils.readStringPreference("LibsynSNSToken");
    }
    /**
     * Brings the SNS endpoint in line with the stored token. It creates an endpoint when no ARN is
     * stored, then reads the endpoint's attributes and recreates it if SNS reports it missing. It
     * rewrites Token and Enabled if either differs, and redoes the subscriptions when anything was
     * created or updated.
     */
    void doRegisterWithSNS() {
        try {
            String token = getRegistrationToken();

            if (!Utils.empty(token)) {
                String endpointArn = retrieveEndpointArn();
                boolean updateNeeded = false;
                boolean createNeeded = (endpointArn == null);
                boolean subscriptionsNeeded = false;

                // Uses the same region resource the constructor gave Cognito, so endpoint calls go
                // to that region.
                SNS.setRegion(Region.getRegion(Regions.fromName(LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region))));

                if (createNeeded) {
                    // No platform endpoint ARN is stored; need to call createEndpoint.
                    endpointArn = createEndpoint(token);
                    // Reset so that the second create block below runs only if the attribute
                    // lookup throws NotFoundException.
                    createNeeded = false;
                    // A newly created endpoint has no subscriptions yet.
                    subscriptionsNeeded = true;
                }

                // Look up the platform endpoint and make sure the data in it is current, even if
                // it was just created.
                Log.i(TAG, "Retrieving platform endpoint data...");
                try {
                    GetEndpointAttributesRequest geaReq =
                            new GetEndpointAttributesRequest()
                                    .withEndpointArn(endpointArn);
                    GetEndpointAttributesResult geaRes =
                            SNS.getEndpointAttributes(geaReq);

                    // Example: stored token "a", endpoint Token "a" and Enabled "false" give
                    // updateNeeded = true. A matching token with Enabled "TRUE" gives false,
                    // because the Enabled check ignores case.
                    updateNeeded = !(geaRes.getAttributes().get("Token").equals(token)
                            && geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true"));

                } catch (NotFoundException nfe) {
                    // We had a stored ARN, but the platform endpoint associated with it
                    // disappeared. Recreate it.
                    createNeeded = true;
                }

                // Reached only after NotFoundException; createEndpoint also saves the ARN it gets
                // to preferences.
                if (createNeeded) {
                    createEndpoint(token);
                    subscriptionsNeeded = true;
                }

                Log.i(TAG, "updateNeeded = " + String.valueOf(updateNeeded));

                if (updateNeeded) {
                    // The platform endpoint is out of sync with the current data;
                    // update the token and enable it.
                    Log.i(TAG, "Updating platform endpoint " + endpointArn);
                    Map<String, String> attribs = new HashMap<>();
                    attribs.put("Token", token);
                    attribs.put("Enabled", "true");
                    SetEndpointAttributesRequest saeReq =
                            new SetEndpointAttributesRequest()
                                    .withEndpointArn(endpointArn)
                                    .withAttributes(attribs);
                    SNS.setEndpointAttributes(saeReq);
                    // Subscriptions are redone after an attribute update as well as after a
                    // create.
                    subscriptionsNeeded = true;
                }

                if (subscriptionsNeeded) {
                    resubscribeExistingSubscriptions();
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Exception " + ex.getLocalizedMessage());
        }
    }

    /**
     * The new token reaches SNS only when registerWithSNS runs again.
     */
    public void setRegistrationToken(String refreshedToken) {
        Utils.saveStringPreference(refreshedToken, "LibsynSNSToken");
    }

    /**
     * Each subclass supplies this ARN prefix; createEndpoint appends a fixed package-style suffix
     * to it.
     */
    public abstract String getPlatformArn();
    public abstract void doInit(Context context);

    /**
     * Creates a platform endpoint for the token and saves its ARN. If SNS rejects the call because
     * an endpoint with this token already exists, the ARN is taken from the error text instead.
     * Any other InvalidParameterException propagates to the caller.
     */
    private String createEndpoint(String token) {
        String endpointArn = null;
        try {
            Log.i(TAG, "Creating platform endpoint");
            CreatePlatformEndpointRequest cpeReq =
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(getPlatformArn() + "com.example.android.app")
                            .withToken(token);
            CreatePlatformEndpointResult cpeRes =
                    SNS.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            // AWS may report that the device token is already registered.
            // Extract the ARN for the endpoint that contains this token.
            String message = ipe.getErrorMessage();
            Log.i(TAG, "Exception message: " + message);
            // Example: for a message "... Endpoint arn:aws:sns:R:A:endpoint/X already exists with
            // the same token", group(1) is "arn:aws:sns:R:A:endpoint/X". The capture stops at the
            // first space.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // group(0) is entire string, group(1) is the first capture group,
                // i.e. (arn:aws:sn...)
                endpointArn = m.group(1);
            } else {
                throw ipe;
            }
        }
        // Runs on both non-throwing paths, so the preference holds whichever ARN was found.
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * For each stored show it clears the subscription ARN and saves the show, then calls
     * doSubscribeToShow. That method subscribes only shows with alerts and an empty ARN, so
     * clearing first makes every alerting show subscribe again against the current endpoint.
     */
    private void resubscribeExistingSubscriptions() {
        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
        // Position -1 is before the first row, so the first moveToNext lands on row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Show s = cursor.getShow();
            s.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(s);
            doSubscribeToShow(s);
        }
        cursor.close();
    }

    /**
     * Turns an empty stored ARN into null, which doRegisterWithSNS reads as "endpoint must be
     * created".
     */
    private String retrieveEndpointArn()
    {
        String endpointArn = Utils.readStringPreference("LibsynSNSEndpointArn");
        if (Utils.empty(endpointArn)) {
            endpointArn = null;
        }

        return endpointArn;
    }

    private void storeEndpointArn(String endpointArn) {
        Utils.saveStringPreference(endpointArn, "LibsynSNSEndpointArn");
    }

    public void unsubscribeFromShow(final Show show) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new BGTask().execute(new Closure() {
                public void exec() {
                    doUnsubscribeToShow(show);
                }
            });
        } else {
            doUnsubscribeToShow(show);
        }
    }

    /**
     * Acts only when the show has a subscription ARN and an endpoint ARN is stored. After SNS
     * removes the subscription, the ARN is cleared and saved, and a DB_SHOW_UPDATED broadcast
     * carrying the show's destId is sent.
     */
    private void doUnsubscribeToShow(final Show show) {
        try {
            boolean needsSave = (!Utils.empty(show.getSNSSubscriptionArn()));

            if (needsSave) {
                String endpointArn = retrieveEndpointArn();
                if (!Utils.empty(endpointArn)) {
                    UnsubscribeRequest subRequest = new UnsubscribeRequest(show.getSNSSubscriptionArn());
                    SNS.unsubscribe(subRequest);
                    show.setSNSSubscriptionArn(null);
                    ShowManager.get().updateShow(show);

                    LibsynBroadcast localBroadcastManager = new LibsynBroadcast(LibsynApp.getContext());
                    Bundle extras = new Bundle();
                    extras.putLong("destId", show.getDestId());
                    localBroadcastManager.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", extras);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Exception " + ex.getLocalizedMessage());
        }
    }

    public void subscribeToShow(final Show show) {
        // Shows without alerts return here before any thread switch.
        if (show.hasAlerts()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new BGTask().execute(new Closure() {
                    public void exec() {
                        doSubscribeToShow(show);
                    }
                });
            } else {
                doSubscribeToShow(show);
            }
        }
    }

    /**
     * Subscribes only when the show has alerts and no subscription ARN yet, so once an ARN is
     * saved a repeated call does nothing.
     */
    private void doSubscribeToShow(final Show show) {
        try {
            boolean needsSave = (show.hasAlerts() && Utils.empty(show.getSNSSubscriptionArn()));

            if (needsSave) {
                // The topic is created first under the name "mobilepush_" plus the show ID, so the
                // subscribe below has a target; SNS CreateTopic returns the existing topic if that
                // name is already in use.
                createSNSTopic(show);

                String endpointArn = retrieveEndpointArn();
                if (!Utils.empty(endpointArn)) {
                    String region = LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region);
                    String account = LibsynApp.getContext().getResources().getString(R.string.amazon_account_num);

                    // The topic ARN is rebuilt from resources rather than taken from createTopic's
                    // result; for example region R, account A and show ID 42 give
                    // "arn:aws:sns:R:A:mobilepush_42". The protocol "application" delivers to the
                    // stored endpoint.
                    SubscribeRequest subRequest = new SubscribeRequest("arn:aws:sns:" +  region + ":" + account + ":mobilepush_" + show.getShowId(), "application", endpointArn);
                    SubscribeResult result = SNS.subscribe(subRequest);
                    String subscriptionArn = result.getSubscriptionArn();

                    // With an empty result the show is left unchanged, so a later subscribe or
                    // resubscribe call tries again.
                    if (!Utils.empty(subscriptionArn)) {
                        show.setSNSSubscriptionArn(subscriptionArn);
                        ShowManager.get().updateShow(show);

                        LibsynBroadcast localBroadcastManager = new LibsynBroadcast(LibsynApp.getContext());
                        Bundle extras = new Bundle();
                        extras.putLong("destId", show.getDestId());
                        localBroadcastManager.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", extras);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Exception " + ex.getLocalizedMessage());
        }
    }

    private void createSNSTopic(Show show) {
        CreateTopicRequest request = new CreateTopicRequest("mobilepush_" + show.getShowId());
        SNS.createTopic(request);
    }

    /**
     * Returns true when at least one relevant show has alerts. In a catalog build (non-empty
     * app_catalog_id) the Application must exist and have alerts, and only shows from
     * queryMyShows("") count; otherwise every stored show counts. Any exception gives false.
     */
    public static boolean pushesEnabled() {
        boolean result = false;
        try {
            boolean isCatalog = (!Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id)));

            if (isCatalog) {
                Application a = ApplicationManager.get().getApplication();
                if ((a == null) || (!a.hasAlerts())) {
                    return result;
                }
            }

            ShowDatabase.ShowCursor cursor;

            if (isCatalog) {
                cursor = ShowManager.get().queryMyShows("");
            } else {
                cursor = ShowManager.get().getShows();
            }

            boolean atLeastOneShow = false;
            cursor.moveToPosition(-1);
            // Stops at the first show with alerts; the cursor is closed after the loop.
            while (cursor.moveToNext() == true) {
                Show show = cursor.getShow();
                if (show.hasAlerts()) {
                    atLeastOneShow = true;
                    break;
                }
            }
            cursor.close();
            result = atLeastOneShow;
        } catch (Exception ex) {
            Log.i(TAG, "Exception " + ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Runs the first Closure passed to it on the AsyncTask background thread. Each closure's
     * target method catches its own exceptions.
     */
    private class BGTask extends AsyncTask<SNSManager.Closure, Void, Void> {
        protected Void doInBackground(SNSManager.Closure... cls) {
            SNSManager.Closure c = cls[0];
            c.exec();
            return null;
        }
    }
}
