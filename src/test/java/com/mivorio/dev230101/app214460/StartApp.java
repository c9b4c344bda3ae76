/*
 * Launches the screen the way the tests do, lays its window out at 480 by 800, prints the track
 * count and the titles of the laid-out rows, then draws the window into target/soundboard.png.
 * Native graphics mode gives the drawing real pixels.
 */
package com.mivorio.dev230101.app214460;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the host would and shows what the screen lists; not a test. Run it with the
 * command in README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio20790 screen = new Host().launch().get();
        View decor = screen.getWindow().getDecorView();
        // Exact specs force the decor to the same size as the bitmap below, so the drawing fills
        // the image.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        RecyclerView list = screen.findViewById(R.id.recycler);
        System.out.println("The soundboard lists " + list.getAdapter().getItemCount() + " tracks:");
        // Walks child views rather than adapter items, so only rows that fit in the 800-pixel
        // height are printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target/soundboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
