/*
 * Hosts the show's bonus screen as a single fragment. It reads the dest id extra, sets the title,
 * and picks the fragment from the show's bonus file class.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Fragment;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Views.AudioBonusFragment;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;
import tv.wizzard.podcastapp.Views.VideoBonusFragment;

/** The show-wide bonus, played by the audio or video bonus screen by its media type. */
public class ShowExtrasActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        long destId = getIntent().getLongExtra(ShowContactActivity.EXTRA_DEST_ID, 0);
        Show show = ShowManager.get().getShow(destId);
        setTitle(show.getTitle());
        // Only the exact string "video" picks the video screen. "audio", an empty class or any
        // other value falls through to the audio screen.
        if ("video".equals(show.getBonusFileClass())) {
            return VideoBonusFragment.newInstance(destId);
        }
        return AudioBonusFragment.newInstance(destId);
    }
}
