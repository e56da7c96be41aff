/*
 * Trims the entered e-mail and rejects it with a toast when it does not match Android's address
 * pattern. Otherwise it passes the address and the DEST_ID string to MobileBackend, confirms with
 * a toast and closes.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;

/**
 * Asks the backend to send the registration e-mail for the show in the DEST_ID extra (a String).
 */
public class RegisterActivity extends ActionBarActivity {
    public static final String DEST_ID = "tv.wizzard.podcastapp.dest_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final EditText emailField = (EditText) findViewById(R.id.registerEmail);
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString().trim();
                // An empty string fails the pattern, so a blank field only shows the toast and
                // keeps the screen open.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(RegisterActivity.this, R.string.register_invalid_email, Toast.LENGTH_LONG).show();
                    return;
                }
                // Nothing here checks a result from this call; the confirmation toast follows it
                // directly.
                new MobileBackend().sendRegistration(email, getIntent().getStringExtra(DEST_ID));
                // The register_sent string is formatted with the entered address.
                Toast.makeText(RegisterActivity.this, getString(R.string.register_sent, email), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
