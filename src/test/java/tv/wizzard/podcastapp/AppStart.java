/*
 * Robolectric run that launches the catalog screen and waits for its content. It then prints the
 * visible texts and draws a 360 by 640 screenshot. The test method handles the waiting, layout and
 * capture, and printTexts walks the view tree.
 */
package tv.wizzard.podcastapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;

/**
 * Starts the app the way a launcher does (README: mvn -q test -Dtest=AppStart), prints the texts
 * on screen and writes target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        // The catalog home adds one category section a second once the start refresh is in.
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.catalog_shows_layout);
        // Polls up to 60 times at 500 ms, about 30 seconds, until at least four sections exist and
        // the loading view is hidden. It goes on even if that never happens.
        for (int i = 0; i < 60 && (sections.getChildCount() < 4 || activity.findViewById(R.id.loadingView).isShown()); i++) {
            Host.settle(500);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at the bitmap size, so the drawing covers the
        // whole 360 by 640 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
