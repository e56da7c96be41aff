/*
 * Publishes the app context statically and prepares process-wide state when the process starts.
 * onCreate marks a new boot, which CatalogMainActivity reads once to trigger a refresh. It also
 * resets several preferences, checks for a messaging library by class name, and starts push setup
 * when that is enabled. Static fields carry these flags to the rest of the app.
 */
package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.facebook.FacebookSdk;

import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynApp extends Application {
    private static Context mContext;
    private static boolean sNewBoot = false;
    private static boolean sADMAvailable = false;

    private static boolean sScreenshotting;
    public static void setScreenshotting(boolean screenshotting) { sScreenshotting = screenshotting; }
    public static boolean isScreenshotting() {
        // Only builds whose PRODUCT contains "sdk" honour the flag; all others return false.
        return Build.PRODUCT.matches(".*_?sdk_?.*") ? sScreenshotting : false;
    }

    public LibsynApp() {
        // Set in the constructor so getContext works even before onCreate runs.
        mContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicy.build());

        setNewBoot(true);

        DownloadsManager.get();

        FacebookSdk.sdkInitialize(getApplicationContext());

		/*
	     * On startup reset various shared preferences
	    */
        Utils.saveBooleanPreference(false, "libsyn_offline_sent");
        // Cleared at start so a stale true from an earlier process does not block the login check.
        Utils.saveBooleanPreference(false, "LoginActivityRunning");
        Utils.saveStringPreference("none", "nowPlayingFileClass");

        // Check whether Amazon Device Messaging is present. Always assume Google unless ADM is detected.
        sADMAvailable = false; //Assume google unless true
        try {
            //Throws ClassNotFoundException if the ADM library is not available
            Class.forName("com.amazon.device.messaging.ADM");
            sADMAvailable = true;
        } catch (ClassNotFoundException ce) {
        }
        if (SNSManager.pushesEnabled()) {
            SNSManager.get().doInit(this);
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isNewBoot() {
        return sNewBoot;
    }

    public static void setNewBoot(boolean value) {
        sNewBoot = value;
    }

    public static boolean isADMAvailable() { return sADMAvailable; }

}
