package tv.wizzard.podcastapp;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's player as the host provides it: Robolectric's simulated MediaPlayer, plus the
 * playback parameters (speed) that it leaves null.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    /**
     * Starts as default parameters, so get never returns null before a set.
     */
    private PlaybackParams mParams = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return mParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Kept as given; a null set makes get return null.
        mParams = params;
    }
}
