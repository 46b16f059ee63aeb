// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.x, not served by any
// registry here): only the members the app calls. Sign-in is not available, so every login and request
// reports failure through its callback.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

public class Item {
    public String id;
    public String name;
    public Long size;
    public Audio audio;
    public Folder folder;
    public Image image;
    public Photo photo;
    public Video video;
    public ThumbnailSetCollectionPage thumbnails;

    private JsonObject rawObject = new JsonObject();

    public JsonObject getRawObject() {
        return rawObject;
    }
}
