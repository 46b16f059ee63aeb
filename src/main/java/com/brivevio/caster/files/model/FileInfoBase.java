package com.brivevio.caster.files.model;

import android.os.Parcel;

public class FileInfoBase {

    /** Path or address of the item. */
    public String path = null;
    /** Display name. */
    public String name = null;
    public int index = 0;
    /** Multimedia thumbnail. */
    public String thumbnailUrl;
    public String uri = null;
    public boolean checked;

    /**
     * Reads fields in exactly the order writeBaseToParcel writes them, so adding, removing or
     * reordering a field here needs the same change there. The checked flag is never parcelled.
     */
    public void readBaseFromParcel(Parcel in) {

        // read file base information
        this.path = in.readString();
        this.name = in.readString();
        this.index = in.readInt();
        this.thumbnailUrl = in.readString();
        this.uri = in.readString();

    }

    /**
     * The write order must match readBaseFromParcel.
     */
    public void writeBaseToParcel(Parcel dest) {

        // write file base information
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeInt(this.index);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.uri);

    }

}
