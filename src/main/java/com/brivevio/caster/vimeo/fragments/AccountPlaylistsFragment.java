package com.brivevio.caster.vimeo.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters2.AlbumAdapter;
import com.brivevio.caster.vimeo.adapters2.PlaylistAdapter;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.Executors;

/**
 * Fragment class for showing a user's video playlists, as well,
 * as any videos contained in those playlists. When a playlist is
 * selected, its videos are shown instead.
 */
public class AccountPlaylistsFragment extends LoadableMultiPageFragment {
    /**
     * The fragment shows one of two lists in the same recycler view: the account's playlists, or,
     * while subState is non-null, the videos of selectedPlaylist.
     */
    private VimeoJsonParser.SubCategory vimeoSession;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread. Every
     * loader listener goes through it, so adapter and view work never runs on the executor thread.
     */
    private final Handler handler = new Handler();

    /**
     * variables for managing the playlists as they are cached.
     */
    private VimeoJsonParser.ResultPage currentPlaylistGroup;
    private VimeoJsonParser.AlbumEntry[] playlists;

    /**
     * adapters for showing playlists and the playlist's contents.
     */
    private AlbumAdapter playlistAdapter;
    private PlaylistAdapter videoAdapter;

    /**
     * keeps track of the currently selected playlist.
     */
    private VimeoJsonParser.AlbumEntry selectedPlaylist;

    /**
     * stores a playlist entry that is pending a deletion action.
     */
    private VimeoJsonParser.AlbumEntry pendingRemoval;

    /**
     * instance variable that declares to the fragment as to whether or
     * not care should be taken to reset scroll positioning.
     */
    private boolean resetScroll = false;

    /**
     * external callback that is notified when a playlist's videos start loading.
     */
    private LoadCallback callback;

    /**
     * Callbacks raised by the playlist and video adapters. The fragment implements them once in
     * adapterListener and hands that same object to every adapter it builds.
     */
    public interface PlaylistListener {
        void onPlaylistSelected(VimeoJsonParser.AlbumEntry entry);
        void onPlaylistEdited(VimeoJsonParser.AlbumEntry entry, String name, String details);
        void onPlaylistDeleted(VimeoJsonParser.AlbumEntry entry);
        void onVideosReordered(FeedJson.MediaItem[] videos, FeedJson.MediaItem mediaItem, ScreenUtils.ViewBounds bounds);
        void onVideoSelected(FeedJson.MediaItem video);
    }

    /**
     * Sets the callback that is notified when a playlist is selected.
     * @param loadCallback to be used by the fragment.
     */
    public void setCallback(LoadCallback loadCallback) {
        callback = loadCallback;
    }

    /**
     * Handles a back navigation: dismisses a pending removal, or returns
     * from a playlist's videos to the playlists.
     * @return true if the back navigation was handled, false otherwise.
     */
    @Override
    public boolean isReady() {
        // A pending removal takes precedence. Back first dismisses the notice, and only a later
        // back leaves the video list.
        if (pendingRemoval != null) {
            cancelRemove();
            return true;
        } else if (subState != null) {
            // Clearing subState and calling hideTopShadow rebuilds the playlist list. resetScroll
            // asks that one swap to reset the scroll position.
            resetScroll = true;
            subState = null;
            hideTopShadow();
            return true;
        }

        return false;
    }

    /**
     * Keeps the session for later requests and returns the app's settings store to the base class.
     */
    @Override
    public SettingsStore createAdapter(final ExtendedApp extendedApp) {
        vimeoSession = extendedApp.getSubCategory();
        return extendedApp.getVimeoStore();
    }

    @Override
    public void setListener(PageFragment.Listener listener, int itemId) {
        super.setListener(listener, itemId);

        // The adapter is always given the fragment's own adapterListener, not the page listener.
        // The page listener is kept by the base class and reached through the listener field.
        if (playlistAdapter != null) {
            playlistAdapter.setListener(adapterListener);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SlideInRecyclerView recyclerView;

        // always call super first.
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a context nothing is set up or loaded, and the bare root view is returned.
        if (context != null) {
            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            setProgress(ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
            recyclerView.setLayoutManager(createLayoutManager(context));
            // load the playlist data.
            hideTopShadow();
        }

        return rootView;
    }

    /**
     * prepares the playlists by loading all playlist data from the local
     * cache if possible. Otherwise, the data is requested while the
     * loading state is shown.
     */
    private void hideTopShadow() {
        if (context != null) {
            final ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();

            // retrieve the playlists and the status of the cache validity.
            playlists = extendedApp.getAlbums();
            final boolean cacheStale = extendedApp.getVimeoStore().find("auth_user_albums", false) == null;

            // the cached data is only used if both the external and local cache are valid.
            if (playlists == null || currentPlaylistGroup == null || cacheStale) {
                // On a new fragment instance currentPlaylistGroup is null, so the first load
                // always requests data, even when the app holds cached playlists.
                final VimeoRequestLoader requestLoader = new VimeoRequestLoader(context);

                // prepare the request and load the data.
                requestLoader.prepareRequest(adapter, (byte) 8, null, null, null, true);
                final Runnable task = requestLoader.createTask(adapter, loadListener, vimeoSession);

                // A null task means no request could be created. The loading state is then not
                // shown and nothing is fetched.
                if (task != null) {
                    showLoading();
                    // Each load gets its own single-thread executor; results come back through
                    // loadListener.
                    Executors.newSingleThreadExecutor().execute(task);
                }
            } else {
                // both external and local cache are valid, so create the adapter.
                applyPlaylistData(currentPlaylistGroup, false, false);
            }
        }
    }

    /**
     * fired when a playlist item is selected by the user. The playlist
     * contents are then loaded from the selected entry's command uri.
     * @param playlist entry selected by the user.
     */
    private void selectPlaylist(final VimeoJsonParser.AlbumEntry playlist) {
        // A playlist without a uri is ignored entirely: no state changes and the callback is not
        // notified.
        if (playlist != null && playlist.uri != null) {
            // store the selected option first.
            selectedPlaylist = playlist;

            // set the subState to trigger a separate command uri.
            subState = playlist.uri;

            // selectedPlaylist is stored before the request because applyVideoAdapter builds the
            // video adapter from it. The non-null subState makes back navigation return to the
            // playlists.
            final VimeoRequestLoader requestLoader = new VimeoRequestLoader(context);

            // prepare the request and load the data.
            requestLoader.prepareRequest(adapter, (byte) 10, subState, null, null, true);
            final Runnable task = requestLoader.createTask(adapter, reloadListener, vimeoSession);

            if (task != null) {
                showLoading();
                Executors.newSingleThreadExecutor().execute(task);
            }

            // notify the external callback.
            if (callback != null) {
                // Fired right after submission, not when the videos arrive. It also fires when no
                // task could be created.
                callback.onLoaded();
            }
        }
    }

    /**
     * creates the playlist data so that it can be shown to the user.
     * @param result from the vimeo response.
     * @param manageTopShadow true to show the content afterwards.
     * @param manageCache manage the cache variables.
     */
    private void applyPlaylistData(final VimeoJsonParser.ResultPage result, final boolean manageTopShadow, final boolean manageCache) {
        // With a null result nothing is bound. The call then only matters for manageTopShadow,
        // which is how onComplete restores the content.
        if (result != null && context != null) {
            // manage the cache state first if specified.
            if (manageCache) {
                // store the playlists in the app's cache, then store the
                // result as the current playlist group and update our
                // current playlists.
                ((ExtendedApp) context.getApplicationContext()).setAlbums(result.albums);
                // The app cache and currentPlaylistGroup are set together, because hideTopShadow
                // reuses cached data only when both are present.
                currentPlaylistGroup = result;
                playlists = result.albums;
            }

            // retrieve the recyclerview from the view.
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (recyclerView != null && res != null) {
                // instantiate the playlist adapter and swap in the new adapter.
                playlistAdapter = new AlbumAdapter(context, res, result.nextPage, result, adapterListener, ViewUtils.resolveColor(res, R.color.primary_vimeo));

                recyclerView.setBottomPadding(ScreenUtils.dpToPx(res, 16));

                // resetScroll is consumed here and cleared only when a swap actually happened, so
                // a skipped bind keeps the reset for the next one.
                recyclerView.swapAdapter(playlistAdapter, createLayoutManager(context), null, resetScroll, -1, 0);

                // the scroll position only needs to be reset once.
                resetScroll = false;
            }
        }

        // if directed, restore user control
        if (manageTopShadow) {
            showContent();
        }
    }

    /**
     * Applies the playlist video data so that it can be shown to the user.
     * @param result from the vimeo response.
     */
    private void applyVideoAdapter(final VimeoJsonParser.ResultPage result) {
        // A result without channels is not bound, but showContent still runs, so the loading state
        // always ends.
        if (result != null && context != null && result.channels != null) {
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (recyclerView != null && res != null) {
                // Built from selectedPlaylist, which selectPlaylist set before the request.
                videoAdapter = new PlaylistAdapter(context, selectedPlaylist, result, adapterListener, animDurations, vimeoSession);

                recyclerView.setBottomPadding(ScreenUtils.dpToPx(res, 16));
                recyclerView.swapAdapter(videoAdapter, createLayoutManager(context), null, false, -1, 0);
            }
        }

        // allow user to interact with the content.
        showContent();
    }

    /**
     * Updates the cached playlist's details, and notifies the external
     * listener of the change.
     * @param entry that was updated.
     * @param newName of the updated entry.
     * @param newDetails of the updated entry.
     */
    private void updatePlaylist(final VimeoJsonParser.AlbumEntry entry, final String newName, final String newDetails) {
        // A null newName cancels the whole update, including the listener call. A null newDetails
        // is written as is.
        if (entry != null && entry.uri != null && newName != null) {
            if (playlists != null) {
                // find the matching entry so that the cache can be updated.
                int index = -1;

                for (int x = 0, count = playlists.length; x < count; x++) {
                    // Only the first entry with a matching uri is changed. An entry missing from
                    // playlists still reaches the listener.
                    if (playlists[x] != null && playlists[x].uri.equals(entry.uri)) {
                        index = x;
                        break;
                    }
                }

                // if the entry was found, update it.
                if (index >= 0) {
                    // update the entry values.
                    playlists[index].name = newName;
                    playlists[index].description = newDetails;
                }
            }

            // notify the external listener of the change.
            if (listener != null) {
                listener.onVimeoItemUpdated(entry, newName, newDetails);
            }
        }
    }

    /**
     * shows the user a warning that the selected playlist is about to be removed.
     * @param entry selected for removal.
     */
    private void showRemoveNotice(final VimeoJsonParser.AlbumEntry entry) {
        // pendingRemoval is set before the notice views are looked up. If one of them is missing,
        // the entry stays pending with no visible notice, and the next back press clears it.
        if (entry != null && rootView != null && context != null) {
            // store the pending removal entry.
            pendingRemoval = entry;

            final RelativeLayout rootNotice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            final TextView okayButton = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_okay);
            final TextView cancelButton = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_cancel);

            // verify that each value isn't null.
            if (rootNotice != null && okayButton != null && cancelButton != null) {
                rootNotice.setBackgroundColor(ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));

                okayButton.setOnClickListener(confirmRemoveListener);
                cancelButton.setOnClickListener(cancelRemoveListener);

                // Shown without animation, so the notice simply becomes visible in its layout
                // position.
                setRemoveNoticeVisible(true, false);
            }
        }
    }

    /**
     * sets the remove notice's visibility, using an animation
     * if circumstances allow it.
     * @param visible true if the layout should be shown, false to hide the layout.
     * @param animate true to animate the layout.
     */
    private void setRemoveNoticeVisible(final boolean visible, final boolean animate) {
        if (rootView != null) {
            final RelativeLayout rootNotice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);

            if (rootNotice != null && rootView != null) {
                // A rootHeight of 0 means the root has not been laid out yet, so there is no
                // position to animate against.
                final int rootHeight = rootView.getHeight();

                if (rootHeight == 0 || !animate) {
                    // without a measured root or when not animating, simply set the visibility.
                    rootNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else {
                    // measure the notice to find its resting position.
                    rootNotice.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    // slide the notice in from or out to the bottom of the screen
                    final float offsetPosition = rootHeight - rootNotice.getMeasuredHeight();
                    // Example: a rootHeight of 1000 and a notice height of 200 give an
                    // offsetPosition of 800. Showing moves y from 1000 to 800 and hiding moves it
                    // from 800 to 1000. Only y changes here, so a hidden notice keeps its
                    // visibility and rests just below the root's bottom edge.
                    Animations.y(rootNotice,
                            visible ? rootHeight : offsetPosition,
                            visible ? offsetPosition : rootHeight,
                            null, animDurations.mediumDuration, animDurations);
                }
            }
        }
    }

    /**
     * removes the playlist that has a matching uri as the uri passed in.
     * This updates the local cache.
     * @param entry to remove from playlists.
     */
    private void removePlaylist(final VimeoJsonParser.AlbumEntry entry) {
        // Only the playlists field is replaced. Entries are matched by uri, and nothing changes
        // when no entry matches.
        if (entry != null && playlists != null && entry.uri != null) {
            int index = -1;
            final int originalCount = playlists.length;

            // locate an entry that has a matching uri.
            for (int x = 0; x < originalCount; x++) {
                if (playlists[x] != null && playlists[x].uri != null && playlists[x].uri.equals(entry.uri)) {
                    index = x;
                    break;
                }
            }

            // only remove if a matching entry was found.
            if (index >= 0) {
                // a new array with one less slot holds the remaining entries.
                final VimeoJsonParser.AlbumEntry[] newPlaylists = new VimeoJsonParser.AlbumEntry[originalCount - 1];
                // Example: four entries with a match at index 1 give a three-slot array holding
                // the entries from indexes 0, 2 and 3. A match means originalCount is at least 1,
                // so the new length is never negative.
                int currentCount = 0;

                // iterate through the original array and insert into the new array
                // any playlist that is not being removed.
                for (int x = 0; x < originalCount; x++) {
                    if (x != index) {
                        // Keeps writes in bounds. With exactly one index skipped it never
                        // triggers.
                        if (currentCount >= newPlaylists.length) {
                            break;
                        }

                        newPlaylists[currentCount] = playlists[x];
                        currentCount++;
                    }
                }

                // finally, re-assign the playlists instance variable to
                // the new array.
                playlists = newPlaylists;
            }
        }
    }

    /**
     * confirms that the pending entry is due for removal. the listener is
     * notified and the entry is removed from the local cache.
     */
    private void confirmRemove() {
        if (pendingRemoval != null) {
            // All removal work depends on a listener. Without one, the notice stays up and the
            // entry stays pending.
            if (listener != null) {
                // pass the pendingRemoval to the listener.
                listener.onVimeoAlbumSelected(pendingRemoval);

                // remove the entry from the cache and hide remove notification.
                removePlaylist(pendingRemoval);
                // The notice is hidden with an animation here, unlike the unanimated show.
                setRemoveNoticeVisible(false, true);

                // depending on the current state of the fragment, it may be necessary to
                // return to the previous state of the fragment after removal.
                if (subState != null) {
                    // the playlist's videos are shown, so return to the playlists.
                    resetScroll = true;
                    // While videos are shown, removal returns to the playlist list with the scroll
                    // reset.
                    subState = null;
                    hideTopShadow();
                } else if (playlistAdapter != null) {
                    // The adapter still needs pendingRemoval here, which is why it is cleared only
                    // after these branches.
                    playlistAdapter.removeAlbum(pendingRemoval);
                } else {
                    // refresh if the adapter is null.
                    hideTopShadow();
                }

                pendingRemoval = null;
            }
        }
    }

    /**
     * cancels the pending entry from being removed. the entry is then
     * removed from the pendingRemoval variable.
     */
    private void cancelRemove() {
        // clear the pending removal and hide remove notification.
        setRemoveNoticeVisible(false, true);
        // This also runs from back navigation through isReady.
        pendingRemoval = null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.hqcp_account_playlists_fragment;
    }

    // listener for handling the loading of the playlist data.
    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // manage the top shadow and cache for the result.
                    applyPlaylistData(result, true, true);
                }
            });
        }

        @Override
        public void onComplete() {
            // A null result binds nothing; this post only restores the content through
            // manageTopShadow.
            handler.post(new Runnable() {
                @Override
                public void run() { applyPlaylistData(null, true, false); }
            });
        }
    };

    // listener for handling the loading of videos after an item is selected.
    private final Listeners.VimeoListener reloadListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyVideoAdapter(result);
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null result still reaches showContent, which ends the loading state.
                    applyVideoAdapter(null);
                }
            });
        }
    };

    // listens for when playlist is selected or remove request is sent via admin button.
    private final PlaylistListener adapterListener = new PlaylistListener() {
        @Override
        public void onPlaylistSelected(final VimeoJsonParser.AlbumEntry entry) {
            selectPlaylist(entry);
        }

        @Override
        public void onPlaylistEdited(final VimeoJsonParser.AlbumEntry entry, final String newName, final String newDetails) {
            updatePlaylist(entry, newName, newDetails);
        }

        @Override
        public void onPlaylistDeleted(final VimeoJsonParser.AlbumEntry entry) {
            showRemoveNotice(entry);
        }

        @Override
        public void onVideosReordered(final FeedJson.MediaItem[] reorderedItems, final FeedJson.MediaItem selectedItem, final ScreenUtils.ViewBounds bounds) {
            if (reorderedItems != null && selectedItem != null && listener != null) {
                // Reordering is forwarded only when both items are present; bounds may be null.
                listener.onItemsAlternateAction(reorderedItems, selectedItem, bounds);
            }
        }

        @Override
        public void onVideoSelected(final FeedJson.MediaItem videoItem) {
            // the header shows one less video than the selected playlist had.
            final int headerIndex = selectedPlaylist != null && selectedPlaylist.videoCount > 0 ? selectedPlaylist.videoCount - 1 : 0;

            // Example: a playlist with a videoCount of 5 gives a headerIndex of 4. A count of 0
            // gives 0, never -1.
            if (selectedPlaylist != null && listener != null && videoItem != null) {
                listener.onVimeoItemAction(selectedPlaylist, videoItem);
            }

            // The video is removed from the shown list even when the listener was not notified.
            if (videoAdapter != null) {
                // update the header, and remove the video from the shown playlist content.
                videoAdapter.updateHeader(headerIndex);
                videoAdapter.removeItem(videoItem);
            }
        }
    };

    // listener that is only bound when a delete request is made.
    private final View.OnClickListener confirmRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            confirmRemove();
        }
    };

    private final View.OnClickListener cancelRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            cancelRemove();
        }
    };
}
