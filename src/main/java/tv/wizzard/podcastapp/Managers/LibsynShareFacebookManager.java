package tv.wizzard.podcastapp.Managers;

import android.content.Intent;

/** Shares through the Facebook app, which takes the link. */
public class LibsynShareFacebookManager extends LibsynShareManager {
    @Override
    protected Intent buildIntent(String title, String link) {
        // Only the link is sent; without the Facebook app the base class falls back to the share
        // sheet.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana")
                .putExtra(Intent.EXTRA_TEXT, link);
    }
}
