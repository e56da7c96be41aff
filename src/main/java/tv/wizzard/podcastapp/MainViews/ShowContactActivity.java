/*
 * Shows a show's contact e-mail and web site as buttons, finding the show by the dest id extra
 * through ShowManager. A non-empty link opens an app through an implicit intent, and an empty link
 * hides its button. A toast reports when no app can handle a link.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/** The show's contact links: its e-mail address and web site, each opening its app. */
public class ShowContactActivity extends LibsynActionBarActivity {
    /**
     * The same extra key is read by ShowExtrasActivity and ShowShareActivity.
     */
    public static final String EXTRA_DEST_ID = "tv.wizzard.android.dest_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives dest id 0, and getTitle is then called on the result, so a show
        // must be stored for the id passed.
        Show show = ShowManager.get().getShow(getIntent().getLongExtra(EXTRA_DEST_ID, 0));
        setContentView(R.layout.activity_show_contact);
        setTitle(show.getTitle());
        // The address is prefixed with mailto: and sent with ACTION_SENDTO, so a mail app opens
        // addressed to it.
        setupLink(R.id.contact_email, show.getContactEmail(), Intent.ACTION_SENDTO, "mailto:");
        // The web link is parsed exactly as stored, with no scheme added.
        setupLink(R.id.contact_web, show.getContactWeb(), Intent.ACTION_VIEW, "");
    }

    private void setupLink(int id, final String link, final String action, final String scheme) {
        Button button = (Button) findViewById(id);
        if (Utils.empty(link)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(link);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(action, Uri.parse(scheme + link)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ShowContactActivity.this, "No app can open " + link, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
