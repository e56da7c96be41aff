/*
 * Base activity for the floating info pages. It sizes and places its window from the floating
 * extras when a width is given, and adds the subclass's info fragment into infoContainer once. It
 * then switches between that container and a full-size copy of a tapped image. zoomImageFromThumb
 * and the expanded image's click listener are the two halves of that switch, and imageRestored
 * lets subclasses react to the second.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.R;

/**
 * Floating window placed at the floating_left/top/width/height extras, showing the info fragment
 * of the info_item_id extra (its SYSTEM_MESSAGEs show here). An image can be zoomed to fill the
 * window; a tap restores it.
 */
public abstract class InfoButtonActivity extends LibsynActionBarActivity {
    private View mInfoContainer;
    private ImageView mExpandedImage;

    abstract Fragment createInfoFragment(long itemId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_button);

        Intent intent = getIntent();
        // A width of 0, as when the extra is absent, keeps the window's default size and position.
        int width = intent.getIntExtra("tv.wizzard.podcastapp.floating_width", 0);
        if (width > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so the window's
            // corner lands at the given left and top.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = intent.getIntExtra("tv.wizzard.podcastapp.floating_left", 0);
            params.y = intent.getIntExtra("tv.wizzard.podcastapp.floating_top", 0);
            params.width = width;
            params.height = intent.getIntExtra("tv.wizzard.podcastapp.floating_height", 0);
            getWindow().setAttributes(params);
        }

        mInfoContainer = findViewById(R.id.infoContainer);
        mExpandedImage = (ImageView) findViewById(R.id.expanded_image);
        mExpandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes zoomImageFromThumb: the image hides and the info fragment shows again.
                mExpandedImage.setVisibility(View.GONE);
                mInfoContainer.setVisibility(View.VISIBLE);
                imageRestored();
            }
        });

        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only when the container is empty.
        if (getFragmentManager().findFragmentById(R.id.infoContainer) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.infoContainer, createInfoFragment(intent.getLongExtra("tv.wizzard.podcastapp.info_item_id", 0)))
                    .commit();
        }
    }

    /**
     * thumbView must be an ImageView holding a BitmapDrawable.
     */
    protected void zoomImageFromThumb(View thumbView) {
        // Both casts throw ClassCastException if thumbView breaks this precondition.
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) thumbView).getDrawable();
        // A new BitmapDrawable over the same bitmap gives the expanded view its own drawable, so
        // setting its bounds leaves the thumbnail's drawable alone.
        mExpandedImage.setImageDrawable(new BitmapDrawable(getResources(), thumb.getBitmap()));
        mExpandedImage.setVisibility(View.VISIBLE);
        mInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Runs after the expanded image is hidden; does nothing by default.
     */
    protected void imageRestored() {
    }
}
