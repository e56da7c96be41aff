package tv.wizzard.podcastapp.Utils;

import android.os.Handler;
import android.os.Looper;

/** Calls back on the main looper every period until stopUpdates. */
public class PeriodicHandler {
    public interface PeriodicCallbacks {
        void onPeriodicUpdate();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PeriodicCallbacks mCallbacks;
    /**
     * Read at each tick, so the period set by the latest startUpdates applies to the next
     * reschedule.
     */
    private int mPeriod;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued first, so a callback that stops the updates removes it.
            mHandler.postDelayed(this, mPeriod);
            mCallbacks.onPeriodicUpdate();
        }
    };

    public PeriodicHandler(PeriodicCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void startUpdates(int periodMs) {
        // Removes any pending tick, so a restart never runs two chains at once.
        stopUpdates();
        mPeriod = periodMs;
        // The first callback comes one period after start, not immediately.
        mHandler.postDelayed(mTick, periodMs);
    }

    public void stopUpdates() {
        mHandler.removeCallbacks(mTick);
    }
}
