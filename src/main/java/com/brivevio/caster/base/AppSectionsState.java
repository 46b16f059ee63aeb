/*
 * Holds per-section application state in fields of an Application subclass, so it outlives any
 * activity, and activities read and write it through accessors. Most members are plain get/set
 * pairs. One-shot signals use a request method that sets a flag and a consume method that returns
 * and clears it, so one request is seen by only one consumer. Type mappings live in a lazily
 * created map, and each change to it raises a queue-changed flag read by consumeQueueChanged. The
 * recent items and album arrays grow by being copied into a longer array, and the per-service
 * settings stores are built on first access.
 */
package com.brivevio.caster.base;

import com.onedrive.sdk.extensions.IOneDriveClient;
import com.brivevio.caster.files.BaseFileBrowser;
import com.brivevio.caster.home.main.HomeListFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.CellMetrics;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.google.api.services.drive.Drive;

import java.util.HashMap;
import java.util.Map;

/**
 * custom application class in charge of storing state based data specific to the different sections
 * of the application while not being dependent on any activity lifecycle
 */
public abstract class AppSectionsState extends AppSettingsState {

    /**
     * HQCP
     */
    private String sourceKey;
    private IOneDriveClient requestState;
    private FeedJson.Section section;
    /**
     * Each of these arrays is replaced whole by its setter; recentItems is also replaced by a
     * longer copy in addRecentItem, and adjustItemCount changes counts inside its entries.
     */
    private FeedJson.MediaItem[] mediaItems, recentItems, featuredItems, relatedItems, searchItems;
    private FeedJson.ViewState viewState;
    private int currentPage, pageCount;
    private boolean showHeader = false, searchMode = false;
    private boolean forcedRefresh = false, pendingRefresh, pendingDisplay = false;
    private boolean active;
    private String currentKey;
    /**
     * Type lookup table used by the mapping methods; it stays null until the first successful
     * addMapping, and every reader checks for null before using it.
     */
    private HashMap<String, String> valueMap;
    private boolean busy = false;
    /**
     * A non-null playback state passed to setPlaybackState clears one of primaryMedia or
     * secondaryMedia, so these fields are not independent of playbackState.
     */
    private BaseHQCPPlayerActivity.PlaybackState2 playbackState;
    private BaseHQCPPlayerActivity.HQCPPlayerParams primaryMedia, secondaryMedia;

    /**
     *
     * @return  section index of this state
     */
    public int getSectionIndex(){
        // Stays 0 until setSectionIndex is given a positive value.
        return sectionIndex;
    }

    public void setSectionIndex(int index){
        // Zero and negative values are ignored: setSectionIndex(3) then setSectionIndex(0) leaves
        // 3, so once a positive index is stored this method cannot bring it back to 0.
        if (index > 0){sectionIndex = index;}
    }

    /**
     * number of home tabs last built, and the status bar height the home screen measured.
     */
    private int sectionCount, statusBarHeight;
    public int getSectionCount(){
        return sectionCount;
    }
    public void setSectionCount(int count){
        sectionCount = count;
    }
    public void setStatusBarHeight(int height){
        statusBarHeight = height;
    }

    /**
     * returns the timestamp of this state
     * @return  timestamp of this state
     */
    public long getTimestamp(){
        return timestamp;
    }

    /**
     * resets timestamp
     */
    public void resetTimestamp(){
        // Wall-clock milliseconds; until the first reset the field is 0, so a timestamp of 0 means
        // it was never reset.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Set through setActiveState; it is separate from the active flag that markActive and
     * markInactive control.
     */
    private boolean activeState;
    // section index of this state
    private int sectionIndex = 0;
    // time of the last timestamp reset
    private long timestamp = 0;
    /**
     * auto refresh and re-check needed flags and related functions
     */
    public void setActiveState(boolean flag){
        activeState = flag;
    }
    private       boolean       autoRefreshFlag;
    /**
     * Repeated requests before a consume collapse into one, because the flag is a single boolean,
     * not a counter.
     */
    public void requestRefresh(){
        autoRefreshFlag = true;
    }
    public boolean consumeRefreshFlag(){
        // Read-and-clear: after requestRefresh, only the first consumeRefreshFlag returns true and
        // later calls return false until the next request.
        if (autoRefreshFlag) {
            autoRefreshFlag = false; return true;
        }return false;
    }
    private boolean  cacheFavoritesFlag;
    public void requestRecheck(){
        cacheFavoritesFlag = true;
    }
    public boolean consumeRecheckFlag(){
        // Same read-and-clear rule as consumeRefreshFlag, for the flag raised by requestRecheck.
        if (cacheFavoritesFlag) {
            cacheFavoritesFlag = false; return true;
        }return false;
    }

    /**
     * home screen
     */
    private boolean refreshItemsFlag;
    /**
     * Package-private, so only classes in this package can raise the reload flag;
     * consumeReloadFlag clears it on read.
     */
    void requestReload(){
        refreshItemsFlag = true;
    }
    public boolean consumeReloadFlag() {
        if (refreshItemsFlag) {
            refreshItemsFlag = false; return true;
        }
        return false;
    }

    public void setLoadedAt(int position){
        loadedAt = position;
    }
    public int getLoadedAt(){return loadedAt;}
    private HomeListFragment.HomeState  homeState;
    private int                         loadedAt = 0;
    public void setHomeState(HomeListFragment.HomeState state){
        homeState = state;
    }
    public HomeListFragment.HomeState getHomeState(){
        return   homeState;
    }
    // returns true only on the first call
    public boolean tryClaim(){
        // instanceLoadClaim is private and no method here clears it, so after the first true every
        // later call on this object returns false.
        if (instanceLoadClaim) return false;
        instanceLoadClaim = true;
        return true;
    }
    private boolean instanceLoadClaim;

    /**
     * MediaStore Audio Feature section.
     */
    private AudioViewBuilder.ItemBinding currentBinding;
    private MediaQueries.MediaGroup currentGroup;
    private byte                    displayMode;
    private CellMetrics             cellMetrics;
    // flag to check outstanding drive request
    private boolean drivePending;

    /**
     * selectedIndex has no initializer and so starts at 0, like viewMode and restoredPosition.
     */
    private int viewMode = 0, selectedIndex, restoredPosition = 0;
    void setViewMode(int mode){
        viewMode = mode;
    }
    public int getViewMode(){
        return viewMode;
    }

    public void setSelectedIndex(int index){
        selectedIndex = index;
    }
    public int getSelectedIndex(){
        return selectedIndex;
    }
    public void setDisplayMode(byte mode){
        displayMode = mode;
    }
    public byte getDisplayMode(){
        return displayMode;
    }
    public void setRestoredPosition(int position){
        restoredPosition = position;
    }
    public int getRestoredPosition(){
        return restoredPosition;
    }
    public void setCurrentGroup(MediaQueries.MediaGroup group){
        currentGroup = group;
    }
    public MediaQueries.MediaGroup getCurrentGroup(){
        return currentGroup;
    }
    public String getCurrentItemThumb(){
        String album = null;
        MediaQueries.MediaGroup group = getCurrentGroup();
        // The index must lie inside the array; for example, with 3 items an index of 3 or -1 gives
        // null, not an exception.
        if ((group != null) && (group.items != null) && (group.index >= 0) && (group.index < group.items.length)){
            // A null slot at a valid index also yields null, as does an item whose thumb is
            // null.
            if (group.items[group.index] != null) album = group.items[group.index].thumb;
        }return album;
    }
    /**
     * Path of the current item of the music group, or null under the same conditions as
     * getCurrentItemThumb. The music rows compare their paths with it to mark the playing song.
     */
    public String getCurrentItemPath(){
        String path = null;
        MediaQueries.MediaGroup group = getCurrentGroup();
        // Same checks as getCurrentItemThumb: with items of length 2 and index 1, the path of
        // items[1] is returned, or null if that slot is null.
        if ((group != null) && (group.items != null) && (group.index >= 0) && (group.index < group.items.length)){
            if (group.items[group.index] != null) path = group.items[group.index].path;
        }return path;
    }
    public void setWindowTitle(String title){
        windowTitle = title;
    }
    public String getWindowTitle(){
        return windowTitle;
    }
    private String windowTitle;
    public void setCurrentBinding(AudioViewBuilder.ItemBinding binding){
        currentBinding = binding;
    }
    public AudioViewBuilder.ItemBinding getCurrentBinding(){
        return currentBinding;
    }
    public void setVideoEntry(VideoQuery.VideoEntry entry){
        videoEntry = entry;
    }
    public VideoQuery.VideoEntry getVideoEntry(){
        return videoEntry;
    }
    private VideoQuery.VideoEntry videoEntry;
    public void setAccountReady(boolean   flag){
        accountReady = flag;
    }
    public boolean isAccountReady(){
        return accountReady;
    }
    private boolean        accountReady;
    public void setZoomLevel(float level){
        zoomLevel = level;
    }
    public float getZoomLevel(){
        return zoomLevel;
    }
    private float zoomLevel;
    public void setListPosition(int position){
        listPosition = position;
    }
    public int getListPosition(){
        return listPosition;
    }
    private int listPosition = 0;
    void setInitialized(boolean flag){
        initialized = flag;
    }
    public boolean isInitialized(){
        return initialized;
    }
    private boolean initialized = false;
    public void setMediaList(MediaItem[] mediaList){
        mediaList_local = mediaList;
    }
    public MediaItem[] getMediaList(){
        return mediaList_local;
    }
    private MediaItem[] mediaList_local;
    public void setMediaKind(byte kind){
        mediaKind_local = kind;
    }
    public byte getMediaKind(){
        return mediaKind_local;
    }
    private byte mediaKind_local;
    public void setExtraItems(FeedJson.MediaItem[] extraItems){
        extraItems_local = extraItems;
    }
    public FeedJson.MediaItem[] getExtraItems(){
        return extraItems_local;
    }
    private FeedJson.MediaItem[] extraItems_local;
    public void setCachedItems(FeedJson.MediaItem[] cachedItems){
        cachedItems_local = cachedItems;
    }
    public FeedJson.MediaItem[] getCachedItems(){
        return cachedItems_local;
    }
    private FeedJson.MediaItem[] cachedItems_local;

    public void setLayoutState(AudioViewBuilder.LayoutState state){
        layoutState = state;
    }
    public AudioViewBuilder.LayoutState getLayoutState(){
        return layoutState;
    }
    private AudioViewBuilder.LayoutState layoutState;
    public void setDrivePending(boolean flag){
        drivePending = flag;
    }
    public boolean isDrivePending(){
        return drivePending;
    }
    public void setCellMetrics(CellMetrics cellMetrics){
        this.cellMetrics = cellMetrics;
    }
    public CellMetrics getCellMetrics(){return this.cellMetrics;}
    private Drive driveService;
    public Drive getDriveService(){
        return driveService;
    }
    public void setDriveService(Drive driveService){
        this.driveService = driveService;
    }
    private String lastSearch;
    public String getLastSearch(){
        return lastSearch;
    }
    public void setLastSearch(String lastSearch){
        this.lastSearch = lastSearch;
    }
    private BaseFileBrowser.SavedState fileBrowserState;
    public void setFileBrowserState(BaseFileBrowser.SavedState state){
        fileBrowserState = state;
    }
    public BaseFileBrowser.SavedState getFileBrowserState(){
        return fileBrowserState;
    }
    public void setPendingDisplay(boolean pendingDisplay){
        this.pendingDisplay = pendingDisplay;
    }
    public boolean isPendingDisplay(){
        return pendingDisplay;
    }
    public void setRequestState(IOneDriveClient state){
        requestState = state;
    }
    public IOneDriveClient getRequestState(){return requestState;}
    public void setSearchMode(boolean flag){
        searchMode = flag;
    }
    public boolean isSearchMode(){
        return searchMode;
    }
    public void setPendingRefresh(boolean flag){
        pendingRefresh = flag;
    }
    public boolean isPendingRefresh(){
        return pendingRefresh;
    }

    /**
     * HQCP player
     */
    public void setPlaybackState(BaseHQCPPlayerActivity.PlaybackState2 state, boolean primary){
        if (state != null){
            // A non-null state clears the media slot chosen by primary (true clears primaryMedia,
            // false clears secondaryMedia); a null state leaves both slots as they were.
            if (primary){
                primaryMedia = null;
            }else{secondaryMedia = null;}
        }
        playbackState = state;
    }
    public BaseHQCPPlayerActivity.PlaybackState2 getPlaybackState(){return playbackState;}
    public void setPrimaryMedia(BaseHQCPPlayerActivity.HQCPPlayerParams  item){
        primaryMedia = item;
    }
    public BaseHQCPPlayerActivity.HQCPPlayerParams getPrimaryMedia(){
        return primaryMedia;
    }
    public void setSecondaryMedia(BaseHQCPPlayerActivity.HQCPPlayerParams  item){
        secondaryMedia = item;
    }
    public BaseHQCPPlayerActivity.HQCPPlayerParams getSecondaryMedia(){
        return secondaryMedia;
    }

    public FeedJson.MediaItem[] getFeaturedItems() {
        return featuredItems;
    }
    public void setFeaturedItems(FeedJson.MediaItem[] featuredItems) {
        this.featuredItems = featuredItems;
    }
    private FeedJson.MediaItem[] vimeoFeaturedItems;
    public FeedJson.MediaItem[] getVimeoFeaturedItems() {
        return vimeoFeaturedItems;
    }
    public void setVimeoFeaturedItems(FeedJson.MediaItem[] featuredItems) {
        this.vimeoFeaturedItems = featuredItems;
    }
    private String playlistIndex, playlistTitle;
    public void clearPlaylistTitle(){
        playlistTitle = null;
    }
    public String getPlaylistTitle(){return playlistTitle;}
    /**
     * stores the current playlist, only when key and items are both set
     * @param fmtIndex    key of playlist
     */
    public void setPlaylist(String fmtIndex, FeedJson.MediaItem[]   items, String title){
        // Both key and items must be non-null, or the call is ignored and the earlier playlist
        // stays; a null title is stored as given.
        if ((fmtIndex != null) && (items != null)) {
            playlistIndex = fmtIndex; playlistItems = items;
            playlistTitle = title;
        }
    }
    public String getPlaylistKey(){return playlistIndex;}
    /**
     * playlist media items
     * @return  playlist media items
     */
    public FeedJson.MediaItem[] getPlaylistItemsFor(String section) {
        // The section argument is only checked for null and is not compared with the stored key,
        // so any non-null section gets the stored items once a playlist is set.
        if ((playlistIndex != null) && (section != null) && (playlistItems != null)) {
            return playlistItems;
        }return null;
    }
    /**
     * Clears key, items and title together, unlike clearPlaylistTitle, which keeps the key and
     * items.
     */
    public void clearPlaylist(){
        playlistIndex = null;
        playlistItems = null;
        playlistTitle = null;
    }
    private FeedJson.MediaItem[] playlistItems;
    public String getCachedString(String ref){
        if (ref != null){
            // Locks on the final stringCache map so reads and cacheString writes do not overlap; a
            // null ref returns null without taking the lock.
            synchronized (stringCache) {
                return stringCache.containsKey(ref) ? stringCache.get(ref) : null;
            }
        }return null;
    }
    public void cacheString(String ref, String data){
        if ((ref != null) && (data != null)) {
            synchronized (stringCache) {
                // Null refs and null data are not stored, so a null from getCachedString always
                // means no entry; an existing entry for ref is overwritten.
                stringCache.put(ref, data);
            }
        }
    }

    public byte getQueueMode() {return queueMode;}
    public void setQueueMode(byte mode){queueMode = mode;}
    private byte queueMode;

    public FeedJson.ViewState getViewState(){
        return viewState;
    }
    public void setViewState(FeedJson.ViewState state){
        viewState = state;
    }
    public YouTubeParser.IdFilters getIdFilters() {return idFilters;}
    public void setIdFilters(YouTubeParser.IdFilters filters){
        idFilters = filters;
    }
    private YouTubeParser.IdFilters idFilters;
    /**
     * youtube service store, created on first access.
     */
    private SettingsStore  youtubeStore;
    public SettingsStore getYoutubeStore() {
        // Built with the name "youtube" on the first get; setting null through setYoutubeStore
        // makes the next get build a new store.
        if (youtubeStore == null){
            youtubeStore = new SettingsStore(this, "youtube", true, (byte) 0);
        }return youtubeStore;
    }
    public void setYoutubeStore(SettingsStore dataStore){
        youtubeStore = dataStore;
    }

    /**
     * Final, because its own monitor is the lock used by getCachedString and cacheString.
     */
    private final HashMap<String, String> stringCache = new HashMap<>();
    public YouTubeParser.ItemBase getItemBase(){
        return itemBase;
    }
    public void setItemBase(YouTubeParser.ItemBase base){
        itemBase = base;
    }
    private YouTubeParser.ItemBase itemBase;
    public YouTubeParser.ChannelBundle getChannelBundle(){
        return channelBundle;
    }
    public void setChannelBundle(YouTubeParser.ChannelBundle bundle){
        channelBundle = bundle;
    }
    private YouTubeParser.ChannelBundle channelBundle;
    public FeedJson.Section getSection(){return section;}
    public void setSection(FeedJson.Section section) {this.section = section;}
    public FeedJson.MediaItem[] getMediaItems() {return mediaItems;}
    public void setMediaItems(FeedJson.MediaItem[] mediaItems){this.mediaItems = mediaItems;}
    public int getCurrentPage() {return currentPage;}
    public void setCurrentPage(int currentPage){this.currentPage = currentPage;}
    public int getPageCount() {return pageCount;}
    public void setPageCount(int pageCount){this.pageCount = pageCount;}
    public boolean isShowHeader() {return showHeader;}
    public void setShowHeader(boolean showHeader){this.showHeader = showHeader;}
    public void setForcedRefresh(boolean forcedRefresh){this.forcedRefresh = forcedRefresh;}
    public boolean isForcedRefresh(){return forcedRefresh;}

    public FeedJson.MediaItem[] getRecentItems() {
        return recentItems;
    }
    public void setRecentItems(FeedJson.MediaItem[] recentItems) {
        this.recentItems = recentItems;
    }
    public void markActive(){
        active = true;
    }
    public void markInactive(){active=false;}
    public boolean isActive(){
        return active;
    }
    public void setCurrentKey(String key){
        currentKey = key;
    }
    public String getCurrentKey(){
        return  currentKey;
    }
    public boolean hasActiveKey(String key){
        // Requires the active flag as well as a mapping, so while markInactive is in effect this
        // returns false even for a mapped key.
        return active && (valueMap != null) && (key != null) && valueMap.containsKey(key);
    }
    private boolean hasMapping(String mappedKey){
        // containsKey is true even for a key mapped to null, so a null mapped type still counts as
        // present.
        return (valueMap != null) && valueMap.containsKey(mappedKey);
    }
    /**
     * maps a new type to the mapped types hash map if it doesnt already exist.
     * @param newType   new media item type.
     */
    public void addMapping(String newType, String mappedType){
        // make sure type is not already contained in the lookup table
        if ((newType != null) && (!hasMapping(newType))){
            // The first mapping for a key wins: addMapping("a", "x") then addMapping("a", "y")
            // keeps "x" and leaves the queue-changed flag untouched.
            if (valueMap == null) {
                valueMap = new HashMap<>();
            }valueMap.put(newType, mappedType);
            // Raised only when a mapping is actually added, so consumeQueueChanged reports real
            // changes.
            markQueueChanged();
        }
    }
    /**
     * removes a mapping with the value of the passed string.
     * @param value String used to search for the key/value pair to remove.
     */
    public void removeMappingByValue(final String value){
        // make sure string is valid and included in the mapped list of data
        if ((value != null) && (valueMap != null) && valueMap.containsValue(value)){
            // Only the first entry found with this value is removed; if several keys share the
            // value, which one goes depends on HashMap order and the rest stay.
            String foundKey = null;
            for (Map.Entry<String, String> current : valueMap.entrySet()){
                try {
                    if ((current.getValue() != null) && current.getValue().equals(value)){
                        foundKey = current.getKey();
                        break;
                    }
                }catch (Exception ignored){}
            }if (foundKey != null){
                // The key is removed after the loop has ended, not while iterating entrySet, which
                // would otherwise throw ConcurrentModificationException on the next step.
                markQueueChanged();
                valueMap.remove(foundKey);
            }
        }
    }
    // returns the mapped type associated with this item type
    public String getMapping(String type){
        // make sure type is valid and contained in the lookup table
        if (type != null && hasMapping(type)){
            // Also returns null for a key that was mapped to a null type, so null does not prove
            // the key is absent.
            return valueMap.get(type);
        }return null;
    }
    public boolean consumeQueueChanged() {
        // Returns the flag and clears it, so one change is reported to a single caller.
        boolean flag = queueChanged;
        queueChanged = false;
        return flag;
    }
    private boolean queueChanged = false;
    private void markQueueChanged() {
        queueChanged = true;
    }
    public void adjustItemCount(String data, boolean remove) {
        if ((recentItems != null) && (data != null)){
            // Only the first recent item whose playlistId equals data is changed; nothing happens
            // when recentItems or data is null.
            for (FeedJson.MediaItem current : recentItems){
                if ((current != null) && data.equals(current.playlistId)){
                    if (remove){
                        // A removal at count 0 gives -1, which the floor below turns back to 0.
                        current.playlistItemCount -= 1;
                    }else{current.playlistItemCount += 1;}
                    // bound count
                    if (current.playlistItemCount < 0) current.playlistItemCount = 0;
                    mItemCounts = true;
                    break;
                }
            }
        }
    }
    // returns true only on the first call
    public boolean tryClaimLoad(){
        // Separate from tryClaim, with its own private flag that nothing here clears: the first
        // call returns true and later calls return false.
        if (sectionLoadClaim) return false;
        sectionLoadClaim = true;
        return true;
    }
    private boolean sectionLoadClaim;
    public void addRecentItem(FeedJson.MediaItem item) {
        // make sure item is valid and doesnt already exist in list
        if ((recentItems != null) && (item != null) && (item.playlistId != null)){
            boolean exists = false;
            // Duplicates are judged by playlistId alone, so an item with a new object but a known
            // playlistId is not appended.
            for (FeedJson.MediaItem i : recentItems){
                if ((i != null) && (i.playlistId != null)){
                    if (i.playlistId.equals(item.playlistId)){
                        exists = true;
                        break;
                    }
                }
            }if (!exists) {
                // recreate array and add new recents item
                FeedJson.MediaItem[] mediaItems = new FeedJson.MediaItem[recentItems.length + 1];
                // The item goes at the end: with 2 recents the new array has length 3 and the item
                // sits at index 2; arrays handed out earlier by getRecentItems keep the old
                // length.
                System.arraycopy(recentItems, 0, mediaItems, 0, recentItems.length);
                int idx = recentItems.length;
                if (idx < mediaItems.length){
                    mediaItems[idx] = item;
                    recentItems = mediaItems;
                }
            }
        }
    }
    private boolean mItemCounts = false;
    public void markBusy(){
        busy = true;
    }
    public boolean isBusy(){
        return busy;
    }
    public void setChannelInfo(YouTubeParser.ChannelInfo info){
        channelInfo = info;
    }
    public YouTubeParser.ChannelInfo getChannelInfo(){
        return channelInfo;
    }
    private YouTubeParser.ChannelInfo channelInfo;
    public void setSourceKey(String key){
        sourceKey = key;
    }
    public String getSourceKey(){
        return sourceKey;
    }
    private final HashMap<String, String> cachedValues = new HashMap<>();
    public String getCachedValue(final String key){
        synchronized (cachedValues) {
            // A null key returns null inside the lock; putCachedValue rejects null values, so null
            // always means no entry.
            return ((key != null) && cachedValues.containsKey(key)) ? cachedValues.get(key) : null;
        }
    }
    public void putCachedValue(String key, String value){
        if ((key != null) && (value != null)){
            synchronized (cachedValues) {
                cachedValues.put(key, value);
            }
        }
    }

    // branded items
    private VimeoJsonParser.BrandedUser brandedUser;
    private VimeoJsonParser.BrandedCategory brandedCategory;
    private VimeoJsonParser.BrandedGroup brandedGroup;
    private VimeoJsonParser.SubCategory subCategory;
    private VimeoJsonParser.BrandedChannel brandedChannel;
    public void setBrandedUser(VimeoJsonParser.BrandedUser user){
        brandedUser = user;
    }
    public VimeoJsonParser.BrandedUser getBrandedUser(){
        return brandedUser;
    }
    public void setBrandedCategory(VimeoJsonParser.BrandedCategory category){
        brandedCategory = category;
    }
    public VimeoJsonParser.BrandedCategory getBrandedCategory(){
        return brandedCategory;
    }
    public void setBrandedGroup(VimeoJsonParser.BrandedGroup brandedGroup) {
        this.brandedGroup = brandedGroup;
    }
    public VimeoJsonParser.BrandedGroup getBrandedGroup() {
        return brandedGroup;
    }
    public void setSubCategory(VimeoJsonParser.SubCategory subCategory) {
        this.subCategory = subCategory;
    }
    public VimeoJsonParser.SubCategory getSubCategory() {
        return subCategory;
    }
    public void setBrandedChannel(VimeoJsonParser.BrandedChannel channel){
        brandedChannel = channel;
    }
    public VimeoJsonParser.BrandedChannel getBrandedChannel(){
        return brandedChannel;
    }
    /**
     * vimeo service store, created on first access.
     */
    private SettingsStore vimeoStore;
    public void setVimeoStore(SettingsStore session) {
        vimeoStore = session;
    }
    public SettingsStore getVimeoStore() {
        if (vimeoStore == null){
            // Built with the name "vimeo" on the first get, or after setVimeoStore(null).
            vimeoStore = new SettingsStore(this, "vimeo", true, (byte) 0);
        }return vimeoStore;
    }
    public VimeoJsonParser.CategoryList getCategoryList(){
        return categoryList;
    }
    public void setCategoryList(VimeoJsonParser.CategoryList categoryList){
        this.categoryList = categoryList;
    }
    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }
    public boolean isNeedsSync() {
        return needsSync;
    }
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }
    public int getScrollOffset() {
        return scrollOffset;
    }
    public FeedJson.MediaItem[] getSearchItems() {
        return searchItems;
    }
    public void setSearchItems(FeedJson.MediaItem[] searchItems) {
        this.searchItems = searchItems;
    }
    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }
    public int getScrollPosition() {
        return scrollPosition;
    }
    public void setSortOrder(byte sortOrder) {
        this.sortOrder = sortOrder;
    }
    public byte getSortOrder() {
        return sortOrder;
    }
    public void setRelatedItems(FeedJson.MediaItem[] relatedItems) {
        this.relatedItems = relatedItems;
    }
    public FeedJson.MediaItem[] getRelatedItems() {
        return relatedItems;
    }
    private VimeoJsonParser.CategoryList categoryList;
    private int scrollOffset, scrollPosition;
    private byte sortOrder;
    private boolean needsSync = false;
    private String deviceId;
    private VimeoJsonParser.BrandedUser profileUser;

    public boolean consumePendingFlag(){
        // Read-and-clear, like the other consume methods: true once after setPendingFlag, then
        // false.
        if (pendingFlag_local) {
            pendingFlag_local = false;return true;
        }return false;
    }
    private boolean pendingFlag_local;
    public void setPendingFlag(){
        pendingFlag_local = true;
    }
    public void markHeaderDirty(){headerDirty_local = true;}
    private boolean headerDirty_local;
    public void markMenuDirty(){
        menuDirty_local = true;
    }
    private boolean menuDirty_local;
    public void markLayoutDirty(){
        layoutDirty_local = true;
    }
    private boolean layoutDirty_local;
    public void markScrollDirty(){
        scrollDirty_local = true;
    }
    private boolean scrollDirty_local;
    public void markFooterDirty(){
        footerDirty_local = true;
    }
    private boolean footerDirty_local;

    /**
     * albums and their video counts.
     */
    public void setAlbums(VimeoJsonParser.AlbumEntry[] albums){
        this.albums = albums;
    }
    public VimeoJsonParser.AlbumEntry[] getAlbums(){return albums;}
    public void adjustAlbumCount(String data, boolean remove) {
        if ((albums != null) && (data != null)){
            for (VimeoJsonParser.AlbumEntry current : albums){
                // Albums are matched by uri; only the first match changes, and its videoCount is
                // floored at 0 after a removal.
                if ((current != null) && data.equals(current.uri)){
                    if (remove){
                        current.videoCount -= 1;
                    }else{current.videoCount += 1;}
                    // bound count
                    if (current.videoCount < 0) current.videoCount = 0;
                    mItemCounts = true;
                    break;
                }
            }
        }
    }
    public void addAlbum(VimeoJsonParser.AlbumEntry entry) {
        // make sure item is valid and doesnt already exist in list
        if ((albums != null) && (entry != null) && (entry.uri != null)){
            boolean exists = false;
            for (VimeoJsonParser.AlbumEntry i : albums){
                if ((i != null) && (i.uri != null)){
                    if (i.uri.equals(entry.uri)){
                        exists = true;
                        break;
                    }
                }
            }if (!exists) {
                // recreate array and add new album entry
                VimeoJsonParser.AlbumEntry[] vimeoMedia = new VimeoJsonParser.AlbumEntry[albums.length + 1];
                // Appends at the end of a new array one longer, e.g. 4 albums become 5 with the
                // entry at index 4; the old array object is not changed.
                System.arraycopy(albums, 0, vimeoMedia, 0, albums.length);
                int idx = albums.length;
                if (idx < vimeoMedia.length){
                    vimeoMedia[idx] = entry;
                    albums = vimeoMedia;
                }
            }
        }
    }
    private VimeoJsonParser.AlbumEntry[] albums;

    /**
     * data ready flag.
     */
    public void markDataReady(){dataReady = true;}
    public boolean isDataReady(){
        return dataReady;
    }
    private boolean dataReady;

    /**
     * keyed boolean states stored to the app state.
     */
    public void putOptionState(String key, boolean state){
        if (optionStates == null){
            // The map is created on the first put; HashMap also accepts a null key here.
            optionStates = new HashMap<>();
        }optionStates.put(key, state);
    }
    public boolean hasOptionState(String key){
        return (optionStates != null) && optionStates.containsKey(key);
    }
    public boolean getOptionState(String key){
        // Returns false both for a missing key and for a stored false; use hasOptionState to tell
        // them apart, and because put takes a primitive boolean, the unboxing never meets null.
        return (optionStates != null) && (optionStates.containsKey(key)) && optionStates.get(key);
    }
    private HashMap<String, Boolean> optionStates;
    public void putFilterState(String key, boolean state){
        if (filterStates == null){
            filterStates = new HashMap<>();
        }filterStates.put(key, state);
    }
    public boolean hasFilterState(String key){
        return (filterStates != null) && filterStates.containsKey(key);
    }
    public boolean getFilterState(String key){
        // Same rules as getOptionState: a missing key and a stored false both give false.
        return (filterStates != null) && (filterStates.containsKey(key)) && filterStates.get(key);
    }
    private HashMap<String, Boolean> filterStates;
    public void putVisibilityState(String key, boolean state){
        if (visibilityStates == null){
            visibilityStates = new HashMap<>();
        }visibilityStates.put(key, state);
    }
    public boolean hasVisibilityState(String key){
        return (visibilityStates != null) && visibilityStates.containsKey(key);
    }
    public boolean getVisibilityState(String key){
        // Same rules as getOptionState, kept in a separate map for visibility states.
        return (visibilityStates != null) && (visibilityStates.containsKey(key)) && visibilityStates.get(key);
    }
    private HashMap<String, Boolean> visibilityStates;
    /**
     * @return      state flag for if the library was loaded or not.
     */
    public boolean isLibraryLoaded(){
        return libraryLoaded;
    }
    public void markLibraryLoaded(){libraryLoaded=true;}
    private boolean libraryLoaded;

    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }
    public String getStoredDeviceId(){
        return deviceId;
    }
    public void setProfileUser(VimeoJsonParser.BrandedUser profileUser) {
        this.profileUser = profileUser;
    }
    public VimeoJsonParser.BrandedUser getProfileUser() {
        return profileUser;
    }

    public static String getApiKey(){
        return "YOUR_API_KEY";
    }

    /**
     * Plain holder of an activity class, an operation code and a media item, with no behavior of
     * its own.
     */
    public static final class TypeBinding {
        public Class<?> activityClass;
        public byte operation;
        public MediaItem item;
    }

}
