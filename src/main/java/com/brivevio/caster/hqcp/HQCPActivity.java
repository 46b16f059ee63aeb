package com.brivevio.caster.hqcp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.hqcp.addtoplaylist.AddToPlaylistFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PagerBaseFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.animation.GroupAnimation;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ImageUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

import java.util.concurrent.Executors;

/**
 * base activity hosting the hqcp display fragments
 */
public abstract class HQCPActivity extends BaseActivity implements PagerBaseFragment.PagerHost {

    // fragment loading
    private boolean homeFragmentBound = false;
    private boolean sectionFragmentBound = false;
    private boolean channelFragmentBound = false;
    private boolean accountFragmentBound = false;
    private boolean groupFragmentBound = false;
    private boolean userFragmentBound = false;
    private boolean addCommentFragmentBound = false;
    private boolean categoryFragmentBound = false;
    private boolean searchFragmentBound = false;
    private boolean addToPlaylistBound;

    // pending display fields (used to launch from a new intent)
    private byte pendingOperation = 0;
    /**
     * pendingOperation 0 means no request. The three fields are filled from the intent in onCreate
     * and cleared after one use in updateBottomLayout.
     */
    private String pendingReference = null;
    private String pendingTitle = null;

    // post auth action handling
    private byte postAuthAction;
    private String postAuthChannelId;
    private String postAuthTitle;

    // state management
    private final Handler handler = new Handler();
    private boolean loadingShown = false;
    private byte currentDisplayState = 0;
    /**
     * A sub state of 100 means none; callers pass 100 for displays without a sub state.
     */
    private byte currentDisplaySubState = 100;
    private String currentTitle;
    private String currentReference;
    /**
     * 100 marks no previous display, in which case bindSearchListeners shows home.
     */
    private byte previousDisplayState = 100;
    private byte previousDisplaySubState = 100;
    private String previousTitle;
    private String previousReference;
    private byte headerState;
    private byte titleState = 0;
    private boolean restored;
    private boolean headerSchemeDark;
    /**
     * Holds the isLightTheme value last applied by animateHeader.
     */
    private boolean searchOpen;
    private String currentSearchTerm;
    /**
     * Time in milliseconds of the last return to a previous display, used for the 500 ms gap in
     * bindSearchListeners.
     */
    private long lastActionTime;
    /**
     * Set while a player launch is in progress, to block another launch.
     */
    private boolean launchingPlayer = false;
    private boolean initialized = false;
    private boolean resumeHandled = false;
    /**
     * 0 until the first applyHeaderColor, which then seeds header_background.
     */
    private int currentHeaderColor;
    private boolean playlistShown;
    /**
     * setHeadState also receives fragment page types directly, so these values must stay equal to
     * them.
     */
    private final static byte HEAD_TYPE_NONE = 0;
    private final static byte HEAD_TYPE_SINGLE = 1;
    private final static byte HEAD_TYPE_TABS = 2;
    private final static byte HEAD_TYPE_LOADING = 3;
    /**
     * -1 until setHeadState first runs, which keeps the first head layout from fading.
     */
    private byte headerLayoutType = -1;

    // fragment access
    private PagerBaseFragment homeFragment;
    private PagerBaseFragment sectionFragment;
    private PagerBaseFragment channelFragment;
    private PagerBaseFragment accountFragment;
    private PagerBaseFragment groupFragment;
    private PagerBaseFragment userFragment;
    private PagerBaseFragment addCommentFragment;
    private PagerBaseFragment categoryFragment;
    private PagerBaseFragment searchFragment;
    private AddToPlaylistFragment addToPlaylistFragment;

    // receives the result of a favourite change task and handles it on the ui thread
    private final ImageUtils.FavouriteListener actionListener = new ImageUtils.FavouriteListener() {
        @Override
        public void onFavouriteChanged(final ImageUtils.FavouriteChange change) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFavouriteResult(change);
                }
            });
        }
    };

    /**
     * requestWindowFeature must run before setContentView, because the framework rejects window
     * features once content is set. The UI is initialized here only when storage permission is
     * held; otherwise onDataReady does it later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // request plain window
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the layout
        setContentView(R.layout.activity_hqcp_browser);

        // determine if restore operation is required
        restored = false;

        // Saved state is read before super.onCreate. restored later decides whether
        // showSearchKeyboard re-shows the saved display or starts with the loading bar.
        if (savedInstanceState != null) {

            // yes, signal restore
            restored = true;

            // restore the loading state
            homeFragmentBound = savedInstanceState.getBoolean("homeFragmentBound");
            sectionFragmentBound = savedInstanceState.getBoolean("sectionFragmentBound");
            channelFragmentBound =  savedInstanceState.getBoolean("channelFragmentBound");
            accountFragmentBound = savedInstanceState.getBoolean("accountFragmentBound");
            groupFragmentBound = savedInstanceState.getBoolean("groupFragmentBound");
            userFragmentBound = savedInstanceState.getBoolean("userFragmentBound");
            searchFragmentBound = savedInstanceState.getBoolean("searchFragmentBound");
            addCommentFragmentBound = savedInstanceState.getBoolean("addCommentFragmentBound");
            categoryFragmentBound = savedInstanceState.getBoolean("categoryFragmentBound");
            addToPlaylistBound = savedInstanceState.getBoolean("addToPlaylistBound");

            // restore the display state and the post auth action
            currentDisplayState = savedInstanceState.getByte("currentDisplayState");
            currentDisplaySubState = savedInstanceState.getByte("currentDisplaySubState");
            currentReference = savedInstanceState.getString("currentDisplayReference");
            currentTitle = savedInstanceState.getString("currentDisplayTitle");
            previousDisplayState = savedInstanceState.getByte("previousDisplayState");
            previousDisplaySubState = savedInstanceState.getByte("previousDisplaySubState");
            previousReference = savedInstanceState.getString("previousDisplayReference");
            previousTitle = savedInstanceState.getString("previousDisplayTitle");
            headerState = savedInstanceState.getByte("headerState");
            titleState = savedInstanceState.getByte("titleState");
            currentHeaderColor = savedInstanceState.getInt("currentHeaderColor");
            headerSchemeDark = savedInstanceState.getBoolean("currentHeaderSchemeIsDark");
            searchOpen = savedInstanceState.getBoolean("isSearchOpen");
            currentSearchTerm = savedInstanceState.getString("currentSearchTerm");
            postAuthAction = savedInstanceState.getByte("postAuthAction");
            postAuthChannelId = savedInstanceState.getString("postAuthSubscriptionChannelId");
            postAuthTitle = savedInstanceState.getString("postAuthReferenceTitle");

            // test for restore op
            if (canRestoreDisplays(homeFragmentBound, channelFragmentBound, accountFragmentBound,
                    userFragmentBound, groupFragmentBound, categoryFragmentBound, searchFragmentBound,
                    addToPlaylistBound)) {

                // unset structural flags
                restored = false;
                // canRestoreDisplays returning true means the displays must be rebuilt. restored
                // and all bound flags are cleared so the UI starts fresh, while the display,
                // header and post auth state read above are kept. sectionFragmentBound and
                // addCommentFragmentBound are not passed to this check.
                homeFragmentBound = false;
                sectionFragmentBound = false;
                channelFragmentBound = false;
                accountFragmentBound = false;
                groupFragmentBound = false;
                userFragmentBound = false;
                searchFragmentBound = false;
                addCommentFragmentBound = false;
                categoryFragmentBound = false;
                addToPlaylistBound = false;
            }
        }

        // init
        super.onCreate(savedInstanceState);

        // check for a pending display request
        Intent intent = getIntent();

        // The three hqcp extras are used only as a complete set. The operation defaults to 0,
        // which updateBottomLayout treats as no request.
        if (intent != null) {

            // get the hqcp fields
            if (intent.hasExtra("hqcp:operation") && intent.hasExtra("hqcp:reference")
                    && intent.hasExtra("hqcp:title")) {

                // get the fields
                pendingOperation = intent.getByteExtra("hqcp:operation", (byte) 0);
                pendingReference = intent.getStringExtra("hqcp:reference");
                pendingTitle = intent.getStringExtra("hqcp:title");

                // remove all
                intent.removeExtra("hqcp:operation");
                intent.removeExtra("hqcp:reference");
                intent.removeExtra("hqcp:title");
            }
        }

        // ensure storage permission
        if (GeneralUtils.hasStoragePermission(this)) {

            // initialize the ui
            showSearchKeyboard();
        }
    }

    /**
     * Back is consumed in this order: a visible overlay, then the add to playlist panel (which
     * first gets its own chance to handle it), then a ready user (5) or account (3) fragment
     * through clearSearchTerm, and finally the display history. clearSearchTerm is evaluated even
     * when an earlier step consumed the press. Only the home display (0) hands the press to the
     * default behaviour. bindSearchListeners returns to the stored previous display only if more
     * than 500 ms have passed since it last did so. Otherwise, or when there is no previous
     * display (100), it shows home.
     */
    @Override
    public void onBackPressed() {

        // test for overlay types
        boolean backConsumed = false;

        // test the overlay visibility
        if (hasOpenOverlay()) {

            // hide the overlay
            closeOverlay();

            // consumed
            backConsumed = true;
        }

        // test for playlist visibility
        else if (playlistShown && addToPlaylistFragment != null) {

            // check if playlist fragment consumed the back press
            if (!addToPlaylistFragment.handleBackPress()) {

                // the fragment did not consume the back operation so hide the playlist
                setPlaylistVisible(false, true, false);
            }

            // consumed
            backConsumed = true;
        }

        // let the visible fragment handle the back press
        if (!clearSearchTerm() && !backConsumed) {

            // test for display states outside the root level
            if (currentDisplayState != 0) {

                // clear display state
                if (currentDisplayState == 8 && previousDisplayState == 8) {
                    // Two searches in a row would otherwise make back return to the earlier
                    // search. Clearing previousDisplayState to 100 makes bindSearchListeners fall
                    // back to the home display instead.
                    previousDisplayState = 100;
                }

                // go back to the previous or the home display
                bindSearchListeners();
            }

            else {
                super.onBackPressed();
            }
        }
    }

    /**
     * lets the visible user or account fragment handle the back operation
     *
     * @return true if the fragment consumed the back operation, false if not
     */
    private boolean clearSearchTerm() {

        // notify the fragment
        return currentDisplayState == 5 && userFragment != null && userFragment.isReady()
                || currentDisplayState == 3 && accountFragment != null && accountFragment.isReady();
    }

    /**
     * shows the previous display if one is stored, otherwise the home display
     */
    protected void bindSearchListeners() {

        // determine the time passed since the last back action
        long launchDiff = System.currentTimeMillis() - lastActionTime;

        // check for a previous display
        if (previousDisplayState != 100 && launchDiff > 500) {

            // set the action time
            lastActionTime = System.currentTimeMillis();

            // show the previous display
            showDisplay(previousDisplayState, previousDisplaySubState, previousReference, previousTitle, true, true,
                    false, false);

            // reset the previous state
            previousDisplayState = 100;
        }

        else {

            // show the home display
            showDisplay((byte) 0, (byte) 100, null, null, true, true,
                    false, false);
        }
    }

    /**
     * initializes the ui for this screen
     */
    @SuppressWarnings("ConstantConditions")
    private void showSearchKeyboard() {

        // set intialized
        initialized = true;

        // setup the view now
        submitSearch();

        // check if restoring the app because the activity was destroyed
        if (restored) {
            // A restored activity re-shows its display straight away. A fresh one shows the top
            // loading bar first and calls updateOrientation.
            updateBottomLayout();
        }

        else {

            // set loading view
            setTopLoading(true, false);

            // update the app orientation
            updateOrientation();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();

        // check storage permission
        if (GeneralUtils.hasStoragePermission(this)) {

            // handle the layout
            hideSearchKeyboard();
        }
    }

    @Override
    protected void onDataReady() {

        // initialize if not done yet
        if (!initialized) {
            // onDataReady covers the case where storage permission was missing in onCreate and
            // onResume. initialized and resumeHandled stop each step from running twice through
            // this path.
            showSearchKeyboard();
        }

        // check if initial resume hook was not handled
        if (!resumeHandled) {
            hideSearchKeyboard();
        }
    }

    /**
     * initializes the ui to a display visible state
     */
    private void hideSearchKeyboard() {

        // notify resume handled
        resumeHandled = true;

        // reset the shared transition views
        if (Build.VERSION.SDK_INT >= 21) {
            // Resets the shared transition views to an empty image, a transparent background and
            // GONE on every call.
            startPurchaseFlow();
        }

        // check for the current display state
        if (currentDisplayState == 3) {

            // hide the top loading nav bar promptly for the account page only
            setTopLoading(false, false);
        }

        // update the status bar color
        if (currentHeaderColor != 0 && currentHeaderColor != -1) {

            // set the status bar light or dark depending on the element colors
            setLightStatusBar(headerSchemeDark);

            // update the status bar color
            setStatusBarColor2(currentHeaderColor);
        }
    }

    /**
     * clears the bound flag of a fragment so it can be re-bound to the host
     *
     * @param fragmentType the fragment to clear
     */
    protected void clearFragmentBound(byte fragmentType) {

        // clear the proper flag
        if (fragmentType == 0) {
            // Fragment type numbers follow display states 0 to 8, with 9 for the add to playlist
            // fragment. Other values change nothing.
            homeFragmentBound = false;
        }

        else if (fragmentType == 1) {
            sectionFragmentBound = false;
        }

        else if (fragmentType == 2) {
            channelFragmentBound = false;
        }

        else if (fragmentType == 3) {
            accountFragmentBound = false;
        }

        else if (fragmentType == 4) {
            groupFragmentBound = false;
        }

        else if (fragmentType == 5) {
            userFragmentBound = false;
        }

        else if (fragmentType == 6) {
            categoryFragmentBound = false;
        }

        else if (fragmentType == 7) {
            addCommentFragmentBound = false;
        }

        else if (fragmentType == 8) {
            searchFragmentBound = false;
        }

        else if (fragmentType == 9) {
            addToPlaylistBound = false;
        }
    }

    /**
     * sets the task that must be completed after login has been completed
     *
     * @param action a post auth byte action
     * @param containerId the related container id
     * @param title the related title
     */
    protected void setPostAuthAction(byte action, String containerId, String title) {
        // postAuthAction 0 later makes resetIfQueue open the account display, forced and stored as
        // a back target. 1 opens the category page with the stored id and title, and other values
        // do nothing. All three fields survive recreation through the saved state.
        postAuthAction = action;
        postAuthChannelId = containerId;
        postAuthTitle = title;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        // remove the add to playlist fragment before saving
        if (addToPlaylistFragment != null) {

            // The add to playlist fragment is removed before super.onSaveInstanceState, while a
            // commit is still allowed; a failed commit is ignored. addToPlaylistBound is still
            // saved with its current value.
            try {
                getSupportFragmentManager().beginTransaction().remove(addToPlaylistFragment).commit();
            }

            catch (Exception ex) {
                // ignored
            }
        }

        // invoke super
        super.onSaveInstanceState(savedState);

        // store loading state
        savedState.putBoolean("homeFragmentBound", homeFragmentBound);
        // These keys must match the reads in onCreate. Several differ from the field names, such
        // as currentDisplayReference for currentReference and isSearchOpen for searchOpen.
        savedState.putBoolean("sectionFragmentBound", sectionFragmentBound);
        savedState.putBoolean("channelFragmentBound", channelFragmentBound);
        savedState.putBoolean("accountFragmentBound", accountFragmentBound);
        savedState.putBoolean("groupFragmentBound", groupFragmentBound);
        savedState.putBoolean("userFragmentBound", userFragmentBound);
        savedState.putBoolean("addCommentFragmentBound", addCommentFragmentBound);
        savedState.putBoolean("categoryFragmentBound", categoryFragmentBound);
        savedState.putBoolean("searchFragmentBound", searchFragmentBound);
        savedState.putBoolean("addToPlaylistBound", addToPlaylistBound);

        // store the post auth action
        savedState.putByte("postAuthAction", postAuthAction);
        savedState.putString("postAuthSubscriptionChannelId", postAuthChannelId);
        savedState.putString("postAuthReferenceTitle", postAuthTitle);

        // save display state
        savedState.putByte("currentDisplayState", currentDisplayState);
        savedState.putByte("currentDisplaySubState", currentDisplaySubState);
        savedState.putString("currentDisplayReference", currentReference);
        savedState.putString("currentDisplayTitle", currentTitle);
        savedState.putByte("previousDisplayState", previousDisplayState);
        savedState.putByte("previousDisplaySubState", previousDisplaySubState);
        savedState.putString("previousDisplayReference", previousReference);
        savedState.putString("previousDisplayTitle", previousTitle);
        savedState.putByte("headerState", headerState);
        savedState.putByte("titleState", titleState);
        savedState.putInt("currentHeaderColor", currentHeaderColor);
        savedState.putBoolean("currentHeaderSchemeIsDark", headerSchemeDark);
        savedState.putBoolean("isSearchOpen", searchOpen);
        savedState.putString("currentSearchTerm", currentSearchTerm);
    }

    /**
     * Re-shows the current display the same way a restored activity does.
     */
    protected void onConnectivityChanged() {

        // update layout
        updateBottomLayout();
    }

    /**
     * initializes the search field, the head title and the account button
     */
    @SuppressWarnings("ConstantConditions")
    private void submitSearch() {

        // get the search field
        EditText searchTerm = (EditText) findViewById(R.id.activity_search_term);

        // update box text and head text
        if (searchTerm != null) {

            // update the search hint
            searchTerm.setHint(registerReceivers());

            // set the head title text
            updateHeadTitle(currentTitle);

            // ensure heading text is visible
            animateHeadForState((byte) 0);
        }

        // get the account icon
        IconView accountIcon = (IconView) findViewById(R.id.hqcp_top_account_button);

        // add the account listener
        if (accountIcon != null) {

            // add the listener
            accountIcon.setOnClickListener(new View.OnClickListener() {
                // The head title and the initial head position are applied only when the search
                // field exists. The account button forwards to onAccount.
                @Override
                public void onClick(View view) {
                    onAccount(view);
                }
            });
        }
    }

    /**
     * binds the head layout for the given fragment
     *
     * @param fragment the fragment to obtain header data from
     * @param animate true to animate the head change
     * @return true if the fragment is not ready yet, false if the head was bound
     */
    private boolean bindFragment(final PagerBaseFragment fragment, final boolean animate) {

        // determine the fragment state
        if (fragment != null) {

            // a tabbed fragment needs its view pager
            if (fragment.getPageType() != 2 || fragment.getViewPager() != null) {

                // check swipe state
                if (fragment.isSwipeEnabled() && !fragment.isDataLoaded()) {

                    // set the loading layout for the head
                    setHeadState(HEAD_TYPE_LOADING, animate);
                }

                // get the page information
                else {

                    // get page type
                    byte pageType = fragment.getPageType();

                    // check if the fragment shows tabs
                    if (pageType == 2) {

                        // resolve the status bar color
                        int statusBarColor = fragment.getBackgroundColor();

                        // Only this one background color gets special handling: below API 23 the
                        // status bar uses primary_grey instead. Every other case ends with the
                        // fragment's own background color.
                        if (statusBarColor == -328966) {

                            // use a grey status bar below api 23
                            if (Build.VERSION.SDK_INT >= 23) {
                                statusBarColor = fragment.getBackgroundColor();
                            }

                            else {
                                statusBarColor = ViewUtils.resolveColor(getResources(), R.color.primary_grey);
                            }
                        }

                        else {
                            statusBarColor = fragment.getBackgroundColor();
                        }

                        // set the header
                        setupTabs(fragment.getTabs(), fragment.getViewPager(), fragment.getBackgroundColor(),
                                statusBarColor,
                                fragment.isLightTheme(), animate);
                    }

                    // the fragment should display a single icon header
                    else if (pageType == 1) {

                        // set the single header view style
                        setSingleHeader(fragment.getCurrentTab(), fragment.isLightTheme());
                    }

                    // set the page type
                    setHeadState(pageType, animate);
                }

                // done
                return false;
            }
        }

        // check swipe state still
        if (fragment != null && fragment.isSwipeEnabled() && !fragment.isDataLoaded()) {

            // set the loading layout
            setHeadState(HEAD_TYPE_LOADING, animate);
        }

        // the fragment is not ready
        return true;
    }

    /**
     * the currently shown head layout
     *
     * @return the visible view
     */
    private View onRestoreQueueRequested() {

        // check the current layout type
        if (headerLayoutType == HEAD_TYPE_SINGLE) {

            // return the single header container
            return findViewById(R.id.hqcp_head_single_container);
        }

        // check for tabs header
        else if (headerLayoutType == HEAD_TYPE_TABS) {

            // return the tabs
            return findViewById(R.id.hqcp_head_tabs);
        }

        // check for the loading header
        else if (headerLayoutType == HEAD_TYPE_LOADING) {

            // return the loading layout
            return findViewById(R.id.hqcp_head_loading_container);
        }

        // no current layout
        return null;
    }

    /**
     * sets the head layout
     *
     * @param state the layout type
     * @param animate true to cross fade from the current layout
     */
    private void setHeadState(byte state, boolean animate) {

        // get the parent layouts
        RelativeLayout headBottom = (RelativeLayout) findViewById(R.id.hqcp_head_bottom);

        // init the head layouts
        RelativeLayout singleLayout = (RelativeLayout) findViewById(R.id.hqcp_head_single_container);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.hqcp_head_tabs);
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.hqcp_head_loading_container);

        // no animation on the first call or when the layout type does not change
        if (headerLayoutType == -1 || headerLayoutType == state) {
            // headerLayoutType is -1 until the first call, so the first head layout appears
            // without a fade. A call with the unchanged type just re-shows the layout.
            animate = false;
        }

        // init the base visibility
        headBottom.setVisibility(View.VISIBLE);

        // get the currently displayed view
        View currentLayout = onRestoreQueueRequested();

        // check the current layout
        if (currentLayout == null) {

            // no animation is possible
            animate = false;
        }

        // keep it visible to fade it out
        else if (animate) {
            // animate stays true only when a current layout exists, so currentLayout is non-null
            // in the fade-out below.
            currentLayout.setVisibility(View.VISIBLE);
        }

        // hide the current visible layout
        else {
            // onRestoreQueueRequested returns the view for headerLayoutType, or null for
            // HEAD_TYPE_NONE and the initial -1.
            currentLayout.setVisibility(View.GONE);
        }

        // resolve the new layout
        View newLayout = singleLayout;
        // HEAD_TYPE_NONE hides the whole head bottom. Any value outside 0 to 3 also shows no
        // layout, but is still stored as headerLayoutType.
        if (state == HEAD_TYPE_NONE) {
            headBottom.setVisibility(View.GONE);
            newLayout = null;
        }

        else if (state != HEAD_TYPE_SINGLE) {

            if (state == HEAD_TYPE_TABS) {
                newLayout = tabLayout;
            }

            else if (state == HEAD_TYPE_LOADING) {
                newLayout = loadingLayout;
            }

            else {
                newLayout = null;
            }
        }

        // show the new layout
        if (newLayout != null) {

            // set visible
            newLayout.setVisibility(View.VISIBLE);

            // animate
            if (animate) {

                // set alphas
                newLayout.setAlpha(0f);

                // animate the alpha
                newLayout.animate().alpha(1.0f).setStartDelay(150).setDuration(150)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();

                // fade out the current layout
                currentLayout.setAlpha(1.0f);
                // The fades are sequential, not overlapping: the old layout fades from 0 to 150
                // ms, and the new one from 150 to 300 ms because of its start delay. The old
                // layout stays VISIBLE at alpha 0 afterwards.
                currentLayout.animate()
                        .alpha(0f).setDuration(150).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }

            // visible only
            else {
                newLayout.setAlpha(1.0f);
            }
        }

        // set the layout type
        headerLayoutType = state;

    }

    /**
     * sets the single icon header
     *
     * @param args the page args of the current page
     * @param isLightTheme true if the theme is light
     */
    private void setSingleHeader(final LoadablePageFragment.PageArgs args, boolean isLightTheme) {

        // get the icon view
        IconView icon = (IconView) findViewById(R.id.hqcp_head_single_icon);

        // get the text view
        RobotoText text = (RobotoText) findViewById(R.id.hqcp_head_single_text);

        // set the ready state
        if (args != null) {

            // set the icon
            icon.setBlackOrWhiteVectorIcon(args.padding, !isLightTheme);

            // set the text
            text.setText(args.relatedId != null ? args.relatedId : "");

            // set the text color
            text.setTextColor(ViewUtils.resolveColor(getResources(), isLightTheme ? R.color.primary_text :
                    R.color.primary_white));
        }
    }

    /**
     * sets the tabs view for the header and, if requested, animates the header to the page colors
     */
    private void setupTabs(LoadablePageFragment.PageArgs[] tabList, ViewPager viewPager, int backgroundColor,
            int statusBarColor, boolean isLightTheme, boolean animate) {

        // init animation
        boolean shouldAnimate = (headerSchemeDark != isLightTheme && animate);

        // init scheme
        boolean currentScheme = isLightTheme;

        // start from the opposite scheme when the header animates to the new one
        if (shouldAnimate) {
            // headerSchemeDark holds the isLightTheme value last applied by animateHeader, so
            // inequality means the scheme flips. Indicator and icon colors then start from the old
            // scheme, and animateTabIndicator moves them to the new one.
            currentScheme = !isLightTheme;
        }

        // get a resources reference
        Resources res = getResources();

        // get the tab layout
        TabLayout tabLayout = (TabLayout) findViewById(R.id.hqcp_head_tabs);

        // get the indicator color
        int indicatorColor = ViewUtils.resolveColor(res, currentScheme ? R.color.primary_text : R.color
                .primary_white);

        // init
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager recreates the tabs from the pager adapter, so the custom views below
        // must be applied after it.
        tabLayout.setSelectedTabIndicatorColor(indicatorColor);

        // setup the layout
        tabLayout.setupWithViewPager(viewPager);

        // check tab count
        int tabCount = tabLayout.getTabCount();

        // get current sizes
        int pagerSize = tabList.length;

        // get a layout inflater to inflate the custom tab layout
        LayoutInflater inflater = LayoutInflater.from(this);

        // define the tab icon color
        int iconColor = ViewUtils.resolveColor(res, currentScheme ? R.color.dark_icon :
                R.color.light_icon);

        // set the fields
        if (tabCount > 0 && tabCount == pagerSize && inflater != null) {

            // init
            RelativeLayout tabView;
            IconView icon;
            RobotoText text;
            TabLayout.Tab tab;
            VectorDrawableCompat drawable = null;


            // inflate the tabs
            for (int i = 0; i < tabCount; i ++) {

                // get the tab
                tab = tabLayout.getTabAt(i);

                if (tab != null) {

                    // inflate this tab
                    tabView = (RelativeLayout)inflater.inflate(R.layout.custom_tab, tabLayout, false);

                    // get the views
                    icon = (IconView) tabView.findViewById(android.R.id.icon);
                    text = (RobotoText) tabView.findViewById(android.R.id.text1);

                    // args.padding is passed as the icon resource, as in setSingleHeader.
                    // setVectorIcon returns the drawable, which is then also set as the tab icon.
                    if (icon != null && text != null) {

                        // style the tab
                        icon.setCircleOutlineBackground(iconColor, false, 0);

                        // the drawable
                        drawable = icon.setVectorIcon(tabList[i].padding, iconColor);

                        // set the text color
                        text.setTextColor(indicatorColor);
                    }

                    // set the view
                    tab.setCustomView(tabView);

                    // set the icon
                    if (drawable != null) {
                        tab.setIcon(drawable);
                    }
                }
            }
        }

        // animate the head bar to the page colors
        if (animate) {
            // The header colors are applied only when animating; with animate false, the
            // backgroundColor and statusBarColor passed here are not used. applyHeaderColor drops
            // the animation when the color is unchanged, when color and scheme both match, or when
            // animationTimings disables color animation. Durations fall back to 800 ms without a
            // animationTimings. On its first call (currentHeaderColor 0) it seeds header_background with
            // headerSchemeDark set to true. It runs animateTabIndicator before animateHeader,
            // because animateHeader overwrites currentHeaderColor and headerSchemeDark, which the
            // tab step compares against.
            applyHeaderColor(backgroundColor, statusBarColor, isLightTheme, true);
        }
    }

    /**
     * changes the header and status bar colors
     *
     * @param primaryColor the header color to set
     * @param statusBarColor the status bar color to set
     * @param isLightTheme true if the theme is light
     * @param animate true to animate the color change
     */
    private void applyHeaderColor(int primaryColor, int statusBarColor, boolean isLightTheme, boolean animate) {

        // update animation
        if (currentHeaderColor != 0 && primaryColor == currentHeaderColor) {

            // check animation condition
            if (animate) {

                // the colors are the same so skip the animation
                animate = false;
            }
        }

        // initial run
        if (currentHeaderColor == 0) {

            // set the initial color condition
            currentHeaderColor = ViewUtils.resolveColor(getResources(), R.color.header_background);

            // set base
            headerSchemeDark = true;
        }

        // check for no change
        if (currentHeaderColor == primaryColor && headerSchemeDark == isLightTheme) {

            // check animation condition
            if (animate) {

                // the colors are the same so skip the animation
                animate = false;
            }
        }

        // check if color animations are enabled
        if (animationTimings != null && !animationTimings.isEnabled()) {

            // set animation false
            animate = false;
        }

        // animate the tab indicator
        animateTabIndicator(isLightTheme, animate, animationTimings != null ? animationTimings.longDuration : 800);

        // animate the header container - must be last to assign the new theme
        animateHeader(primaryColor, statusBarColor, isLightTheme, animate,
                animationTimings != null ? animationTimings.longDuration : 800);
    }

    /**
     * handles the header text and head icons animation to the new pages theme
     *
     * @param primaryColor the header color to set
     * @param statusBarColor the status bar color to set
     * @param isLightTheme true if the theme is light
     * @param animate true to animate the color change
     */
    private void animateHeader(int primaryColor, int statusBarColor, boolean isLightTheme, boolean animate,
            int duration) {

        // get a resources reference
        Resources res = getResources();

        // check for a queue
        boolean hasQueue = app.copyQueue().size() != 0;

        // get header ui containers
        RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.activity_action_container);
        // These views are used without null checks, so the header layout must contain every one of
        // them.
        TextView headText = (TextView) findViewById(R.id.hqcp_top_head_text);
        IconView backButton = (IconView) findViewById(R.id.activity_back_button);
        IconView searchToggle = (IconView) findViewById(R.id.activity_search_toggle);
        IconView queueButton = (IconView) findViewById(R.id.activity_restore_queue);
        IconView accountButton = (IconView) findViewById(R.id.hqcp_top_account_button);
        IconView clearSearch = (IconView) findViewById(R.id.activity_cancel_search);
        ProgressBar headerLoading = (ProgressBar) findViewById(R.id.hqcp_head_loading_progressbar);
        RobotoText loadingText = (RobotoText) findViewById(R.id.hqcp_head_loading_text);
        EditText searchFilter = (EditText) findViewById(R.id.activity_search_term);
        TextView searchResults = (TextView) findViewById(R.id.activity_search_result_text);

        // resolve the icon color
        int primaryIconColor = ViewUtils.resolveColor(res, isLightTheme ? R.color.dark_icon :
                R.color.light_icon);

        // resolve color for loading
        int loadingColor = ViewUtils.resolveColor(res, isLightTheme ? R.color.primary_text :
                R.color.full_white);

        // update progress wheel and text
        ViewUtils.tintProgressBar(headerLoading, loadingColor);
        // The loading spinner and text follow the new theme whether or not the change animates.
        loadingText.setTextColor(loadingColor);

        // check header colors
        if (currentHeaderColor == primaryColor && headerSchemeDark == isLightTheme) {
            // Same no-change test as in applyHeaderColor. It still applies here because the fields
            // are only updated at the end of this method.
            animate = false;
        }

        // resolve the text color
        int textTo = ViewUtils.resolveColor(res, isLightTheme ? R.color.primary_text :
                R.color.primary_white);

        // handle animation
        if (animate) {

            // animate the icon colors
            Animations.actionColoring(this, headerContainer, currentHeaderColor, currentHeaderColor,
                    primaryColor, statusBarColor, duration, animationTimings);

            // animate the background color
            Animations.backgroundColor(headerContainer, currentHeaderColor, primaryColor, duration,
                    animationTimings);

            // check if the pages theme has switched
            if (headerSchemeDark != isLightTheme) {

                // update the status bar
                setLightStatusBar(isLightTheme);

                // animate text
                Animations.textColorAlt(headText, ViewUtils.resolveColor(res, headerSchemeDark ?
                        R.color.primary_text : R.color.full_white), ViewUtils.resolveColor(res, isLightTheme ?
                        R.color.primary_text : R.color.full_white), duration, animationTimings);
                // In the animated path the back, search, account and queue icons are recolored
                // only when the scheme flips. With the same scheme they keep their current tint.
                backButton.changeColor(R.drawable.vector_back, primaryIconColor, true, duration);
                searchToggle.changeColor(R.drawable.vector_search, primaryIconColor, true, duration);
                accountButton.changeColor(R.drawable.vector_account, primaryIconColor, true, duration);

                // toggle the queue button
                if (hasQueue) {
                    // The queue button is touched only while the app queue is non-empty.
                    queueButton.changeColor(R.drawable.vector_queue, primaryIconColor, true, duration);
                }
            }
        }

        else {

            // set the status bar color
            setStatusBarColor2(statusBarColor);

            // set the light or dark status bar
            setLightStatusBar(isLightTheme);

            // set them instantly
            headText.setTextColor(textTo);
            // Without animation everything is applied at once, including the status bar color,
            // which the animated path does not set here.
            headerContainer.setBackgroundColor(primaryColor);

            // set the button icons
            backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, !isLightTheme);
            searchToggle.setBlackOrWhiteVectorIcon(R.drawable.vector_search, !isLightTheme);

            // set the image resource
            if (hasQueue) {
                queueButton.setBlackOrWhiteVectorIcon(R.drawable.vector_queue, !isLightTheme);
            }

            // set the image resource
            accountButton.setBlackOrWhiteVectorIcon(R.drawable.vector_account, !isLightTheme);
        }

        // update the clear search field color
        clearSearch.setBlackOrWhiteVectorIcon(R.drawable.vector_close_circle, !isLightTheme);

        // set the search box colors
        searchFilter.setBackgroundResource(isLightTheme ? R.drawable.trans_border_dark_bg : R.drawable
                .trans_border_light_bg);
        searchFilter.setHintTextColor(ViewUtils.resolveColor(res, isLightTheme ? R.color.tertiary_black : R.color
                .secondary_white));
        // The state fields are written after all views, so during this method currentHeaderColor
        // and headerSchemeDark still describe the header being left. headerSchemeDark ends up
        // holding isLightTheme.
        searchFilter.setTextColor(textTo);

        // set search results color
        searchResults.setTextColor(textTo);

        // update the cast icons
        setCastActive(!isLightTheme);

        // set the header state
        headerState = 1;

        // set the app tint
        currentHeaderColor = primaryColor;

        // update the scheme
        headerSchemeDark = isLightTheme;

        // update the top loading bar
        refreshLayout();
    }

    @Override
    protected int getCastIconRes() {
        return isCastActive() ? R.drawable.cast_button : R.drawable.dark_cast_button;
    }

    @Override
    protected int getCastConnectedIconRes() {
        return isCastActive() ? R.drawable.cast_connected_light : R.drawable.cast_connected;
    }

    /**
     * animates the tab colors and the tab indicator
     *
     * @param isLightTheme true if the theme is light
     * @param animate true to animate the color change
     */
    private void animateTabIndicator(boolean isLightTheme, boolean animate, int duration) {

        // check animation state
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.hqcp_head_tabs);
        // This runs before animateHeader updates headerSchemeDark, so equality here means the
        // scheme does not change and there is nothing to animate.
        if (headerSchemeDark == isLightTheme) {
            animate = false;
        }

        // check for valid state
        if (tabLayout != null && tabLayout.getTabCount() > 0) {

            // get the tab count
            int tags = tabLayout.getTabCount();

            // resolve colors
            int endIconColor = ViewUtils.resolveColor(getResources(), !isLightTheme ? R.color.light_icon : R
                    .color.dark_icon);
            // tabTextStart is the text color of the opposite scheme and is the starting value of
            // the text and indicator fades.
            final int tabTextStart = ViewUtils.resolveColor(getResources(), !isLightTheme ? R.color.primary_text : R
                    .color.full_white);
            final int tabTextEnd = ViewUtils.resolveColor(getResources(), isLightTheme ? R.color.primary_text : R
                    .color.full_white);

            // change the icon color
            TabLayout.Tab tab;
            View icon;
            IconView iconImage;
            RobotoText text;

            for (int i = 0; i < tags; i++) {

                // assign and update the colors
                tab = tabLayout.getTabAt(i);

                // check the tab
                if (tab != null) {

                    // get the custom view
                    icon = tab.getCustomView();

                    // check the icon view
                    if (icon instanceof RelativeLayout) {

                        // get the icon image
                        iconImage = (IconView) icon.findViewById(android.R.id.icon);

                        // get text
                        text = (RobotoText) icon.findViewById(android.R.id.text1);

                        // set the colors for the tabs
                        iconImage.changeColor(endIconColor, animate, duration);
                        // Icons and their outline always take endIconColor; animate only decides
                        // whether the change is immediate.
                        iconImage.setCircleOutlineBackground(endIconColor, animate, duration);

                        // animate the text color
                        if (animate) {
                            Animations.textColorAlt(text, tabTextStart, tabTextEnd, duration, animationTimings);
                        }

                        else {
                            text.setTextColor(tabTextEnd);
                        }

                        // reset the view
                        tab.setCustomView(icon);
                    }
                }
            }

            // animate selected tab color change
            if (animate) {

                // start a value animator to animate the tab indicator color
                final ValueAnimator indicatorAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);

                // set listeners
                indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator mAnimator) {

                        // perform animation
                        tabLayout.setSelectedTabIndicatorColor(GeneralUtils.blendColorsWithAlpha(tabTextEnd,
                                tabTextStart, mAnimator.getAnimatedFraction()));
                    }
                });

                indicatorAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // nothing to do
                    }
                    // Pins the final indicator color, so the end value does not depend on the last
                    // fraction delivered.
                    @Override
                    public void onAnimationEnd(Animator animator) {

                        // finalize state
                        tabLayout.setSelectedTabIndicatorColor(tabTextEnd);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // nothing to do
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // nothing to do
                    }
                });

                // run
                indicatorAnimator.setDuration(duration);
                indicatorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                indicatorAnimator.start();
            }

            else {

                // change the color
                tabLayout.setSelectedTabIndicatorColor(tabTextEnd);
            }
        }
    }

    /**
     * shows the display fragment for the specified category by hiding all other display fragments
     *
     * @param displayState the general category of the fragment
     * @param subState the specific type represented by the fragment
     * @param reference the related container id
     * @param title the container title
     * @param animate true to animate the transition
     * @param backTransition true to perform a backward transition
     * @param forced true to force display
     * @param store true to store as the previous layout
     */
    @SuppressLint({"CutPasteId"})
    protected void showDisplay(byte displayState, byte subState, String reference, String title,
            final boolean animate, boolean backTransition, boolean forced, boolean store) {

        // bind
        bindDisplayFragment(displayState, subState, reference, title);

        // handle layout if distinct
        if (displayState != currentDisplayState || forced) {

            // define the current and new layouts
            RelativeLayout currentLayout = null;
            // The layout swap runs only when the display category changes or forced is set. With
            // the same category the fragment is still re-bound above, but the containers are left
            // as they are. Display states 0 to 8 map to the home, section, channel, account,
            // group, user, category, add comment and search containers. Displays 2, 4, 5 and 6
            // keep the colors their fragments set; all others reset the header to
            // header_background further down.
            RelativeLayout newLayout = null;
            PagerBaseFragment newFragment = null;

            // determine if the current layout should be hidden
            if (currentDisplayState == 0) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
            }

            else if (currentDisplayState == 1) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
            }

            else if (currentDisplayState == 2) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
            }

            else if (currentDisplayState == 3) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
            }

            else if (currentDisplayState == 4) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
            }

            else if (currentDisplayState == 5) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
            }

            else if (currentDisplayState == 6) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);
            }

            else if (currentDisplayState == 7) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
            }

            else if (currentDisplayState == 8) {
                currentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_search_container);
            }

            // determine which layout to show and animate
            if (displayState == 0) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
                newFragment = homeFragment;
            }

            else if (displayState == 1) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
                newFragment = sectionFragment;
            }

            else if (displayState == 2) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
                newFragment = channelFragment;
            }

            else if (displayState == 3) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
                newFragment = accountFragment;
            }

            else if (displayState == 4) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
                newFragment = groupFragment;
            }

            else if (displayState == 5) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
                newFragment = userFragment;
            }

            else if (displayState == 6) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);
                newFragment = categoryFragment;
            }

            else if (displayState == 7) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
                newFragment = addCommentFragment;
            }

            else if (displayState == 8) {

                newLayout = (RelativeLayout) findViewById(R.id.hqcp_top_search_container);
                newFragment = searchFragment;
            }

            // get the screen size
            int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());

            // check animation state
            if (currentLayout != null && newLayout != null && currentLayout != newLayout && screenSize.length == 2) {

                // set the visibility
                if (animate) {

                    // create grouped animation object
                    GroupAnimation animation = new GroupAnimation(animationTimings.mediumDuration, null, animationTimings);

                    // measure the view for proper height
                    newLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // animate between display layouts
                    if (backTransition) {

                        // add the animators
                        animation.setCurrentView(currentLayout);
                        // Back transition: the old layout leaves to the right (0 to width) while
                        // the new one enters from the left (-width to 0). On a 1080 px wide screen
                        // the new layout starts at x -1080.
                        animation.x(0f, screenSize[0]);

                        // add the animators
                        animation.setCurrentView(newLayout);
                        animation.x(- screenSize[0], 0f);
                    }

                    else {

                        // add the current layout animators
                        animation.setCurrentView(currentLayout);
                        // The forward transition mirrors it: the old layout goes to -width and the
                        // new one comes in from +width.
                        animation.x(0f, - screenSize[0]);

                        // add the new layout animators
                        animation.setCurrentView(newLayout);
                        animation.x(screenSize[0], 0f);
                    }

                    // play the animation
                    animation.play();
                }

                else {

                    // instant position
                    currentLayout.setVisibility(View.GONE);
                    // Without animation the old layout is hidden and parked off screen to the
                    // left, matching where a forward slide leaves it.
                    currentLayout.setX(- screenSize[0]);

                    // visible only
                    newLayout.setVisibility(View.VISIBLE);
                    newLayout.setX(0f);
                }
            }

            // reset visibility
            else {

                // get the layouts
                RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
                // Reached when either layout is missing, when both are the same view (a forced
                // re-show), or when the screen size does not have two values. Every container
                // listed here is hidden, and only the new one is shown again.
                RelativeLayout sectionLayout = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
                RelativeLayout channelLayout = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
                RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
                RelativeLayout groupLayout = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
                RelativeLayout userLayout = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
                RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
                RelativeLayout categoryLayout = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);

                // reset the visibilities
                homeLayout.setVisibility(View.GONE);
                sectionLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                groupLayout.setVisibility(View.GONE);
                userLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);

                // set the new layout visible
                if (newLayout != null) {
                    // An unknown display state leaves newLayout null, so all listed containers
                    // stay hidden.
                    newLayout.setVisibility(View.VISIBLE);
                }
            }

            // set the fragment head state
            if (newFragment != null) {

                // check the loading state
                if (newFragment.isSwipeEnabled() && !newFragment.isDataLoaded()) {

                    // set the loading layout
                    setHeadState(HEAD_TYPE_LOADING, animate);
                }

                else {

                    // attempt to bind
                    if (bindFragment(newFragment, animate)) {

                        // bind once the fragment is ready
                        newFragment.setCallback(new PagerBaseFragment.FragmentCallback() {

                            // bindFragment returned true, meaning the fragment is not ready; the
                            // head is bound again from this callback with the animate flag
                            // captured now. bindFragment passes the page type straight to
                            // setHeadState, so page type 0 hides the head bottom, 1 shows the
                            // single header and 2 shows the tabs. Tabs also need a non-null view
                            // pager, or the fragment counts as not ready.
                            @Override
                            public void onFragmentReady(PagerBaseFragment fragment) {
                                bindFragment(fragment, animate);
                            }
                        });
                    }

                    // set the title
                    updateHeadTitle(title);
                }
            }
        }

        // use the default header colors for displays without own colors
        if (displayState != 2 && displayState != 6 && displayState != 5 && displayState != 4) {

            // determine the status bar color
            int statusColor = ViewUtils.resolveColor(getResources(), Build.VERSION.SDK_INT >= 23 ?
                    R.color.header_background : R.color.primary_grey);

            // set the header color
            applyHeaderColor(ViewUtils.resolveColor(getResources(), R.color.header_background),
                    statusColor, true, animate);
        }

        // check if the current display state should be stored
        if (store) {

            // store the current values
            previousDisplayState = backTransition ? (byte) 100 : currentDisplayState;
            previousDisplaySubState = backTransition ? (byte) 100 : currentDisplaySubState;
            previousReference = backTransition ? null : currentReference;
            previousTitle = backTransition ? null : currentTitle;
        }

        // set the display state values
        currentDisplayState = displayState;
        currentDisplaySubState = subState;
        currentReference = reference;
        currentTitle = title;
    }

    /**
     * updates the header title with the correct text depending on the visible layout
     *
     * @param fragmentTitle the incoming title
     */
    private void updateHeadTitle(String fragmentTitle) {

        // determine the title type
        byte titleState = 7;
        // Title rules by display state. State 1 uses the channels string with sub state 1,
        // categories with sub state 0, and the given title otherwise. State 8 uses search; states
        // 2, 4, 5 and 6 use the given title; state 3 uses my account; state 7 has no string; any
        // other state uses getSubtitle. This local titleState shadows the field of the same name,
        // which is saved in onSaveInstanceState but not changed here.
        if (currentDisplayState == 1) {

            // determine sub state
            if (currentDisplaySubState == 1) {
                titleState = 4;
            }

            else if (currentDisplaySubState == 0) {
                titleState = 3;
            }

            else {
                titleState = 1;
            }
        }

        // check search
        else if (currentDisplayState == 8) {
            titleState = 2;
        }

        // check channels
        else if (currentDisplayState == 2) {
            titleState = 1;
        }

        // check account
        else if (currentDisplayState == 3) {
            titleState = 6;
        }

        // add comment
        else if (currentDisplayState == 7) {
            // State 7 matches no string below, so a non-null title leaves the head text unchanged.
            titleState = 7;
        }

        // user, group and category
        else if (currentDisplayState == 5 || currentDisplayState == 4 || currentDisplayState == 6){
            titleState = 1;
        }

        // any other display uses the subtitle
        else {
            titleState = 0;
        }

        // get resources
        Resources res = getResources();

        // reset the title
        String title = null;

        // update the title
        if (titleState != 0) {

            // A null fragment title sends every non-zero state to getSubtitle, even those whose
            // string does not depend on the title.
            if (fragmentTitle != null) {

                if (titleState != 1) {

                    if (titleState == 4) {
                        // For display 1 with sub state 1 and the title "Music", the head shows the
                        // channels string and "Music" is ignored.
                        title = res.getString(R.string.channels);
                    }

                    else if (titleState == 2) {
                        title = res.getString(R.string.search);
                    }

                    else if (titleState == 3) {
                        title = res.getString(R.string.categories);
                    }

                    else if (titleState == 6) {
                        title = res.getString(R.string.my_account);
                    }
                }

                // use the fragment title
                else {
                    title = fragmentTitle;
                }
            }

            else {
                title = getSubtitle();
            }
        }

        else {
            title = getSubtitle();
        }

        // update the title
        if (title != null) {
            ((TextView) findViewById(R.id.hqcp_top_head_text)).setText(title);
        }
    }

    /**
     * performs the stored post auth action
     */
    protected void resetIfQueue() {

        // show the account page
        if (postAuthAction == 0) {

            // start account page
            showDisplay((byte) 3, (byte) 100, null, getResources().getString(R.string.my_account),
                    true, false, true, true);
        }

        else if (postAuthAction == 1) {

            // reinstate the category page
            showCategoryPage(postAuthAction, postAuthChannelId, postAuthTitle);
        }
    }

    /**
     * re-binds the current display and shows a message
     *
     * @param message the message to show
     */
    protected void onSearchTextChanged(String message) {

        // clear and re-bind the current fragment
        showDisplay(currentDisplayState, currentDisplaySubState, currentReference, currentTitle, false,
                false, true, false);

        // notify the user
        Toaster.iconToast(this, message, R.drawable.vector_notice);
    }

    /**
     * adds the fragment to its container. this operation is only run if the fragment has not
     * previously been added
     */
    @SuppressWarnings("ConstantConditions")
    private void addFragment(int containerId, Fragment fragment, String tag) {

        // verify
        if (containerId != 0 && fragment != null && tag != null) {

            // get the fragment manager
            FragmentManager fragMan = getSupportFragmentManager();

            // add the fragments if they have not been added
            if (fragMan != null && fragMan.findFragmentByTag(tag) == null) {

                // add the fragment
                try { fragMan.beginTransaction().add(containerId, fragment, tag).commit(); }
                catch(Exception ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * obtains and binds the fragment for the target display
     *
     * @param displayState the general category of fragment
     * @param subState the specific type represented by the fragment
     * @param reference the related container id
     * @param title the container title
     */
    @SuppressWarnings("ConstantConditions")
    private void bindDisplayFragment(byte displayState, byte subState, String reference, String title) {

        // init unique tag prefix
        String elevationId = applyElevation() + "_";

        // check for the home fragment
        if (displayState == 0) {

            // get the home fragment
            FragmentSlot homeSlot = getHomeHolder();

            // determine proper container
            if (homeSlot != null && homeSlot.fragment != null) {

                // assign the fragment
                homeFragment = homeSlot.fragment;

                // add the container
                if (!homeSlot.isNew) {
                    // Tags are the applyElevation prefix, an underscore and a fixed name; for
                    // example, "x_hqcp_home" for the prefix "x". A slot is added to its container
                    // only when isNew is false. addFragment then skips any tag the fragment
                    // manager already holds and drops commit exceptions, so a failed add goes
                    // unnoticed. The bound flag is set either way.
                    addFragment(R.id.hqcp_top_home_container, homeFragment, elevationId + "hqcp_home");
                }

                // set bound fragment display
                homeFragmentBound = true;
            }
        }

        // check for the sections fragment
        else if (displayState == 1) {

            // get the section fragment
            FragmentSlot sectionSlot = getSectionHolder(subState, reference, title);

            // determine proper container
            if (sectionSlot != null && sectionSlot.fragment != null) {

                // assign the fragment
                sectionFragment = sectionSlot.fragment;

                // set the container
                if (!sectionSlot.isNew) {
                    addFragment(R.id.hqcp_top_section_container, sectionFragment, elevationId + "hqcp_section");
                }

                // set bound fragment display
                sectionFragmentBound = true;
            }
        }

        // check if the channel fragment container should be bound
        else if (displayState == 2) {

            // get the channel fragment
            FragmentSlot channelSlot = getChannelHolder(subState, reference);

            // determine proper container
            if (channelSlot != null && channelSlot.fragment != null) {

                // assign the fragment
                channelFragment = channelSlot.fragment;

                // set the container
                if (!channelSlot.isNew) {
                    addFragment(R.id.hqcp_top_channel_container, channelFragment, elevationId + "hqcp_channel");
                }

                // set bound fragment display
                channelFragmentBound = true;
            }
        }

        // check for the account fragment
        else if (displayState == 3) {

            // get the account fragment
            FragmentSlot accountSlot = getAccountHolder();

            // determine proper container
            if (accountSlot != null && accountSlot.fragment != null) {

                // assign the fragment
                accountFragment = accountSlot.fragment;

                // set the container
                if (!accountSlot.isNew) {
                    addFragment(R.id.hqcp_top_account_container, accountFragment, elevationId + "hqcp_account");
                }

                // set bound fragment display
                accountFragmentBound = true;
            }
        }

        // check for the group fragment
        else if (displayState == 4) {

            // get the group fragment
            FragmentSlot groupSlot = getGroupHolder(subState, reference);

            // determine proper container
            if (groupSlot != null && groupSlot.fragment != null) {

                // assign the fragment
                groupFragment = groupSlot.fragment;

                // set the container
                if (!groupSlot.isNew) {
                    addFragment(R.id.hqcp_top_group_container, groupFragment, elevationId + "hqcp_group");
                }

                // set bound fragment display
                groupFragmentBound = true;
            }
        }

        // check for the user fragment
        else if (displayState == 5) {

            // get the user fragment
            FragmentSlot userSlot = getUserHolder(subState, reference);

            // determine proper container
            if (userSlot != null && userSlot.fragment != null) {

                // assign the fragment
                userFragment = userSlot.fragment;

                // set the container
                if (!userSlot.isNew) {
                    addFragment(R.id.hqcp_top_user_container, userFragment, elevationId + "hqcp_user");
                }

                // set bound fragment display
                userFragmentBound = true;
            }
        }

        // check for the add comment fragment
        else if (displayState == 7) {

            // get the add comment fragment
            FragmentSlot addCommentSlot = getAddCommentHolder();

            // determine proper container
            if (addCommentSlot != null && addCommentSlot.fragment != null) {

                // assign the fragment
                addCommentFragment = addCommentSlot.fragment;

                // set the container
                if (!addCommentSlot.isNew) {
                    addFragment(R.id.hqcp_top_add_comment_container, addCommentFragment,
                            elevationId + "hqcp_add_comment");
                }

                // set bound fragment display
                addCommentFragmentBound = true;
            }
        }

        // check the category browser fragment
        else if (displayState == 6) {

            // get the category fragment
            FragmentSlot categorySlot = getCategoryHolder(subState, reference);

            // determine proper container
            if (categorySlot != null && categorySlot.fragment != null) {

                // assign the fragment
                categoryFragment = categorySlot.fragment;

                // set the container
                if (!categorySlot.isNew) {
                    addFragment(R.id.hqcp_top_category_container, categoryFragment, elevationId + "hqcp_category");
                }

                // set bound fragment display
                categoryFragmentBound = true;
            }
        }

        // check the search fragment condition
        else if (displayState == 8) {

            // get the search fragment
            FragmentSlot searchSlot = setWindowTitle(reference);

            // determine proper container
            if (searchSlot != null && searchSlot.fragment != null) {

                // assign the fragment
                searchFragment = searchSlot.fragment;

                // set the container
                if (!searchSlot.isNew) {
                    // The search slot comes from setWindowTitle with the reference. A display
                    // state outside 0 to 8 binds nothing and leaves every fragment and flag
                    // unchanged.
                    addFragment(R.id.hqcp_top_search_container, searchFragment, elevationId + "hqcp_search");
                }

                // set bound fragment display
                searchFragmentBound = true;
            }
        }
    }

    /**
     * binds the add to playlist fragment
     */
    @SuppressWarnings("ConstantConditions")
    private void pauseBottomFragment() {

        // init unique tag prefix
        String elevationId = applyElevation() + "_";

        // get the add to playlist fragment
        PlaylistSlot playlistSlot = initAds();

        // determine proper container
        if (playlistSlot != null && playlistSlot.fragment != null) {

            // assign the fragment
            addToPlaylistFragment = playlistSlot.fragment;

            // add the listener
            addToPlaylistFragment.setListener(playlistListener);

            // set the container
            if (!playlistSlot.isNew) {

                // With isNew false the fragment is added under its prefixed tag. With isNew true
                // it is refreshed instead of added again.
                FragmentManager fragMan = getSupportFragmentManager();

                // commit the fragment
                fragMan.beginTransaction().add(R.id.hqcp_add_to_playlist_fragment_container,
                        addToPlaylistFragment,
                        elevationId + "hqcp_add_to_playlist").commit();
            }

            // the fragment exists so update it
            else {
                addToPlaylistFragment.refresh();
            }

            // set bound action flag
            addToPlaylistBound = true;
        }
    }

    /**
     * binds the app bar offset listener and shows the pending or the current display
     */
    private void updateBottomLayout() {

        // get the app bar and the main content
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.hqcp_app_bar);
        final RelativeLayout mainContent = (RelativeLayout) findViewById(R.id.hqcp_browser_main_content);
        final int toolbarHeight = ScreenUtils.dpToPx(this, 56);

        // move the content with the app bar
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // Content sits two toolbar heights down and rises as the app bar scrolls. With
                // toolbarHeight at 112 px (56dp at density 2), an offset of 0 gives 224 and an
                // offset of -112 gives 112. Math.abs makes the sign of the offset irrelevant.
                mainContent.setTranslationY(toolbarHeight + toolbarHeight - Math.abs(verticalOffset));
            }
        });

        // check for a pending display request
        byte operation = pendingOperation;
        // A pending request from the launching intent replaces re-showing the current display.
        // Operations 1, 4 and 5 force the channel (2), user (5) and group (4) displays. Operations
        // 2 and 3 open the section display (1) with sub state 1 or 0 without forcing, so its
        // layout switches only if the current category differs. Any other non-zero operation is
        // discarded and the current display is shown.
        boolean showCurrent = true;
        if (operation != 0 && pendingReference != null && pendingTitle != null) {

            if (pendingOperation == 1) {
                showDisplay((byte) 2, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                showCurrent = false;
            }

            else if (pendingOperation == 2) {
                showDisplay((byte) 1, (byte) 1, pendingReference, pendingTitle, false, false, false, false);
                showCurrent = false;
            }

            else if (pendingOperation == 3) {
                showDisplay((byte) 1, (byte) 0, pendingReference, pendingTitle, false, false, false, false);
                showCurrent = false;
            }

            else if (pendingOperation == 4) {
                showDisplay((byte) 5, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                showCurrent = false;
            }

            else if (pendingOperation == 5) {
                showDisplay((byte) 4, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                showCurrent = false;
            }

            // clear the pending request
            pendingOperation = 0;
            pendingReference = null;
            pendingTitle = null;
        }

        // show the current display
        if (showCurrent) {
            showDisplay(currentDisplayState, currentDisplaySubState, currentReference, currentTitle, false,
                    false, true, false);
        }
    }

    /**
     * Always returns false after animating the head for the mode.
     */
    @Override
    protected boolean isModeSupported(byte mode) {

        // animate the head for the given state
        animateHeadForState(mode);

        // do not perform normal actions
        return false;
    }

    /**
     * loadingShown lets this hide the top loading bar only once per activity instance; it is not
     * part of the saved state.
     */
    protected void hasApp() {

        // check the current state
        if (!loadingShown) {

            // set loading shown
            loadingShown = true;

            // hide the top loading bar
            setTopLoading(false, true);
        }
    }

    /**
     * toggles the top loading bar
     *
     * @param isLoading true to show loading, false to hide it
     * @param animate true to animate the change
     */
    @SuppressWarnings("ConstantConditions")
    private void setTopLoading(boolean isLoading, boolean animate) {

        // activate the loading icon
        ProgressBar loadingIcon = (ProgressBar) findViewById(R.id.hqcp_top_loading);

        // determine metadata
        boolean hasTransAbility = enableTranslucentStatus();

        // set the shadow visibility
        if (hasTransAbility) {

            // get the shadow and action views
            RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.hqcp_top_buttons);
            // Only with translucent status support does the action row alternate with the loading
            // bar. Otherwise the spinner is always hidden, whatever isLoading says.
            View actionShadow = findViewById(R.id.activity_mock_top_shadow);

            // animate the alpha
            if (animate) {

                // hide the layout
                if (isLoading) {
                    // The animated path only fades alpha and leaves the action row's visibility as
                    // it is.
                    Animations.alpha(actionLayout, 1.0f, 0f, null,
                            animationTimings.mediumDuration, animationTimings);
                }

                // show the layout
                else {

                    // set visible
                    Animations.alpha(actionLayout, 0f, 1.0f, null,
                            animationTimings.mediumDuration, animationTimings);
                }
            }

            // set visibility without animating
            else {

                // manually set
                actionLayout.setAlpha(isLoading ? 0f : 1f);
                // The instant path sets both alpha and visibility.
                actionLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            }

            // set the visibility
            actionShadow.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            loadingIcon.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        // no translucent status
        else {

            // hide the loading icon
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * called when the account icon has been pressed
     */
    public void onAccount(@SuppressWarnings("UnusedParameters") View view) {

        // display the account page
        if (showAdView()) {

            // display the account page next
            setPostAuthAction((byte) 0, null, null);

            // perform the action
            resetIfQueue();
        }

        else {
            // Without showAdView the request goes to showUserPage with post auth action 0 and no
            // id or title. With it, the account display opens directly through the post auth
            // action.
            showUserPage((byte) 0, null, null);
        }
    }

    /**
     * called when an item marks or un-marks a favourite operation from this page
     *
     * @param entry the media entry to operate on
     * @param action the action to be taken
     * @param type the type associated with the fragments host
     */
    protected void toggleFavourite(FeedJson.MediaItem entry, byte action, byte type) {

        // create the media entry
        MediaItem mediaEntry = MediaItem.fromHqcpEntry(getResources(), entry, type);

        // init the creation time
        mediaEntry.created = System.currentTimeMillis();

        // create favourites change task
        ImageUtils.FavouriteChange configuration = new ImageUtils.FavouriteChange();
        // created is set in milliseconds since the epoch before the change is handed on.
        configuration.action = action;
        configuration.entry = mediaEntry;

        // run the task on a different thread unless the favourite is removed
        if (action != 1) {

            // execute the task
            ImageUtils.FavouriteTask task = new ImageUtils.FavouriteTask(this, configuration, actionListener);
            // Every action except removal (1) runs on a new single-thread executor, and its result
            // comes back through actionListener. Removal is handled synchronously on the calling
            // thread.
            Executors.newSingleThreadExecutor().execute(task);
        }

        // handle the removal directly
        else {
            handleFavouriteResult(configuration);
        }
    }

    /**
     * Action 0 adds a favourite and 1 removes one, each with a toast. Action 2 adds the entry to
     * the queue, and 3 hands it to applyMediaItem. Other values and a null result do nothing.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleFavouriteResult(ImageUtils.FavouriteChange result) {

        // verify
        if (result != null) {

            // set the toast message
            String toastText = null;

            // determine which icon to display
            int iconId = 0;

            // add a favourite
            if (result.action == 0) {

                // set the message
                toastText = getResources().getString(R.string.resource_added_to_favourites, result.entry.displayName);

                // set the icon
                iconId = R.drawable.vector_favourite_marked;

                // set the new favourite
                FavoritesStore.addEntry(this, result.entry);
            }

            // remove a favourite
            else if (result.action == 1) {

                // set the message
                toastText = getResources().getString(R.string.resource_removed_from_favourites, result.entry.displayName);

                // set the icon
                iconId = R.drawable.vector_favourite_outline;

                // action specific removal
                FavoritesStore.removeByPath(this, result.entry.group, result.entry.path);
            }

            // play the entry
            else if (result.action == 3) {

                // play the queue
                applyMediaItem(result.entry);
            }

            // add to queue
            else if (result.action == 2) {

                // assign the queue
                app.enqueue(result.entry);

                // check for the queue display
                if (getBottomMode() != 2) {

                    // set the queue mode
                    setBottomMode((byte) 4, true);
                }

                // the queue is already visible so reset it
                else {
                    // When the bottom mode is already 2, the queue view is refreshed in place; any
                    // other mode switches to mode 4.
                    resumeBottomFragment();
                }
            }

            // display the message
            if (toastText != null) {
                Toaster.iconToast(this, toastText, iconId);
            }
        }
    }

    /**
     * sets the playlist item and shows the playlist
     */
    private void applyMediaItem(MediaItem favourite) {

        // check
        if (favourite != null && app != null) {

            // assign the playlist
            app.setCurrentMedia(favourite);

            // check for the add to playlist overlay
            if (showAdView()) {

                // bind the add to playlist fragment
                pauseBottomFragment();

                // set the playlist visible
                setPlaylistVisible(true, true, true);
            }

            // set the bottom mode
            else if (getBottomMode() != 3) {

                // set the playlist
                setBottomMode((byte) 3, true);
            }

            // resume the playlist
            else {
                // With showAdView, the add to playlist fragment is bound and forced visible.
                // Otherwise the bottom area switches to mode 3, or is refreshed if already in that
                // mode.
                resumeBottomFragment();
            }
        }
    }

    /**
     * slides the add to playlist container on or off screen
     *
     * @param slideIn true to slide the playlist on screen, false to slide it off
     * @param animate true to animate the playlist transition, false to only update its position
     * @param forceAnimationState true to evaluate the state even if it is the same as the current,
     *                            in which case it is not animated
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void setPlaylistVisible(boolean slideIn, boolean animate, boolean forceAnimationState) {

        // check the visibility state
        if (slideIn != playlistShown || forceAnimationState) {

            // update the display mode
            if (forceAnimationState && slideIn == playlistShown) {

                // the display mode is forced so do not animate
                animate = false;
            }

            // get the playlist container
            RelativeLayout playlistFragmentContainer = (RelativeLayout) findViewById(R.id.hqcp_add_to_playlist_fragment_container);

            // check the orientation
            Resources res = getResources();

            // update value
            int orientation = res.getConfiguration().orientation;
            // A call matching the current state does nothing unless forced, and a forced call with
            // the same state repositions without animation. playlistShown changes only when the
            // container exists and the screen size has two values.
            boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isTablet = res.getBoolean(R.bool.isTablet);

            // get the screen dimensions
            int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());

            // check view
            if (playlistFragmentContainer != null && screenSize.length == 2) {

                // set the initial width offset and height offsets
                if (isLand) {

                    // get the navigation bar width
                    int navigationWidth = getNavigationBarWidth();

                    // remove the navigation bar width
                    if (navigationWidth > 0) {
                        // The navigation bar width is taken off first, so the panel's right edge
                        // lands at the usable edge. A zero or negative width leaves the screen
                        // width as returned.
                        screenSize[0] = screenSize[0] - navigationWidth;
                    }

                    // determine view width
                    int playlistWidth = Math.round((isTablet ? 0.4f : 0.6f) * screenSize[0]);

                    // get the offset for the above values
                    float widthOffset = screenSize[0] - playlistWidth;

                    // animate or use instant positioning
                    if (animate) {
                        // Sliding in moves from the usable right edge to widthOffset, and sliding
                        // out reverses the pair.
                        Animations.x(playlistFragmentContainer, slideIn ? screenSize[0] : widthOffset,
                                slideIn ? widthOffset : screenSize[0], null, animationTimings.mediumDuration, animationTimings);
                    }

                    else {
                        // Without animation the x position is the shown position in both cases;
                        // GONE is what hides the panel.
                        playlistFragmentContainer.setX(widthOffset);
                        playlistFragmentContainer.setVisibility(slideIn ? View.VISIBLE : View.GONE);
                    }
                }

                else {

                    // determine view height
                    int playlistHeight = screenSize[1];

                    // get the offset for the above values
                    float heightOffset = screenSize[1] - playlistHeight;

                    // animate or use instant positioning
                    if (animate) {
                        // In portrait, playlistHeight equals the full screen height, so
                        // heightOffset is always 0. The panel covers the whole screen, sliding up
                        // from screenSize[1] to 0 when shown and back down when hidden.
                        Animations.y(playlistFragmentContainer, slideIn ? screenSize[1] : heightOffset,
                                slideIn ? heightOffset : screenSize[1], null, animationTimings.mediumDuration, animationTimings);
                    }

                    else {
                        // Without animation the panel is parked at y 0 in both cases, and only its
                        // visibility says whether it is shown.
                        playlistFragmentContainer.setY(heightOffset);
                        playlistFragmentContainer.setVisibility(slideIn ? View.VISIBLE : View.GONE);
                    }
                }

                // set the playlist shown
                playlistShown = slideIn;
            }
        }
    }

    /**
     * Null or empty queries are ignored. The search is stored with the display it was started from
     * as the back target.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSearchTermChanged(String query) {

        // determine query
        if (query != null && query.length() > 0) {

            // store the search term
            currentSearchTerm = query;

            // set the search title
            updateHeadTitle(getResources().getString(R.string.search));

            // hide search bar
            onActivityCancelSearch(null);

            // show the search display
            showDisplay((byte) 8, (byte) 100, query, query, true, false, false, true);
        }
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return true;
    }

    /**
     * animates the head text and the top buttons for the given search mode
     *
     * @param mode the new search mode
     */
    private void animateHeadForState(byte mode) {

        // get the previous mode
        byte previous = getSearchState();

        // true if the search is closed in the new mode
        boolean searchClosed = !(mode == 2 || mode == 1);

        // get the top head text
        TextView topHeadText = (TextView) findViewById(R.id.hqcp_top_head_text);
        // Modes 1 and 2 count as search open. Nothing moves when the mode is unchanged or goes
        // from 1 to 2.
        RelativeLayout topActionContainer = (RelativeLayout) findViewById(R.id.hqcp_top_buttons);

        // animate only on a mode change
        if (previous != mode && !(previous == 1 && mode == 2)) {

            // set the distance offset
            float shiftSize = dipToPx(16);
            float htDp = dipToPx(32);

            // animate
            float fromYHead = searchClosed ? - (topHeadText.getHeight() + htDp) : shiftSize;
            // Closing moves the head from above its own top, -(height + 32dp), down to 16dp, and
            // opening reverses it. With a 100 px tall head and dipToPx giving 32 for 16dp and 64
            // for 32dp, it travels between -164 and 32.
            float toYHead = searchClosed ? shiftSize : - (topHeadText.getHeight() + htDp);

            float fromYBuf = searchClosed ? - (topActionContainer.getHeight() + htDp) : shiftSize;
            float toYBuf = searchClosed ? shiftSize : - (topActionContainer.getHeight() + htDp);

            // animate the views
            Animations.y(topHeadText, fromYHead, toYHead, null, animationTimings.mediumDuration,
                    animationTimings);
            Animations.y(topActionContainer, fromYBuf, toYBuf, null,
                    animationTimings.mediumDuration, animationTimings);
        }
    }

    /**
     * Mode 1 shows the edit box, mode 2 the result text, and any other mode closes the bar. Mode 2
     * is applied instantly; the others slide.
     */
    @Override
    public void onSearchModeChanged(byte searchMode) {

        // get views
        BackHandleEditText searchBox = (BackHandleEditText) findViewById(R.id.activity_search_term);
        RelativeLayout searchBar = (RelativeLayout) findViewById(R.id.activity_search_container);
        ImageView searchIcon = (ImageView) findViewById(R.id.activity_search_toggle);
        TextView searchText = (TextView) findViewById(R.id.activity_search_result_text);

        // view visibilities
        boolean viewVisible = searchMode == 1 || searchMode == 2;

        // animate the head for the new mode
        isModeSupported(searchMode);

        int collapsedVisibility = viewVisible ? View.GONE : View.VISIBLE;
        int expandedVisibility = viewVisible ? View.VISIBLE : View.GONE;

        // show either the search box or the search result text
        if (viewVisible) {
            searchBox.setVisibility(searchMode == 1 ? View.VISIBLE : View.GONE);
            searchText.setVisibility(searchMode == 2 ? View.VISIBLE : View.GONE);
        }

        // get distances
        float htWithBuffer = dipToPx(32);
        // Both measure specs are UNSPECIFIED, so the bar gets its natural height even while GONE.
        float buffer = dipToPx(16);

        // initial measure of the search bar
        searchBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // resolve the height
        float height = searchBar.getMeasuredHeight();

        // With a measured height of 120 px, htWithBuffer 64 and buffer 32, opening slides the bar
        // from 184 to 32 and closing slides it from 32 to 184.
        if (searchMode != 2) {

            // animate the search bar
            Animations.y(searchBar, viewVisible ? height + htWithBuffer : buffer,
                    viewVisible ? buffer : htWithBuffer + height, null, animationTimings.mediumDuration, animationTimings);

            // show the search icon instantly when the search closes
            if (!viewVisible) {
                // On close the icon returns at once to y 0 and is made visible.
                searchIcon.setY(0f);
                searchIcon.setVisibility(View.VISIBLE);
            }

            // animate the search icon out
            else {
                // The search icon moves up by the bar's height as the bar comes in.
                Animations.y(searchIcon, 0f, - height, null, animationTimings.mediumDuration,
                        animationTimings);
            }
        }

        // instantly update the views
        else {

            // set the positions
            searchIcon.setY(- height);
            // Mode 2 places the icon out of view and the bar at 0 without animation.
            searchBar.setY(0f);

            // set the visibilities
            searchIcon.setVisibility(collapsedVisibility);
            searchBar.setVisibility(expandedVisibility);
        }
    }

    @Override
    public boolean isSearchSupported() {
        return true;
    }

    @Override
    protected void refreshLayout() {

        // get the progress bar
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.hqcp_top_loading);

        // update if not null
        if (loadingBar != null) {

            // set the color
            ViewUtils.tintProgressBar(loadingBar, ViewUtils.resolveColor(getResources(), R.color.primary_text));
        }
    }

    @Override
    public boolean hasPlayableQueue() {
        return true;
    }

    /**
     * opens the player associated with the host, using a shared element transition where supported. this method
     * obtains the required fields from the incoming {@link com.brivevio.caster.hqcp.json.FeedJson.MediaItem} to form a {@link
     * com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity.PlaybackState2}
     *
     * @param playerClass the host players class
     * @param entry the selected media item
     * @param extras transition fields computed while the item was displaying
     */
    protected void launchPlayer(Class<?> playerClass, final FeedJson.MediaItem entry, final ScreenUtils.ViewBounds extras) {

        // check if a launch is possible
        if (!launchingPlayer && !app.isPlayerOpen()) {

            // set launching
            launchingPlayer = true;

            // store the start position
            extras.startX = extras.x;

            // store the playback state
            final BaseHQCPPlayerActivity.PlaybackState2 playbackState = new BaseHQCPPlayerActivity.PlaybackState2();
            // launchingPlayer blocks a second launch until the player starts. It is cleared on a
            // plain start, or in startWithOptions once the thumbnail has loaded. No launch happens
            // while the app reports the player open. extras.startX keeps the x value from before
            // this launch.
            playbackState.mediaConfig = extras;
            playbackState.viewType = getResources().getConfiguration().orientation;
            // The second argument to setPlaybackState is true only for YouTubePlayerActivity.
            playbackState.mediaId = getMediaId(entry);

            // store to caster
            app.setPlaybackState(playbackState, playerClass == YouTubePlayerActivity.class);

            // create the player intent
            final Intent intent = new Intent(this, playerClass);
            intent.putExtra("operation", (byte) 1);

            // create shared transition if supported
            if (CastSession.getInstance().isCasting() && Build.VERSION.SDK_INT >= 21 && app.isSettingEnabled(104)
                    && playbackState.mediaId != null) {
                // The shared element transition is used only while casting, on API 21 or later,
                // with app setting 104 enabled and a media id present. Otherwise the player starts
                // directly.
                startSharedTransition(intent, playbackState);
            }

            else {

                // launch
                launchingPlayer = false;
                startActivity(intent);
            }
        }
    }

    /**
     * initializes the shared element reenter transition
     */
    @TargetApi(21)
    @SuppressLint("NewApi")
    private void setupSharedReenter() {

        // create shared transition if the api supports it
        if (Build.VERSION.SDK_INT >= 21) {

            // reenter
            ChangeBounds enterTransition = new ChangeBounds();
            // The reenter transition uses the animationTimings duration and hides the transition views
            // again when it ends.
            enterTransition.setDuration(animationTimings.mediumDuration);

            // add listener
            enterTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    // nothing to do
                }

                @Override
                public void onTransitionEnd(Transition transition) {

                    // reset the transition views
                    startPurchaseFlow();
                }
                @Override
                public void onTransitionCancel(Transition transition) {
                    // nothing to do
                }
                @Override
                public void onTransitionPause(Transition transition) {
                    // nothing to do
                }
                @Override
                public void onTransitionResume(Transition transition) {
                    // nothing to do
                }
            });

            // add the listener
            getWindow().setSharedElementReenterTransition(enterTransition);
        }
    }

    /**
     * resets and hides the shared transition views
     */
    private void startPurchaseFlow() {

        // check api
        if (Build.VERSION.SDK_INT >= 21) {

            // get the host container and image view
            RelativeLayout transitionRootLayout = (RelativeLayout) findViewById(R.id.hqcp_transition_root);
            // Resets only on API 21 and later, where the shared transition is used.
            ImageView transitionImage = (ImageView) findViewById(R.id.hqcp_transition_image);

            // verify
            if (transitionRootLayout != null && transitionImage != null) {

                // hide the image
                transitionImage.setImageResource(R.drawable.trans);
                transitionRootLayout.setBackgroundColor(ViewUtils.resolveColor(getResources(), R.color.transparent));
                transitionRootLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * positions the transition views, loads the thumbnail and then starts the player with a shared
     * element transition. if the required fields are missing the player is started normally
     *
     * @param intent the media players intent
     * @param playbackState the media state representing the players launch state
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void startSharedTransition(final Intent intent, final BaseHQCPPlayerActivity.PlaybackState2 playbackState) {

        // get the host container and image view
        RelativeLayout transitionRootLayout = (RelativeLayout) findViewById(R.id.hqcp_transition_root);
        ImageView transitionImage = (ImageView) findViewById(R.id.hqcp_transition_image);

        // flag for a normal launch
        boolean normalLaunch = true;

        // create shared transition if the fields are available
        if (playbackState != null && playbackState.mediaConfig != null && transitionRootLayout != null
                && transitionImage != null && playbackState.mediaId != null) {

            // configure listener
            setupSharedReenter();

            // get resources
            Resources res = getResources();

            // get the transition strings
            String backgroundString = res.getString(R.string.hqcp_transition_background);
            String imageString = res.getString(R.string.hqcp_transition_image);

            // obtain the transition animation
            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, Pair
                    .<View, String>create(transitionRootLayout, backgroundString), Pair
                    .<View, String>create(transitionImage, imageString));

            // start the player once the thumbnail is loaded
            ImageLoader.LoadListener listener = new ImageLoader.LoadListener() {
                @Override
                public void onImageLoaded(ImageView child, Bitmap thumbnail) {

                    // start the player
                    startWithOptions(intent, playbackState, options);
                }
            };

            // determine the screen size
            int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());

            // default size
            int defaultSize = 0;
            // The thumbnail load size is 260dp in landscape (orientation 2) and the full screen width
            // otherwise, for example 1080 px on a 1080 px wide screen.
            if (getScreenOrientation() == 2) {
                defaultSize = ScreenUtils.dpToPx(res, 260);
            }

            else {
                defaultSize = screenSize[0];
            }

            // the set the playback state size and bounds
            RelativeLayout.LayoutParams backgroundTransitionParameters = new RelativeLayout.LayoutParams(
                    playbackState.mediaConfig.width, playbackState.mediaConfig.height);

            RelativeLayout.LayoutParams imageTransitionParameters = new RelativeLayout.LayoutParams(
                    playbackState.mediaConfig.width, playbackState.mediaConfig.height);

            // set the layout size
            transitionRootLayout.setLayoutParams(backgroundTransitionParameters);
            transitionImage.setLayoutParams(imageTransitionParameters);

            // set the position
            transitionRootLayout.setX(playbackState.mediaConfig.x + ScreenUtils.dpToPx(res, 16));
            // The root view takes the item's recorded width, height and y position, and its x is
            // shifted right by 16dp.
            transitionRootLayout.setY(playbackState.mediaConfig.y);

            // load the thumbnail
            ImageLoader loader = new ImageLoader(this);
            // The player starts from the load callback, so the shared image already holds the
            // thumbnail when the transition begins. Setting normalLaunch to false keeps the direct
            // start below from also running.
            loader.loadFull(playbackState.mediaId, transitionImage, defaultSize, listener, false);

            // clear normal launch flag
            normalLaunch = false;
        }

        // launch normally
        if (normalLaunch) {

            // set launching
            launchingPlayer = false;

            // start without a transition
            startActivity(intent);
        }
    }

    /**
     * starts the player with transition options
     *
     * @param intent the player intent
     * @param playbackState the playbackState state
     * @param transitionOptions the transition options
     */
    @TargetApi(21)
    private void startWithOptions(Intent intent, BaseHQCPPlayerActivity.PlaybackState2 playbackState,
            ActivityOptions transitionOptions) {

        // verify intent
        if (intent != null) {

            // set launching
            launchingPlayer = false;

            // check transitionOptions
            if (playbackState != null && transitionOptions != null) {

                // set post transition
                app.setPendingDisplay(true);

                // start the intent with transitionOptions
                startActivity(intent, transitionOptions.toBundle());
            }

            // start the transition normally
            else {
                // postTransition is flagged before startActivity. Without options or a playback
                // state, the player starts with no transition.
                startActivity(intent);
            }
        }
    }

    /**
     * The title is set first, then the head is rebound with animation for the newly selected page.
     */
    @Override
    public void onFragmentChanged(PagerBaseFragment newFragment) {

        // set the title
        updateHeadTitle(currentTitle);

        // update top components
        bindFragment(newFragment, true);
    }

    @Override
    public boolean isMediaAvailable() {
        return false;
    }

    @Override
    public boolean hasTopBar() {
        return true;
    }

    /**
     * called on first initialization when no state is restored
     */
    protected abstract void updateOrientation();

    /**
     * @return the search hint
     */
    protected abstract String registerReceivers();

    /**
     * called when the add to playlist fragment is dismissed
     */
    protected abstract void unregisterReceivers();

    /**
     * gets the appropriate subtitle based on implementation
     *
     * @return the subtitle
     */
    protected abstract String getSubtitle();

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getHomeHolder();

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getSectionHolder(byte interfaceMode, String containerId, String title);

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getChannelHolder(byte interfaceMode, String containerId);

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getAccountHolder();

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getGroupHolder(byte interfaceMode, String containerId);

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getUserHolder(byte interfaceMode, String containerId);

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getAddCommentHolder();

    /**
     * initializes and returns a new search fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot setWindowTitle(String containerId);

    /**
     * initializes and returns a new fragment slot
     *
     * @return the viable fragment slot
     */
    protected abstract FragmentSlot getCategoryHolder(byte interfaceMode, String containerId);

    /**
     * shows the user page
     */
    protected abstract void showUserPage(byte postAuthAction, String postAuthId, String postAuthTitle);

    /**
     * checks the restored fragment flags
     *
     * @return true if the displays must be rebuilt instead of restored
     */
    protected abstract boolean canRestoreDisplays(boolean homeFragmentBound, boolean channelFragmentBound,
            boolean accountFragmentBound, boolean userFragmentBound, boolean groupFragmentBound,
            boolean categoryFragmentBound, boolean searchFragmentBound, boolean addToPlaylistBound);

    /**
     * shows the category page
     */
    protected abstract void showCategoryPage(byte postAuthAction, String postAuthChannelId, String postAuthTitle);

    /**
     * called when a new playlist is created from the add to playlist fragment
     */
    protected abstract void notifyItemAction(String mediaId, byte action, String tagId);

    /**
     * called when an existing playlist is selected in the add to playlist fragment
     */
    protected abstract void notifyItemChanged(String activeId, String itemId);

    /**
     * obtains the media id for a given {@link com.brivevio.caster.hqcp.json.FeedJson.MediaItem}
     *
     * @param mediaItem the media item
     */
    protected abstract String getMediaId(FeedJson.MediaItem mediaItem);

    /**
     * @return the prefix for the fragment tags
     */
    protected abstract String applyElevation();

    /**
     * @return true if the top loading bar can be shown
     */
    protected abstract boolean enableTranslucentStatus();

    /**
     * @return true to show the account page and the add to playlist overlay from this activity
     */
    protected abstract boolean showAdView();

    /**
     * initializes and returns the add to playlist fragment slot
     */
    protected abstract PlaylistSlot initAds();

    /**
     * holder for the add to playlist fragment
     */
    public class PlaylistSlot {
        /**
         * isNew false makes pauseBottomFragment add the fragment; true makes it refresh the
         * fragment instead.
         */
        final AddToPlaylistFragment fragment;
        final boolean isNew;

        public PlaylistSlot(AddToPlaylistFragment fragment, boolean isNew) {
            this.fragment = fragment;
            this.isNew = isNew;
        }
    }

    /**
     * holder for a display fragment
     */
    public class FragmentSlot {
        /**
         * isNew false makes bindDisplayFragment add the fragment to its container; true skips the
         * transaction.
         */
        final PagerBaseFragment fragment;
        final boolean isNew;

        public FragmentSlot(PagerBaseFragment fragment, boolean isNew) {
            this.fragment = fragment;
            this.isNew = isNew;
        }
    }

    /**
     * The create, select and message callbacks hide the panel instantly, while dismiss, closing and
     * dismissed slide it out. Only dismiss also calls unregisterReceivers.
     */
    private final AddToPlaylistFragment.AddToPlaylistListener playlistListener =
            new AddToPlaylistFragment.AddToPlaylistListener() {

        @Override
        public void onCreatePlaylist(String playlistId, byte trackLimit, String listId) {

            // notify the host
            notifyItemAction(playlistId, trackLimit, listId);

            // hide the playlist
            setPlaylistVisible(false, false, false);
        }

        @Override
        public void onExistingPlaylistSelected(String playlistName, String trackId) {

            // notify of the selected list
            notifyItemChanged(playlistName, trackId);

            // hide the playlist
            setPlaylistVisible(false, false, false);
        }

        @Override
        public void onItemSelected(String messageText, int iconId) {

            // hide the playlist
            setPlaylistVisible(false, false, false);

            // show the message
            showToast(messageText, iconId);
        }

        @Override
        public void onDismiss() {

            // notify the host and hide the playlist
            unregisterReceivers();
            setPlaylistVisible(false, true, false);
        }

        @Override
        public void onClosing() {
            setPlaylistVisible(false, true, false);
        }

        @Override
        public void onDismissed() {
            setPlaylistVisible(false, true, false);
        }
    };

}
