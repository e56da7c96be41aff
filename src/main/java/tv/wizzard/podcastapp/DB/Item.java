/*
 * Holds one episode row, and each setter records its column through ch so that ItemDatabase.save
 * updates only those columns of an existing row. ItemDatabase fills the fields directly when
 * reading, which marks nothing changed. String setters turn null into "", so the string fields
 * hold no null. The getters derive the playback URIs, the display date, and a premium lock that
 * depends on the show's authorization.
 */
package tv.wizzard.podcastapp.DB;

import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import tv.wizzard.podcastapp.Managers.ShowManager;

/** An episode. Its id is the libsyn id. */
public class Item extends BaseDBElem {
    /**
     * Package-visible so ItemDatabase can read and fill the fields without the setters marking
     * columns.
     */
    long mItemId;
    long mDestId;
    /**
     * String fields start as "", matching what DB.Rows.s returns for a NULL column.
     */
    String mTitle = "";
    String mFileClass = "";
    String mMediaUrl = "";
    String mDownloaded = "";
    String mBonusUrl = "";
    String mBonusTitle = "";
    String mBonusFileClass = "";
    String mPdf = "";
    String mWallpaper = "";
    String mThumb = "";
    int mDuration;
    int mLastPlayed;
    boolean mIsNew;
    boolean mStar;
    boolean mPlayed;
    boolean mPlaying;
    String mBody = "";
    String mBodyDirty = "";
    long mReleased;
    String mCommentUrl = "";
    String mLink = "";
    boolean mPremium;

    @Override
    public long getLibsynId() { return mItemId; }

    public long getItemId() { return mItemId; }
    public void setItemId(long itemId) { mItemId = itemId; ch("_id"); }
    public long getDestId() { return mDestId; }
    public void setDestId(long destId) { mDestId = destId; ch("dest_id"); }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = nn(title); ch("title"); }
    /** "audio", "video", "pdf", anything else is text. */
    public String getFileClass() { return mFileClass; }
    public void setFileClass(String fileClass) { mFileClass = nn(fileClass); ch("file_class"); }
    public String getMediaUrl() { return mMediaUrl; }
    public void setMediaUrl(String mediaUrl) { mMediaUrl = nn(mediaUrl); ch("media_url"); }
    /** Local path of the downloaded media, "" when not downloaded. */
    public String getDownloaded() { return mDownloaded; }
    public void setDownloaded(String localPath) { mDownloaded = nn(localPath); ch("downloaded"); }
    /**
     * A downloaded file wins over the stream: a non-empty local path gives a file URI, otherwise
     * the media URL is parsed as it is.
     */
    public Uri getPlaybackUri() {
        return mDownloaded.length() > 0 ? Uri.fromFile(new File(mDownloaded)) : Uri.parse(mMediaUrl);
    }
    /** The bonus media URL. */
    public String getBonus() { return mBonusUrl; }
    public void setBonusUrl(String bonusUrl) { mBonusUrl = nn(bonusUrl); ch("bonus_url"); }
    public Uri getBonusPlaybackUri() { return Uri.parse(mBonusUrl); }
    public String getBonusTitle() { return mBonusTitle; }
    public void setBonusTitle(String bonusTitle) { mBonusTitle = nn(bonusTitle); ch("bonus_title"); }
    public String getBonusFileClass() { return mBonusFileClass; }
    public void setBonusFileClass(String fileClass) { mBonusFileClass = nn(fileClass); ch("bonus_file_class"); }
    public String getPdf() { return mPdf; }
    public void setPdf(String pdf) { mPdf = nn(pdf); ch("pdf"); }
    public String getWallpaper() { return mWallpaper; }
    public void setWallpaper(String wallpaper) { mWallpaper = nn(wallpaper); ch("wallpaper"); }
    public String getThumb() { return mThumb; }
    public void setThumb(String thumb) { mThumb = nn(thumb); ch("thumb"); }
    /** Seconds. */
    public int getDuration() { return mDuration; }
    public void setDuration(int seconds) { mDuration = seconds; ch("duration"); }
    /** Seconds played. */
    public int getLastPlayed() { return mLastPlayed; }
    public void setLastPlayed(int seconds) { mLastPlayed = seconds; ch("last_played"); }
    public boolean isNew() { return mIsNew; }
    public void setIsNew(boolean isNew) { mIsNew = isNew; ch("is_new"); }
    /** Favourite. */
    public boolean isStar() { return mStar; }
    public void setStar(boolean star) { mStar = star; ch("star"); }
    public boolean isPlayed() { return mPlayed; }
    public void setPlayed(boolean played) { mPlayed = played; ch("played"); }
    public boolean isPlaying() { return mPlaying; }
    public void setPlaying(boolean playing) { mPlaying = playing; ch("playing"); }
    /** Plain text of the body. */
    public String getBody() { return mBody; }
    public String getBodyDirty() { return mBodyDirty; }
    /** Sets the HTML body and its plain text. */
    public void setBodyDirty(String html) {
        mBodyDirty = nn(html);
        // The plain text is derived here and both columns are marked, so body and body_dirty are
        // saved together.
        mBody = Html.fromHtml(mBodyDirty).toString();
        ch("body_dirty");
        ch("body");
    }
    /** The release date for display. */
    public String getReleased() {
        // 0 means no date and shows as ""; otherwise the date is formatted in the medium style of
        // the default locale.
        return mReleased == 0 ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(mReleased));
    }
    /**
     * Stored as epoch milliseconds; a null date stores 0, which getReleased shows as empty.
     */
    public void setReleased(Date released) { mReleased = released == null ? 0 : released.getTime(); ch("released"); }
    public String getCommentUrl() { return mCommentUrl; }
    public void setCommentUrl(String commentUrl) { mCommentUrl = nn(commentUrl); ch("comment_url"); }
    /** The episode's page, for sharing. */
    public String getLink() { return mLink; }
    public void setLink(String link) { mLink = nn(link); ch("link"); }
    public boolean isPremium() { return mPremium; }
    public void setPremium(boolean premium) { mPremium = premium; ch("premium"); }

    /** A premium episode whose show is not authorized. */
    public boolean locked() {
        // A non-premium episode is never locked, and no show lookup is made for it.
        if (!mPremium) return false;
        Show show = ShowManager.get().getShow(mDestId);
        // A premium episode whose show is not found counts as locked.
        return show == null || !show.isAuthorized();
    }
}
