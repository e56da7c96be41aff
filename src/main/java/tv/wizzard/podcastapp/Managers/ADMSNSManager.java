package tv.wizzard.podcastapp.Managers;

import android.content.Context;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/** SNS registration for devices with Amazon Device Messaging. */
public class ADMSNSManager extends SNSManager {

    @Override
    public String getPlatformArn() {
        Context c = LibsynApp.getContext();
        // Built as arn:aws:sns:<region>:<account>:app/ADM/, with region and account taken from
        // string resources.
        return "arn:aws:sns:" + c.getString(R.string.amazon_sns_region) + ":" + c.getString(R.string.amazon_account_num) + ":app/ADM/";
    }

    /** The push service hands its token in through setRegistrationToken; a stored one is registered. */
    @Override
    public void doInit(Context context) {
        registerWithSNS();
    }
}
