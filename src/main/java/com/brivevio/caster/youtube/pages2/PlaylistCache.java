package com.brivevio.caster.youtube.pages2;

import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.youtube.api.YouTubeParser;

/**
 * Class {@code PlaylistCache} holds playlists that were already loaded.
 */
public class PlaylistCache extends AddToRemotePlaylistFragment {

    private MediaItem[] entries; // entries already retrieved from user

    /**
     * Set the data to display.
     *
     * @param entries list of media items.
     */
    public void setEntries(MediaItem[] entries) {
        // Keeps the array passed in; nothing is copied.
        this.entries = entries;
    }

    @Override
    public MediaItem[] getPlaylists() {
        // Returns that same array, which may be null.
        return entries;
    }

    @Override
    public byte[] getPrivacyOptions() {
        return YouTubeParser.getFormatOrder();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public byte getPlaylistMode() {
        return 0;
    }
}
