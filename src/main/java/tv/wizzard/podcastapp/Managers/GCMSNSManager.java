package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/** SNS registration for devices with Google push messaging. */
public class GCMSNSManager extends SNSManager {

    @Override
    public String getPlatformArn() {
        Context c = LibsynApp.getContext();
        // Gives "arn:aws:sns:<region>:<account>:app/GCM/" from the string resources.
        return "arn:aws:sns:" + c.getString(R.string.amazon_sns_region) + ":" + c.getString(R.string.amazon_account_num) + ":app/GCM/";
    }

    /**
     * Off the main thread, asks the device's Google push service for this install's token, stores
     * it and registers it with SNS. A failure is only logged.
     */
    @Override
    public void doInit(final Context context) {
        // getToken blocks on the network, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // registerWithSNS runs only if a token was obtained and stored.
                    setRegistrationToken(InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), "GCM"));
                    registerWithSNS();
                } catch (IOException e) {
                    Log.i("GCMSNSManager", "Exception " + e.getLocalizedMessage());
                }
            }
        }).start();
    }
}
