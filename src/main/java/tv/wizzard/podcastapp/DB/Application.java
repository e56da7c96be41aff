package tv.wizzard.podcastapp.DB;

/** The app record from the backend (not android.app.Application). */
public class Application {
    private String mBgUrl = "";
    private String mTitleImageUrl = "";
    private boolean mHasAlerts;
    private long mLoginTimeout;

    public String getBgUrl() { return mBgUrl; }
    public void setBgUrl(String bgUrl) { mBgUrl = bgUrl; }
    public String getTitleImageUrl() { return mTitleImageUrl; }
    public void setTitleImageUrl(String url) { mTitleImageUrl = url; }
    public boolean hasAlerts() { return mHasAlerts; }
    public void setHasAlerts(boolean hasAlerts) { mHasAlerts = hasAlerts; }
    /** Days a login stays valid (0: no limit). */
    public long getLoginTimeout() { return mLoginTimeout; }
    public void setLoginTimeout(long days) { mLoginTimeout = days; }
}
