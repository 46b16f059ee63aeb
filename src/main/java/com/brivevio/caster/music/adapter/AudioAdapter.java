package com.brivevio.caster.music.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicBrowserFragment;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.CellMetrics;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.holders.MediaAlbumViewHolder;
import com.brivevio.caster.music.holders.MediaAudioViewHolder;
import com.brivevio.caster.music.holders.MediaTextViewHolder;
import com.brivevio.caster.music.holders.MediaTrackViewHolder;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Adapter for the music browser lists. It either loads items from sourceType and sourceId or takes
 * a caller's array. details and overflowOpen run parallel to items: slot i of each belongs to
 * items[i], and both are rebuilt together in initItemDetails.
 */
public class AudioAdapter extends RecyclerView.Adapter {
    // layout inflater
    private final LayoutInflater inflater;
    // context
    private final Context context;
    // resources
    private final Resources resources;
    // image loader
    private final ImageLoader thumbnailLoader;
    // items
    private MediaQueries.MediaItem[] items;
    // overflow open array for caching
    private boolean[] overflowOpen;
    // cached color details per item
    private CellMetrics[] details;
    // individual item view type
    private byte defaultViewType;
    // listener
    private MusicBrowserFragment.ItemActionListener clickListener;
    private final MusicBrowserFragment.MusicSelectionCallback actionListener;
    // executor
    private ExecutorService executor;
    // data for generating items
    private long sourceId;
    /**
     * Source types 0, 6, 7 and 8 send clicks to actionListener instead of clickListener. Types 6,
     * 7 and 8 also force view type 1 when loaded.
     */
    private byte sourceType;
    // selected index
    private final int selectedIndex;
    // grid span
    private final int gridSpan;
    // app
    private final ExtendedApp app;
    // animation config
    private final AnimationConfig.Timings artCache;
    // preferences
    private final SettingsStore preferences;
    // span count, used to find the items of the last row
    private final int spanCount;
    /**
     * Set when a click starts a transition while setting 103 is on. While it is true, clicks and
     * actions are ignored until clearItemSelection or clearAllSelections resets it.
     */
    private boolean actionPending = false;

    /*
     *  viewHolderListener
     *  handles the view holder events
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            onItemClick(position, null);
        }

        // Action codes handled: 4 removes, 2 plays, 0 chooses, 1 queues. Any other code only
        // closes the overflow. Nothing happens while an action is pending or when the position is
        // out of range.
        @Override
        public void onActionClick(byte action, int position) {
            // check for null and bounds
            if (items != null && !actionPending && position >= 0 && position < items.length) {
                // always ensure overflow is closed
                onOverflowStateChange(false, position);
                // check the action, if present
                if (action == 4) {
                    // notify the action listener, if it's present
                    if (actionListener != null) {
                        actionListener.onItemRemoved(items[position]);
                    }
                } else if (action == 2) {
                    // play the item
                    if (actionListener != null) {
                        actionListener.onItemPlayed(items[position]);
                    }
                } else if (action == 0) {
                    // chose the item
                    if (actionListener != null) {
                        actionListener.onItemChosen(items[position]);
                    }
                } else if (action == 1) {
                    // queue the item
                    if (actionListener != null) {
                        actionListener.onItemQueued(items[position]);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds) {
            onItemClick(position, bounds, null);
        }

        @Override
        public void onOverflowStateChange(boolean open, int position) {
            // update the overflow state
            if (overflowOpen != null && position >= 0 && position < overflowOpen.length) {
                overflowOpen[position] = open;
            }
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            // ignore clicks while an action is pending
            if (!actionPending && position >= 0 && items != null && position < items.length) {
                // These source types never reach clickListener; they report to actionListener
                // below instead.
                boolean exclude = sourceType == 0 || sourceType == 6 ||
                        sourceType == 7 || sourceType == 8;
                // Items already marked selected do not start another choose or transition.
                if (!items[position].selected && clickListener != null && !exclude) {
                    // call chosen
                    if (sourceType == 1) {
                        // Source type 1 chooses directly without a transition, so actionPending
                        // stays false.
                        clickListener.onItemChosen(items[position]);
                    } else {
                        // With setting 103 on, further clicks are blocked and the item is shown as
                        // visible until the selection is cleared.
                        if (app != null && app.isSettingEnabled(103)) {
                            actionPending = true;
                            items[position].visible = true;
                        }
                        // No transition is sent while details is null. details[position] itself
                        // may still be null if the colors have not been computed yet.
                        if (details != null) {
                            clickListener.onItemTransition(items[position], details[position], bounds, sourceType, position, listener);
                        }
                    }
                }
                // Excluded source types start a selection on the first click. A click on an
                // already selected item opens its sub items instead.
                if (exclude && actionListener != null) {
                    if (!items[position].selected) {
                        // store the current data on the listener
                        AudioViewBuilder.LayoutState state = new AudioViewBuilder.LayoutState();
                        state.item = items[position];
                        state.bounds = bounds;
                        state.orientation = resources.getConfiguration().orientation;

                        actionListener.onItemsSelectedWithState(items, position, state);
                    } else {
                        // item is in selection mode - show subitems
                        AudioViewBuilder.ItemBinding bindingState = new AudioViewBuilder.ItemBinding();
                        // set the vars used for binding
                        bindingState.item = items[position];
                        bindingState.album = details[position];
                        // Falls back to metrics built from the album id when no colors are cached
                        // for this position.
                        if (bindingState.album == null) {
                            bindingState.album = CellMetrics.create(resources, bindingState.item.albumId);
                        }
                        bindingState.bounds = bounds;
                        actionListener.onItemWithSubItems(items[position], items, bindingState);
                    }
                }
            }
        }
    };

    /*
     *  detailsListener
     *  receives the details computed in the background
     */
    private final ItemUpdateListener detailsListener = new ItemUpdateListener() {
        // Runs on the UI thread, posted by ArtLoaderTask. Results whose index falls outside
        // details are dropped. Only highlighted results redraw, and ArtLoaderTask items are always
        // highlighted.
        @Override
        public void onItemUpdated(CellMetrics cellMetrics) {
            // check for null and assign
            if (cellMetrics != null && details != null && cellMetrics.index >= 0 && cellMetrics.index < details.length) {
                details[cellMetrics.index] = cellMetrics;
                // redraw the item if requested
                if (cellMetrics.highlighted) {
                    notifyItemChanged(cellMetrics.index);
                }
            }
        }
    };

    /*
     *  ItemUpdateListener
     *  event listener for when we're re-drawing a specific cell
     */
    private interface ItemUpdateListener {
        /*
         *  onItemUpdated
         *  called to update the view
         */
        void onItemUpdated(CellMetrics cellMetrics);
    }

    /*
     *  onBindViewHolder
     *  called to bind the item to the holder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /*
     *  onCreateViewHolder
     *  called to create the view
     */
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // call releaseHolder
        releaseHolder((BaseViewHolder)holder);
    }

    /*
     *  constructor
     *  loads the items from the given source
     */
    public AudioAdapter(Context context, byte sourceType, byte viewType, long sourceId, int gridSpan,
                        MusicBrowserFragment.MusicSelectionCallback actionListener, MusicBrowserFragment.ItemActionListener clickListener,
                        int spanCount, int selectedIndex) {
        // set data
        this.context = context;
        resources = context.getResources();
        this.defaultViewType = viewType;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.clickListener = clickListener;
        this.gridSpan = gridSpan;
        // Six worker threads compute art colors. release() shuts them down, and bindHolder builds
        // a new pool if a color load is needed afterwards.
        executor = Executors.newFixedThreadPool(6);
        this.actionListener = actionListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailLoader = new ImageLoader(context);
        app = (ExtendedApp) context.getApplicationContext();
        artCache = AnimationConfig.getInstance().getTimings();
        this.spanCount = spanCount;
        // The "icp" entry of this store holds the cached icon colors read in bindHolder.
        this.preferences = new SettingsStore(context, "audio", true, (byte) 0);
        this.selectedIndex = selectedIndex;

        // Must run after sourceType, sourceId and selectedIndex are assigned, since loading and
        // selection depend on them.
        loadItems();
    }

    /*
     *  constructor
     *  the constructor requires the user to pass media items
     */
    public AudioAdapter(Context context, MediaQueries.MediaItem[] items, byte defaultViewType, int gridSpan,
                        MusicBrowserFragment.MusicSelectionCallback actionListener, int spanCount, int selectedIndex) {
        // set data
        this.context = context;
        resources = context.getResources();
        // sourceType stays 0 here. Clicks therefore go to actionListener, holders are created with
        // enabled false, and album ids are never resolved.
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.defaultViewType = defaultViewType;
        this.gridSpan = gridSpan;
        executor = Executors.newFixedThreadPool(6);
        this.actionListener = actionListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailLoader = new ImageLoader(context);
        app = (ExtendedApp) context.getApplicationContext();
        artCache = AnimationConfig.getInstance().getTimings();
        preferences = new SettingsStore(context, "audio", true, (byte) 0);
        this.spanCount = spanCount;

        // false skips the favorites lookup for a caller supplied list.
        initItemDetails(false);
    }

    /*
     *  release
     *  free up resources
     */
    public void release() {
        // release image loader
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
        // get executor shut down
        if (executor != null) {
            // Tasks already submitted still run after shutdown, so a result may arrive after
            // release.
            executor.shutdown();
        }
    }

    /*
     *  clearItemSelection
     *  clears a list or item selection state
     */
    public void clearItemSelection(int index, boolean notify) {
        // actionPending is cleared for any valid index. The visible flag is reset and redrawn only
        // when notify is true.
        if (items != null && index >= 0 && index < items.length) {
            actionPending = false;
            if (notify) {
                items[index].visible = false;
                this.notifyItemChanged(index);
            }
        }
    }

    /*
     *  clearAllSelections
     *  clears all selection states
     */
    public void clearAllSelections() {
        // The pending flag is cleared even when items is null.
        actionPending = false;
        // check for null
        if (items != null) {
            // loop through items to clear all visible
            int count = items.length;
            // set flag
            boolean itemChanged;
            for (int i = 0; i < count; i++) {
                itemChanged = false;
                if (items[i].visible) {
                    items[i].visible = false;
                    itemChanged = true;
                }
                // notify if item has changed visibility
                if (itemChanged) {
                    // Only items whose flag actually changed are redrawn.
                    this.notifyItemChanged(i);
                }
            }
        }
    }

    /*
     *  loadItems
     *  loads items and sets that data
     */
    private void loadItems() {
        // load items
        items = MediaQueries.getMediaItems(context, sourceType, sourceId, true);
        initItemDetails(true);
        // these source types always use the text view type
        if (sourceType == 6 || sourceType == 7 || sourceType == 8) {
            // override
            this.defaultViewType = 1;
        }
    }

    /*
     *  initItemDetails
     *  initializes the per item details and favorite flags
     */
    private void initItemDetails(boolean colors) {
        // With null items, details and overflowOpen stay null, and the guards elsewhere skip per
        // item work.
        if (items != null) {
            int count = items.length;
            details = new CellMetrics[count];
            for (int i = 0; i < count; i++) {
                details[i] = null;
            }
            // init overflow
            overflowOpen = new boolean[count];
            for (int i = 0; i < count; i++) {
                overflowOpen[i] = false;
            }

            // An out of range selectedIndex, such as -1, selects nothing.
            if (selectedIndex >= 0 && selectedIndex < count) {
                items[selectedIndex].visible = true;
            }

            // mark favorites
            if (colors) {
                // determine the favorites data based on the source type
                MediaItem[] favorites;
                // Each source type reads its own favorites category: 2 reads 3, 1 reads 4, 3 reads
                // 6 and 4 reads 5. Every other type reads 2.
                if (sourceType == 2) {
                    favorites = FavoritesStore.loadEntries(context, (byte) 3, false);
                } else if (sourceType == 1) {
                    favorites = FavoritesStore.loadEntries(context, (byte) 4, false);
                } else if (sourceType == 3) {
                    favorites = FavoritesStore.loadEntries(context, (byte) 6, false);
                } else if (sourceType == 4) {
                    favorites = FavoritesStore.loadEntries(context, (byte) 5, false);
                } else {
                    favorites = FavoritesStore.loadEntries(context, (byte) 2, false);
                }
                // loop through the items
                for (MediaQueries.MediaItem item : items) {
                    // This only ever sets expanded; nothing here clears it.
                    if (FavoritesStore.containsId(favorites, item.mediaId)) {
                        item.expanded = true;
                    }
                }
            }
        }
    }

    /*
     *  getItemCount
     *  required method that must be overridden
     */
    @Override
    public int getItemCount() {
        // returns the number of items in the list
        return items != null ? items.length : 0;
    }

    /*
     *  createPlaybackRequest
     *  builds a layout state holding all items of this adapter
     */
    public AudioViewBuilder.LayoutState createPlaybackRequest() {
        // ensure media exists
        if (items != null && items.length > 0 && resources != null) {
            // Starts from the first item and attaches the whole array. Returns null when there are
            // no items.
            AudioViewBuilder.LayoutState layoutState = new AudioViewBuilder.LayoutState();
            // set the item
            layoutState.item = items[0];
            layoutState.items = items;
            // get the orientation
            layoutState.orientation = resources.getConfiguration().orientation;
            return layoutState;
        }
        // media was null, do nothing
        return null;
    }

    /*
     *  getItemViewType
     *  returns the view type of the item
     */
    @Override
    public int getItemViewType(int position) {
        // A playing item always uses view type 2. Every other item uses defaultViewType.
        if (items != null && items[position].playing) {
            return 2;
        }
        return defaultViewType;
    }

    /*
     *  createHolder
     *  called by the class to create the view holders
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // base item
        boolean enabled = sourceType != 0 && app != null && app.isSettingEnabled(103);

        // create the view based on type
        if (viewType == 2) {
            // highlighted audio holder
            View view = inflater.inflate(R.layout.media_audio_header_view_holder, parent, false);
            return new MediaTextViewHolder(view);
        } else if (viewType == 0) {
            // inflate
            CardView view = (CardView)inflater.inflate(R.layout.media_audio_grid_view_holder, parent, false);
            // return a new view holder that displays the contents of data
            MediaAlbumViewHolder holder = new MediaAlbumViewHolder(view, artCache, gridSpan, enabled);
            // enabled is false for source type 0 and whenever setting 103 is off.
            return holder;
        } else if (viewType == 1) {
            // inflate
            View view = inflater.inflate(R.layout.media_audio_text_view_holder, parent, false);
            // return a new view holder that displays the contents of data
            MediaAudioViewHolder holder = new MediaAudioViewHolder(view, artCache);
            return holder;
        } else if (viewType == 3) {
            // standard track holder
            View view = inflater.inflate(R.layout.media_audio_text_only_view_holder, parent, false);
            // return new holder
            MediaTrackViewHolder holder = new MediaTrackViewHolder(view);
            return holder;
        }
        // return null for anything else
        return null;
    }

    /**
     * Binds by holder class rather than by view type. Grid holders take colors from details first,
     * then from the "icp" JSON in preferences, then from a queued ArtLoaderTask. Items without
     * album art get the default scheme.
     */
    public void bindHolder(@NonNull BaseViewHolder holder, @SuppressLint({ "RecyclerView" }) int position) {
        // resolve the album id for grouped items
        resolveMediaId(position);

        if (items == null) {
            return;
        }

        // whether the colors of the item still need to be loaded
        boolean artNeeded = false;

        // set flag if the item is in the last row
        boolean lastItem = false;
        if (items != null && items.length > 0 && spanCount > 0) {
            // lastItem marks positions in the final, possibly partial row. With 10 items and span
            // 4, 10 % 4 = 2, so positions 8 and 9 are last. With 8 items the remainder 0 becomes
            // 4, so positions 4 to 7 are last.
            int sValue = items.length % spanCount;
            sValue = sValue == 0 ? spanCount : sValue;
            lastItem = position >= items.length - sValue;
        }

        // bind the view based on type
        if (holder instanceof MediaTextViewHolder) {
            // selected item - need to assign some data
            MediaTextViewHolder vh = ((MediaTextViewHolder) holder);
            vh.bindItem(items[position]);
        } else if (holder instanceof MediaAlbumViewHolder) {
            // update the view holder
            MediaAlbumViewHolder vh = (MediaAlbumViewHolder)holder;
            vh.bindItem(context, thumbnailLoader, 160, position, items[position], lastItem, overflowOpen[position], viewHolderListener);

            // apply the colors based on the album art, or lack thereof
            // determine if item is already processed
            if (details != null && position < details.length) {
                // A result cached by an earlier bind or by ArtLoaderTask wins over the preference
                // lookup.
                if (details[position] != null) {
                    vh.applyColorScheme(context, details[position].backgroundColor, details[position].selected);
                } else {
                    // determine if the item has album art
                    String uri = null;
                    if (app != null) {
                        // load the album art
                        uri = MusicLibrary.getInstance().getAlbumArt(app, items[position].albumId);
                    }
                    // a uri implies album art is present
                    if (uri != null) {
                        // album art exists, so look up the stored colors
                        String json = preferences.getString("icp", true);
                        // A missing or empty entry becomes an empty JSON object, so the lookup
                        // finds nothing instead of failing.
                        if (json == null || json.length() == 0) {
                            // reset to defaults
                            json = "{}";
                        }
                        // contains the colors
                        JSONObject colorBundle = ThumbnailHelper.findIconJsonString(json, uri, (byte) 1);
                        // ensure some valid data exists
                        if (colorBundle != null) {
                            // A parse failure leaves details[position] null and artNeeded false.
                            // No background load is queued on this bind, and no color scheme is
                            // applied.
                            try {
                                ThumbnailHelper.IconInfo colors;
                                colors = ThumbnailHelper.parseIconInfo(colorBundle);
                                // ensure colors is not null
                                if (colors != null) {
                                    // populate object
                                    CellMetrics item = new CellMetrics();
                                    // set the thumbnail and the color scheme of the item
                                    item.trackId = items[position].albumId;
                                    item.index = position;
                                    item.backgroundColor = colors.average;
                                    item.overlayColor = colors.primary;
                                    item.state = ThumbnailHelper.loadColorScheme(resources, colors.group).accentIndex;
                                    // selected is true when iconBase is 0, the same rule
                                    // ArtLoaderTask uses.
                                    item.selected = colors.iconBase == 0;
                                    // set the item in the details arr
                                    details[position] = item;
                                    // apply the color scheme
                                    vh.applyColorScheme(context, details[position].backgroundColor, details[position].selected);
                                }
                            } catch (Exception ignored) {}
                        } else {
                            // colors were not found
                            artNeeded = true;
                        }
                    } else {
                        // album image wasn't found, default colors applied
                        vh.applyDefaultColorScheme(context);
                    }
                }
            }
        } else if (holder instanceof MediaAudioViewHolder) {
            // update the view holder
            MediaAudioViewHolder vh = (MediaAudioViewHolder)holder;
            // List and track holders get no color scheme; only grid holders use details.
            vh.bindItem(context, position, items[position], lastItem, overflowOpen[position], false, viewHolderListener);
        } else if (holder instanceof MediaTrackViewHolder) {
            // update the view holder
            MediaTrackViewHolder vh = (MediaTrackViewHolder)holder;
            vh.bindTrack(context, position, items[position], position == 0, lastItem, true,
                    false, false, false, false, viewHolderListener);
        }
        // requires album art colors
        if (artNeeded) {
            // package item
            if (position >= 0 && position < details.length) {
                CellMetrics item = new CellMetrics();
                item.trackId = items[position].albumId;
                item.index = position;
                // highlighted makes detailsListener redraw this position when the colors arrive.
                item.highlighted = true;
                // release() may have shut the pool down. A new six thread pool keeps color loading
                // working for later binds.
                if (executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(6);
                }
                // fire the runnable and pass the item
                executor.submit(new ArtLoaderTask(context, resources, item, detailsListener));
            }
        }
    }

    public void releaseHolder(@NonNull BaseViewHolder holder) {
        holder.destroy();
    }

    /*
     *  resolveMediaId
     *  sets the album id of a grouped item to the first of its albums that has art
     */
    private void resolveMediaId(int position) {
        // Only source types 1, 4 and 3 look up album ids; all others leave albumId unchanged. The
        // id is written only while it is still -1, so the first album with art sticks.
        long[] albumIds = null;
        // get the album ids for the source type
        if (sourceType == 1) {
            albumIds = MediaQueries.getArtistAlbumIds(context, items[position].mediaId);
        } else if (sourceType == 4) {
            albumIds = MediaQueries.getPlaylistAlbumIds(context, items[position].mediaId);
        } else if (sourceType == 3) {
            albumIds = MediaQueries.getGenreAlbumIds(context, items[position].mediaId);
        }
        // make sure album ids exists
        if (albumIds != null && context != null) {
            // make sure the album id isn't set yet
            if (items[position].albumId == -1 && albumIds.length > 0) {
                // get the app
                ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                // ensure instance of app is valid
                if (app != null) {
                    // loop through the array
                    int count = albumIds.length;
                    // If no album has art, the loop ends with an empty or null uri and albumId is
                    // left at -1.
                    String uri = "";
                    long albumId = -1;
                    for (int i = 0; i < count; i++) {
                        // get the album id
                        albumId = albumIds[i];
                        // get the uri
                        uri = MusicLibrary.getInstance().getAlbumArt(context, albumId);
                        // break if uri is present
                        if (uri != null && uri.length() > 0) {
                            break;
                        }
                    }
                    // make sure there's a valid uri
                    if (uri != null && uri.length() > 0 && albumId != -1) {
                        // set the id
                        items[position].albumId = albumId;
                    }
                }
            }
        }
    }

    /*
     *  ArtLoaderTask
     *  loads the album art colors of an item
     */
    private static class ArtLoaderTask implements Runnable {
        /**
         * Fills colors into item from the album art icon info. It uses the blue grey defaults when
         * there is no art or no icon info.
         */
        ArtLoaderTask(Context context, Resources resources, CellMetrics item, ItemUpdateListener listener) {
            this.context = context;
            this.resources = resources;
            this.item = item;
            this.listener = listener;
        }

        @Override
        public void run() {
            // get the album uri
            String album = MusicLibrary.getInstance().getAlbumArt(context, item.trackId);
            // setup flag
            boolean use_defaults = true;

            // a uri implies album art is present
            if (album != null && album.length() > 0) {
                // load icon info
                ThumbnailHelper.IconInfo icon = ThumbnailHelper.getIconInfo(context, "audio", album, (byte) 1);
                if (icon != null) {
                    item.backgroundColor = icon.average;
                    item.overlayColor = icon.primary;
                    // Same selected rule as bindHolder: true when iconBase is 0.
                    item.selected = icon.iconBase == 0;
                    use_defaults = false;
                }
            }

            // last check is to set the defaults if necessary
            if (use_defaults) {
                item.backgroundColor = ViewUtils.resolveColor(resources, R.color.primary_blue_grey);
                item.overlayColor = ViewUtils.resolveColor(resources, R.color.positive_blue_grey);
                // Default colors never mark the item selected.
                item.selected = false;
            }

            // notify activity if listener is present
            if (listener != null) {
                // catch errors
                try {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        // Delivered on the UI thread because detailsListener writes details and
                        // calls notifyItemChanged. If context is not an Activity, the cast fails,
                        // the exception is swallowed and the result is dropped.
                        @Override
                        public void run() {
                            listener.onItemUpdated(item);
                        }
                    });
                } catch (final Exception ignored) {}
            }
        }

        private final Context context;
        private final Resources resources;
        private final CellMetrics item;
        private final ItemUpdateListener listener;
    }
}
