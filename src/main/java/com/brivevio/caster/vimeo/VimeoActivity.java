/*
 * Supplies the service-specific pages, playback and account actions for the shared HQCP browsing
 * screen. Each holder method looks a fragment up by tag in the support fragment manager and
 * creates one if none is found. It then gives the fragment the shared fragmentListener and a
 * bottom padding value, and wraps it in a slot whose flag says whether it already existed.
 * Fragment callbacks come back through fragmentListener and turn into navigation via showDisplay,
 * playback via launchPlayer, or VimeoTasks handed to WorkingToaster.makeToast with a success and a
 * failure message. Follow, subscribe and channel actions need a logged-in state; otherwise they
 * start one OAuth flow, whose result arrives in authCallback and either stores the token or resets
 * the search text.
 */
package com.brivevio.caster.vimeo;

import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.HQCPActivity;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.vimeo.auth.OAuthDialogController;
import com.brivevio.caster.vimeo.auth2.AuthTask;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.browse.CategoryPagerFragment;
import com.brivevio.caster.vimeo.browse.ChannelFragment;
import com.brivevio.caster.vimeo.browse.SearchFragment;
import com.brivevio.caster.vimeo.browse.UserPagerFragment;
import com.brivevio.caster.vimeo.browse.VimeoBrowseFragment;
import com.brivevio.caster.vimeo.browse.VimeoTabsFragment;
import com.brivevio.caster.vimeo.fragments.ProfileTabsFragment;
import com.brivevio.caster.vimeo.fragments.VimeoAlbumSource;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.vimeo.videotasks.VimeoTasks;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.AuthorizationUIController;
import com.wuman.android.auth.OAuthManager;

import java.util.concurrent.Executors;

/**
 * The fragment fields cache the last fragment each holder method or canRestoreDisplays found or
 * created. They stay null until then, and updateBottomPadding only touches the ones that are set.
 */
public class VimeoActivity extends HQCPActivity
{
	private VimeoBrowseFragment homeFragment;
	private ChannelFragment channelFragment2;
	private VimeoTabsFragment groupFragment2;
	private CategoryPagerFragment categoryFragment2;
	private UserPagerFragment userFragment2;

	private ProfileTabsFragment accountFragment2;
	private SearchFragment searchFragment2;

	private VimeoAlbumSource addToPlaylistFragment2;
	/**
	 * Non-null from the moment showUserPage builds the OAuth dialog controller until submitSearch
	 * stops it. onBackPressed checks this field to decide whether back closes the dialog or leaves
	 * the activity.
	 */
	private AuthorizationUIController authUi;

	/**
	 * One listener instance is shared by every fragment the holder methods return. Each callback
	 * either does nothing or forwards to one of the activity's private helpers or showDisplay.
	 */
	private final PageFragment.Listener fragmentListener = new PageFragment.Listener()
    {
    	@Override
    	public void onItemFocused(final FeedJson.MediaItem item)
    	{
    		// do nothing here
    	}

    	@Override
    	public void onItemPinned(final FeedJson.MediaItem item)
		{
            // The fallback writes into the item itself, so the title stays as channelName on that
            // FeedJson item afterwards. toggleCollection ignores the call only if both channelName
            // and title are null.
            if (item.channelName == null)
            {
                item.channelName = item.title;
            }
			// With toggle true, toggleCollection always picks state 1 and the "unsubscribed"
			// messages, whatever the current channel subscription is.
			toggleCollection(item.channelId, item.channelName, true);
		}

    	@Override
		public void onItemUnpinned(final FeedJson.MediaItem item)
		{
			// do nothing here
		}

        // With toggle false, a logged-in user gets a flag task started: state 0 with "subscribed"
        // text if not subscribed to the channel, otherwise state 1. A logged-out user starts the
        // login once. The return value is the login state, so while logged out every item reports
        // disabled.
        @Override
        public boolean isItemEnabled(final FeedJson.MediaItem item)
        {
            // fall back to the title when no owner name is set
            if (item.channelName == null)
            {
                item.channelName = item.title;
            }
            // Same owner-name fallback as onItemPinned, so a null channelName with a non-null title
            // still reaches the flag task.
            return toggleCollection(item.channelId, item.channelName, false);
        }

		@Override
		public boolean canHandleList(final VimeoJsonParser.UserProfile list)
		{
			// A null list short-circuits to false without touching toggleFollow. Otherwise the
			// check itself can start a follow task or the login, as toggleFollow does with toggle
			// false.
			return list != null && toggleFollow(list.id, list.name, false);
		}

		@Override
		public boolean canHandleGroup(final VimeoJsonParser.GroupDetails group)
		{
			// Same shape as canHandleList: a null group gives false, and otherwise toggleSubscribe
			// with toggle false may start a task or the login before returning the login state.
			return group != null && toggleSubscribe(group.id, group.name, false);
		}

        @Override
        public void onVimeoListChanged(final VimeoJsonParser.UserProfile list)
        {
            if (list != null)
            {
                // toggle true makes toggleFollow send state 5 with the "stopped following"
                // message, whether or not the user is currently followed.
                toggleFollow(list.id, list.name, true);
            }
        }

        @Override
        public void onVimeoGroupChanged(final VimeoJsonParser.GroupDetails group)
        {
            if (group != null)
            {
                // toggle true makes toggleSubscribe send state 3 with the "unsubscribed" messages
                // regardless of the current subscription.
                toggleSubscribe(group.id, group.name, true);
            }
        }

		@Override
        public void onVimeoGroupSelected(final VimeoJsonParser.GroupDetails group)
        {
            if (group != null)
            {
                // The first byte is the same value canRestoreDisplays passes to clearFragmentBound
                // for the group fragment. The group id and name become the display's key and
                // title.
                showDisplay((byte) 4, (byte) 0, group.id, group.name, true, false, true, true);
            }
        }

        @Override
        public void onVimeoListSelected(final VimeoJsonParser.UserProfile list)
        {
			if (list != null)
			{
				// Uses the same first byte that canRestoreDisplays pairs with the user fragment,
				// keyed by the profile id and name.
				showDisplay((byte) 5, (byte)0, list.id, list.name, true, false, true, true);
			}
        }

		@Override
		public void onRefreshed()
		{
			// hideSearchKeyboard removes the stored login flags, the token and the stored
			// credential, then calls bindSearchListeners, so a refresh here ends the login
			// session.
			hideSearchKeyboard();
		}

		@Override
		public void onQueryChanged(final String name)
		{
			// Query text is treated as a category id by onMessage; text that matches no category
			// id does nothing.
			onMessage(name);
		}

		@Override
		public void onTitleChanged(final String name)
		{
			onMessage(name);
		}

		@Override
		public void onMessage(final String message)
		{
			// Null or empty text, a missing category list, or no matching id all leave the screen
			// unchanged. Example: message "music" with a category whose id is "music" and name
			// "Music" leads to showDisplay((byte)6, (byte)0, "music", "Music", ...).
			if (message != null && message.length() > 0)
			{
				final VimeoJsonParser.CategoryList topLevel = app.getCategoryList();
				if (topLevel != null)
				{
					VimeoJsonParser.Category correct = null;
					// The loop expects categories itself to be non-null, but it skips null entries
					// and entries whose id is null.
					for (final VimeoJsonParser.Category category : topLevel.categories)
					{
						if (category != null && category.id != null && category.id.equals(message))
						{
							correct = category;
							// Stopping at the first match means that, among duplicate ids, the
							// earliest category wins.
							break;
						}
					}

					if (correct != null)
					{
						showDisplay((byte)6, (byte)0, message, correct.name, true, false, true, true);
					}
				}
			}
		}

        @Override
        public void onClear()
        {
        }

        @Override
        public void onVimeoItemUpdated(final VimeoJsonParser.AlbumEntry album, final String name, final String about)
		{
			// renameAlbum changes the album's name and description in place before handing a task
			// to WorkingToaster.
			renameAlbum(album, name, about);
		}

		@Override
		public void onVimeoAlbumSelected(final VimeoJsonParser.AlbumEntry album)
		{
			// applyMediaItem builds a "removed from albums" message and hands the album to a
			// FollowChannelTask.
			applyMediaItem(album);
		}

		@Override
		public void onItemsAlternateAction(final FeedJson.MediaItem[] items, final FeedJson.MediaItem item,
										   final ViewBounds extras)
		{
			playItems(items, item, extras);
		}

		@Override
		public void onVimeoItemAction(final VimeoJsonParser.AlbumEntry album, final FeedJson.MediaItem selected)
		{
			// removeItemFromAlbum needs the album name and uri plus the item title and videoId, or
			// nothing happens.
			removeItemFromAlbum(album, selected);
		}

		@Override
		public void onItemShared(final FeedJson.MediaItem item)
		{
			// removeFromLikes hands the item's videoId to an UnfollowUserTask with a "removed from
			// liked videos" message.
			removeFromLikes(item);
		}

		@Override
		public void onItemReported(final FeedJson.MediaItem item)
		{
			// removeFromWatchLater hands the item's videoId to an UnfollowChannelTask with a
			// "removed from watch later" message.
			removeFromWatchLater(item);
		}

		@Override
		public void onLoadStarted()
		{
			// The boolean result of hasApp is not used here; only the call is made.
			hasApp();
		}

		@Override
		public void onItemMoved(final FeedJson.MediaItem from, final FeedJson.MediaItem to)
		{
			// do nothing here
		}

		@Override
        public void onItemSelected(final FeedJson.MediaItem selected)
        {
			// The first byte sent to toggleFavourite differs per callback: 3 here, 2 for removal,
			// and 0 or 1 via setItemState. The second byte is always 1.
			toggleFavourite(selected, (byte)3, (byte)1);
        }

        @Override
        public void onItemRemoved(final FeedJson.MediaItem selected)
        {
			toggleFavourite(selected, (byte)2, (byte)1);
        }

		@Override
		public void onItemAdded(final FeedJson.MediaItem selected)
		{
			// setItemState maps true to byte 0 and false to byte 1, so onItemAdded sends 0 and
			// onItemShown sends 1.
			setItemState(selected, true);
		}

		@Override
		public void onItemShown(final FeedJson.MediaItem selected)
		{
			setItemState(selected, false);
		}

        @Override
        public void onGroupSelected(final FeedJson.Section section)
        {
			// do nothing here
        }


		@Override
		public void onSectionSelected(final FeedJson.ViewState state)
		{
			// do nothing here
		}

		@Override
		public void onItemLiked(final FeedJson.MediaItem selected)
		{
			// do nothing here
		}

        @Override
        public void onItemHidden(final FeedJson.MediaItem selected)
        {
			if (selected != null)
			{
				// Opens the channel display for the item's channel, using the same first byte
				// canRestoreDisplays pairs with the channel fragment.
				showDisplay((byte)2, (byte)0, selected.channelId, selected.channelName, true, false, true, true);
			}
        }

        @Override
        public void onItemUpdated(final FeedJson.MediaItem selected, final String name, final String desc, final byte rating)
        {
		}

        @Override
        public void onItemAction(final FeedJson.MediaItem selected, final ViewBounds extras)
        {
			playItem(selected, extras);
        }

        @Override
        public void onItemAlternateAction(final FeedJson.MediaItem selected, final ViewBounds extras)
        {
			// selected must be non-null, since type is read without a check. Types 1 open the
			// channel display, 3 and 5 play the single item, 2 goes to the empty onItemFocused,
			// and any other type does nothing.
			if (selected.type == 1)
			{
				onItemHidden(selected);
			}
			else if (selected.type == 5)
			{
                playItem(selected, extras);
			}
			else if (selected.type == 2)
			{
				onItemFocused(selected);
			}
			else if (selected.type == 3)
			{
                playItem(selected, extras);
			}
        }

        @Override
        public void onItemsAction(final FeedJson.MediaItem[] items, final FeedJson.MediaItem selected, final ViewBounds extras)
        {
			// do nothing here
        }
    };

	@Override
    public void updateOrientation()
    {
        // Rotation reloads the category list, either from the app cache or over the network.
        clearSearchTerm();
    }

	private void setItemState(final FeedJson.MediaItem item, final boolean remove)
	{
		// remove true gives byte 0 and false gives byte 1; the second argument is fixed at 1.
		toggleFavourite(item, remove ? (byte)0 : (byte)1, (byte)1);
	}

	@Override
	public void onBackPressed()
	{
		// While an OAuth dialog is active, back only stops and clears it, and the activity stays
		// open.
		if (authUi != null)
		{
			submitSearch();
		}
		else
		{
			super.onBackPressed();
		}
	}

    private void clearSearchTerm()
    {
        // Cached categories are applied at once with networkCall false. Otherwise an AuthTask
        // fetches them and its callback applies them with networkCall true.
        final VimeoJsonParser.CategoryList categories = app.getCategoryList();
        if (categories != null)
        {
            applyCategories(categories, false);
        }
        else
        {
            // The Handler is created on the calling thread, so this path needs a thread with a
            // Looper, such as the main thread.
            final AuthTask tasker = new AuthTask(VimeoActivity.this,
                                                 new android.os.Handler(),
                                                 getSupportFragmentManager(),
                                                 new AuthTask.AuthCallback()
            {
                 @Override
                 public void onResult(final VimeoJsonParser.CategoryList categories)
                 {
                     applyCategories(categories, true);
                 }
             });
            // A fresh single-thread executor runs the fetch on each call that finds no cached
            // list.
            Executors.newSingleThreadExecutor().execute(tasker);
        }
    }

    private void applyCategories(final VimeoJsonParser.CategoryList categories, final boolean networkCall)
    {
        // Only a non-null network result is stored in the app; a cached list is not written back.
        // onConnectivityChanged runs in every case, even for a null result.
        if (categories != null && networkCall)
        {
            app.setCategoryList(categories);
        }

		onConnectivityChanged();
    }


    @Override
	public String registerReceivers()
	{
        final Resources res = getResources();
        // search_name is formatted with the service's display name as its argument.
        return res.getString(R.string.search_name, res.getString(R.string.home_item_vimeo));
    }

	@Override
    protected HQCPActivity.FragmentSlot getAddCommentHolder()
    {
        return null;
    }

    @Override
    public HQCPActivity.FragmentSlot getAccountHolder()
    {
        // updateInPlace is true only when a fragment with the tag already exists. Any exception
        // from the lookup or the cast is treated as not found, so a new fragment is created.
        boolean updateInPlace = false;
        try
        {
            accountFragment2 = (ProfileTabsFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_account");
            updateInPlace = accountFragment2 != null;
        }
        catch (final Exception e)
        {
            accountFragment2 = null;
        }

        if (accountFragment2 == null)
        {
            accountFragment2 = new ProfileTabsFragment();
        }

        // The second argument is the padding in pixels from showSearchKeyboard.
        accountFragment2.setListener(fragmentListener, showSearchKeyboard());
        return new HQCPActivity.FragmentSlot(accountFragment2, updateInPlace);
    }

	@Override
	protected void showUserPage(final byte action, final String link, final String title)
	{
		// The action, link and title arguments are not used. authUi is set before authorizing so
		// that back press and submitSearch can stop the dialog while it is shown.
		authUi = new OAuthDialogController(getSupportFragmentManager(), R.id.hqcp_oauth_container);
		final OAuthManager manager = new OAuthManager(VimeoJsonParser.createAuthorizationFlow(VimeoActivity.this), authUi);
		// The credential is requested for the fixed id "userID", the same key hideSearchKeyboard
		// deletes. Its result is delivered to authCallback through handler2.
		manager.authorizeExplicitly("userID", authCallback, handler2);
	}

    @Override
    protected void showCategoryPage(final byte action, final String name, final String title)
    {
        // Nothing happens when logged out. Actions 1, 2 and 3 match the bytes toggleCollection,
        // toggleSubscribe and toggleFollow pass to showUserPage, so this replays the action that
        // triggered the login with toggle false. Action 1 checks name and title here; the other
        // two rely on the toggles' own null check.
        if (app.isVimeoLoggedIn())
        {
            if (action == 1 && name != null && title != null)
            {
                toggleCollection(name, title, false);
            }
            else if (action == 2)
            {
                toggleSubscribe(name, title, false);
            }
            else if (action == 3)
            {
                toggleFollow(name, title, false);
            }
        }
    }

    /**
     * The result is the second argument to every fragment's setListener call in this class.
     */
    private int showSearchKeyboard()
    {
        // 64 dp in bottom media mode, otherwise 24 dp, converted to pixels. updateBottomPadding
        // uses the same 64 dp.
        return ScreenUtils.dpToPx(getResources(), isBottomMediaMode() ? 64 : 24);
    }

    private void hideSearchKeyboard()
	{
        // forget the stored login state and credentials
        final SettingsStore store = new SettingsStore(VimeoActivity.this);
        // Clearing these keys, the token and the stored credential logs the user out for both this
        // run and later launches.
        store.remove("vimeo_indicate_has_logged_in");
        store.remove("vimeo_known_user_name");
        app.setVimeoToken(null);

        // A failure to delete the stored credential is ignored, so bindSearchListeners still runs.
        try
        {
            VimeoJsonParser.createAuthorizationFlow(VimeoActivity.this).getCredentialDataStore().delete("userID");
        }
        catch (final Exception e)
        {
            // ignored
        }

		bindSearchListeners();
    }

	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread that builds
	 * the activity. The OAuth callback is run through it.
	 */
	private final Handler handler2 = new Handler();
	private final OAuthManager.OAuthCallback<Credential> authCallback = new OAuthManager.OAuthCallback<Credential>()
	{
		@Override
		public void run(final OAuthManager.OAuthFuture<Credential> future)
        {
			try
            {
				// getResult throws when authorization fails or is cancelled. Any exception sends
				// the flow to onRestoreQueueRequested, the same path as a null credential.
				final Credential credential = future.getResult();
				onCredentialReceived(credential);
			}
            catch (final Exception e)
            {
				onRestoreQueueRequested();
			}
		}
	};

	private void onCredentialReceived(final Credential credential)
	{
		// On success the persisted login flag, the app's login state and the token are set before
		// resetIfQueue runs, and the dialog is closed last.
		if (credential != null)
		{
            final SettingsStore store = new SettingsStore(this);
            store.putBoolean("vimeo_indicate_has_logged_in", true);

            app.onVimeoLoggedIn();
			app.setVimeoToken(credential.getAccessToken());

            resetIfQueue();
            submitSearch();
		}
        else
        {
            onRestoreQueueRequested();
        }
	}

	private void submitSearch()
	{
		// Does nothing when no dialog is active. Exceptions from stop are ignored so that authUi
		// is always cleared.
		if (authUi != null)
		{
			try
			{
				authUi.stop();
			}
			catch (final Exception ignore) {}
			authUi = null;
		}
	}

	private void onRestoreQueueRequested()
	{
		// Resets the search text to empty after a failed or cancelled login.
		onSearchTextChanged("");
	}

	@Override
    protected boolean isCastEnabled()
    {
        return true;
    }

	@Override
    public HQCPActivity.FragmentSlot getSectionHolder(final byte action, final String name, final String title)
    {
        return null;
    }

	@Override
	protected boolean enableTranslucentStatus()
	{
		return false;
	}

    @Override
    protected byte getCastMode()
    {
        return 4;
    }

    @Override
	public HQCPActivity.FragmentSlot getHomeHolder()
    {
        boolean updateInPlace = false;
        try
        {
            // Unlike the channel, group and other holders, the home fragment gets no section; only
            // its listener and padding are set.
            homeFragment = (VimeoBrowseFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_home");
            updateInPlace = homeFragment != null;
        }
        catch (final Exception e)
        {
            homeFragment = null;
        }

		if (homeFragment == null)
		{
			homeFragment = new VimeoBrowseFragment();
		}
		homeFragment.setListener(fragmentListener, showSearchKeyboard());
		return new HQCPActivity.FragmentSlot(homeFragment, updateInPlace);
	}

    @Override
    public HQCPActivity.FragmentSlot getChannelHolder(final byte action, final String name)
    {
		boolean update = false;
		try
        {
			// The cached field is checked before the tag lookup. A fragment kept from an earlier
			// call therefore counts as an update even if the fragment manager no longer holds it.
			update = channelFragment2 != null;
			if (!update)
			{
				channelFragment2 = (ChannelFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_channel");
				update = channelFragment2 != null;
			}
		}
        catch (final Exception e)
        {
			channelFragment2 = null;
		}

		if (channelFragment2 == null)
		{
			channelFragment2 = new ChannelFragment();
		}

		// An existing fragment is updated in place with updateSection, while a new one is set up
		// with setSection before it is shown.
		if (update)
		{
			channelFragment2.updateSection(action, name);
		}
		else
		{
			channelFragment2.setSection(action, name);
		}

		channelFragment2.setListener(fragmentListener, showSearchKeyboard());
		return new HQCPActivity.FragmentSlot(channelFragment2, update);
	}

	@Override
    public HQCPActivity.FragmentSlot getGroupHolder(final byte action, final String name)
    {
		boolean update = false;
		try
        {
			// Here the tag lookup always runs and replaces the cached field, unlike
			// getChannelHolder.
			groupFragment2 = (VimeoTabsFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_group");
			update = groupFragment2 != null;
		}
        catch (final Exception e)
        {
			groupFragment2 = null;
		}

		if (groupFragment2 == null)
		{
			groupFragment2 = new VimeoTabsFragment();
		}

		if (update)
		{
			groupFragment2.updateSection(action, name);
		}
		else
		{
			groupFragment2.setSection(action, name);
		}
		groupFragment2.setListener(fragmentListener, showSearchKeyboard());
		return new HQCPActivity.FragmentSlot(groupFragment2, update);
	}

	@Override
    public HQCPActivity.FragmentSlot getUserHolder(final byte action, final String name)
    {
		boolean update = false;
		try
        {
			userFragment2 = (UserPagerFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_user");
			update = userFragment2 != null;
		}
        catch (final Exception e)
        {
			userFragment2 = null;
		}

		if (userFragment2 == null)
		{
			userFragment2 = new UserPagerFragment();
		}
		if (update)
		{
			userFragment2.updateSection(action, name);
		}
		else
		{
			userFragment2.setSection(action, name);
		}
		userFragment2.setListener(fragmentListener, showSearchKeyboard());
		return new HQCPActivity.FragmentSlot(userFragment2, update);
	}

	@Override
    public HQCPActivity.FragmentSlot getCategoryHolder(final byte action, final String path)
    {
		boolean update = false;
		try
        {
			categoryFragment2 = (CategoryPagerFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_category");
			update = categoryFragment2 != null;
		}
        catch (final Exception e)
        {
			categoryFragment2 = null;
		}
		if (categoryFragment2 == null)
		{
			categoryFragment2 = new CategoryPagerFragment();
		}

		// The listener is attached before the section is set, the reverse of the channel, group
		// and user holders.
		categoryFragment2.setListener(fragmentListener, showSearchKeyboard());

		if (update)
		{
			categoryFragment2.updateSection(action, path);
		}
		else
		{
			categoryFragment2.setSection(action, path);
		}
		return new HQCPActivity.FragmentSlot(categoryFragment2, update);
	}

	@Override
    protected HQCPActivity.FragmentSlot setWindowTitle(final String title)
    {
		boolean update = false;
		try
        {
			// An existing search fragment runs search(title) at once, while a new one only
			// receives the query through setQuery.
			searchFragment2 = (SearchFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_search");
			update = searchFragment2 != null;
		}
        catch (final Exception e)
        {
			searchFragment2 = null;
		}

		if (searchFragment2 == null)
		{
			searchFragment2 = new SearchFragment();
		}
		searchFragment2.setListener(fragmentListener, showSearchKeyboard());

		if (update)
		{
			searchFragment2.search(title);
		}
		else
		{
			searchFragment2.setQuery(title);
		}
		return new HQCPActivity.FragmentSlot(searchFragment2, update);
	}

	@Override
	protected String getWindowTitle()
	{
		return getResources().getString(R.string.home_item_vimeo);
    }

	@Override
	public String getSubtitle()
	{
		return getResources().getString(R.string.home_item_vimeo);
	}

    @Override
    protected HQCPActivity.PlaylistSlot initAds()
    {
        boolean update = false;
        try
        {
            // The playlist fragment receives no listener or padding; only the found-or-new flag is
            // passed on.
            addToPlaylistFragment2 = (VimeoAlbumSource) getSupportFragmentManager().findFragmentByTag(
                    "vimeo_hqcp_add_to_playlist");
            update = addToPlaylistFragment2 != null;
        }
        catch (final Exception e)
        {
            addToPlaylistFragment2 = null;
        }

        if (addToPlaylistFragment2 == null)
        {
            addToPlaylistFragment2 = new VimeoAlbumSource();
        }
        return new HQCPActivity.PlaylistSlot(addToPlaylistFragment2, update);
    }

    @Override
    public boolean showAdView()
    {
        // The ad view is shown only while logged in.
        return app.isVimeoLoggedIn();
    }

    @Override
    public boolean canRestoreDisplays(final boolean home,
                                      final boolean channel,
                                      final boolean account,
                                      final boolean user,
                                      final boolean group,
                                      final boolean category,
                                      final boolean search,
                                      final boolean playlist)
    {
        // For each requested display the fragment is found again by tag and given the listener. If
        // it is missing, clearFragmentBound gets that display's byte. The result is true only when
        // an exception occurs, and any flags not yet handled at that point are skipped.
        boolean result = false;
        try
        {
            if (home)
            {
                homeFragment = (VimeoBrowseFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_home");
                if (homeFragment != null)
                {
                    homeFragment.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 0);
                }
            }

            if (channel)
            {
                channelFragment2 = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_channel");

                if (channelFragment2 != null)
                {
                    channelFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 2);
                }
            }

            if (group)
            {
                groupFragment2 = (VimeoTabsFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_group");
                if (groupFragment2 != null)
                {
                    groupFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 4);
                }
            }

            if (category)
            {
                categoryFragment2 = (CategoryPagerFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_category");
                if (categoryFragment2 != null)
                {
                    categoryFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 6);
                }
            }

            if (user)
            {
                userFragment2 = (UserPagerFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_user");
                if (userFragment2 != null)
                {
                    userFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 5);
                }
            }

            if (account)
            {
                accountFragment2 = (ProfileTabsFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_account");
                if (accountFragment2 != null)
                {
                    accountFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 3);
                }
            }

            if (search)
            {
                searchFragment2 = (SearchFragment)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_search");
                if (searchFragment2 != null)
                {
                    searchFragment2.setListener(fragmentListener, showSearchKeyboard());
                }
                else
                {
                    clearFragmentBound((byte) 8);
                }
            }

            if (playlist)
            {
                // The playlist fragment is only checked for presence; no listener is attached.
                addToPlaylistFragment2 = (VimeoAlbumSource)getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_add_to_playlist");
                if (addToPlaylistFragment2 == null)
                {
                    clearFragmentBound((byte) 9);
                }
            }
        }
        catch (final Exception e)
        {
            result = true;
        }
        return result;

    }

	@Override
	protected String getMediaId(final FeedJson.MediaItem mediaItem)
	{
        // The video's uri; a null item gives null.
        return mediaItem !=  null ?
               mediaItem.videoId :
               null;
	}

    private void playItem(final FeedJson.MediaItem selected, final ViewBounds extras)
    {
        // The cast picks the array overload; a bare null would match both this launchPlayer and
        // the overload that takes an activity class.
        launchPlayer((FeedJson.MediaItem[]) null, selected, extras);
    }

    private void playItems(final FeedJson.MediaItem[] items, final FeedJson.MediaItem selected, final ViewBounds extras)
    {
        launchPlayer(items, selected, extras);
    }

    private void launchPlayer(final FeedJson.MediaItem[] items, final FeedJson.MediaItem selected, final ViewBounds extras)
    {
        if (selected != null)
        {
            // Resets the app's source byte to 0 before the play list and index are stored.
            app.setVimeoSource((byte)0);

            FeedJson.MediaItem[] selectableItems = items;
            int playIndex = 0;
            // Without a list, the selection plays alone at index 0. With a list, the first element
            // with an equal videoId sets the index; no match or a null videoId leaves it at 0.
            // Example: items [a, b, c] with selected matching b gives index 1. List elements must
            // be non-null.
            if (selectableItems == null)
            {
                selectableItems = new FeedJson.MediaItem[] { selected };
            }
            else if (selected.videoId != null)
            {
                // start playback at the selected item's position in the list
                for (int i = 0, size = selectableItems.length; i < size; i++)
                {
                    if (selected.videoId.equals(selectableItems[i].videoId))
                    {
                        playIndex = i;
                        break;
                    }
                }
            }

            app.setActiveVimeoItems(selectableItems);
            app.setVimeoIndex(playIndex);
            // Clears the stored duration so the new playback does not start with the previous
            // item's value.
            com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(0);

            // Calls the overload that takes the player activity class.
            launchPlayer(VimeoPlayerActivity.class, selected, extras);
        }
    }

	@Override
	protected void unregisterReceivers()
	{
		// Runs only when there is current media with a path. The message names the media and the
		// watch later list and goes to WorkingToaster with a ReportVideoTask.
		final MediaItem details = app.getCurrentMedia();
		if (details != null && details.path != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_added_to_name, details.displayName,
												res.getString(R.string.watch_later));
			final String fail = res.getString(R.string.generic_processing_error);
			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.ReportVideoTask(app, this, details.path, msg, fail));
		}
	}

	@Override
	protected String applyElevation()
	{
		return "vimeo";
	}

	@Override
	protected void notifyItemAction(final String message,
                                    final byte itemAction,
                                    final String itemID)
	{
		final MediaItem details = app.getCurrentMedia();
		if (message != null && details != null && details.path != null)
		{
			// A missing display name becomes an empty string in the message, whereas
			// notifyItemChanged requires a non-null display name.
			final String detailsMessage = details.displayName != null ? details.displayName : "";
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_added_to_name, detailsMessage, message);
			final String fail = res.getString(R.string.failed_to_modify_playlists);
			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.LoadDetailsTask(app, this, message, itemAction, itemID,
																	details.path, msg, fail));
		}
	}

	@Override
	protected void notifyItemChanged(final String message, final String messageOther)
	{
		final MediaItem details = app.getCurrentMedia();
		if (message != null && messageOther != null && details != null &&
			details.path != null && details.displayName != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_added_to_name, details.displayName, messageOther);
			final String fail = res.getString(R.string.failed_to_modify_playlists);
			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.HideVideoTask(app, this, message, details.path, msg, fail));
		}
	}

	private boolean toggleFollow(final String name, final String title, final boolean toggle)
	{
		// A null name or title skips everything, but the method still returns the login state.
		if (name != null && title != null)
		{
			if (app.isVimeoLoggedIn())
			{
				final boolean has = app.isFollowingVimeoUser(name);
				// State 4 is chosen only when not following and toggle is false; otherwise 5.
				// Examples: has=false, toggle=false gives 4 with "following"; has=true or
				// toggle=true gives 5 with "stopped following".
				final byte state = !has && !toggle ? (byte)4 : (byte)5;

				final String msg;
				final String fail;
				final Resources res = getResources();
				if (has || toggle)
				{
					msg = res.getString(R.string.stopped_following);
					fail = res.getString(R.string.generic_processing_error);
				}
				else
				{
					msg = res.getString(R.string.following);
					fail = res.getString(R.string.generic_processing_error);
				}
				WorkingToaster.makeToast(this, msg,
										 new VimeoTasks.SetVideoFlagTask(app, this, state, name, msg, fail));
			}
			else if (!app.isVimeoLoginStarted())
			{
				app.setVimeoLoginStarted();
				showUserPage((byte)3, name, title);
			}
		}
		// The login state is read after any task or login start, so a call that only began the
		// login returns whatever isVimeoLoggedIn reports at that moment.
		return app.isVimeoLoggedIn();
	}

	private boolean toggleSubscribe(final String name, final String title, final boolean toggle)
	{
		if (name != null && title != null)
		{
			if (app.isVimeoLoggedIn())
			{
				final boolean has = app.isSubscribedToVimeoGroup(name);
				// Same choice as toggleFollow with bytes 2 and 3: 2 subscribes only when not
				// subscribed and toggle is false. Unlike the follow messages, these include the
				// group title.
				final byte state = !has && !toggle ? (byte)2 : (byte)3;

				final String msg;
				final String fail;
				final Resources res = getResources();
				if (has || toggle)
				{
					msg = res.getString(R.string.unsubscribed_from_resource, title);
					fail = res.getString(R.string.failed_to_unsubscribe_from_resource, title);
				}
				else
				{
					msg = res.getString(R.string.subscribed_to_resource, title);
					fail = res.getString(R.string.failed_to_subscribe_to_resource, title);
				}
				WorkingToaster.makeToast(this, msg,
										 new VimeoTasks.SetVideoFlagTask(app, this, state, name, msg, fail));
			}
			else if (!app.isVimeoLoginStarted())
			{
				app.setVimeoLoginStarted();
				showUserPage((byte)2, name, title);
			}
		}
		return app.isVimeoLoggedIn();
	}

	private boolean toggleCollection(final String name, final String title, final boolean toggle)
    {
        if (name != null && title != null)
        {
            if (app.isVimeoLoggedIn())
            {
                final boolean has = app.isSubscribedToVimeoChannel(name);
                // Bytes 0 and 1 play the same roles for channels: 0 subscribes only when not
                // subscribed and toggle is false, and any other case sends 1.
                final byte state = !has && !toggle ? (byte)0 : (byte)1;

                final String msg;
                final String fail;
                final Resources res = getResources();
                if (has || toggle)
                {
                    msg = res.getString(R.string.unsubscribed_from_resource, title);
                    fail = res.getString(R.string.failed_to_unsubscribe_from_resource, title);
                }
                else
                {
                    msg = res.getString(R.string.subscribed_to_resource, title);
                    fail = res.getString(R.string.failed_to_subscribe_to_resource, title);
                }
                WorkingToaster.makeToast(this, msg,
                                         new VimeoTasks.SetVideoFlagTask(app, this, state, name, msg, fail));
            }
            else if (!app.isVimeoLoginStarted())
            {
                app.setVimeoLoginStarted();
                showUserPage((byte)1, name, title);
            }
        }
        return app.isVimeoLoggedIn();
    }

	private void renameAlbum(final VimeoJsonParser.AlbumEntry album, final String title, final String description)
	{
		if (album != null && title != null)
		{
			// The album is changed in place before the task runs. A null or empty description
			// keeps the album's current description.
			album.name = title;
			if (description != null && description.length() > 0)
			{
				album.description = description;
			}

			final Resources res = getResources();
			final String msg = res.getString(R.string.name_updated, title);
			final String fail = res.getString(R.string.generic_processing_error);

			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.LikeVideoTask(app, this, album, msg, fail));
		}
	}

	private void applyMediaItem(final VimeoJsonParser.AlbumEntry album)
	{
		// Both the album name and uri must be non-null; otherwise no message or task is created.
		if (album != null && album.name != null && album.uri != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_removed_from_name, album.name,
        	    					 		 res.getString(R.string.audio_sort_albums));
			final String fail = res.getString(R.string.generic_processing_error);

			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.FollowChannelTask(app, this, album, msg, fail));
		}
	}

	private void removeItemFromAlbum(final VimeoJsonParser.AlbumEntry album, final FeedJson.MediaItem item)
	{
		if (album != null && item != null && album.name != null && album.uri != null && item.title != null && item.videoId != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_removed_from_name, item.title,  album.name);
			final String fail = res.getString(R.string.generic_processing_error);

			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.BlockUserTask(app, this, album, item, msg, fail));
		}
	}

	private void removeFromLikes(final FeedJson.MediaItem item)
	{
		// Requires a title for the message and a videoId for the task.
		if (item != null && item.videoId != null && item.title != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_removed_from_name, item.title,
											 res.getString(R.string.liked_videos));
			final String fail = res.getString(R.string.generic_processing_error);
			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.UnfollowUserTask(app, this, item.videoId, msg, fail));
		}
	}

	private void removeFromWatchLater(final FeedJson.MediaItem item)
	{
		if (item != null && item.title != null && item.videoId != null)
		{
			final Resources res = getResources();
			final String msg = res.getString(R.string.resource_removed_from_name, item.title,
											 res.getString(R.string.watch_later));
			final String fail = res.getString(R.string.generic_processing_error);
			WorkingToaster.makeToast(this, msg,
									 new VimeoTasks.UnfollowChannelTask(app, this, item.videoId, msg, fail));
		}
	}

	@Override
	public void updateBottomPadding(final boolean hasChromecast, final boolean hasBanner)
	{
		// Outside bottom media mode the padding is 0, whereas showSearchKeyboard falls back to 24
		// dp. Example: in bottom media mode both use 64 dp converted to pixels.
		final int paddingBottom = !isBottomMediaMode() ? 0 : ScreenUtils.dpToPx(getResources(), 64);

		// Each cached, non-null fragment receives the same pixel value through the setter it is
		// called with here; fragments not yet created are skipped.
		if (homeFragment != null)
		{
			homeFragment.setCurrentPage(paddingBottom);
		}

		if (channelFragment2 != null)
		{
			channelFragment2.setBottomPadding(paddingBottom);
		}

		if (groupFragment2 != null)
		{
			groupFragment2.setAccentColor(paddingBottom);
		}

		if (categoryFragment2 != null)
		{
			categoryFragment2.setBottomPadding(paddingBottom);
		}

		if (userFragment2 != null)
		{
			userFragment2.setBottomPadding(paddingBottom);
		}

		if (accountFragment2 != null)
		{
			accountFragment2.setHeaderColor(paddingBottom);
		}

		if (searchFragment2 != null)
		{
			searchFragment2.setBottomPadding(paddingBottom);
		}
	}
}
