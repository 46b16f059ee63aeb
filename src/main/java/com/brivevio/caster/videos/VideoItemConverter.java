/*
 * Copies each video query row into a new MediaItem at the same index, mapping fields one to one,
 * and builds a size prefix for the secondary text when the width is known.
 */
package com.brivevio.caster.videos;

import com.brivevio.caster.media.MediaItem;

/**
 * Converts video query results into media items.
 */
public final class VideoItemConverter {

    /**
     * Convert video query results to media items.
     *
     * @param videos Video query results.
     * @return Media items, one per video.
     */
    public static MediaItem[] toVideoItems(VideoQuery.Video[] videos) {

        MediaItem[] result;

        // A null videos array throws NullPointerException here; an empty one yields an empty
        // result.
        result = new MediaItem[videos.length];

        for (int i = 0; i < result.length; i++) {

            result[i] = new MediaItem();
            result[i].group = 0;
            result[i].thumb = videos[i].thumbPath;
            result[i].displayName = videos[i].fileName;
            result[i].path = videos[i].path;
            result[i].sourceType = videos[i].kind;
            result[i].proxyType = videos[i].flags;
            result[i].id = videos[i].videoId;
            result[i].duration = videos[i].label;
            result[i].tag = videos[i].tag;

            result[i].mediaHeight = videos[i].height;
            result[i].mediaWidth = videos[i].width;
            result[i].fileSize = videos[i].size;

            // A width of 0 leaves secondary unset, so 1920 by 1080 gives "1920x1080 - " while an
            // unknown-size video gets no prefix.
            if (videos[i].width != 0) {
                result[i].secondary = Integer.toString(videos[i].width) + "x" +
                        Integer.toString(videos[i].height) + " - ";
            }
        }

        return result;
    }
}
