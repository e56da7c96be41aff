/*
 * Builds the bonus page for the item that InfoButtonFragment loads: a title, falling back to the
 * item title when the bonus title is null or empty, then three parts that are each hidden when the
 * item's value is empty. The play button swaps a bonus player into the hosting
 * InfoButtonActivity's info container on the back stack. The pdf button hands the pdf URL to the
 * system. The wallpaper is loaded by Picasso and zoomed through the activity.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The item's bonus: its audio or video (opened in the bonus player), pdf and wallpaper, each shown
 * only when the item has it.
 */
public class BonusFragment extends InfoButtonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bonus, container, false);
        ((TextView) view.findViewById(R.id.bonusTitle)).setText(Utils.empty(mItem.getBonusTitle()) ? mItem.getTitle() : mItem.getBonusTitle());

        View playButton = view.findViewById(R.id.bonusPlayButton);
        if (Utils.empty(mItem.getBonus())) {
            playButton.setVisibility(View.GONE);
        } else {
            // Any bonus file class other than exactly "video", including null, gets the audio
            // bonus player.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bonus players build a bonus playback item for the item in their
                    // arguments; back returns here.
                    Fragment player = "video".equals(mItem.getBonusFileClass()) ? new VideoBonusFragment() : new AudioBonusFragment();
                    Bundle args = new Bundle();
                    // The item id is stored as a boxed Long under ItemDetailFragment's
                    // list_element_id key.
                    args.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, mItem.getItemId());
                    player.setArguments(args);
                    // replace removes whatever fills infoContainer, this fragment included;
                    // addToBackStack(null) lets back bring it back.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.infoContainer, player)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        View pdfButton = view.findViewById(R.id.bonusPdfButton);
        if (Utils.empty(mItem.getPdf())) {
            pdfButton.setVisibility(View.GONE);
        } else {
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // No package is set, so the system picks the pdf app; startActivity throws
                    // ActivityNotFoundException when none can handle it.
                    intent.setDataAndType(Uri.parse(mItem.getPdf()), "application/pdf");
                    startActivity(intent);
                }
            });
        }

        // The cast assumes bonusWallpaper is an ImageView in the layout.
        ImageView wallpaper = (ImageView) view.findViewById(R.id.bonusWallpaper);
        if (Utils.empty(mItem.getWallpaper())) {
            wallpaper.setVisibility(View.GONE);
        } else {
            // Picasso loads asynchronously, so until it finishes the view may hold no bitmap, and
            // a tap in that time does nothing.
            Picasso.with(getActivity()).load(mItem.getWallpaper()).into(wallpaper);
            wallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a loaded image can be zoomed.
                    if (((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                        ((InfoButtonActivity) getActivity()).zoomImageFromThumb(v);
                    }
                }
            });
        }
        return view;
    }
}
