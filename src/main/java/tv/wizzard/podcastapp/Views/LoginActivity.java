package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Hosts LoginFragment for the show in the DEST_ID extra (a String; 0 when absent or not a number).
 * The LoginActivityRunning preference is set while it runs. The login's SYSTEM_MESSAGEs show here.
 */
public class LoginActivity extends LibsynActionBarActivity {
    public static final String DEST_ID = "tv.wizzard.podcastapp.dest_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, onDestroy clears the flag and onCreate sets it again.
        Utils.saveBooleanPreference(true, "LoginActivityRunning");

        // Only the first creation adds the fragment; after recreation the restored one stays.
        if (savedInstanceState == null) {
            long destId = 0;
            try {
                // parseLong throws NumberFormatException on null too, so a missing extra also
                // leaves 0.
                destId = Long.parseLong(getIntent().getStringExtra(DEST_ID));
            } catch (NumberFormatException e) {
                // absent or not a number
            }
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFragment.newInstance(destId))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.saveBooleanPreference(false, "LoginActivityRunning");
    }
}
