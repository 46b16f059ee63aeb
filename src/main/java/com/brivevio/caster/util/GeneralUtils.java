/*
 * Static helpers with no shared state: string checks and random text, a storage permission check,
 * a chunked stream copy, and color math on packed ARGB ints through Android's Color class.
 */
package com.brivevio.caster.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * various other helper util methods.
 */
public class GeneralUtils {

    public static boolean isBlank(@Nullable final String input) {
        // True for null, empty or whitespace-only text, so "  " gives true.
        return input == null || input.length() == 0 || input.trim().length() == 0;
    }

    public static String trimTrailingSlash(final String stringIn) {
        // Removes at most one trailing slash, so "a//" becomes "a/".
        return (stringIn != null && stringIn.length() > 0 && stringIn.charAt(stringIn.length() - 1) == '/')
                ? stringIn.substring(0, stringIn.length() - 1) : stringIn;
    }

    public static boolean hasStoragePermission(final Context contextIn) {
        // Below API 23 permissions are granted at install, so this returns true without a check;
        // on 23 and up a null context gives false.
        return Build.VERSION.SDK_INT < 23 || (contextIn != null && ActivityCompat.checkSelfPermission(contextIn,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void copyStream(final InputStream in, final OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int len;

            // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, and
            // any exception ends the copy quietly, leaving the output partly written.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
        }
    }

    public static String randomString(final int sizeIn) {
        // return randomly generated string based on alpha-num
        final char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        String randStr = "";
        Random random = new Random();
        final int charLen = chars.length;

        // Picks from 36 upper-case letters and digits; a size of zero or less returns "".
        for (int i = 0; i < sizeIn; i++) {
            randStr += chars[random.nextInt(charLen)];
        }

        return randStr;
    }

    public static int darkenColor(final int baseColorIn) {
        return scaleColorValue(baseColorIn, 0.8f);
    }

    // scales the color value by the scaling factor (e.g. 0.8f)
    public static int scaleColorValue(final int baseColorIn, final float scaleFactorIn) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColorIn, hsv);
        // Only the HSV value is scaled, so hue and saturation stay; a value of 1.0 with factor 0.8
        // becomes 0.8.
        hsv[2] *= scaleFactorIn;
        return Color.HSVToColor(hsv);
    }

    public static int blendColors(final int colorA, final int colorB, final float ratioIn) {
        // ratioIn weights colorA; with ratio 0.25, reds of 200 and 100 give 200*0.25 + 100*0.75 =
        // 125, and the int cast truncates fractions.
        final float ratioB = (1 - ratioIn);
        final float r = Color.red(colorA) * ratioIn + Color.red(colorB) * ratioB;
        final float g = Color.green(colorA) * ratioIn + Color.green(colorB) * ratioB;
        final float b = Color.blue(colorA) * ratioIn + Color.blue(colorB) * ratioB;
        // Alpha is not blended; Color.rgb gives a fully opaque result.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static int blendColorsWithAlpha(final int colorA, final int colorB, final float ratioIn) {
        final float ratioB = (1 - ratioIn);
        final float r = Color.red(colorA) * ratioIn + Color.red(colorB) * ratioB;
        final float g = Color.green(colorA) * ratioIn + Color.green(colorB) * ratioB;
        final float b = Color.blue(colorA) * ratioIn + Color.blue(colorB) * ratioB;
        // The same weighting is applied to alpha, and Color.argb keeps it.
        final float a = Color.alpha(colorA) * ratioIn + Color.alpha(colorB) * ratioB;
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }
}
