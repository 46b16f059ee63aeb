/*
 * Computes an average color from one quarter of an image, snaps it to the nearest entry of a fixed
 * palette, and hands back a color group plus a light or dark icon flag. ImageThumbTask and
 * VideoThumbTask run off the main thread, call computeAverageColor and then matchIconForColor, and
 * post the result or an error to a Handler through a weakly held ThumbCallback. getIconInfo and
 * loadIconInfo cache an IconInfo as JSON under the "icp" entry of a SettingsStore, keyed by path
 * and position, and only compute it when no entry is found. Average colors are also cached per
 * path and quarter in a separate store whose name is the caller's key plus "_avg". loadColorScheme
 * and letterToGroup map a group index, or the first letter of a string, to resource colors.
 */
package com.brivevio.caster.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.image.loader.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThumbnailHelper
 *
 * Provides access to all of the logic for generating actual thumbnails with color profiles.
 */
public final class ThumbnailHelper {

    /**
     * ThumbCallback
     *
     * Receives the result of a thumbnail task.
     */
    public interface ThumbCallback {
        /**
         * Posted on the handler's thread: the bitmap that was sampled, its averaged opaque color,
         * and true when the matched palette entry has icon base 0.
         */
        public void onLoaded(Bitmap bitmap, int color, boolean lightColor);
        /**
         * Posted on the handler's thread when no bitmap or color could be produced; it carries no
         * cause.
         */
        public void onError();
    }

    /**
     * IconInfo
     *
     * Stores the color information associated with the placeholder icon for
     * a thumbnail.
     */
    public final static class IconInfo {

        /**
         * Index of the matched palette group; matchIconForColor only sets values 0 to 18, which
         * loadColorScheme accepts as its position argument.
         */
        public byte group;
        /**
         * Set to 0 or 1 by matchIconForColor depending on which half of a group's palette the
         * closest entry came from.
         */
        public byte iconBase;
        /**
         * The palette entry closest to the average, not the average itself.
         */
        public int primary;
        /**
         * The input color passed to matchIconForColor, kept so a cached entry still records what
         * was measured.
         */
        public int average;
        /**
         * Which quarter was sampled: 0 is the top quarter, any other value the bottom quarter, the
         * same rule computeAverageColor applies.
         */
        public byte position;

        /**
         * Matches the light flag that both tasks pass to onLoaded, which they derive with the same
         * test on iconBase.
         */
        public boolean isLightBase() {
            return (iconBase == 0);
        }

    }

    /**
     * ColorScheme
     *
     * Primary, negative and positive colors plus an accent index for a color group.
     */
    public static final class ColorScheme {
        /**
         * Filled only by loadColorScheme; for a position outside 0 to 19 every field keeps its
         * default 0.
         */
        public int primaryColor;
        public int negativeColor;
        public int positiveColor;
        public byte accentIndex;
    }

    /**
     * ImageThumbTask
     *
     * Computes the average color of a provided bitmap and reports it to the callback.
     */
    public static class ImageThumbTask implements Runnable {

        private final Context context;
        private final Handler handler;
        /**
         * A weak reference lets the receiver be collected while the task waits; the task resolves
         * it once and posts nothing if it is gone.
         */
        private final WeakReference<ThumbCallback> callbackRef;
        private final Bitmap bitmap;
        private final int delayMs;
        private final byte position;
        private final String path;

        /**
         * The delay and position are fixed at 0, so this task always samples the top quarter of
         * the bitmap it is given.
         */
        public ImageThumbTask(Context context, Handler handler, ThumbCallback callback, Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
            this.context = context;
            this.handler = handler;
            this.callbackRef = new WeakReference<ThumbCallback>(callback);
            this.delayMs = 0;
            this.position = 0;
        }

        @Override
        public void run() {

            int color = 0;
            boolean interru = false;
            boolean light = false;
            // Starts as an error and is cleared only after the color is computed, so a null
            // bitmap, a null context, an interruption or any exception all end in onError.
            boolean err = true;
            final ThumbCallback re;
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    interru = true;
                }
            }
            // Resolved once and held in a strong local, so the receiver cannot vanish between the
            // check and the post.
            re = callbackRef.get();
            if (bitmap != null && !interru) {
                try {
                    if (context != null) {
                        // The key "video" makes the result cached in the "video_avg" store under
                        // the path plus "T", shared with VideoThumbTask results for the same path.
                        color = ThumbnailHelper.computeAverageColor(context, bitmap, position, "video", path);
                        light = (ThumbnailHelper.matchIconForColor(color).iconBase == 0);
                        err = false;
                    }
                }
                catch (Exception e) {
                    // we don't register anything
                }
                if (!err && re != null && handler != null) {
                    // Copied into final locals so the anonymous Runnable can capture them.
                    final int th = color;
                    final boolean th2 = light;
                    // Delivery happens on whatever thread the handler belongs to; exceptions
                    // thrown by the receiver are swallowed there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                re.onLoaded(bitmap, th, th2);
                            }
                            catch (Exception e) {
                                // not worried about posting.
                            }
                        }
                    });
                }
            }
            // Reached on every failure path; with no handler or no receiver the failure is dropped
            // silently.
            if (err && handler != null && re != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            re.onError();
                        }
                        catch (Exception e) {
                            // not worried about errors.
                        }
                    }
                });
            }
        }
    }

    /**
     * VideoThumbTask
     *
     * Async operation to perform image loading.
     */
    public static class VideoThumbTask implements Runnable {

        /**
         * Target size handed to ImageLoader.decodeSampled for local files; remote images are
         * fetched without it.
         */
        private final int size;
        private final Context context;
        private final String path;
        private final Handler handler;
        private final WeakReference<ThumbCallback> callbackRef;
        private final int delayMs;
        /**
         * Also chooses the "T" or "B" suffix of the average-color cache entry.
         */
        private final byte position; // 0 samples the top quarter, otherwise the bottom quarter.

        public VideoThumbTask(Context context, Handler handler, ThumbCallback callback, String path,
                              int reqSize, int delay, byte position) {
            this.path = path;
            this.context = context;
            this.handler = handler;
            this.callbackRef = new WeakReference<ThumbCallback>(callback);
            this.size = reqSize;
            this.delayMs = delay;
            this.position = position;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            int color = 0;
            // Zero means success; 5 no storage permission, 4 empty path or interrupted sleep, 1 no
            // bitmap or no context, 2 anything thrown while loading or measuring, 3 nowhere to
            // deliver the result.
            int err = 0;
            boolean light = false;
            boolean interru = false;
            ThumbCallback re;
            // A positive delay sleeps on the worker thread before loading; an interrupt during it
            // is turned into error 4 instead of a result.
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    interru = true;
                }
            }
            re = callbackRef.get();
            // Checked before the path, so a missing permission wins over every other outcome.
            if (!GeneralUtils.hasStoragePermission(context)) {
                err = 5;
            }
            else {
                if (path == null || path.length() <= 0 || interru) {
                    err = 4;
                } else {
                    try {
                        // The match is a substring test, so any path containing either scheme
                        // anywhere is treated as remote and goes through the app's HTTP client and
                        // external cache dir.
                        if (path.contains("http://") || path.contains("https://")) {
                            bitmap = ImageLoader.fetchCached(
                                    ((ExtendedApp) context.getApplicationContext()).getHttpClient(),
                                    context.getExternalCacheDir(), path);
                        } else {
                            bitmap = ImageLoader.decodeSampled(new File(path), size);
                        }
                        if (bitmap != null && context != null) {
                            // Same shared "video_avg" cache as ImageThumbTask, keyed by path and
                            // quarter.
                            color = ThumbnailHelper.computeAverageColor(context, bitmap, position, "video", path);
                            light = (ThumbnailHelper.matchIconForColor(color).iconBase == 0);
                        } else {
                            err = 1;
                        }
                    } catch (Throwable e) {
                        // Throwable rather than Exception, so an OutOfMemoryError during decoding
                        // also becomes error 2.
                        err = 2;
                    }
                    if (err == 0) {
                        if (re != null && handler != null) {
                            final Bitmap th = bitmap;
                            final int th2 = color;
                            final boolean th3 = light;
                            final ThumbCallback callback = re;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onLoaded(th, th2, th3);
                                    }
                                    catch (Exception e) {
                                        // not worried about posting.
                                    }
                                }
                            });
                        } else {
                            // This code is set only when the receiver or the handler is null, so
                            // the error post below also skips it and nothing is delivered.
                            err = 3;
                        }
                    }
                }
            }
            // Any nonzero code except the one above ends in a single onError post.
            if (err > 0 && handler != null && re != null) {
                final ThumbCallback callback = re;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onError();
                        }
                        catch (Exception e) {
                            // not worried about errors.
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads an IconInfo from its JSON form; null when a field is missing.
     */
    public static IconInfo parseIconInfo(JSONObject source) {
        // Every field is required; a missing or non-integer field makes getInt throw and the whole
        // result null.
        IconInfo ic;
        try {
            ic = new IconInfo();
            // The cast keeps only the low eight bits, so a stored 300 would read back as 44.
            ic.group = (byte)source.getInt("group");
            ic.iconBase = (byte)source.getInt("iconBase");
            ic.primary = source.getInt("primary");
            ic.average = source.getInt("average");
            ic.position = (byte)source.getInt("position");
            return ic;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Produces the five fields parseIconInfo reads, so the two round-trip; the byte fields are
     * widened to int by the put overload.
     */
    public static JSONObject toJson(IconInfo icon) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("group", icon.group);
            json.put("iconBase", icon.iconBase);
            json.put("primary", icon.primary);
            json.put("average", icon.average);
            json.put("position", icon.position);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Finds the cached entry stored under "path_position" whose position matches.
     */
    public static JSONObject findIconJson(JSONObject source, String path, byte position) {
        // A null source or path returns null without looking at the JSON.
        if (source == null || path == null) {
            return null;
        }
        // Same key shape loadIconInfo writes, for example path "/a.jpg" and position 1 give
        // "/a.jpg_1".
        final String key = path + "_" + Byte.toString(position);

        try {
            // Walks the keys looking for an exact match; an entry under a different key is never
            // returned even if its fields match.
            Iterator<String> itr = source.keys();
            while (itr.hasNext()) {
                String item = itr.next();
                if (item != null && item.equals(key)) {
                    // The stored position must also equal the requested one, so an entry whose own
                    // position field disagrees with its key is treated as absent.
                    if (source.getJSONObject(key).getInt("position") == position) {
                        return source.getJSONObject(key);
                    }
                }
            }
        }
        catch (JSONException e) {
            // throw no errors
        }
        // Also reached when a matching value is not an object or lacks "position", because the
        // JSONException is swallowed.
        return null;
    }

    /**
     * Parses the cached string first; malformed JSON gives null, which callers treat as a cache
     * miss.
     */
    public static JSONObject findIconJsonString(String source, String path, byte position) {
        if (source == null || path == null) {
            return null;
        }
        try {
            return findIconJson(new JSONObject(source), path, position);
        }
        catch (JSONException e) {
            // throw no errors
            return null;
        }
    }

    /**
     * Loads the icon info for a path, using the "icp" cache of the given store.
     */
    public static IconInfo getIconInfo(final Context context, final String cacheKey,
                                       final String path, byte position) {
        // The store named by cacheKey holds the icon cache; loadIconInfo writes back into this
        // same instance.
        final SettingsStore ss = new SettingsStore(context, cacheKey, true, (byte) 0);
        String cacheData = ss.getString("icp", true);

        // A missing or empty cache entry becomes an empty JSON object, so both the lookup and the
        // later rewrite parse cleanly.
        if (cacheData == null || cacheData.length() == 0) {
            cacheData = "{}";
        }
        // Always commits, so a computed result is stored for the next call.
        return loadIconInfo(context, ss, cacheData, path, position, true);
    }

    /**
     * Returns the cached icon info for a path, or computes it from the image
     * (downloading remote images first) and optionally stores it.
     */
    public static IconInfo loadIconInfo(Context context, SettingsStore store, String cacheData,
                                        String path, byte position, boolean commitData) {
        // The path must be non-null since new File is built first; a remote path is only fetched
        // when no local file of that exact name exists.
        if (!(new File(path)).exists() && (path.contains("http://") || path.contains("https://"))) {
            File cacheDir = context.getExternalCacheDir();
            // The download file is named by the URL's hash code inside the external cache dir, so
            // the same URL maps to the same file each time.
            String name = Integer.toString(path.hashCode());
            File destination = new File(cacheDir, name);
            // An existing file from an earlier download is reused without fetching again.
            if (!destination.exists()) {
                destination = ImageLoader.downloadToFile(ExtendedApp.getApp(context).getHttpClient(), path, destination);
            }
            // When the download yields no file the URL remains the path, and both the lookup and
            // the decoding below use it as is.
            if (destination != null) {
                path = destination.getAbsolutePath();
            }
        }
        // Looked up only after remote paths are swapped for their local file, so the key matches
        // the one written on the compute branch.
        JSONObject iconPosJson = findIconJsonString(cacheData, path, position);
        IconInfo icon;
        Bitmap bmp = null;

        if (iconPosJson != null) {
            // found it; send it back
            return parseIconInfo(iconPosJson);
        }
        try {
            // Uses the private decoder below, which keeps both sides at roughly 200 pixels or
            // more.
            bmp = decodeSampled(new File(path));
            // Null key and path skip the average-color cache; only the icon result is cached, in
            // "icp".
            int average = computeAverageColor(context, bmp, position, null, null);
            icon = matchIconForColor(average);
            // matchIconForColor knows nothing of the sampled quarter, so the position is filled in
            // here before caching.
            icon.position = position;
            if (commitData) {
                JSONObject jsData = toJson(icon);
                // Re-parses the caller's snapshot and adds one entry; the whole "icp" value is
                // then replaced by the new string.
                JSONObject cacheJson = new JSONObject(cacheData);

                cacheJson.put(path + "_" + Byte.toString(position), jsData);
                store.putString("icp", cacheJson.toString());
            }
            // Recycled once the colors are taken, since the returned IconInfo keeps only ints and
            // bytes.
            if (bmp != null) {
                bmp.recycle();
            }
            return icon;
        }
        catch (Throwable e) {
            // Any failure, including malformed cacheData, returns null and writes nothing.
            return null;
        }
    }

    /**
     * Decodes an image at a power-of-two reduction; null when the file cannot be opened or
     * decoded.
     */
    private static Bitmap decodeSampled(File file) {
        Bitmap bi;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            // The first stream has been consumed by the bounds pass, so a fresh one is opened for
            // the real decode.
            fis.close();
            int w = options.outWidth;
            int h = options.outHeight;
            int scale = 1;
            // Halves while both halves stay at least 200: a 1600 by 1200 image goes to 800 by 600,
            // then 400 by 300, and stops because 150 is below 200, giving scale 4.
            while (w / 2 >= 200 && h / 2 >= 200) {
                w /= 2;
                h /= 2;
                scale *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // BitmapFactory treats inSampleSize as a subsampling factor, so 4 decodes about a
            // quarter of each dimension.
            opts.inSampleSize = scale;
            fis = new FileInputStream(file);
            bi = BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            return bi;
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Average color of the top (position 0) or bottom quarter of a bitmap,
     * cached per key and path when both are given.
     */
    public static int computeAverageColor(final Context context, Bitmap bmp, final byte position,
                                          final String key, final String path) {
        int tc;
        int bc;
        int e = 0;
        int s = 0;
        final String fType;
        // The suffix separates top and bottom averages of the same path in the cache.
        if (position == 0) {
            fType = "T";
        }
        else {
            fType = "B";
        }
        // Caching needs both values; ImageThumbTask and VideoThumbTask pass "video", loadIconInfo
        // passes nulls and always recomputes.
        if (path != null && key != null) {
            final SettingsStore ss = new SettingsStore(context, key + "_avg", true, (byte) 0);
            // Checks that the entry exists before reading it.
            if (ss.find(path + fType, true) != null) {
                final String re = ss.getString(path + fType, true);

                try {
                    // An unparsable cached value falls through and is recomputed and overwritten.
                    return Integer.parseInt(re);
                }
                catch (Exception ex) {
                    // do nothing
                }
            }
        }
        // A null bitmap returns 0 and caches nothing.
        if (bmp != null) {
            int h = bmp.getHeight();
            int w = bmp.getWidth();

            if (position == 0) {
                // Top quarter covers rows 0 up to floor(h/4); for h = 100 that is rows 0 to 24.
                e = (int)Math.floor((double)h * .25d);
            }
            else {
                // Bottom quarter covers rows from floor(3h/4) to the end; for h = 100 that is rows
                // 75 to 99.
                s = (int)Math.floor((double)h * .75d);
                e = h;
            }

            long rS = 0;
            long gS = 0;
            long bS = 0;

            // Reads each pixel of the band with getPixel, so the cost grows with width times band
            // height; long sums avoid overflow on large bitmaps.
            for (int y = s; y < e; y++) {
                for (int x = 0; x < w; x++) {
                    int p = bmp.getPixel(x, y);
                    rS = rS + Color.red(p);
                    gS = gS + Color.green(p);
                    bS = bS + Color.blue(p);
                }
            }
            // number of sampled pixels
            s = w * (e - s);
            // The start row variable now holds the pixel count; for a 200 by 100 top band, 20000
            // pixels and a red sum of 2,000,000 give red 100.
            tc = (int)(rS / s);
            bc = (int)(gS / s);
            // Color.rgb makes the result fully opaque, discarding any alpha in the source pixels.
            tc = Color.rgb(tc, bc, (int)(bS / (long)s));
            // Stored as a decimal string so the lookup above can parseInt it back.
            if (path != null && key != null) {
                final SettingsStore ss = new SettingsStore(context, key + "_avg", true, (byte) 0);
                ss.putString(path + fType, Integer.toString(tc));
            }
        }
        else {
            tc = 0;
        }
        return tc;
    }

    /**
     * Picks the palette color closest to the given color, along with its group and icon base.
     */
    public static IconInfo matchIconForColor(final int color) {
        // Starting bound for the search; any candidate closer than it replaces it.
        double closestColor = 1.6581375E7d;
        int closest = 0;
        int idx = 0;
        byte iconBase = 0;
        byte grp = 0;
        IconInfo icon = new IconInfo();

        // each palette below assigns the icon base and group of its closest match
        int[] p = new int[] {
                -139044, -410181, -616056, -824224, -1552832
        };
        double dst = 0d;
        // Strict less-than means that among equal distances the entry met first wins, so the order
        // of the blocks below decides ties.
        for (int c; idx < p.length; idx++) {
            // Entries of this first block set neither iconBase nor group, so a win here keeps the
            // defaults 0 and 0.
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
            }
        }
        // Each later block is a palette half: a win sets the best distance, the entry, and that
        // block's icon base and group together.
        p = new int[] {
                -1762269, -2287331, -3139818, -3927023, -5238262
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
            }
        }
        p = new int[] {
                -203540, -476208, -749647, -1023342, -1294214
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 1;
            }
        }
        p = new int[] {
                -1499549, -2614432, -4056997, -5434281, -7860657
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 1;
            }
        }
        p = new int[] {
                -793099, -1982745, -3238952
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 2;
            }
        }
        p = new int[] {
                -4560696, -5552196, -6543440, -7461718, -8708190, -9823334, -11922292
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 2;
            }
        }
        p = new int[] {
                -1185802, -3029783, -5005861
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 3;
            }
        }
        p = new int[] {
                -6982195, -8497214, -10011977, -10603087, -11457112, -12245088, -13558894
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 3;
            }
        }
        p = new int[] {
                -1512714, -3814679, -6313766
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 4;
            }
        }
        p = new int[] {
                -8812853, -10720320, -12627531, -13022805, -13615201, -14142061, -15064194
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 4;
            }
        }
        p = new int[] {
                -1578499, -3089921, -5259265, -7231489, -9203714
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 5;
            }
        }
        p = new int[] {
                -11110404, -11637521, -12230946, -12889906, -14010703
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 5;
            }
        }
        p = new int[] {
                -1968642, -4987396, -8268550, -11549705, -14043402
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 6;
            }
        }
        p = new int[] {
                -16537100, -16540699, -16611119, -16615491, -16689253
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 6;
            }
        }
        p = new int[] {
                -2033670, -5051406, -8331542, -11677471, -14235942
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 7;
            }
        }
        p = new int[] {
                -16728876, -16732991, -16738393, -16743537, -16752540
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 7;
            }
        }
        p = new int[] {
                -2034959, -5054501, -8336444, -11684180, -14244198
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 8;
            }
        }
        p = new int[] {
                -16738680, -16742021, -16746133, -16750244, -16757440
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 8;
            }
        }
        p = new int[] {
                -3082034, -6035036, -9251470, -12403391, -13914325
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 9;
            }
        }
        p = new int[] {
                -14312668, -16085240, -16089593, -16421120, -15903998
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 9;
            }
        }
        p = new int[] {
                -919319, -2298424, -3808859, -5319295, -6501275, -7617718, -8604862, -9920712
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 10;
            }
        }
        p = new int[] {
                -11171025, -13407970
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 10;
            }
        }
        p = new int[] {
                -394265, -985917, -1642852, -2300043, -2825897, -3285959, -4142541, -5262293, -6382300
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 11;
            }
        }
        // A one-entry block; it still competes against every earlier best distance.
        p = new int[] {
                -8227049
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 11;
            }
        }
        p = new int[] {
                -3104, -8014, -13184, -18611, -22746, -26624, -291840, -689152
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 14;
            }
        }
        p = new int[] {
                -1086464, -1683200
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 14;
            }
        }
        p = new int[] {
                -267801, -13124, -21615, -30107, -36797
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 15;
            }
        }
        p = new int[] {
                -43230, -765666, -1684967, -2604267, -4246004
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 15;
            }
        }
        p = new int[] {
                -1053719, -2634552, -4412764
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 16;
            }
        }
        p = new int[] {
                -6190977, -7508381, -8825528, -9614271, -10665929, -11648210, -12703965
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 16;
            }
        }
        p = new int[] {
                -328966, -657931, -1118482, -2039584, -4342339, -6381922
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 17;
            }
        }
        p = new int[] {
                -9079435, -10395295, -12434878, -14606047
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 17;
            }
        }
        p = new int[] {
                -1249295, -3155748, -5194043, -7297874
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 18;
            }
        }
        p = new int[] {
                -8875876, -10453621, -11243910, -12232092, -13154481, -14273992
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 1;
                grp = 18;
            }
        }
        // Groups 12 and 13 are searched last, after group 18, so they take only colors strictly
        // closer than anything found earlier.
        p = new int[] {
                -537, -1596, -2659, -3722, -4520, -5317, -141259, -278483, -415707, -688361
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 12;
            }
        }
        // Both halves of group 13 use icon base 0, so a match here is always reported as light.
        p = new int[] {
                -1823, -4941, -8062, -10929, -13784, -16121, -19712, -24576, -28928, -37120
        };
        idx = 0;
        for (int c; idx < p.length; idx++) {
            c = p[idx];
            dst = colorDistance(c, color);
            if (dst < closestColor) {
                closestColor = dst;
                closest = c;
                iconBase = 0;
                grp = 13;
            }
        }

        // fill result
        icon.primary = closest;
        // Only the final best block's values survive, since each win overwrites iconBase and
        // group.
        icon.iconBase = iconBase;
        icon.group = grp;
        // Keeps the measured input, so callers can compare it with the snapped primary.
        icon.average = color;

        return icon;
    }

    /**
     * Weighted RGB distance in which red and blue weights move with the mean red of the two colors
     * and green is weighted by 4.
     */
    private static double colorDistance(int color1, int color2) {
        // Channels are widened to long so the squared, weighted terms cannot overflow.
        long rMean = ( (long)(Color.red(color1)) + (long)(Color.red(color2)) ) / 2;
        long r = (long)(Color.red(color1)) - (long)(Color.red(color2));
        long g = (long)(Color.green(color1)) - (long)(Color.green(color2));
        long b = (long)(Color.blue(color1)) - (long)(Color.blue(color2));
        // Both shift operands are nonnegative since the mean red stays between 0 and 255; for a
        // red difference of 10 with mean red 100 the result is sqrt(61200 >> 8) = sqrt(239), about
        // 15.5.
        return Math.sqrt( (((512+rMean)*r*r)>>8) + 4*g*g + (((767-rMean)*b*b)>>8) );
    }

    /**
     * Resolves the colors and accent index of a color group.
     */
    public static ColorScheme loadColorScheme(Resources res, final byte position) {
        // The position argument is a group index, the same numbering as IconInfo.group and
        // letterToGroup.
        ColorScheme scheme = new ColorScheme();
        // Each branch reads three colors from resources through ViewUtils and sets the accent
        // index where one is assigned.
        if (position == 0) {
            // red
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_red);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_red);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_red);
            scheme.accentIndex = 14;
        }
        else if (position == 1) {
            // pink
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_pink);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_pink);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_pink);
            scheme.accentIndex = 5;
        }
        else if (position == 2) {
            // purple
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_purple);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_purple);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_purple);
            scheme.accentIndex = 12;
        }
        else if (position == 3) {
            // deep purple
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_deep_purple);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_deep_purple);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_deep_purple);
        }
        else if (position == 4) {
            // indigo
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_indigo_blue);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_indigo_blue);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_indigo_blue);
            scheme.accentIndex = 1;
        }
        else if (position == 5) {
            // blue
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_blue);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_blue);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_blue);
            scheme.accentIndex = 1;
        }
        else if (position == 6) {
            // light blue
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_light_blue);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_light_blue);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_light_blue);
            scheme.accentIndex = 2;
        }
        else if (position == 7) {
            // cyan
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_cyan);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_cyan);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_cyan);
            scheme.accentIndex = 3;
        }
        else if (position == 8) {
            // teal
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_teal);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_teal);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_teal);
            scheme.accentIndex = 15;
        }
        else if (position == 9) {
            // green
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_green);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_green);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_green);
            scheme.accentIndex = 14;
        }
        else if (position == 10) {
            // light green
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_light_green);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_light_green);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_light_green);
            scheme.accentIndex = 16;
        }
        else if (position == 11) {
            // lime
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_lime);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_lime);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_lime);
            scheme.accentIndex = 6;
        }
        else if (position == 12) {
            // yellow
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_yellow);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_yellow);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_yellow);
            scheme.accentIndex = 5;
        }
        else if (position == 13) {
            // amber
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_amber);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_amber);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_amber);
            scheme.accentIndex = 1;
        }
        else if (position == 14) {
            // orange
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_orange);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_orange);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_orange);
            scheme.accentIndex = 0;
        }
        else if (position == 15) {
            // deep orange
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_deep_orange);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_deep_orange);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_deep_orange);
            scheme.accentIndex = 2;
        }
        else if (position == 16) {
            // brown
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_brown);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_brown);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_brown);
            scheme.accentIndex = 14;
        }
        else if (position == 17) {
            // grey
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_grey);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_grey);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_grey);
            scheme.accentIndex = 13;
        }
        else if (position == 18) {
            // blue grey
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_blue_grey);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_blue_grey);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_blue_grey);
            scheme.accentIndex = 9;
        }
        else if (position == 19) {
            // near black
            scheme.primaryColor = ViewUtils.resolveColor(res, R.color.primary_near_black);
            scheme.negativeColor = ViewUtils.resolveColor(res, R.color.negative_near_black);
            scheme.positiveColor = ViewUtils.resolveColor(res, R.color.positive_near_black);
            scheme.accentIndex = 13;
        }
        // Any index outside 0 to 19 returns a scheme with all fields left at 0.
        return scheme;
    }

    /**
     * Maps the first character of a string to a group index for loadColorScheme; for example
     * "Movie" gives "m" and group 9.
     */
    public static byte letterToGroup(String value) {

        // Returned for null, empty, and any first character that is not one of the listed letters.
        final byte CONST_GROUP = 5;

        if (value != null && value.length() > 0) {
            // Only the first character matters, so "Alpha" and "a" give the same group.
            if (value.length() > 1) {
                value = value.substring(0, 1);
            }
            // Case is ignored; several letters share a group, for example both "a" and "s" give
            // 13.
            switch (value.toLowerCase()) {
                case "a":
                    return 13;
                case "b":
                    return 16;
                case "c":
                    return 7;
                case "d":
                    return 15;
                case "e":
                    return 12;
                case "f":
                    return 1;
                case "g":
                    return 17;
                case "h":
                    return 8;
                case "i":
                    return 18;
                case "j":
                    return 11;
                case "k":
                    return 14;
                case "l":
                    return 10;
                case "m":
                    return 9;
                case "n":
                    return 19;
                case "o":
                    return 0;
                case "p":
                    return 4;
                case "q":
                    return 3;
                case "r":
                    return 10;
                case "s":
                    return 13;
                case "t":
                    return 16;
                case "u":
                    return 14;
                case "v":
                    return 17;
                case "w":
                    return 0;
                case "x":
                    return 12;
                case "y":
                    return 6;
                case "z":
                    return 11;
            }
        }
        // Digits, punctuation and non-ASCII first characters all land here.
        return CONST_GROUP;
    }
}
