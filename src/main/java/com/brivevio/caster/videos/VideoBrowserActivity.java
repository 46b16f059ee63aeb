/*
 * Shows the device's videos from the media store, either as albums (buckets) or as one flat list,
 * and starts playback, favourites and queue actions from its rows. onCreate restores saved state
 * and calls notifyCastConnected. That call either re-runs a restored search or calls refreshList,
 * which loads buckets once and then chooses an album's videos or a sorted full list. populateList
 * turns the data into UnifiedListItem rows plus VideoInfoTask jobs, and displayItems installs them
 * on one of two alternating adapters and submits the jobs. Row actions come back through
 * adapterListener, and playVideo hands the list and tapped entry to the app before starting
 * VideoPlayerActivity.
 */
package com.brivevio.caster.videos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.slideinviews.SlideInTextView;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.videos.thumbs.ThumbnailTask;
import com.brivevio.caster.videos.thumbs.VideoInfoTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements VideoInfoTask.VideoInfoListener so each submitted info job reports back through
 * onInfoLoaded, which updates whichever adapter is currently on screen.
 */
public class VideoBrowserActivity extends BaseActivity implements VideoInfoTask.VideoInfoListener {

    /**
     * Row actions raised by VideoListAdapter, each given a position in the list currently shown;
     * whether that position indexes albums or videos depends on displayState, videoContext and
     * albumOpen at the time of the call.
     */
    interface VideoActionListener {

        void onFavouriteAdded(int position);
        void onFavouriteRemoved(int position);
        void onAddToLibrary(int position);
        void onRemoveFromLibrary(int position);
        void onLoadingRequested();
        void onPlayVideo(int index, ViewBounds info);
    }

    /**
     * Bound to the main looper and passed to every VideoInfoTask built in displayItems.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily in displayItems as a three-thread pool and reused for later lists as long as
     * it has not been shut down.
     */
    private ExecutorService executor;

    /**
     * albums holds the bucket list from VideoQuery.loadBucketsAsync and is requested at most once
     * per activity instance; videos is the flat list on screen, which is an opened album's videos,
     * a sorted full list, or search results.
     */
    private VideoQuery.Bucket[] albums;
    private VideoQuery.Video[] videos;

    /**
     * displayType is 0 or 1, flipped by onChangeDisplayType and persisted as "video_display_type";
     * 0 gives more columns in createLayoutManager. videoContext is 0 for albums, or 1, 2, 3 for
     * full lists with sort order 0, 2, 3, persisted as "video_context".
     */
    private byte displayType = 0;
    private byte videoContext = 0;

    /**
     * Last value applied by setLoadingVisible, where true means the progress bar shows and the
     * list is hidden; used to skip repeated calls that would change nothing.
     */
    private boolean contentVisible = false;
    /**
     * Set while playVideo is starting the player, so a second tap cannot launch it twice before
     * startActivity has run.
     */
    private boolean launching = false;
    /**
     * True while one album's videos are listed in context 0; the album is albums[index].
     */
    private boolean albumOpen = false;
    private boolean selectionOpen = false;
    /**
     * Set by isModeSupported for search states 1 and 2 and restored from the saved bundle, so
     * notifyCastConnected can re-run the search instead of loading the list.
     */
    private boolean searchOpen = false;
    /**
     * Set by notifyCastConnected; onDataReady checks it so the first load runs only once, whether
     * or not permission was present in onCreate.
     */
    private boolean contentLoaded = false;

    private int index;

    /**
     * Store named "video_meta_data" that every VideoInfoTask receives; cleared in onDestroy.
     */
    private com.brivevio.caster.settings.SettingsStore metaData;

    /**
     * Last search term, stored by setWindowTitle, saved across recreation and shown again when a
     * restored search is re-run.
     */
    private String searchTerm7;

    /**
     * Mode of the last list built by populateList, 0 for albums and 1 for videos; switchMode and
     * onCastStateChanged use it to tell how a row position should be read.
     */
    private byte displayState;
    /**
     * -1 until the first list is shown, then 0 for primaryAdapter or 1 for secondaryAdapter,
     * whichever is on screen; onInfoLoaded routes results by it.
     */
    private byte currentAdapter = -1;
    /**
     * Makes the thumbnail scan in updateOrientation run once per activity instance.
     */
    private boolean thumbnailsQueued = false;
    /**
     * Keeps a second bucket query from starting while the first is pending; any refreshList call
     * made during that time matches neither branch and does nothing.
     */
    private boolean albumsRequested = false;

    /**
     * Two adapters are kept so displayItems can swap from the one on screen to a freshly reset one
     * with an animation.
     */
    private VideoListAdapter primaryAdapter,
            secondaryAdapter;

    /**
     * Maps adapter row actions onto this activity: favourite toggles go to switchMode,
     * add-to-library queues the item, remove-from-library makes it the current media, and a tap
     * either plays or opens an album.
     */
    private final VideoActionListener adapterListener = new VideoActionListener() {

        @Override
        public void onFavouriteAdded(int index) {

            switchMode(index, true);
        }

        @Override
        public void onFavouriteRemoved(int index) {

            switchMode(index, false);
        }

        @Override
        public void onAddToLibrary(int index) {

            applyCastState(index);
        }

        @Override
        public void onRemoveFromLibrary(int index) {

            launchSection(index);
        }

        @Override
        public void onLoadingRequested() {

            setLoadingVisible(false, true, false);
        }

        @Override
        public void onPlayVideo(int index, ViewBounds info) {

            // Rows are playable videos in any full-list context, inside an open album, or during a
            // search; otherwise the row is an album, so its position becomes index and the list is
            // rebuilt from albums[index].videos.
            if (videoContext != 0 || albumOpen || searchOpen) {

                playVideo(index, info);

            } else {

                VideoBrowserActivity.this.index = index;
                albumOpen = true;
                refreshList(true, false, false, false);
            }
        }
    };

    /**
     * Back closes layers from the top down: the nav drawer, then an active search, then an open
     * album (back to the album grid), and only then the default back action.
     */
    @Override
    public void onBackPressed() {

        if (isNavDrawerOpen()) {

            closeNavDrawer();

        } else if (isSearchActive()) {

            setSearchState((byte) 0);

        } else if (albumOpen) {

            albumOpen = false;
            refreshList(true, false, false, false);

        } else {

            super.onBackPressed();
        }
    }

    /**
     * requestWindowFeature has to run before setContentView adds content. The base onCreate runs
     * only after the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videos);

        super.onCreate(savedInstanceState);

        SettingsStore settingsStore = new SettingsStore(this);
        // Persisted display type and context are read first; a saved instance bundle then
        // overrides the context along with the rest of the view state.
        displayType = (byte) settingsStore.getInt("video_display_type", 0);
        videoContext = (byte) settingsStore.getInt("video_context", 0);

        if (savedInstanceState != null) {

            albumOpen = savedInstanceState.getBoolean("album_open");
            index = savedInstanceState.getInt("index");
            searchTerm7 = savedInstanceState.getString("current_search_term");
            videoContext = savedInstanceState.getByte("current_context");
            selectionOpen = savedInstanceState.getBoolean("is_selection_container_open");
            displayState = savedInstanceState.getByte("current_display_state");
            searchOpen = savedInstanceState.getBoolean("is_search_open");
            currentAdapter = savedInstanceState.getByte("current_display_adapter");
        }

        metaData = new com.brivevio.caster.settings.SettingsStore(this, "video_meta_data", true, (byte) 0);

        // The application context is cast to ExtendedApp; playback, queueing and busy checks all
        // go through app.
        app = (ExtendedApp) getApplicationContext();

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
        // A plain linear layout is set at first; displayItems replaces it with the result of
        // createLayoutManager each time a list is installed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without storage permission nothing is loaded or wired here; onDataReady can still
        // trigger the first load later because contentLoaded stays false.
        if (GeneralUtils.hasStoragePermission(this)) {

            notifyCastConnected(searchOpen);
            bindSearchListeners();
        }
    }

    /**
     * Attaches click handlers for the display toggle, the selection toggle and the four sort
     * buttons. Each view is null-checked, so a layout without one of them still binds the rest.
     */
    private void bindSearchListeners() {

        View toggleDisplay = findViewById(R.id.videos_toggle_display);
        View toggleSelectionContainer = findViewById(R.id.videos_toggle_selection_container);
        View sortAll = findViewById(R.id.videos_sort_selection_all);
        View sortAlbums = findViewById(R.id.videos_sort_selection_albums);
        View sortResolution = findViewById(R.id.videos_sort_selection_resolution);
        View sortLength = findViewById(R.id.videos_sort_selection_length);

        if (toggleDisplay != null) {

            toggleDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChangeDisplayType(v);
                }
            });
        }

        if (toggleSelectionContainer != null) {

            toggleSelectionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleSelection(v);
                }
            });
        }

        if (sortAll != null) {

            sortAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelectionAll(v);
                }
            });
        }

        if (sortAlbums != null) {

            sortAlbums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelectionAlbums(v);
                }
            });
        }

        if (sortResolution != null) {

            sortResolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelectionResolution(v);
                }
            });
        }

        if (sortLength != null) {

            sortLength.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortSelectionLength(v);
                }
            });
        }
    }

    /**
     * Runs the first load only if onCreate did not already run it.
     */
    @Override
    protected void onDataReady() {

        if (!contentLoaded) {

            notifyCastConnected(searchOpen);
        }
    }

    /**
     * On API 21 and up, removes any overlay views that addTransitionViews left in the root layout
     * for a shared-element launch, once this screen is back in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= 21) {

            removeTransitionViews();
        }
    }

    /**
     * Releases both adapters and flushes the recycler view after the base teardown; metaData is
     * cleared so it is not passed to new info jobs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        metaData = null;

        if (primaryAdapter != null) {

            primaryAdapter.release();
        }

        if (secondaryAdapter != null) {

            secondaryAdapter.release();
        }

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);

        if (recyclerView != null) {

            recyclerView.flush();
        }
    }

    /**
     * Keys match those read back in onCreate; the search flag is taken from isSearchActive rather
     * than the searchOpen field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("album_open", albumOpen);
        outState.putInt("index", index);
        outState.putByte("current_context", videoContext);
        outState.putString("current_search_term", searchTerm7);
        outState.putBoolean("is_search_open", isSearchActive());
        outState.putBoolean("is_selection_container_open", selectionOpen);
        outState.putByte("current_display_state", displayState);
        outState.putByte("current_display_adapter", currentAdapter);
    }

    // queues thumbnail creation for every album video that has no cached thumbnail yet
    private void updateOrientation() {

        // Cached thumbnails are found by ThumbnailTask.thumbnailFileName(path) inside the image
        // cache dir. For example, albums of 3 and 2 videos with one cached file queue 4 paths. The
        // flag is set even when nothing was queued, so later refreshList calls do not rescan.
        if (!thumbnailsQueued) {

            ArrayList<String> paths = new ArrayList<>();

            final File cacheDir = ImageLoader.getImageCacheDir(this);

            if (albums != null && cacheDir != null) {

                for (VideoQuery.Bucket album : albums) {

                    // A null album or a null video array counts as zero videos and is skipped.
                    final int videoCount = album != null && album.videos != null ? album.videos.length : 0;

                    if (videoCount > 0) {

                        for (int i = 0; i < videoCount; i++) {

                            if (album.videos[i] != null && album.videos[i].path != null) {

                                File file = new File(cacheDir, ThumbnailTask.thumbnailFileName(album.videos[i].path));

                                if (!file.exists()) {

                                    paths.add(album.videos[i].path);
                                }
                            }
                        }
                    }
                }
            }

            final int count = paths.size();

            if (count > 0) {

                // The four-thread pool is local to this call; it is not the executor field used
                // for info jobs.
                ExecutorService executor = Executors.newFixedThreadPool(4);

                for (int i = 0; i < count; i++) {

                    String path = paths.get(i);

                    if (path != null) {

                        executor.submit(new ThumbnailTask(null, cacheDir, path, null, null, 0, null, false));
                    }
                }
            }

            thumbnailsQueued = true;
        }
    }

    // load album or videos with sort order
    private void refreshList(final boolean transition, final boolean flipTransition, final boolean refreshUI, final boolean notifyReady) {

        // The first call with no albums starts the bucket query and shows the albums header. When
        // buckets arrive, the callback stores them and replays this call with the same four
        // arguments.
        if (albums == null && !albumsRequested) {

            albumsRequested = true;
            SlideInTextView headText = (SlideInTextView) findViewById(R.id.videos_head_text);
            headText.swapText(getString(R.string.audio_sort_albums));

            VideoQuery.loadBucketsAsync(this, new VideoQuery.BucketListListener() {

                @Override
                public void onBucketsLoaded(VideoQuery.Bucket[] buckets) {

                    albums = buckets;
                    refreshList(transition, flipTransition, refreshUI, notifyReady);
                }
            });

        } else if (albums != null) {

            updateOrientation();

            int contextResId = -1;
            String contextString = null;

            boolean toggleSelection = false;
            byte sortOrder = 0;
            final byte VIDEOS = 1,
                    ALBUMS = 0;
            byte mode = ALBUMS;

            // Context 0 with no open album shows the album grid. For example, context 0 with
            // albumOpen and index 2 sets the header to albums[2].name, uses albums[2].videos, and
            // builds the video list right away. Context 3 instead shows the length header and
            // waits for a list sorted with order 3.
            if (videoContext != 0 || albumOpen) {

                mode = VIDEOS;

                if (videoContext == 3) {

                    contextResId = R.string.sort_video_length;
                    sortOrder = 3;
                    toggleSelection = true;

                } else if (videoContext == 2) {

                    contextResId = R.string.sort_size;
                    sortOrder = 2;
                    toggleSelection = true;

                } else if (videoContext == 1) {

                    contextResId = R.string.sort_all;
                    toggleSelection = true;

                } else if (videoContext == 0) {

                    // index must lie within albums; it can come from a tap or from the saved
                    // bundle.
                    contextString = albums[index].name;

                    videos = albums[index].videos;
                }

            } else {

                contextResId = R.string.audio_sort_albums;
            }

            // Contexts 1 to 3 load the full video list asynchronously. Context 1 requests sort
            // order 0, context 2 requests 2 and context 3 requests 3. The header text changes
            // before the list arrives.
            if (toggleSelection) {

                VideoQuery.loadVideosAsync(this, sortOrder, true, new VideoQuery.VideoListListener() {

                    @Override
                    public void onVideosLoaded(VideoQuery.Video[] items) {

                        videos = items;
                        populateList(VIDEOS, transition, flipTransition, refreshUI, notifyReady);
                    }
                });

            } else {
                                
                populateList(mode, transition, flipTransition, refreshUI, notifyReady);
            }

            // Resource headers are resolved after the load has started. An album name is used as
            // it is, and no header change happens if neither was set.
            if (contextResId != -1) {

                contextString = getResources().getString(contextResId);
            }

            if (contextString != null) {

                SlideInTextView headText = (SlideInTextView) findViewById(R.id.videos_head_text);
                headText.swapText(contextString);
            }

            ImageView toggleIcon = (ImageView) findViewById(R.id.videos_toggle_selection_icon);
            // The selection arrow is hidden only inside an open album in context 0, the same state
            // in which onToggleSelection ignores clicks.
            toggleIcon.setVisibility(videoContext == 0 && albumOpen ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing while a launch is in progress or while the app reports busy. The app gets the
     * whole current videos list and the tapped position, and a VideoEntry carries the tapped row's
     * bounds, the video and the screen orientation to the player.
     */
    private void playVideo(int position, ViewBounds source) {

        if (!launching && !app.isBusy()) {

            launching = true;

            if (videos != null && position >= 0 && position < videos.length) {

                app.setVideoSource((byte) 0);
                app.setMediaList(VideoItemConverter.toVideoItems(videos));

                app.setVideoIndex(position);

                VideoQuery.VideoEntry entry = new VideoQuery.VideoEntry();
                entry.info = source;
                entry.video = videos[position];
                entry.index = getScreenOrientation();

                RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.activity_top_container);

                if (mainContainer != null) {

                    final int containerHeight = mainContainer.getHeight();
                    // Marks the entry selected when the row's bottom edge sits more than 8dp above
                    // the top container's height. For example, at 3x density 8dp is 24px; with a
                    // 1000px container a bottom of 970 qualifies (970 < 976), but 980 does not. A
                    // selected entry makes the top container fade in when the transition starts.
                    final int bottomCoord = (int) (entry.info.parentY + entry.info.height);

                    if (bottomCoord < containerHeight - dipToPx(8)) {

                        entry.selected = true;
                    }
                }

                // Starts playback of the index stored two steps earlier, then stores the entry for
                // the player to read.
                app.playIndex(app.getVideoIndex());
                app.setVideoEntry(entry);

                final Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra("operation", (byte) 1);

                // The shared-element launch is used only on API 21 and up with app setting 104
                // enabled; otherwise the player starts without a transition.
                if (Build.VERSION.SDK_INT >= 21 && app.isSettingEnabled(104)) {

                    startPlayerWithTransition(intent, entry);

                } else {

                    launching = false;
                    startPlayer(intent);
                }
            }
        }
    }

    /**
     * Builds an invisible overlay in the root layout, sized to the row's other width and height
     * and placed at its x and y, holding an image view. Both carry the shared-element names the
     * player side matches. The tag lets removeTransitionViews find the overlay later. Returns the
     * container and the image, or null for a null entry.
     */
    @TargetApi(21)
    @SuppressLint("NewApi")
    private View[] addTransitionViews(VideoQuery.VideoEntry entry) {

        if (entry != null) {

            RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_root);
            final boolean fullGrid = displayType == 1;

            RelativeLayout container = new RelativeLayout(this);
            ImageView imageView = new ImageView(this);

            Resources resources = getResources();

            container.setVisibility(View.INVISIBLE);

            // The top container height is added to y only once per entry; the checked flag stops a
            // reused entry from being shifted twice.
            if (!entry.checked) {

                RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
                final float statusBarHeight = topContainer.getHeight();
                entry.info.y += statusBarHeight;
                entry.checked = true;
            }

            container.setLayoutParams(new RelativeLayout.LayoutParams(entry.info.otherWidth, entry.info.otherHeight));
            container.setX(entry.info.x);
            // In display type 1 the overlay uses the row's otherParentY instead of the adjusted y.
            container.setY(fullGrid ? entry.info.otherParentY : entry.info.y);
            container.setTag("scene_transition_root");
            container.setBackgroundColor(ViewUtils.resolveColor(resources, R.color.full_white));

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(entry.info.otherWidth, entry.info.otherHeight));

            final String backgroundTransition = resources.getString(R.string.video_transition_background);
            final String imageTransition = resources.getString(R.string.video_transition_image);

            container.setTransitionName(backgroundTransition);
            imageView.setTransitionName(imageTransition);

            container.addView(imageView);
            rootView.addView(container);

            return new View[] { container, imageView };
        }

        return null;
    }

    private void startPlayer(Intent intent) {

        startActivity(intent);
        launching = false;
    }

    /**
     * Starts the player with a scene transition that pairs the overlay's image and container with
     * the two transition names, and marks a transition pending on the app. With a thumbnail path,
     * the activity starts only in the image load callback, so the shared image has content first.
     * Without one, a padded placeholder drawable is used at once. If no overlay could be built, it
     * falls back to a plain start.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void startPlayerWithTransition(final Intent intent, VideoQuery.VideoEntry entry) {

        boolean showSimple = true;

        if (entry != null && entry.info != null) {

            final View[] views = addTransitionViews(entry);
            addTransitionListener(entry);

            if (views != null && views.length == 2) {

                final String rootTransition;
                final String imageViewTransition;

                Resources resources = getResources();

                rootTransition = resources.getString(R.string.video_transition_background);
                imageViewTransition = resources.getString(R.string.video_transition_image);

                final Pair<View, String> container = Pair.create(views[0], rootTransition);
                final Pair<View, String> thumb = Pair.create(views[1], imageViewTransition);

                final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, thumb, container);

                app.setTransitionPending(true);

                if (entry.video.thumbPath != null && entry.video.thumbPath.length() > 0) {

                    ImageLoader imageLoader = new ImageLoader(this);
                    imageLoader.loadWithCallback(entry.video.thumbPath, (ImageView) views[1], new ImageLoader.LoadListener() {

                        @Override
                        public void onImageLoaded(ImageView view, Bitmap bitmap) {

                            views[0].setVisibility(View.VISIBLE);
                            startActivity(intent, options.toBundle());
                            launching = false;
                        }
                    });

                } else {

                    ImageView thumb2 = (ImageView) views[1];
                    int padding = dipToPx(24);
                    thumb2.setPadding(padding, padding, padding, padding);
                    thumb2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    thumb2.setImageResource(R.drawable.video_large_inverted_dark);
                    startActivity(intent, options.toBundle());
                    launching = false;
                }

                showSimple = false;
            }
        }

        if (showSimple) {

            startPlayer(intent);
            launching = false;
        }
    }

    /**
     * Linear scan matching each favourite's path against the key. Albums are stored with their
     * name as path, so callers pass the album name for albums and the file path for videos.
     */
    private static boolean isFavourite(MediaItem[] favourites, String displayName) {

        if (favourites != null) {

            for (MediaItem favourite : favourites) {

                if (favourite.path.equals(displayName)) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets up the search bar and the display icon and marks content as loaded. A restored search
     * re-runs searchTerm7 and shows the term in the result text; otherwise the list loads without
     * animation, with refreshUI and notifyReady set.
     */
    private void notifyCastConnected(boolean searchMode) {

        contentLoaded = true;
        setupSearchBar(R.string.videos);
        updateDisplayIcon();

        if (searchMode) {

            setWindowTitle(searchTerm7);
            updateToolbarState(getSearchState(), false, true);

            TextView searchExecuted = (TextView) findViewById(R.id.activity_search_result_text);

            if (searchExecuted != null && searchTerm7 != null && searchTerm7.length() > 0) {

                searchExecuted.setText(searchTerm7);
                searchExecuted.setVisibility(View.VISIBLE);
            }

        } else {

            refreshList(false, false, true, true);
        }
    }

    // performs conversion to UnifiedListItem and starts video info retrieval
    private void populateList(byte viewMode, boolean transition, boolean sort, boolean refreshUI, boolean notifyReady) {

        ArrayList<VideoInfoTask.VideoInfo> infoTasks = new ArrayList<>();
        UnifiedListItem[] items;

        // Album mode reads album favourites (type 1) and makes one row and one info job per album,
        // using the album's position as the job position. Every album needs at least one video,
        // because the row reads videos[thumbnailIndex] even when no thumbnail was found.
        if (viewMode == 0) {

            MediaItem[] favourites = FavoritesStore.loadEntries(this, (byte) 1, false);

            final int length = albums.length;

            items = new UnifiedListItem[length];

            for (int i = 0; i < length; i++) {

                items[i] = new UnifiedListItem();

                final int videoCount = albums[i].videos.length;
                int thumbnailIndex = 0;

                // first video of the album that has a thumbnail
                for (int j = 0; j < videoCount; j++) {

                    if (albums[i].videos[j].thumbPath != null && albums[i].videos[j].thumbPath.length() > 0) {

                        thumbnailIndex = j;
                        break;
                    }
                }

                items[i].drawableId = R.drawable.video_large;
                items[i].refID = albums[i].videos[thumbnailIndex].videoId;
                items[i].displayImage = albums[i].videos[thumbnailIndex].thumbPath;
                items[i].displayText = albums[i].name;
                items[i].secondary = getResources().getString(R.string.count_videos, Integer.toString(albums[i].videos.length));

                if (isFavourite(favourites, albums[i].name)) {

                    items[i].isFavourite = true;
                }

                // A job is flagged missingImage when the chosen thumbPath is null or its file no
                // longer exists on disk.
                final boolean missingImage = albums[i].videos[thumbnailIndex].thumbPath == null || !(new File(albums[i].videos[thumbnailIndex].thumbPath).exists());
                infoTasks.add(new VideoInfoTask.VideoInfo(viewMode, i, albums[i].videos[thumbnailIndex].videoId, albums[i].videos[thumbnailIndex].path, missingImage));
            }

        } else {

            // Video mode reads video favourites (type 0), labels each row with the file name taken
            // from its path, and makes one info job per video position.
            MediaItem[] favourites = FavoritesStore.loadEntries(this, (byte) 0, false);

            final int length = videos.length;

            items = new UnifiedListItem[length];

            for (int i = 0; i < length; i++) {

                items[i] = new UnifiedListItem();
                items[i].drawableId = R.drawable.video_large;
                items[i].refID = videos[i].videoId;
                items[i].displayText = new File(videos[i].path).getName();
                items[i].displayImage = videos[i].thumbPath;

                if (isFavourite(favourites, videos[i].path)) {

                    items[i].isFavourite = true;
                }

                Date parsed = new Date(videos[i].dateTaken);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);

                final boolean missingImage = videos[i].thumbPath == null || !(new File(videos[i].thumbPath).exists());
                infoTasks.add(new VideoInfoTask.VideoInfo(viewMode, i, videos[i].videoId, videos[i].path, missingImage));
            }

            // The sort argument arrives from refreshList's flipTransition; in video mode it is
            // forced true before it reaches displayItems, which passes its negation to
            // swapAdapter.
            sort = true;
        }

        final int count = infoTasks.size();

        VideoInfoTask.VideoInfoList list = new VideoInfoTask.VideoInfoList();
        list.items = new VideoInfoTask.VideoInfo[count];

        for (int i = 0; i < count; i++) {

            list.items[i] = infoTasks.get(i);
        }

        // displayState is set before the rows are installed, so row callbacks made after this
        // point read positions against the new mode.
        displayState = viewMode;
        displayItems(list, items, transition, sort, refreshUI, notifyReady);
    }

    /**
     * Column count handed to a newly created VideoListAdapter, decided exactly as in
     * createLayoutManager. Tablet with displayType 0: 3 in landscape, 2 in portrait. Tablet with
     * type 1: 2 or 1. Phone: 2 only in landscape with type 0, otherwise 1.
     */
    private int registerReceivers() {

        final Resources res = getResources();
        final boolean tablet = res.getBoolean(R.bool.isTablet);
        final int orientation = getScreenOrientation();
        final boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (tablet) {

            if (displayType == 0) {

                return landscape ? 3 : 2;

            } else {

                return landscape ? 2 : 1;
            }

        } else {

            return landscape && displayType == 0 ? 2 : 1;
        }
    }

    /**
     * Returns a new manager on every call: a vertical StaggeredGridLayoutManager when the column
     * count above is more than 1, and a LinearLayoutManager for a single column.
     */
    private RecyclerView.LayoutManager createLayoutManager() {

        final Resources res = getResources();
        final boolean tablet = res.getBoolean(R.bool.isTablet);
        final int orientation = getScreenOrientation();
        final boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        final RecyclerView.LayoutManager layoutManager;

        if (tablet) {

            if (displayType == 0) {

                layoutManager = new StaggeredGridLayoutManager(landscape ? 3 : 2, StaggeredGridLayoutManager.VERTICAL);

            } else {

                layoutManager = landscape ? new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) :
                        new LinearLayoutManager(this);
            }

        } else {

            layoutManager = landscape && displayType == 0 ? new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) :
                    new LinearLayoutManager(this);
        }

        return layoutManager;
    }

    // displays items, if info tasks exist, starts them
    private void displayItems(VideoInfoTask.VideoInfoList infoList, UnifiedListItem[] items, boolean transition, boolean sort, boolean refreshUI, boolean notifyReady) {

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
        TextView noResults = (TextView) findViewById(R.id.activity_search_no_results);

        // An empty or null row array hides the list, shows the no-results text and forces the
        // loading state off.
        if (items != null && items.length > 0) {

            noResults.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // The first display always uses adapter 1 and appears without animation. Later,
            // refreshUI rebuilds the adapter on screen without animation. Any other call flips to
            // the other adapter: if 1 is on screen, adapter 0 is reset and swapped in.
            if (currentAdapter == -1) {

                currentAdapter = 1;
                // don't transition (load should be immediate)
                transition = false;

            } else if (refreshUI) {

                // don't transition if forced
                transition = false;
            }

            // two adapters are alternated so the list can transition from one to the other
            byte targetAdapter;

            if (refreshUI) {

                targetAdapter = currentAdapter;

            } else if (currentAdapter == 1) {

                targetAdapter = 0;

            } else {

                targetAdapter = 1;
            }

            // An adapter is built on first use and reset with the new rows after that, so each of
            // the two slots holds at most one instance for the activity's lifetime.
            if (targetAdapter == 0) {

                if (primaryAdapter == null) {

                    primaryAdapter = new VideoListAdapter(this, items, displayState, displayType, registerReceivers(), adapterListener);

                } else {

                    primaryAdapter.reset(items, this, adapterListener, displayType, displayState);
                    primaryAdapter.notifyDataSetChanged();
                }

            } else {

                if (secondaryAdapter == null) {

                    secondaryAdapter = new VideoListAdapter(this, items, displayState, displayType, registerReceivers(), adapterListener);

                } else {

                    secondaryAdapter.reset(items, this, adapterListener, displayType, displayState);
                    secondaryAdapter.notifyDataSetChanged();
                }
            }

            Animations.AnimationEventListener listener = null;

            if (notifyReady) {

                listener = new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {
                        setLoadingVisible(true, false, true);
                    }
                };
            }

            // Display type 1 pads top and bottom by 8dp with no right padding; type 0 pads only
            // the right side by 8dp. Another 64dp is added at the bottom while the bottom media
            // mode is active.
            int allPadding = dipToPx(8);

            final int topPadding = displayType == 1 ? allPadding : 0;
            final int rightPadding = displayType == 1 ? 0 : allPadding;
            final int bottomPadding = displayType == 1 ? allPadding : 0;

            recyclerView.setTopPadding(topPadding);
            recyclerView.setRightPadding(rightPadding);
            recyclerView.setBottomPadding(bottomPadding + (isBottomMediaMode() ? ScreenUtils.dpToPx(getResources(), 64) : 0));
            recyclerView.setItemAnimator(null);

            if (transition) {

                recyclerView.swapAdapter(targetAdapter == 0 ? primaryAdapter : secondaryAdapter,
                        createLayoutManager(),
                        listener,
                        !sort,
                        -1,
                        0);

            } else {

                recyclerView.setAdapter(targetAdapter == 0 ? primaryAdapter : secondaryAdapter,
                        createLayoutManager(),
                        listener,
                        0);
            }

            // Info jobs are submitted after the adapter is installed. currentAdapter is updated
            // last, and onInfoLoaded sends each result to the adapter it names.
            if (infoList != null && infoList.items != null && infoList.items.length > 0) {

                if (executor == null || executor.isShutdown()) {

                    executor = Executors.newFixedThreadPool(3);
                }

                final int count = infoList.items.length;

                for (int i = 0; i < count; i++) {

                    executor.submit(new VideoInfoTask(handler, this, metaData, infoList.items[i], this));
                }
            }

            currentAdapter = targetAdapter;

        } else {

            recyclerView.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);

            setLoadingVisible(false, false, true);
        }
    }

    /**
     * visible true shows the progress bar and hides the list; false does the opposite. The call
     * does nothing when the state already matches, unless force is set. Animated, the list slides
     * by the screen height while the bar fades; otherwise visibility switches directly and any
     * partial list alpha is reset to 1.
     */
    private void setLoadingVisible(boolean visible, boolean transition, boolean force) {

        if (contentVisible != visible || force) {

            SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.videos_loading);

            if (transition) {

                float screenHeight = ScreenUtils.getScreenSize(this, getWindowManager())[1];
                Animations.y(recyclerView, visible ? 0 : screenHeight, visible ? screenHeight : 0, null, animationTimings.longDuration, animationTimings);
                Animations.alpha(progressBar, visible ? 0 : 1, visible ? 1 : 0, null, animationTimings.mediumDuration, true, animationTimings, false);

            } else {

                recyclerView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

                if (!visible && recyclerView.getAlpha() < 1) {

                    recyclerView.setAlpha(1);
                }

                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            contentVisible = visible;
        }
    }

    /**
     * The toolbar row (arrow, header, top buttons) is visible except in search states 1 and 2.
     */
    private void updateToolbarState(byte mode, boolean transition, boolean force) {

        final byte currentMode = getSearchState();

        ImageView iconView = (ImageView) findViewById(R.id.videos_toggle_selection_icon);
        SlideInTextView headTextView = (SlideInTextView) findViewById(R.id.videos_head_text);
        RelativeLayout topButtons = (RelativeLayout) findViewById(R.id.videos_top_buttons);

        final boolean visible = !(mode == 1 || mode == 2);

        // Acts on a real state change, except that going from 1 to 2 is skipped because both hide
        // the row; force always acts and also disables the animation. For example, 0 to 1 with
        // transition slides everything up by its height plus 32dp, and the top buttons rest at
        // 16dp when shown.
        if (currentMode != mode && (currentMode != 1 || mode != 2) || force) {

            if (force ? false : transition) {

                float margin = dipToPx(16);
                float standardMargin = dipToPx(32);
                float startY, endY;

                startY = visible ? -(iconView.getHeight() + standardMargin) : 0;
                endY = visible ? 0 : -(iconView.getHeight() + standardMargin);
                Animations.y(iconView, startY, endY, null, animationTimings.mediumDuration, animationTimings);

                startY = visible ? -(headTextView.getHeight() + standardMargin) : 0;
                endY = visible ? 0 : -(headTextView.getHeight() + standardMargin);
                Animations.y(headTextView, startY, endY, null, animationTimings.mediumDuration, animationTimings);

                startY = visible ? -(topButtons.getHeight() + standardMargin) : margin;
                endY = !visible ? -(topButtons.getHeight() + standardMargin) : margin;
                Animations.y(topButtons, startY, endY, null, animationTimings.mediumDuration, animationTimings);

            } else {

                iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
                headTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
                topButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows the list icon while displayType is 0 and the grid icon while it is 1.
     */
    private void updateDisplayIcon() {

        IconView imageView = (IconView) findViewById(R.id.videos_toggle_display);

        imageView.setBlackOrWhiteVectorIcon(displayType == 0 ? R.drawable.vector_list : R.drawable.vector_grid, false);
    }

    /**
     * Persists the new context, reloads with a transition, then toggles the selection container.
     * Passing a null view gets past the open-album guard in onToggleSelection.
     */
    private void changeContext(byte context) {

        videoContext = context;
        SettingsStore settingsStore = new SettingsStore(this);
        settingsStore.putInt("video_context", videoContext);

        refreshList(true, false, false, false);

        onToggleSelection(null);
    }

    private void switchMode(int position, boolean addToFavourites) {

        String name = null;

        // 0 = video, 1 = album
        final boolean isAlbum = (videoContext == 0 && !albumOpen || albumOpen && albums == null) && displayState != 1;

        // Out-of-range positions for the array in use do nothing, with no toast.
        if (isAlbum && albums != null && position >= 0 && position < albums.length || !isAlbum && videos != null && position >= 0 && position < videos.length) {

            if (addToFavourites) {

                // Adding builds the MediaItem with onCastStateChanged and stores it; its
                // displayName goes in the toast. Removing deletes by the same key isFavourite
                // checks: the album name for albums (type 1) or the file path for videos (type 0).
                MediaItem castItem = onCastStateChanged(position, false);

                if (castItem != null) {

                    name = castItem.displayName;
                    FavoritesStore.addEntry(this, castItem);
                }

            } else {

                if (isAlbum) {

                    name = albums[position].name;

                } else {

                    name = videos[position].title;
                }

                final byte mediaType = isAlbum ? (byte) 1 : (byte) 0;
                FavoritesStore.removeByPath(this, mediaType, isAlbum ? albums[position].name : videos[position].path);
            }

            if (name != null) {

                final String toastText;

                if (addToFavourites) {

                    toastText = getResources().getString(R.string.resource_added_to_favourites, name);

                } else {

                    toastText = getResources().getString(R.string.resource_removed_from_favourites, name);
                }

                Toaster.iconToast(this, toastText, addToFavourites ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline);
            }
        }
    }

    /**
     * Builds a MediaItem for the row at position, or returns null when it is out of range. Album
     * rows use the first video's thumbnail and id and store the name as path. Video rows carry
     * path, thumbnail, id and the duration label, with secondary text such as "1920x1080" only
     * when both sizes are positive.
     */
    private MediaItem onCastStateChanged(int position, boolean requiresStream) {

        boolean error = false;

        MediaItem castItem = new MediaItem();
        castItem.sourceType = 0;
        castItem.created = System.currentTimeMillis();

        if (videoContext == 0 && !albumOpen && albums != null && displayState == 0) {

            if (position >= 0 && position < albums.length) {

                castItem.displayName = albums[position].name;
                castItem.altId = albums[position].id;
                castItem.group = 1;
                castItem.path = albums[position].name;

                if (albums[position].videos != null && albums[position].videos.length > 0) {

                    castItem.thumb = albums[position].videos[0].thumbPath;
                    castItem.id = albums[position].videos[0].videoId;

                    final int count = albums[position].videos.length;

                    // members, one MediaItem per video, are built only when requiresStream is set,
                    // which only the queue action asks for.
                    if (requiresStream) {

                        castItem.members = new MediaItem[count];
                    }

                    castItem.secondary = getResources().getString(R.string.count_videos, Integer.toString(count));

                    int totalDuration = 0;

                    for (int i = 0; i < count; i++) {

                        // Each video adds its stored duration when positive, or else its label
                        // parsed by TimeUtils.parseDuration. For example, durations 120 and 0 with
                        // a label that parses to 30 add up to 150, which is then formatted.
                        if (albums[position].videos[i].duration > 0) {

                            totalDuration += albums[position].videos[i].duration;

                        } else {

                            totalDuration += TimeUtils.parseDuration(albums[position].videos[i].label);
                        }

                        if (requiresStream) {

                            castItem.members[i] = new MediaItem();
                            castItem.members[i].displayName = albums[position].videos[i].title;
                            castItem.members[i].group = 0;
                            castItem.members[i].path = albums[position].videos[i].path;
                            castItem.members[i].thumb = albums[position].videos[i].thumbPath;
                            castItem.members[i].id = albums[position].videos[i].videoId;
                        }
                    }

                    castItem.duration = TimeUtils.formatDuration(totalDuration);
                }

                error = false;

            } else {

                error = true;
            }

        } else {

            if (videos != null && position >= 0 && position < videos.length) {

                castItem.displayName = videos[position].title;
                castItem.group = 0;
                castItem.path = videos[position].path;
                castItem.thumb = videos[position].thumbPath;
                castItem.id = videos[position].videoId;
                castItem.duration = videos[position].label;

                if (videos[position].width > 0 && videos[position].height > 0) {

                    castItem.secondary = Integer.toString(videos[position].width) + "x" + Integer.toString(videos[position].height);
                }

                error = false;

            } else {

                error = true;
            }
        }

        return error ? null : castItem;
    }

    /**
     * Queues the row, with album members, on the app. The bottom area switches to mode 4 with
     * animation unless it is already in mode 2, in which case the existing bottom fragment
     * resumes.
     */
    private void applyCastState(int position) {

        MediaItem requiresStream = onCastStateChanged(position, true);

        if (requiresStream != null) {

            app.enqueue(requiresStream);

            if (getBottomMode() != 2) {

                setBottomMode((byte) 4, true);

            } else {

                resumeBottomFragment();
            }
        }
    }

    /**
     * Makes the row, without members, the app's current media and shows bottom mode 3, or resumes
     * the bottom fragment when mode 3 is already showing.
     */
    private void launchSection(int position) {

        MediaItem requiresStream = onCastStateChanged(position, false);

        if (requiresStream != null) {

            app.setCurrentMedia(requiresStream);

            if (getBottomMode() != 3) {

                setBottomMode((byte) 3, true);

            } else {

                resumeBottomFragment();
            }
        }
    }

    public void onToggleSelection(View v) {

        // A click is ignored inside an open album in context 0, where the arrow is hidden; a null
        // view, as passed by changeContext, always proceeds.
        if (!(videoContext == 0 && albumOpen && v != null)) {

            final View arrow = findViewById(R.id.videos_toggle_selection_icon);
            Animations.flipRotate(arrow, animationTimings.mediumDuration, animationTimings);

            LinearLayout selectionContainer = (LinearLayout) findViewById(R.id.videos_selection_container);

            if (selectionOpen) {

                Animations.height(selectionContainer, selectionContainer.getHeight(), 0, null, animationTimings.mediumDuration, 0, animationTimings);
                selectionOpen = false;

            } else {

                // The container is measured with an unspecified height to get its natural height,
                // then animated from 0 to that height; closing animates from the current height to
                // 0.
                selectionContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                Animations.height(selectionContainer, 0, selectionContainer.getMeasuredHeight(), null, animationTimings.mediumDuration, selectionContainer.getMeasuredHeight(), animationTimings);
                selectionOpen = true;
            }
        }
    }

    /**
     * Flips between the two display types, persists the choice and reloads with the flip flag set,
     * which reaches swapAdapter as sort true.
     */
    public void onChangeDisplayType(View v) {

        displayType = displayType == 0 ? (byte) 1 : (byte) 0;

        updateDisplayIcon();
        SettingsStore settingsStore = new SettingsStore(this);
        settingsStore.putInt("video_display_type", displayType);

        refreshList(true, true, false, false);
    }

    public void onSortSelectionAll(View v) {

        changeContext((byte) 1);
    }

    public void onSortSelectionAlbums(View v) {

        changeContext((byte) 0);
    }

    public void onSortSelectionLength(View v) {

        changeContext((byte) 3);
    }

    /**
     * The resolution button selects context 2, which loads with sort order 2 under the size
     * header.
     */
    public void onSortSelectionResolution(View v) {

        changeContext((byte) 2);
    }

    /**
     * Looks up the thumbnail the media store holds for info.id and takes the DATA path of the
     * first row; a missing row, an empty value or any query failure leaves it null.
     * loadInBackground is called directly, so the query runs on whichever thread calls this
     * method.
     */
    @Override
    public void onInfoLoaded(VideoInfoTask.VideoInfo info) {

        if (info != null) {

            String displayImage = null;

            // look up the thumbnail the media store already holds for this video
            final String projection[] = { MediaStore.Video.Thumbnails.DATA };
            final String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " = " + Long.toString(info.id);

            CursorLoader loader = new CursorLoader(this, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, null);
            Cursor cursor = loader.loadInBackground();

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                    String tempImage = cursor.getString(dataColumn);

                    if (tempImage != null && tempImage.length() > 0) {

                        displayImage = tempImage;

                    }
                }

            } catch (Exception e) {

                // no thumbnail available

            } finally {

                if (cursor != null) {

                    cursor.close();
                }
            }

            // Whenever the reported position falls inside the current videos array, the loaded
            // duration is stored there as its label.
            if (videos != null && info.position >= 0 && info.position < videos.length) {

                videos[info.position].label = info.duration;
            }

            // The result goes only to the adapter currently on screen; with none installed it is
            // dropped.
            if (currentAdapter == 0 && primaryAdapter != null) {

                primaryAdapter.setDisplayImage(info, displayImage);

            } else if (currentAdapter == 1 && secondaryAdapter != null) {

                secondaryAdapter.setDisplayImage(info, displayImage);
            }
        }
    }

    /**
     * Marks search open for states 1 and 2 and animates the toolbar row toward the new state;
     * returning to state 0 reloads the normal list with a transition. Every state is accepted.
     */
    @Override
    public boolean isModeSupported(byte state) {

        searchOpen = state == 1 || state == 2;
        updateToolbarState(state, true, false);

        if (state == 0) {

            refreshList(true, false, false, false);
        }

        return true;
    }

    @Override
    public void onSearchTermChanged(String searchTerm) {

        setWindowTitle(searchTerm);
    }

    /**
     * Stores the term, runs the search query synchronously, and shows the results as a video-mode
     * list with a transition.
     */
    private void setWindowTitle(String searchTerm) {

        searchTerm7 = searchTerm;

        videos = VideoQuery.searchVideos(this, searchTerm, true);
        populateList((byte) 1, true, false, false, false);
    }

    /**
     * Bottom padding becomes 64dp while the bottom media mode is active, plus the navigation bar
     * height in portrait; nothing happens if the recycler view is absent.
     */
    @Override
    public void updateBottomPadding(boolean floatingBar, boolean forceUpdate) {

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);

        if (recyclerView != null) {

            final boolean portrait = getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;

            recyclerView.setBottomPadding((isBottomMediaMode() ?
                    ScreenUtils.dpToPx(getResources(), 64) : 0) +
                    (portrait ? getNavigationBarHeight() : 0));
        }
    }

    /**
     * On API 21 and up, builds a ChangeBounds transition lasting the medium duration. At start it
     * fades in the top container for a selected entry, and at end it removes the overlay views.
     */
    @TargetApi(21)
    @SuppressLint("NewApi")
    private void addTransitionListener(final VideoQuery.VideoEntry entry) {

        if (Build.VERSION.SDK_INT >= 21) {

            ChangeBounds changeBoundsTransition = new ChangeBounds();
            changeBoundsTransition.setDuration(animationTimings.mediumDuration);

            changeBoundsTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition tr) {

                    RelativeLayout top = (RelativeLayout) findViewById(R.id.activity_top_container);

                    if (entry != null && entry.selected && top != null) {

                        Animations.alpha(top, 0, 1, null, animationTimings.mediumDuration, false, animationTimings, false);
                    }
                }

                @Override
                public void onTransitionEnd(Transition tr) {

                    removeTransitionViews();
                }

                @Override
                public void onTransitionCancel(Transition tr) {}

                @Override
                public void onTransitionPause(Transition tr) {}

                @Override
                public void onTransitionResume(Transition tr) {}
            });
        }
    }

    /**
     * Removes every RelativeLayout child of the root whose tag is "scene_transition_root",
     * clearing its children first; exceptions during removal are ignored.
     */
    private void removeTransitionViews() {

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.activity_root);
        final String viewTag = "scene_transition_root";

        if (rootLayout != null) {

            final int count = rootLayout.getChildCount();

            for (int i = 0; i < count; i++) {

                View view = rootLayout.getChildAt(i);

                if (view instanceof RelativeLayout) {

                    Object tag = view.getTag();

                    if (tag instanceof String && ((String) tag).equals(viewTag)) {

                        try {

                            ((RelativeLayout) view).removeAllViews();
                            rootLayout.removeView(view);

                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * On API 21 and up, tints the loading bar with the primary black color.
     */
    @Override
    public void refreshLayout() {

        if (Build.VERSION.SDK_INT >= 21) {

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.videos_loading);

            if (progressBar != null) {

                ViewUtils.tintProgressBar(progressBar, ViewUtils.resolveColor(getResources(), R.color.primary_black));
            }
        }
    }

    @Override
    public String getWindowTitle() {

        return getResources().getString(R.string.video_ucf);
    }

    @Override
    public boolean isMediaAvailable() {

        return false;
    }

    @Override
    public boolean hasPlayableQueue() {

        return true;
    }

    @Override
    public boolean hasTopBar() {

        return false;
    }

    @Override
    protected byte getCastMode() {

        return 2;
    }

    @Override
    protected boolean isCastEnabled() { return true; }

    @Override
    protected boolean supportsTranslucentBars() {

        return true;
    }
}
