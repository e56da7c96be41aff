/*
 * Detail screen for a text episode: gives ItemDetailFragment only its own layout and the title
 * "Text".
 */
package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.R;

public class TextItemDetailFragment extends ItemDetailFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_item_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Text";
    }
}
