package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Checkable button with text and a button drawable. A tap asks the CheckChangedCallback whether
 * the check state may change; a callback returning false makes it a plain action button.
 */
public class LibsynInfoButton extends CheckBox {
    public interface CheckChangedCallback {
        boolean allowCheckChange(boolean checked);
    }

    private CheckChangedCallback mCheckChangedCallback;

    public LibsynInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckChangedCallback(CheckChangedCallback callback) {
        mCheckChangedCallback = callback;
    }

    /** Called by performClick (the click listener still runs afterwards). */
    @Override
    public void toggle() {
        // The callback gets the state the tap would set. With no callback, it acts as a plain
        // checkbox. A refusal leaves the state unchanged and fires no check-change listener.
        if (mCheckChangedCallback == null || mCheckChangedCallback.allowCheckChange(!isChecked())) {
            super.toggle();
        }
    }
}
