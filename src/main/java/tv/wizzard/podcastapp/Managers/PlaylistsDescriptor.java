/*
 * Describes the screen listing the playlists as a parcelable list descriptor of type 4, and offers
 * a confirm-then-delete action for one playlist.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import tv.wizzard.podcastapp.DB.Playlist;

/** The list of playlists (type 4). */
public class PlaylistsDescriptor extends LibsynListDescriptor {

    public PlaylistsDescriptor() {
        super(4, 0);
    }

    /**
     * Restores what the superclass wrote; CREATOR uses it so the descriptor can be rebuilt after
     * being passed in Intents and Bundles.
     */
    private PlaylistsDescriptor(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PlaylistsDescriptor> CREATOR = new Parcelable.Creator<PlaylistsDescriptor>() {
        public PlaylistsDescriptor createFromParcel(Parcel in) { return new PlaylistsDescriptor(in); }
        public PlaylistsDescriptor[] newArray(int size) { return new PlaylistsDescriptor[size]; }
    };

    /** Asks, then deletes the playlist. */
    public void requestItemRemove(Context context, final Playlist playlist) {
        new AlertDialog.Builder(context)
                .setTitle("Remove")
                .setMessage("Delete the playlist \"" + playlist.getName() + "\"?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Runs only on Yes; deletePlaylist removes the row and its display order and
                    // broadcasts DB_PLAYLIST_UPDATED.
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistManager.get().deletePlaylist(playlist);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
