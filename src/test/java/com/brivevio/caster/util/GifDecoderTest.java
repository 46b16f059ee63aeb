/*
 * Decodes a tiny two-frame GIF held in memory and checks the frame count, size, per-frame delays
 * and first-pixel colours, then checks that a cut-short stream or a null stream leaves no frames.
 * Both tests take their input from the same table through bytes, which copies a prefix of it.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/** GifView plays animated GIFs frame by frame with each frame's own delay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifDecoderTest {

    // 1x1 GIF89a, palette {red, blue}: frame 0 red for 10/100 s, frame 1 blue for 20/100 s.
    private static final int[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0xff, 0, 0, 0, 0, 0xff,
            0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
            0x21, 0xf9, 4, 0, 20, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 0x01, 0,
            0x3b};

    @Test
    public void decodesFramesWithTheirDelays() {
        GifDecoder decoder = new GifDecoder();
        // The int table holds values above 127, so it is narrowed to bytes before the decoder
        // reads it.
        decoder.read(new ByteArrayInputStream(bytes(GIF.length)));

        assertEquals(2, decoder.getFrameCount());
        assertEquals(1, decoder.getWidth());
        assertEquals(1, decoder.getHeight());
        // Delays stored in hundredths of a second come back in milliseconds: 10 becomes 100 and 20
        // becomes 200.
        assertEquals(100, decoder.getDelay(0));
        assertEquals(200, decoder.getDelay(1));
        // An index past the last frame reports -1 instead of throwing.
        assertEquals(-1, decoder.getDelay(2));
        assertEquals(Color.RED, decoder.getFrame(0).getPixel(0, 0));
        assertEquals(Color.BLUE, decoder.getFrame(3).getPixel(0, 0));
    }

    @Test
    public void brokenStreamGivesNoFrames() {
        GifDecoder decoder = new GifDecoder();
        // Only the first four bytes are given, so the header is cut short and no frame is decoded.
        decoder.read(new ByteArrayInputStream(bytes(4)));
        assertEquals(0, decoder.getFrameCount());
        assertNull(decoder.getFrame(0));
        // A null stream must not throw, and getFrame still returns null afterwards.
        decoder.read(null);
        assertNull(decoder.getFrame(0));
    }

    /**
     * Copies the first length entries of GIF, narrowing each to a byte; length must not exceed
     * GIF.length.
     */
    private static byte[] bytes(int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = (byte) GIF[i];
        return out;
    }
}
