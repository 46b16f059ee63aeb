/*
 * Declares the callbacks an implementer receives for HQCP media items, each passing
 * FeedJson.MediaItem data: selection, liking, removal, an action on one item, and an action on an
 * item array with view bounds.
 */
package com.brivevio.caster.hqcp.callback;

import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;

/**
 * Callback for actions on HQCP media items.
 */
public interface ActionListener {
    void onItemSelected(FeedJson.MediaItem item);
    void onItemAction(FeedJson.MediaItem itemOne, String itemTwo, byte actionType, String pageToken);
    void onItemsAction(FeedJson.MediaItem[] items, FeedJson.MediaItem rawItem, ScreenUtils.ViewBounds viewBounds);
    void onItemLiked(FeedJson.MediaItem item);
    void onItemRemoved(FeedJson.MediaItem item);
}
