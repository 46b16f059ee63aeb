/*
 * Supplies a fixed set of media items to the remote playlist screen: setItems stores an array that
 * getPlaylists returns as it is, and the other overrides return constant settings.
 */
package com.brivevio.caster.vimeo.fragments;

import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.hqcp.json.FeedJson;

public class ItemListProvider extends AddToRemotePlaylistFragment {
    private FeedJson.MediaItem[] items;

    /**
     * The reference is stored without copying, so later changes to the caller's array show through
     * getPlaylists.
     */
    public void setItems(FeedJson.MediaItem[] itms) {
        this.items = itms;
    }

    /**
     * @return the items last passed to setItems
     */
    @Override
    public FeedJson.MediaItem[] getPlaylists() {
        return this.items;
    }

    @Override
    public byte[] getPrivacyOptions() {
        return new byte[] {0, 1, 2};
    }

    @Override
    public byte getPlaylistMode() {
        return 1;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
