package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Shares an episode's title and link (the show's share link when the episode has none) through
 * the intent a subclass builds, or the share sheet when no app takes it. With setUseBitly(true)
 * the link is shortened first (the full link goes out if that fails).
 */
public abstract class LibsynShareManager {
    private Item mItem;
    private Show mShow;
    protected boolean mUseHtml = true;
    private boolean mUseBitly;
    private Activity mActivity;

    public void setItem(Item item) { mItem = item; }
    public void setContactElem(Show show) { mShow = show; }
    public void setUseHtml(boolean useHtml) { mUseHtml = useHtml; }
    public void setUseBitly(boolean useBitly) { mUseBitly = useBitly; }

    /** The intent sending title and link, e.g. to the matching app. */
    protected abstract Intent buildIntent(String title, String link);

    public void sendIntent(Activity activity, final String label) {
        // The episode's title, else the show's, else "".
        final String title = mItem != null ? mItem.getTitle() : mShow != null ? mShow.getTitle() : "";
        final String link = mItem != null && !Utils.empty(mItem.getLink()) ? mItem.getLink() : mShow != null ? mShow.getShareUrl() : "";
        // Kept for send(); activityStopping clears it to drop a pending share.
        mActivity = activity;
        // An empty link is never sent for shortening.
        if (!mUseBitly || Utils.empty(link)) {
            send(label, title, link);
            return;
        }
        // Bound to the main looper so send() starts the activity on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String shortLink = null;
                try {
                    // A missing "url" field gives "", which falls back to the full link.
                    shortLink = new JSONObject(MobileBackend.fetch(LibsynApp.getContext().getString(R.string.shortener_base_url)
                            + "?url=" + MobileBackend.encode(link), null)).optString("url");
                } catch (Exception ignore) {
                }
                final String sent = Utils.empty(shortLink) ? link : shortLink;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(label, title, sent);
                    }
                });
            }
        }).start();
    }

    /** Drops the activity and episode; a share still waiting for its short link is not sent. */
    public void activityStopping() {
        mActivity = null;
        mItem = null;
        mShow = null;
    }

    private void send(String label, String title, String link) {
        // Null after activityStopping: the share is dropped.
        if (mActivity == null) return;
        Intent intent = buildIntent(title, link);
        // No app takes the built intent, so a plain-text chooser is shown with title and link.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, title + " " + link), label);
        }
        mActivity.startActivity(intent);
    }
}
