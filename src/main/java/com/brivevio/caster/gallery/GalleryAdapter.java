package com.brivevio.caster.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.MediaImageGridViewHolder;
import com.brivevio.caster.viewholders.MediaImageListViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * adapter for the gallery image list
 */
public class GalleryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    // primary data set
    private final UnifiedListItem[] items;
    /**
     * Per-position color results. A null slot means colors are not loaded yet, and bindHolder uses
     * that to decide whether to start a ColorLoader.
     */
    private final GalleryItem[] galleryItems;
    /**
     * Sized to items.length, as is coloredFlags; both are null when items is null.
     */
    private final boolean[] boundFlags;    // true if the position has been bound to a view holder
    private final boolean[] coloredFlags; // true if the position has been bound to a view holder that has been colored.
    /**
     * Returned for every position. createHolder maps 1 to the list layout and 0 to the grid
     * layout.
     */
    private final byte viewType;
    private final ImageLoader imageSource;
    private final int gridColumns;
    /**
     * Used only to find which positions fall in the last row.
     */
    private final int columnCount;

    // event handlers
    private final ItemListener itemListener;
    /**
     * Handed to every bound holder; the positions it reports are adapter positions.
     */
    private final ViewHolderListener viewHolderListener = new ViewHolderListener() {
        @Override
        public void onImageShown(int position) {
            markColored(position);
        }

        @Override
        public void onItemClick(int position) {
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte button, int position) {
            // Positions outside items are ignored. Button 0 is the primary action, 1 the
            // secondary, and any other value does nothing.
            if (items != null && itemListener != null) {
                if (position >= 0 && position < items.length) {
                    if (button == 0) {
                        itemListener.onPrimaryAction(position);
                    } else if (button == 1) {
                        itemListener.onSecondaryAction(position);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds) {
            onItemClick(position, bounds, null);
        }

        // All click overloads end here and report only the position; bounds and the transition
        // listener are not forwarded.
        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            if (itemListener != null) {
                itemListener.onItemClicked(position);
            }
        }

        @Override
        public void onOverflowStateChange(boolean showing, int position) {
            // not implemented, for our needs here
        }
    };

    private SettingsStore prefs;
    private String icpJson;
    private ExecutorService executor;

    // for color loading
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Created without a looper, so it uses the looper of the thread that constructs the adapter.
     * Worker results are posted back to that thread.
     */
    private final Handler handler = new Handler();
    private final ColorCallback colorCallback = new ColorCallback() {
        @Override
        public void onColorLoaded(GalleryItem item) {
            // The item is stored even when no color info was found. Its slot is then no longer
            // null, so it is not reloaded on the next bind. The slot is then queued for
            // persisting.
            if (item != null && galleryItems != null) {
                synchronized (galleryItems) {
                    if (item.position >= 0 && item.position < galleryItems.length) {
                        galleryItems[item.position] = item;
                        notifyItemChanged(item.position);
                        saveMissingColors();
                    }
                }
            }
        }
    };

    // final / anonymous inner class, for caching colors post load
    private CacheSaver saveTask;
    /**
     * Runs on the handler thread after a save. Clearing saveTask allows the next save. The
     * follow-up saveMissingColors picks up items colored while this save ran, and stops once every
     * path has a key in the updated json.
     */
    private final CacheCallback saveCallback = new CacheCallback() {
        @Override
        public void onCacheSaved(JSONObject updated, SettingsStore store) {
            if (updated != null && store != null) {
                ReentrantLock locker = new ReentrantLock();
                locker.lock();

                try {
                    icpJson = updated.toString();
                    prefs = store;
                    saveTask = null;
                } finally {
                    locker.unlock();
                }

                saveMissingColors();
            }
        }
    };

    /**
     * action listener for events that take place on the item list
     */
    interface ItemListener {
        /**
         * called when the primary action button on the tile is clicked
         * @param  position describes which position on the list the item is at.
         */
        void onPrimaryAction(int position);

        /**
         * called when the secondary action button on the tile is clicked
         * @param  position describes which position on the list the item is at.
         */
        void onSecondaryAction(int position);

        /**
         * called when the content area of the tile is clicked.
         * @param position describes which position on the list the item is at.
         */
        void onItemClicked(int position);

        /**
         * called when all images have been colored, regardless of load status
         */
        void onAllColored();
    }

    /**
     * callback listener for view holder events
     */
    public interface ViewHolderListener extends BaseViewHolder.SingleViewHolderEventListener {
        /**
         * called when the image for a holder has been shown.
         * @param position identifies which position the holder is at
         */
        void onImageShown(int position);
    }

    /**
     * interface assists in returning data entry results without utilizing native Android messaging
     */
    private interface ColorCallback {
        void onColorLoaded(GalleryItem colored);
    }

    /**
     * task that will store the icp data in an os safe and async manner.
     */
    private static final class CacheSaver implements Runnable {
        /**
         * Parsed from icpJson when the task was created; updated in place, then handed back as the
         * new cache.
         */
        private final JSONObject json;
        private final ArrayList<GalleryItem> pending;
        private final CacheCallback callback;
        private final SettingsStore store;
        private final Handler handler;

        /**
         * constructor, automatically inits all data that's required to perform work.
         * @param store for data access
         * @param handler for threading
         * @param json cache data
         * @param pending save data
         * @param callback used to notify of the current complete caching action.
         */
        CacheSaver(SettingsStore store, Handler handler, JSONObject json, ArrayList<GalleryItem> pending, CacheCallback callback) {
            this.store = store;
            this.json = json;
            this.pending = pending;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.store != null && this.json != null && this.pending != null) {
               try {
                   int sz =  pending.size();
                   ThumbnailHelper.IconInfo info;
                   GalleryItem pend;
                   JSONObject entry;

                   // insert / update icp data
                   for (int nCtr = 0; nCtr < sz; nCtr++) {
                       pend = this.pending.get(nCtr);

                       if (pend != null) {
                           info = new ThumbnailHelper.IconInfo();
                           // The key built below must match the one saveMissingColors checks:
                           // imagePath + "_1", e.g. "/a.jpg" becomes "/a.jpg_1".
                           info.position = 1;
                           info.average = pend.primaryColor;
                           // Inverse of ColorLoader, which reads iconBase == 0 as lightText. So
                           // lightText true is stored as 0 and read back as true.
                           info.iconBase = !pend.lightText ? (byte) 1 : (byte) 0;
                           info.primary = pend.statusColor;

                           entry = ThumbnailHelper.toJson(info);
                           this.json.put(pend.imagePath + "_" + Byte.toString((byte) 1), entry);
                       }
                   }

                   // persist the updated cache
                   this.store.putString("icp", this.json.toString());

                   // The callback is only posted after a successful write. If anything throws,
                   // saveTask is never cleared, and saveMissingColors starts no further saves.
                   if (this.handler != null) {
                       this.handler.post(new Runnable() {
                           @Override
                           public void run() {
                               if (callback != null) {
                                   callback.onCacheSaved(CacheSaver.this.json, CacheSaver.this.store);
                               }
                           }
                       });
                   }
               } catch (Exception e) {
                   // just in case
               }
            }
        }
    }

    /**
     * private interface assists in returning data entry results without utilizing native Android messaging
     */
    private interface CacheCallback {
        void onCacheSaved(JSONObject jsonObj, SettingsStore prefs);
    }

    /**
     * value class responsible for storing templated gallery item data
     */
    static final class GalleryItem {
        int primaryColor;
        public boolean lightText;
        public int statusColor;
        public String imagePath;
        public int position;
    }

    /**
     * task class responsible for loading color information from desired imagery
     */
    private static class ColorLoader implements Runnable {
        /**
         * Runs on an executor thread, fills in the shared item's fields, then posts the item to
         * the callback.
         */
        private final Context context;
        private final Handler handler;
        private final SettingsStore store;
        private final String key;
        private final GalleryItem item;
        private final ColorCallback callback;

        /**
         * constructor, automatically inits all data that's required to perform work.
         * @param store the object containing the data access utilities
         * @param context access to the current context for image loading needs.
         * @param handler used for posting callbacks to the main thread
         * @param key cached icon color json
         * @param item the item that's to be loaded
         * @param callback used to notify of the current color analysis action
         */
        public ColorLoader(Context context, Handler handler, SettingsStore store, String key, GalleryItem item,
                           ColorCallback callback) {
            this.context = context;
            this.handler = handler;
            this.store = store;
            // Holds the icp json text as it was when the task was submitted, not a single key.
            this.key = key;
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.context != null) {
                // Items with a null or empty path get blue-grey defaults with dark text.
                if (this.item.imagePath != null && this.item.imagePath.length() > 0) {
                    // process the desired icon information
                    ThumbnailHelper.IconInfo info = ThumbnailHelper.loadIconInfo(this.context, this.store, this.key,
                            this.item.imagePath, (byte) 1, false);

                    // check for data and find out where we're at
                    if (info != null) {
                        // When info is null, the item keeps 0 and false but is still reported
                        // below.
                        this.item.primaryColor = info.average;
                        this.item.lightText = info.iconBase == 0;
                        this.item.statusColor = info.primary;
                    }
                } else {
                    // apply default color information
                    Resources res = this.context.getResources();
                    this.item.primaryColor = ViewUtils.resolveColor(res, R.color.primary_blue_grey);
                    this.item.statusColor = ViewUtils.resolveColor(res, R.color.status_blue_grey);
                    this.item.lightText = false;
                }

                // on the ui thread
                if (this.handler != null) {
                    // With no handler nothing is reported, so the slot stays null and a later bind
                    // starts another load.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onColorLoaded(item);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int position) {
        this.bindHolder(viewHolder, position);
    }

    @Override
    @NonNull
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder recycled) {
        // Recycled holders release their resources here.
        this.destroyHolder(recycled);
    }

    /**
     * constructor, automatically inits all data that's required to perform work.
     * @param context holds the context
     * @param items holds the data
     * @param galleryItems holds the template gallery item data
     * @param viewType identifies the type of view, for grid and or compact views
     */
    public GalleryAdapter(Context context, ImageLoader imageSource, UnifiedListItem[] items, GalleryItem[] galleryItems,
                          byte viewType, ItemListener listener, int gridColumns, int columnCount) {
        this.context = context;
        this.items = items;
        // Four workers for color loads; bindHolder creates a new pool if this one has been shut
        // down.
        this.executor = Executors.newFixedThreadPool(4);

        if (this.items != null) {
            int sz = this.items.length;
            // The list path indexes this array without a bounds check, so it must be at least as
            // long as items.
            this.galleryItems = galleryItems;
            this.boundFlags = new boolean[sz];

            for (int nCtr = 0; nCtr < sz; nCtr++) {
                this.boundFlags[nCtr] = false;
            }

            this.coloredFlags = new boolean[sz];

            for (int nCtr = 0; nCtr < sz; nCtr++) {
                this.coloredFlags[nCtr] = false;
            }
        } else {
            this.galleryItems = null;
            this.boundFlags = null;
            this.coloredFlags = null;
        }

        this.viewType = viewType;
        this.itemListener = listener;
        // Context must be non-null here.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageSource = imageSource;
        this.gridColumns = gridColumns;
        this.columnCount = columnCount;
    }

    /**
     * saves any missing icp information so we don't have to reload thumbnails in the future.
     */
    private void saveMissingColors() {
        // Nothing is saved until bindHolder has initialised prefs and icpJson.
        if (this.galleryItems != null && this.prefs != null && this.icpJson != null) {
            ReentrantLock locker = new ReentrantLock();

            locker.lock();

            try {
                ArrayList<GalleryItem> pending = new ArrayList<>();
                // A fresh object on each pass; once submitted, it belongs to the CacheSaver.
                JSONObject json = new JSONObject(this.icpJson);

                // compile items that are missing color information
                for (GalleryItem loop : this.galleryItems) {
                    if (loop != null) {
                        // Items without a path are never saved.
                        if (loop.imagePath != null && !hasKey(json, loop.imagePath + "_" + Byte.toString((byte) 1))) {
                            pending.add(loop);
                        }
                    }
                }

                // only save when something is missing and no save is running yet
                if (pending.size() > 0) {
                    // start the save operation
                    if (this.saveTask == null) {
                        // At most one save runs at a time. The executor is shut down right after
                        // submit, so its thread ends when the task finishes.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        this.saveTask = new CacheSaver(this.prefs, this.handler, json, pending, this.saveCallback);
                        executor.submit(this.saveTask);
                        executor.shutdown();
                    }
                }

            } catch (Exception e) {
                // do nothing
            } finally {
                locker.unlock();
            }
        }
    }

    /**
     * checks to see if the json object contains the desired key and that the value is also valid
     * @param json to check
     * @param key to look for
     * @return true or false depending on success.
     */
    private static boolean hasKey(JSONObject json, String key) {
        // False when the key is absent, or when its value is not a JSON object, since
        // getJSONObject then throws.
        if (json != null) {
            try {
                Iterator<?> iterator = json.keys();

                while (iterator.hasNext()) {
                    if (((String)iterator.next()).equals(key)) {
                        return json.getJSONObject(key) != null;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * gets the max item count
     * @return int value that represents the total number of items
     */
    @Override
    public int getItemCount() {
        return this.items != null ? this.items.length : 0;
    }

    /**
     * resolves whether or not all views have been colored and if yes, share the news.
     * @param position where the color centric item is at.
     */
    private void markColored(int position) {
        // Locks coloredFlags before boundFlags, and any code taking both must keep that order.
        // onAllColored is called on every call that passes the check, so it can fire more than
        // once.
        if (this.coloredFlags != null && this.boundFlags != null) {
            // appropriate save points
            synchronized (this.coloredFlags) {
                synchronized (this.boundFlags) {
                    if (position >= 0 && position < this.coloredFlags.length) {
                        if (position < this.boundFlags.length) {
                            this.coloredFlags[position] = true;

                            // check all bound states
                            boolean success = true;
                            for (boolean bOn : this.boundFlags) {
                                if (bOn && !this.coloredFlags[position]) {
                                    success = false;
                                    break;
                                }
                            }

                            // show stats or whatever a view needs.
                            if (success && this.itemListener != null) {
                                this.itemListener.onAllColored();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     * <p/>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        return this.viewType;
    }

    /**
     * creates an appropriate view holder for the current type and position.
     * @param parent provides access to the parent structure
     * @param viewType where the viewType is to be created
     * @return BaseViewHolder derived instance
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Types other than 1 and 0 yield null.
        View view;

        // attempt create
        if (viewType == 1) {
            view = this.inflater.inflate(R.layout.media_image_list_view_holder, parent, false);
            return new MediaImageListViewHolder(view);
        } else if (viewType == 0) {
            view = this.inflater.inflate(R.layout.media_image_grid_view_holder, parent, false);
            return new MediaImageGridViewHolder(view, this.gridColumns);
        } else {
            return null;
        }
    }

    /**
     * allows the external class to force update a gallery item represented on the view.  sample case is,
     * when we're waiting for the color to finish loading before updating the view.
     * @param update object to update
     */
    public void updateItem(UnifiedListItem update) {
        if (update != null) {
            // Assumes items and its entries are non-null. Only the first entry with a matching
            // refID is replaced and refreshed.
            int sz = this.items.length;
            for (int nCtr = 0; nCtr < sz; nCtr++) {
                if (this.items[nCtr].refID == update.refID) {
                    this.items[nCtr] = update;
                    this.notifyItemChanged(nCtr);
                    return;
                }
            }
        }
    }

    /**
     * removes all custom assets and gc-safe, related code associated with the holder.
     * @param holder we're targeting
     */
    public void destroyHolder(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * binds a view holder to its new position
     * @param holder to bind
     * @param position where the holder is located within the view
     */
    @SuppressLint("RecyclerView")
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        if (this.items != null && items.length > 0) {
            MediaImageGridViewHolder gridHolder;

            // for grid or list case / identifies how a view can represent that its the last item set
            boolean isLast = false;
            // Last-row detection, e.g. 10 items in 3 columns: 10 % 3 = 1, so only position 9 is
            // last. With 9 items, 9 % 3 = 0 becomes 3, so positions 6 to 8 are last. With
            // columnCount <= 0, no position is last.
            if (this.columnCount > 0) {
                int realCount = this.items.length % this.columnCount;
                if (realCount == 0) {
                    realCount = this.columnCount;
                }

                isLast = position >= this.items.length - realCount;
            }

            // track the fact that the position's view has been bound
            if (position >= 0 && position < this.boundFlags.length) {
                synchronized (this.boundFlags) {
                    this.boundFlags[position] = true;
                }
            }

            // bind / init the view holder
            boolean needsLoad = false;
            if (holder instanceof MediaImageListViewHolder) {
                ((MediaImageListViewHolder) holder).bindData(this.context, this.imageSource, position, this.items[position],
                        isLast, this.viewHolderListener);
                // List holders trigger a color load, but the loaded colors are only stored, never
                // applied to the list holder.
                needsLoad = this.galleryItems != null && this.galleryItems[position] == null;
            } else if (holder instanceof MediaImageGridViewHolder) {
                // setup the basics
                gridHolder = (MediaImageGridViewHolder) holder;
                gridHolder.bindData(this.imageSource, position, this.items[position], isLast, viewHolderListener);

                // only do this for grid views, and assign it to what we have in cache.
                if (this.galleryItems != null) {
                    synchronized (this.galleryItems) {
                        // The grid path neither loads nor applies colors unless an itemListener is
                        // set.
                        if (position >= 0 && position < galleryItems.length && this.itemListener != null) {
                            if (this.galleryItems[position] == null) {
                                needsLoad = true;
                            } else {
                                // assign color to grid view item right away, utilizing color cache info
                                gridHolder.assignColoring(this.context.getResources(), this.galleryItems[position].primaryColor,
                                        this.galleryItems[position].lightText);
                            }
                        }
                    }
                }
            }

            // load color data in bg thread
            if (needsLoad) {
                // The bounds are checked again because the list path sets needsLoad without them.
                synchronized (this.galleryItems) {
                    if (position >= 0 && position < galleryItems.length && this.itemListener != null) {
                        // template item that the background color load fills in
                        GalleryItem item = new GalleryItem();
                        // displayImage may already hold the thumbnail file path set by
                        // ThumbnailLoader.
                        item.imagePath = this.items[position].displayImage;
                        item.position = position;

                        // ensure the cache executors are going strong
                        if (this.executor.isShutdown()) {
                            this.executor = Executors.newFixedThreadPool(4);
                        }

                        // init the settings object as needed
                        if (this.prefs == null) {
                            this.prefs = new SettingsStore(this.context, "gallery", true, (byte) 0);
                        }

                        // Read once per adapter. An empty value becomes "{}" so that new
                        // JSONObject in saveMissingColors can parse it.
                        if (this.icpJson == null) {
                            this.icpJson = this.prefs.getString("icp", true);

                            if (this.icpJson == null || this.icpJson.length() == 0) {
                                this.icpJson = "{}";
                            }
                        }

                        // run it
                        this.executor.submit(new ColorLoader(this.context, this.handler, this.prefs, this.icpJson,
                                item, this.colorCallback));
                    }
                }
            }
        }
    }
}
