/*
 * Holds the gallery's items, current position, loading flag, media type and title in one shared
 * object that lasts as long as the process. Setters and getters do no checks or copies, and
 * position is never compared with the item count.
 */
package com.brivevio.caster.gallerystate;

import com.brivevio.caster.gallery.GalleryLoader;

/**
 * singleton to keep gallery state in memory
 */
public class GalleryState {
    private static final GalleryState instance = new GalleryState();

    /**
     * Stored by reference, so changes the caller makes to the array afterwards are visible through
     * getItems.
     */
    private GalleryLoader.ImageItem[] items;
    private int position;
    private boolean loading;
    private byte mediaType;
    private String title;

    private GalleryState() {
    }

    public static synchronized GalleryState getInstance() {
        return instance;
    }

    public void setItems(GalleryLoader.ImageItem[] items) {
        this.items = items;
    }

    public GalleryLoader.ImageItem[] getItems() {
        return items;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setMediaType(byte mediaType) {
        this.mediaType = mediaType;
    }

    public byte getMediaType() {
        return mediaType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
