/*
 * Robolectric shadows that connect MediaController transport controls to a MediaSession's
 * callback. Each session registers under its token when constructed, in a static map that reset()
 * clears between tests. Each control method finds the controller's session by token and calls that
 * session's matching dispatch method by reflection.
 */
package tv.wizzard.podcastapp;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's media session service as the host provides it: a controller's transport controls
 * reach the callback of its session, as the system routes them (Robolectric sends them nowhere).
 */
@Implements(MediaSession.class)
public class HostMediaSession extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession> sSessions = new HashMap<>();
    @RealObject
    private MediaSession mSession;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        // Registered after the real constructor so that the token exists.
        sSessions.put(mSession.getSessionToken(), mSession);
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sSessions.clear();
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls mControls;

        private void send(String what, ClassParameter<?>... args) {
            // "this$0" is the outer MediaController that this inner TransportControls instance
            // belongs to.
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            // Each dispatch method takes a RemoteUserInfo first, passed as null here, followed by
            // the control's own arguments.
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, null);
            System.arraycopy(args, 0, all, 1, args.length);
            // For example, seekTo(5000) calls dispatchSeekTo(null, 5000L) on the registered
            // session.
            ReflectionHelpers.callInstanceMethod(sSessions.get(controller.getSessionToken()), "dispatch" + what, all);
        }

        @Implementation
        protected void play() {
            send("Play");
        }

        @Implementation
        protected void pause() {
            send("Pause");
        }

        @Implementation
        protected void skipToNext() {
            send("Next");
        }

        @Implementation
        protected void skipToPrevious() {
            send("Previous");
        }

        @Implementation
        protected void seekTo(long pos) {
            send("SeekTo", ClassParameter.from(long.class, pos));
        }
    }
}
