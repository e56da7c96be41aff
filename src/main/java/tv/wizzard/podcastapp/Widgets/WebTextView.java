/*
 * Text view that renders an HTML string and lets its links be tapped.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView showing HTML text with working links. */
public class WebTextView extends TextView {
    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHTMLText(String html) {
        // Null shows empty text instead of being parsed.
        setText(html == null ? "" : Html.fromHtml(html));
        // Without this movement method, link spans would not respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
