package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/** ImageView that loads its image from a URL. */
public class LibsynImageView extends ImageView {
    public LibsynImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the placeholder while url loads (and for an empty url), the error image if it fails.
     * A width and height above 0 scale the image down to fit inside them.
     */
    public void imageLoadUrl(Context ctx, String url, int width, int height, int placeholderRes, int errorRes) {
        Picasso picasso = Picasso.with(ctx);
        if (TextUtils.isEmpty(url)) {
            // A recycled row must not receive a load started for its previous content.
            picasso.cancelRequest(this);
            setImageResource(placeholderRes);
            return;
        }
        RequestCreator request = picasso.load(url).placeholder(placeholderRes).error(errorRes);
        // A zero or negative size loads the image at full size. For example, 300 by 300 fits a 600
        // by 400 image to 300 by 200.
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        }
        request.into(this);
    }
}
