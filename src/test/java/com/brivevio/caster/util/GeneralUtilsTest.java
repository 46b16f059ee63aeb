/*
 * Pins small helpers in GeneralUtils: blank-text checks, trailing-slash trimming, random ids,
 * stream copying and colour blending.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Rules the screens and the cast session lean on: blank names, share paths, random ids, copies, colour fades. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeneralUtilsTest {

    @Test
    public void textPathAndStreamRules() {
        // Whitespace-only text and null both count as blank, while text with letters between
        // spaces does not.
        assertTrue(GeneralUtils.isBlank(" \t"));
        assertTrue(GeneralUtils.isBlank(null));
        assertFalse(GeneralUtils.isBlank(" nas "));
        assertEquals("smb://127.0.0.1/music", GeneralUtils.trimTrailingSlash("smb://127.0.0.1/music/"));
        // Only one trailing slash is removed, so "a//" keeps one.
        assertEquals("a/", GeneralUtils.trimTrailingSlash("a//"));
        String id = GeneralUtils.randomString(16);
        // The id must be exactly 16 uppercase letters and digits, and the id itself is the failure
        // message.
        assertTrue(id, id.matches("[A-Z0-9]{16}"));
        // A length of zero yields an empty string.
        assertEquals("", GeneralUtils.randomString(0));

        byte[] data = new byte[3000];
        // The byte cast wraps, so values cycle through the byte range and a copy that drops,
        // repeats or reorders chunks would not match.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GeneralUtils.copyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void colourBlendWeighsFirstColour() {
        // With weight 0.25 the first colour gets a quarter: red 200*0.25+100*0.75 = 125, green
        // 0+80*0.75 = 60, blue 40*0.25+0 = 10.
        int blend = GeneralUtils.blendColors(Color.rgb(200, 0, 40), Color.rgb(100, 80, 0), 0.25f);
        assertEquals(Color.rgb(125, 60, 10), blend);
        int withAlpha = GeneralUtils.blendColorsWithAlpha(Color.argb(255, 0, 0, 0), Color.argb(55, 0, 0, 0), 0.5f);
        // Alpha is blended as well: 255*0.5+55*0.5 = 155.
        assertEquals(155, Color.alpha(withAlpha));
        float[] hsv = new float[3];
        Color.colorToHSV(GeneralUtils.darkenColor(Color.rgb(200, 100, 50)), hsv);
        // The test expects darkenColor to scale the HSV value by 0.8; the brightest channel 200
        // gives 200/255, about 0.78, so about 0.63 is expected.
        assertEquals(0.8f * 200 / 255, hsv[2], 0.01f);
    }
}
