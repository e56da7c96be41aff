/*
 * Shares title and link as text, restricted to the Twitter app's package so no other app receives
 * it.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;

/** Shares through the Twitter app. */
public class LibsynShareTwitterManager extends LibsynShareManager {
    @Override
    protected Intent buildIntent(String title, String link) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.twitter.android")
                .putExtra(Intent.EXTRA_TEXT, title + " " + link);
    }
}
