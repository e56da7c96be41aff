/*
 * Compact tile for one catalog show that can switch to a wider row with a description. doInflate
 * builds the children and must run before setVerbose or setShow, which use them. setShow then
 * fills the title, description and image, and keeps the show so a tap can open its detail screen
 * by destination id.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

/**
 * A show's image and title (verbose: image beside title and description). A tap opens the show's
 * detail screen. Built in code it is inflated by doInflate; from a layout it inflates itself.
 */
public class CatalogShowWidget extends LinearLayout implements View.OnClickListener {
    private LibsynImageView mImage;
    private TextView mTitle;
    private TextView mDescription;
    private Show mShow;

    /**
     * Creates no children, so code using this constructor must call doInflate next.
     */
    public CatalogShowWidget(Context context) {
        super(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate();
    }

    public void doInflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_catalog_show, this, true);
        mImage = (LibsynImageView) findViewById(R.id.showWidgetImage);
        mTitle = (TextView) findViewById(R.id.showWidgetTitle);
        mDescription = (TextView) findViewById(R.id.showWidgetDescription);
        setOnClickListener(this);
        // Starts in the compact vertical form with the description hidden.
        setVerbose(false);
    }

    public void setVerbose(boolean verbose) {
        setOrientation(verbose ? HORIZONTAL : VERTICAL);
        setGravity(verbose ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        mDescription.setVisibility(verbose ? VISIBLE : GONE);
    }

    public void setShow(Show show) {
        mShow = show;
        // show must not be null.
        mTitle.setText(show.getTitle());
        mDescription.setText(show.getDescription());
        // The image is scaled to fit 300 by 300, and the launcher icon shows both while loading
        // and on failure.
        mImage.imageLoadUrl(getContext(), show.getUrl(), 300, 300, R.drawable.ic_launcher, R.drawable.ic_launcher);
    }

    @Override
    public void onClick(View v) {
        // Before setShow, a tap does nothing.
        if (mShow != null) {
            Intent intent = new Intent(getContext(), CatalogShowDetailActivity.class);
            intent.putExtra(CatalogShowDetailActivity.EXTRA_DEST_ID, mShow.getDestId());
            getContext().startActivity(intent);
        }
    }
}
