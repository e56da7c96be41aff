package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.widget.Button;

/** Button that saves the shown image to the gallery. */
public class SaveGalleryButton extends Button {
    public SaveGalleryButton(Context context) {
        super(context);
        setText("Save");
    }
}
