package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/** Shows the current background image URL in the current screen's background view. */
public class BgImageManager {
    private static BgImageManager sBgImageManager;
    private LibsynImageView mImageView;
    private String mBgUrl;

    public static BgImageManager get() {
        if (sBgImageManager == null) {
            sBgImageManager = new BgImageManager();
        }
        return sBgImageManager;
    }

    /** The view may be null (a screen without background). */
    public void setImageView(LibsynImageView imageView) {
        mImageView = imageView;
        // Whichever of the view and the URL arrives second triggers the load, so the order of the
        // two calls does not matter.
        show();
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
        show();
    }

    private void show() {
        // An empty URL or a missing view loads nothing and leaves the current image as it is.
        if (mImageView != null && !Utils.empty(mBgUrl)) {
            mImageView.imageLoadUrl(LibsynApp.getContext(), mBgUrl, 0, 0, android.R.color.transparent, android.R.color.transparent);
        }
    }
}
