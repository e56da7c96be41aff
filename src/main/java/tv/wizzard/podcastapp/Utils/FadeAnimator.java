/*
 * Tracks the requested state in mShown rather than reading the view's visibility, so calls made
 * during a running animation are judged by the last request and not by what is on screen.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.view.View;

/** Fades a view in (made VISIBLE) or out (then INVISIBLE); repeated calls do nothing. */
public class FadeAnimator {
    private final View mView;
    private final int mDuration;
    private boolean mShown;

    public FadeAnimator(Context context, View view) {
        mView = view;
        mDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // A view that starts visible makes the first fadeIn a no-op.
        mShown = view.getVisibility() == View.VISIBLE;
    }

    public void fadeIn() {
        if (mShown) return;
        mShown = true;
        mView.setAlpha(0f);
        mView.setVisibility(View.VISIBLE);
        mView.animate().alpha(1f).setDuration(mDuration);
    }

    public void fadeOut() {
        if (!mShown) return;
        mShown = false;
        mView.animate().alpha(0f).setDuration(mDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // If fadeIn runs after this fade starts, mShown is true again, and this late end
                // action leaves the view visible.
                if (!mShown) mView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
