/*
 * Checks the device tile views in an activity. DoubleCircleImageView holds a primary and an
 * optional secondary FallbackCircleImageView; each shows either its icon child (index 0) or its
 * image child (index 1), never both. ProgressCircleIconView is drawn into a bitmap and its pixels
 * are sampled. NATIVE graphics mode makes Robolectric render real pixels, which is what the pixel
 * assertions need.
 */
package com.brivevio.caster.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Device tiles: an icon in a coloured circle or an image, with a badge; the discovery progress pie. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTileViewsTest {

    @Test
    public void tileShowsIconOrImageAndBadge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DoubleCircleImageView tile = new DoubleCircleImageView(activity);
        // A fresh tile keeps its secondary image hidden until one is set.
        assertEquals(View.GONE, tile.getSecondaryImage().getVisibility());

        // A drawable resource plus a colour selects the icon child of the primary image.
        tile.setPrimaryImage(R.drawable.vector_wifi, Color.BLUE);
        FallbackCircleImageView primary = tile.getPrimaryImage();
        assertEquals(View.VISIBLE, primary.getChildAt(0).getVisibility()); // the fallback icon
        assertEquals(View.GONE, primary.getChildAt(1).getVisibility());    // the image

        // A URL string instead selects the image child, and setting any secondary image makes the
        // badge visible.
        tile.setSecondaryImage("http://127.0.0.1:9/badge.png", Color.RED);
        assertEquals(View.VISIBLE, tile.getSecondaryImage().getVisibility());
        assertEquals(View.VISIBLE, tile.getSecondaryImage().getChildAt(1).getVisibility());
        assertEquals(View.GONE, tile.getSecondaryImage().getChildAt(0).getVisibility());
    }

    @Test
    public void progressPieCoversItsShare() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressCircleIconView progress = new ProgressCircleIconView(activity);
        progress.setCircleBackgroundColor(Color.BLUE);
        progress.setProgressColor(Color.RED);
        // With progress 0.25 on a 100×100 view, the red sweep runs from 3 o'clock to 6 o'clock,
        // which covers the lower-right quarter of the circle.
        progress.setProgress(0.25f);
        progress.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        progress.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(bitmap));
        // Both sample points lie about 28 px from the centre (50, 50), inside the 50 px radius.
        // (70, 70) falls in the swept quarter; (30, 30), in the upper-left, does not.
        assertEquals(Color.RED, bitmap.getPixel(70, 70));  // first quarter, clockwise from 3 o'clock
        assertEquals(Color.BLUE, bitmap.getPixel(30, 30)); // the rest of the circle
    }
}
