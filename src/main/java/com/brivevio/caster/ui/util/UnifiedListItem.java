package com.brivevio.caster.ui.util;

/**
 * A list item holding display and selection values.
 */
public final class UnifiedListItem {

    public String displayText, secondary, displayImage;
    public long refID;
    public int width, height, drawableId;
    public byte colorRef;

    public boolean isFavourite;

    /**
     * Default constructor for {@link UnifiedListItem} class.
     */
    public UnifiedListItem() {
        // New items start with drawableId -1 and not marked favourite; the other fields keep Java
        // defaults of null and 0.
        drawableId = -1;
        isFavourite = false;
    }

}
