package com.brivevio.caster.youtube;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.HQCPActivity;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.youtube.api.YouTubeInfoLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.pages.YouTubeTabsFragment;
import com.brivevio.caster.youtube.pages2.AddCommentFragment;
import com.brivevio.caster.youtube.pages2.PlaylistLoader;
import com.brivevio.caster.youtube.pages2.SectionFragment;
import com.brivevio.caster.youtube.pages2.SimpleTabsFragment;
import com.brivevio.caster.youtube.pages2.YoutubeTabsFragment;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages display of YouTube resources to the user via the {@link HQCPActivity} abstraction.
 */
public class YouTubeActivity extends HQCPActivity {

    /** Executes asynchronous requests for additional YouTube resources. */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /** Passed to display fragments together with {@link #executor}. */
    private final Handler fragmentHandler = new Handler();

    /** Used to publish asynchronous authentication results to the UI thread. */
    private final Handler mainHandler = new Handler();

    /** Passed to display fragments for processing user interactions. */
    private final PageFragment.Listener hqcpListener = new PageFragment.Listener() {

        /** Posts the provided comment request. */
        @Override
        public void onSectionSelected(FeedJson.ViewState focus) {
            applyMediaItem(focus);
        }

        @Override
        public void onVimeoAlbumSelected(VimeoJsonParser.AlbumEntry album) {
        }

        @Override
        public void onVimeoItemAction(VimeoJsonParser.AlbumEntry album, FeedJson.MediaItem item) {
        }

        @Override
        public void onVimeoItemUpdated(VimeoJsonParser.AlbumEntry album, String first, String second) {
        }

        @Override
        public void onVimeoListSelected(VimeoJsonParser.UserProfile details) {
        }

        /** Creates or updates a playlist; {@code item} is {@code null} when a new playlist is created. */
        @Override
        public void onItemUpdated(FeedJson.MediaItem item, String itemName, String itemDescription,
                                      byte requestCode) {
            modifyPlaylistItem(item, itemName, itemDescription, requestCode);
        }

        @Override
        public void onVimeoGroupSelected(VimeoJsonParser.GroupDetails details) {
        }

        @Override
        public void onVimeoGroupChanged(VimeoJsonParser.GroupDetails info) {
        }

        @Override
        public void onVimeoListChanged(VimeoJsonParser.UserProfile info) {
        }

        @Override
        public boolean canHandleGroup(VimeoJsonParser.GroupDetails group) {
            return false;
        }

        @Override
        public boolean canHandleList(VimeoJsonParser.UserProfile list) {
            return false;
        }

        @Override
        public void onItemSelected(FeedJson.MediaItem item) {
            // Mode 3 for a selected item; onItemRemoved uses 2, and applyItemAction uses 0 or 1.
            toggleFavourite(item, (byte) 3, (byte) 0);
        }

        @Override
        public void onItemRemoved(FeedJson.MediaItem item) {
            toggleFavourite(item, (byte) 2, (byte) 0);
        }

        /** Removes {@code from} from the playlist represented by {@code to}. */
        @Override
        public void onItemMoved(FeedJson.MediaItem from, FeedJson.MediaItem to) {
            notifyResourceRemoved(from, to);
        }

        @Override
        public void onItemAdded(FeedJson.MediaItem item) {
            applyItemAction(item, true);
        }

        /** Opens the add comment display for the provided item. */
        @Override
        public void onItemUnpinned(FeedJson.MediaItem item) {
            openAddCommentDialog(item);
        }

        @Override
        public void onItemPinned(FeedJson.MediaItem item) {
            // setEnabled true always takes the unsubscribe path in toggleSubscription.
            toggleSubscription(item.channelId, item.channelName, true);
        }

        /** Signs the user out of the linked account. */
        @Override
        public void onRefreshed() {
            submitSearch();
        }

        @Override
        public void onLoadStarted() {
            hasApp();
        }

        @Override
        public boolean isItemEnabled(FeedJson.MediaItem item) {
            // Goes through the setEnabled false path of toggleSubscription, so a linked account
            // also sends a subscription request.
            return toggleSubscription(item.channelId, item.channelName, false);
        }

        /** Shows the channel of the provided item. */
        @Override
        public void onItemHidden(FeedJson.MediaItem item) {
            if (item != null) {
                showDisplay((byte) 2, (byte) 0, item.channelId, item.channelName, true, false, true, true);
            }
        }

        @Override
        public void onItemShown(FeedJson.MediaItem item) {
            applyItemAction(item, false);
        }

        /** Plays the provided item. */
        @Override
        public void onItemAction(FeedJson.MediaItem item, ScreenUtils.ViewBounds extras) {
            playResource(null, item, extras);
        }

        @Override
        public void onItemLiked(FeedJson.MediaItem item) {
            storePurchase(item);
        }

        /** Dispatches the provided item by its type. */
        @Override
        public void onItemAlternateAction(FeedJson.MediaItem item, ScreenUtils.ViewBounds extras) {
            // Type 1 opens the channel, 2 the playlist, and 3 and 5 play; other types are ignored.
            // item must not be null here, unlike in onItemHidden and onItemFocused.
            if (item.type == 1) {
                onItemHidden(item);
            } else if (item.type == 5) {
                onItemAction(item, extras);
            } else if (item.type == 2) {
                onItemFocused(item);
            } else if (item.type == 3) {
                onItemAction(item, extras);
            }
        }

        @Override
        public void onItemsAlternateAction(FeedJson.MediaItem[] items, FeedJson.MediaItem focus,
                                           ScreenUtils.ViewBounds extras) {
        }

        /** Shows the playlist of the provided item. */
        @Override
        public void onItemFocused(FeedJson.MediaItem item) {
            if (item != null && item.playlistId != null) {
                // Set before the playlist display opens so that a later play from this playlist
                // reuses the pending queue. onBackPressed and onActivitySearchToggle clear it.
                pendingResourceId = item.playlistId;
                showDisplay((byte) 1, (byte) 2, item.playlistId, item.title, true, false, false, true);
            }
        }

        @Override
        public void onItemsAction(FeedJson.MediaItem[] items, FeedJson.MediaItem focus,
                                  ScreenUtils.ViewBounds extras) {
            playResource(items, focus, extras);
        }

        @Override
        public void onQueryChanged(String search) {
            String searchTitle = null;
            YouTubeParser.ItemBase appItem = app.getItemBase();

            // Opens a display only when the cached account item has a badge whose id equals
            // search. No account data or no match does nothing.
            if (appItem != null && appItem.badges != null) {
                for (YouTubeParser.Badge badge : appItem.badges) {
                    if (badge.value.equals(search)) {
                        searchTitle = badge.label;
                        break;
                    }
                }
            }

            if (searchTitle != null) {
                showDisplay((byte) 1, (byte) 1, search, searchTitle, true, false, false, true);
            }
        }

        @Override
        public void onTitleChanged(String id) {
            String channelTitle = null;
            YouTubeParser.ItemBase appItem = app.getItemBase();

            // Same lookup over the account categories; an unknown id opens nothing.
            if (appItem != null && appItem.pairs != null) {
                for (FeedJson.TextPair category : appItem.pairs) {
                    if (category.label.equals(id)) {
                        channelTitle = category.value;
                        break;
                    }
                }
            }

            if (channelTitle != null) {
                showDisplay((byte) 1, (byte) 0, id, channelTitle, true, false, false, true);
            }
        }

        /** Indicates a group section has been selected. */
        @Override
        public void onGroupSelected(FeedJson.Section section) {
            if (section != null) {
                // The section is kept in the app first, and its type travels as the id string, so
                // type 4 becomes "4".
                app.setSection(section);
                showDisplay((byte) 1, (byte) 4, Byte.toString(section.type), section.title, true, false, false, true);
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onItemShared(FeedJson.MediaItem item) {
        }

        @Override
        public void onItemReported(FeedJson.MediaItem item) {
        }

        @Override
        public void onClear() {
            bindSearchListeners();
        }
    };

    /** Handles the process of adding a user's comment to YouTube. */
    private AddCommentFragment addCommentFragment2;

    /** Lists search results for the user upon execution of a search. */
    private SectionFragment searchFragment3;

    /** Allows the user to add a YouTube video to one of their playlists. */
    private PlaylistLoader addToPlaylistFragment3;

    /** The account display. */
    private YouTubeTabsFragment accountFragment;

    /** Lists resources from a generic section. */
    private SectionFragment sectionFragment;

    /** The channel display. */
    private YoutubeTabsFragment channelFragment;

    /** The default/home page. */
    private SimpleTabsFragment homeFragment;

    /** The pending comment request, restored after re-creation. */
    private FeedJson.ViewState pendingAction;

    /** The pending YouTube Playlist ID the user is currently viewing. */
    private String pendingResourceId;

    /** The account name used to initiate the authentication process. */
    private String accountEmail;

    @Override
    public void onBackPressed() {
        // Clearing the playlist id keeps a later play from reusing the queue of the page being
        // left.
        pendingResourceId = null;
        app.clearPlaylist();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            pendingAction = app.getViewState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // The pending comment request is kept in the application object, not the bundle. onCreate
        // reads it back only on re-creation.
        app.setViewState(pendingAction);

        // Removed before super saves state, so the add to playlist fragment is not restored with
        // the activity; slot 9 is marked unbound to match. Failures are ignored so that state
        // saving continues.
        if (addToPlaylistFragment3 != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(addToPlaylistFragment3).commit();
                clearFragmentBound((byte) 9);
            } catch (Exception e) {
                /* do nothing */
            }
        }

        super.onSaveInstanceState(out);
    }

    /** Adjusts the bottom padding of all held fragments. */
    @Override
    public void updateBottomPadding(boolean negativePadding, boolean bringToFront) {
        // Both arguments are unused. Every held fragment gets the same padding, and the add
        // comment fragment is not padded.
        int padding = showSearchKeyboard();

        if (homeFragment != null) {
            homeFragment.setCurrentPage(padding);
        }

        if (sectionFragment != null) {
            sectionFragment.setBottomPadding(padding);
        }

        if (channelFragment != null) {
            channelFragment.setTabIndex(padding);
        }

        if (accountFragment != null) {
            accountFragment.setBottomPadding(padding);
        }

        if (searchFragment3 != null) {
            searchFragment3.setBottomPadding(padding);
        }
    }

    @Override
    public void updateOrientation() {
        clearSearchTerm();
    }

    /** Uses the cached account data or loads it asynchronously. */
    private void clearSearchTerm() {
        YouTubeParser.ItemBase appItem = app.getItemBase();
        if (appItem != null) {
            // Cached data is not stored again; only freshly loaded data is.
            applyAccountData(appItem, false);
        } else {
            YouTubeInfoLoader loader = new YouTubeInfoLoader(this, new Handler(),
                    new YouTubeInfoLoader.InfoCallback() {
                @Override
                public void onLoaded(YouTubeParser.ItemBase item) {
                    applyAccountData(item, true);
                }
            });
            // Loaded on its own single-thread executor, not the shared pool; the callback Handler
            // is bound to the calling thread's looper.
            Executors.newSingleThreadExecutor().execute(loader);
        }
    }

    /** Optionally stores the loaded account data and refreshes the display. */
    private void applyAccountData(YouTubeParser.ItemBase item, boolean store) {
        if (item != null) {
            if (store) {
                app.setItemBase(item);
            }
        }

        // The display refreshes even when loading returned null.
        onConnectivityChanged();
    }

    /**
     * Retrieves the current user's profile information; this call should execute from a non-ui thread.
     *
     * @param app   the application object.
     * @param token an OAuth2 user token.
     */
    private static void fetchUserProfile(ExtendedApp app, String token) {
        // build the request
        YouTubeParser.ApiRequest request = new YouTubeParser.ApiRequest();
        // Blocking network call; this is only reached from AuthTokenTask's worker thread.
        YouTubeParser.ApiRequest response = YouTubeParser.fetchAuthorizedRequest(app.getHttpClient(),
                "https://www.googleapis.com/plus/v1/people/me", request, token, true);

        // parse the result
        if (response != null && response.resultSet != null) {
            YouTubeParser.ChannelInfo channel = YouTubeParser.parseChannelInfo(response.resultSet);
            if (channel != null) {
                // The account's display name replaces the parsed title before the channel is
                // saved.
                channel.title = app.getYoutubeAccountName();
                app.setChannelInfo(channel);
            }
        }
    }

    /** Posts the comment request provided by the {@link PageFragment}. */
    private void applyMediaItem(FeedJson.ViewState action) {
        if (action != null) {
            FeedLoader.postComment(this, app, action, profileListener);
        }
    }

    /** Displays a message indicating the success or failure of a playlist removal request. */
    private void showPlaylistRemovalToast(FeedLoader.FeedRequest request) {
        String message;
        int icon;

        if (request != null) {
            // pageToken supplies the name shown in the message.
            message = getResources().getString(R.string.name_removed_from_playlists, request.pageToken);
            icon = R.drawable.vector_remove;
        } else {
            message = getResources().getString(R.string.failed_to_modify_playlists);
            icon = R.drawable.vector_notice;
        }

        Toaster.iconToast(this, message, icon);
    }

    /** Displays a message indicating the success or failure of a playlist create/update request. */
    private void showPlaylistAddToast(FeedLoader.FeedRequest request) {
        String message;
        int icon = R.drawable.vector_playlist;

        if (request != null) {
            // request type 11 creates a playlist
            if (request.type == 11) {
                message = getResources().getString(R.string.name_added_to_playlists, request.pageToken);
            } else {
                message = getResources().getString(R.string.name_updated, request.pageToken);
            }
        } else {
            message = getResources().getString(R.string.failed_to_modify_playlists);
            icon = R.drawable.vector_notice;
        }

        Toaster.iconToast(this, message, icon);
    }

    /** Sends request type 13 for the provided item when an account is linked. */
    private void storePurchase(FeedJson.MediaItem item) {
        if (app.isYoutubeLoggedIn()) {
            if (item != null) {
                FeedLoader receiver = new FeedLoader(this, app.getYoutubeAccessToken(), removeFromPlaylistListener);
                // Sent only with a linked account and an item. The outcome is shown through
                // removeFromPlaylistListener, which names pageToken in the message.
                receiver.createRequest((byte) 13, null, item.title, item.playlistId, true);
            }
        }
    }

    /**
     * Displays the add comment section.
     *
     * @param item an instance of {@link FeedJson.MediaItem} representing the item to comment on.
     */
    private void openAddCommentDialog(FeedJson.MediaItem item) {
        FeedJson.ViewState commentRequest = new FeedJson.ViewState();
        commentRequest.isLoaded = true;
        commentRequest.isError = false;
        commentRequest.primaryItem = item;
        commentRequest.secondaryItem = null;
        pendingAction = commentRequest;

        // Clears any stored pending comment request before the add comment display, slot 7, is
        // shown; getAddCommentHolder hands this request to the fragment.
        app.setViewState(null);
        showDisplay((byte) 7, (byte) 100, null, null, true, false, false, true);
    }

    /** Calls {@link #toggleFavourite} with mode 0 when {@code enabled}, otherwise mode 1. */
    private void applyItemAction(FeedJson.MediaItem item, boolean enabled) {
        toggleFavourite(item, !enabled ? (byte) 1 : (byte) 0, (byte) 0);
    }

    /** Returns the search hint for YouTube. */
    @Override
    public String registerReceivers() {
        Resources r = getResources();
        String name = r.getString(R.string.home_item_youtube);
        return r.getString(R.string.search_name, name);
    }

    /** Creates a new playlist and adds the current media to it. */
    @Override
    protected void notifyItemAction(String id, byte type, String title) {
        MediaItem mediaItem = app.getCurrentMedia();
        // Needs a non-empty playlist argument and a media path. A missing display name becomes an
        // empty string in the message.
        if (mediaItem != null && id != null && id.length() > 0 && mediaItem.path != null) {
            String name = mediaItem.displayName != null ? mediaItem.displayName : "";
            String message = getResources().getString(R.string.resource_added_to_name, name, id);
            PlaylistAddTask task = new PlaylistAddTask(this, app.getYoutubeAccessToken(),
                    id, type, title, mediaItem.path, message);
            WorkingToaster.makeToast(this, message, task);
        }
    }

    /** Adds the current media to the playlist {@code newItem} named {@code existingItem}. */
    @Override
    protected void notifyItemChanged(String newItem, String existingItem) {
        MediaItem mediaItem = app.getCurrentMedia();
        // Nothing is sent unless both names and the current media are present.
        if (newItem != null && existingItem != null && mediaItem != null) {
            String name = mediaItem.displayName != null ? mediaItem.displayName : "";
            String message = getResources().getString(R.string.resource_added_to_name, name, existingItem);
            PlaylistModifyTask task = new PlaylistModifyTask(this, app.getYoutubeAccessToken(),
                    newItem, mediaItem.path, message);
            WorkingToaster.makeToast(this, message, task);
        }
    }

    /** Returns the first available image link of the provided item. */
    @Override
    protected String getMediaId(FeedJson.MediaItem item) {
        if (item != null) {
            // Falls back from large to medium to small; null only if all three are null.
            return item.largeThumb != null ? item.largeThumb
                    : item.mediumThumb != null ? item.mediumThumb : item.defaultThumb;
        }
        return null;
    }

    @Override
    protected String getSubtitle() {
        return getResources().getString(R.string.home_item_youtube);
    }

    /**
     * Returns the bottom padding in pixels passed to the display fragments.
     *
     * @return 64dp if {@link #isBottomMediaMode()} is true, otherwise 24dp.
     */
    private int showSearchKeyboard() {
        // For example, at a density of 2.0 this is 128 px in bottom media mode and 48 px
        // otherwise.
        return ScreenUtils.dpToPx(getResources(), isBottomMediaMode() ? 64 : 24);
    }

    @Override
    public HQCPActivity.FragmentSlot getHomeHolder() {
        boolean isVisible = false;

        try {
            // A fragment found by tag is already in the manager, so the slot is reported visible
            // and reused rather than added again.
            homeFragment = (SimpleTabsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_HOME);

            if (homeFragment != null) {
                isVisible = true;
            }
        } catch (Exception e) {
            homeFragment = null;
        }

        if (homeFragment == null) {
            homeFragment = new SimpleTabsFragment();
        }

        // Set on every call, so a restored or reused instance also points at this activity's
        // listener and executor.
        homeFragment.setListener(hqcpListener, showSearchKeyboard());
        homeFragment.setWorkers(executor, fragmentHandler);
        return new HQCPActivity.FragmentSlot(homeFragment, isVisible);
    }

    @Override
    public HQCPActivity.FragmentSlot getSectionHolder(byte what, String id, String title) {
        boolean isVisible = false;
        SectionFragment.HeaderInfo header = new SectionFragment.HeaderInfo();
        header.color = ViewUtils.resolveColor(getResources(), R.color.header_background);
        header.height = 0;
        header.title = title;

        // Codes 1 and 4 use the channel icon, 2 the playlist icon and 0 the video album icon. Any
        // other code leaves the drawable at its default.
        if (what == 1) {
            header.drawable = R.drawable.vector_channel;
        } else if (what == 2) {
            header.drawable = R.drawable.vector_playlist;
        } else if (what == 0) {
            header.drawable = R.drawable.vector_video_album;
        } else if (what == 4) {
            header.drawable = R.drawable.vector_channel;
        }

        try {
            // A held instance is retitled in place. setSection runs afterwards in every case,
            // including for a fresh or just-found instance.
            if (sectionFragment == null) {
                sectionFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SECTION);

                if (sectionFragment != null) {
                    isVisible = true;
                }
            } else {
                isVisible = true;
                sectionFragment.setSectionWithTitle(what, id, title, header);
            }
        } catch (Exception e) {
            sectionFragment = null;
        }

        if (sectionFragment == null) {
            sectionFragment = new SectionFragment();
        }

        sectionFragment.setSection(what, id, header);
        sectionFragment.setWorkers(executor, fragmentHandler);
        sectionFragment.setListener(hqcpListener, showSearchKeyboard());
        return new HQCPActivity.FragmentSlot(sectionFragment, isVisible);
    }

    @Override
    public HQCPActivity.FragmentSlot getGroupHolder(byte what, String id) {
        return null;
    }

    @Override
    public HQCPActivity.FragmentSlot getUserHolder(byte what, String id) {
        return null;
    }

    @Override
    public HQCPActivity.FragmentSlot getCategoryHolder(byte what, String id) {
        return null;
    }

    @Override
    public HQCPActivity.FragmentSlot getChannelHolder(byte what, String id) {
        boolean isVisible = false;

        try {
            if (channelFragment == null) {
                channelFragment = (YoutubeTabsFragment) getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_CHANNEL);

                if (channelFragment != null) {
                    isVisible = true;
                }
            } else {
                isVisible = true;
            }
        } catch (Exception e) {
            channelFragment = null;
        }

        if (channelFragment == null) {
            channelFragment = new YoutubeTabsFragment();
        }

        // A fragment already held or found by tag is updated in place; only a new instance gets
        // setSection. No workers are passed to the channel fragment.
        if (isVisible) {
            channelFragment.updateSection(what, id);
        } else {
            channelFragment.setSection(what, id);
        }

        channelFragment.setListener(hqcpListener, showSearchKeyboard());
        return new HQCPActivity.FragmentSlot(channelFragment, isVisible);
    }

    @Override
    public HQCPActivity.FragmentSlot getAccountHolder() {
        boolean isVisible = false;

        try {
            accountFragment = (YouTubeTabsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ACCOUNT);

            if (accountFragment != null) {
                isVisible = true;
            }
        } catch (Exception e) {
            accountFragment = null;
        }

        if (accountFragment == null) {
            accountFragment = new YouTubeTabsFragment();
        }

        accountFragment.setListener(hqcpListener, showSearchKeyboard());
        return new HQCPActivity.FragmentSlot(accountFragment, isVisible);
    }

    @Override
    public HQCPActivity.FragmentSlot getAddCommentHolder() {
        boolean isVisible = false;

        try {
            addCommentFragment2 = (AddCommentFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_POST_COMMENT);

            if (addCommentFragment2 != null) {
                isVisible = true;
            }
        } catch (Exception e) {
            addCommentFragment2 = null;
        }

        if (addCommentFragment2 == null) {
            addCommentFragment2 = new AddCommentFragment();
        }

        addCommentFragment2.setListener(hqcpListener, showSearchKeyboard());
        // Hands the pending comment request restored in onCreate to the fragment; it is null when
        // none is pending.
        addCommentFragment2.setCallback(pendingAction);
        return new HQCPActivity.FragmentSlot(addCommentFragment2, isVisible);
    }

    /** Returns an initialized {@link HQCPActivity.PlaylistSlot} for the add to playlist fragment. */
    @Override
    public HQCPActivity.PlaylistSlot initAds() {
        boolean isVisible = false;

        try {
            addToPlaylistFragment3 = (PlaylistLoader) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_ADD_TO_PLAYLIST);

            if (addToPlaylistFragment3 != null) {
                isVisible = true;
            }
        } catch (Exception e) {
            addToPlaylistFragment3 = null;
        }

        if (addToPlaylistFragment3 == null) {
            addToPlaylistFragment3 = new PlaylistLoader();
        }

        return new HQCPActivity.PlaylistSlot(addToPlaylistFragment3, isVisible);
    }

    /**
     * Initializes a new {@link HQCPActivity.FragmentSlot} for the fragment used to display search results.
     *
     * @param query the search query used to display results.
     * @return an initialized {@link HQCPActivity.FragmentSlot} for the fragment responsible for displaying the
     * search results.
     */
    @Override
    protected HQCPActivity.FragmentSlot setWindowTitle(String query) {
        boolean isVisible = false;

        SectionFragment.HeaderInfo header = new SectionFragment.HeaderInfo();
        header.color = ViewUtils.resolveColor(getResources(), R.color.header_background);
        header.height = 0;
        header.title = getResources().getString(R.string.search);
        header.drawable = R.drawable.vector_search;

        try {
            searchFragment3 = (SectionFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SEARCH);

            if (searchFragment3 != null) {
                isVisible = true;
            }
        } catch (Exception e) {
            searchFragment3 = null;
        }

        if (searchFragment3 == null) {
            searchFragment3 = new SectionFragment();
        } else {
            // An existing search fragment is retitled before the section is set again for the new
            // query; search uses section type 3.
            searchFragment3.setSectionWithTitle((byte) 3, query, header.title, header);
        }

        searchFragment3.setSection((byte) 3, query, header);
        searchFragment3.setWorkers(executor, fragmentHandler);
        searchFragment3.setListener(hqcpListener, showSearchKeyboard());
        return new HQCPActivity.FragmentSlot(searchFragment3, isVisible);
    }

    /** Re-binds all restored display fragments; returns {@code true} if this failed. */
    @Override
    public boolean canRestoreDisplays(boolean restoreHome, boolean restoreSection, boolean restoreChannel,
                                      boolean restoreAccount, boolean restoreComment, boolean restoreSearch,
                                      boolean restorePlaylist, boolean restoreExtra) {
        // Starts as failed, so any exception from a lookup or cast returns true. Fields reassigned
        // before the exception keep their new values.
        boolean failed = true;

        try {
            homeFragment = (SimpleTabsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_HOME);

            if (homeFragment != null) {
                homeFragment.setListener(hqcpListener, showSearchKeyboard());
                // Only the home fragment gets the executor again here; the others get the listener
                // alone.
                homeFragment.setWorkers(executor, fragmentHandler);
            } else {
                // Missing fragments are marked unbound by slot code: 0 home, 1 section, 2 channel,
                // 3 account, 7 comment, 8 search, 9 add to playlist.
                clearFragmentBound((byte) 0);
            }

            sectionFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SECTION);

            if (sectionFragment != null) {
                sectionFragment.setListener(hqcpListener, showSearchKeyboard());
            } else {
                clearFragmentBound((byte) 1);
            }

            channelFragment = (YoutubeTabsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CHANNEL);

            if (channelFragment != null) {
                channelFragment.setListener(hqcpListener, showSearchKeyboard());
            } else {
                clearFragmentBound((byte) 2);
            }

            accountFragment = (YouTubeTabsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ACCOUNT);

            if (accountFragment != null) {
                accountFragment.setListener(hqcpListener, showSearchKeyboard());
            } else {
                clearFragmentBound((byte) 3);
            }

            addCommentFragment2 = (AddCommentFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_POST_COMMENT);

            if (addCommentFragment2 != null) {
                addCommentFragment2.setListener(hqcpListener, showSearchKeyboard());
            } else {
                clearFragmentBound((byte) 7);
            }

            searchFragment3 = (SectionFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SEARCH);

            if (searchFragment3 != null) {
                searchFragment3.setListener(hqcpListener, showSearchKeyboard());
            } else {
                clearFragmentBound((byte) 8);
            }

            addToPlaylistFragment3 = (PlaylistLoader) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_ADD_TO_PLAYLIST);

            if (addToPlaylistFragment3 == null) {
                clearFragmentBound((byte) 9);
            }

            failed = false;
        } catch (Exception e) {
            /* do nothing */
        }

        return failed;
    }

    /** Returns the string associated with {@code R.string.home_item_youtube}. */
    @Override
    public String getWindowTitle() {
        return getResources().getString(R.string.home_item_youtube);
    }

    @Override
    protected boolean isCastEnabled() {
        return true;
    }

    @Override
    protected byte getCastMode() {
        return 3;
    }

    /**
     * Subscribes to the channel {@code id} if it is not subscribed and {@code setEnabled} is false, otherwise
     * unsubscribes. Without a linked account the account chooser is started.
     *
     * @return whether an account is linked.
     */
    private boolean toggleSubscription(String id, String title, boolean setEnabled) {
        if (app.isYoutubeLoggedIn()) {
            // Only "not subscribed and setEnabled false" subscribes: type 5, with a body and the
            // channel id. Every other case unsubscribes through the stored subscription id, and
            // that includes any call with setEnabled true.
            boolean subscribed = app.getMapping(id) != null;
            // request type 5 subscribes, 6 unsubscribes
            int type = !subscribed && !setEnabled ? 5 : 6;
            String content = !subscribed && !setEnabled ? FeedLoader.buildChannelSubscriptionBody(id) : null;
            String subId = !subscribed && !setEnabled ? id : app.getMapping(id);
            Resources resources = getResources();
            String message = resources.getString(!subscribed && !setEnabled ? R.string.subscribed_to_resource :
                    R.string.unsubscribed_from_resource, title);
            String fail = resources.getString(!subscribed && !setEnabled ?
                    R.string.failed_to_subscribe_to_resource : R.string.failed_to_unsubscribe_from_resource, title);

            // create and execute the request
            SubscriptionToggleTask task = new SubscriptionToggleTask(
                    this, app.getYoutubeAccessToken(), (byte) type, content, subId, message, fail);
            WorkingToaster.makeToast(this, message, task);
        } else if (!(app.getYoutubeAccountName() != null)) {
            app.setYoutubeLoginStarted();
            showUserPage((byte) 1, id, title);
        }

        // Reports the linked state, not whether a request was sent; isItemEnabled returns this
        // value.
        return app.isYoutubeLoggedIn();
    }

    /**
     * Creates a playlist, or updates the playlist represented by {@code item}.
     *
     * <p>Used by {@link #hqcpListener}.</p>
     *
     * @param item     the playlist to modify; creates a new playlist if set to {@code null}.
     * @param newItem  the playlist title.
     * @param existing the playlist description.
     * @param type     an additional playlist option.
     */
    private void modifyPlaylistItem(FeedJson.MediaItem item, String newItem, String existing, byte type) {
        if (app.isYoutubeLoggedIn()) {
            // Type 11 creates with no playlist id, and 12 updates the playlist of item. Nothing is
            // sent without a linked account.
            if (item == null) {
                FeedLoader receiver = new FeedLoader(YouTubeActivity.this, app.getYoutubeAccessToken(),
                        addToPlaylistListener);
                receiver.createRequest((byte) 11,
                        FeedLoader.buildPlaylistBody(null, newItem, existing, type), newItem, null, true);
            } else {
                FeedLoader receiver = new FeedLoader(YouTubeActivity.this, app.getYoutubeAccessToken(),
                        addToPlaylistListener);
                receiver.createRequest((byte) 12,
                        FeedLoader.buildPlaylistBody(item.playlistId, newItem, existing, type),
                        newItem, null, true);
            }
        }
    }

    /**
     * Attempts to remove an item from the YouTube playlist provided by the {@code playlist} argument.
     *
     * <p>Used by {@link #hqcpListener}.</p>
     *
     * @param resource the playlist the item is removed from.
     * @param playlist the item to remove.
     */
    private void notifyResourceRemoved(FeedJson.MediaItem resource, FeedJson.MediaItem playlist) {
        if (resource != null && playlist != null) {
            // Arguments pass through in order: resource becomes the task's resource and playlist
            // its relatedResource. The delete request is keyed by relatedResource.playlistItemId.
            ResourceRemoveTask task = new ResourceRemoveTask(this, app.getYoutubeAccessToken(), resource, playlist);
            String formatter = getResources().getString(R.string.resource_removed_from_name,
                    playlist.title, resource.title);
            WorkingToaster.makeToast(this, formatter, task);
        }
    }

    /**
     * Handles the result of a posted comment.
     *
     * @param revoked indicates whether the request failed.
     * @param info    the posted comment; {@code null} on failure.
     */
    private void onChannelLoaded(boolean revoked, FeedJson.Comment info) {
        bindSearchListeners();
        app.setViewState(null);

        // The pending comment request is cleared on success and failure alike. A successful
        // comment reaches only a held channel fragment.
        if (revoked) {
            Resources r = getResources();
            String text = r.getString(R.string.generic_processing_error);
            Toaster.iconToast(this, text, R.drawable.vector_notice);
        } else if (info != null && channelFragment != null) {
            channelFragment.setSort(info);
        }
    }

    @Override
    public void onActivitySearchToggle(View anchor) {
        super.onActivitySearchToggle(anchor);
        // Same reset as in onBackPressed, so the pending queue is not reused after a search
        // toggle.
        pendingResourceId = null;
        app.clearPlaylist();
    }

    /**
     * Sets up the play queue and launches the player starting at {@code focus}.
     */
    private void playResource(FeedJson.MediaItem[] items, FeedJson.MediaItem focus,
                              ScreenUtils.ViewBounds extras) {

        if (focus != null) {
            // check if new queue should be built
            if (items == null && pendingResourceId != null
                    && pendingResourceId.equals(focus.playlistId)) {
                items = app.getPlaylistItemsFor(pendingResourceId);
            } else {
                app.clearPlaylist();
            }

            app.setYouTubeSource((byte) 0);
            int startIndex = -1;

            if (items == null) {
                // A lone focus item becomes a one-entry queue starting at 0.
                items = new FeedJson.MediaItem[] { focus };
                startIndex = 0;
            } else {

                // start at the matching playlist item
                if (focus.playlistItemId != null) {
                    for (int i = 0, len = items.length; i < len; i++) {
                        if (items[i] != null && items[i].playlistItemId != null
                                && items[i].playlistItemId.equals(focus.playlistItemId)) {
                            startIndex = i;
                            break;
                        }
                    }
                }
            }

            if (startIndex >= 0) {
                app.setActiveYouTubeItems(items);
                app.setYouTubeIndex(startIndex);
                app.playYouTubeAt(startIndex, 0);
                launchPlayer(YouTubePlayerActivity.class, focus, extras);
            }
        }
    }

    /**
     * Handles the results of the account chooser and the recoverable authentication intent, both started with
     * request code 123.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The account chooser and the recovery intent both return with code 123. Any result other
        // than OK cancels the login.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // A null or empty account name is ignored by updateHeadTitle.
                updateHeadTitle(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                notifyCastConnected(true);
            }
        }
    }

    /**
     * Requests an authentication token for the chosen account on a worker thread.
     *
     * @param accountName the account name.
     */
    private void updateHeadTitle(String accountName) {
        if (accountName != null && accountName.length() > 0) {
            // Stored before the task starts because onLoginComplete reads it on the UI thread to
            // persist the account.
            accountEmail = accountName;

            // authenticate on a worker thread
            AuthTokenTask request = new AuthTokenTask(this, accountName);
            Executors.newSingleThreadExecutor().execute(request);
        }
    }

    /** Shows a notice that Google Play services are out of date. */
    private void hideSearchKeyboard() {
        String found = "Google Play services out of date";
        Toaster.iconToast(this, found, R.drawable.vector_notice);
    }

    /** Starts the recovery intent of the provided {@link UserRecoverableAuthException}. */
    private void startAuthIntent(UserRecoverableAuthException like) {
        if (like != null) {
            startActivityForResult(like.getIntent(), 123);
        }
    }

    /** Applies the login results to the UI. */
    private void onLoginComplete(String token) {
        if (token != null) {

            // mark the login status
            SettingsStore prefs = new SettingsStore(this);
            prefs.putBoolean(KEY_LOGGED_IN, true);
            // Once stored, showUserPage no longer forces the prompt.
            prefs.putString(KEY_ACCOUNT_EMAIL_ADDRESS, accountEmail);
            app.setYoutubeAccountName(accountEmail);
            app.onYoutubeLogin();
            app.setYoutubeAccessToken(token);
            notifyCastConnected(false);
        }
    }

    /** Completes the login process. */
    private void notifyCastConnected(boolean cancelled) {
        // false continues after a successful login; true, for cancel or failure, passes null to
        // onSearchTextChanged.
        if (!cancelled) {
            resetIfQueue();
        } else {
            onSearchTextChanged(null);
        }
    }

    /**
     * Remembers the action to run after authentication and starts the Google account chooser.
     */
    @Override
    protected void showUserPage(byte what, String id, String name) {
        // Recorded before the chooser opens so showCategoryPage can resume the action after login.
        setPostAuthAction(what, id, name);
        SettingsStore prefs = new SettingsStore(this);
        // Prompts every time while no account is stored. submitSearch removes the stored account,
        // so after sign-out the chooser prompts again.
        boolean alwaysPrompt = prefs.getString(KEY_ACCOUNT_EMAIL_ADDRESS, null) == null;
        String[] type = { "com.google" };
        Intent m = AccountPicker.newChooseAccountIntent(null, null, type, alwaysPrompt, null,
                null, null, null);
        startActivityForResult(m, 123);
    }

    /**
     * Signs the user out: clears the stored login state and account data and resets the display.
     */
    private void submitSearch() {
        SettingsStore prefs = new SettingsStore(this);
        prefs.remove(KEY_LOGGED_IN);
        prefs.remove(KEY_ACCOUNT_EMAIL_ADDRESS);
        app.onYoutubeLogin();
        app.setYoutubeAccessToken(null);
        showDisplay((byte) 0, (byte) 100, null, null, true, true, true, false);
    }

    /**
     * Continues the action remembered before authentication.
     *
     * @param what the action; 1 toggles the subscription of channel {@code id}.
     * @param id   the channel id.
     * @param name the channel name.
     */
    @Override
    protected void showCategoryPage(byte what, String id, String name) {
        // Only action 1 with a non-empty id is resumed, always with setEnabled false.
        if (what == 1 && id != null && id.length() > 0) {
            toggleSubscription(id, name, false);
        }
    }

    /** Returns whether an account is linked. */
    @Override
    public boolean showAdView() {
        return app.isYoutubeLoggedIn();
    }

    /** Returns the tag {@code "youtube"}. */
    @Override
    public String applyElevation() {
        return "youtube";
    }

    @Override
    protected boolean enableTranslucentStatus() {
        return true;
    }

    /** Does nothing. */
    @Override
    protected void unregisterReceivers() {
    }

    /**
     * Asynchronously requests an authentication token; on failure either shows a Google Play services notice,
     * starts the recovery intent of a {@link UserRecoverableAuthException}, or cancels the login.
     */
    private final class AuthTokenTask implements Runnable {

        private final Context context;

        private final String accountName;

        AuthTokenTask(Context c, String name) {
            context = c;
            accountName = name;
        }

        @Override
        public void run() {
            boolean failed = false;
            boolean authError = false;
            boolean playServicesError = false;
            UserRecoverableAuthException ex = null;

            try {
                // GoogleAuthUtil.getToken blocks and may not be called on the main thread, so this
                // runs on its own executor. The profile is fetched here too, so it is saved before
                // onLoginComplete runs.
                final String token = GoogleAuthUtil.getToken(context, accountName,
                        "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                // cache the user profile information
                if (token != null && token.length() > 0) {
                    fetchUserProfile(app, token);
                }

                // Posted even when the token is empty. onLoginComplete ignores only null, so an
                // empty token skips the profile fetch but still marks the login.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginComplete(token);
                    }
                });
            } catch (GooglePlayServicesAvailabilityException e) {
                // Caught ahead of UserRecoverableAuthException because it is a subclass of it.
                // Swapping the order would send Play services failures to the recovery intent
                // instead of the notice.
                failed = true;
                authError = true;
                playServicesError = true;
            } catch (UserRecoverableAuthException e) {
                failed = true;
                authError = true;
                ex = e;
            } catch (Exception e) {
                failed = true;
            }

            if (failed) {
                final boolean authErrorB = authError;
                final boolean playServicesErrorB = playServicesError;
                final UserRecoverableAuthException exB = ex;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (authErrorB) {
                            if (playServicesErrorB) {
                                hideSearchKeyboard();
                            } else {
                                startAuthIntent(exB);
                            }
                        } else {
                            notifyCastConnected(true);
                        }
                    }
                });
            }
        }
    }

    private static final class SubscriptionToggleTask implements WorkingToaster.WorkingRunnable {

        private final Context context;

        private final String accountName;

        private final String successMessage;

        private final String failureMessage;

        private final byte action;

        private final String resourceId;

        private final String channelId;

        private WorkingToaster.WorkingRunnableEventListener listener;

        SubscriptionToggleTask(Context context, String accountEmail, byte action, String resourceId,
                               String channelId, String successMsg, String failureMsg) {
            // resourceId carries the subscription body, which is null when unsubscribing.
            // channelId carries the channel or subscription id, following the argument order in
            // toggleSubscription.
            this.context = context;
            this.accountName = accountEmail;
            this.action = action;
            this.resourceId = resourceId;
            this.channelId = channelId;
            this.successMessage = successMsg;
            this.failureMessage = failureMsg;
        }

        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener workingToaster) {
            this.listener = workingToaster;
        }

        /** Executes the request. */
        @Override
        public void run() {
            boolean isError = true;

            // make the network request
            if (context != null && accountName != null) {
                FeedLoader receiver = new FeedLoader(context, accountName);
                FeedLoader.FeedRequest request = receiver.createRequest(action, resourceId, null,
                        channelId, false);
                YouTubeParser.ApiRequest result = FeedLoader.executeRequest(context, request);
                // Any non-null result counts as success; no status is checked.
                isError = result == null;

                // With no listener attached, a success is neither stored locally nor reported.
                if (!isError && listener != null) {

                    // update the stored subscriptions and finish the operation
                    try {
                        ExtendedApp app = (ExtendedApp) context.getApplicationContext();

                        // The local subscription list changes only after the server request
                        // succeeded. A failure to store is swallowed, so the success message still
                        // shows.
                        if (request.type == 5) {
                            app.addMapping(request.targetId, request.pageToken);
                        } else if (request.type == 6) {
                            app.removeMappingByValue(request.targetId);
                        }
                    } catch (Exception e) {
                        // no worries
                    }

                    listener.handleFinished(successMessage, false);
                }
            }

            // notify listener of error if one occurred.
            if (isError) {
                if (listener != null) {
                    listener.handleFinished(failureMessage, true);
                }
            }
        }
    }

    /**
     * Adds the media {@code resourceName} to the playlist {@code resourceId}.
     */
    private static final class PlaylistModifyTask implements WorkingToaster.WorkingRunnable {

        private final Context context;

        private final String accountName;

        private final String resourceId;

        private final String resourceName;

        private final String successMessage;

        private WorkingToaster.WorkingRunnableEventListener listener;

        PlaylistModifyTask(Context c, String email, String part,
                           String id, String successMsg) {
            context = c;
            accountName = email;
            // Fields do not follow the parameter names. part is the playlist id sent in the body,
            // and id is the media path, also used as the request title.
            resourceId = part;
            resourceName = id;
            successMessage = successMsg;
        }

        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener workingToaster) {
            this.listener = workingToaster;
        }

        /** Executes the request. */
        @Override
        public void run() {
            boolean isError = true;

            // make the network request
            if (context != null && accountName != null && resourceId != null &&
                    resourceName != null) {
                FeedLoader receiver = new FeedLoader(context, accountName);
                FeedLoader.FeedRequest requestUpdate = receiver.createRequest((byte) 14,
                        FeedLoader.buildPlaylistItemBody(resourceId, resourceName),
                        resourceName, resourceName, false);
                YouTubeParser.ApiRequest result = FeedLoader.executeRequest(context, requestUpdate);

                // success is an HTTP 2xx status
                if (result != null && result.statusCode > 199 && result.statusCode < 300) {
                    // A failing cache update is swallowed, so the request still reports success.
                    try {
                        ((ExtendedApp) context.getApplicationContext()).adjustItemCount(resourceId, false);
                    } catch (Exception e) {
                        // no worries
                    }

                    isError = false;
                }
            }

            // notify listener of the result.
            if (listener != null) {
                if (isError) {
                    String message = context != null ? context.getResources().getString(
                            R.string.failed_to_modify_playlists) : "";
                    listener.handleFinished(message, true);
                } else {
                    listener.handleFinished(successMessage, false);
                }
            }
        }
    }

    /** Creates a playlist and adds the media {@code resourceName} to it. */
    private static final class PlaylistAddTask implements WorkingToaster.WorkingRunnable {

        private final Context context;

        private final String playlistId;

        private final byte action;

        private final String resourceId;

        private final String accountName;

        private final String resourceName;

        private final String successMessage;

        private WorkingToaster.WorkingRunnableEventListener listener;

        PlaylistAddTask(Context c, String account, String playlist, byte action, String resource,
                        String resourceName, String successMsg) {
            context = c;
            playlistId = playlist;

            this.action = action;
            this.resourceId = resource;
            this.resourceName = resourceName;
            accountName = account;
            successMessage = successMsg;
        }

        /**
         * Executes the requests.
         *
         * <p>This method runs on a non-UI thread.</p>
         */
        @Override
        public void run() {
            boolean isError = true;

            // make the network request
            if (context != null && playlistId != null && resourceId != null && resourceName != null) {
                FeedLoader receiver = new FeedLoader(context, accountName);
                // playlistId and resourceId fill the title and description slots of the playlist
                // body. This is the same order modifyPlaylistItem uses for a new playlist.
                FeedLoader.FeedRequest requestAdd = receiver.createRequest((byte) 11,
                        FeedLoader.buildPlaylistBody(null, playlistId, resourceId, action),
                        playlistId, null, false);
                YouTubeParser.ApiRequest resultAdd = FeedLoader.executeRequest(context, requestAdd);

                // add the media to the created playlist
                if (resultAdd != null && resultAdd.resultSet != null) {
                    YouTubeParser.MediaItem item = YouTubeParser.parseRequestItem(resultAdd);

                    if (item != null && item.playlistId != null) {
                        // Once the created playlist parses with an item id, success is reported.
                        // The result of this second request is not read.
                        FeedLoader.FeedRequest requestUpdate = receiver.createRequest((byte) 14,
                                FeedLoader.buildPlaylistItemBody(item.playlistId, resourceName), playlistId,
                                resourceName, false);
                        FeedLoader.executeRequest(context, requestUpdate);
                        isError = false;

                        try {
                            ((ExtendedApp) context.getApplicationContext()).addRecentItem(item);
                        } catch (Exception e) {
                            // no worries
                        }
                    }
                }
            }

            // notify listener of the result.
            if (listener != null) {
                if (isError) {
                    String message = context != null ? context.getResources().getString(
                            R.string.failed_to_modify_playlists) : "";
                    listener.handleFinished(message, true);
                } else {
                    listener.handleFinished(successMessage, false);
                }
            }
        }

        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener workingToaster) {
            this.listener = workingToaster;
        }
    }

    private static final class ResourceRemoveTask implements WorkingToaster.WorkingRunnable {

        private final Context context;

        private final String accountName;

        private final FeedJson.MediaItem relatedResource;

        private final FeedJson.MediaItem resource;

        private WorkingToaster.WorkingRunnableEventListener eventListener;

        /**
         * Removes the item represented by {@code relatedResource} from the YouTube playlist represented by
         * {@code resource}; runs on a non-UI thread.
         */
        ResourceRemoveTask(Context context, String account, FeedJson.MediaItem resource, FeedJson.MediaItem relatedResource) {
            this.context = context;
            accountName = account;
            this.resource = resource;
            this.relatedResource = relatedResource;
        }

        @Override
        public void run() {
            boolean isError = true;

            if (context != null && relatedResource != null && relatedResource.title != null
                    && relatedResource.playlistItemId != null && resource != null) {
                FeedLoader receiver = new FeedLoader(context, accountName);

                // Title and playlistItemId come from relatedResource, the second argument of
                // notifyResourceRemoved. The membership update below uses the first argument's
                // playlistId.
                FeedLoader.FeedRequest request = receiver.createRequest((byte) 16,
                        null, relatedResource.title, relatedResource.playlistItemId, false);
                YouTubeParser.ApiRequest result = FeedLoader.executeRequest(context, request);
                isError = result == null;
                if (!isError && eventListener != null) {
                    Resources r = context.getResources();
                    String template = r.getString(R.string.resource_removed_from_name,
                            relatedResource.title, resource.title);

                    try {
                        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                        app.adjustItemCount(resource.playlistId, true);
                    } catch (Exception e) {
                        /* do nothing */
                    }

                    eventListener.handleFinished(template, false);
                }
            }

            // handle errors
            if (isError) {
                String errorMessage = context != null
                        ? context.getResources().getString(R.string.generic_processing_error) : "";
                if (eventListener != null) {
                    eventListener.handleFinished(errorMessage, true);
                }
            }
        }

        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener workingToaster) {
            this.eventListener = workingToaster;
        }
    }

    /** The shared preferences key storing the linked Google account name. */
    private static final String KEY_ACCOUNT_EMAIL_ADDRESS = "google_account_email";

    /** The tag of the YouTube home fragment. */
    private static final String FRAGMENT_HOME = "youtube_hqcp_home";

    /** The tag of the section fragment. */
    private static final String FRAGMENT_SECTION = "youtube_hqcp_section";

    /** The tag of the channel fragment. */
    private static final String FRAGMENT_CHANNEL = "youtube_hqcp_channel";

    /** The tag of the account fragment. */
    private static final String FRAGMENT_ACCOUNT = "youtube_hqcp_account";

    /** The tag of the add comment fragment. */
    private static final String FRAGMENT_POST_COMMENT = "youtube_hqcp_add_comment";

    /** The tag of the search fragment. */
    private static final String FRAGMENT_SEARCH = "youtube_hqcp_search";

    /** The tag of the add to playlist fragment. */
    private static final String FRAGMENT_ADD_TO_PLAYLIST = "youtube_hqcp_add_to_playlist";

    /** A shared preferences key indicating the user has logged in with a Google account. */
    private static final String KEY_LOGGED_IN = "youtube_indicate_has_logged_in";

    /** Shows the result of playlist item removal requests. */
    private final FeedLoader.RequestListener removeFromPlaylistListener = new FeedLoader.RequestListener() {

        @Override
        public void onSuccess(FeedLoader.FeedRequest request) {
            showPlaylistRemovalToast(request);
        }

        @Override
        public void onFailure() {
            showPlaylistRemovalToast(null);
        }
    };

    /** Shows the result of playlist create/update requests. */
    private final FeedLoader.RequestListener addToPlaylistListener = new FeedLoader.RequestListener() {

        @Override
        public void onSuccess(FeedLoader.FeedRequest request) {
            showPlaylistAddToast(request);
        }

        @Override
        public void onFailure() {
            showPlaylistAddToast(null);
        }
    };

    /** Handles the result of comment requests. */
    private final FeedLoader.RequestListener profileListener = new FeedLoader.RequestListener() {

        @Override
        public void onSuccess(FeedLoader.FeedRequest result) {
            // A success without a result object is treated as a failure.
            if (result != null) {
                onChannelLoaded(false, result.details);
            } else {
                onChannelLoaded(true, null);
            }
        }

        @Override
        public void onFailure() {
            onChannelLoaded(true, null);
        }
    };
}
