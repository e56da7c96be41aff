/*
 * Holds one show's fields. Each setter stores its value through nn and passes its column name to
 * ch. getFileClasses queries the items table for the media types of the show's stored episodes.
 * installShow and uninstallShow move the show into or out of My Shows: they set the install
 * position, save through ShowManager, change the SNS alert subscription and broadcast
 * DB_SHOW_UPDATED with the dest id. Only installing starts a BackendService refresh.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/** A show (podcast). Installed shows (My Shows) have an install position >= 0. */
public class Show extends BaseDBElem {
    /**
     * Key of the shows row (ShowDatabase saves with dest_id as the key column), and the id used
     * for the items query, the refresh intent and the update broadcast.
     */
    long mDestId;
    long mShowId;
    /**
     * String fields start empty, and hasContact, hasExtras and hasShare call length() on them
     * directly.
     */
    String mTitle = "";
    String mUrl = "";
    String mBgUrl = "";
    String mBonusUrl = "";
    String mBonusFileClass = "";
    String mDescription = "";
    int mItemCount;
    /**
     * -1 means not installed. installShow sets a position from ShowManager, and uninstallShow puts
     * -1 back.
     */
    int mInstallPosition = -1;
    boolean mHasAlerts;
    String mContactEmail = "";
    String mContactWeb = "";
    String mShareUrl = "";
    String mArchivesState = "";
    boolean mIsAuthorized;
    String mSNSSubscriptionArn = "";
    String mFeedUrl = "";

    /**
     * For a show, the Libsyn id is its dest id.
     */
    @Override
    public long getLibsynId() { return mDestId; }

    public long getDestId() { return mDestId; }
    public void setDestId(long destId) { mDestId = destId; ch("dest_id"); }
    public long getShowId() { return mShowId; }
    public void setShowId(long showId) { mShowId = showId; ch("show_id"); }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = nn(title); ch("title"); }
    /** The show's image URL. */
    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = nn(url); ch("url"); }
    public String getBgUrl() { return mBgUrl; }
    public void setBgUrl(String bgUrl) { mBgUrl = nn(bgUrl); ch("bg_url"); }
    public String getBonusUrl() { return mBonusUrl; }
    public void setBonusUrl(String bonusUrl) { mBonusUrl = nn(bonusUrl); ch("bonus_url"); }
    /** "audio" or "video". */
    public String getBonusFileClass() { return mBonusFileClass; }
    public void setBonusFileClass(String fileClass) { mBonusFileClass = nn(fileClass); ch("bonus_file_class"); }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = nn(description); ch("description"); }
    /** Negative after a failed load. */
    public int getItemCount() { return mItemCount; }
    public void setItemCount(int itemCount) { mItemCount = itemCount; ch("item_count"); }
    public int getInstallPosition() { return mInstallPosition; }
    public void setInstallPosition(int position) { mInstallPosition = position; ch("install_position"); }
    public boolean hasAlerts() { return mHasAlerts; }
    public void setHasAlerts(boolean hasAlerts) { mHasAlerts = hasAlerts; ch("has_alerts"); }
    public String getContactEmail() { return mContactEmail; }
    public void setContactEmail(String email) { mContactEmail = nn(email); ch("contact_email"); }
    public String getContactWeb() { return mContactWeb; }
    public void setContactWeb(String web) { mContactWeb = nn(web); ch("contact_web"); }
    /**
     * True when either contact value is non-empty. ShowContactActivity hides the button of an
     * empty one.
     */
    public boolean hasContact() { return mContactEmail.length() > 0 || mContactWeb.length() > 0; }
    /**
     * Only a non-empty bonus URL counts as extras. ShowExtrasActivity picks its screen from the
     * bonus file class.
     */
    public boolean hasExtras() { return mBonusUrl.length() > 0; }
    public String getShareUrl() { return mShareUrl; }
    public void setShareUrl(String shareUrl) { mShareUrl = nn(shareUrl); ch("share_url"); }
    public boolean hasShare() { return mShareUrl.length() > 0; }
    public String getArchivesState() { return mArchivesState; }
    public void setArchivesState(String state) { mArchivesState = nn(state); ch("archives_state"); }
    public boolean isAuthorized() { return mIsAuthorized; }
    public void setIsAuthorized(boolean authorized) { mIsAuthorized = authorized; ch("is_authorized"); }
    public String getSNSSubscriptionArn() { return mSNSSubscriptionArn; }
    public void setSNSSubscriptionArn(String arn) { mSNSSubscriptionArn = nn(arn); ch("sns_arn"); }
    /** The RSS feed of a custom show (destId below -1). */
    public String getFeedUrl() { return mFeedUrl; }
    public void setFeedUrl(String feedUrl) { mFeedUrl = nn(feedUrl); ch("feed_url"); }

    /** The file classes of the show's stored episodes. */
    public List<String> getFileClasses() {
        // Each call runs a fresh query against the items table, not the show row.
        List<String> list = new ArrayList<>();
        // Empty classes are excluded, and DISTINCT with ORDER BY lists each class once, sorted.
        // For example, episodes of "video", "audio" and "audio" give [audio, video].
        Cursor c = DB.get().getReadableDatabase().rawQuery("SELECT DISTINCT file_class FROM items"
                + " WHERE dest_id=? AND file_class<>'' ORDER BY file_class", new String[]{"" + mDestId});
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /**
     * Two or more distinct classes make this true. One class, or no stored episodes, makes it
     * false. Each call queries the database.
     */
    public boolean hasMultipleMediaTypes() { return getFileClasses().size() > 1; }

    /** Adds the show to My Shows, subscribes it to alerts and starts its refresh. */
    public void installShow(Context context) {
        // The position is set before updateShow, so the saved row already carries it.
        setInstallPosition(ShowManager.get().nextInstallPosition());
        ShowManager.get().updateShow(this);
        SNSManager.get().subscribeToShow(this);
        // The refresh flag and the dest id extras name the show that BackendService refreshes.
        context.startService(new Intent(context, BackendService.class)
                .putExtra("tv.wizzard.podcastapp.refresh", true)
                .putExtra("tv.wizzard.podcastapp.destId", mDestId));
        // The broadcast comes last, after the save, the subscription and the refresh request.
        sendUpdated(context);
    }

    public void uninstallShow(Context context) {
        // Uninstalling saves and unsubscribes, but starts no refresh.
        setInstallPosition(-1);
        ShowManager.get().updateShow(this);
        SNSManager.get().unsubscribeFromShow(this);
        sendUpdated(context);
    }

    /**
     * Receivers of DB_SHOW_UPDATED get the show's dest id under "destId".
     */
    private void sendUpdated(Context context) {
        Bundle b = new Bundle();
        b.putLong("destId", mDestId);
        new LibsynBroadcast(context).sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", b);
    }
}
