/*
 * Shows the account's playlists in one recycler view and, when one is picked, swaps that
 * playlist's items into the same view. Feeds load through FeedLoader tasks, each on its own
 * single-thread executor. Their listeners post results to mainHandler, which builds a
 * PlaylistAdapter or a PlaylistManagerAdapter and swaps it in. The playlist list is saved on the
 * application as recent items and in page, so returning from an opened playlist can redraw from
 * memory when both are present. subState marks an open playlist and pendingRemove marks an
 * unconfirmed removal shown in a bottom notice; isReady unwinds these one step at a time.
 */
package com.brivevio.caster.youtube.pages;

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
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.Listeners.YoutubeListener;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.adapter.PlaylistAdapter;
import com.brivevio.caster.youtube.adapter.PlaylistManagerAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that displays all playlists associated with users account.
 */
public class AccountPlaylistsFragment extends LoadableMultiPageFragment {

    /**
     * Holds the array the application stores as recent items after a load; removeEntry replaces it
     * with a shorter array without writing back to the application.
     */
    private MediaItem[] entries; // list of media items passed by reference.
    private String channelId; // the id of the channel.
    /**
     * Id filters taken from the application in createAdapter and passed to each feed request and
     * adapter built here.
     */
    private IdFilters account;
    /**
     * Playlist whose items are shown; set when one is opened and used for the detail header and
     * for forwarding moves and removals.
     */
    private MediaItem selected; // selected playlist
    private MediaItem pendingRemove; // item awaiting confirmation of its removal.
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; feed listeners post here before touching views.
     */
    private final Handler mainHandler = new Handler();
    private LoadCallback callback; // notified when a playlist is opened.
    /**
     * Read by the next showPlaylists, which passes it to swapAdapter and then resets it, so only
     * the first redraw after leaving a playlist carries it.
     */
    private boolean swapPending = false; // is subfragment being swapped.
    private PlaylistAdapter playlistAdapter; // adapter controlling initial recyclerview.
    private PlaylistManagerAdapter detailAdapter; // adapter controlling the detail view.
    private ExecutorService executor; // executor handed to the playlist adapter.
    private Handler handler; // handler handed to the playlist adapter.
    /**
     * Last page delivered by dataListener; together with entries it lets hideTopShadow redraw the
     * list without a new request.
     */
    private ResultPage page; // original feed to restore.

    /**
     * Consumes one back step: a pending removal notice is closed first, then an open playlist is
     * left; it returns false only when neither applies.
     */
    @Override
    public boolean isReady() {
        if (pendingRemove != null) { // dismiss the pending removal notice.
            onRemoveCancelled();
            return true;
        } else if (subState != null) { // leave the opened playlist and show the playlists again.
            swapPending = true;
            // subState is cleared before hideTopShadow so that onRemoveConfirmed no longer treats
            // a playlist as open.
            subState = null;
            hideTopShadow();
            return true;
        }
        return false;
    }

    /**
     * Stores the id filters and the value kept as channelId, which every FeedLoader and adapter
     * here uses, then returns the application's store.
     */
    @Override
    public SettingsStore createAdapter(ExtendedApp app) {
        account = app.getIdFilters();
        channelId = app.getYoutubeAccessToken();
        return app.getYoutubeStore();
    }

    @Override
    public void setListener(Listener listener, int manualFlag) {
        // After the base class takes the new listener, adapterListener is re-registered on an
        // existing playlist adapter so adapter events keep reaching this fragment.
        super.setListener(listener, manualFlag);
        if (playlistAdapter != null) {
            playlistAdapter.setListener(adapterListener);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.hqcp_account_playlists_fragment;
    }

    /**
     * Set the load callback.
     * @param callback the callback.
     */
    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the executor and handler used by the playlist adapter.
     * @param executor the executor shared with the adapter.
     * @param handler the handler shared with the adapter.
     */
    public void setExecutor(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the base view; only when a context is attached does it style the progress
        // indicator and start showing playlists through hideTopShadow.
        super.onCreateView(inflater, container, savedInstanceState);
        if (context != null) {
            SlideInRecyclerView recyclerView;
            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            setProgress(ViewUtils.resolveColor(context.getResources(), R.color.primary_text));
            recyclerView.setLayoutManager(createLayoutManager(context));
            hideTopShadow();
        }
        return rootView;
    }

    /**
     * Show the account's playlists, loading them first unless they are already stored.
     */
    private void hideTopShadow() {
        if (context != null) {
            FeedLoader feedLoader;
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            Runnable runnable = null;
            // entries is refreshed from the application's recent items on every call.
            entries = app.getRecentItems();
            // Both the stored items and the saved page are needed to redraw without loading; this
            // path passes finish false, so showContent is not called here.
            if (entries != null && page != null) {
                showPlaylists(page, false, false);
            } else {
                showLoading();
                feedLoader = new FeedLoader(context, channelId);
                // Builds a mode 3 request with the account filters; newFetchTask wraps it in a
                // task whose results reach dataListener.
                feedLoader.loadFeed((byte) 3, null, null, true, account, null, null);
                runnable = feedLoader.newFetchTask(mainHandler, dataListener, account);
            }
            // runnable is only set in the loading branch; a null task from newFetchTask starts no
            // request.
            if (runnable != null) {
                showLoading();
                // Each load gets a new single-thread executor.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(runnable);
            }
        }
    }

    /**
     * Open a playlist and load its items.
     */
    private void requestRemoval(MediaItem item) {
        // Items without a playlist id are ignored, so nothing opens and the callback is not
        // notified.
        if (item != null) {
            if (item.playlistId != null) {
                selected = item;
                // A non-null subState marks a playlist as open; isReady and onRemoveConfirmed use
                // it to go back to the list.
                subState = item.playlistId;
                FeedLoader feedLoader = new FeedLoader(context, channelId);
                // Mode 4 request narrowed to the chosen playlist id; its results go to
                // detailListener.
                feedLoader.loadFeedWithSelection((byte) 4, null,
                        null, true, account, item.playlistId, null, null);
                Runnable runnable = feedLoader.newFetchTask(mainHandler, detailListener, account);
                if (runnable != null) {
                    showLoading();
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(runnable);
                }
                // The callback fires as soon as the fetch is started, before detailListener
                // receives any items.
                if (callback != null) {
                    callback.onLoaded();
                }
            }
        }
    }

    /**
     * Call back for media item updated.
     *
     * @param item item updated
     */
    private void onEntryUpdated(MediaItem item, String title, byte privacy, String description) {
        int position;
        final int length;
        // Only items with a playlist id are matched or forwarded.
        if (item != null && item.playlistId != null) {
            if (entries != null) {
                position = -1;
                length = entries.length;
                // The first entry with the same playlist id is edited in place; while entries is
                // still the array handed to the application, the stored items change with it.
                for (int x = 0; x < length; x++) {
                    if (entries[x] != null && entries[x].playlistId.equals(item.playlistId)) {
                        position = x;
                        break;
                    }
                }
                if (position >= 0) {
                    entries[position].title = title;
                    entries[position].description = description;
                }
            }
            // Privacy is not kept on the stored entry; it is only passed on to the listener.
            if (listener != null) {
                listener.onItemUpdated(item, title, description, privacy);
            }
        }
    }

    /**
     * Receives the account's playlists and shows them on the main thread.
     */
    private final YoutubeListener dataListener = new YoutubeListener() {
        @Override
        public void onYoutubeItem(final ResultPage result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showPlaylists(result, true, true);
                }
            });
        }

        @Override
        public void onComplete() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showPlaylists(null, true, false);
                }
            });
        }
    };

    /**
     * Display playlists.
     *
     * @param result    player response with playlists.
     * @param finish    true to finish presentation
     * @param backupRef should backup page be stored.
     */
    private void showPlaylists(ResultPage result, boolean finish, boolean backupRef) {
        // With a null result only the finish step runs.
        if (result != null && context != null) {
            final SlideInRecyclerView recyclerView;
            final Resources resources;
            // Only fresh results from dataListener are saved; the redraw from hideTopShadow passes
            // false and reuses the saved page.
            if (backupRef) {
                ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
                app.setRecentItems(result.results);
                page = result;
                entries = result.results;
            } // DON'T SET ENTRIES if !backupRef, entries is already passed by reference.
            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            resources = context.getResources();
            if (recyclerView != null && resources != null) {
                // A new adapter is built on every call, using the executor, handler and
                // adapterListener current at that moment.
                playlistAdapter = new PlaylistAdapter(executor, handler, context, channelId, result, adapterListener,
                        account, ViewUtils.resolveColor(resources, R.color.primary_text));
                recyclerView.setBottomPadding(ScreenUtils.dpToPx(resources, 16));
                // swapPending is passed through once and cleared right after, so later loads swap
                // without it.
                recyclerView.swapAdapter(playlistAdapter, createLayoutManager(context), null, swapPending, -1, 0);
                swapPending = false;
            }
        }
        // finish is false only for the redraw from memory in hideTopShadow.
        if (finish) {
            showContent();
        }
    }

    /**
     * Listener shared by the playlist adapter and the detail adapter.
     */
    private final ActionListener adapterListener = new ActionListener() {
        @Override
        public void onItemSelected(MediaItem item) {
            requestRemoval(item);
        }

        @Override
        public void onItemAction(MediaItem item, String title, byte privacy, String description) {
            onEntryUpdated(item, title, privacy, description);
        }

        @Override
        public void onItemLiked(MediaItem item) {
            showRemoveNotice(item);
        }

        @Override
        public void onItemsAction(MediaItem[] items, MediaItem src, ScreenUtils.ViewBounds bounds) {
            // Forwarded only after a playlist has been opened.
            if (selected != null && listener != null) {
                listener.onItemsAction(items, src, bounds);
            }
        }

        @Override
        public void onItemRemoved(MediaItem item) {
            int total = 0;
            // item count of the playlist after the removal
            if (selected != null && selected.playlistItemCount > 0) {
                // For a count of 5 the header shows 4; a count of 0 leaves total at 0 instead of
                // going negative.
                total = selected.playlistItemCount - 1;
            }
            if (selected != null && listener != null) {
                // The page listener is told the item left the selected playlist before the detail
                // list changes.
                listener.onItemMoved(selected, item);
            }
            if (detailAdapter != null) {
                detailAdapter.updateHeader(total);
                detailAdapter.removeItem(item);
            }
        }
    };

    /**
     * Receives the items of the opened playlist and shows them on the main thread.
     */
    private final YoutubeListener detailListener = new YoutubeListener() {
        @Override
        public void onYoutubeItem(final ResultPage result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDetails(result);
                }
            });
        }

        @Override
        public void onComplete() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDetails((ResultPage) null);
                }
            });
        }
    };

    /**
     * Display detail items.
     *
     * @param result player response with playlist items.
     */
    private void showDetails(ResultPage result) {
        if (result != null && context != null) {
            final SlideInRecyclerView recyclerView;
            final Resources resources;
            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            resources = context.getResources();
            if (recyclerView != null && resources != null) {
                // Built with the selected playlist for its header; swapped with false where
                // showPlaylists passes swapPending.
                detailAdapter = new PlaylistManagerAdapter(context, selected, result, adapterListener, animDurations, account);
                recyclerView.setBottomPadding(ScreenUtils.dpToPx(resources, 16));
                recyclerView.swapAdapter(detailAdapter, createLayoutManager(context), null, false, -1, 0);
            }
        }
        // Runs even for a null result or a missing view, so each call ends the loading state.
        showContent();
    }

    /**
     * Show remove notice to confirm deletion of selected item via remove button.
     *
     * @param item to remove.
     */
    private void showRemoveNotice(MediaItem item) {
        if (item != null && rootView != null) {
            RelativeLayout notice;
            TextView okayNotice;
            TextView cancelNotice;
            // Stored before the views are checked, so isReady treats the removal as pending even
            // if the notice views are missing.
            pendingRemove = item;
            notice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            okayNotice = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_okay);
            cancelNotice = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_cancel);
            if (notice != null && okayNotice != null && cancelNotice != null) {
                // The same two listener objects are attached on every show.
                okayNotice.setOnClickListener(okayClickListener);
                cancelNotice.setOnClickListener(cancelClickListener);
                animateRemoveNotice(true);
            }
        }
    }

    /**
     * Animate notice in & out.
     *
     * @param show true to show notice.
     */
    private void animateRemoveNotice(boolean show) {
        if (rootView != null) {
            int height;
            float pos1; // notice start position
            float pos2; // notice end position
            RelativeLayout notice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            if (notice != null && rootView != null) {
                height = rootView.getHeight();
                boolean animate = height != 0; // no height yet means the notice is placed without animation.
                // Measured with unspecified specs so the notice's own height is known even before
                // it has been laid out.
                notice.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                pos1 = height;
                // Hidden, the notice sits just below the root (pos1); shown, its bottom meets the
                // root's bottom (pos2); for a 1000 px root and 120 px notice it moves from 1000 to
                // 880 on show and back on hide.
                pos2 = (float) height - (float) notice.getMeasuredHeight();
                if (animate) {
                    Animations.y(notice, show ? pos1 : pos2, !show ? pos1 : pos2,
                            null, animDurations.mediumDuration, animDurations);
                } else {
                    if (show && pos2 > 0) {
                        notice.setY(pos2);
                    }
                    // Without an animation the notice is shown or hidden by visibility directly.
                    notice.setVisibility(!show ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Remove removed entry.
     *
     * @param item removed.
     */
    private void removeEntry(MediaItem item) {
        int position;
        final int length; // length of entries
        // Entries are matched by playlist id; entries without one are skipped.
        if (item != null && entries != null && item.playlistId != null) {
            position = -1;
            length = entries.length;
            for (int x = 0; x < length; x++) {
                if (entries[x] != null && entries[x].playlistId != null) {
                    if (entries[x].playlistId.equals(item.playlistId)) {
                        position = x;
                        break;
                    }
                }
            }
            // Every other entry is copied into an array one shorter; for 4 entries with a match at
            // index 1, indices 0, 2 and 3 become the new 0, 1 and 2.
            if (position >= 0 && length > 0) {
                int newLength = length - 1;
                int count = 0;
                MediaItem[] items = new MediaItem[newLength];
                for (int x = 0; x < length; x++) {
                    if (x != position) {
                        if (count < newLength) {
                            items[count] = entries[x];
                            count++;
                        } else {
                            break; // shouldn't happen
                        }
                    }
                }
                // Only the field is replaced; the application's recent items are not changed here.
                entries = items;
            }
        }
    }

    /**
     * Remove selected playlist following confirmation from remove notice.
     */
    private void onRemoveConfirmed() {
        // Without a listener the notice stays up and the removal stays pending.
        if (pendingRemove != null && listener != null) {
            // The pending item is reported through onItemLiked before the local array and the
            // visible list change.
            listener.onItemLiked(pendingRemove);
            removeEntry(pendingRemove);
            animateRemoveNotice(false);
            // From an opened playlist the list is reloaded; from the list view the adapter drops
            // the row; with no adapter yet the list is reloaded.
            if (subState != null) {
                // leave the opened playlist and show the playlists again.
                swapPending = true;
                subState = null;
                hideTopShadow();
            } else if (playlistAdapter != null) {
                playlistAdapter.removeItem(pendingRemove);
            } else {
                hideTopShadow();
            }
            // Cleared last because isReady takes a non-null pendingRemove to mean the notice still
            // needs closing.
            pendingRemove = null; // using to check if notice should show if has pending remove.
        }
    }

    /**
     * Removal aborted.
     */
    private void onRemoveCancelled() {
        animateRemoveNotice(false);
        pendingRemove = null;
    }

    /**
     * Kept as fields so showRemoveNotice attaches the same objects each time.
     */
    private final View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRemoveConfirmed();
        }
    };
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRemoveCancelled();
        }
    };
}
