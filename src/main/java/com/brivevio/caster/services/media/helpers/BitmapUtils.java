package com.brivevio.caster.services.media.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;

/**
 * convenience functions to enhance our bitmap capabilities.
 */
public class BitmapUtils {
    private static final float DEFAULT_HEIGHT = 720.0f,
            DEFAULT_WIDTH = 1280.0f;

    /**
     * reads and returns scaled media data from local storage, sampling down
     * images larger than 1280x720.
     * @param filename file to read.
     * @return filename found on local disk as a scaled Bitmap or null if
     * file is corrupt.
     */
    public static Bitmap decodeScaledFile(final String filename) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills in outWidth and outHeight only, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // sample down large images
        int imageHeight = options.outHeight,
                imageWidth = options.outWidth;
        // An image no larger than 1280x720 on both sides decodes at full size.
        if (imageHeight > DEFAULT_HEIGHT || imageWidth > DEFAULT_WIDTH) {
            // The sample size is the smaller of the two rounded ratios. For 4000x3000,
            // round(3000/720)=4 and round(4000/1280)=3, giving 3. BitmapFactory rounds it down to
            // a power of two, so the image decodes at half size.
            int width = Math.round((float)imageHeight / DEFAULT_HEIGHT),
                    height = Math.round((float)imageWidth / DEFAULT_WIDTH);
            options.inSampleSize = width < height ? width : height;
        }
        options.inJustDecodeBounds = false;

        Bitmap result;
        try {
            result = BitmapFactory.decodeFile(filename, options);
        } catch (Throwable t) {
            // Throwable also covers OutOfMemoryError on large images, which then yields null.
            result = null;
        }
        return result;
    }

    /**
     * scales the bitmap to the height given by maintaining aspect ratio.
     * @param bitmap base bitmap.
     * @param maxWidth max potential width.
     * @param maxHeight max potential height.
     * @return scaled bitmap matching aspect ratio of original bitmap using
     * the target width/height.
     */
    public static Bitmap scaleBitmap(final @NonNull Bitmap bitmap,
                                     final int maxWidth,
                                     final int maxHeight) {
        Bitmap result;
        if (maxWidth > 0 && maxHeight > 0) {
            float h = maxHeight,
                    w = maxWidth,
                    bitHeight = bitmap.getHeight(),
                    bitWidth = bitmap.getWidth(),
                    ratio = bitWidth / bitHeight;

            // Fits the image inside the box while keeping its ratio. For 1920x1080 into 800x800
            // the ratio is 1.78 and 800/800 is not greater, so h becomes 800/1.78=450, giving
            // 800x450. The int casts truncate.
            if((w/h) > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
            result = Bitmap.createScaledBitmap(bitmap, (int)w, (int)h, true);
        } else {
            // Non-positive bounds return the input bitmap itself, unscaled.
            result = bitmap;
        }
        return result;
    }

    /**
     * decodes the file given and re-encodes it as a full quality JPEG.
     * @param filename file to read.
     * @return JPEG bytes or null if the file could not be read.
     */
    public static byte[] readJpegBytes(final String filename) {
        byte[] result = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100. A failed decode returns null from decodeFile, which throws here and
            // leaves the result null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            result = stream.toByteArray();
        } catch (Throwable t) {
            /* ignore image errors */
        }
        return result;
    }
}
