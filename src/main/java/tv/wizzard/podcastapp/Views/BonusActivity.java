/*
 * Adds a save-to-gallery button over the zoomed image and writes the shown bitmap into the media
 * store. zoomImageFromThumb adds the button each time an image expands, and imageRestored removes
 * it when the image shrinks back. A click first checks the storage-write permission; when it is
 * missing a request goes out with code 1 and onRequestPermissionsResult runs the save once it is
 * granted. Success and failure are both reported as system-message broadcasts.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

public class BonusActivity extends InfoButtonActivity {
    private RelativeLayout mMainContainer;
    private SaveGalleryButton mButton;
    private ImageView mImageView;

    @Override
    Fragment createInfoFragment(long itemId) {
        // The info panel shows a BonusFragment for the given item id.
        return InfoButtonFragment.newInstance(BonusFragment.class, itemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainContainer = (RelativeLayout) findViewById(R.id.main_container);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any configuration change delivered to this activity closes it instead of laying out the
        // zoomed image and button again.
        finish();
    }

    /**
     * Reports a failed save as a system-message broadcast carrying a title and a message.
     */
    private void postError() {
        LibsynBroadcast broadcast = new LibsynBroadcast(this);
        Bundle intentBundle = new Bundle();
        intentBundle.putString("title", "Error");
        intentBundle.putString("message", "Unable to save Image.");
        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
    }

    /**
     * Returns true only when the media store hands back a URI for the inserted image; the expanded
     * view's drawable must be a BitmapDrawable or the cast throws.
     */
    private boolean saveImage() {
        boolean result = false;

        //permission already checked so save the image
        if (MediaStore.Images.Media.insertImage(getContentResolver(),
                ((BitmapDrawable) mImageView.getDrawable()).getBitmap(), null, null) != null) {
            result = true;
            // The success message is sent 100 later on this thread's looper, while the result
            // returns at once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    LibsynBroadcast broadcast = new LibsynBroadcast(BonusActivity.this);
                    Bundle intentBundle = new Bundle();
                    intentBundle.putString("title", "Image Saved");
                    intentBundle.putString("message", "Image saved to Gallery");
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
                }
            }, 100);
        }

        return result;
    }

    @Override
    protected void zoomImageFromThumb(View thumbView) {
        super.zoomImageFromThumb(thumbView);

        mImageView = (ImageView) findViewById(R.id.expanded_image);
        // A new button is made for each zoom and imageRestored removes it, so a zoom followed by a
        // restore leaves the container as it was.
        mButton = new SaveGalleryButton(this);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageView != null) {
                    //check storage permission before saving
                    int permissionCheck = ContextCompat.checkSelfPermission(BonusActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // Without the permission nothing is saved now; the save runs from
                    // onRequestPermissionsResult if the user grants it.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BonusActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                    else {
                        if (!saveImage()) {
                            postError();
                        }
                    }
                }
                else {
                    postError();
                }
            }
        });
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The button sits centred at the bottom of the container, 10 pixels above the edge.
        params.setMargins(0, 0, 0, 10);

        mImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mMainContainer.addView(mButton, params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request made in the save button's click handler.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The grant only answers the request; the save itself still has to run here,
                    // and its failure is reported the same way as from the click.
                    if (!saveImage()) {
                        postError();
                    }

                }

                break;
            }
        }
    }

    @Override
    protected void imageRestored() {
        super.imageRestored();

        // The null check covers a restore with no zoom before it, or a second restore in a row.
        if (mButton != null) {
            mMainContainer.removeView(mButton);
            mButton = null;
        }
    }
}
