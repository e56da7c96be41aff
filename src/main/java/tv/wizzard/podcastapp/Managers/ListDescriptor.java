/*
 * Episode list descriptor carrying the drawer position, search text, file class scope and, for
 * playlist lists, the playlist filter flags. It parcels these after the base fields in a fixed
 * order that the private Parcel constructor reads back, and counts a list as filtered when search
 * or scope narrows it. requestItemRemove chooses how an episode leaves the list from the type and
 * flags, then persists the change and broadcasts DB_ITEM_UPDATED.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * An episode list: type 0 episodes of destId, 1 favorites, 2 downloads (destId 0: all shows),
 * 1000 + id the episodes passing playlist id's filters (kept here).
 */
public class ListDescriptor extends LibsynListDescriptor {
    /**
     * -1 unless set, as MainMenuManager does for lists opened from the drawer.
     */
    int mDrawerSelectedIdx = -1;
    String mScope = "All";
    String mSearchText = "";
    /**
     * The flags below are the playlist filters; queryItems reads them only for types 1000 and up.
     */
    boolean mIsStar;
    boolean mIsDownload;
    /**
     * True includes played episodes; false adds played=0 to the query.
     */
    boolean mIsPlayed;
    boolean mIncludeVideo;
    boolean mIncludeAudio;
    boolean mIncludePremium;
    long mIncludeNewerThan;

    public ListDescriptor(int type, long destId) {
        super(type, destId);
    }

    private ListDescriptor(Parcel in) {
        super(in);
        mDrawerSelectedIdx = in.readInt();
        mScope = in.readString();
        mSearchText = in.readString();
        // The array length must match the six written by writeToParcel and the flags must be in
        // the same order in both places; adding a flag means changing both methods.
        boolean[] b = new boolean[6];
        in.readBooleanArray(b);
        mIsStar = b[0];
        mIsDownload = b[1];
        mIsPlayed = b[2];
        mIncludeVideo = b[3];
        mIncludeAudio = b[4];
        mIncludePremium = b[5];
        mIncludeNewerThan = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mDrawerSelectedIdx);
        out.writeString(mScope);
        out.writeString(mSearchText);
        out.writeBooleanArray(new boolean[]{mIsStar, mIsDownload, mIsPlayed, mIncludeVideo, mIncludeAudio, mIncludePremium});
        out.writeLong(mIncludeNewerThan);
    }

    public static final Parcelable.Creator<ListDescriptor> CREATOR = new Parcelable.Creator<ListDescriptor>() {
        public ListDescriptor createFromParcel(Parcel in) { return new ListDescriptor(in); }
        public ListDescriptor[] newArray(int size) { return new ListDescriptor[size]; }
    };

    public int getDrawerSelectedIdx() { return mDrawerSelectedIdx; }
    public void setDrawerSelectedIdx(int idx) { mDrawerSelectedIdx = idx; }
    /** The file class shown, "All" for every one. */
    public void setScope(String scope) { mScope = scope; }
    public String getScopeText() { return mScope; }
    public void setSearchText(String text) { mSearchText = text; }
    public String getSearchText() { return mSearchText; }
    public void setIsStar(boolean starredOnly) { mIsStar = starredOnly; }
    public void setIsDownload(boolean downloadedOnly) { mIsDownload = downloadedOnly; }
    public void setIsPlayed(boolean includePlayed) { mIsPlayed = includePlayed; }
    public void setIncludeVideo(boolean include) { mIncludeVideo = include; }
    public void setIncludeAudio(boolean include) { mIncludeAudio = include; }
    public void setIncludePremium(boolean include) { mIncludePremium = include; }
    /** Epoch millis; 0 for no limit. */
    public void setIncludeNewerThan(long millis) { mIncludeNewerThan = millis; }

    @Override
    public boolean isFiltered() {
        // Scope compares case-insensitively, so "all" or "ALL" also counts as unfiltered, the same
        // test queryItems applies.
        return mSearchText.length() > 0 || !mScope.equalsIgnoreCase("All");
    }

    /**
     * Asks, then takes the episode out of this list: unfavourites it (favorites, starred
     * playlists), deletes its download (downloads, downloaded playlists), or else marks it played.
     */
    public void requestItemRemove(Context context, final Item item) {
        // Star wins when a playlist sets both flags: with mIsStar and mIsDownload both true, the
        // item is unfavourited and its download kept.
        final boolean star = mType == 1 || (mType >= 1000 && mIsStar);
        final boolean download = !star && (mType == 2 || (mType >= 1000 && mIsDownload));
        new AlertDialog.Builder(context)
                .setTitle("Remove")
                .setMessage("Remove \"" + item.getTitle() + "\" from " + (star ? "Favorites" : download ? "Downloads" : "this list") + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (star) {
                            FavoritesManager.get().toggleFavorites(false, item);
                            return;
                        }
                        if (download) {
                            // It sends DB_ITEM_UPDATED itself.
                            DownloadsManager.get().deleteDownload(item);
                            return;
                        }
                        // For show lists and other playlists the item is marked played; a playlist
                        // then drops it only when it excludes played episodes, and a show list
                        // still shows it.
                        item.setPlayed(true);
                        ItemManager.get().updateItem(item);
                        // Broadcast with the itemId, as the other two branches do through their
                        // managers.
                        Bundle b = new Bundle();
                        b.putLong("itemId", item.getItemId());
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", b);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
