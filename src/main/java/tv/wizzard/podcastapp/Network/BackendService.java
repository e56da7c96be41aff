/*
 * Handles refresh intents one at a time on the IntentService worker thread. It first broadcasts
 * any change in connectivity, then collects the shows to refresh: the single requested id, or the
 * app's own show followed by the installed shows, after refreshing the application record and
 * categories when online. Each show is read from backend JSON (positive ids) or its RSS feed (ids
 * below -1). Its episodes are compared with the stored ones through signature strings, and only
 * new or changed rows are written before the show record is saved.
 */
package tv.wizzard.podcastapp.Network;

import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.DB;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Refreshes from the backend on tv.wizzard.podcastapp.refresh: the application record, the
 * categories and the installed shows, or only the show tv.wizzard.podcastapp.destId (a custom
 * show, destId below -1, from its RSS feed). DB_UPDATE_COMPLETE goes out for every show, after a
 * failure too (its item count is then -1).
 */
public class BackendService extends IntentService {
    /**
     * Set anew for each handled intent and used by the helper methods for every broadcast.
     */
    private LibsynBroadcast mBroadcast;

    public BackendService() {
        super("BackendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("tv.wizzard.podcastapp.refresh", false)) return;
        mBroadcast = new LibsynBroadcast(this);
        boolean online = Utils.isNetworkAvailable(this);
        // DEVICE_OFFLINE goes out once until the network is back, which sends DEVICE_ONLINE.
        if (online == Utils.readBooleanPreference("libsyn_offline_sent")) {
            // The preference holds whether DEVICE_OFFLINE was the last state sent: offline with it
            // false sends DEVICE_OFFLINE and stores true, online with it true sends DEVICE_ONLINE
            // and stores false, and the other two cases send nothing.
            Utils.saveBooleanPreference(!online, "libsyn_offline_sent");
            mBroadcast.sendBroadcast(online ? "tv.wizzard.podcastapp.DEVICE_ONLINE" : "tv.wizzard.podcastapp.DEVICE_OFFLINE");
        }
        MobileBackend backend = new MobileBackend();
        List<Long> destIds = new ArrayList<>();
        if (intent.hasExtra("tv.wizzard.podcastapp.destId")) {
            // A single-show request skips the application and category refresh and refreshes the
            // show even when it is not installed.
            destIds.add(intent.getLongExtra("tv.wizzard.podcastapp.destId", 0));
        } else {
            if (online) refreshApplication(backend);
            String appDestId = getString(R.string.app_dest_id);
            // The app's own show comes first, then installed shows in install order; contains()
            // keeps a show from being refreshed twice.
            if (!Utils.empty(appDestId)) destIds.add(Long.parseLong(appDestId));
            ShowDatabase.ShowCursor c = ShowManager.get().queryMyShows("");
            while (c.moveToNext()) {
                if (!destIds.contains(c.getShow().getDestId())) destIds.add(c.getShow().getDestId());
            }
            c.close();
        }
        for (long destId : destIds) {
            Show show = ShowManager.get().getShow(destId);
            if (show == null) {
                show = new Show();
                show.setDestId(destId);
            }
            // Offline, refreshShow is not called at all; offline or on a failed read, the stored
            // record (or the bare new one) is written with item count -1.
            if (!online || !refreshShow(backend, show)) {
                show.setItemCount(-1);
                ShowManager.get().updateShow(show);
            }
            Bundle extras = new Bundle();
            extras.putLong("destId", destId);
            // Sent for every id in the list, whether the refresh worked or not.
            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE", extras);
        }
    }

    private void refreshApplication(MobileBackend backend) {
        Object app = backend.getJson("app");
        // Each part is saved only when the reply has the expected JSON type, so a failed request
        // leaves the stored application or categories as they were.
        if (app instanceof JSONObject) {
            JSONObject j = (JSONObject) app;
            Application a = new Application();
            a.setBgUrl(j.optString("bgUrl"));
            a.setTitleImageUrl(j.optString("titleImageUrl"));
            a.setHasAlerts(j.optBoolean("alerts"));
            a.setLoginTimeout(j.optLong("loginTimeout"));
            ApplicationManager.get().saveApplication(a);
        }
        Object categories = backend.getJson("categories");
        if (categories instanceof JSONArray) {
            JSONArray a = (JSONArray) categories;
            List<Category> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(new Category(a.optJSONObject(i).optLong("catId"), a.optJSONObject(i).optString("name")));
            }
            // The whole category list is replaced, and DB_CATEGORIES_COMPLETE goes out only after
            // a category array was read.
            CategoryManager.get().replaceCategories(list);
            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        }
    }

    /** Stores the show and its episodes; false when they could not be read. */
    private boolean refreshShow(MobileBackend backend, Show show) {
        long destId = show.getDestId();
        Show fresh;
        List<Item> items = new ArrayList<>();
        try {
            // Ids 0 and -1 are neither backend nor custom shows and fail at once.
            if (destId > 0) {
                // A null or non-object reply, or a missing items array, throws here and is caught
                // below as a failure.
                JSONObject j = (JSONObject) backend.getJson("show?destId=" + destId);
                fresh = MobileBackend.toShow(j);
                JSONArray a = j.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    items.add(toItem(a.getJSONObject(i), destId));
                }
            } else if (destId < -1) {
                fresh = new Show();
                fresh.setDestId(destId);
                if (!readFeed(show.getFeedUrl(), fresh, items)) return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Episodes are only marked New after the show's first load: one with no stored episodes.
        boolean firstLoad = DatabaseUtils.queryNumEntries(DB.get().getReadableDatabase(), "items", "dest_id=?", new String[]{"" + destId}) == 0;
        boolean added = false;
        boolean changed = false;
        // An unseen id is inserted, an unchanged signature is skipped without a write, and any
        // other stored item is rewritten with the fresh one.
        for (Item item : items) {
            Item old = ItemManager.get().getItem(item.getItemId());
            if (old == null) {
                item.setIsNew(!firstLoad);
                added = true;
            } else if (signature(old).equals(signature(item))) {
                continue;
            } else {
                changed = true;
            }
            ItemManager.get().updateItem(item);
        }
        fresh.setItemCount(items.size());
        // A new or changed show record (title, description, count) is an update too.
        changed |= !signature(show).equals(signature(fresh));
        ShowManager.get().updateShow(fresh);
        // DB_NEW_ADDED goes out when any episode was inserted, DB_SHOW_UPDATED when any episode or
        // the show record differs.
        if (added) mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
        if (added || changed) {
            Bundle extras = new Bundle();
            extras.putLong("destId", destId);
            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", extras);
        }
        return true;
    }

    /**
     * Only these fields decide whether a stored episode changed, so a difference in commentUrl,
     * bonus fields, pdf or wallpaper alone is not written.
     */
    private static String signature(Item i) {
        return i.getTitle() + '\n' + i.getFileClass() + '\n' + i.getMediaUrl() + '\n' + i.getThumb() + '\n' + i.getDuration()
                + '\n' + i.getReleased() + '\n' + i.getBodyDirty() + '\n' + i.isPremium() + '\n' + i.getLink();
    }

    private static String signature(Show s) {
        // Since the count is part of it, a different number of episodes marks the show changed.
        return s.getTitle() + '\n' + s.getDescription() + '\n' + s.getItemCount();
    }

    private static Item toItem(JSONObject j, long destId) {
        // Missing keys fall back to the opt defaults of 0, empty string and false; a missing
        // released gives the Date at epoch 0.
        Item i = new Item();
        i.setItemId(j.optLong("itemId"));
        i.setDestId(destId);
        i.setTitle(j.optString("title"));
        i.setFileClass(j.optString("fileClass"));
        i.setMediaUrl(j.optString("mediaUrl"));
        i.setThumb(j.optString("thumb"));
        i.setDuration(j.optInt("duration"));
        i.setReleased(new Date(j.optLong("released")));
        i.setBodyDirty(j.optString("bodyDirty"));
        i.setCommentUrl(j.optString("commentUrl"));
        i.setLink(j.optString("link"));
        i.setPremium(j.optBoolean("premium"));
        i.setBonusUrl(j.optString("bonusUrl"));
        i.setBonusTitle(j.optString("bonusTitle"));
        i.setBonusFileClass(j.optString("bonusFileClass"));
        i.setPdf(j.optString("pdf"));
        i.setWallpaper(j.optString("wallpaper"));
        return i;
    }

    /**
     * Reads an RSS feed into the show (title, description, image) and its items (enclosure as
     * media, text items without one). Item ids are negative, derived from the guid.
     */
    private static boolean readFeed(String url, Show show, List<Item> items) throws Exception {
        String body = MobileBackend.fetch(url, null);
        // A failed download reports failure; a parse error throws and refreshShow catches it.
        if (body == null) return false;
        XmlPullParser p = Xml.newPullParser();
        // Prefixed names ("itunes:duration") are matched as written.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new StringReader(body));
        boolean channel = false;
        Item item = null;
        String guid = "";
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            String name = p.getName();
            if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                // The id is the top 64 bits of a name-based UUID over show id, guid, media URL and
                // title, with the sign bit set, so feed ids are negative and the same entry gets
                // the same id on each read.
                item.setItemId(UUID.nameUUIDFromBytes((show.getDestId() + guid + item.getMediaUrl() + item.getTitle()).getBytes("UTF-8"))
                        .getMostSignificantBits() | Long.MIN_VALUE);
                items.add(item);
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (name.equals("channel")) {
                // Only whether a channel element was seen decides the return value, so a body that
                // is not RSS yields false.
                channel = true;
            } else if (name.equals("item")) {
                item = new Item();
                item.setDestId(show.getDestId());
                item.setFileClass("text");
                guid = "";
            } else if (name.equals("enclosure") && item != null) {
                String type = p.getAttributeValue(null, "type");
                item.setMediaUrl(p.getAttributeValue(null, "url"));
                // A missing type or one starting with audio gives audio; video/mp4 gives video,
                // application/pdf gives pdf and any other type gives text.
                item.setFileClass(type == null || type.startsWith("audio") ? "audio" : type.startsWith("video") ? "video" : type.endsWith("pdf") ? "pdf" : "text");
            } else if (name.equals("itunes:image")) {
                // Inside an item it is the episode thumbnail; outside, it sets the show image and
                // overrides any earlier one.
                if (item != null) item.setThumb(p.getAttributeValue(null, "href"));
                else show.setUrl(p.getAttributeValue(null, "href"));
            } else if (item == null) {
                // Outside items the first title wins, the last description wins, and a url element
                // sets the image only when none is set yet.
                if (name.equals("title") && Utils.empty(show.getTitle())) show.setTitle(p.nextText().trim());
                else if (name.equals("description")) show.setDescription(p.nextText().trim());
                else if (name.equals("url") && Utils.empty(show.getUrl())) show.setUrl(p.nextText().trim());
            } else if (name.equals("title")) {
                item.setTitle(p.nextText().trim());
            } else if (name.equals("guid")) {
                guid = p.nextText().trim();
            } else if (name.equals("link")) {
                item.setLink(p.nextText().trim());
            } else if (name.equals("description") || name.equals("content:encoded")) {
                String html = p.nextText().trim();
                // content:encoded always wins; description is kept only while the body is still
                // empty, whichever comes first.
                if (name.equals("content:encoded") || Utils.empty(item.getBodyDirty())) item.setBodyDirty(html);
            } else if (name.equals("pubDate")) {
                // This parse overload returns null instead of throwing when the date does not
                // match the pattern.
                item.setReleased(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(p.nextText().trim(), new ParsePosition(0)));
            } else if (name.equals("itunes:duration")) {
                int seconds = 0;
                try {
                    for (String part : p.nextText().trim().split(":")) {
                        // Each part multiplies the total so far by 60: 1:02:03 gives 3723 and
                        // 45:10 gives 2710; a non-numeric part stops the sum at what was added
                        // before it.
                        seconds = seconds * 60 + Integer.parseInt(part.trim());
                    }
                } catch (NumberFormatException ignore) {
                }
                item.setDuration(seconds);
            }
        }
        return channel;
    }
}
