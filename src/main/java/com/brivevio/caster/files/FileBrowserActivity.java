/*
 * Lists local storage roots and their folders, hands media queues to the music, image and video
 * players, and runs file-system searches. When casting connects, `notifyCastConnected` loads the
 * storage roots into `devices`, which `onSaveInstanceState` stores under "DEVICES" and `onCreate`
 * reads back. Opening a device or folder sets `currentDir` and shows its children. A search term
 * longer than two characters starts one background `FileSearchTask`, scoped to `currentDir`, or to
 * every device root when no folder is open. The task reports through `onResultsUpdated`; later
 * terms only change the running task's query until `hasApp` clears the task.
 */
package com.brivevio.caster.files;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.files.model.FileInfoBase;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.scan.FileUtils;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.videos.VideoItemConverter;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * {@code FileBrowserActivity}
 * <br>
 * the main activity for the file browser module. it displays local devices and contained folders.
 */
public class FileBrowserActivity extends BaseFileBrowser implements FileUtils.SearchListener {

    // current directory
    private File currentDir;
    /**
     * Storage roots from the last load, kept so a search with no open folder can cover all of them
     * and so they survive activity recreation.
     */
    private FileItem[] devices;
    /**
     * At most one search task exists at a time; while this is non-null, new terms go to `setQuery`
     * instead of starting another task.
     */
    private FileUtils.FileSearchTask searchTask;
    /**
     * Shared with the running task as its result list; cleared when the search is cleared and
     * refilled on each results update.
     */
    private final ArrayList<File> searchResults = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyPrefix = "lfs";
        // Restores roots saved by `onSaveInstanceState`; any exception while reading or casting
        // the array is swallowed, leaving `devices` null.
        if (savedInstanceState != null && savedInstanceState.containsKey("DEVICES")) {
            try {
                devices = (FileItem[]) savedInstanceState.getParcelableArray("DEVICES");
            } catch (Exception e) {
            }
        }

        // The initial view shows progress and the title, and does not offer adding a device.
        ViewState state = new ViewState();
        state.showProgress = true;
        state.showTitle = true;
        state.canAddDevice = false;

        applyMediaItem(state);
    }

    @Override
    protected void onDataReady() { }

    @Override
    protected void onSearchCleared() {
        searchResults.clear();
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Roots are written only once loaded, so before the first load `onCreate` finds no
        // "DEVICES" key.
        if (devices != null) outState.putParcelableArray("DEVICES", devices);
    }

    @Override
    public void notifyCastConnected(final boolean isVideo) {
        FileUtils.loadStorageRoots(this, new FileUtils.StorageCallback() {
            @Override
            public void onStoragesLoaded(FileItem[] roots) {
                // Kept both for searching every root and for saving state.
                devices = roots;

                ArrayList<FileItem> items = new ArrayList<>();
                Collections.addAll(items, roots);
                setDevices(items, null, isVideo, true);
            }
        });
    }

    @Override
    public boolean loadDeviceContent(FileItem device, boolean switchMode) {

        // The device path is opened as a directory; if it does not exist, `applyElevation` runs
        // instead of a listing, and true is returned in both cases.
        File dir = new File(device.path);
        LocalFileInfo[] infos;
        if (dir.exists()) {

            // assign as current
            currentDir = dir;

            // populate data and update view
            infos = loadChildren(dir);
            // A null listing and an empty one both become an empty array, so `setMainItems` never
            // receives null.
            if ((infos != null ? infos.length : 0) > 0) {
                setMainItems(infos, switchMode);
            } else {
                setMainItems(new LocalFileInfo[0], switchMode);
            }
        } else {
            // invalid device
            applyElevation();
        }

        return true;
    }

    private LocalFileInfo[] loadChildren(File current) {
        return FileUtils.toFileInfos(current.listFiles());
    }

    /**
     * The item's uri is taken as a directory path; its children are shown with the item passed
     * along to `setDirectoryItems`, and a null or empty listing again becomes an empty array.
     */
    @Override
    public void onServiceSaved(LocalFileInfo item, boolean switchMode) {
        // assign as current
        currentDir = new File(item.uri);

        // bind data to view
        LocalFileInfo[] infos = loadChildren(currentDir);
        if ((infos != null ? infos.length : 0) > 0) {
            setDirectoryItems(infos, item, switchMode);
        } else {
            setDirectoryItems(new LocalFileInfo[0], item, switchMode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The running search is cancelled; the field itself is left as it is.
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    @Override
    public void playMusicItems(MediaQueries.MediaItem[] queue, int position) {
        // A null queue starts nothing.
        if (queue == null) return;

        // ensure any state is cleared
        for (MediaQueries.MediaItem item : queue) {
            // Every queued item's flags are reset to 0 before the queue is handed to the player.
            item.flags = 0;
        }

        // create the intent
        Intent i = new Intent(FileBrowserActivity.this, MusicPlayerActivity.class);

        // create the queue object
        MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
        group.items = queue;
        group.index = position;
        // The group carries the whole queue, the chosen index and the source type from the base
        // browser.
        group.type = sourceType2;

        // The layout state is built from the selected item `queue[position]` together with the
        // full queue.
        AudioViewBuilder.LayoutState state = AudioViewBuilder.createLayoutState(
                getResources(), queue[position], queue);

        // Application-level playback state (layout, shuffle off, source 0, current group) is set
        // before the player activity starts.
        app.setLayoutState(state);
        app.setShuffleMode((byte) 0);
        app.setMusicSource((byte) 0);
        app.setCurrentGroup(group);
        i.putExtra("operation", (byte) 1);
        startActivity(i);
    }

    @Override
    public void playGalleryItems(GalleryLoader.ImageItem[] queue, int position) {
        // here we launch the image viewer activity and hand the image queue to the gallery state.
        if (queue == null) return;

        // The image queue and position go to the shared `GalleryState` instance, and the index is
        // also sent in the intent.
        GalleryState state = GalleryState.getInstance();
        state.setItems(queue);
        state.setPosition(position);

        Intent i = new Intent(FileBrowserActivity.this, com.brivevio.caster.images
                .LocalImageViewerActivity.class);
        i.putExtra("operation", (byte) 1);
        i.putExtra("index", position);
        startActivity(i);
    }

    @Override
    public void playVideoItems(@NonNull VideoQuery.Video[] queue, int position) {
        // ensure any state is cleared
        for (VideoQuery.Video video : queue) {
            // Each video's kind is reset to 0 before conversion.
            video.kind = 0;
        }

        // pass the queue and selected index to the application layer.
        app.setVideoSource((byte) 0);
        // The converted queue, the selected index and the start of playback are set on the
        // application before the player opens.
        app.setMediaList(VideoItemConverter.toVideoItems(queue));
        app.setVideoIndex(position);
        app.playIndex(position);

        // start the player activity with operation code
        Intent i = new Intent(FileBrowserActivity.this, VideoPlayerActivity.class);
        i.putExtra("operation", (byte) 1);
        startActivity(i);
    }

    @Override
    public void onSearchTermChanged(String query) {
        super.onSearchTermChanged(query);

        // perform search in the file system. ensure that only one task runs
        // at one time to save resources and prevent mucking up the results.
        if (query == null || query.length() <= 2) return;

        if (searchTask == null) {
            // if currentDir == null we should search all known storage devices.
            if (currentDir == null && (devices == null || devices.length == 0)) {
                return;
            } else if (currentDir != null) {
                // only search within current folder
                searchTask = new FileUtils.FileSearchTask(currentDir, query, true, this,
                        searchResults);
            } else {
                // search all storage devices
                int length = devices.length;
                // One File per root path, for example two roots give a two-element array.
                File[] storages = new File[length];
                for (int i = 0; i < length; i++) {
                    storages[i] = new File(devices[i].path);
                }

                searchTask = new FileUtils.FileSearchTask(storages, query, true, this,
                        searchResults);
            }

            // Each new task runs on its own single-thread executor and reports back to this
            // activity.
            Executors.newSingleThreadExecutor().execute(searchTask);
        } else {
            // alter query
            searchTask.setQuery(query);
        }
    }

    @Override
    public void onResultsUpdated(List<File> results) {

        // here we will be notified of new search results and push them to the adapter.
        if (results != null) {
            // The list is replaced rather than appended, so it mirrors the latest full result set.
            searchResults.clear();
            searchResults.addAll(results);

            // A null conversion still yields an empty list, so the search view is cleared rather
            // than left stale.
            LocalFileInfo[] infos = FileUtils.toFileInfosFromList(results);
            ArrayList<LocalFileInfo> items = new ArrayList<>();
            if (infos != null) {
                Collections.addAll(items, infos);
            }

            setSearchItems(items);
        }
    }

    @Override
    public void hasApp() {
        // Dropping the task reference lets the next qualifying term create a new search.
        searchTask = null;
    }

    @Override
    public String getWindowTitle() {
        // The window title is the app name string.
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int bindSearchListeners() {
        return R.string.file_browser;
    }

    @Override
    public int updateOrientation() {
        return R.drawable.vector_folder;
    }

    @Override
    public void registerReceivers() {
    }

    @Override
    public boolean hasTopBar() {
        return false;
    }

    @Override
    public boolean hasPlayableQueue() {
        return true;
    }

    @Override
    public boolean isMediaAvailable() {
        return false;
    }
}
