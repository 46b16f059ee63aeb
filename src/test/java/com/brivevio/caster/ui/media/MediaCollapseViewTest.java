/*
 * Checks MediaCollapseView's hero. With no art it shows a title made from the file name; once an
 * image path is set, the title is GONE and the picture appears. A path that is already shown is
 * refused. The art is a real PNG written to the cache dir, and NATIVE graphics mode makes its
 * pixels survive encoding and decoding. The image arrives asynchronously, so the test polls the
 * main looper until the decoded colour shows.
 */
package com.brivevio.caster.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.SwitchableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The music player's hero: a title when there is no art, the album art once given, each path loaded once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCollapseViewTest {

    @Test
    public void fallbackTitleThenArt() throws Exception {
        // Read permission is granted before setImage reads the file from disk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaCollapseView hero = new MediaCollapseView(activity);
        activity.setContentView(hero);
        TextView title = hero.findViewById(R.id.media_collapse_fallback_title);

        hero.assignFallback("01 - Intro.mp3");
        assertEquals(View.VISIBLE, title.getVisibility());
        // The ".mp3" extension is stripped from the displayed title.
        assertEquals("01 - Intro", title.getText().toString());

        File art = new File(activity.getCacheDir(), "art.png");
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Filled with one solid colour, so any pixel of the decoded bitmap identifies the art.
        bmp.eraseColor(0xFF884422);
        try (FileOutputStream out = new FileOutputStream(art)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // True when a new path is accepted; the same path a second time returns false.
        assertTrue(hero.setImage(art.getPath(), false));
        assertFalse(hero.setImage(art.getPath(), false)); // already shown
        assertEquals(View.GONE, title.getVisibility());

        SwitchableImageView image = hero.findViewById(R.id.media_collapse_image);
        // Polls at most 200 times: the sleep gives background decoding real time and idleFor
        // delivers posted results. The loop stops once the current view holds a BitmapDrawable of
        // the right colour, about two seconds at worst.
        for (int i = 0; i < 200 && !(image.getCurrentView().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getCurrentView().getDrawable()).getBitmap().getPixel(0, 0) == 0xFF884422); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again outside the loop, so running out of tries fails here with the pixel
        // values.
        assertEquals(0xFF884422, ((BitmapDrawable) image.getCurrentView().getDrawable()).getBitmap().getPixel(0, 0));
    }
}
