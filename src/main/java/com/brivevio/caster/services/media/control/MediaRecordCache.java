package com.brivevio.caster.services.media.control;

import android.support.annotation.NonNull;

import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.services.media.entity.BaseMediaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * interacts with all record cache entries and provides the ability to
 * remove and add entries dynamically.
 */
public class MediaRecordCache {

    // a single item in the cache.
    private class CachedEntry {
        // entry being cached.
        final BaseMediaEntity item;
        // time the entry was added.
        final long addedTime;

        /**
         * initializes this cached entry.
         * @param record entity to cache.
         */
        CachedEntry(final @NonNull BaseMediaEntity record) {
            this.item = record;
            // Wall-clock insertion time in milliseconds since the epoch.
            this.addedTime = System.currentTimeMillis();
        }
    }

    /**
     * Replaced as a whole by setNetworkItems, and null until that is first called.
     */
    private List<MediaShare> networkItems;
    /**
     * Kept in insertion order, and unique by the stored entity's equals.
     */
    private final ArrayList<CachedEntry> entries = new ArrayList<>();

    // we only ever want 1 instance of our MediaRecordCache.
    private final static MediaRecordCache INSTANCE = new MediaRecordCache();

    private MediaRecordCache() {
        super();
    }

    /**
     * gets the singleton instance of this object.
     * @return singleton instance.
     */
    public synchronized static MediaRecordCache getInstance() {
        return MediaRecordCache.INSTANCE;
    }

    /**
     * adds the entry to the cache if it does not already exist.
     * @param entry entry to add.
     */
    public void addEntry(final BaseMediaEntity entry) {
        // The duplicate check uses equals, so an equal entity is not added again and the existing
        // entry keeps its original addedTime.
        if (this.findEntry(entry) == null)
            this.entries.add(new CachedEntry(entry));
    }

    /**
     * removes the entry from the cache if it exists.
     * @param entry entry to remove.
     */
    public void removeEntry(final BaseMediaEntity entry) {
        final CachedEntry found = this.findEntry(entry);
        if (found != null)
            this.entries.remove(found);
    }

    /**
     * finds the entry and returns it. It will return null if the entry
     * isn't found.
     * @param entry entry to find.
     * @return entry found or null if the entry was not found.
     */
    private CachedEntry findEntry(final BaseMediaEntity entry) {
        CachedEntry result = null;
        for (CachedEntry querying : entries) {
            // A linear scan that calls equals on each stored item. The first equal entry is
            // returned.
            if (querying.item.equals(entry)) {
                result = querying;
                break;
            }
        }
        return result;
    }

    /**
     * sets the list of items to be used to the class singleton.
     * @param items list of items that can be queried and used by name.
     */
    public void setNetworkItems(final List<MediaShare> items) {
        this.networkItems = items;
    }

    /**
     * finds network item record by name, ignoring case.
     * @param id name to find.
     * @return record found or null if not previously cached.
     */
    public MediaShare findNetworkItemByName(@NonNull final String id) {
        MediaShare result = null;
        if (this.networkItems != null)
            for (MediaShare share : networkItems)
                if (share.title.equalsIgnoreCase(id)) {
                    result = share;
                    break;
                }
        return result;
    }
}
