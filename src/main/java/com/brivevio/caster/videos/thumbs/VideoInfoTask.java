/*
 * Works out display details for one video and hands the filled VideoInfo to a listener on the
 * handler's thread. From the video's MediaStore thumbnail it gets a background color and a light
 * or dark scheme; from the file it gets a formatted duration, a resolution and a pixel size.
 * Results are cached as JSON strings in an optional SettingsStore keyed by file path, so a later
 * run for the same path reads the cache instead of opening the file. The request's evict flag
 * forces a fresh computation, and VideoInfo serves as both the request and the result.
 */
package com.brivevio.caster.videos.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfoTask implements Runnable {

    private final Handler handler;
    /**
     * Not final because run() swaps in the object restored from the cache, and that object is what
     * the listener receives.
     */
    @NonNull private VideoInfo info;
    @NonNull private final Context context;
    @Nullable private final SettingsStore cache;
    @NonNull private final VideoInfoListener listener;

    public interface VideoInfoListener {
        void onInfoLoaded(final VideoInfo videoInfo);
    }

    public VideoInfoTask(@NonNull final Handler handler, @NonNull final Context context, @Nullable final SettingsStore storage, @NonNull final VideoInfo info, @NonNull final VideoInfoListener listener) {
        this.handler = handler;
        this.info = info;
        this.context = context;
        this.cache = storage;
        this.listener = listener;
    }

    @Override
    public void run() {
        final boolean hasCachedInfo;
        // -- see if we are overriding the cached data -- //
        if(this.cache != null) {
            // -- check the json cache for existing data -- //
            if(this.info.evict) {
                // Eviction drops the stored entry and recomputes; the new result is stored again
                // further down.
                this.cache.remove(this.info.path);
                hasCachedInfo=false;
            } else if(this.cache.find(this.info.path, true) != null) {
                // -- restore the cached info, keeping position and kind -- //
                final VideoInfo test = fromJson(this.cache.getString(this.info.path, true));
                // The stored JSON lacks position and kind, so they are copied from the request.
                // skipAnimation is set so the view holders apply cached colors directly instead of
                // animating them. A parse failure falls through to a fresh computation.
                if(test != null) {
                    hasCachedInfo=true;
                    test.position = this.info.position;
                    test.kind = this.info.kind;
                    test.skipAnimation = true;
                    this.info = test;
                } else {
                    hasCachedInfo=false;
                }
            } else {
                hasCachedInfo=false;
            }
        } else {
            hasCachedInfo=false;
        }
        if(!hasCachedInfo) {
            // -- compute info from media item -- //
            final Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(), this.info.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            // With no MediaStore thumbnail for the id, the color falls back to primary_black with
            // a light scheme. Otherwise the scheme is dark when the icon matched for the average
            // color has iconBase 0.
            if(bitmap == null) {
                this.info.color = ViewUtils.resolveColor(this.context.getResources(), R.color.primary_black);
                this.info.schemeIsDark = false;
            } else {
                this.info.color = ThumbnailHelper.computeAverageColor(this.context, bitmap, (byte) 1, null, null);
                final ThumbnailHelper.IconInfo meta = ThumbnailHelper.matchIconForColor(this.info.color);
                this.info.schemeIsDark = meta.iconBase==0;
            }
            if(this.info.path != null && this.info.path.length() > 0) {
                try {
                    // -- compute info from actual file -- //
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this.info.path);
                    final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String widthStr;
                    String heightStr;
                    int duration = 0;
                    if(durationStr != null) {
                        // Duration metadata is in milliseconds and is cut to whole seconds by
                        // integer division, so 125400 becomes 125; missing metadata formats as 0.
                        duration = Integer.parseInt(durationStr);
                    }
                    // -- only display in seconds -- //
                    duration/=1000;
                    // -- set our final result text -- //
                    this.info.duration = TimeUtils.formatDuration(duration);

                    // -- get our video "resolution" -- //
                    widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    final String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                    // -- account for rotation of video -- //
                    if (videoRotation != null && videoRotation.length() > 0) {
                        // -- check to see if we should swap height/width -- //
                        final int rot = Integer.parseInt(videoRotation);
                        // For a rotation of 90 or 270 degrees the width and height strings are
                        // swapped, so the size matches the upright picture: 1920 and 1080 become
                        // 1080 x 1920.
                        if (rot == 90 || rot == 270) {
                            final String swap = heightStr;
                            heightStr = widthStr;
                            widthStr = swap;
                        }
                    }

                    try {
                        // A missing or unparsable value leaves the earlier width or height in
                        // place, which is 0 for a freshly built request.
                        this.info.width = Integer.parseInt(widthStr);
                        this.info.height = Integer.parseInt(heightStr);
                    } catch (Exception e) {}

                    // Resolution text is built only when both sizes are known. Otherwise the
                    // thumbnail's size is used for width and height, and the resolution stays
                    // unset.
                    if (this.info.width != 0 && this.info.height != 0) {
                        // -- build resolution -- //
                        this.info.resolution = widthStr != null && widthStr.length() > 0 && heightStr != null && heightStr.length() > 0 ? widthStr + " x " + heightStr : "";
                    } else if(bitmap != null) {
                        // -- fall back to the thumbnail size -- //
                        this.info.width = bitmap.getWidth();
                        this.info.height = bitmap.getHeight();
                    }
                    retriever.release();
                } catch (Exception e) {}
            }
            if(this.cache != null) {
                // Stored even when the file could not be read, so later runs reuse whatever was
                // computed until the entry is evicted.
                this.cache.putString(this.info.path, toJson(this.info));
            }
        }
        // -- deliver the info on the handler's thread -- //
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                VideoInfoTask.this.listener.onInfoLoaded(VideoInfoTask.this.info);
            }
        });
    }

    /**
     * Null strings are saved as empty strings, and position, kind, skipAnimation and evict are not
     * stored. A JSONException is swallowed, returning whatever keys were added before it.
     */
    private static String toJson(final VideoInfo info) {
        final JSONObject json = new JSONObject();
        try{
            json.put("id", info.id);
            json.put("path", info.path);
            json.put("color", info.color);
            json.put("schemeIsDark", info.schemeIsDark);
            json.put("duration", info.duration!=null?info.duration:"");
            json.put("resolution", info.resolution!=null?info.resolution:"");
            json.put("altStr", info.altText!=null?info.altText:"");
            json.put("width", info.width);
            json.put("height", info.height);
        } catch (final JSONException e) {}
        return json.toString();
    }

    /**
     * id, path, color and schemeIsDark are required, and a missing or mistyped one returns null,
     * which run() treats as a cache miss. The other keys default to an empty string or 0.
     */
    private static VideoInfo fromJson(final String jsonString) {
        VideoInfo info;
        try{
            final JSONObject json = new JSONObject(jsonString);
            info = new VideoInfo();
            info.id = json.getLong("id");
            info.path = json.getString("path");
            info.color = json.getInt("color");
            info.schemeIsDark = json.getBoolean("schemeIsDark");
            info.duration = json.has("duration")?json.getString("duration"):"";
            info.resolution = json.has("resolution")?json.getString("resolution"):"";
            info.altText = json.has("altStr")?json.getString("altStr"):"";
            info.width = json.has("width")?json.getInt("width"):0;
            info.height = json.has("height")?json.getInt("height"):0;
        } catch (final JSONException e) {
            info = null;
        }
        return info;
    }

    public static final class VideoInfo {

        /**
         * Used by fromJson, which fills every stored field itself.
         */
        VideoInfo() {}

        /**
         * Builds a request: kind and layoutPosition are only carried through to the result, id
         * selects the MediaStore thumbnail, path keys the cache and opens the file, and evict
         * forces recomputation.
         */
        public VideoInfo(final byte kind, final int layoutPosition, final long id, final String path, boolean evict) {
            this.position = layoutPosition;
            this.id = id;
            this.kind = kind;
            this.path = path;
            this.evict = evict;
        }

        /**
         * False on a new request, so freshly computed colors animate; set to true only for results
         * restored from the cache.
         */
        public boolean skipAnimation;
        public int position;
        public long id;
        public byte kind;
        public String path;
        boolean evict;

        // -- public members -- //
        public int color;
        public boolean schemeIsDark;
        public String duration;
        public String resolution;
        public String altText;
        public int width;
        public int height;

    }

    public static class VideoInfoList {
        public VideoInfo[] items;
    }

}
