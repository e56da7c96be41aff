/*
 * Keeps one ongoing playback notification for MediaPlayerService, posted under a fixed id on a
 * low-importance channel. updatePlaybackNotification has the subclass build the notification and
 * stores it. showNotification then puts the service in the foreground with it and marks it shown,
 * and from then on each rebuild and each artwork reload is reposted under the same id. loadBitmap
 * fetches artwork on a worker thread and gives the bitmap to the subclass on the main thread.
 * removeNotification leaves the foreground and clears the shown flag, so later rebuilds are only
 * stored until the next showNotification.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;

/**
 * Keeps the playback notification of MediaPlayerService: subclasses build it and handle its
 * actions; this class posts it, puts the service in the foreground and loads the artwork.
 */
public abstract class PlayerNotificationHelper {
    /**
     * startForeground, notify and cancel all use this one id, so each post replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    protected MediaPlayerService mService;
    protected PlayerNotificationCallbacks mCallback;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * True between showNotification and removeNotification; post does nothing while it is false.
     */
    private boolean mShown;
    /**
     * Url of the latest loadBitmap call; a load that finishes for any other url is ignored.
     */
    private String mBitmapUrl;
    /**
     * Bound to the main looper, so bitmap results from the worker thread reach mNotification and
     * the subclass on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface PlayerNotificationCallbacks {
        void stop();
        void play();
        void skipToNext();
        void skipToPrevious();
        void seekTo(long pos);
    }

    protected PlayerNotificationHelper(MediaPlayerService service, PlayerNotificationCallbacks callback) {
        mService = service;
        mCallback = callback;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions notifications carry no channel and
        // withChannel returns them as built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    protected abstract Notification buildNotification(PendingIntent contentIntent, String action, long itemId, String title, String text, String imageUrl, boolean addSnooze);

    protected abstract void notificationCancelled();

    protected abstract void notificationShown();

    protected abstract void handleAction(String action);

    protected abstract Notification updateNotificationBitmap(Bitmap bitmap);

    /** Rebuilds the notification for the item (may be null); a tap goes back to its episode. */
    public void updatePlaybackNotification(String action, PlaybackItem item, boolean addSnooze) {
        // FLAG_UPDATE_CURRENT lets the new intent replace the extras of a pending intent with
        // request code 0 that is still held by an earlier notification; recent Android versions
        // require FLAG_IMMUTABLE or FLAG_MUTABLE to be set.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi;
        if (item != null) {
            // The tap opens a task stack built from the item's list descriptor and associated item
            // id, and that id also goes to the subclass.
            pi = RestoreViewManager.get().buildBackStackFromList(item.getListDescriptor(), item.getAssociatedItemId()).getPendingIntent(0, flags);
            mNotification = buildNotification(pi, action, item.getAssociatedItemId(), item.getShowTitle(), item.getText(), item.getImageUrl(), addSnooze);
        } else {
            // With no item, a tap opens the catalog's main activity, and the subclass gets item id
            // 0 and null title, text and image.
            pi = PendingIntent.getActivity(mService, 0, new Intent(mService, CatalogMainActivity.class), flags);
            mNotification = buildNotification(pi, action, 0, null, null, null, addSnooze);
        }
        // Until showNotification has run, this only stores the notification.
        post();
    }

    public void showNotification() {
        if (mNotification != null) {
            // startForeground posts the notification and keeps the service in the foreground in
            // one step; nothing happens if no notification has been built yet.
            mService.startForeground(NOTIFICATION_ID, withChannel(mNotification));
            mShown = true;
            notificationShown();
        }
    }

    public void removeNotification() {
        // cancel also removes a notification that is still posted under the id after the service
        // has left the foreground.
        mService.stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
        mShown = false;
        notificationCancelled();
    }

    /** Loads the artwork off the main thread, then reposts the notification rebuilt with it. */
    protected void loadBitmap(final String url) {
        // Set before the thread starts, so a later call takes over even if this load finishes
        // last.
        mBitmapUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                try {
                    // Picasso's get blocks, so it runs off the main thread; any failure leaves the
                    // bitmap null, and the subclass still receives that null.
                    b = Picasso.with(mService.getApplicationContext()).load(url).get();
                } catch (Exception ignore) {
                }
                final Bitmap bitmap = b;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A load for an older notification is dropped.
                        if (url.equals(mBitmapUrl)) {
                            // A null result from the subclass keeps the current notification and
                            // posts nothing.
                            Notification n = updateNotificationBitmap(bitmap);
                            if (n != null) {
                                mNotification = n;
                                post();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /** Posts only while shown; showNotification posts the first one. */
    private void post() {
        if (mShown) {
            mNotificationManager.notify(NOTIFICATION_ID, withChannel(mNotification));
        }
    }

    /** The subclass builds without a channel, which API 26+ needs to post. */
    private Notification withChannel(Notification n) {
        // recoverBuilder rebuilds a Builder from the notification so the channel can be set; a
        // notification that already has a channel is posted unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && n.getChannelId() == null) {
            n = Notification.Builder.recoverBuilder(mService, n).setChannelId(CHANNEL_ID).build();
        }
        return n;
    }
}
