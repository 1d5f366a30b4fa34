/*
 * Launches the screen through Host.install and Host.launch, draws it into a bitmap, saves it as a
 * PNG, and prints the rows shown and the now-playing line. Native graphics mode makes draw produce
 * real pixels. The decor view is measured and laid out at exactly 480 by 800, the same size as the
 * bitmap, so the whole screen lands in the image.
 */
package com.cyreren.mehrab;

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
 * The start: launches Audio626550 as Android would, with Host doing the host's part, then writes
 * a PNG of the screen to target/screen.png and prints the tracks and controls it shows.
 * Run: mvn -q test -Dtest=ShowScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        Host.install();
        Audio626550 activity = Host.launch();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The directory comes from the screen.dir system property, with target as the default. It
        // has to exist already, or opening the stream fails.
        File png = new File(System.getProperty("screen.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + activity.getTitle() + " -> " + png.getAbsolutePath());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only attached children are counted, meaning the rows that fit in the 800 pixel layout,
        // not every adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  track " + (i + 1) + ": "
                    + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        // The control names at the end are fixed text, not read from the views.
        System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  [" + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]"
                + "  controls: shuffle, previous, play, next, repeat");
    }
}
