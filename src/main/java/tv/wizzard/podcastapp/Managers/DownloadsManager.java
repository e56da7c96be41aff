/*
 * Fetches an item's media over HTTP on a new thread per download, writes it under files/downloads,
 * then records the file path on a freshly read copy of the item. A shared map from item id to
 * percent both reports progress and marks which items are in flight, so a second download call for
 * the same item is ignored until the first ends. Progress and the final outcome are broadcast by
 * item id. A failed download, or one whose item is gone, deletes its file.
 */
package tv.wizzard.podcastapp.Managers;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Downloads episode media into the app's files directory in the background and records the
 * local path on the item. DB_ITEM_UPDATED (itemId) goes out while downloading and at the end.
 */
public class DownloadsManager {
    private static DownloadsManager sDownloadsManager;
    /** Percent done of the running downloads, by item id. */
    private final Map<Long, Integer> mProgress = new ConcurrentHashMap<>();

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized DownloadsManager get() {
        if (sDownloadsManager == null) {
            sDownloadsManager = new DownloadsManager();
        }
        return sDownloadsManager;
    }

    /** -1 when the item is not downloading. */
    public int getProgress(long itemId) {
        Integer progress = mProgress.get(itemId);
        return progress == null ? -1 : progress;
    }

    /** Locked (premium) items, ones without media and ones already downloading are left alone. */
    public void download(Item item) {
        final long itemId = item.getItemId();
        final String url = item.getMediaUrl();
        if (item.locked() || Utils.empty(url) || mProgress.containsKey(itemId)) {
            return;
        }
        // Entered here, before the thread starts, so a repeat call for this item returns at the
        // containsKey check while this download runs.
        mProgress.put(itemId, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = Uri.parse(url).getLastPathSegment();
                File dir = new File(LibsynApp.getContext().getFilesDir(), "downloads");
                // Names the file by item id plus the extension of the URL's last segment: item 42
                // from .../ep12.mp3 gives 42.mp3, and with no dot in the segment the file is just
                // 42.
                File file = new File(dir, itemId + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ""));
                boolean ok = false;
                HttpURLConnection con = null;
                try {
                    dir.mkdirs();
                    con = (HttpURLConnection) new URL(url).openConnection();
                    // getContentLength gives -1 when the server sends no length; then no progress
                    // is reported and the stored percent stays 0 until the end.
                    long total = con.getContentLength();
                    InputStream in = con.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[16384];
                    long done = 0;
                    long lastSent = SystemClock.uptimeMillis();
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // Updates are throttled to one per half second of uptime, so a fast
                        // download does not flood receivers with broadcasts.
                        if (total > 0 && SystemClock.uptimeMillis() - lastSent >= 500) {
                            lastSent = SystemClock.uptimeMillis();
                            // Computed in long so large files do not overflow: 3,000,000 of
                            // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                            mProgress.put(itemId, (int) (done * 100 / total));
                            send(itemId);
                        }
                    }
                    out.close();
                    in.close();
                    // Re-read by id rather than using the caller's Item: if the episode was
                    // removed during the download, fresh is null, ok stays false and the file is
                    // deleted below.
                    Item fresh = ItemManager.get().getItem(itemId);
                    if (fresh != null) {
                        fresh.setDownloaded(file.getPath());
                        ItemManager.get().updateItem(fresh);
                        ok = true;
                    }
                } catch (Exception ignore) {
                } finally {
                    if (con != null) con.disconnect();
                }
                // Any exception or missing item leaves ok false, so no partial file stays on disk.
                if (!ok) file.delete();
                // Runs on every path, so getProgress returns -1 again and the final broadcast lets
                // listeners redraw without a progress value.
                mProgress.remove(itemId);
                send(itemId);
            }
        }).start();
    }

    public void deleteDownload(Item item) {
        // Does nothing when no path is recorded; clearing to "" matches the downloaded<>'' tests
        // that count and list downloads.
        if (!Utils.empty(item.getDownloaded())) {
            new File(item.getDownloaded()).delete();
            item.setDownloaded("");
            ItemManager.get().updateItem(item);
            send(item.getItemId());
        }
    }

    /** Deletes the downloads of the show (of every show for 0). */
    public void deleteAllDownloads(long destId) {
        // Type 2 is the downloads list; queryItems drops the show filter when destId is 0, which
        // is how 0 covers every show.
        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(new ListDescriptor(2, destId));
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            deleteDownload(c.getItem());
        }
        c.close();
    }

    /**
     * Carries the item id so receivers can refresh just that row.
     */
    private void send(long itemId) {
        Bundle extras = new Bundle();
        extras.putLong("itemId", itemId);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", extras);
    }
}
