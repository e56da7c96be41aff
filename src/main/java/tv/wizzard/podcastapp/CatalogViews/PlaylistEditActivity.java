/*
 * Loads the playlist named by the id extra and fills the name, the filter text and six check boxes
 * from it. It also maps the stored newer-than date to a spinner position. Save checks the name and
 * copies every control back into the playlist, rewriting the cutoff date only if the spinner
 * moved. It then stores the playlist through PlaylistManager, broadcasts the update and closes the
 * screen.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/** Edits a playlist's name and filters; Save stores it and announces DB_PLAYLIST_UPDATED. */
public class PlaylistEditActivity extends LibsynActionBarActivity {
    public static final String EXTRA_PLAYLIST_ID = "tv.wizzard.android.playlist_id";
    /**
     * Milliseconds in a day, used only to bucket the stored cutoff's age into a spinner position.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    // "Newer than" choices after "any": one day, one week, one month back from the save.
    private static final int[] NEWER_THAN_FIELDS = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH};

    private Playlist mPlaylist;
    private EditText mName, mFilter;
    private CheckBox mAudio, mVideo, mPlayed, mPremium, mStarred, mDownloaded;
    private Spinner mNewerThan;
    /**
     * Spinner position chosen at load; save compares the current selection with it to tell whether
     * the user changed the newer-than choice.
     */
    private int mNewerThanPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to 0 when absent; the playlist must be found, since every control
        // below is filled from it.
        mPlaylist = PlaylistManager.get().getPlaylist(getIntent().getLongExtra(EXTRA_PLAYLIST_ID, 0));
        setContentView(R.layout.activity_playlist_edit);
        mName = (EditText) findViewById(R.id.playlist_name);
        mName.setText(mPlaylist.getName());
        mAudio = setupCheck(R.id.playlist_audio, mPlaylist.isIncludeAudio());
        mVideo = setupCheck(R.id.playlist_video, mPlaylist.isIncludeVideo());
        mPlayed = setupCheck(R.id.playlist_played, mPlaylist.isIncludePlayed());
        mPremium = setupCheck(R.id.playlist_premium, mPlaylist.isIncludePremium());
        mStarred = setupCheck(R.id.playlist_starred, mPlaylist.getIncludeStarredOnly());
        mDownloaded = setupCheck(R.id.playlist_downloaded, mPlaylist.getIncludeDownloadedOnly());
        mFilter = (EditText) findViewById(R.id.playlist_filter);
        mFilter.setText(mPlaylist.getFilterTerm());

        // The stored cutoff is a fixed date; the nearest choice is shown, and the date is only
        // replaced when another choice is picked.
        long newerThan = mPlaylist.getIncludeNewerThan().getTime();
        long age = System.currentTimeMillis() - newerThan;
        // A cutoff at or before 0 means any (0); under 2 days old, one day (1); under 14 days, one
        // week (2); otherwise one month (3). For example, a one-week cutoff saved 3 days ago is 10
        // days old and gives position 2.
        mNewerThanPos = newerThan <= 0 ? 0 : age < 2 * DAY ? 1 : age < 14 * DAY ? 2 : 3;
        mNewerThan = (Spinner) findViewById(R.id.playlist_newer_than);
        mNewerThan.setSelection(mNewerThanPos);

        findViewById(R.id.playlist_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Finds the box, sets its starting state and returns it for save to read.
     */
    private CheckBox setupCheck(int id, boolean checked) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(checked);
        return box;
    }

    private void save() {
        String name = mName.getText().toString().trim();
        // A blank or whitespace-only name stops the save with a message; nothing is written and
        // the screen stays open.
        if (name.length() == 0) {
            Toast.makeText(this, R.string.playlist_name_required, Toast.LENGTH_LONG).show();
            return;
        }
        mPlaylist.setName(name);
        mPlaylist.setIncludeAudio(mAudio.isChecked());
        mPlaylist.setIncludeVideo(mVideo.isChecked());
        mPlaylist.setIncludePlayed(mPlayed.isChecked());
        mPlaylist.setIncludePremium(mPremium.isChecked());
        mPlaylist.setIncludeStarredOnly(mStarred.isChecked());
        mPlaylist.setIncludeDownloadedOnly(mDownloaded.isChecked());
        mPlaylist.setFilterTerm(mFilter.getText().toString().trim());
        int pos = mNewerThan.getSelectedItemPosition();
        // An unchanged position keeps the stored date, so a one-week cutoff set earlier is not
        // slid forward to a week before this save.
        if (pos != mNewerThanPos) {
            Calendar c = Calendar.getInstance();
            if (pos == 0) {
                // Epoch 0 is the "any" cutoff, which the load code reads back as position 0.
                c.setTimeInMillis(0);
            } else {
                // Positions 1 to 3 pick day, week or month and go one back from now: position 2 at
                // Monday noon gives the previous Monday noon.
                c.add(NEWER_THAN_FIELDS[pos - 1], -1);
            }
            mPlaylist.setIncludeNewerThan(c.getTime());
        }
        PlaylistManager.get().updatePlaylist(mPlaylist);
        // Sent after the store, so receivers that reload find the new values.
        new LibsynBroadcast(this).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED", null);
        finish();
    }
}
