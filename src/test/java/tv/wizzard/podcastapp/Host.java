package tv.wizzard.podcastapp;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.Player.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: Robolectric only records started and bound
 * services, so this routes them to the app's real Service classes; it starts the backend
 * stand-in, gives media a duration, and idles the main looper while background work finishes.
 */
public class Host {
    /**
     * Two minutes; the 10 in start() is the simulated preparation delay in milliseconds.
     */
    public static final int MEDIA_DURATION_MS = 120000;
    /**
     * The one player instance: binding and start commands both reach it, so playback state lives
     * in one place.
     */
    public static MediaPlayerService sPlayer;

    public static void start() {
        backend.BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource ds) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 10));
        // Created once per start(), and its binder is what bindService hands out.
        sPlayer = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), sPlayer.onBind(null));
    }

    /** Runs the services started so far, and the main looper's due tasks. */
    public static void step() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Reads the queue until it is empty, so services started while this loop runs are run too.
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (cls == MediaPlayerService.class) {
                    sPlayer.onStartCommand(intent, 0, 1);
                } else {
                    // Every other service is a fresh instance per intent, created and started with
                    // startId 1.
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs only tasks already due; delayed ones wait for pass().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, letting time pass; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Steps before the first check, so work already started counts.
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last step still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            pass(20);
        }
    }

    /** Steps for the given time, for background work with no visible end. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Steps at least once, even for 0 ms, and once more after the last pass.
        do {
            step();
            pass(20);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Lets the time pass for background threads and for the main looper's delayed tasks. */
    private static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The main clock moves as far as the real sleep, so delayed tasks keep pace with
        // background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
