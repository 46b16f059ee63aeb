package com.brivevio.caster.hqcp.json;

import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.youtube.api.YouTubeParser;

/**
 * Callbacks for parsed remote feeds.
 */
public class Listeners {
    /**
     * Listener for Vimeo results.
     */
    public interface VimeoListener {
        void onVimeoVideo(VimeoJsonParser.ResultPage page);
        /**
         * Completion is reported through its own callback, apart from the per-page callback.
         */
        void onComplete();
    }

    /**
     * Listener for YouTube results.
     */
    public interface YoutubeListener {
        void onYoutubeItem(YouTubeParser.ResultPage page);
        void onComplete();
    }
}
