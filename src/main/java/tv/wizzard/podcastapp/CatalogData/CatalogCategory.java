package tv.wizzard.podcastapp.CatalogData;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The shows of a catalog category (0: all shows), fetched page by page from the backend and
 * stored, or the installed shows. The callback runs on the main thread after each load.
 */
public class CatalogCategory {
    public interface CatalogCategoryCallback {
        void categoriesUpdated();
    }

    private final long mCategoryId;
    private final String mCategoryName;
    private final CatalogCategoryCallback mCallback;
    private final ArrayList<Show> mShows = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** One fetch after another, so the answers arrive in the order they were asked for. */
    private static final ExecutorService sFetcher = Executors.newSingleThreadExecutor();

    public CatalogCategory(long categoryId, String name, CatalogCategoryCallback callback) {
        mCategoryId = categoryId;
        mCategoryName = name;
        mCallback = callback;
    }

    /** Appends the next page of shows matching search (null or "" for all). */
    public void fetchShows(final String search, final int offset, final int count) {
        sFetcher.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Show> shows = new ArrayList<>();
                if (Utils.isNetworkAvailable(LibsynApp.getContext())) {
                    Object result = new MobileBackend().getJson("shows?category=" + mCategoryId + "&search=" + MobileBackend.encode(search)
                            + "&offset=" + offset + "&count=" + count);
                    try {
                        JSONArray a = (JSONArray) result;
                        for (int i = 0; i < a.length(); i++) {
                            // Stored shows keep their install state: only the backend's fields are written.
                            Show show = MobileBackend.toShow(a.getJSONObject(i));
                            ShowManager.get().updateShow(show);
                            shows.add(ShowManager.get().getShow(show.getDestId()));
                        }
                    } catch (Exception ignore) {
                    }
                }
                deliver(shows);
            }
        });
    }

    /** The installed shows whose title contains search. */
    public void getMyShows(String search) {
        ArrayList<Show> shows = new ArrayList<>();
        ShowDatabase.ShowCursor c = ShowManager.get().queryMyShows(search);
        while (c.moveToNext()) {
            shows.add(c.getShow());
        }
        c.close();
        mShows.clear();
        deliver(shows);
    }

    private void deliver(final ArrayList<Show> shows) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mShows.addAll(shows);
                mCallback.categoriesUpdated();
            }
        });
    }

    public Show getShowAtPosition(int position) {
        return mShows.get(position);
    }

    public int getShowCount() {
        return mShows.size();
    }

    public ArrayList<Show> getCategoryShows() {
        return mShows;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public long getCategoryId() {
        return mCategoryId;
    }
}
