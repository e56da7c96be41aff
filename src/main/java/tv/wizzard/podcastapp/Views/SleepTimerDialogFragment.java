/*
 * Sleep-timer picker. The current setting comes in through the arguments and preselects its row. A
 * tap sends the row index straight to the target fragment's onActivityResult with the target
 * request code, then dismisses. The caller must set a target fragment before showing it.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import tv.wizzard.podcastapp.R;

/**
 * Picks a sleep setting of MediaPlayerService.setSleepSetting (0 off, 1-6 minutes, 7 end of
 * episode) and returns it to the target fragment as the int extra sleepTime.
 */
public class SleepTimerDialogFragment extends DialogFragment {
    public static final String EXTRA_SLEEP_TIME = "tv.wizzard.podcastapp.sleepTime";

    public static SleepTimerDialogFragment newInstance(int sleepSetting) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_SLEEP_TIME, sleepSetting);

        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sleep_title)
                .setSingleChoiceItems(R.array.sleep_choices, getArguments().getInt(EXTRA_SLEEP_TIME),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                // The row index is stored as the setting itself, so sleep_choices
                                // has to list its entries in setting order, starting with off at
                                // 0.
                                data.putExtra(EXTRA_SLEEP_TIME, which);
                                // getTargetFragment is null when no target was set, and this call
                                // would then throw.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                                // A tap both reports and closes; the dialog has no buttons, so
                                // cancelling it reports nothing.
                                dismiss();
                            }
                        })
                .create();
    }
}
