/*
 * Builds a five-by-four grid of album-art tiles with a thread pool, crops a three-by-two window
 * from it, saves that window as a PNG in the external cache and posts the result to a callback
 * through a Handler. run first checks storage permission and a collage path cached in settings,
 * delivering that path at once when its file still exists. Otherwise it pads or trims the given
 * paths to twenty, allocates the grid bitmap and submits one TileLoader per cell. Each tile
 * arrives through tileCallback and is drawn by onTileLoaded under shared completion flags, and the
 * call that sets the last flag runs saveCollage.
 */
package com.brivevio.caster.home.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * loads tiles of a collage, then combines in a background thread.
 */
public class CollageLoader implements Runnable {

    /**
     * Source image paths; more than five are needed to build a new collage.
     */
    private final String[] albumPaths;
    private final Handler handler;
    private final CollageCallback callback;
    private final Context context;
    private final Executor executor;
    /**
     * One flag per grid cell, guarded by synchronizing on the array itself; all twenty true means
     * every tile has been drawn.
     */
    private final boolean[] tileDone;
    /**
     * The 5 by 4 tile grid, written by tile threads and cropped by saveCollage.
     */
    private Bitmap collageBitmap;
    private final int canvasWidth;
    /**
     * Side of one square tile in pixels, a third of canvasWidth, so the three-tile-wide crop
     * matches the canvas width.
     */
    private int tileSize;

    public CollageLoader(Context context,
                         int canvasWidth,
                         String[] albumPaths,
                         Handler collageHandler,
                         CollageCallback callback,
                         byte maxThreads) {

        this.context = context;
        this.canvasWidth = canvasWidth;
        this.albumPaths = albumPaths;
        this.handler = collageHandler;
        this.callback = callback;
        // maxThreads limits how many tiles decode at once; a value below 1 makes
        // newFixedThreadPool throw IllegalArgumentException.
        executor = Executors.newFixedThreadPool(maxThreads);
        tileDone = new boolean[20];

    }

    @Override
    public void run() {

        // Without storage permission the callback receives a failure right away.
        if (GeneralUtils.hasStoragePermission(context)) {

            final SettingsStore settings = new SettingsStore(context, "home", true, (byte) 0);
            boolean doCustom = true;
            String timedCollage;

            //check the cache for the most recent collage.  if it exists do not create from scratch.
            if (settings.find("album_art_collage", true) != null) {
                timedCollage = settings.getString("album_art_collage", true);
                if (timedCollage != null) {
                    final File file = new File(timedCollage);
                    if (file.exists()) {
                        doCustom = false;
                        // Reuse delivers only the path, leaving the bitmap null.
                        deliver(timedCollage, null);
                    }
                }
            }

            //build a new collage and cache it.
            if (doCustom) {

                int size = albumPaths != null ? albumPaths.length : 0;
                // Five or fewer paths count as failure; twenty is the number of grid cells.
                if (size > 5) {

                    // Paths beyond the twentieth are ignored.
                    if (size > 20) size = 20;
                    String[] paths = new String[20];
                    System.arraycopy(albumPaths, 0, paths, 0, size);
                    // Empty cells are filled with random picks from all given paths, so duplicates
                    // can appear; e.g. 8 paths fill cells 0 to 7 and 12 random picks fill 8 to 19.
                    if(size < 20) {
                        final int toAdd = 20 - size;
                        final int originalSize = albumPaths.length;
                        final Random random = new Random();
                        int index;
                        for(int i = 0; i < toAdd; i ++) {
                            index = random.nextInt(originalSize);
                            paths[size] = albumPaths[index];
                            size ++;
                        }
                    }
                    // Integer division happens before Math.round, so the result is truncated: a
                    // canvasWidth of 1000 gives 333, and the grid is 1665 by 1332 pixels.
                    tileSize = Math.round(canvasWidth / 3);
                    collageBitmap = Bitmap.createBitmap(tileSize * 5, tileSize * 4, Bitmap.Config.ARGB_8888);
                    // Holding the lock while resetting flags and submitting makes a tile that
                    // finishes early wait in onTileLoaded until all twenty flags are reset, so it
                    // cannot count stale true flags from an earlier run.
                    synchronized(tileDone) {
                        for(int i = 0; i < 20; i ++) {
                            tileDone[i] = false;
                            executor.execute(new TileLoader(tileSize, i, paths[i], tileCallback));
                        }
                    }

                } else deliver(null, null);

            }

        } else deliver(null, null);
    }

    /**
     * Runs on pool threads; a missing tile posts a failure for that tile while the other tiles
     * keep loading.
     */
    private final TileListener tileCallback = new TileListener() {

        @Override
        public void onTileReady(int index, Bitmap tile) {

            if(tile != null) onTileLoaded(index, tile);
            else deliver(null, null);

        }
    };

    /**
     * crops a randomly offset region of 3 by 2 tiles from the collage, saves it as a png in the
     * external cache, caches its path and delivers the result via the callback.
     */
    private void saveCollage() {

        if(collageBitmap != null) {

            // Half a tile is the largest shift of the crop window, in either direction, from the
            // inner block's corner at (tileSize, tileSize).
            final int quarter = Math.round(tileSize / 2);
            int x = tileSize;
            int y = tileSize;

            final Random random = new Random();
            // A draw up to quarter is raised to at least 32 and shifts right; a draw above quarter
            // is kept at least 32 past it and folded into a negative shift. With tileSize 360,
            // quarter is 180: a draw of 10 becomes 32 and x is 392, while 250 becomes -70 and x is
            // 290.
            int offset = random.nextInt(quarter * 2);

            if(offset < 32) {
                offset = 32;
            }
            else if(offset > quarter && offset < quarter + 32) {
                offset = quarter + 32;
            }

            if(offset > quarter) {
                offset = offset - quarter;
                offset = -offset;
            }
            x += offset;

            // Same rule for the vertical shift, drawn independently.
            offset = random.nextInt(quarter * 2);
            if(offset < 32) {
                offset = 32;
            }
            else if(offset > quarter && offset < quarter + 32) {
                offset = quarter + 32;
            }
            if(offset > quarter) {
                offset = offset - quarter;
                offset = -offset;
            }
            y += offset;

            final String state = Environment.getExternalStorageState();
            final File directory = new File(context.getExternalCacheDir(), "img");
            final File file = new File(directory, "audio_collage.png");
            Bitmap fullTile = null;

            String pathname = null;
            boolean failed = true;
            // The PNG is written only while external storage is mounted; otherwise the result is a
            // failure.
            if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {

                try {

                    // The window is 3 by 2 tiles and its corner lies at most half a tile from
                    // (tileSize, tileSize), so it stays inside the grid: with tileSize 360 the
                    // largest x is 540, and 540 + 1080 is below 1800.
                    fullTile = Bitmap.createBitmap(collageBitmap, x, y, tileSize * 3, tileSize * 2);

                    if(!directory.exists()) directory.mkdirs();

                    // The earlier collage is deleted so each save replaces the same file name.
                    if (file.exists()) file.delete();

                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument 0 does not change the output.
                    fullTile.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
                    pathname = file.getAbsolutePath();
                    fileOutputStream.close();
                    failed = false;

                } catch (Throwable eek) {
                    failed = true;
                }

            }

            if(!failed) {

                final SettingsStore settings = new SettingsStore(context, "home", true, (byte) 0);
                // Storing the path lets the next run reuse this file instead of rebuilding the
                // collage.
                settings.putString("album_art_collage", pathname, -4L);
                deliver(pathname, fullTile);

            } else {
                deliver(null, null);
            }

        } else {
            deliver(null, null);
        }

    }

    /**
     * delivers the completed collage to the callback.
     * @param path file path of the collage needed for caching.
     * @param collage the collage bitmap; recycled before delivery when a path is given as well.
     */
    private void deliver(final String path, final Bitmap collage) {
        // Without a handler or callback the result is dropped.
        if(handler != null && callback != null) {
            if(path != null && collage != null) {
                collage.recycle();
            }
            // Posting makes the callback run on the handler's thread rather than on a pool thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCollageReady(path, collage);
                }
            });
        }
    }

    /**
     * draws a received tile into the collage bitmap, a grid of 5 by 4 tiles.  tiles 0 to 5 fill the
     * inner 3 by 2 block, the remaining tiles fill the border.  once all tiles are drawn the collage is saved.
     * @param index tile index of the collage.
     * @param tile bitmap tile corresponding to the index to display in the collage bitmap.
     */
    private void onTileLoaded(final int index, Bitmap tile) {


        // Border tiles run around the edge: 6 to 8 along the bottom row from the right, 9 to 11 up
        // the right column, 12 to 14 at the lower left, 15 to 18 along the top row from the right
        // and 19 on the left, so each of the twenty cells is used once and the first six paths sit
        // in the middle the crop is centred on.
        int xIndex;
        int yIndex;
        boolean wentWell = true;
        switch (index) {
            case 0:
                xIndex = 1;
                yIndex = 1;
                break;
            case 1:
                xIndex = 2;
                yIndex = 1;
                break;
            case 2:
                xIndex = 3;
                yIndex = 1;
                break;
            case 3:
                xIndex = 1;
                yIndex = 2;
                break;
            case 4:
                xIndex = 2;
                yIndex = 2;
                break;
            case 5:
                xIndex = 3;
                yIndex = 2;
                break;

            case 6:
                xIndex = 4;
                yIndex = 3;
                break;
            case 7:
                xIndex = 3;
                yIndex = 3;
                break;
            case 8:
                xIndex = 2;
                yIndex = 3;
                break;
            case 9:
                xIndex = 4;
                yIndex = 2;
                break;
            case 10:
                xIndex = 4;
                yIndex = 1;
                break;
            case 11:
                xIndex = 4;
                yIndex = 0;
                break;

            case 12:
                xIndex = 1;
                yIndex = 3;
                break;
            case 13:
                xIndex = 0;
                yIndex = 3;
                break;
            case 14:
                xIndex = 0;
                yIndex = 2;
                break;
            case 15:
                xIndex = 3;
                yIndex = 0;
                break;

            case 16:
                xIndex = 2;
                yIndex = 0;
                break;
            case 17:
                xIndex = 1;
                yIndex = 0;
                break;
            case 18:
                xIndex = 0;
                yIndex = 0;
                break;
            case 19:
                xIndex = 0;
                yIndex = 1;
                break;

            default:
                xIndex = 100;
                yIndex = 100;
                break;
        }
        // Indices outside 0 to 19 map to 100 and count as failure.
        if(xIndex < 100 && collageBitmap != null) {

            try {

                final int leftPosition = xIndex * tileSize;
                final int topPosition = yIndex * tileSize;
                final int width = tile.getWidth();
                final int height = tile.getHeight();
                // Pixels are copied through an int array with the tile's width as stride, which
                // equals tileSize since TileLoader scales every tile to that size. Example: tile 5
                // at cell (3, 2) with tileSize 360 lands at left 1080, top 720.
                final int[] pixels = new int[width * height];
                tile.getPixels(pixels, 0, width, 0, 0, width, height);
                collageBitmap.setPixels(pixels, 0, width, leftPosition, topPosition, tileSize, tileSize);
                // The tile is recycled once its pixels are copied into the collage.
                tile.recycle();
                boolean finished = true;
                // Flag update and completeness check share one lock, so only the thread that sets
                // the final flag sees all twenty set; a failed tile leaves its flag false, so no
                // save happens.
                synchronized(tileDone) {
                    tileDone[index] = true;

                    for(int i = 0; i < 20; i ++) {
                        if(!tileDone[i]) {
                            finished = false;
                            break;
                        }
                    }
                }
                if(finished) {
                    // Runs on that pool thread, after the lock is released.
                    saveCollage();
                }

            } catch (Exception e) {
                wentWell = false;
            }
        }
        else {
            wentWell = false;
        }

        if(!wentWell) {
            deliver(null, null);
        }
    }

    /**
     * Decodes one path into a tileSize square and reports it by index; a null path, missing file
     * or failed decode reports a null tile, which the collage treats as failure.
     */
    private static class TileLoader implements Runnable {

        private final TileListener listener;
        private final int index;
        private final int tileSize;
        private final String path;

        public TileLoader(int tileSize, int index, String path, TileListener listener) {
            this.tileSize = tileSize;
            this.index = index;
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void run() {

            if(listener != null) {
                if (path != null) {
                    final File file = new File(path);
                    if (file.exists()) {
                        final Bitmap bitmap = ImageLoader.decodeSampled(file, tileSize);
                        if (bitmap != null) {
                            // Scaling to exactly tileSize by tileSize is what onTileLoaded relies
                            // on for its pixel stride and cell size.
                            final Bitmap tile = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true);
                            listener.onTileReady(index, tile);
                        }
                        else listener.onTileReady(index, null);

                    } else listener.onTileReady(index, null);
                } else listener.onTileReady(index, null);
            }
        }
    }

    public interface CollageCallback {

        /**
         * path and bitmap are null if the collage could not be built; the bitmap is also null
         * when a cached collage is used.
         * @param path path of the collage file.
         * @param bitmap collage bitmap.
         */
        void onCollageReady(String path, Bitmap bitmap);

    }

    /**
     * Receives each tile on the pool thread that loaded it.
     */
    public interface TileListener {

        void onTileReady(int index, Bitmap tile);

    }

}
