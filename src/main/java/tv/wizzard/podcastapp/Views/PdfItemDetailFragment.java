package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;

public class PdfItemDetailFragment extends ItemDetailFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pdf_item_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "PDF";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout must hold openPdfButton, or setting the listener throws.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.openPdfButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked item is only reachable through the premium button.
                if (!mItem.locked()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The playback uri is the downloaded file when there is one, else the URL.
                    intent.setDataAndType(mItem.getPlaybackUri(), "application/pdf");
                    startActivity(intent);
                }
            }
        });
        return view;
    }
}
