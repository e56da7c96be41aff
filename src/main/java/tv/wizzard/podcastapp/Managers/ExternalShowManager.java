/*
 * Adds an RSS feed typed by the user as a show and, after its first load, either opens its episode
 * list or removes it. The dialog picks a destId one below the lowest stored one (at most -2) and
 * remembers it in a static field. checkLaunchCustomRssShow must then be called with the loaded
 * destId; it consumes that field, so the outcome is handled once.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;

/** Custom shows read from an RSS feed; they get destIds below -1. */
public class ExternalShowManager {
    /** The custom show added last, until its first load has been reported. */
    private static long sPendingDestId;

    /** Asks for a feed URL, then installs a custom show for it, which starts its refresh. */
    public static void promptAddCustomRssShow(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://example.com/feed.xml");
        new AlertDialog.Builder(activity)
                .setTitle("Add RSS Show")
                .setMessage("Enter the URL of the show's RSS feed")
                .setView(input)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = input.getText().toString().trim();
                        // Input that is empty after trimming only shows a toast; no show is
                        // created.
                        if (url.length() == 0) {
                            Toast.makeText(activity, "Please enter a feed URL", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Starts at -2 and goes one below every stored destId, keeping custom ids
                        // clear of -1 and of positive ids: with shows 5, -2 and -3 stored, the
                        // result is min(-2, 4, -3, -4) = -4.
                        long destId = -2;
                        ShowDatabase.ShowCursor c = ShowManager.get().getShows();
                        while (c.moveToNext()) {
                            destId = Math.min(destId, c.getShow().getDestId() - 1);
                        }
                        c.close();
                        Show show = new Show();
                        show.setDestId(destId);
                        // The URL is the only title available at this point.
                        show.setTitle(url);
                        show.setFeedUrl(url);
                        // Set before installShow so a load report arriving for this destId is
                        // recognised.
                        sPendingDestId = destId;
                        show.installShow(activity);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Opens the episodes of the custom show just added once it loaded, or removes it if it failed. */
    public static void checkLaunchCustomRssShow(Fragment fragment, long destId) {
        Activity activity = fragment.getActivity();
        // 0 means nothing is pending; loads reported for other shows are ignored and leave the
        // pending id in place.
        if (sPendingDestId == 0 || destId != sPendingDestId || activity == null) {
            return;
        }
        // Cleared first, so even a failed load is handled only once.
        sPendingDestId = 0;
        Show show = ShowManager.get().getShow(destId);
        // A negative item count is taken as a failed read; zero episodes still counts as loaded
        // and opens an empty list.
        if (show != null && show.getItemCount() >= 0) {
            activity.startActivity(new Intent(activity, CatalogMainActivity.class)
                    .putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, new ListDescriptor(0, destId)));
        } else {
            if (show != null) {
                // Removes the show both through its own uninstall and from the stored shows, so
                // the failed feed does not stay listed.
                show.uninstallShow(activity);
                ShowManager.get().deleteShow(destId);
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("The RSS feed could not be read.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
