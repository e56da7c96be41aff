/*
 * Episode download button that reads its state from DownloadsManager on each setItem. A progress
 * of 0 or more means downloading; otherwise a non-empty downloaded value means the file is there.
 * A tap starts a download or confirms a deletion, and both paths call setItem again so the icon
 * changes at once. While downloading, onDraw adds the percent under the icon.
 */
package tv.wizzard.podcastapp.Widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Download button of an episode: shows not downloaded, downloading (with its percent) or
 * downloaded. A tap starts the download, or asks before deleting a downloaded file. Its screen
 * sets the item again on the item's DB_ITEM_UPDATED broadcasts.
 */
public class LibsynSmallDownloadButton extends LibsynSmallButton implements View.OnClickListener {
    private Item mItem;
    /**
     * -1 means no download is in progress.
     */
    private int mProgress = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LibsynSmallDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 10 scaled pixels, so the percent follows the user's font size.
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        setOnClickListener(this);
    }

    public void setItem(Item item) {
        mItem = item;
        mProgress = DownloadsManager.get().getProgress(item.getItemId());
        if (mProgress >= 0) {
            setImageResource(R.drawable.ic_downloading);
            setContentDescription("Downloading " + mProgress + "%");
        } else if (!Utils.empty(item.getDownloaded())) {
            setImageResource(R.drawable.ic_downloaded);
            setContentDescription("Downloaded");
        } else {
            setImageResource(R.drawable.ic_download);
            setContentDescription("Download");
        }
        // Redraws so that onDraw shows or removes the percent.
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a download is already running.
        if (mProgress >= 0) {
            return;
        }
        // setItem must have run first, because mItem is read here.
        if (Utils.empty(mItem.getDownloaded())) {
            DownloadsManager.get().download(mItem);
            setItem(mItem);
        } else {
            // The dialog keeps the item it was opened for, even if setItem changes mItem in the
            // meantime.
            final Item item = mItem;
            new AlertDialog.Builder(getContext())
                    .setTitle("Delete Download")
                    .setMessage("Delete the downloaded file of \"" + item.getTitle() + "\"?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DownloadsManager.get().deleteDownload(item);
                            setItem(item);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress >= 0) {
            // The text is centered horizontally, and the baseline is raised by the descent so it
            // sits inside the bottom edge: a height of 48 and a descent of 3 give a baseline of
            // 45.
            canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() - mPaint.descent(), mPaint);
        }
    }
}
