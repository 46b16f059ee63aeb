/*
 * Runs the tabbed home screen: a ViewPager fed by HomePagerAdapter, whose pages come from the
 * Section array that setRestoreQueueVisible builds in the order home, optional queue, optional
 * playlists, optional favourites, then search last. Each page's view state is written to the
 * saved-instance Bundle as JSON in onSaveInstanceState, parsed back in onCreate, and given back to
 * the adapter in registerListeners. registerListeners runs from onResume only when storage
 * permission is present. Fragments report user actions through homeListener, which dispatches to
 * launcher methods that start browser or player activities, or to playback commands chosen by
 * PlaybackState2's state byte. Between registerListeners and onPause the activity is also a
 * DeviceManager listener, forwarding discovered and removed devices to the adapter as FileItems.
 */
package com.brivevio.caster.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.AppSectionsState;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.cloud.CloudBrowserActivity;
import com.brivevio.caster.files.FileBrowserActivity;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.gallery.GalleryBrowserActivity;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.home.adapters.HomePagerAdapter;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.home.cards.NowPlayingCardHolder;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.localnetwork.NetworkBrowserActivity;
import com.brivevio.caster.localnetwork.discovery.DeviceManager;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.music.MusicBrowserActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.navdrawer.NavDrawerHelper;
import com.brivevio.caster.playback.AudioCommands;
import com.brivevio.caster.playback.Navigator;
import com.brivevio.caster.playback.PlaybackRouter;
import com.brivevio.caster.playback.VideoCommands;
import com.brivevio.caster.playback.VimeoControl;
import com.brivevio.caster.playback.YoutubeControl;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.settings.SettingsActivity;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.tabs.TabIconHelper;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.util.LockableViewPager;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.MediaPicker;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoBrowserActivity;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.vimeo.VimeoActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.YouTubeActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.json.JSONObject;

/**
 * Receives device discovery callbacks because registerListeners adds it to DeviceManager; onPause
 * removes it again, so callbacks arrive only while the activity is resumed with storage
 * permission.
 */
public class HomeActivity extends BaseActivity implements DeviceManager.DeviceListener
{
    /**
     * Holds a section type, not a pager position: 0 home, 1 playlists, 2 queue, 3 favourites, 4
     * search, matching the Section types built in setRestoreQueueVisible. indexOfPage turns it
     * into a position.
     */
    private byte currentPage = 0;
    /**
     * Last search term passed to onSearchSubmitted; saved and restored across recreation. When it
     * is null or empty, selecting the search page pops up the keyboard.
     */
    private String searchTerm4;
    /**
     * permissionsGranted is set only in onCreate when storage permission already exists; while it
     * stays false, onDataReady builds the sections and the pager itself.
     */
    private boolean searchShowOnline, favouritesSubStateOpen, permissionsGranted = false;
    /**
     * A non-zero topColor is painted on the top container whenever updateBottomFragment runs; 0
     * means the layout's own background is kept. statusColor is only saved and restored here.
     */
    private int topColor, statusColor;
    /**
     * One view state per page type, filled from the Bundle in onCreate, refreshed from the adapter
     * in onSaveInstanceState, and handed back to the adapter in registerListeners. A null record
     * means that page's restore is skipped.
     */
    private BaseHomeFragment.ViewState featuresRecord, favouritesRecord, playlistsRecord, queueRecord, searchRecord;
    private HomePagerAdapter pagerAdapter;
    /**
     * Ordered like the pager: sections[i] describes pager position i, and the search section is
     * always the last entry.
     */
    private Section[] sections;
    /**
     * Set by a fragment through homeListener.onSectionSelected; it gets progress or data-change
     * nudges when playback changes.
     */
    private NowPlayingCardHolder.NowPlayingListener callback;
    /**
     * Only ever set to true, in registerListeners, so onDataReady triggers registerListeners at
     * most once; later registrations come from onResume.
     */
    private boolean networkListening = false;
    /**
     * Despite its name, holds the cast state captured in onPause, or -1 when there was no cast
     * context. registerListeners compares it with the current cast state to decide whether the
     * first page needs a refresh.
     */
    private int lastPageIndex = -1;
    /**
     * Created and loaded in showSearchKeyboard; shown by hideSearchKeyboard once the ad listener
     * reports it loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * Looked up lazily on the first scroll callback and cached, so each findViewById runs once per
     * activity instance.
     */
    private RelativeLayout topContainer, searchContainer, topButtons;
    private IconView appIcon;
    private TextView headText;

    @Override
    public void onActivityResult1(int requestCode, Intent intent)
    {
        switch (requestCode)
        {
            case 1001:
            case 1006:
            case 1017:
            case 1025:
            case 1034:
            case 1044:
            case 1055:
                registerReceivers();
                break;
            case 1002:
            case 1007:
            case 1029:
            case 1038:
                showMediaPicker();
                break;
            case 1045:
                reloadFeatures();
                break;
            case 1051:
                // The adapter does not exist until the pager is built, which waits for storage
                // permission.
                if (pagerAdapter == null) return;
                pagerAdapter.refreshFirstFragment();
                break;
        }
    }

    private void registerReceivers()
    {
        // A refresh is skipped while the first page is still loading; the now-playing callback
        // gets a progress update instead. Only when there is no callback is a loading page
        // refreshed anyway. With no adapter, the callback alone is updated if present, and with
        // neither nothing happens.
        if (pagerAdapter != null && !pagerAdapter.isFirstFragmentLoading()) pagerAdapter.refreshFirstFragment();
            // notify media picker so the UI is updated to show any new video currently playing.
        else if (callback != null) callback.onProgressUpdate();
        else if (pagerAdapter != null) pagerAdapter.refreshFirstFragment();
    }

    private void reloadFeatures()
    {
        // Reload rather than refresh; the same adapter call is used when playback state is 0 and
        // when mode 0 is selected.
        if (pagerAdapter != null) pagerAdapter.reloadFirstFragment();
    }

    private void showMediaPicker()
    {
        // Does nothing until a fragment has supplied a now-playing callback through
        // onSectionSelected.
        if (callback != null) callback.onDataChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content is added, so this precedes
        // setContentView; the layout is also in place before the base class's onCreate runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        super.onCreate(savedInstanceState);

        // Each missing key falls back to a default: page type 0 (home), no search term, false
        // flags and colour 0.
        if (savedInstanceState != null)
        {
            currentPage = savedInstanceState.containsKey("current_page") ?
                savedInstanceState.getByte("current_page") : 0;
            searchTerm4 = savedInstanceState.containsKey("current_search_term") ?
                savedInstanceState.getString("current_search_term") : null;
            searchShowOnline = savedInstanceState.containsKey("current_search_show_online") &&
                savedInstanceState.getBoolean("current_search_show_online");
            topColor = savedInstanceState.containsKey("current_top_color") ?
                savedInstanceState.getInt("current_top_color") : 0;
            statusColor = savedInstanceState.containsKey("current_status_color") ?
                savedInstanceState.getInt("current_status_color") : 0;
            favouritesSubStateOpen = savedInstanceState.containsKey("favourites_sub_state_is_open") &&
                savedInstanceState.getBoolean("favourites_sub_state_is_open");

            // A record is parsed only when its key exists and holds a non-null string; otherwise
            // the field stays null and registerListeners skips restoring that page.
            if (savedInstanceState.containsKey("features_record"))
            {
                String jsonStr = savedInstanceState.getString("features_record");

                if (jsonStr != null)
                {
                    featuresRecord = BaseHomeFragment.fromJson(jsonStr);
                }
            }

            if (savedInstanceState.containsKey("favourites_record"))
            {
                String jsonStr = savedInstanceState.getString("favourites_record");

                if (jsonStr != null)
                {
                    favouritesRecord = BaseHomeFragment.fromJson(jsonStr);
                }
            }

            if (savedInstanceState.containsKey("playlists_record"))
            {
                String jsonStr = savedInstanceState.getString("playlists_record");

                if (jsonStr != null)
                {
                    playlistsRecord = BaseHomeFragment.fromJson(jsonStr);
                }
            }

            if (savedInstanceState.containsKey("queue_record"))
            {
                String jsonStr = savedInstanceState.getString("queue_record");

                if (jsonStr != null)
                {
                    queueRecord = BaseHomeFragment.fromJson(jsonStr);
                }
            }

            if (savedInstanceState.containsKey("search_record"))
            {
                String jsonStr = savedInstanceState.getString("search_record");

                if (jsonStr != null)
                {
                    searchRecord = BaseHomeFragment.fromJson(jsonStr);
                }
            }
        }

        // Builds the Section array even without permission, so indexOfPage and getWindowTitle have
        // sections to work with.
        setRestoreQueueVisible(true);

        // With permission already present the pager and search box are set up now; without it,
        // onDataReady does the same once permission arrives.
        if (GeneralUtils.hasStoragePermission(this))
        {
            permissionsGranted = true;
            initAds();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Nothing is saved when the pager view is missing, so onCreate then falls back to its
        // defaults.
        final LockableViewPager pager = (LockableViewPager) findViewById(R.id.home_view_pager);

        if (pager != null)
        {
            int position = pager.getCurrentItem();

            // The page type is read from the pager's live position rather than from currentPage.
            // An out-of-range position writes no "current_page", which onCreate turns back into 0.
            if (position >= 0 && position < sections.length)
            {
                currentPage = sections[position].type;
                bundle.putByte("current_page", currentPage);
            }

            bundle.putString("current_search_term", searchTerm4);
            bundle.putInt("current_top_color", topColor);
            bundle.putInt("current_status_color", statusColor);
            bundle.putBoolean("favourites_sub_state_is_open", favouritesSubStateOpen);

            if (pagerAdapter != null)
            {
                // The flag saved is whether the last (search) fragment is ready, taken at save
                // time.
                searchShowOnline = pagerAdapter.isLastFragmentReady();
                bundle.putBoolean("current_search_show_online", searchShowOnline);
                // For a type that has no section, indexOfPage gives -1 and that index is what the
                // adapter receives.
                featuresRecord = pagerAdapter.getFragmentState(indexOfPage((byte) 0));
                favouritesRecord = pagerAdapter.getFragmentState(indexOfPage((byte) 3));
                playlistsRecord = pagerAdapter.getFragmentState(indexOfPage((byte) 1));
                queueRecord = pagerAdapter.getFragmentState(indexOfPage((byte) 2));
                searchRecord = pagerAdapter.getFragmentState(indexOfPage((byte) 4));

                // Each record is written only when both the state and its JSON form are non-null,
                // mirroring the null checks in onCreate.
                if (featuresRecord != null)
                {
                    JSONObject json = BaseHomeFragment.toJson(featuresRecord);

                    if (json != null)
                    {
                        bundle.putString("features_record", json.toString());
                    }
                }

                if (favouritesRecord != null)
                {
                    JSONObject json = BaseHomeFragment.toJson(favouritesRecord);

                    if (json != null)
                    {
                        bundle.putString("favourites_record", json.toString());
                    }
                }

                if (playlistsRecord != null)
                {
                    JSONObject json = BaseHomeFragment.toJson(playlistsRecord);

                    if (json != null)
                    {
                        bundle.putString("playlists_record", json.toString());
                    }
                }

                if (queueRecord != null)
                {
                    JSONObject json = BaseHomeFragment.toJson(queueRecord);

                    if (json != null)
                    {
                        bundle.putString("queue_record", json.toString());
                    }
                }

                if (searchRecord != null)
                {
                    JSONObject json = BaseHomeFragment.toJson(searchRecord);

                    if (json != null)
                    {
                        bundle.putString("search_record", json.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Captures the cast state at pause so registerListeners can spot a change that happened
        // while the activity was away.
        lastPageIndex = castContext != null ? castContext.getCastState() : -1;
        if (pagerAdapter != null) pagerAdapter.pauseFragments();
        AudioCommands.stop(app);
        // Paired with the addListener call in registerListeners, so device callbacks stop while
        // paused.
        DeviceManager.getInstance().removeListener(this, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without storage permission nothing is re-registered, the fragments stay paused, and the
        // audio listener is not set.
        if (GeneralUtils.hasStoragePermission(this)) registerListeners();
    }

    @Override
    protected void onReturnToHome()
    {
        // Hides the pager area and the top buttons, then shows the missing-permission notice with
        // its grant button.
        stepVolume(false);
        resetBottomMode(true);
    }

    @Override
    protected void onDataReady()
    {
        // The reverse of onReturnToHome: content visible, notice hidden.
        stepVolume(true);
        resetBottomMode(false);

        // When permission was missing at onCreate, the sections are rebuilt now (queue, playlists
        // and favourites need storage) and the pager is created.
        if (!permissionsGranted)
        {
            setRestoreQueueVisible(true);
            initAds();
        }

        if (!networkListening) registerListeners();
    }

    @Override
    protected void onNetworkChanged()
    {
        // Refreshes only the first page; the other pages keep their content.
        if (pagerAdapter == null) return;
        pagerAdapter.refreshFirstFragment();
    }

    private void stepVolume(boolean enableStep)
    {
        // true shows both the pager coordinator and the top button bar, false hides both; a view
        // missing from the layout is skipped.
        RelativeLayout buttonBar = (RelativeLayout) findViewById(R.id.activity_top_buttons);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.home_coordinator_layout);

        if (coordinatorLayout != null)
            coordinatorLayout.setVisibility(enableStep ? View.VISIBLE : View.GONE);

        if (buttonBar != null)
            buttonBar.setVisibility(enableStep ? View.VISIBLE : View.GONE);
    }

    private void resetBottomMode(boolean enableMissingPerm)
    {
        // The grant button's listener is attached only when the notice is shown; each call
        // replaces the previous listener.
        RelativeLayout noPermsView = (RelativeLayout) findViewById(R.id.home_no_permissions_notice);

        if (noPermsView != null)
        {
            noPermsView.setVisibility(enableMissingPerm ? View.VISIBLE : View.GONE);

            if (enableMissingPerm)
            {
                RobotoText txt = (RobotoText) findViewById(R.id.home_no_permissions_grant_button);

                if (txt != null)
                {
                    txt.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            HomeActivity.this.requestStoragePermission();
                        }
                    });
                }
            }
        }
    }

    private void registerListeners()
    {
        // Order matters: the pager must exist or be rebuilt before saved states are restored into
        // it, and states are restored before resumeFragments. Each consume call runs on every
        // pass, whatever the outcome.
        DeviceManager.getInstance().addListener(this);
        networkListening = true;
        configureSystemBars();
        attachListener();

        // Counts without reassigning sections, so the current pager keeps its array unless a
        // rebuild is needed. Example: earlier tabs home, playlists, search (3); once all playlists
        // are deleted the count is 2, differs from the stored 3, and the tabs are rebuilt.
        int sectionCount = setRestoreQueueVisible(false); // returns the number of sections and sets members if set to true.
        int prevSectionCount = app.getSectionCount();
        boolean favouritesChanged = app.consumeRecheckFlag();
        boolean queueChanged = app.consumeQueueChanged();
        boolean playlistsChanged = app.consumeRefreshFlag();
        boolean urlsChanged = com.brivevio.caster.notification.PlaybackState2.getInstance().consumeUrlChanged();

        // showAdView replaces sections and the adapter; app.setSectionCount inside
        // updateBottomFragment then stores the new count for the next comparison.
        if (favouritesChanged || queueChanged || playlistsChanged || sectionCount != prevSectionCount)
            showAdView(); // rebuild the tabs when the sections have changed.

        applyCastIcon((CastButton) findViewById(R.id.activity_media_route_button));

        if (pagerAdapter != null)
        {
            // Each page gets its own change flag as the restore's third argument; the search page
            // always gets false.
            if (featuresRecord != null)
            {
                int index = indexOfPage((byte) 0);
                pagerAdapter.restoreState(index, featuresRecord, urlsChanged);
            }

            if (favouritesRecord != null)
            {
                int index = indexOfPage((byte) 3);
                pagerAdapter.restoreState(index, favouritesRecord, favouritesChanged);
            }

            if (playlistsRecord != null)
            {
                int index = indexOfPage((byte) 1);
                pagerAdapter.restoreState(index, playlistsRecord, playlistsChanged);
            }

            if (queueRecord != null)
            {
                int index = indexOfPage((byte) 2);
                pagerAdapter.restoreState(index, queueRecord, queueChanged);
            }

            if (searchRecord != null)
            {
                int index = indexOfPage((byte) 4);
                pagerAdapter.restoreState(index, searchRecord, false);
            }

            pagerAdapter.resumeFragments();

            // When PlaybackState2 reports state 0, the first page is reloaded on every resume.
            if (PlaybackState2.getInstance().getState() == 0) pagerAdapter.reloadFirstFragment();
        }

        // Unlicensed users get an interstitial ad load attempt here; it is shown from adListener
        // once loaded.
        if (!app.isLicensed()) showSearchKeyboard();
        // Keeps the soft keyboard closed when the screen comes back; the search page opens it
        // explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        AudioCommands.setListener(app, audioListener);
        // Stores the status bar height in app, read from resources on each resume.
        if (app != null) app.setStatusBarHeight(ScreenUtils.getStatusBarHeight(getResources()));

        // A -1 capture (no cast context at pause) skips the check. When the cast state differs,
        // the first page is refreshed once and the new state stored, so a later resume without a
        // change does not refresh again.
        if (pagerAdapter != null && lastPageIndex != -1 && castContext != null && castContext.getCastState() != lastPageIndex)
        {
            lastPageIndex = castContext.getCastState();
            pagerAdapter.refreshFirstFragment();
        }
    }

    private int indexOfPage(byte type)
    {
        // Linear search by type. Example: sections [home 0, queue 2, search 4] give type 4 → 2 and
        // type 1 → -1. Also -1 when sections is null.
        if (sections != null)
        {
            for (int i = 0, total = sections.length; i < total; i++)
                if (sections[i].type == type) return i;
        }

        return -1;
    }

    private void attachListener()
    {
        // Re-attaches homeListener to an adapter that already exists; a new adapter gets it
        // through its constructor.
        if (pagerAdapter != null) pagerAdapter.setCallback(homeListener);
    }

    private void initAds()
    {
        // With reset false, an existing adapter is kept and only the tabs and icons are set up
        // again; a null adapter is created. The search box is then wired.
        updateBottomFragment(false);
        onConnectivityChanged();
    }

    @Override
    public void onBackPressed()
    {
        boolean retVal;

        // An open overlay absorbs the press first. Otherwise the adapter decides whether the
        // current page consumes it; only when neither does the default back handling run.
        if (hasOpenOverlay())
        {
            closeOverlay();
            retVal = true;
        }
        else retVal = (pagerAdapter != null && pagerAdapter.isFragmentReady(indexOfPage(currentPage)));

        if (!retVal) super.onBackPressed();
    }

    @Override
    protected void onCastModeChanged(int state, int previousState)
    {
        // Repeated reports of the same state are ignored, so the icon and first page update only
        // on real transitions.
        if (state == previousState) return;
        CastButton button = (CastButton) findViewById(R.id.activity_media_route_button);
        if (button != null) applyCastIconForState(state, button);
        if (pagerAdapter != null) pagerAdapter.onFirstFragmentUpdate(state, previousState);
    }

    private int setRestoreQueueVisible(boolean assignSections)
    {
        Resources res = getResources();

        // Only whether the returned array is non-empty is used here.
        PlaylistStore.Playlist[] playlists = PlaylistStore.loadPlaylists(
            this,
            (byte) 20,
            true);
        // Each flag adds one tab. With playlists: 1 + 2 = 3 (home, playlists, search), then +1 for
        // queue and +1 for favourites, for at most 5. Without any of them the count is 2: home and
        // search.
        final boolean hasSavedPlaylists = playlists != null && playlists.length > 0;
        final boolean hasQueueItems = app.hasPlayableQueue();
        final boolean hasFavourites = FavoritesStore.hasAny(this);
        // determine the total number of sections to restore.
        int sections = 1 + (hasSavedPlaylists ? 2 : 1); // home and search, plus playlists if any

        if (hasQueueItems) ++sections;

        if (hasFavourites) ++sections;

        if (assignSections)
        {
            // The local count shadows the field, hence this.sections for the array.
            this.sections = new Section[sections];
            this.sections[0] = new Section((byte) 0, res.getString(R.string.home));
            int offset = 1;

            if (hasQueueItems)
            {
                // Fill order is home, queue, playlists, favourites and then search; this order
                // sets the tab order and the icon order.
                this.sections[offset++] = new Section((byte) 2, res.getString(R.string.queue));
            }

            if (hasSavedPlaylists)
            {
                this.sections[offset++] = new Section((byte) 1, res.getString(R.string.playlists));
            }

            if (hasFavourites)
            {
                this.sections[offset++] = new Section((byte) 3, res.getString(R.string.favourites));
            }

            // offset ends at count - 1 because the same three flags drove the count. Example:
            // queue and favourites only gives length 4 and offset 3 here.
            this.sections[offset] = new Section((byte) 4, res.getString(R.string.search));
        }

        // The count is returned whether or not the array was rebuilt, which is how
        // registerListeners checks for a change without disturbing the pager.
        return sections;
    }

    private void showAdView()
    {
        // Rebuilds the sections and forces a new adapter, so every page is recreated from the new
        // set.
        setRestoreQueueVisible(true);
        updateBottomFragment(true);
    }

    private void updateBottomFragment(final boolean reset)
    {
        // Nothing is set up when the pager view is absent, so the tab layout, search button and
        // clear button below are used only when it exists.
        final LockableViewPager pager = (LockableViewPager) findViewById(R.id.home_view_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.home_tabs);
        final ImageView searchButton = (ImageView) findViewById(R.id.activity_search_toggle);
        final ImageView clearSearchButton = (ImageView) findViewById(R.id.home_clear_search_button);

        if (pager != null)
        {
            Resources res = getResources();

            // A new adapter is made when there is none or when reset is requested.
            if (pagerAdapter == null || reset)
            {
                pagerAdapter = new HomePagerAdapter(
                    getSupportFragmentManager(),
                    sections,
                    homeListener);

                // Stores the count that registerListeners later compares against; 5 stands in when
                // no sections exist.
                this.app.setSectionCount(sections != null ? sections.length : 5);

                // Removes the old page-change listeners, so a rebuild does not stack another
                // pageSelectListener on the pager.
                pager.clearOnPageChangeListeners();
                pager.addOnPageChangeListener(pageSelectListener);
                pager.setAdapter(pagerAdapter);
                // A limit equal to the page count keeps every page's fragment alive, not only the
                // neighbours of the current one.
                pager.setOffscreenPageLimit(sections != null ? sections.length : 5);
                // Returns to the saved page type's position; a type with no section gives -1,
                // which ViewPager clamps to the first page.
                pager.setCurrentItem(indexOfPage(currentPage));
            }

            // assign the resource file for each tab.
            ArrayList<Integer> resources = new ArrayList<>();

            for (Section item : sections)
            {
                if (item.type == 0)
                {
                    resources.add(R.drawable.vector_home);
                }
                else if (item.type == 4)
                {
                    resources.add(R.drawable.vector_search);
                }
                else if (item.type == 3)
                {
                    resources.add(R.drawable.vector_favourite_marked);
                }
                else if (item.type == 1)
                {
                    resources.add(R.drawable.vector_playlist);
                }
                else if (item.type == 2)
                {
                    resources.add(R.drawable.vector_queue);
                }
            }

            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabTextColors(
                ViewUtils.resolveColor(res, R.color.tertiary_black),
                ViewUtils.resolveColor(res, R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(ViewUtils.resolveColor(res, R.color.primary_text));
            // Drives the header and search-box translation while the user swipes.
            pager.addOnPageChangeListener(pageScrollListener);
            // Tabs are created from the adapter here, so icons can only be assigned after this
            // call.
            tabLayout.setupWithViewPager(pager);
            // assign to tabs.
            TabIconHelper.assignIcons(
                LayoutInflater.from(this),
                tabLayout,
                resources,
                ViewUtils.resolveColor(res, R.color.dark_icon));
            clearSearchButton.setOnClickListener(clearSearchListener);

            searchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The last position is always the search section, so this opens search
                    // whatever tabs exist.
                    if (sections != null) pager.setCurrentItem(sections.length - 1);
                }
            });

            if (topColor != 0)
            {
                RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
                topContainer.setBackgroundColor(topColor);
            }
        }
    }

    private final ViewPager.OnPageChangeListener pageSelectListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position)
        {
            // Positions outside the sections keep the previous currentPage.
            if (position >= 0 && sections != null && position < sections.length)
            {
                currentPage = sections[position].type;
            }

            configureSystemBars();

            // On the search page the keyboard opens only when no term has been searched yet; any
            // other page hides it.
            if (currentPage == 4)
            {
                if (searchTerm4 == null || searchTerm4.length() == 0) resetIfQueue();
            }
            else hasApp(); // collapse the keyboard when paging through the other screens.
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    private final ViewPager.OnPageChangeListener pageScrollListener = new ViewPager.OnPageChangeListener()
    {
        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // slide the search view and move the panel header and icon text.
            if (topContainer == null)
            {
                // Lazy lookups; every cached view is resolved before any translation below.
                topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
            }

            if (searchContainer == null)
            {
                searchContainer = (RelativeLayout) findViewById(R.id.activity_search_container);
            }

            if (topButtons == null)
            {
                topButtons = (RelativeLayout) findViewById(R.id.activity_top_buttons);
            }

            if (appIcon == null)
            {
                appIcon = (IconView) findViewById(R.id.home_app_icon);
            }

            if (headText == null)
            {
                headText = (TextView) findViewById(R.id.activity_head_text);
            }

            // scrolling towards the search page.
            if (sections != null && position + 1 < sections.length && sections[position + 1].type == 4 &&
                positionOffset > 0)
            {
                searchContainer.setVisibility(View.VISIBLE);

                if (positionOffset > 0)
                {
                    final int panelHeadHeight = headText.getHeight();
                    // One extra dp is added so the button bar clears its full height when fully
                    // moved.
                    final int buttonsHeight = topButtons.getHeight() +
                        ScreenUtils.dpToPx(getResources(), 1);
                    final int searchBoxHeight = searchContainer.getHeight();
                    final int appIconMargin = ScreenUtils.dpToPx(HomeActivity.this, 4);
                    final int appIconHeight = appIcon != null ? appIcon.getHeight() : 0;
                    // push the header and buttons upward and slide the search box in.
                    float headMove = -((float) (appIconMargin + appIconHeight)) * positionOffset;
                    float menuMove = -((float) buttonsHeight) * positionOffset;
                    float searchMove = searchBoxHeight - ((float) searchBoxHeight) * positionOffset;
                    headText.setTranslationY(-((float) panelHeadHeight) * positionOffset);
                    if (appIcon != null) appIcon.setTranslationY(headMove);
                    topButtons.setTranslationY(menuMove);
                    searchContainer.setTranslationY(searchMove);
                }
                else
                {
                    headText.setTranslationY(0);
                    appIcon.setTranslationY(0);
                    topButtons.setTranslationY(0);
                    searchContainer.setTranslationY(0);
                }
            }
            // other page scroller.
            else if (sections != null && position >= 0 && position < sections.length)
            {
                if (sections[position].type != 4)
                { // need to move it back to its original position.
                    headText.setTranslationY(0);
                    appIcon.setTranslationY(0);
                    topButtons.setTranslationY(0);
                    searchContainer.setTranslationY(0);
                    searchContainer.setVisibility(View.GONE);
                    hasApp();
                }
                else resetIfQueue();
            }
        }

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Attached in registerListeners through AudioCommands.setListener. Duration changes and pauses
     * refresh the home page; each progress tick notifies the now-playing callback.
     */
    private final AudioPlayerService.PlaybackListener audioListener = new AudioPlayerService.PlaybackListener()
    {
        @Override
        public void onDurationChanged(int duration)
        {
            notifyCastConnected(false);
            registerReceivers();
        }

        @Override
        public void onProgress(int progress)
        {
            showMediaPicker();
        }

        @Override
        public void onPreparing()
        {
            notifyCastConnected(true);
        }

        @Override
        public void onPaused()
        {
            registerReceivers();
        }
    };

    /**
     * Maps fragment events to actions; the event names do not describe what runs, so check the
     * called method. onGroupLoaded passes previous mode 3 and onGroupUpdated passes 0, and
     * openMediaItem and openMusicTrack act differently only for those two values.
     */
    private final BaseHomeFragment.HomeListener homeListener = new BaseHomeFragment.HomeListener()
    {
        @Override
        public void onReload()
        {
            // Toggles pause or resume for whichever player PlaybackState2 reports.
            applyElevation();
        }

        @Override
        public void onClearSelection()
        {
            // onClearSelection skips with false and onRefresh with true; both then nudge the
            // now-playing callback.
            applyFavouritesMode(false);
        }

        @Override
        public void onRefresh()
        {
            applyFavouritesMode(true);
        }

        @Override
        public void onGroupChanged(int state)
        {
            applyCastState(state);
        }

        @Override
        public void onDisplayTypeChanged(byte type)
        {
            openSection(type);
        }

        @Override
        public void onEntryChanged(PlaylistStore.Playlist playlist, int index)
        {
            openUserDataItem(playlist, index);
        }

        @Override
        public void onGroupSelected(int type)
        {
            playSectionItem(type);
        }

        @Override
        public void onTrackSelected(FeedJson.MediaItem item)
        {
            // A single item is wrapped in a one-element array and played from index 0 with
            // previous mode 0; onTrackRemoved does the same with the Vimeo player.
            if (item != null) playYouTubeList((byte) 0, new FeedJson.MediaItem[]{item}, 0);
        }

        @Override
        public void onTrackRemoved(FeedJson.MediaItem item)
        {
            if (item != null) playVimeoList((byte) 0, new FeedJson.MediaItem[]{item}, 0);
        }

        @Override
        public void onGroupLoaded(MediaTypes.MediaGroup group, int state)
        {
            openMediaItem((byte) 3, group, state);
        }

        @Override
        public void onGroupUpdated(MediaTypes.MediaGroup group, int state)
        {
            openMediaItem((byte) 0, group, state);
        }

        @Override
        public void onTitleAndTypeChanged(String filePath, byte type)
        {
            openNetworkBrowser(filePath, type);
        }

        @Override
        public void onDisplayTypeSet(byte type)
        {
            openCloudBrowser(type);
        }

        @Override
        public void onScrollToTop()
        {
            // Refreshes the current item in app, then rebuilds the pager from scratch.
            enableTranslucentStatus();
        }

        @Override
        public void onDismiss()
        {
            // Both onDismiss and onPanelShown discard the adapter and rebuild the pager and tabs.
            unregisterReceivers();
        }

        @Override
        public void onPanelShown()
        {
            unregisterReceivers();
        }

        @Override
        public void onTitleChanged(String title)
        {
            // A non-empty title saves the current queue as a playlist under that name.
            setWindowTitle(title);
        }

        @Override
        public void onSectionSelected(NowPlayingCardHolder.NowPlayingListener callback)
        {
            HomeActivity.this.callback = callback;
        }

        @Override
        public void onLoadingChanged(boolean subStateOpen)
        {
            favouritesSubStateOpen = subStateOpen;
        }

        @Override
        public void onPanelHidden()
        {
            // Starts device discovery; discoveries come back through onCastDeviceAdded and
            // onRemoteDeviceAdded.
            DeviceManager.getInstance().start(HomeActivity.this);
        }
    };

    private void applyMediaItem(MediaItem item)
    {
        // Loads the images of the bucket identified by item.altId asynchronously and opens the
        // viewer at the first one; an empty or null result opens nothing.
        if (item != null)
        {
            GalleryLoader.loadBucketImagesAsync(this, item.altId, new GalleryLoader.ImagesCallback()
            {
                @Override
                public void onImagesLoaded(GalleryLoader.ImageItem[] items)
                {
                    if (items != null)
                    {
                        int size = items.length;

                        if (size > 0)
                        {
                            MediaItem[] mediaItems = new MediaItem[size];

                            for (int i = 0; i < size; i++)
                                mediaItems[i] = MediaItem.fromGalleryItem(items[i]);

                            showImages(mediaItems, 0);
                        }
                    }
                }
            });
        }
    }

    private void showImages(MediaItem[] mediaItems, int position)
    {
        // The image list reaches the viewer through the GalleryState singleton, which is set
        // before the activity starts; the intent carries only operation 1 and the start index.
        // position is not range-checked here.
        if (mediaItems != null)
        {
            int size = mediaItems.length;
            GalleryLoader.ImageItem[] images = new GalleryLoader.ImageItem[size];

            for (int i = 0; i < size; i++)
                images[i] = MediaItem.toGalleryItem(mediaItems[i]);

            GalleryState state = GalleryState.getInstance();
            state.setPosition(position);
            state.setItems(images);
            Intent intent = new Intent(this, LocalImageViewerActivity.class);
            intent.putExtra("operation", (byte) 1);
            intent.putExtra("index", position);
            startActivity(intent);
        }
    }

    private final View.OnClickListener clearSearchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            BackHandleEditText searchTermTxt = (BackHandleEditText) findViewById(R.id.activity_search_term);

            if (searchTermTxt != null)
            {
                // Empties the field and keeps focus there for a new term, then resets the last
                // page, which is always search.
                searchTermTxt.setText("");
                searchTermTxt.requestFocus();
            }

            if (pagerAdapter != null) pagerAdapter.resetLastFragment();
        }
    };

    private void notifyCastConnected(boolean isConnected)
    {
    }

    private void applyElevation()
    {
        if (app != null)
        {
            // State values pick the player: 2 video, 3 audio, 4 YouTube, 5 Vimeo, judged by the
            // commands called. Any other state does nothing. If PlaybackRouter says something is
            // playing it is paused, otherwise it is resumed.
            byte state = PlaybackState2.getInstance().getState();
            boolean force = PlaybackRouter.isPlaying(app);

            switch (state)
            {
                case 2: if (force) VideoCommands.pause(app, null); else VideoCommands.resume(app, null); break;
                case 3: if (force) AudioCommands.pause(app); else AudioCommands.resume(app, 0); break;
                case 4: if (force) YoutubeControl.pause(app); else YoutubeControl.resume(app); break;
                case 5: if (force) VimeoControl.pause(app); else VimeoControl.resume(app); break;
            }
        }
    }

    private void applyFavouritesMode(boolean addMode)
    {
        if (app != null)
        {
            // The boolean picks the skip direction passed to Navigator; the callback then redraws
            // progress.
            Navigator.skip(app, addMode);

            if (callback != null) callback.onProgressUpdate();
        }
    }

    private void applyCastState(int position)
    {
        if (app != null)
        {
            // Seeks the active player to the given position using the same state-to-player mapping
            // as applyElevation; other states ignore it.
            byte state = PlaybackState2.getInstance().getState();
            int newPosition = position;

            switch (state)
            {
                case 2: VideoCommands.seekTo(null, newPosition); break;
                case 3: AudioCommands.seekTo(app, newPosition); break;
                case 4: YoutubeControl.seekTo(app, newPosition); break;
                case 5: VimeoControl.seekTo(app, newPosition); break;
            }
        }
    }

    private void enableTranslucentStatus()
    {
        app.refreshCurrentItem();
        unregisterReceivers();
    }

    private void unregisterReceivers()
    {
        // Clearing the adapter first makes updateBottomFragment(false), reached through initAds,
        // build a new adapter; sections are recomputed before that so the new adapter sees the
        // current tab set.
        pagerAdapter = null;
        setRestoreQueueVisible(true);
        initAds();
    }

    private void setWindowTitle(final String title)
    {
        if (title != null && title.length() > 0)
        {
            // Null or empty titles create nothing; the playlist receives app.copyQueue() with 0 as
            // the last argument.
            PlaylistStore.createPlaylistWithEntries(this, title, app.copyQueue(), (byte) 0);
        }
    }

    private void onConnectivityChanged()
    {
        BackHandleEditText text = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (text != null)
        {
            Resources res = getResources();
            // The hint is built from the search_name format with the "everywhere" string as its
            // argument.
            text.setHint(res.getString(R.string.search_name, res.getString(R.string.everywhere)));
            text.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Submits on a hardware Enter key event or on the DONE, GO or NEXT IME
                    // actions. Returning false leaves the default editor handling in place as
                    // well.
                    if (event != null || actionId >= 0)
                    {
                        int keyCode = event == null ? -1 : event.getKeyCode();
                        if (keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_NEXT)
                        {
                            clearSearchTerm();
                        }
                    }

                    return false;
                }
            });

            // always show search box.
            TextView searchResultTxt = (TextView) findViewById(R.id.activity_search_result_text);
            // The editable field stays visible and the result label hidden; the label is only
            // given the last term so it is ready when shown.
            text.setVisibility(View.VISIBLE);
            searchResultTxt.setVisibility(View.GONE);

            if (searchTerm4 != null)
            {
                searchResultTxt.setText(searchTerm4);
            }
        }
    }

    private void resetIfQueue()
    {
        BackHandleEditText text = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (text != null)
        {
            // SHOW_FORCED opens the keyboard for the search field even without the user tapping
            // it.
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (mgr != null)
            {
                mgr.showSoftInput(text, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    private void hasApp()
    {
        BackHandleEditText searchTermTxt = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (searchTermTxt != null)
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (mgr != null)
            {
                // Uses the search field's window token, so the keyboard closes whichever view
                // currently holds focus in that window.
                mgr.hideSoftInputFromWindow(searchTermTxt.getWindowToken(), 0);
            }
        }
    }

    private void clearSearchTerm()
    {
        BackHandleEditText searchTermTxt = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (searchTermTxt != null)
        {
            // Example: "jazz" empties the field, shows "jazz" in the result label, stores it in
            // searchTerm4 and sends it to the search page. An empty entry leaves both views as
            // they are but still stores "" and submits it, so the keyboard reopens the next time
            // the search page is selected.
            String term = searchTermTxt.getText().toString();

            if (term.length() > 0)
            {
                searchTermTxt.setText("");
                // display search term in home screen panel header
                TextView searchText = (TextView) findViewById(R.id.activity_search_result_text);
                searchText.setText(term);
            }

            searchTerm4 = term;
            onSearchSubmitted(term);
            hasApp(); // collapse the keyboard after each search.
        }
    }

    @Override
    protected void onSearchSubmitted(String term)
    {
        // Search results are delegated to the adapter; with no pager yet the term is dropped.
        if (pagerAdapter != null) pagerAdapter.setSearchText(term);
    }

    @Override
    protected void onModeChanged(byte type)
    {
        super.onModeChanged(type);
        // The base class handles the mode first; only mode 0 also reloads the home page.
        if (type == 0 && pagerAdapter != null) pagerAdapter.reloadFirstFragment();
    }

    @Override
    protected String getWindowTitle()
    {
        int index = indexOfPage(currentPage);
        // Falls back to the app name when the current page type has no section.
        if (sections != null && index >= 0 && index < sections.length) return sections[index].title;
        else return getResources().getString(R.string.app_name);
    }

    @Override
    public void onCastDeviceAdded(NetworkSource castDevice)
    {
        // Devices found during discovery are converted to FileItems and handed to the adapter;
        // with no pager they are ignored.
        if (pagerAdapter != null) pagerAdapter.onFileSelected(FileItem.fromNetworkSource(castDevice));
    }

    @Override
    public void onRemoteDeviceAdded(@NonNull RemoteDevice remoteDevice)
    {
        if (pagerAdapter != null) pagerAdapter.onFileSelected(FileItem.fromRemoteDevice(remoteDevice));
    }

    @Override
    public void onRemoteDeviceRemoved(@NonNull RemoteDevice remoteDevice)
    {
        if (pagerAdapter != null) pagerAdapter.onFileRemoved(FileItem.fromRemoteDevice(remoteDevice));
    }

    private static Class<?> sectionClass(byte mode)
    {
        // Modes without a case, including 6 and 10 which openSection handles first, return null so
        // that openSection starts nothing.
        switch (mode)
        {
            case 0: return VideoBrowserActivity.class;
            case 1: return MusicBrowserActivity.class;
            case 2: return YouTubeActivity.class;
            case 3: return VimeoActivity.class;
            case 4: return CloudBrowserActivity.class;
            case 5: return GalleryBrowserActivity.class;
            case 7: return SettingsActivity.class;
            case 9: return NetworkBrowserActivity.class;
            case 14: return FileBrowserActivity.class;
            default: return null;
        }
    }

    // opens the screen belonging to a home section.
    private void openSection(byte mode)
    {
        // Mode 6 goes to the player launcher; mode 10 asks for the account permission on Android
        // 6.0 and later, and on older versions goes straight to the granted path, which binds the
        // billing service.
        if (mode == 6) NavDrawerHelper.launchPlayer(this);
        else if (mode == 10)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestAccountPermission(R.string.account_permission_explanation);
            else onAccountPermissionGranted();
        }
        else
        {
            Class<?> cls = sectionClass(mode);
            if (cls != null) startActivity(new Intent(this, cls));
        }
    }

    @Override
    protected void onAccountPermissionGranted() { bindBillingService(); }

    // activity and fragment container launcher methods.

    private void openNetworkBrowser(String path, byte feedType)
    {
        // A null path opens the plain network browser; otherwise the host path and feed type
        // travel as extras.
        if (path != null)
        {
            Intent intent = new Intent(this, NetworkBrowserActivity.class);
            intent.putExtra("network:openhost", path);
            intent.putExtra("network:type", feedType);
            startActivity(intent);
        }
        else openSection((byte) 9);
    }

    private void openCloudBrowser(byte type)
    {
        // Only providers 0 and 2 are passed to the cloud browser; any other type opens it with no
        // provider.
        if (type == 0 || type == 2)
        {
            Intent intent = new Intent(this, CloudBrowserActivity.class);
            intent.putExtra("cloud:openprovider", type);
            startActivity(intent);
        }
        else
        {
            openSection((byte) 4);
        }
    }

    private void openUserDataItem(final PlaylistStore.Playlist playlist, int state)
    {
        // The index must fall inside the playlist's entries; otherwise nothing changes, not even
        // the media library.
        if (playlist != null && playlist.entries != null && state >= 0 && state < playlist.entries.length)
        {
            app.setMediaLibrary(playlist);

            final int index = state;
            // The Handler binds to the calling thread's looper, so the background runnable only
            // posts the real work back to that thread; playback therefore starts after the current
            // call has returned.
            final Handler handler = new Handler();
            final HomeActivity activity = this;

            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (app != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The route returned by playLibraryItem decides which player
                                // launchPlayer opens for the chosen entry.
                                AppSectionsState.TypeBinding route = app.playLibraryItem(activity, index, true, true);
                                launchPlayer(route, playlist.entries[index], index, false);
                            }
                        });
                    }
                }
            };

            Executors.newSingleThreadExecutor().execute(runnable);
        }
    }

    private void openYouTubeHqcp(
        final byte type,
        final String referenceId,
        String title)
    {
        if (referenceId != null)
        {
            // Types 9, 11 and 10 map to operations 1, 2 and 3. Any other type leaves 0, and
            // YouTubeActivity then opens with no extras. A null reference opens nothing.
            int operation = 0;

            if (type == 9)
            {
                operation = 1;
            }
            else if (type == 11)
            {
                operation = 2;
            }
            else if (type == 10)
            {
                operation = 3;
            }

            Intent intent = new Intent(this, YouTubeActivity.class);

            if (operation != 0)
            {
                intent.putExtra("hqcp:operation", (byte) operation);
                intent.putExtra("hqcp:reference", referenceId);
                intent.putExtra("hqcp:title", title);
            }

            startActivity(intent);
        }
    }

    private void openVimeoHqcp(
        final byte type,
        final String referenceId,
        String title)
    {
        if (referenceId != null)
        {
            // Types 13, 14 and 15 map to operations 1, 4 and 5; other types open VimeoActivity
            // with no extras.
            int operation = 0;

            if (type == 13)
            {
                operation = 1;
            }
            else if (type == 14)
            {
                operation = 4;
            }
            else if (type == 15)
            {
                operation = 5;
            }

            Intent intent = new Intent(this, VimeoActivity.class);

            if (operation != 0)
            {
                intent.putExtra("hqcp:operation", (byte) operation);
                intent.putExtra("hqcp:reference", referenceId);
                intent.putExtra("hqcp:title", title);
            }

            startActivity(intent);
        }
    }

    private void playYouTubeList(byte previousMode, FeedJson.MediaItem[] items, int position)
    {
        // An out-of-range position starts nothing. The playlist and index are stored in app, and
        // the item is started at 0 seconds, before the player activity starts.
        if (items != null && position >= 0 && position < items.length)
        {
            app.setYouTubeSource(previousMode);
            app.setYouTubeIndex(position);
            app.setActiveYouTubeItems(items);
            app.playYouTubeAt(position, 0);

            // The thumbnail used as mediaId falls back from large to medium to default. Unlike the
            // Vimeo path, this passes true to setPlaybackState and prepares the YouTube player
            // before the activity starts.
            BaseHQCPPlayerActivity.PlaybackState2 state = new BaseHQCPPlayerActivity.PlaybackState2();
            state.mediaConfig = null;
            state.viewType = getResources().getConfiguration().orientation;
            state.mediaId = items[position].largeThumb != null ? items[position].largeThumb :
                items[position].mediumThumb != null ? items[position].mediumThumb : items[position].defaultThumb;
            app.setPlaybackState(state, true);
            app.setPendingDisplay(false);
            app.prepareYouTubePlayer();
            Intent intent = new Intent(this, YouTubePlayerActivity.class);
            intent.putExtra("operation", (byte) 1);
            startActivity(intent);
        }
    }

    private void playVimeoList(byte previousMode, FeedJson.MediaItem[] items, int position)
    {
        if (items != null && items.length > 0 && position >= 0 && position < items.length)
        {
            app.setVimeoSource(previousMode);
            app.setVimeoIndex(position);
            app.setActiveVimeoItems(items);
            app.playVimeoAt(position, 0);

            // Built like the YouTube state, but setPlaybackState gets false and no player is
            // prepared before the activity starts.
            BaseHQCPPlayerActivity.PlaybackState2 state = new BaseHQCPPlayerActivity.PlaybackState2();
            state.mediaConfig = null;
            state.viewType = getResources().getConfiguration().orientation;
            state.mediaId = items[position].largeThumb != null ? items[position].largeThumb :
                items[position].mediumThumb != null ? items[position].mediumThumb : items[position].defaultThumb;
            app.setPlaybackState(state, false);
            app.setPendingDisplay(false);
            Intent intent = new Intent(this, VimeoPlayerActivity.class);
            intent.putExtra("operation", (byte) 1);
            startActivity(intent);
        }
    }

    private void playMusicList(byte previousMode, MediaItem[] items, int position)
    {
        // Converts each entry to a music item and defers to openMusicTrack, which does the range
        // check.
        if (items != null)
        {
            int size = items.length;
            MediaQueries.MediaItem[] musicItems = new MediaQueries.MediaItem[size];

            for (int i = 0; i < size; i++) musicItems[i] = MediaItem.toMusicItem(items[i]);

            openMusicTrack(previousMode, musicItems, position);
        }
    }

    private void openMusicTrack(byte previousMode, MediaQueries.MediaItem[] items, int position)
    {
        if (items != null)
        {
            // The group is built even for an out-of-range position: the music source is always
            // recorded, and the current group is replaced only for previous modes 3 and 0.
            MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
            group.items = items;
            group.index = position;
            group.type = 0;
            app.setMusicSource(previousMode);

            if (previousMode == 3 || previousMode == 0)
            {
                app.setCurrentGroup(group);
            }

            if (group.index >= 0 && group.index < group.items.length)
            {
                MusicLibrary library = MusicLibrary.getInstance();
                // Album art is looked up by the selected track's albumId before loading; the
                // callback then starts playback with the loaded layout state.
                String albumArt = library.getAlbumArt(this, group.items[group.index].albumId);
                MediaPicker.MusicCallback callback = new MediaPicker.MusicCallback()
                {
                    @Override
                    public void onMusicLoaded(AudioViewBuilder.LayoutState state)
                    {
                        playMusic(state, false, true);
                    }
                };

                MediaPicker.loadMusicItem(this, albumArt, group.items[group.index], position, callback);
            }
        }
    }

    private void playVideoList(byte previousMode, MediaItem[] items, int position)
    {
        if (items != null)
        {
            // The list, index and source are stored in app before loading; playVideo runs only
            // when both the video and its entry come back non-null.
            app.setVideoSource(previousMode);
            app.setMediaList(items);
            app.setVideoIndex(position);
            app.playIndex(position);
            MediaPicker.loadVideoItem(
                MediaItem.toVideoItem(items[position]),
                new MediaPicker.VideoCallback()
                {
                    @Override
                    public void onVideoLoaded(VideoQuery.Video video, VideoQuery.VideoEntry videoEntry)
                    {
                        if (video != null && videoEntry != null)
                        {
                            playVideo(video, videoEntry, false, true);
                        }
                    }
                });
        }
    }

    private void playVideoItem(byte previousMode, MediaItem item)
    {
        if (item != null)
        {
            // Loads every video of the bucket identified by item.altId and plays them as a list
            // from the first one; an empty bucket plays nothing.
            VideoQuery.Video[] videoItems = VideoQuery.loadBucketVideos(this, item.altId, true);

            if (videoItems != null)
            {
                int size = videoItems.length;

                if (size > 0)
                {
                    MediaItem[] items = new MediaItem[size];

                    for (int i = 0; i < size; i++) items[i] = MediaItem.fromVideoItem(videoItems[i]);

                    playVideoList(previousMode, items, 0);
                }
            }
        }
    }

    private void openMediaItem(byte previousMode, MediaTypes.MediaGroup group, int position)
    {
        // An out-of-range position or a null entry opens nothing. Dispatch then depends on the
        // selected entry's group, while some branches use the whole group as the play list.
        if (group != null && group.entries != null && position >= 0 && position < group.entries.length)
        {
            MediaItem item = group.entries[position];

            if (item != null)
            {
                switch (item.group)
                {
                    case 0: playVideoList(previousMode, group.entries, position); break;
                    case 1: if (position < group.entries.length) playVideoItem(previousMode, group.entries[position]); break;
                    case 2: playMusicList(previousMode, group.entries, position); break;
                    case 3:
                    case 5:
                    case 6:
                    {
                        // Music categories open only for previous modes 0 and 3, the two values
                        // homeListener sends.
                        if (previousMode != 0 && previousMode != 3) break;

                        // The selected group picks the query selection: group 6 uses 7, group 3
                        // uses 6, group 5 uses 8, and each passes the item's id as the category.
                        // Results become a play list started at 0.
                        byte selectionArg = 6;
                        long categoryId = -1;

                        if (item.group == 6)
                        {
                            selectionArg = 7;
                            categoryId = item.id;
                        }
                        else if (item.group == 3)
                        {
                            categoryId = item.id;
                        }
                        else if (item.group == 5)
                        {
                            selectionArg = 8;
                            categoryId = item.id;
                        }
                        else
                        {
                            selectionArg = 0;
                        }

                        MediaQueries.MediaItem[] musicItems = MediaQueries.getMediaItems(this, selectionArg, categoryId, true);

                        if (musicItems != null && musicItems.length > 0)
                        {
                            int size = musicItems.length;
                            MediaItem[] mediaItems = new MediaItem[size];

                            for (int i = 0; i < size; i++)
                            {
                                mediaItems[i] = MediaItem.fromMusicItem(musicItems[i]);
                            }

                            playMusicList(previousMode, mediaItems, 0);
                        }

                        break;
                    }
                    case 4: // collects the tracks of every album in the group
                    {
                        // Example: an item whose query returns two albums of 10 and 12 tracks
                        // yields a 22-track queue, played from the first track of the first album.
                        MediaQueries.MediaItem[] albums = MediaQueries.getMediaItems(this, (byte) 5, item.id, true);

                        if (albums != null && albums.length > 0)
                        {
                            ArrayList<MediaQueries.MediaItem> queue = new ArrayList<>();

                            for (MediaQueries.MediaItem album : albums)
                            {
                                if (album != null)
                                {
                                    MediaQueries.MediaItem[] musicItems = MediaQueries.getMediaItems(
                                        this,
                                        (byte) 6,
                                        album.mediaId,
                                        true);

                                    if (musicItems != null)
                                    {
                                        Collections.addAll(queue, musicItems);
                                    }
                                }
                            }

                            if (queue.size() > 0)
                            {
                                int size = queue.size();
                                MediaQueries.MediaItem[] musicItems = new MediaQueries.MediaItem[size];

                                for (int i = 0; i < size; i++)
                                {
                                    musicItems[i] = queue.get(i);
                                }

                                openMusicTrack(previousMode, musicItems, 0);
                            }
                        }

                        break;
                    }
                    case 7:
                    case 8:
                    {
                        // Every entry of the group is converted, so the player gets the whole
                        // group with the chosen position; group 12 does the same for Vimeo.
                        FeedJson.MediaItem[] entries = new FeedJson.MediaItem[group.entries.length];

                        for (int i = 0, total = group.entries.length; i < total; i++)
                        {
                            FeedJson.MediaItem hqcpEntry = MediaItem.toHqcpEntry(group.entries[i]);
                            entries[i] = hqcpEntry;
                        }

                        playYouTubeList(previousMode, entries, position);

                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                        // The item's path is used as the reference id and its display name as the
                        // title.
                        openYouTubeHqcp(item.group, item.path, item.displayName);
                        break;
                    case 12:
                    {
                        FeedJson.MediaItem[] entries = new FeedJson.MediaItem[group.entries.length];

                        for (int i = 0, total = group.entries.length; i < total; i++)
                        {
                            FeedJson.MediaItem hqcpEntry = MediaItem.toHqcpEntry(group.entries[i]);
                            entries[i] = hqcpEntry;
                        }

                        playVimeoList(previousMode, entries, position);

                        break;
                    }
                    case 13:
                    case 14:
                    case 15:
                        openVimeoHqcp(item.group, item.path, item.displayName);
                        break;
                    case 17:
                        // Group 17 opens the group's own entries as images; group 18 loads the
                        // images of the chosen entry's bucket.
                        showImages(group.entries, position);
                        break;
                    case 18:
                        if (position < group.entries.length) applyMediaItem(group.entries[position]);
                        break;
                    case 21: // network source
                        if (item.path != null) openNetworkBrowser(item.path, (byte) 3);
                        break;
                }
            }
        }
    }

    private void showSearchKeyboard()
    {
        // Loads an interstitial only for unlicensed installs older than 360000 ms, which is six
        // minutes after app.getInstallTime().
        if (!"release".equals("debug") && !app.isLicensed())
        {
            long installTime = app.getInstallTime();

            if (System.currentTimeMillis() - installTime > 360000L)
            {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdListener(adListener);
                interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                AdRequest adRequest = (
                    new AdRequest.Builder()).build();
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    private void hideSearchKeyboard()
    {
        // Shows the ad only when app allows ads now, the install is unlicensed and the ad has
        // finished loading; it is marked as shown before show() is called.
        if (app.shouldShowAds() && !app.isLicensed() && interstitialAd != null && interstitialAd.isLoaded())
        {
            app.markAdShown();
            interstitialAd.show();
        }
    }

    private final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            // Loading and showing are split: the ad is shown as soon as the load completes,
            // subject to the checks in hideSearchKeyboard.
            hideSearchKeyboard();
        }
    };

    @Override
    protected boolean hasTopBar()
    {
        // Fixed answers to the base class's capability queries: no top bar, no playable queue, no
        // translucent bars, cast enabled with cast mode 0, no supported modes and no media
        // available.
        return false;
    }

    @Override
    protected boolean hasPlayableQueue()
    {
        return false;
    }

    @Override
    protected boolean supportsTranslucentBars()
    {
        return false;
    }

    @Override
    protected boolean isCastEnabled()
    {
        return true;
    }

    @Override
    protected byte getCastMode()
    {
        return 0;
    }

    @Override
    protected boolean isModeSupported(byte mode)
    {
        return false;
    }

    @Override
    protected boolean isMediaAvailable()
    {
        return false;
    }

    @Override
    public void applyMediaItem(Host host)
    {

    }

    @Override
    public void onNetworkLost()
    {

    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void refreshLayout()
    {

    }

    @Override
    public void onServiceReady()
    {

    }

    @Override
    public void getNavBarWidthIfSmall(final int navBarWidth, final int currentConfig)
    {

    }

    /**
     * Pairs a page type with its tab title; both are final, so a change in tabs means building a
     * new array.
     */
    public static class Section
    {
        public final byte type;
        public final String title;

        Section(byte type, String title)
        {
            this.type = type;
            this.title = title;
        }
    }
}
