/*
 * Opens the system share chooser with the show's title as the subject and the title plus the share
 * URL as the text. It then finishes at once, so the activity never shows a screen of its own.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/** Shares the show's link through the system share sheet, then closes. */
public class ShowShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Show show = ShowManager.get().getShow(getIntent().getLongExtra(ShowContactActivity.EXTRA_DEST_ID, 0));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, show.getTitle());
        // Title and URL are joined by one space. An empty share URL leaves just the title followed
        // by a space.
        send.putExtra(Intent.EXTRA_TEXT, show.getTitle() + " " + show.getShareUrl());
        startActivity(Intent.createChooser(send, "Share " + show.getTitle()));
        finish();
    }
}
