package tv.wizzard.podcastapp.Widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

/** Indeterminate "working" dialog, started and stopped by tag from a fragment. */
public class WorkingDialogFragment extends DialogFragment {
    public WorkingDialogFragment() {
        // The user cannot dismiss it; only stopWorkingFragment does.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage("Working...");
        return dialog;
    }

    /** Shows the dialog under tag unless one is already there. */
    public static void startWorkingFragment(Fragment f, String tag) {
        FragmentManager fm = f.getFragmentManager();
        // A fragment with no fragment manager, which happens while it is unattached, shows
        // nothing.
        if (fm != null && fm.findFragmentByTag(tag) == null) {
            new WorkingDialogFragment().show(fm, tag);
        }
    }

    /** Dismisses the dialog under tag; true only if one was showing. */
    public static boolean stopWorkingFragment(Fragment f, String tag) {
        FragmentManager fm = f.getFragmentManager();
        WorkingDialogFragment dialog = fm == null ? null : (WorkingDialogFragment) fm.findFragmentByTag(tag);
        // A dialog already being removed counts as not showing, so a second stop returns false.
        if (dialog == null || dialog.isRemoving()) {
            return false;
        }
        // Allows state loss so the dialog can still be stopped after the activity has saved its
        // state.
        dialog.dismissAllowingStateLoss();
        return true;
    }
}
