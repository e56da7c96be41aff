/*
 * Shares title and link as one line in an SMS body through an smsto: intent.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.net.Uri;

/** Shares by text message. */
public class LibsynShareMessageManager extends LibsynShareManager {
    @Override
    protected Intent buildIntent(String title, String link) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", title + " " + link);
    }
}
