package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the intent data, titled by the comment_title extra when given.
 */
public class WebViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the activity keeps its default title.
        String title = getIntent().getStringExtra("comment_title");
        if (title != null) {
            setTitle(title);
        }

        // The WebView is the whole content, so no layout file is used.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client set, links open in this view instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
    }
}
