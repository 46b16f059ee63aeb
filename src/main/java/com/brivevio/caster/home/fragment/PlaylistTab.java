/*
 * Shows the stored playlists in a home tab with two pages: page 0 lists the playlists through
 * PlaylistAdapter, and page 1 lists the tracks of one playlist through TrackAdapter with an item
 * touch helper attached. refreshViews reloads the playlists from PlaylistStore, and showPage then
 * builds the adapter and layout manager for currentPage. Choosing a playlist sets selectedPlaylist
 * and moves to page 1. If that playlist has no entries yet, a background task loads it and posts
 * the result back to setCurrentPlaylist. saveState, applyState and the page code share
 * currentPage, selectedPlaylist and pendingScrollPosition, and a ViewState that arrives before the
 * view exists waits in pendingState until onCreateView.
 */
package com.brivevio.caster.home.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.adapters.PlaylistAdapter;
import com.brivevio.caster.home.adapters.TrackAdapter;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlaylistTab extends BaseHomeFragment {

    // raw resources for calculations
    private Resources resources;

    // our page state
    private byte currentPage = 0;

    // view
    private RelativeLayout layout;
    private PlaylistAdapter playlistAdapter;
    private TrackAdapter trackAdapter;

    // playlists
    private PlaylistStore.Playlist[] playlists;
    /**
     * Index into playlists, or -1 for none. Every place that indexes the array first checks it
     * against playlists.length, because each reload replaces the whole array.
     */
    private int selectedPlaylist = -1;
    /**
     * True from onCreateView until the first refreshViews finishes. applyState reads it so that a
     * state applied while the view is being built does not start a refresh of its own, since
     * onCreateView refreshes right afterwards.
     */
    private boolean viewCreated;
    /**
     * A state handed to applyState before a layout existed; onCreateView applies it once the
     * layout is inflated.
     */
    private ViewState pendingState;
    /**
     * Track-list position to scroll to when page 1 is next built, or -1 for none. showPage resets
     * it after it builds either page.
     */
    private int pendingScrollPosition = -1;
    /**
     * Whether the delete-confirmation notice is up. setRemoveNoticeShown compares against it to
     * decide whether to animate, and handleBackPress closes the notice before anything else.
     */
    private boolean removeNoticeShown;
    /**
     * Makes attachTouchHelper act only once, so a single ExtendedItemTouchHelper is attached no
     * matter how often page 1 is shown.
     */
    private boolean touchHelperAttached = false;

    /**
     * Callbacks from TrackAdapter back into this tab; listener2 implements it and is handed to the
     * adapter in showPage.
     */
    public interface PlaylistTabListener {
        void onRemoveRequested();
        void onTrackRemoved(int position);
        void onPlaylistUpdated(PlaylistStore.Playlist updated);
        void onTrackSelected(PlaylistStore.Playlist playlist, int trackPosition);
        void onPlaylistRenamed(String name);
        void onTrackListChanged();
        void onBackToPlaylists();
    }

    @Override
    public void applyState(ViewState state, boolean animate) {
        // A null state, or one that arrives before a layout exists, goes into pendingState; a null
        // state therefore also clears any earlier pending one.
        if (state != null && layout != null) {
            boolean updated = false;
            if (state.displayType != currentPage) {
                currentPage = state.displayType;
                updated = true;
            }
            // The playlist index is taken from the state only when the state asks for the track
            // page; on the playlist page selectedPlaylist keeps its value.
            if (state.referenceInt != selectedPlaylist && currentPage == 1) {
                selectedPlaylist = state.referenceInt;
                updated = true;
            }
            SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (inRecyclerView != null) {
                RecyclerView.LayoutManager manager = inRecyclerView.getCurrentLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) manager;
                    int position = llm.findFirstCompletelyVisibleItemPosition();
                    // Example: the list currently shows item 0 as its first full item and the
                    // state holds 5, so pendingScrollPosition becomes 5 and page 1 scrolls there
                    // when it is built; page 0 drops the value instead.
                    if (position != state.scrollOffset) {
                        pendingScrollPosition = state.scrollOffset;
                        updated = true;
                    }
                }
            }
            // Inside onCreateView viewCreated is still true, so nothing refreshes here and the
            // refreshViews call that follows picks up the new fields. After that, a changed value
            // or a request to animate redraws at once.
            if ((updated || animate) && !viewCreated) {
                refreshViews();
            }
        } else {
            pendingState = state;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resources are cached here because showPage and tintLoadingBar return early without them.
        resources = context.getResources();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the inflated layout by clearing the parent's children; any exception from the
        // cast or the removal is swallowed.
        if (layout != null) {
            try {
                ViewGroup vG = (ViewGroup) layout.getParent();
                if (vG != null) {
                    vG.removeAllViews();
                }
            } catch (Exception e) {
                // nothing to do here
            }
        }
    }

    /**
     * Return a saved view state for later application. This should include things like current
     * scroll position, active tab, etc.
     *
     * @return                              ViewState object containing information
     */
    @Override
    public ViewState saveState() {
        // Returns null when no layout exists. scrollOffset is set only when the current manager is
        // a LinearLayoutManager, which includes the landscape GridLayoutManager.
        if (layout != null) {
            ViewState state = new ViewState();
            state.displayType = currentPage;
            state.referenceInt = selectedPlaylist;
            SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (inRecyclerView != null) {
                RecyclerView.LayoutManager manager = inRecyclerView.getCurrentLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) manager;
                    state.scrollOffset = llm.findFirstCompletelyVisibleItemPosition();
                }
            }
            return state;
        }
        return null;
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {

    }

    /**
     * Clean-up method to help reclaim resources.
     */
    @Override
    public void onDestroy() {
        // Once resources are dropped, later calls to showPage and tintLoadingBar return early; the
        // list view is then flushed and both adapters release what they hold.
        super.onDestroy();
        this.resources = null;
        SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
        if (inRecyclerView != null) {
            inRecyclerView.flush();
        }
        if (trackAdapter != null) {
            trackAdapter.releaseReferences();
        }
        if (playlistAdapter != null) {
            playlistAdapter.releaseReferences();
        }
    }

    // removal notice controls
    private void setRemoveNoticeShown(boolean shown, boolean animate) {
        if (layout != null) {
            RelativeLayout notice = (RelativeLayout) layout.findViewById(R.id.home_playlist_remove_notice);
            if (notice != null) {
                // Animates only on a real change, with animation asked for and enabled in
                // settings. The notice slides between the bottom edge of the screen and 330dp
                // above it: on a 1920px-tall screen at 3x density, offScreen is 1920 - 990 = 930,
                // so showing moves it from y 1920 up to 930. When hidden this way it stays VISIBLE
                // but sits at the bottom edge.
                if (shown != removeNoticeShown && animate &&
                        settings.isEnabled()) {
                    int height = ScreenUtils.getScreenSize(context)[1];
                    int offScreen = height - ScreenUtils.dpToPx(context, 330);
                    notice.setVisibility(View.VISIBLE);
                    notice.setY(shown ? height : offScreen);
                    notice.animate()
                            .setDuration(300)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .y(shown ? offScreen : height)
                            .start();
                } else {
                    notice.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
        }
        // The flag is updated even when there is no layout, so refreshViews can restore the notice
        // later by passing the stored value back in.
        removeNoticeShown = shown;
    }

    // click listeners
    private final View.OnClickListener removeOkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deletes only while the index still points into the loaded array. The list is then
            // rebuilt from storage, and when nothing remains the inherited listener is told to
            // dismiss.
            if (playlists != null && selectedPlaylist >= 0 && selectedPlaylist < playlists.length) {
                PlaylistStore.deletePlaylist(context, playlists[selectedPlaylist]);
            }
            setRemoveNoticeShown(false, true);
            selectedPlaylist = 0;
            showPlaylists();
        }
    };

    private final View.OnClickListener removeCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setRemoveNoticeShown(false, true);
        }
    };

    // load our playlist data from storage
    private void loadPlaylists() {
        // Replaces the whole array, so entries filled in earlier by the background load or by
        // onPlaylistUpdated are discarded, and selectedPlaylist now indexes the fresh array.
        playlists = PlaylistStore.loadPlaylists(context, (byte) 20, false);
    }

    /**
     * Reloads from storage, then either builds the current page and restores the remove notice
     * without animation, or shows the empty notice when there are no playlists. The button
     * listeners are only set in the first case. viewCreated is cleared at the end so that later
     * applyState calls can trigger refreshes.
     */
    private void refreshViews() {
        loadPlaylists();

        if (layout != null) {

            tintLoadingBar();

            // access each view for later
            TextView tvNoPlaylistsNotice = (TextView) layout.findViewById(R.id.home_playlist_no_playlists_notice);
            SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);

            // set visibility of our views based on our data
            if (playlists != null && playlists.length > 0) {

                // the popup's buttons
                TextView tvYes = (TextView) layout.findViewById(R.id.home_playlist_remove_notice_okay);
                TextView tvNo = (TextView) layout.findViewById(R.id.home_playlist_remove_notice_cancel);

                // set click listeners for the buttons
                tvYes.setOnClickListener(removeOkayListener);
                tvNo.setOnClickListener(removeCancelListener);

                // If the stored index no longer points to a playlist, showPage falls back to page
                // 0.
                showPage(currentPage, false);
                setRemoveNoticeShown(removeNoticeShown, false);

                tvNoPlaylistsNotice.setVisibility(View.GONE);
                inRecyclerView.setVisibility(View.VISIBLE);
            } else {
                inRecyclerView.setVisibility(View.GONE);
                tvNoPlaylistsNotice.setVisibility(View.VISIBLE);
            }

            viewCreated = false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // establish base layout
        layout = (RelativeLayout) inflater.inflate(R.layout.home_playlist_fragment, container, false);
        // Marks the view as being built, so the applyState call below only records values and does
        // not refresh.
        viewCreated = true;

        // apply our state, if received
        if (pendingState != null) {
            applyState(pendingState, false);
        }

        // refresh our views now that we have received our layout and view state (if applicable)
        refreshViews();
        return layout;
    }

    /**
     * Handles TrackAdapter events for the selected playlist. The branches that index playlists
     * range-check selectedPlaylist first.
     */
    private final PlaylistTabListener listener2 = new PlaylistTabListener() {
        @Override
        public void onRemoveRequested() {
            setRemoveNoticeShown(true, true);
        }

        @Override
        public void onPlaylistRenamed(String name) {
            // The name is changed on the in-memory entry and in the playlist adapter first, so the
            // list shows it without a rebuild. The save then stores it, and the reload replaces
            // the array with what storage returns.
            if (selectedPlaylist != -1 && playlists != null &&
                    selectedPlaylist >= 0 && selectedPlaylist < playlists.length) {

                // apply our new name locally first
                playlists[selectedPlaylist].name = name;
                if (playlistAdapter != null) {
                    playlistAdapter.setDisplayText(selectedPlaylist, name);
                }

                // save to storage
                PlaylistStore.savePlaylist(context, playlists[selectedPlaylist]);

                // reload
                loadPlaylists();
            }
        }

        @Override
        public void onPlaylistUpdated(PlaylistStore.Playlist updated) {
            if (playlists != null && selectedPlaylist >= 0 && selectedPlaylist < playlists.length) {
                // Replaces only the in-memory entry; nothing is saved here.
                playlists[selectedPlaylist] = updated;
            }
        }

        @Override
        public void onTrackSelected(PlaylistStore.Playlist playlist, int trackPosition) {
            if (listener != null) {
                // Passed on to the inherited listener as an entry change, carrying the playlist
                // and the track index.
                listener.onEntryChanged(playlist, trackPosition);
            }
        }

        @Override
        public void onTrackRemoved(int position) {
            if (trackAdapter != null) {
                // Removes the row from the track adapter. Clearing playlistAdapter makes the next
                // switch to page 0 build a new adapter from the current array instead of reusing
                // the old items.
                trackAdapter.removeItem(position);
                playlistAdapter = null;
            }
        }

        @Override
        public void onTrackListChanged() {
            refreshTrackList();
        }

        @Override
        public void onBackToPlaylists() {
            showPlaylists();
        }
    };

    // private class for loading our playlist
    private static class PlaylistLoadTask implements Runnable {

        private final Context context;
        private final String playlistId;
        private final Handler handler;
        private final PlaylistLoadCallback callback;

        PlaylistLoadTask(Context context, Handler handler, String playlistId,
                         PlaylistLoadCallback callback) {
            this.context = context;
            this.playlistId = playlistId;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Runs on the executor thread and loads the playlist by id, with true as the third
            // argument; it yields null when the context or the id is missing.
            final PlaylistStore.Playlist playlist = context != null && playlistId != null ?
                    PlaylistStore.loadPlaylist(context, playlistId, true) : null;
            // The result is posted through the handler, so the callback runs on the thread that
            // created the handler; without a handler or a callback the result is dropped.
            if (handler != null && callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPlaylistLoaded(playlist);
                    }
                });
            }
        }
    }

    /**
     * Receives the result of PlaylistLoadTask; loadCallback is its only implementation here.
     */
    private interface PlaylistLoadCallback {
        void onPlaylistLoaded(PlaylistStore.Playlist playlist);
    }

    private void showLoading(boolean loading, boolean animate) {
        if (layout != null) {
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.home_playlist_loading);
            SlideInRecyclerView playlistView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (progressBar != null && playlistView != null) {
                // The animated path cross-fades alpha between the bar and the list. The instant
                // path sets both visibility and alpha, so a later cross-fade starts from matching
                // values.
                if (animate) {
                    // cross-fade the progress bar and the list
                    Animations.alpha(progressBar, loading ? 0.0f : 1.0f, loading ? 1.0f : 0.0f,
                            null, settings.shortDuration, settings);
                    Animations.alpha(playlistView, loading ? 1.0f : 0.0f, loading ? 0.0f : 1.0f,
                            null, settings.shortDuration, settings);
                } else {
                    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    playlistView.setVisibility(loading ? View.GONE : View.VISIBLE);
                    progressBar.setAlpha(loading ? 1.0f : 0.0f);
                    playlistView.setAlpha(loading ? 0.0f : 1.0f);
                }
            }
        }
    }

    private void loadPlaylistAsync() {
        // A background load needs a valid, non-null selected entry; otherwise the loading bar is
        // hidden and the playlist page is shown.
        if (playlists != null && selectedPlaylist >= 0 && selectedPlaylist < playlists.length
                && playlists[selectedPlaylist] != null) {
            // Each call creates a new single-thread executor for a single task.
            Executor executor = Executors.newSingleThreadExecutor();
            PlaylistLoadCallback callback = loadCallback;
            // Bound to the calling thread's looper, which is where loadCallback will later run.
            Handler handler = new Handler();
            PlaylistLoadTask task = new PlaylistLoadTask(context, handler,
                    playlists[selectedPlaylist].id, callback);
            showLoading(true, true);
            executor.execute(task);
        } else {
            showLoading(false, false);
            showPage((byte) 0, false);
        }
    }

    private final PlaylistLoadCallback loadCallback = new PlaylistLoadCallback() {
        @Override
        public void onPlaylistLoaded(PlaylistStore.Playlist playlist) {
            setCurrentPlaylist(playlist);
        }
    };

    private void setCurrentPlaylist(PlaylistStore.Playlist playlist) {
        // The loaded playlist, which may be null, replaces the array entry before page 1 is
        // requested again. A null entry makes showPage fall back to page 0, and an entry still
        // without entries starts another load. Nothing happens if the index is no longer inside
        // the array.
        if (playlists != null && selectedPlaylist >= 0 && selectedPlaylist < playlists.length) {
            playlists[selectedPlaylist] = playlist;
            showLoading(false, true);
            showPage((byte) 1, true);
        }
    }

    @SuppressLint("NewApi")
    private void tintLoadingBar() {
        // Tints only on API level 21 or later, and only while resources are cached.
        if (layout != null && resources != null && Build.VERSION.SDK_INT >= 21) {
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.home_playlist_loading);
            if (progressBar != null) {
                ViewUtils.tintProgressBar(progressBar, ViewUtils.resolveColor(resources,
                        R.color.positive_blue));
            }
        }
    }

    private void attachTouchHelper(RecyclerView recyclerView, TouchHelperCallback.TouchHelperAdapter adapter) {
        // The helper stays bound to the first RecyclerView it was attached to; later calls do
        // nothing even when a different view is passed.
        if (!touchHelperAttached) {
            TouchHelperCallback cb = new TouchHelperCallback(adapter);
            ExtendedItemTouchHelper extendedItemTouchHelper = new ExtendedItemTouchHelper(cb);
            extendedItemTouchHelper.attachToRecyclerView(recyclerView);
            touchHelperAttached = true;
        }
    }

    // show the appropriate page
    private void showPage(byte page, boolean animate) {
        // Animation is skipped when the page does not change, for example when page 0 is rebuilt
        // while already on page 0.
        if (page == currentPage) {
            animate = false;
        }
        final SlideInRecyclerView recyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
        if (recyclerView != null && resources != null && context != null) {
            int spacing = (int) resources.getDimension(R.dimen.item_spacing);
            boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            LinearLayoutManager manager = isLandscape ?
                    new GridLayoutManager(context, 2) : new LinearLayoutManager(context);
            // Landscape uses a two-column grid. On the track page spanSizeLookup makes position 0
            // span both columns, while the playlist page uses the default single spans.
            if (isLandscape) {
                ((GridLayoutManager) manager).setSpanSizeLookup(page == 0 ?
                        new GridLayoutManager.DefaultSpanSizeLookup() : spanSizeLookup);
            }
            if (page == 0) {

                // creation of our playlist adapter
                UnifiedListItem[] items = PlaylistStore.toListItems(resources, playlists);
                // items is computed on every call but is only used when a new adapter is created.
                if (playlistAdapter == null) {
                    playlistAdapter = new PlaylistAdapter(context, items, playlistSelectListener);
                } else {
                    // attachContext keeps the existing items, so callers that need fresh items null the
                    // adapter first.
                    playlistAdapter.attachContext(context, playlistSelectListener);
                }
                if (animate) {
                    recyclerView.swapAdapter(playlistAdapter, manager, null, true, 0, 0);
                } else {
                    recyclerView.setAdapter(playlistAdapter, manager, null, 0);
                }

                // The playlist page pads only the right side, while the track page pads the left,
                // right and bottom.
                recyclerView.setRightPadding(((int) resources.getDimension(R.dimen.item_spacing)));
                recyclerView.setBottomPadding(0);
                recyclerView.setLeftPadding(0);
                // A pending track scroll is dropped here, since this page is always set at
                // position 0.
                pendingScrollPosition = -1;

                // set the current page
                currentPage = page;
            } else if (playlists != null && selectedPlaylist >= 0
                    && selectedPlaylist < playlists.length && playlists[selectedPlaylist] != null) {

                // creation of our track adapter
                if (playlists[selectedPlaylist].entries != null) {
                    if (trackAdapter == null) {
                        trackAdapter = new TrackAdapter(context, resources,
                                playlists[selectedPlaylist], listener2, settings);
                    } else {
                        trackAdapter.attachContext(context, resources, playlists[selectedPlaylist],
                                listener2, settings);
                    }

                    if (animate) {
                        // When animating, the touch helper is attached only after the swap
                        // animation finishes, to whichever inner RecyclerView is current at that
                        // moment.
                        recyclerView.swapAdapter(trackAdapter, manager, new Animations.AnimationEventListener() {
                            @Override
                            public void onAnimationFinished() {
                                attachTouchHelper(recyclerView.getCurrentRecyclerView(), trackAdapter);
                            }
                        },
                                false, 0, pendingScrollPosition);
                    } else {
                        recyclerView.setAdapter(trackAdapter, manager, null, pendingScrollPosition);
                        attachTouchHelper(recyclerView.getCurrentRecyclerView(), trackAdapter);
                    }

                    recyclerView.setLeftPadding(spacing);
                    recyclerView.setRightPadding(spacing);
                    recyclerView.setBottomPadding(spacing);
                    pendingScrollPosition = -1;

                    // set the current page
                    currentPage = page;
                } else {
                    loadPlaylistAsync();
                }
            } else {
                // A missing or out-of-range selection falls back to the playlist page with the
                // same animate flag.
                showPage((byte) 0, animate);
            }

        }
    }

    // refresh the current track list by firing notify for position 0
    private void refreshTrackList() {
        // Does nothing on the playlist page; on the track page only position 0 is notified.
        if (currentPage == 1) {
            // refresh the header item
            SlideInRecyclerView view = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (view != null) {
                RecyclerView.Adapter adapter = view.getCurrentAdapter();
                if (adapter != null) {
                    adapter.notifyItemChanged(0);
                }
            }
        }
    }

    // show all available playlists
    private void showPlaylists() {
        // Reloads from storage first so that a deletion shows up. When the array is empty, the
        // container is told to dismiss instead of showing an empty page.
        loadPlaylists();
        if (playlists != null && playlists.length > 0) {

            // reset the playlist adapter so it is rebuilt
            playlistAdapter = null;
            showPage((byte) 0, true);
        } else {

            // no playlists left, notify the container
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /**
     * Position 0 fills both columns of the landscape grid and every other item takes one; it is
     * used only on the track page.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                return 2;
            }
            return 1;
        }
    };

    // select listener for when a playlist is chosen
    private final PlaylistAdapter.PlaylistSelectListener playlistSelectListener = new PlaylistAdapter.PlaylistSelectListener() {
        @Override
        public void onItemSelected(int selected) {
            // The index is stored as given; showPage range-checks it and falls back to page 0 when
            // it does not fit the array.
            selectedPlaylist = selected;
            showPage((byte) 1, true);
        }
    };

    @Override
    public boolean handleBackPress() {
        // Back first closes the remove notice, then leaves the track page; returning false on the
        // playlist page lets the container handle the press.
        if (removeNoticeShown) {
            setRemoveNoticeShown(false, true);
            return true;
        }
        if (currentPage != 0) {
            showPage((byte) 0, true);
            return true;
        }
        return false;
    }
}
