package com.brivevio.caster.hqcp.listeners;

import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;

/**
 * Listener for section view holder callbacks.
 */
public interface SectionClickListener {
    /**
     * Called when an item is clicked.
     *
     * @param item section
     */
    void onSectionClick(FeedJson.MediaItem item);

    /**
     * Called when thumb view is clicked.
     *
     * @param item section
     * @param bounds view bounding box
     */
    void onSectionThumbClick(FeedJson.MediaItem item, ScreenUtils.ViewBounds bounds);
}
