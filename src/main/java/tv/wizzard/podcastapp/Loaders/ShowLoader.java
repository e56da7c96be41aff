/*
 * Loads one show by dest id through ShowManager on a background thread and caches the result, so a
 * restart delivers the cached show instead of querying again.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/** Loads one show off the main thread; delivers null when it is not stored. */
public class ShowLoader extends AsyncTaskLoader<Show> {
    private final long mDestId;
    private Show mShow;

    public ShowLoader(Context context, long destId) {
        super(context);
        mDestId = destId;
    }

    @Override
    protected void onStartLoading() {
        // A cached null (no stored show) does not count as a result, so every start loads again.
        if (mShow != null) deliverResult(mShow);
        else forceLoad();
    }

    @Override
    public Show loadInBackground() {
        return ShowManager.get().getShow(mDestId);
    }

    @Override
    public void deliverResult(Show show) {
        mShow = show;
        // Cached even while stopped, so the next onStartLoading can deliver it.
        if (isStarted()) super.deliverResult(show);
    }
}
