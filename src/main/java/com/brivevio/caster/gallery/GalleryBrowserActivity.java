/*
 * Shows the images supplied by GalleryLoader either as a list of albums or as a flat list (all, by
 * date or by size), and lets the user favourite entries, open one in the image viewer, and search
 * by term. Loading starts in loadGallery. Its async callbacks store albums or images and call
 * refreshView. buildListItems then turns those arrays into UnifiedListItem rows, and
 * refreshRecyclerViews builds adapters for the main grid and the search list from those rows. The
 * fields sortType, albumOpen, albumIndex, searchOpen and selectionOpen together decide which array
 * is shown and how a row click is read; they survive recreation through the saved-instance bundle,
 * and sortType and displayType are also kept in SettingsStore. Rows whose thumbnail file is absent
 * go to a ThumbnailLoader, which reports back through onThumbnailReady.
 */
package com.brivevio.caster.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.DeviceProfile;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.slideinviews.SlideInTextView;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.image.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the thumbnail listener so that rows queued by showMissingImageLoader can be redrawn
 * in whichever adapter is showing once their image exists.
 */
public class GalleryBrowserActivity extends BaseActivity implements ThumbnailLoader.ThumbnailListener {

    /**
     * Buckets from the last bucket load. When sortType is 0 and no album is open, positions here
     * match listItems one to one, and switchMode and applyCastState rely on that.
     */
    private GalleryLoader.ImageBucket[] albums;

    /**
     * Images behind the rows whenever the bucket list is not showing: an open album, a flat sort,
     * or search results. launchSection passes this whole array to the viewer, so a row position
     * must index it.
     */
    private GalleryLoader.ImageItem[] images;

    /**
     * Rows handed to the adapters, rebuilt by buildListItems or buildSearchItems. When there is no
     * data it is an empty array rather than null, which makes refreshRecyclerViews show the
     * no-results text.
     */
    private UnifiedListItem[] listItems;

    /**
     * True while albums[albumIndex] is open in place of the bucket list; most checks read it
     * together with sortType 0.
     */
    private boolean albumOpen = false;

    /**
     * 0 albums, 1 all, 2 date, 3 size, matching the four sort buttons; persisted under
     * gallery_context.
     */
    private byte sortType = 0;

    /**
     * 0 selects the multi-column grid and 1 the list; onChangeDisplayType toggles between the two,
     * and refreshRecyclerViews gives any other value one column.
     */
    private byte displayType = 0;

    /**
     * Index of the open album within albums, taken from the clicked row. Readers range-check it
     * because albums can be reloaded with a different length.
     */
    private int albumIndex;

    /**
     * Whether the sort selection container is expanded; only onToggleSelection changes it.
     */
    private boolean selectionOpen = false;

    /**
     * True while the search list, not the grid, is on screen; onThumbnailReady and
     * refreshRecyclerViews branch on it.
     */
    private boolean searchOpen = false;

    /**
     * Adapter of the main grid, replaced on every refresh; its old layout manager is read for the
     * scroll position before replacement.
     */
    private GalleryAdapter recyclerAdapter;

    /**
     * Adapter of the search list, created only while search is open.
     */
    private GalleryAdapter searchAdapter;

    /**
     * Last search term, saved across recreation so loadContent can rerun the same query.
     */
    private String searchTerm3;

    /**
     * Set by onResume as well, so onDataReady loads only if onResume has not already loaded.
     */
    private boolean contentLoaded = false;

    /**
     * Image loader shared by both adapters, created lazily in refreshRecyclerViews and released in
     * onDestroy.
     */
    private ImageLoader loader;

    /**
     * Routes adapter callbacks: a row click opens an album or the viewer, the primary action adds
     * a favourite and the secondary action removes it.
     */
    private final GalleryAdapter.ItemListener adapterListener = new GalleryAdapter.ItemListener() {

        @Override
        public void onItemClicked(int position) {
            applyCastState(position);
        }

        @Override
        public void onPrimaryAction(int position) {
            switchMode(position, true);
        }

        @Override
        public void onSecondaryAction(int position) {
            switchMode(position, false);
        }

        @Override
        public void onAllColored() {

        }
    };

    /**
     * Back unwinds one layer per press: the drawer first, then search, then the open album, and
     * only then the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else if (searchOpen) {
            // Mode 0 is the value changeSearchMode treats as no search.
            setSearchState((byte) 0);
        } else if (albumOpen) {
            // albumOpen must be cleared before the next two calls because both read it: stepVolume
            // then collapses the album banner, and setSortContext reloads buckets rather than the
            // album's images.
            albumOpen = false;
            stepVolume(true);
            setSortContext(sortType, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, since the framework rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gallery);
        super.onCreate(savedInstanceState);
        final SettingsStore settingsStore = new SettingsStore(this);
        // Display and sort types come from settings first; a saved instance then restores the
        // album and search state but never overrides these two.
        displayType = (byte) settingsStore.getInt("gallery_display_type", 0);
        sortType = (byte) settingsStore.getInt("gallery_context", 0);

        if (savedInstanceState != null) {
            albumOpen = savedInstanceState.getBoolean("album_open");
            albumIndex = savedInstanceState.getInt("index");
            searchTerm3 = savedInstanceState.getString("current_search_term");
            selectionOpen = savedInstanceState.getBoolean("is_selection_container_open");
            searchOpen = savedInstanceState.getBoolean("is_search_open");
        }

        bindSearchListeners();
    }

    /**
     * Wires the display toggle, the selection toggle and the four sort buttons to their handlers,
     * null-checking each view before attaching.
     */
    private void bindSearchListeners() {
        final View displayToggle = findViewById(R.id.gallery_toggle_display);
        final View selectionToggle = findViewById(R.id.gallery_toggle_selection_container);
        final View sortAll = findViewById(R.id.gallery_sort_selection_all);
        final View sortAlbums = findViewById(R.id.gallery_sort_selection_albums);
        final View sortDate = findViewById(R.id.gallery_sort_selection_date);
        final View sortSize = findViewById(R.id.gallery_sort_selection_size);

        if (displayToggle != null) {
            displayToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onChangeDisplayType(view);
                }
            });
        }

        if (selectionToggle != null) {
            selectionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onToggleSelection(view);
                }
            });
        }

        if (sortAll != null) {
            sortAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onSortSelectionAll(view);
                }
            });
        }

        if (sortAlbums != null) {
            sortAlbums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onSortSelectionAlbums(view);
                }
            });
        }

        if (sortDate != null) {
            sortDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onSortSelectionDate(view);
                }
            });
        }

        if (sortSize != null) {
            sortSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryBrowserActivity.this.onSortSelectionSize(view);
                }
            });
        }
    }

    /**
     * Releases the image loader and flushes both recycler views. The loader is nulled so a later
     * refreshRecyclerViews builds a fresh one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            loader.release();
            loader = null;
        }

        SlideInRecyclerView recyclerView = findViewById(R.id.gallery_recycler_view);
        SlideInRecyclerView searchView = findViewById(R.id.gallery_search_recycler_view);

        if (recyclerView != null) {
            recyclerView.flush();
        }

        if (searchView != null) {
            searchView.flush();
        }
    }

    /**
     * Reloads on every resume while storage permission is held, and marks content as loaded so
     * onDataReady does not load it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (GeneralUtils.hasStoragePermission(this)) {
            contentLoaded = true;
            loadContent();
        }
    }

    /**
     * Covers the case where onResume had no permission yet; the flag keeps this from loading
     * twice.
     */
    @Override
    protected void onDataReady() {
        if (!contentLoaded) {
            contentLoaded = true;
            loadContent();
        }
    }

    /**
     * Keys written here must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("album_open", albumOpen);
        state.putInt("index", albumIndex);
        state.putString("current_search_term", searchTerm3);
        state.putBoolean("is_selection_container_open", selectionOpen);
        state.putBoolean("is_search_open", searchOpen);
    }

    /**
     * Builds fresh adapters from listItems: the search list while search is open, and the grid
     * when search is closed or queueReg is set. It then shows either the lists or the empty text.
     * animate is passed to swapAdapter. keepPosition keeps the first fully visible grid row.
     * queueReg uses setAdapter, which takes no scroll position.
     */
    private void refreshRecyclerViews(final boolean animate, boolean queueReg, boolean keepPosition) {
        final TextView noAlbums = findViewById(R.id.activity_search_no_results);
        final SlideInRecyclerView recyclerView = findViewById(R.id.gallery_recycler_view);
        final SlideInRecyclerView searchView = findViewById(R.id.gallery_search_recycler_view);
        recyclerView.setRightPadding(ScreenUtils.dpToPx(this, 8));
        searchView.setRightPadding(ScreenUtils.dpToPx(this, 8));

        // Creates the loader on first use or after release, for example when a refresh follows
        // onDestroy.
        if (loader == null || loader.isReleased()) {
            loader = new ImageLoader(this, 0, false);
            loader.disablePlaceholder();
        }

        if (listItems != null && listItems.length > 0) {
            final int optimalLength = listItems.length;
            final GalleryAdapter.GalleryItem[] iconInstructions = new GalleryAdapter.GalleryItem[optimalLength];
            // Cached icon colours are read as JSON text under key icp; a missing or empty value
            // becomes an empty object, so the lookups below simply find nothing.
            final com.brivevio.caster.settings.SettingsStore settings = new com.brivevio.caster.settings.SettingsStore(this, "gallery", true, (byte) 0);
            String info = settings.getString("icp", false);
            if (info == null || info.length() == 0) {
                info = "{}";
            }
            JSONObject iconRoot = null;
            // Malformed JSON leaves iconRoot null, and every row then gets no colour instruction.
            try {
                iconRoot = new JSONObject(info);
            } catch (JSONException exception) {
                /* Squelch */
            }

            for (int throttle = 0; throttle < optimalLength; throttle++) {
                iconInstructions[throttle] = null;
            }

            // Apply cached icon colours to items whose image has an entry in the cache
            if (iconRoot != null) {
                for (int counter = 0; counter < optimalLength; counter++) {
                    if (listItems[counter] != null && listItems[counter].displayImage != null) {
                        final JSONObject iconObject;
                        iconObject = ThumbnailHelper.findIconJson(iconRoot, listItems[counter].displayImage, (byte) 1);
                        if (iconObject != null) {
                            final ThumbnailHelper.IconInfo iconInfo = ThumbnailHelper.parseIconInfo(iconObject);
                            if (iconInfo != null) {
                                // An instruction is made only when both the JSON entry and its
                                // parsed IconInfo exist; other rows keep a null slot, which the
                                // adapter receives as no colour.
                                iconInstructions[counter] = new GalleryAdapter.GalleryItem();
                                iconInstructions[counter].imagePath = listItems[counter].displayImage;
                                iconInstructions[counter].position = counter;
                                iconInstructions[counter].primaryColor = iconInfo.average;
                                // Text is marked light exactly when iconBase is 0.
                                iconInstructions[counter].lightText = iconInfo.iconBase == 0;
                                iconInstructions[counter].statusColor = iconInfo.primary;
                            }
                        }
                    }
                }
            }

            if (searchOpen) {
                // The search list always uses display type 1, a single linear column, and 0 for
                // item width and column count.
                searchAdapter = new GalleryAdapter(this, loader, listItems, iconInstructions, (byte) 1, adapterListener, 0, 0);
                searchView.setItemAnimator(null);
                searchView.swapAdapter(searchAdapter, new LinearLayoutManager(this), null, false, -1, 0);
                searchView.setVisibility(View.VISIBLE);
            }

            // With search closed the grid is rebuilt; queueReg forces that rebuild even while
            // search is open.
            if (!searchOpen || queueReg) {
                int columnCount;

                if (displayType == 0) {
                    // Grid mode uses 2 columns in portrait and 3 in landscape, plus one on
                    // tablets, so a landscape tablet gets 4.
                    columnCount = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
                    columnCount = DeviceProfile.getInstance().isTablet() ? columnCount + 1 : columnCount;
                } else if (displayType == 1) {
                    // List mode uses two columns only in landscape with layoutMode 1, otherwise
                    // one.
                    columnCount = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE
                            && layoutMode == 1 ? 2 : 1;
                } else {
                    columnCount = 1;
                }

                final int itemSpacing = dipToPx(8);
                final int screenWidth = ScreenUtils.getScreenSize(this, getWindowManager())[0];
                // Width left after spacing on both outer edges and between columns. Example: a
                // 1080 px screen with 8 dp as 24 px and 3 columns leaves 1080 - 48 - 48 = 984, so
                // each item is 328 px wide.
                final int gridDivisibleWidth = screenWidth - (itemSpacing * 2) - (itemSpacing * (columnCount - 1));
                final int itemWidth = Math.round((float) gridDivisibleWidth / columnCount);
                // This local shadows the field; any display type other than 0 reaches the adapter
                // as 1.
                final byte displayType = this.displayType == 0 ? (byte) 0 : (byte) 1;
                int scrollPosition = 0;
                // Only an existing staggered grid is read. On the first build, or when
                // keepPosition is false, the grid opens at the top.
                if (recyclerAdapter != null && keepPosition) {
                    RecyclerView.LayoutManager manager = recyclerView.getCurrentLayoutManager();
                    if (manager != null && manager instanceof StaggeredGridLayoutManager) {
                        final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) manager;
                        //noinspection ConstantConditions
                        int[] lastPositions = layoutManager.findFirstCompletelyVisibleItemPositions(null);
                        if (lastPositions != null && lastPositions.length > 0) {
                            scrollPosition = lastPositions[0];
                        }
                    }
                }

                recyclerAdapter = new GalleryAdapter(this, loader, listItems, iconInstructions, displayType, adapterListener, itemWidth, columnCount);
                final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setItemAnimator(null);
                // A queued registration sets the adapter directly; otherwise swapAdapter applies
                // the animation flag and restores the scroll position found above.
                if (queueReg) {
                    recyclerView.setAdapter(recyclerAdapter, layoutManager, null, 0);
                } else {
                    recyclerView.swapAdapter(recyclerAdapter, layoutManager, null, animate, -1, scrollPosition);
                }

                // Leaves 64 dp below the lists in bottom media mode. Unlike updateBottomPadding,
                // this does not add the navigation bar height.
                final int footerHeight = isBottomMediaMode() ? ScreenUtils.dpToPx(getResources(), 64) : 0;
                recyclerView.setBottomPadding(footerHeight);
                searchView.setBottomPadding(footerHeight);
                recyclerView.setVisibility(View.VISIBLE);
            }

            noAlbums.setVisibility(View.GONE);
        } else {
            // No rows: both lists are hidden and the no-results text is shown.
            searchView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            noAlbums.setVisibility(View.VISIBLE);
        }
    }

    private void saveDisplayType(byte displayType) {
        SettingsStore settings = new SettingsStore(this);
        settings.putInt("gallery_display_type", displayType);
    }

    /**
     * Sets the header to the open album's name when sortType is 0 and an album is open, otherwise
     * to the label of the current sort. pingSet picks the animated swapText over setText. An
     * out-of-range albumIndex or an unknown sortType leaves the header as it was.
     */
    private void notifyCastConnected(boolean pingSet) {
        String context = null;
        final boolean setInfo = albumOpen && sortType == 0;
        if (setInfo) {
            if (albums != null && albumIndex >= 0 && albumIndex < albums.length) {
                context = albums[albumIndex].bucketName;
            }
        } else {
            int childContext = -1;
            if (sortType == 0) {
                childContext = R.string.audio_sort_albums;
            } else if (sortType == 1) {
                childContext = R.string.sort_all;
            } else if (sortType == 2) {
                childContext = R.string.sort_date;
            } else if (sortType == 3) {
                childContext = R.string.sort_size;
            }

            if (childContext != -1) {
                context = getResources().getString(childContext);
            }
        }

        if (context != null) {
            final SlideInTextView headText = findViewById(R.id.gallery_head_text);
            if (pingSet) {
                headText.swapText(context);
            } else {
                headText.setText(context);
            }
        }
    }

    /**
     * Writes the date span of the open album's images into the banner's sub text. Dates are sorted
     * newest first, so the list's head is the latest date and its tail the earliest.
     */
    private void updateOrientation() {
        if (albums != null && albumIndex >= 0 && albumIndex < albums.length) {
            final int albumLength = albums[albumIndex].images.length;
            int rangeType = 0;
            long maxTime;
            long minTime;
            if (albumLength > 1) {
                final ArrayList<Long> times = new ArrayList<>();
                for (int counter = 0; counter < albumLength; counter++) {
                    times.add(albums[albumIndex].images[counter].dateTaken);
                }

                // Returns 1 when the first date is earlier, which gives descending order.
                Collections.sort(times, new Comparator() {

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return compareDates((Long) obj1, (Long) obj2);
                    }

                    public int compareDates(Long date1, Long date2) {
                        if (date1 < date2) {
                            return 1;
                        } else if (date1 > date2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                // Example: images from the 2nd of one month and the 7th of a later month in the
                // same year share a year but differ in month. That gives rangeType 2, and the span
                // is shown without the year.
                maxTime = times.get(0);
                minTime = times.get(albumLength - 1);
                final Calendar calendarMaxTime = Calendar.getInstance();
                calendarMaxTime.setTimeInMillis(maxTime);
                final int maxYear = calendarMaxTime.get(Calendar.YEAR);
                final int maxMonth = calendarMaxTime.get(Calendar.MONTH);
                final int maxDay = calendarMaxTime.get(Calendar.DAY_OF_MONTH);
                final Calendar calendarMinTime = Calendar.getInstance();
                calendarMinTime.setTimeInMillis(minTime);
                final int minYear = calendarMinTime.get(Calendar.YEAR);
                final int minMonth = calendarMinTime.get(Calendar.MONTH);
                final int minDay = calendarMinTime.get(Calendar.DAY_OF_MONTH);

                // The widest calendar field that differs decides how the range is shown
                if (maxYear != minYear) {
                    rangeType = 3;
                } else if (maxMonth != minMonth) {
                    rangeType = 2;
                } else if (maxDay != minDay) {
                    rangeType = 1;
                }
            } else {
                // A single image shows only its own date; minTime is unused here because rangeType
                // stays 0.
                maxTime = albums[albumIndex].images[0].dateTaken;
                minTime = 0L;
            }

            final String orientation;
            if (rangeType == 3) {
                orientation = DateUtils.formatDateRange(this, minTime, maxTime, DateUtils.FORMAT_SHOW_YEAR);
            } else if (rangeType == 2) {
                orientation = DateUtils.formatDateRange(this, minTime, maxTime, DateUtils.FORMAT_NO_YEAR);
            } else if (rangeType == 1) {
                // Same month but different days; flag 0 leaves every format choice to DateUtils
                // defaults.
                orientation = DateUtils.formatDateRange(this, minTime, maxTime, 0);
            } else {
                // rangeType 0 also covers several images all taken on one day, which are shown as
                // one date with the year.
                orientation = DateUtils.formatDateTime(this, maxTime, DateUtils.FORMAT_SHOW_YEAR);
            }

            if (orientation != null) {
                ((TextView) findViewById(R.id.gallery_sub_context_text)).setText(orientation);
            }
        }
    }

    /**
     * Adds or removes a favourite for the row at position, then toasts the result. With the bucket
     * list showing, the entry uses group 18 and is keyed by bucket name; otherwise it uses group
     * 17, is keyed by image path, and shows the file name. The row's flag is set first, so the
     * adapter data agrees with the store.
     */
    private void switchMode(int position, boolean toFavourite) {
        String name = null;
        if (position >= 0) {
            if (listItems != null && position < listItems.length) {
                listItems[position].isFavourite = toFavourite;
            }

            final boolean forBuckets = sortType == 0 && !albumOpen && !searchOpen;
            final byte type = forBuckets ? (byte) 18 : (byte) 17;
            final String strArray;
            // For image rows this holds the file name; it is empty for buckets or when the image
            // entry has no usable path.
            if (forBuckets || images == null || position >= images.length || images[position].path == null) {
                strArray = "";
            } else {
                File file = new File(images[position].path);
                strArray = file.getName();
            }

            // The position must lie inside the array that matches the current mode before anything
            // is stored or removed.
            if ((forBuckets  && albums != null && position < albums.length) || (!forBuckets && listItems != null && position < listItems.length)) {
                if (toFavourite) {
                    final MediaItem item = new MediaItem();
                    item.sourceType = 0;
                    item.group = type;
                    // Buckets store bucketId in altId with id 0; images store their own id and no
                    // altId.
                    item.altId = forBuckets ? albums[position].bucketId : null;
                    item.id = forBuckets ? 0 : images[position].id;
                    item.path = forBuckets ? albums[position].bucketName : images[position].path;
                    // A bucket's thumbnail is its first image's thumbnail, or empty when the
                    // bucket has no images.
                    item.thumb = forBuckets ? (albums[position].images != null && albums[position].images.length > 0 ? albums[position].images[0].thumbnailPath : "") : images[position].thumbnailPath;
                    item.displayName = forBuckets ? albums[position].bucketName : strArray;
                    item.created = System.currentTimeMillis();
                    name = item.displayName;
                    FavoritesStore.addEntry(this, item);
                } else {
                    String delete = null;
                    if (forBuckets) {
                        if (position < albums.length) {
                            // Buckets are removed by name, matching the bucketName that addEntry
                            // stored in path.
                            name = delete = albums[position].bucketName;
                        }
                    } else {
                        name = strArray;
                        if (images != null && position < images.length) {
                            // Images are removed by full path, the same value stored in path when
                            // added and compared by buildListItems.
                            delete = images[position].path;
                        }
                    }

                    if (delete != null) {
                        FavoritesStore.removeByPath(this, type, delete);
                    }
                }
            }

            // name stays null when the position matched no entry, and then no toast appears.
            if (name != null) {
                Toaster.iconToast(this,
                        toFavourite ? getResources().getString(R.string.resource_added_to_favourites, name) :
                                getResources().getString(R.string.resource_removed_from_favourites, name),
                        getNavigationBarHeight(),
                        toFavourite ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline);
            }
        }
    }

    /**
     * On the bucket list, a click opens that album. It stores the index, shows the banner, and
     * reloads the same sort, which now takes the album branch of loadGallery. Every other click
     * opens the viewer.
     */
    private void applyCastState(int position) {
        if (sortType == 0 && !albumOpen && !searchOpen) {
            albumIndex = position;
            albumOpen = true;
            stepVolume(true);
            setSortContext(sortType, false);
        } else {
            launchSection(position);
        }
    }

    private void launchSection(int position) {
        // The viewer gets the whole images array and the clicked position through the GalleryState
        // singleton, plus the index and operation 1 as extras. While search is open, images holds
        // the search results, so search positions stay valid.
        GalleryState.getInstance().setItems(images);
        GalleryState.getInstance().setPosition(position);
        final Intent intent = new Intent(this, LocalImageViewerActivity.class);
        intent.putExtra("operation", (byte) 1);
        intent.putExtra("index", position);
        startActivity(intent);

    }

    private void registerReceivers() {
        // The icon shows the mode a tap would switch to: the list icon while the grid shows, the
        // grid icon otherwise.
        int resource = displayType == 0 ? R.drawable.vector_list : R.drawable.vector_grid;
        ((IconView) findViewById(R.id.gallery_toggle_display)).setBlackOrWhiteVectorIcon(resource, false);
    }

    /**
     * Flips between 0 and 1, updates the icon, saves the choice and rebuilds the grid at its
     * current scroll position. listItems is reused, so nothing reloads.
     */
    public void onChangeDisplayType(View view) {
        displayType = displayType == 0 ? (byte) 1 : (byte) 0;
        registerReceivers();
        saveDisplayType(displayType);
        refreshRecyclerViews(false, false, true);
    }

    /**
     * Album sort with no album open loads buckets. Sorts 1, 2 and 3 load all images, sorted by
     * the loader one lower (sortType 2 by date, 3 by size, 1 unsorted). Album
     * sort with an album open loads buckets and then takes that album's images. If albumIndex is
     * out of range, images keeps its previous value. Any other sortType loads nothing.
     */
    private void loadGallery(final boolean animate, final boolean queueReg) {
        if (sortType == 0 && !albumOpen) {
            GalleryLoader.loadBucketsAsync(this, new GalleryLoader.BucketsCallback() {
                @Override
                public void onBucketsLoaded(GalleryLoader.ImageBucket[] imageBuckets) {
                    // The array is assigned before refreshView so the rebuilt rows use the new
                    // data.
                    albums = imageBuckets;
                    refreshView(animate, queueReg);
                }
            });
        } else if (sortType == 2 || sortType == 3 || sortType == 1) {
            GalleryLoader.loadImagesAsync(this, (byte) (sortType - 1), new GalleryLoader.ImagesCallback() {
                @Override
                public void onImagesLoaded(GalleryLoader.ImageItem[] imageItems) {
                    images = imageItems;
                    refreshView(animate, queueReg);
                }
            });
        } else if (sortType == 0) {
            GalleryLoader.loadBucketsAsync(this, new GalleryLoader.BucketsCallback() {
                @Override
                public void onBucketsLoaded(GalleryLoader.ImageBucket[] imageBuckets) {
                    albums = imageBuckets;
                    if (albums != null && albums.length > 0 && albumIndex < albums.length) {
                        images = albums[albumIndex].images;
                    }
                    refreshView(animate, queueReg);
                }
            });
        }
    }

    /**
     * The header change animates unless queueReg is set; the rows and adapters are then rebuilt.
     */
    private void refreshView(boolean animate, boolean queueReg) {
        notifyCastConnected(!queueReg);
        buildListItems(animate, queueReg);
    }

    /**
     * Shows the album banner and hides the selection toggle icon while an album is open under sort
     * 0, and the reverse otherwise. With animate, the banner height and the icon alpha animate;
     * without it, visibility changes at once.
     */
    private void stepVolume(boolean animate) {
        final boolean showAlbumInfo = sortType == 0 && albumOpen;
        final RelativeLayout topContainer = findViewById(R.id.activity_top_container);
        final RelativeLayout albumBanner = findViewById(R.id.gallery_sub_context_banner);

        if (showAlbumInfo) {
            // The header and date span are refreshed before the banner grows, so it opens with
            // current text.
            notifyCastConnected(animate);
            updateOrientation();
        }

        if (topContainer != null && albumBanner != null) {
            final ImageView selectionIcon = findViewById(R.id.gallery_toggle_selection_icon);
            if (animate) {
                Animations.alpha(selectionIcon, showAlbumInfo ? 1.0F : 0.0F, showAlbumInfo ? 0.0F : 1.0F, null, animationTimings.mediumDuration, animationTimings);
            } else {
                selectionIcon.setVisibility(showAlbumInfo ? View.GONE : View.VISIBLE);
            }

            if (animate) {
                if (showAlbumInfo) {
                    // Opening an album with animation first collapses an expanded sort selection.
                    if (selectionOpen) {
                        onToggleSelection(null);
                    }
                    // Measuring with an unspecified height yields the banner's full height as the
                    // animation's end value.
                    albumBanner.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    Animations.height(albumBanner, 0, albumBanner.getMeasuredHeight(), null, animationTimings.mediumDuration, 0, animationTimings);
                } else {
                    Animations.height(albumBanner, albumBanner.getHeight(), 0, null, animationTimings.mediumDuration, 0, animationTimings);
                }
            } else {
                albumBanner.setVisibility(showAlbumInfo ? View.VISIBLE : View.GONE);
            }

            // Refreshes the display toggle icon to match displayType.
            registerReceivers();
        }
    }

    /**
     * Expands or collapses the sort selection container and flips its icon. A tap on the view is
     * ignored while an album is open under sort 0, but internal calls pass null and always toggle.
     */
    public void onToggleSelection(View view) {
        if (!(sortType == 0 && albumOpen) || view == null) {
            final View icon = findViewById(R.id.gallery_toggle_selection_icon);
            Animations.flipRotate(icon, animationTimings.mediumDuration, animationTimings);
            final LinearLayout container = findViewById(R.id.gallery_selection_container);
            if (selectionOpen) {
                Animations.height(container, container.getHeight(), 0, null, animationTimings.mediumDuration, 0, animationTimings);
                selectionOpen = false;
            } else {
                // Measuring with an unspecified height gives the container's full height as the
                // end value.
                container.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                Animations.height(container, 0, container.getMeasuredHeight(), null, animationTimings.mediumDuration, ViewGroup.LayoutParams.WRAP_CONTENT, animationTimings);
                selectionOpen = true;
            }
        }
    }

    /**
     * Turns albums (bucket list) or images (every other case) into rows. It marks favourites from
     * the matching group and collects rows whose thumbnail file is absent. An album row shows its
     * first image's thumbnail and size and an image count; an image row shows the file name and
     * the short month and year taken.
     */
    private void buildListItems(boolean animate, boolean queueReg) {
        final ArrayList<UnifiedListItem> missingItems = new ArrayList<>();
        Resources resources = getResources();

        if (sortType == 0 && !albumOpen) {
            if (albums != null && albums.length > 0) {
                final int length = albums.length;
                listItems = new UnifiedListItem[length];
                final MediaItem[] favs = FavoritesStore.loadEntries(this, (byte) 18, false);

                for (int counter = 0; counter < length; counter++) {
                    listItems[counter] = new UnifiedListItem();
                    // Reads images[0] of every bucket, so each bucket here is expected to hold at
                    // least one image.
                    listItems[counter].refID = albums[counter].images[0].id;
                    listItems[counter].displayImage = albums[counter].images[0].thumbnailPath;
                    listItems[counter].width = albums[counter].images[0].width;
                    listItems[counter].height = albums[counter].images[0].height;
                    listItems[counter].displayText = albums[counter].bucketName;
                    listItems[counter].secondary = resources.getString(R.string.count_images, Integer.toString(albums[counter].images.length));

                    // A null, empty or nonexistent thumbnail path queues the row for generation.
                    final boolean nullThumb = listItems[counter].displayImage == null
                            || listItems[counter].displayImage.length() == 0 || !new File(listItems[counter].displayImage).exists();
                    if (nullThumb) {
                        missingItems.add(listItems[counter]);
                    }

                    // Bucket favourites are matched by name, the same key switchMode stores for
                    // group 18.
                    listItems[counter].isFavourite = FavoritesStore.containsName(favs, albums[counter].bucketName);
                }
            } else {
                listItems = new UnifiedListItem[0];
            }
        } else {
            if (images != null && images.length > 0) {
                final int length = images.length;
                listItems = new UnifiedListItem[length];
                final MediaItem[] favs = FavoritesStore.loadEntries(this, (byte) 17, false);

                for (int counter = 0; counter < length; counter++) {
                    listItems[counter] = new UnifiedListItem();
                    listItems[counter].refID = images[counter].id;
                    listItems[counter].displayText = new File(images[counter].path).getName();
                    listItems[counter].displayImage = images[counter].thumbnailPath;
                    listItems[counter].width = images[counter].width;
                    listItems[counter].height = images[counter].height;

                    Date date = new Date(images[counter].dateTaken);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    listItems[counter].secondary = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);

                    final boolean nullThumb = listItems[counter].displayImage == null
                            || listItems[counter].displayImage.length() == 0 || !new File(listItems[counter].displayImage).exists();
                    if (nullThumb) {
                        missingItems.add(listItems[counter]);
                    }

                    // Image favourites are matched by full path, the key switchMode stores for
                    // group 17.
                    listItems[counter].isFavourite = FavoritesStore.containsName(favs, images[counter].path);
                }
            } else {
                listItems = new UnifiedListItem[0];
            }
        }

        saveDisplayType(displayType);

        // Adapters are built before thumbnails are requested, so onThumbnailReady has an adapter
        // to update.
        refreshRecyclerViews(animate, queueReg, false);

        if (missingItems.size() > 0) {
            showMissingImageLoader(missingItems);
        }
    }

    /**
     * Stores the sort, persists it and reloads. pingSet reaches loadGallery as animate and from
     * there the grid swap; the header swap always animates on this path because queueReg is false.
     */
    private void setSortContext(byte type, boolean pingSet) {
        sortType = type;
        final SettingsStore settingsStore = new SettingsStore(this);
        settingsStore.putInt("gallery_context", type);
        loadGallery(pingSet, false);
    }

    /**
     * Prepares the search bar and sets the banner without animation. It then either reopens search
     * with the saved term or loads the gallery with queueReg set.
     */
    private void loadContent() {
        setupSearchBar(R.string.images);
        stepVolume(false);
        if (searchOpen) {
            // forced makes setSearchMode apply the views even though searchOpen may already be
            // true after recreation.
            setSearchMode(true, false, true);
            if (searchTerm3 != null) {
                setWindowTitle(searchTerm3);
            }
        } else {
            loadGallery(false, true);
        }
    }

    @Override
    public void onThumbnailReady(UnifiedListItem item) {
        // Rows whose image path is still null are ignored; otherwise the row goes to whichever
        // adapter is showing.
        if (item.displayImage != null) {
            if (!searchOpen && recyclerAdapter != null) {
                recyclerAdapter.updateItem(item);
            } else if (searchOpen && searchAdapter != null) {
                searchAdapter.updateItem(item);
            }
        }
    }

    /**
     * Queries synchronously with the current sortType and replaces images. Viewer launches after a
     * search therefore index the search results. The loader counts its sorts one lower (1 date,
     * 2 size), so sortType 1 (all) queries unsorted.
     */
    private void setWindowTitle(String searthTerm) {
        // Stored so onSaveInstanceState keeps it across recreation.
        searchTerm3 = searthTerm;
        images = GalleryLoader.queryImages(this, (byte) (sortType - 1), searthTerm, true, true);
        buildSearchItems();
    }

    /**
     * Builds rows from the search results as buildListItems does for images. Here displayImage is
     * the image path itself, so a row is queued for a thumbnail only when the image file is
     * missing. Favourites are matched in group 17 by path.
     */
    private void buildSearchItems() {
        final ArrayList<UnifiedListItem> itemsList = new ArrayList<>();
        // images.length is read with no null check, so the query result must be an array.
        int length = images.length;
        listItems = new UnifiedListItem[length];
        MediaItem[] favs = FavoritesStore.loadEntries(this, (byte) 17, false);

        for (int counter = 0; counter < length; counter++) {
            listItems[counter] = new UnifiedListItem();
            listItems[counter].refID = images[counter].id;
            listItems[counter].displayText = new File(images[counter].path).getName();
            listItems[counter].displayImage = images[counter].path;
            listItems[counter].width = images[counter].width;
            listItems[counter].height = images[counter].height;

            Date date = new Date(images[counter].dateTaken);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            listItems[counter].secondary = (cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));

            if (listItems[counter].displayImage == null || listItems[counter].displayImage.length() == 0 || !new File(listItems[counter].displayImage).exists()) {
                itemsList.add(listItems[counter]);
            }

            listItems[counter].isFavourite = FavoritesStore.containsName(favs, images[counter].path);
        }

        // Search results are shown without animation and from the top.
        refreshRecyclerViews(false, false, false);
        if (itemsList.size() > 0) {
            showMissingImageLoader(itemsList);
        }
    }

    /**
     * Starts a ThumbnailLoader over the given rows with this activity as listener, so results come
     * back through onThumbnailReady; the loader object is not kept.
     */
    private void showMissingImageLoader(@NonNull ArrayList<UnifiedListItem> noImages) {
        final ThumbnailLoader.ItemList list = new ThumbnailLoader.ItemList(noImages);
        new ThumbnailLoader(this, list, this);
    }

    /**
     * Switches between the grid and the search list. With pingSet the grid slides out left while
     * the search list slides in from the right, and header controls slide up by the action
     * container's height; without it, visibilities are set at once. An unchanged mode returns
     * early unless forced. searchOpen is updated only at the end.
     */
    private void setSearchMode(boolean setSearchMode, boolean pingSet, boolean forced) {
        if (setSearchMode == searchOpen && !forced) {
            return;
        }

        final SlideInRecyclerView recyclerView = findViewById(R.id.gallery_recycler_view);
        final SlideInRecyclerView searchView = findViewById(R.id.gallery_search_recycler_view);
        final SlideInTextView headText = findViewById(R.id.gallery_head_text);
        final ImageView refreshIcon = findViewById(R.id.gallery_toggle_selection_icon);
        final ImageView orientationIcon = findViewById(R.id.gallery_toggle_display);
        final CastButton castButton = findViewById(R.id.activity_media_route_button);
        final RelativeLayout albumContainer = findViewById(R.id.gallery_sub_context_banner);

        if (pingSet) {
            final RelativeLayout container = findViewById(R.id.activity_root);
            final RelativeLayout actionContainer = findViewById(R.id.activity_action_container);
            // Example: on a 1080 px wide root, entering search moves the grid from 0 to -1080 and
            // the search list from 1080 to 0; leaving reverses both.
            float deltaX = container.getWidth();
            float deltaY = -(float) actionContainer.getHeight();

            float startX = setSearchMode ? 0 : -deltaX;
            float endX = setSearchMode?-deltaX:0;
            Animations.x(recyclerView, startX, endX, null, animationTimings.mediumDuration, animationTimings);
            startX = setSearchMode ? deltaX : 0;
            endX = setSearchMode ? 0 : deltaX;
            Animations.x(searchView, startX, endX, null, animationTimings.mediumDuration, animationTimings);

            startX = setSearchMode ? 0 : deltaY;
            endX = setSearchMode ? deltaY : 0;
            Animations.y(headText, startX, endX, null, animationTimings.mediumDuration, animationTimings);
            startX = setSearchMode ? 0 : deltaY;
            endX = setSearchMode ? deltaY : 0;
            Animations.y(orientationIcon, startX, endX, null, animationTimings.mediumDuration, animationTimings);
            startX = setSearchMode ? 0 : deltaY;
            endX = setSearchMode ? deltaY : 0;
            Animations.y(refreshIcon, startX, endX, null, animationTimings.mediumDuration, animationTimings);
            // The cast button moves only when casting is available.
            if (CastSession.getInstance().isCastAvailable()) {
                startX = setSearchMode ? 0 : deltaY;
                endX = setSearchMode ? deltaY : 0;
                Animations.y(castButton, startX, endX, null, animationTimings.mediumDuration, animationTimings);
            }
            if (albumOpen) {
                // With an album open, the banner collapses to 0 on entering search and grows back
                // to its measured height on leaving.
                albumContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int albumHeight = albumContainer.getMeasuredHeight();
                Animations.height(albumContainer, setSearchMode ? albumHeight : 0, setSearchMode ? 0 : albumHeight, null, animationTimings.mediumDuration, setSearchMode ? 0 : albumHeight, animationTimings);
            }
        } else {
            recyclerView.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            searchView.setVisibility(setSearchMode?View.VISIBLE:View.GONE);
            headText.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            refreshIcon.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            orientationIcon.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            if (CastSession.getInstance().isCastAvailable()) {
                castButton.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            }
            if (albumOpen) {
                albumContainer.setVisibility(setSearchMode?View.GONE:View.VISIBLE);
            }
        }

        searchOpen = setSearchMode;
    }

    @Override
    public boolean isModeSupported(byte desiredMode) {
        // Reports whether the mode actually changed.
        return changeSearchMode(desiredMode);
    }

    /**
     * Any nonzero mode means search. On leaving, the current sort is reloaded before the views
     * switch, because search replaced images and listItems. Returns false when already in the
     * requested state.
     */
    private boolean changeSearchMode(byte desiredMode) {
        boolean searchTo = desiredMode != 0;
        if (searchTo != searchOpen) {
            if (desiredMode == 0) {
                setSortContext(sortType, false);
            }
            setSearchMode(searchTo, true, false);
            return true;
        }
        return false;
    }

    @Override
    public void onSearchTermChanged(String term) {
        // Every term change reruns the query synchronously and rebuilds the search rows.
        setWindowTitle(term);
    }

    @Override
    public void updateBottomPadding(boolean animate, boolean force) {
        final SlideInRecyclerView recyclerView = findViewById(R.id.gallery_recycler_view);
        final SlideInRecyclerView searchView = findViewById(R.id.gallery_search_recycler_view);
        final boolean isLand = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        final int bottomHeight = (isBottomMediaMode() ? ScreenUtils.dpToPx(getResources(), 64) : 0) +
                (isLand ? 0 : getNavigationBarHeight());

        if (recyclerView != null) {
            recyclerView.setBottomPadding(bottomHeight);
        }

        if (searchView != null) {
            searchView.setBottomPadding(bottomHeight);
        }
    }

    /**
     * Toggles the selection container through onToggleSelection(null), which bypasses the album
     * check, then stores and reloads the chosen sort without animating the grid swap.
     */
    private void sortBy(byte sortBy) {
        onToggleSelection(null);
        setSortContext(sortBy, false);
    }

    public void onSortSelectionAll(View view) {
        sortBy((byte) 1);
    }

    public void onSortSelectionAlbums(View view) {
        sortBy((byte) 0);
    }

    public void onSortSelectionDate(View view) {
        sortBy((byte) 2);
    }

    public void onSortSelectionSize(View view) {
        sortBy((byte) 3);
    }

    @Override
    public String getWindowTitle() {
        // Uses the open album's name when albumIndex is in range and the bucket exists, otherwise
        // the generic gallery label.
        if (albumOpen && albums != null && albumIndex < albums.length) {
            if (albums[albumIndex] != null) {
                return albums[albumIndex].bucketName;
            }
        }

        return getResources().getString(R.string.home_item_gallery);
    }

    @Override
    public boolean canShowQueue() {
        return false;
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
    protected boolean isCastEnabled() {
        return true;
    }

    @Override
    protected byte getCastMode() {
        return 5;
    }

    protected boolean usesCastOverlay() {
        return true;
    }

    @Override
    public void refreshLayout() {
        // Do nothing
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return false;
    }
}
