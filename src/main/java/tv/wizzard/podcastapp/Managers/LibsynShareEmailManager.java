/*
 * Builds a mailto intent whose body is an HTML link or plain text.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

/** Shares by e-mail, with an HTML body unless setUseHtml(false). */
public class LibsynShareEmailManager extends LibsynShareManager {
    @Override
    protected Intent buildIntent(String title, String link) {
        // Title and link are HTML-escaped before the anchor is parsed, so & or quotes cannot break
        // the markup; plain mode puts the link on the line after the title.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, mUseHtml ? Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(link) + "\">" + TextUtils.htmlEncode(title) + "</a>")
                        : title + "\n" + link);
    }
}
