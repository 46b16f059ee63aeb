/*
 * Scales two bitmaps into a 1280x720 box with BitmapUtils.scaleBitmap and checks the resulting
 * sizes.
 */
package com.brivevio.caster.services.media.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Photos cast to the TV are fitted into 1280x720 before they are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapUtilsTest {

    @Test
    public void scalingFitsTheBoxKeepingAspect() {
        // 1920x1080 has the same shape as the box, so a single factor of 2/3 fills it exactly:
        // 1920 × 2/3 = 1280 and 1080 × 2/3 = 720.
        Bitmap wide = BitmapUtils.scaleBitmap(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), 1280, 720);
        assertEquals(1280, wide.getWidth());
        assertEquals(720, wide.getHeight());
        // Height limits this one: the factor is min(1280/1000, 720/2000) = 0.36, which gives 1000
        // × 0.36 = 360 wide and 2000 × 0.36 = 720 high.
        Bitmap tall = BitmapUtils.scaleBitmap(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888), 1280, 720);
        assertEquals(360, tall.getWidth());
        assertEquals(720, tall.getHeight());
    }
}
