/*
 * Hosts a music library browser built on a six-page ViewPager whose pages are MusicBrowserFragment
 * instances, with a scrollable tab strip, a search page at the end and a shared top bar. Fragments
 * report choices through one selection callback, and the activity turns each into a tab color, a
 * header color animation, a page jump, a favourite change, a queue update or a launch of
 * MusicPlayerActivity. Starting playback gets album colors from a cached JSON store or from a
 * background thread. It then opens the player with or without a shared-element transition built
 * from temporary views added to the root layout. Search terms run on a background loader whose
 * results reach the search page through the pager adapter. Display, page, color and search state
 * is written to the bundle and read back in onCreate before the pager is built.
 */
package com.brivevio.caster.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.CellMetrics;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.browse.SectionLoader;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.util.LockableViewPager;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Activity state is kept in fields rather than views, so onSaveInstanceState can write it out and
 * onCreate can read it back before the pager exists.
 */
public class MusicBrowserActivity extends BaseActivity
{
    // displays
    private final static byte DISPLAY_TOGGLE_STATE = 0;
    /**
     * The two values compared against displayState. In the pager state startPlayback takes its
     * screen bounds from transitionHolder, and startSceneTransition places its holder differently
     * depending on which one is current.
     */
    private final static byte DISPLAY_PAGER_STATE = 1;

    // state
    private byte displayState = 0;
    /**
     * -1 means no previous display state. openTrack resets it to 0 when it jumps to a detail page,
     * and it round-trips through the bundle under "previous_display_state".
     */
    private byte previousDisplayState = -1;
    /**
     * Guards updateOrientation so the pager and tabs are built once, whether from onCreate
     * (storage permission already held) or later from onDataReady.
     */
    private boolean pagerInitialized = false;
    /**
     * Set by bindSearchListeners, so onDataReady only calls that method itself when onResume has
     * not already done so.
     */
    private boolean contentLoaded = false;
    /**
     * Defaults to true on a fresh start and is otherwise taken from the bundle.
     */
    private boolean toggleDisplayStateVisible;
    /**
     * Last submitted search term, possibly empty. It is shown in the result label when the search
     * views are set up, and the search page opens the keyboard only while it is null or empty.
     */
    private String searchTerm6;
    /**
     * Page restored from the bundle and applied by updateOrientation. onSaveInstanceState writes
     * the pager's live current item instead, and openTrack overwrites this field with the page it
     * jumps to.
     */
    private int currentPage;

    // color/theming
    private int[] tabColors;
    private int topColor;
    /**
     * Last color the top container was animated to by openSection. A value of 0 is replaced by
     * black before animating, so the first animation starts from black.
     */
    private int actionColor;
    /**
     * Status bar color to reapply on resume, where 0 means none is stored. With 0, getHeaderColor
     * falls back to the superclass color and bindSearchListeners skips reapplying it.
     * startSceneTransition writes 0 here when it fades the top bar out.
     */
    private int statusBarColor;
    private int navBarColor;
    private boolean topSchemeIsDark = false;
    private boolean subStateSchemeIsDark;
    private boolean secondarySubStateOpen;
    /**
     * Set while startPlayback prepares to open the player, so a second tap cannot start another
     * launch. The launch paths clear it right after calling startActivity.
     */
    private boolean transitionInProgress = false;

    // view pager components + listeners
    private MusicPagerAdapter pagerAdapter;

    /**
     * Card and thumbnail of the grid item used as the transition source. startPlayback reads their
     * bounds in the pager display state, and openTrack removes the card from the root and drops
     * the reference.
     */
    private AudioViewBuilder.GridViews transitionHolder;
    /**
     * Filled lazily by onPageScrolled the first time it runs, so each lookup happens once, after
     * the layout exists.
     */
    private RelativeLayout topContainer, searchContainer, topButtonsContainer;
    private TextView headText;
    /**
     * When true, the next isModeSupported call treats the change as a return motion and clears the
     * flag. With mode 0 it also forces the animation.
     */
    private boolean searchClosePending;

    /**
     * Empties the search field, refocuses it and hands the search page an empty array so the old
     * results disappear.
     */
    private final View.OnClickListener clearSearchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            BackHandleEditText editText = (BackHandleEditText)MusicBrowserActivity.this.findViewById(R.id.activity_search_term);

            if (editText != null)
            {
                editText.setText("");
                editText.requestFocus();
            }

            if (pagerAdapter != null)
            {
                // clear the search results
                pagerAdapter.setTracks(new MediaQueries.MediaItem[0]);
            }
        }
    };
    /**
     * Drives the search strip from the pager. While the user swipes from page 4 to the search
     * page, the head text and buttons slide up and the search strip slides in, in proportion to
     * the swipe.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (topContainer == null)
                topContainer = (RelativeLayout)MusicBrowserActivity.this.findViewById(R.id.activity_top_container);
            if (searchContainer == null)
                searchContainer = (RelativeLayout)MusicBrowserActivity.this.findViewById(R.id.activity_search_container);
            if (topButtonsContainer == null)
                topButtonsContainer = (RelativeLayout)MusicBrowserActivity.this.findViewById(R.id.activity_top_buttons);
            if (headText == null)
                headText = (TextView) MusicBrowserActivity.this.findViewById(R.id.activity_head_text);

            // Position 4 with a positive offset means the pager sits between page 4 and page 5
            // (search). With offset 0.5, a 100px head text moves to -50px and an 80px search strip
            // sits at 40px, halfway in. ViewPager also calls this with offset 0 once a page
            // settles, so landing on page 4 takes the else branch and hides the strip.
            if (position == 4 &&
                positionOffset > 0f)
            {
                // slide the search strip in while scrolling towards the search page
                searchContainer.setVisibility(View.VISIBLE);

                int h1 = headText.getHeight();
                int h2 = topButtonsContainer.getHeight();
                float h3 = searchContainer.getHeight();

                headText.setTranslationY(-h1 * positionOffset);
                topButtonsContainer.setTranslationY(-h2 * positionOffset);
                searchContainer.setTranslationY(h3 - (h3 * positionOffset));
            }
            else if (position == 5)
            {
                // On the search page itself only the keyboard is requested, and the translations
                // stay where the last partial swipe left them.
                showSearchKeyboard2();
            }
            else
            {
                // Any other page resets the translations and hides the strip and keyboard, which
                // also covers scrolling back away from the search page.
                headText.setTranslationY(0f);
                topButtonsContainer.setTranslationY(0f);
                searchContainer.setVisibility(View.GONE);
                hideSearchKeyboard2();
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // handle colors
            configureSystemBars();

            // The keyboard opens on arrival at the search page only when no term has been
            // submitted yet, so returning to existing results does not cover them.
            if (position == 5)
            {
                if (searchTerm6 == null || searchTerm6.length() == 0)
                    showSearchKeyboard2();
            }
            else
            {
                hideSearchKeyboard2();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    // keyboard stuff
    private boolean keyboardVisible = false;
    /**
     * keyboardVisible stops repeated showSoftInput calls, since onPageScrolled calls this on every
     * scroll event at the search page. The flag is set only when the field actually takes focus.
     */
    private void showSearchKeyboard2()
    {
        BackHandleEditText editText =
            (BackHandleEditText)findViewById(R.id.activity_search_term);

        if (editText != null &&
            !keyboardVisible &&
            editText.requestFocus())
        {
            // show the search keyboard!
            InputMethodManager mgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

            if (mgr != null)
            {
                mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }

            keyboardVisible = true; // set our flag
        }
    }
    /**
     * Hides the keyboard only if keyboardVisible says this activity opened it. Clearing the flag
     * lets the next visit to the search page open it again.
     */
    private void hideSearchKeyboard2()
    {
        BackHandleEditText editText =
            (BackHandleEditText)findViewById(R.id.activity_search_term);

        if (editText != null &&
            keyboardVisible)
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

            if (mgr != null)
            {
                mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            keyboardVisible = false;
        }
    }
    /**
     * The last page is the search page, because getCount returns NUM_PAGES and TAB_SEARCH is
     * NUM_PAGES - 1.
     */
    @Override
    public void onActivitySearchToggle(View view)
    {
        // jump to the search page
        LockableViewPager pager = (LockableViewPager)findViewById(R.id.music_view_pager);

        if (pager != null &&
            pagerAdapter != null)
        {
            pager.setCurrentItem(pagerAdapter.getCount() - 1);
        }
    }

    @Override
    protected void onActivityResult1(int requestCode, Intent data)
    {
        // Either of these two request codes refreshes the sub adapter of every fragment that
        // exists.
        if (requestCode == 1043 ||
            requestCode == 1048)
        {
            // update fragments
            if (pagerAdapter != null)
                pagerAdapter.refreshFragments();
        }
    }

    /**
     * Window features must be requested before setContentView adds content, which fixes the order
     * of the first two steps. Saved state is read before updateOrientation so the pager opens on
     * the restored page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the content view
        setContentView(R.layout.music);

        // call on create before anything else
        super.onCreate(savedInstanceState);

        // check for saved data
        if (savedInstanceState != null)
        {
            // grab the current state from the bundle
            this.displayState = savedInstanceState.getByte("current_display_state");
            // getByte returns 0 for a missing key, so an absent display state becomes
            // DISPLAY_TOGGLE_STATE. The term and the page use containsKey to choose null and 0
            // explicitly.
            this.searchTerm6 = savedInstanceState.containsKey("current_search_term") ?
                savedInstanceState.getString("current_search_term") : null;
            this.previousDisplayState = savedInstanceState.getByte(
                "previous_display_state");
            this.currentPage =
                savedInstanceState.containsKey("current_page") ?
                    savedInstanceState.getInt("current_page") : 0;
            this.topColor = savedInstanceState.getInt("current_top_color");
            this.statusBarColor = savedInstanceState.getInt("current_status_color");
            this.navBarColor = savedInstanceState.getInt("current_nav_color");
            this.topSchemeIsDark = savedInstanceState.getBoolean("current_top_scheme_is_dark");
            this.subStateSchemeIsDark =
                savedInstanceState.getBoolean("sub_state_scheme_is_dark");
            this.secondarySubStateOpen =
                savedInstanceState.getBoolean("secondary_sub_state_open");
            this.toggleDisplayStateVisible =
                savedInstanceState.getBoolean("toggle_display_state_is_visible");
        }
        else
        {
            // A fresh start shows the toggle display state.
            this.toggleDisplayStateVisible = true;
        }

        // has permission check..
        if (GeneralUtils.hasStoragePermission(this))
            updateOrientation();
    }

    @Override
    protected void onDataReady()
    {
        // onCreate builds the pager only when storage permission is held, so this covers a pager
        // that was skipped there. pagerInitialized keeps it from being built twice.
        if (!this.pagerInitialized)
            this.updateOrientation();
        // contentLoaded is already true when onResume ran with permission, so this only fills in
        // when that did not happen.
        if (!this.contentLoaded)
        {
            this.bindSearchListeners();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Gated on storage permission, like the pager setup in onCreate.
        if (GeneralUtils.hasStoragePermission(this))
        {
            this.bindSearchListeners();
        }
    }

    // restores colors and padding and refreshes the fragments
    private void bindSearchListeners()
    {
        // Marks the content as set up so onDataReady does not repeat this.
        this.contentLoaded = true;

        // On Lollipop and later, removes any shared-element holder views still in the root from an
        // earlier player launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.initAds();

        // reset colors here
        if (this.statusBarColor != 0)
            this.setStatusBarColor2(this.statusBarColor);

        // apply padding to fragments!
        this.updatePagerPadding();

        // Fragments that have not been instantiated yet are skipped.
        if (this.pagerAdapter != null)
            this.pagerAdapter.refreshFragments();
    }

    /**
     * super.onDestroy runs first, then each existing fragment resets its adapters.
     */
    @Override
    public void onDestroy()
    {
        // call superclass
        super.onDestroy();

        // release fragment resources
        if (this.pagerAdapter != null)
            this.pagerAdapter.releaseFragments();
    }

    @Override
    public void onSaveInstanceState(Bundle outSave)
    {
        super.onSaveInstanceState(outSave);

        // get current page
        LockableViewPager pager = (LockableViewPager)
            MusicBrowserActivity.this.findViewById(R.id.music_view_pager);
        // The pager's live item is saved rather than currentPage, so the page the user swiped to
        // is the one restored.
        int currentPage = pager != null ? pager.getCurrentItem() : 0;

        // save the state to handle recreation
        outSave.putString("current_search_term", this.searchTerm6);
        // Each key written here is read back in onCreate.
        outSave.putByte("current_display_state", this.displayState);
        outSave.putByte("previous_display_state", this.previousDisplayState);
        outSave.putInt("current_page", currentPage);
        outSave.putInt("current_top_color", this.topColor);
        outSave.putInt("current_status_color", this.statusBarColor);
        outSave.putInt("current_nav_color", this.navBarColor);
        outSave.putBoolean("current_top_scheme_is_dark", this.topSchemeIsDark);
        outSave.putBoolean("sub_state_scheme_is_dark", this.subStateSchemeIsDark);
        outSave.putBoolean("secondary_sub_state_open", this.secondarySubStateOpen);
        outSave.putBoolean("toggle_display_state_is_visible", this.toggleDisplayStateVisible);
    }

    @Override
    public void onBackPressed()
    {
        // determine if the menu is open or closed!

        if (this.isNavDrawerOpen())
        {
            // close the menu
            this.closeNavDrawer();
        }
        else
        {
            // let the current fragment handle back first
            boolean hasPending = false;

            // A fragment whose handleBackPress returns true consumes the press. Only otherwise
            // does the default back handling run.
            ViewPager pager = (ViewPager)this.findViewById(R.id.music_view_pager);
            if (pager != null &&
                this.pagerAdapter != null &&
                this.pagerAdapter.hasPendingItems(pager.getCurrentItem()))
            {
                hasPending = true;
            }

            if (!hasPending)
                super.onBackPressed();
        }
    }

    // stores and applies the status bar color
    private void applyCastState(int startColor)
    {
        // Stores the color so getHeaderColor and bindSearchListeners can reuse it. Passing 0
        // stores "no color", although 0 is still applied to the status bar right away.
        this.statusBarColor = startColor;
        this.setStatusBarColor2(startColor);
    }

    // sets up the view pager and the tabs
    private void updateOrientation()
    {
        // set pager flag
        this.pagerInitialized = true;

        // set up the search views
        this.registerReceivers();

        // set up tab colors
        this.tabColors = new int[5];

        // black should be the fallback colors when theming is not available
        for (int i=0; i<5; i++)
        {
            // Tab colors start black, and setTabColor later overwrites single entries. The five
            // entries cover tab indices 0 to 4; the search tab has none.
            this.tabColors[i] = Color.BLACK;
        }

        // create adapter
        pagerAdapter = new MusicBrowserActivity.MusicPagerAdapter(
            this.getSupportFragmentManager());

        // get components
        LockableViewPager musicViewPager = (LockableViewPager)findViewById(
            R.id.music_view_pager);
        // The pager is wired up before the tab strip, because setupWithViewPager reads the
        // adapter.
        TabLayout tabLayout = (TabLayout)findViewById(R.id.music_tabs);

        // set up adapter for view pager
        musicViewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps all six pages alive, since every page is within five of any other.
        // Once created, each fragment therefore stays reachable through setTracks,
        // refreshFragments and applyPadding.
        musicViewPager.setOffscreenPageLimit(5);
        // The restored page is set before the listener is attached, so restoring it does not run
        // onPageSelected or onPageScrolled.
        musicViewPager.setCurrentItem(this.currentPage);
        musicViewPager.addOnPageChangeListener(pageChangeListener);

        // set up tab strip
        Resources res = this.getResources();
        tabLayout.setSelectedTabIndicatorColor(ViewUtils.resolveColor(res,
            R.color.secondary_black));
        tabLayout.setTabTextColors(ViewUtils.resolveColor(res,
            R.color.dim_black), ViewUtils.resolveColor(res,
            R.color.tertiary_black));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle, which is
        // why the custom views are attached afterwards.
        tabLayout.setupWithViewPager(musicViewPager);

        // LayoutInflater for custom tab layout
        LayoutInflater inflater = LayoutInflater.from(this);

        // color for icons...
        int iconTint = ViewUtils.resolveColor(res, R.color.dark_icon);

        // for each tab
        // set custom layouts
        int tabCount = tabLayout.getTabCount();
        VectorDrawableCompat drawable = null;

        if (tabCount > 0)
        {
            // For each tab, a custom_tab layout is inflated and its icon view is tinted with the
            // vector that launchSection gives for that index. The same drawable is also set as the
            // tab icon.
            for (int i = 0; i < tabCount; i++)
            {
                // get tab at index position
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                if (tab != null)
                {
                    // get root
                    RelativeLayout root = (RelativeLayout) inflater.inflate(
                        R.layout.custom_tab, tabLayout, false);
                    IconView vector = (IconView) root.findViewById(android.R.id.icon);

                    // create drawable
                    if (vector != null)
                    {
                        drawable = vector.setVectorIcon(
                            launchSection(i), iconTint);
                    }

                    // set custom view
                    tab.setCustomView(root);

                    // set icon for tab
                    if (drawable != null)
                        tab.setIcon(drawable);
                }
            }
        }
    }

    // sets up the search field, its clear button and the result label
    private void registerReceivers()
    {
        // views
        BackHandleEditText searchTerm = (BackHandleEditText)this.findViewById(
            R.id.activity_search_term);

        // All search wiring depends on the field existing; without it nothing here is set up.
        if (searchTerm != null)
        {
            IconView clearSearch = (IconView)findViewById(
                R.id.activity_cancel_search);

            // add button listeners
            if (clearSearch != null)
                clearSearch.setOnClickListener(this.clearSearchListener);

            // set default hint text
            Resources res = this.getResources();
            // The hint is the search_name string formatted with the music label.
            searchTerm.setHint(res.getString(R.string.search_name,
                res.getString(R.string.home_item_music)));

            searchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    /*
                        supported keys
                        IME_ACTION_DONE ........ 6
                        IME_ACTION_GO .......... 2
                        IME_ACTION_NEXT ........ 5
                        KEYCODE_ENTER .......... 66
                    */

                    if (event != null || actionId >= 0)
                    {
                        // get the key code
                        int key = event == null ? -1 : event.getKeyCode();

                        // check value
                        if (key == 66 || actionId == 6 || actionId == 2 || actionId == 5)
                        {
                            // submit query
                            MusicBrowserActivity.this.submitSearch2();
                        }
                    }

                    // Returning false leaves the event unconsumed, so the system's default
                    // handling of the action still runs after the search is submitted.
                    return false;
                }
            });

            TextView searchResultText = (TextView)findViewById(
                R.id.activity_search_result_text);

            // set edit text to visible
            searchTerm.setVisibility(View.VISIBLE);
            // The result label starts hidden and only receives the restored term as its text.
            searchResultText.setVisibility(View.GONE);

            if (this.searchTerm6 != null)
            {
                searchResultText.setText(this.searchTerm6);
            }
        }
    }

    // reads the search field and starts the search
    private void submitSearch2()
    {
        // views
        BackHandleEditText editText = (BackHandleEditText)this.findViewById(
        R.id.activity_search_term);

        if (editText != null &&
            editText.getText() != null)
        {
            // get the term value
            String term = editText.getText().toString();

            // A non-empty term clears the field and moves into the result label. An empty term
            // leaves both unchanged but is still stored and passed on.
            if (term.length() > 0)
            {
                // clear
                editText.setText("");

                // update label
                TextView searchLabel = (TextView)this.findViewById(R.id.activity_search_result_text);
                searchLabel.setText(term);
            }

            // Stored before the query so onSaveInstanceState and the search page keyboard check
            // see the new term. setWindowTitle then skips the query if it equals the last one.
            this.searchTerm6 = term;
            this.onSearchTermChanged(term);

            // close the keyboard
            hideSearchKeyboard2();
        }
    }

    // runs a search query unless it equals the last one
    private void setWindowTitle(String term)
    {
        // Null terms are ignored.
        if (term != null)
        {
            // Only a term different from lastSearchQuery starts a load, so submitting "rock" twice
            // queries once. The comparison is exact, so "Rock" would query again.
            if (this.lastSearchQuery == null ||
                !this.lastSearchQuery.equals(term))
            {
                this.lastSearchQuery = term;

                // query database
                SectionLoader sectionLoader = new SectionLoader(
                    this, term, new Handler(), this.tracksListener);
                // Each new query gets its own single-thread executor. SectionLoader receives a
                // Handler created on the calling thread and tracksListener, which routes the
                // results to the search page.
                Executors.newSingleThreadExecutor().execute(sectionLoader);
            }
        }
    }
    /**
     * Called through tracksListener once SectionLoader has results.
     */
    private void setTrackResults(MediaQueries.MediaItem[] trackResults)
    {
        // send to adapter
        if (this.pagerAdapter != null)
            this.pagerAdapter.setTracks(trackResults);
    }

    /**
     * Last term sent to SectionLoader; only setWindowTitle reads and writes it.
     */
    private String lastSearchQuery;
    @Override
    protected void onSearchTermChanged(String term)
    {
        this.setWindowTitle(term);
    }
    @Override
    public void onSearchSubmitted(String term)
    {
        // Takes the same path as a submit from the field, but leaves the field and the result
        // label untouched.
        this.onSearchTermChanged(term);
    }

    // animates the top container to the given color
    private void openSection(int color)
    {
        // Animates the top container from actionColor to the new value and then records it, so the
        // next call starts from there. Callers pass either black or the int a fragment reports
        // through onSortAndPositionChanged.
        RelativeLayout searchStrip = (RelativeLayout) this.
            findViewById(R.id.activity_top_container);

        if (this.actionColor == 0)
            this.actionColor = Color.BLACK;

        if (searchStrip != null)
        {
            Animations.actionColoring(this, searchStrip,
                this.actionColor, this.actionColor, color, color,
                this.animationTimings.mediumDuration, this.animationTimings);
        }

        // update current color
        this.actionColor = color;
    }
    private void setTabColor(byte page, int color)
    {
        if (this.tabColors != null)
        {
            // translate sort context into tab index
            int tabIndex = -1;

            // Maps a fragment's sort mode back to its tab index, the inverse of getItem. Albums
            // use sort mode 2 at tab 0, artists 1 at tab 1, songs 0 at tab 2, playlists 4 at tab 3
            // and genres 3 at tab 4. Sort mode 9 (search) and any other value leave tabIndex at -1
            // and change nothing.
            if (page == 2)
            {
                tabIndex = 0;
            }
            else if (page == 1)
            {
                tabIndex = 1;
            }
            else if (page == 0)
            {
                tabIndex = 2;
            }
            else if (page == 4)
            {
                tabIndex = 3;
            }
            else if (page == 3)
            {
                tabIndex = 4;
            }

            if (tabIndex >= 0 &&
                tabIndex < this.tabColors.length)
            {
                // set the color at index
                this.tabColors[tabIndex] = color;
            }
        }
    }
    /**
     * Returns the tab icon for a pager index. Indices outside 0 to 5 get R.drawable.trans.
     */
    private static int launchSection(int index)
    {
        switch (index)
        {
            case MusicPagerAdapter.TAB_ALBUMS:
                return R.drawable.vector_audio_album;
            case MusicPagerAdapter.TAB_ARTISTS:
                return R.drawable.vector_audio_artist;
            case MusicPagerAdapter.TAB_SONGS:
                return R.drawable.vector_audio;
            case MusicPagerAdapter.TAB_PLAYLISTS:
                return R.drawable.vector_audio_playlist;
            case MusicPagerAdapter.TAB_GENRES:
                return R.drawable.vector_audio_genre;
            case MusicPagerAdapter.TAB_SEARCH:
                return R.drawable.vector_search;
        }

        return R.drawable.trans;
    }

    // view pager implementation
    private class MusicPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * These tab indices double as page positions; getItem turns them into the fragment sort
         * modes that setTabColor maps back.
         */
        static final int TAB_ALBUMS = 0;
        static final int TAB_ARTISTS = 1;
        static final int TAB_SONGS = 2;
        static final int TAB_PLAYLISTS = 3;
        static final int TAB_GENRES = 4;
        static final int TAB_SEARCH = 5;
        /**
         * Six pages, while tabColors only covers the first five.
         */
        static final int NUM_PAGES = 6;

        private final FragmentManager fragmentManager;
        /**
         * One slot per page, filled by getItem and instantiateItem; a slot stays null until its
         * page is created.
         */
        private MusicBrowserFragment[] fragments;
        /**
         * Page of a selection that arrived before its fragment existed, with -1 for none. Only one
         * is held, so a second pending selection replaces the first.
         */
        private int pendingPage = -1;
        private byte pendingDisplayState = -1;
        private long pendingId = -1L;

        MusicPagerAdapter(FragmentManager fm)
        {
            // call super with fragment manager instance
            super(fm);

            // cache
            this.fragmentManager = fm;
            this.fragments = new MusicBrowserFragment[NUM_PAGES];
        }

        /**
         * Returns null for indices outside 0 to 5.
         */
        public String getTabTitle(int position)
        {
            int stringResource = 0;

            if (position == TAB_ALBUMS)
                stringResource = R.string.audio_sort_albums;
            else if (position == TAB_ARTISTS)
                stringResource = R.string.audio_sort_artists;
            else if (position == TAB_SONGS)
                stringResource = R.string.audio_sort_songs;
            else if (position == TAB_PLAYLISTS)
                stringResource = R.string.audio_sort_playlists;
            else if (position == TAB_GENRES)
                stringResource = R.string.audio_sort_genres;
            else if (position == TAB_SEARCH)
                stringResource = R.string.search;

            return stringResource != 0 ?
                MusicBrowserActivity.this.getResources().getString(stringResource) :
                null;
        }

        /**
         * Reuses the cached fragment for a position or creates one. It then reapplies bottom
         * padding (72dp in bottom media mode, 8dp otherwise) and initializes the fragment with its
         * sort mode and the shared selection callback. For example, position 3 (playlists) gives
         * sort mode 4, and any position not named falls to 2.
         */
        @Override
        public Fragment getItem(int pos)
        {
            // calculate the type of content we need
            int sortMode = pos == TAB_ARTISTS ? 1 :
                (pos == TAB_SONGS ? 0 :
                    (pos == TAB_PLAYLISTS ? 4 :
                        (pos == TAB_GENRES ? 3 :
                            (pos == TAB_SEARCH ? 9 : 2))));

            if (this.fragments[pos] == null)
            {
                this.fragments[pos] = new MusicBrowserFragment();
            }

            // set padding
            this.fragments[pos].setBottomPadding(ScreenUtils.dpToPx(
                MusicBrowserActivity.this.getResources(),
                    MusicBrowserActivity.this.isBottomMediaMode() ? 72 : 8));

            this.fragments[pos].initialize((byte) sortMode,
                MusicBrowserActivity.this.adapterListener);

            return this.fragments[pos];
        }

        /**
         * Takes pixels; updatePagerPadding converts 72dp or 8dp before calling.
         */
        void applyPadding(int padding)
        {
            // apply to all
            if (this.fragments != null)
            {
                for (MusicBrowserFragment fragment : this.fragments)
                {
                    if (fragment != null)
                        fragment.setBottomPadding(padding);
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return this.getTabTitle(position);
        }

        @Override
        public int getCount()
        {
            return NUM_PAGES;
        }

        /**
         * After recreation, FragmentStatePagerAdapter can restore a fragment from saved state
         * without calling getItem, so the array slot and the initialization are filled in here
         * too. The sort mode computation must match getItem's.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            // super instantiation
            Object item = super.instantiateItem(container, position);

            // check fragment array
            if (this.fragments == null)
                this.fragments = new MusicBrowserFragment[this.getCount()];

            // if is music fragment
            if (item instanceof MusicBrowserFragment)
            {
                MusicBrowserFragment frag = (MusicBrowserFragment)item;

                // set in fragments array
                this.fragments[position] = frag;

                // calculate the type of content we need
                int sortMode = position == TAB_ARTISTS ? 1 :
                    (position == TAB_SONGS ? 0 :
                        (position == TAB_PLAYLISTS ? 4 :
                            (position == TAB_GENRES ? 3 :
                                (position == TAB_SEARCH ? 9 : 2))));

                // initialize with adapter listener
                frag.initialize((byte) sortMode, MusicBrowserActivity.this.adapterListener);

                // check if we have to apply a pending selection
                if (this.pendingPage == position)
                {
                    // Now that the fragment exists, scheduleSelection applies the stored sub state
                    // directly, and the pending page is cleared afterwards.
                    this.scheduleSelection(this.pendingDisplayState, this.pendingId,
                        this.pendingPage);

                    // clear
                    this.pendingPage = -1;
                }
            }

            return item;
        }

        // passes search results to the search fragment
        void setTracks(MediaQueries.MediaItem[] tracks)
        {
            // Does nothing until the search fragment exists, so results that arrive earlier are
            // dropped.
            if (this.fragments != null &&
                this.fragments.length > MusicPagerAdapter.TAB_SEARCH &&
                this.fragments[MusicPagerAdapter.TAB_SEARCH] != null)
            {
                this.fragments[MusicPagerAdapter.TAB_SEARCH].setItems(tracks);
            }
        }

        void refreshFragments()
        {
            if (fragments != null)
            {
                for (MusicBrowserFragment fragment : this.fragments)
                {
                    if (fragment != null)
                    {
                        fragment.refreshSubAdapter();
                    }
                }
            }
        }

        /**
         * With no fragments registered there is nothing to save, so null is returned. Any
         * Throwable from the superclass also yields null, and the pages are then rebuilt through
         * getItem on recreation.
         */
        @Override
        public Parcelable saveState()
        {
            if (this.fragmentManager != null &&
                this.fragmentManager.getFragments().size() == 0)
            {
                return null;
            }

            // safe saveState
            try
            {
                return super.saveState();
            }
            catch (Throwable exception)
            {
                // fall through
            }

            return null;
        }

        // applies a sub state to the fragment of a page, or keeps it pending
        // until the fragment has been instantiated
        void scheduleSelection(byte contextType, long position, int targetPage)
        {
            boolean pending = false;

            // Target pages outside the array are ignored entirely rather than kept pending.
            if (this.fragments != null &&
                targetPage >= 0 &&
                targetPage < this.fragments.length)
            {
                if (this.fragments[targetPage] != null)
                {
                    this.fragments[targetPage].setSubState(contextType, position, false, true);
                }
                else
                {
                    // not ready for state change
                    pending = true;
                }
            }

            if (pending)
            {
                this.pendingPage = targetPage;
                this.pendingDisplayState = contextType;
                this.pendingId = position;
            }
        }

        // pass item to target fragment
        void updateFragment(int targetPage, MediaQueries.MediaItem item,
                            AudioViewBuilder.ItemBinding binding)
        {
            // Any null argument, out-of-range page or missing fragment drops the item silently.
            // Otherwise the fragment gets the item with the binding's album and bounds.
            if (this.fragments != null &&
                item != null &&
                binding != null &&
                targetPage >= 0 &&
                targetPage < this.fragments.length &&
                this.fragments[targetPage] != null)
            {
                this.fragments[targetPage].onItemSelected(item,
                    binding.album, binding.bounds);
            }
        }

        // lets the fragment handle a back press
        public boolean hasPendingItems(int position)
        {
            if (this.fragments != null &&
                position >= 0 &&
                position < this.fragments.length &&
                this.fragments[position] != null)
            {
                return this.fragments[position].handleBackPress();
            }

            return false;
        }

        // releases the fragments' adapters
        void releaseFragments()
        {
            if (this.fragments != null)
            {
                for (MusicBrowserFragment frag :
                    this.fragments)
                {
                    if (frag != null)
                        frag.resetAdapters();
                }
            }
        }
    }

    // loads album colors in the background
    private static final class MetadataLoader implements Runnable
    {
        /**
         * Weak references let the activity and the callback be collected while the lookup runs;
         * run then does nothing.
         */
        private final WeakReference<Activity> activityRef;
        private final WeakReference<DetailsCallback> callbackRef;
        private final String query;
        private final AudioViewBuilder.LayoutState details;

        MetadataLoader(Activity activity, String query, AudioViewBuilder.LayoutState details,
                       DetailsCallback callback)
        {
            this.activityRef = new WeakReference<>(activity);
            this.query = query;
            this.details = details;
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void run()
        {
            // Both references are read once. If either has been collected, nothing is computed or
            // delivered.
            Activity activity = this.activityRef.get();
            DetailsCallback callback = this.callbackRef.get();

            if (activity != null &&
                callback != null)
            {
                boolean useFallback = true;

                // A non-empty art path is looked up through ThumbnailHelper. A missing icon info
                // or color scheme falls back to CellMetrics.create with id 0.
                if (this.query != null &&
                    this.query.length() > 0)
                {
                    // get album art
                    ThumbnailHelper.IconInfo info = ThumbnailHelper.getIconInfo(activity,
                        "audio", this.query, (byte) 0);

                    if (info != null)
                    {
                        // parse icon info and set helper info
                        ThumbnailHelper.ColorScheme scheme =
                            ThumbnailHelper.loadColorScheme(activity.getResources(), info.group);

                        if (scheme != null)
                        {
                            // details is the LayoutState that startPlayback passed in, so album is
                            // set on the caller's object as well as being handed to the callback.
                            this.details.album = new CellMetrics();

                            // set data on cell metrics
                            this.details.album.state = scheme.accentIndex;
                            this.details.album.backgroundColor = info.average;
                            this.details.album.overlayColor = info.primary;
                            // selected is true when the icon info's iconBase is 0, the same rule
                            // that startPlayback applies.
                            this.details.album.selected = info.iconBase == 0;

                            useFallback = false;
                        }
                    }
                }

                if (useFallback)
                {
                    // get resources
                    Resources res = activity.getResources();
                    this.details.album = CellMetrics.create(res, 0L);
                }

                // pass to callback
                final DetailsCallback fCallback = callback;
                final AudioViewBuilder.LayoutState fDetails = this.details;

                // The callback leads to view work in prepareTransition, so it is posted to the UI
                // thread instead of being called on the loader thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fCallback.onDetailsReady(fDetails);
                    }
                });
            }
        }
    }
    private interface DetailsCallback
    {
        void onDetailsReady(AudioViewBuilder.LayoutState details);
    }
    public interface TracksCallback
    {
        void onTracksLoaded(MediaQueries.MediaItem[] items);
    }
    private final TracksCallback tracksListener = new TracksCallback()
    {
        @Override
        public void onTracksLoaded(MediaQueries.MediaItem[] items)
        {
            // set tracks
            MusicBrowserActivity.this.setTrackResults(items);
        }
    };
    /**
     * Single callback shared by every page's fragment; each event is turned into an activity
     * action.
     */
    private final MusicBrowserFragment.MusicSelectionCallback adapterListener =
        new MusicBrowserFragment.MusicSelectionCallback()
        {
            @Override
            public void onSortAndPositionChanged(byte sortContext, int position)
            {
                // The second argument is used as a color, both for the tab entry and for the top
                // container animation.
                MusicBrowserActivity.this.setTabColor(sortContext, position);
                MusicBrowserActivity.this.openSection(position);
            }

            @Override
            public void onSortContextChanged(byte sortContext)
            {
                // setup tab states and global states
                MusicBrowserActivity.this.setTabColor(sortContext, Color.BLACK);
                // A plain sort change resets its tab's color and animates the top container to
                // black.
                MusicBrowserActivity.this.openSection(Color.BLACK);
            }

            @Override
            public void onItemWithSubItems(MediaQueries.MediaItem item,
                                           MediaQueries.MediaItem[] subItems,
                                           AudioViewBuilder.ItemBinding itemBinding)
            {
                MusicBrowserActivity.this.openTrack(item, subItems, itemBinding);
            }

            @Override
            public void onItemsSelectedWithState(MediaQueries.MediaItem[] items,
                                                 int index, AudioViewBuilder.LayoutState
                                                     detailed)
            {
                // With a ready LayoutState the launch may use the shared-element transition.
                // onItemsSelected instead passes true for createImport, which launchPlayer treats
                // as a reason to skip the animation.
                MusicBrowserActivity.this.startPlayback(items, index, detailed, false);
            }

            @Override
            public void onItemsSelected(MediaQueries.MediaItem[] items, int index)
            {
                // A null array, an out-of-range index or a null item is ignored. Otherwise a
                // LayoutState is built with default album metrics for the item's album id and
                // empty bounds.
                if (items != null &&
                    index >= 0 && index < items.length &&
                    items[index] != null)
                {
                    // create state
                    AudioViewBuilder.LayoutState detailed =
                        new AudioViewBuilder.LayoutState();
                    Resources res = MusicBrowserActivity.this.getResources();

                    // set item
                    detailed.item = items[index];
                    detailed.album = CellMetrics.create(res, detailed.item.albumId);

                    // set bounds
                    detailed.bounds = new ScreenUtils.ViewBounds();

                    // start playback
                    MusicBrowserActivity.this.startPlayback(items, index, detailed, true);
                }
            }

            @Override
            public void onItemChosen(MediaQueries.MediaItem item)
            {
                // add to favourites
                MusicBrowserActivity.this.toggleFavourite(item, true);
            }
            @Override
            public void onItemQueued(MediaQueries.MediaItem item)
            {
                // remove from favourites
                MusicBrowserActivity.this.toggleFavourite(item, false);
            }

            @Override
            public void onItemPlayed(MediaQueries.MediaItem item)
            {
                // The item is filled with members and added to the app queue.
                MusicBrowserActivity.this.recordPlayed(item);
            }

            @Override
            public void onItemRemoved(MediaQueries.MediaItem item)
            {
                MusicBrowserActivity.this.recordQueued(item);
            }
        };

    // plays a song, or opens the page for another kind of item
    private void openTrack(MediaQueries.MediaItem item,
                           MediaQueries.MediaItem[] items,
                           AudioViewBuilder.ItemBinding binding)
    {
        // Rating 0 starts playback directly; any other rating routes to a detail page in the else
        // branch.
        if (item.rating == 0)
        {
            // collect the playable items
            ArrayList<MediaQueries.MediaItem> itemArray =
                new ArrayList<>();

            for (int i=0; i<items.length; i++)
            {
                if (items[i] != null)
                {
                    // Only rating-0 items that are not already playing join the group. For
                    // example, subItems A (0), B (5), C (0, playing) and D (0) with item D give
                    // [A, D] and index 1. An item missing from the list leaves index 0.
                    if (items[i].rating == 0 &&
                        !items[i].playing)
                    {
                        itemArray.add(items[i]);
                    }
                }
            }

            // create media group
            MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
            group.index = 0;
            group.items = new MediaQueries.MediaItem[itemArray.size()];

            for (int i=0; i<group.items.length; i++)
            {
                // load item
                group.items[i] = itemArray.get(i);

                if (group.items[i] != null &&
                    group.items[i].equals(item))
                {
                    group.index = i;
                }
            }

            // validate item
            if (group.items.length > 0)
            {
                // An empty group starts nothing.
                AudioViewBuilder.LayoutState state =
                    AudioViewBuilder.createLayoutState(this.getResources(),
                        group.items[group.index], group.items);

                // reset playback state
                PlaybackState2.getInstance().reset();

                // Layout state, group and source are stored on the app before the player starts.
                // The pending transition flag is cleared because this launch uses no shared
                // elements.
                this.app.setLayoutState(state);
                this.app.setTransitionPending(false);
                this.app.setMusicSource((byte) 0);
                this.app.setCurrentGroup(group);

                // open player
                Intent musicIntent = new Intent(this, MusicPlayerActivity.class);
                musicIntent.putExtra("operation", (byte) 1);
                this.startActivity(musicIntent);
            }
        }
        else
        {
            // determine the page for this item
            int page = 1;

            // Rating 5 opens page 1, rating 8 opens page 3, and any other non-zero rating opens
            // page 0.
            if (item.rating != 5)
            {
                if (item.rating == 8)
                    page = 3;
                else
                    page = 0;
            }

            this.currentPage = page;
            this.previousDisplayState = 0;
            this.secondarySubStateOpen = false;

            // A leftover transition card is removed from the root. A failure during removal is
            // swallowed and the reference is kept.
            if (this.transitionHolder != null &&
                this.transitionHolder.card != null)
            {
                RelativeLayout root = (RelativeLayout)this.findViewById(R.id.activity_root);

                try
                {
                    // nullify holder
                    root.removeView(this.transitionHolder.card);
                    this.transitionHolder = null;
                }
                catch (Exception e)
                {
                    // catch it
                }
            }

            LockableViewPager viewPager = (LockableViewPager)
                this.findViewById(R.id.music_view_pager);
            viewPager.setCurrentItem(page);

            // The pager has already moved to the same page index that the item is handed to.
            if (this.pagerAdapter != null)
            {
                this.pagerAdapter.updateFragment(page,
                    item, binding);
            }
        }

        // call state change notification
        this.isModeSupported((byte) 0);
    }

    // animates the head text and top buttons when the mode changes
    @Override
    protected boolean isModeSupported(byte mode)
    {
        // Compares the requested mode with the superclass's current search state to decide whether
        // the head text and top buttons must move.
        byte searchState = this.getSearchState();
        boolean forceUpdate = false;
        boolean isBackMotion;

        // A pending close always counts as a return motion and is consumed here. With mode 0 it
        // also forces the animation even when the states match.
        if (this.searchClosePending)
        {
            // return to original state
            this.searchClosePending = false;
            isBackMotion = true;

            if (mode == 0)
            {
                forceUpdate = true;
            }
        }
        else
        {
            // Modes 1 and 2 move the header out, and mode 1 also jumps to the search page with
            // animation. Any other mode moves the header back in.
            if (mode == 2 ||
                mode == 1)
            {
                if (mode == 1)
                {
                    // get pager
                    ViewPager pager = (ViewPager)this.findViewById(R.id.music_view_pager);

                    if (pager != null)
                        pager.setCurrentItem(MusicPagerAdapter.TAB_SEARCH, true);
                }

                isBackMotion = false;
            }
            else
            {
                isBackMotion = true;
            }
        }

        // && binds tighter than ||, so this reads forceUpdate || (searchState != mode &&
        // !(searchState == 1 && mode == 2)). Going from state 1 to mode 2 therefore never
        // animates, since both move the header out.
        if (forceUpdate ||
            searchState != mode &&
            !(searchState == 1 &&
                mode == 2))
        {
            // get references
            TextView headText = (TextView)this.findViewById(R.id.activity_head_text);
            // The second view animated is the top buttons container.
            RelativeLayout searchContainer = (RelativeLayout)this.findViewById(R.id.activity_top_buttons);

            // get offsets and create animation
            float y = this.dipToPx(16);
            float y2 = this.dipToPx(32);

            // A forward motion slides each view from 16dp down to its height plus 32dp above, out
            // of sight, and a back motion runs the same path in reverse. For example, with a 100px
            // view and dipToPx(32) giving 64px, the forward target is -164px.
            Animations.y(headText, isBackMotion ? -(headText.getHeight() + y2) : y,
                isBackMotion ? y : -(headText.getHeight() + y2), null, this.animationTimings.mediumDuration,
                this.animationTimings);
            Animations.y(searchContainer, isBackMotion ? -(searchContainer.getHeight() +
            y2) : y, isBackMotion ? y : -(searchContainer.getHeight() + y2), null,
                this.animationTimings.mediumDuration, this.animationTimings);
        }

        // Always reports the mode as supported.
        return true;
    }
    @Override
    public void updateBottomPadding(boolean pressed, boolean hint)
    {
        this.updatePagerPadding();
    }
    private void updatePagerPadding()
    {
        // 72dp while bottom media mode is on, 8dp otherwise. Fragments created later get the same
        // value in getItem.
        if (this.pagerAdapter != null)
            this.pagerAdapter.applyPadding(ScreenUtils.dpToPx(this,
                this.isBottomMediaMode() ? 72 : 8));
    }

    /**
     * This override and the ones after it report fixed values to the base activity.
     */
    @Override
    protected byte getCastMode()
    {
        return 1;
    }

    @Override
    protected boolean isCastEnabled()
    {
        return true;
    }

    @Override
    public boolean isMediaAvailable()
    {
        return false;
    }

    // has a fab?
    @Override
    protected boolean hasPlayableQueue()
    {
        return true;
    }

    @Override
    protected boolean isSearchSupported()
    {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(21)
    public void refreshLayout()
    {
        // Elevation exists from API 21; the pager is kept flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // get view pager
            LockableViewPager pager = (LockableViewPager)this.findViewById(R.id.music_view_pager);
            pager.setElevation(0f);
        }
    }

    @Override
    public boolean hasTopBar()
    {
        return true;
    }

    @Override
    public boolean supportsTranslucentBars()
    {
        return false;
    }

    @Override
    public String getWindowTitle()
    {
        return this.getResources().getString(R.string.home_item_music);
    }

    private void startPlayback(final MediaQueries.MediaItem[] items,
                               int index, AudioViewBuilder.LayoutState layoutState,
                               final boolean createImport)
    {
        // Refuses while a launch is under way here or while the app still has a shared-element
        // transition pending, so a double tap does not open two players.
        if (this.transitionInProgress ||
            this.app.isTransitionPending())
        {
            return;
        }

        boolean createNew = true;
        this.transitionInProgress = true;

        // create group
        MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
        // The group is given to the app before the colors are resolved, so it is set even if the
        // launch later falls back.
        group.items = items;
        group.index = index;
        group.type = 0;

        this.app.setMusicSource((byte) 0);
        this.app.setCurrentGroup(group);

        // assign screen bounds
        if (this.displayState == DISPLAY_PAGER_STATE)
        {
            // In the pager display state the bounds come from the transition card and its
            // thumbnail's current view, replacing any bounds the caller set.
            layoutState.bounds = ScreenUtils.getViewBounds(this.transitionHolder.card,
                this.transitionHolder.thumb.getCurrentView(), true);
        }

        // extract image colors for the player
        String jsonPath = MusicLibrary.getInstance().getAlbumArt(this.app,
            layoutState.item.albumId);

        // Without album art, default metrics are used and createImport is forced to true, so the
        // player opens without the shared-element animation.
        if (jsonPath != null)
        {
            // stored icon data
            String jsonString = new SettingsStore(this,
                "audio", true, (byte) 0).
                getString("icp", true);

            // ensure json is valid
            if (jsonString == null ||
                jsonString.length() == 0)
            {
                // An empty stored string becomes "{}" so the JSON lookup gets a parsable object.
                jsonString = "{}";
            }

            // The cached icon data is looked up by the art path; a hit lets the colors be set
            // synchronously.
            JSONObject iconJson = ThumbnailHelper.findIconJsonString(jsonString,
                jsonPath, (byte) 0);

            if (iconJson != null)
            {
                try
                {
                    ThumbnailHelper.IconInfo info =
                        ThumbnailHelper.parseIconInfo(iconJson);

                    if (info != null)
                    {
                        // get some resources
                        Resources resources = this.getResources();

                        // create cell metrics
                        CellMetrics albumMetrics = new CellMetrics();

                        albumMetrics.trackId = items[index].albumId;
                        albumMetrics.index = index;
                        albumMetrics.backgroundColor = info.average;
                        albumMetrics.overlayColor = info.primary;
                        // loadColorScheme's result is dereferenced directly, so a null scheme ends
                        // in the catch, and the background loader takes over.
                        albumMetrics.state = ThumbnailHelper.loadColorScheme(
                            resources, info.group).accentIndex;
                        albumMetrics.selected = info.iconBase == 0;

                        // assign to details
                        layoutState.album = albumMetrics;

                        // call transition setup!
                        this.prepareTransition(layoutState,
                            createImport);
                    }

                    createNew = false;
                }
                catch (Exception e)
                {
                    // use fall-through method
                }
            }

            // load the colors in the background
            if (createNew)
            {
                // MetadataLoader computes the colors on its own thread and calls prepareTransition
                // on the UI thread with the same createImport flag.
                MetadataLoader runnable = new MetadataLoader(
                    this, jsonPath, layoutState, new DetailsCallback()
                    {
                        @Override
                        public void onDetailsReady(AudioViewBuilder.LayoutState details)
                        {
                            prepareTransition(details, createImport);
                        }
                    });
                Executors.newSingleThreadExecutor().execute(runnable);
            }
        }
        else
        {
            // create cell metrics
            layoutState.album = CellMetrics.create(this.getResources(),
                layoutState.item.albumId);

            this.prepareTransition(layoutState, true);
        }

    }
    private void prepareTransition(AudioViewBuilder.LayoutState layoutState,
                                   boolean createImport)
    {
        // Without bounds the player opens plainly, with no layout state.
        if (layoutState != null &&
            layoutState.bounds != null)
        {
            // parentX copies x and otherX is zeroed, so in the toggle display state the holder
            // sits at x + 0.
            layoutState.bounds.parentX = layoutState.bounds.x;
            layoutState.bounds.otherX = 0f;

            RelativeLayout topContainer = (RelativeLayout)this.
                findViewById(R.id.activity_top_container);

            if (topContainer != null)
            {
                int topHeight = topContainer.getHeight();

                // the top container is faded out when the item lies above its lower edge
                if ((int)(layoutState.bounds.parentY +
                    layoutState.bounds.otherY) < topHeight - this.dipToPx(8))
                {
                    // Example: a 200px top container with dipToPx(8) giving 16px sets a limit of
                    // 184px. An item whose parentY + otherY is 150 is marked expanded, so the top
                    // bar fades out during the launch and back in on return.
                    layoutState.expanded = true;
                }
            }

            // set position
            float[] offsets = ScreenUtils.getAbsolutePosition((RelativeLayout)this.findViewById(R.id.activity_root));
            // The root's absolute Y offset is stored on the app along with the layout state.
            this.app.setRootOffsetY((int)offsets[1]);

            // set layout state
            this.app.setLayoutState(layoutState);

            // open playback
            this.launchPlayer(layoutState, createImport);
        }
        else
        {
            this.launchPlayer(null, true);
        }

    }
    private void launchPlayer(AudioViewBuilder.LayoutState layoutState,
                              boolean createImport)
    {
        // Duration and position are zeroed before the player starts.
        PlaybackState2.getInstance().setDurationSeconds(0);
        PlaybackState2.getInstance().setPositionSeconds(0);

        // open player
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        intent.putExtra("operation", (byte) 1);

        // Any of these skips the shared-element path: no layout state, landscape orientation,
        // createImport, a pre-Lollipop device, or app setting 104 turned off.
        if (layoutState == null ||
            this.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ||
            createImport ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
            !this.app.isSettingEnabled(104))
        {
            // no animation
            this.startActivity(intent);
            this.transitionInProgress = false;
        }
        else
        {
            this.startSceneTransition(layoutState, intent);
        }
    }
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void startSceneTransition(AudioViewBuilder.LayoutState layoutState,
                                      Intent playerIntent)
    {
        // Stays true only for a null layoutState, which opens the player plainly.
        boolean fallBack = true;

        if (layoutState != null)
        {
            // setup re-enter transition
            this.setupReenterTransition(layoutState);

            ImageView imageView;
            RelativeLayout holder;
            String jsonPath;
            String backgroundName, imageName;
            RelativeLayout.LayoutParams holderParams;

            Resources resources = this.getResources();

            // create views
            holder = new RelativeLayout(this);
            imageView = new ImageView(this);

            jsonPath = MusicLibrary.getInstance().getAlbumArt(this,
                layoutState.item.albumId);

            // shared element names
            backgroundName = resources.getString(R.string.music_transition_background);
            imageName = resources.getString(R.string.music_transition_image);

            // create layout params
            holderParams = new RelativeLayout.LayoutParams(layoutState.bounds.otherWidth,
                layoutState.bounds.otherWidth);

            // set parent params
            holder.setTag("scene_transition_root");
            // The holder is a square with otherWidth on each side, tagged so initAds can find and
            // remove it later.
            holder.setLayoutParams(holderParams);

            // place the holder over the selected item
            if (this.displayState != DISPLAY_TOGGLE_STATE)
            {
                // Outside the toggle display state the holder goes to otherParentX and
                // otherParentY. In the toggle state it goes to parentX + otherX and parentY +
                // otherY, which prepareTransition set up.
                holder.setX(layoutState.bounds.otherParentX);
                holder.setY(layoutState.bounds.otherParentY);
            }
            else
            {
                holder.setX(layoutState.bounds.parentX + layoutState.bounds.otherX);
                holder.setY(layoutState.bounds.parentY + layoutState.bounds.otherY);
            }

            // The white holder and the image carry the two shared element names that the player's
            // views are matched against.
            holder.setBackgroundColor(Color.WHITE);
            holder.setTransitionName(backgroundName);

            // set image view params
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                layoutState.bounds.otherWidth, layoutState.bounds.otherWidth));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTransitionName(imageName);

            // set in parent
            holder.addView(imageView);

            // add to root
            RelativeLayout root = (RelativeLayout)this.findViewById(R.id.activity_root);

            // Added invisible, so it does not show until launchWithSharedElements makes it
            // visible.
            holder.setVisibility(View.INVISIBLE);
            root.addView(holder);

            RelativeLayout topContainer = (RelativeLayout)this.
                findViewById(R.id.activity_top_container);
            final Intent intent = playerIntent;
            final RelativeLayout reference = holder;
            final View holdView = imageView;
            final String fBackgroundName = backgroundName;
            final String fImageName = imageName;

            // When prepareTransition marked the item expanded, the stored status color is set to 0
            // and the top container fades out. setupReenterTransition reverses both.
            if (layoutState.expanded)
            {
                this.applyCastState(0);

                // fade out the top container
                Animations.alpha(topContainer, 1f, 0f, null,
                    this.animationTimings.mediumDuration, false, this.animationTimings, false);
            }

            // With art, the launch waits until the full image has loaded into the view at screen
            // width. Without art, the fallback art is drawn and the launch is immediate.
            if (jsonPath != null)
            {
                // launch once the image has loaded
                imageView.setBackgroundColor(Color.TRANSPARENT);

                // create listener
                ImageLoader.LoadListener listener = new ImageLoader.LoadListener()
                {
                    @Override
                    public void onImageLoaded(ImageView view, Bitmap bitmap)
                    {
                        // start activity!
                        launchWithSharedElements(intent, reference, holdView,
                            fBackgroundName, fImageName);
                    }
                };

                // screen size
                int[] measureSize = ScreenUtils.getScreenSize(this, this.getWindowManager());

                // load bitmap
                ImageLoader loader = new ImageLoader(this, -1, false);
                loader.loadFull(jsonPath, imageView, measureSize[0], listener, false);
            }
            else
            {
                AudioViewBuilder.showFallbackArt(this.getResources(),
                    (ImageView)holdView);

                // fallback thumbnail
                ((ImageView)holdView).setImageResource(R.drawable.audio_fallback_xl);

                this.launchWithSharedElements(intent, reference, holdView,
                    backgroundName, imageName);
            }

            fallBack = false;
        }

        if (fallBack)
        {
            // start without animation
            this.startActivity(playerIntent);
            this.transitionInProgress = false;
        }
    }
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void launchWithSharedElements(Intent intent, View holder,
                                          View image, String backgroundName,
                                          String imageName)
    {
        // A missing view or name, or an API below 21, opens the player without animation.
        if (holder == null || image == null || backgroundName == null ||
            imageName == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // start without animation
            this.startActivity(intent);
            this.transitionInProgress = false;
        }
        else
        {
            // set visible
            holder.setVisibility(View.VISIBLE);

            // create tuple
            Pair<View, String> v1, v2;

            // set pairs
            v1 = Pair.create(holder, backgroundName);
            v2 = Pair.create(image, imageName);

            // Layout is requested on both views just before they are captured as shared elements.
            holder.requestLayout();
            image.requestLayout();

            // open player with the shared elements
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this,
                v2, v1);

            // set in application
            this.app.setTransitionPending(true);

            // start activity
            this.startActivity(intent, options.toBundle());
            // transitionInProgress is cleared once the activity is started. The app-level pending
            // flag set above keeps startPlayback blocked until it is cleared, as openTrack does.
            this.transitionInProgress = false;
        }
    }

    // fills the summary text, duration, path, thumbnail and optionally the members of an item
    private MediaItem fillAlbumDetails(MediaItem item,
                                       MediaQueries.MediaItem groupItem,
                                       boolean addMembers)
    {
        // A null item is returned unchanged.
        if (item != null)
        {
            // Group 4 queries type 5 with the item id, then queries type 6 for each result's
            // mediaId, adding up song counts and parsed durations. For example, two results with 3
            // and 4 songs give the count_albums text for 2, " - ", then the count_songs text for
            // 7.
            if (item.group == 4)
            {
                MediaQueries.MediaItem[] items = MediaQueries.getMediaItems(this,
                    (byte) 5, item.id, true);

                // get total counts
                Resources res = this.getResources();

                if (items != null)
                {
                    item.secondary = res.getString(R.string.count_albums, Integer.toString(
                        items.length));
                    item.secondary += " - ";

                    MediaQueries.MediaItem[] subItems;

                    int songCount = 0;
                    int duration = 0;

                    for (MediaQueries.MediaItem mediaItem: items)
                    {
                        subItems = MediaQueries.getMediaItems(this,
                            (byte) 6, mediaItem.mediaId, true);

                        if (addMembers)
                            item.members = new MediaItem[subItems.length];

                        songCount += subItems.length;

                        // iterate sub items and add up durations
                        for (int i=0; i<subItems.length; i++)
                        {
                            duration += TimeUtils.parseDuration(subItems[i].duration);

                            if (addMembers)
                            {
                                subItems[i].type = 2;

                                // create media item
                                item.members[i] = MediaItem.fromMusicItem(subItems[i]);
                            }
                        }
                    }


                    item.secondary += res.getString(R.string.count_songs, Integer.toString(songCount));
                    // Durations are summed as parsed numbers and formatted once at the end.
                    item.duration = TimeUtils.formatDuration(duration);
                }
            }
            else if (item.group == 3 ||
                item.group == 6 ||
                item.group == 5)
            {
                // Groups 6 and 5 query types 7 and 8, and group 3 queries type 6, all with
                // item.id.
                MediaQueries.MediaItem[] items = MediaQueries.getMediaItems(this,
                    item.group == 6 ? (byte) 7 :
                        (item.group == 5 ? (byte) 8 :
                            (byte) 6), item.id, true);

                // get total counts
                Resources res = this.getResources();

                if (items != null)
                {
                    // total count
                    int count = items.length;
                    int duration = 0;

                    if (addMembers)
                        item.members = new MediaItem[items.length];

                    // add up durations
                    for (int i=0; i<items.length; i++)
                    {
                        duration += TimeUtils.parseDuration(items[i].duration);

                        if (addMembers)
                        {
                            // create media item
                            items[i].type = 2;
                            item.members[i] = MediaItem.fromMusicItem(items[i]);
                        }
                    }

                    // set in secondary and duration
                    item.secondary = res.getString(R.string.count_songs, Integer.toString(count));
                    item.duration = TimeUtils.formatDuration(duration);
                }

                // path is set to groupItem's mediaId as text.
                item.path = Long.toString(groupItem.mediaId);
            }
            else if (item.group == 2 &&
                groupItem != null)
            {
                // Album and artist are joined as "album - artist", for example "Live - Band". With
                // only one present that one is used, and with neither, secondary is left
                // unchanged.
                if (groupItem.album != null &&
                    groupItem.album.length() > 0 &&
                    groupItem.artist != null &&
                    groupItem.artist.length() > 0)
                {
                    // use artist and album
                    item.secondary = groupItem.album + " - " + groupItem.artist;
                }
                else if (groupItem.album != null &&
                    groupItem.album.length() > 0)
                {
                    // use album
                    item.secondary = groupItem.album;
                }
                else if (groupItem.artist != null &&
                    groupItem.artist.length() > 0)
                {
                    item.secondary = groupItem.artist;
                }

                item.path = groupItem.path;
            }

            // A missing thumbnail is filled from album art when the item has a non-zero album id.
            if (item.thumb == null &&
                item.albumId != 0L)
            {
                item.thumb = MusicLibrary.getInstance().getAlbumArt(this, item.albumId);
            }
        }

        return item;
    }

    // adds to or removes from the favourites and shows a toast
    private void toggleFavourite(MediaQueries.MediaItem item,
                                 boolean addToFavourites)
    {
        MediaItem mediaItem = null;
        String title;
        String path;

        // Adding builds a timestamped MediaItem whose group is the source item's type.
        if (addToFavourites)
        {
            mediaItem = MediaItem.fromMusicItem(item);
            mediaItem.group = item.type;
            mediaItem.created = System.currentTimeMillis();

            // update summary data
            mediaItem = this.fillAlbumDetails(mediaItem, item, true);

            // get title
            title = mediaItem.displayName;

            // The second pass runs without members and recomputes secondary, duration and path.
            // The members from the first pass remain, because a false addMembers skips the
            // assignment rather than clearing it.
            mediaItem = this.fillAlbumDetails(mediaItem, item,
                false);

            FavoritesStore.addEntry(this, mediaItem);
        }
        else
        {
            // get title
            title = item.title;
            // Removal goes by type and path, so no details are filled.
            path = item.path;

            // remove from favourites
            FavoritesStore.removeByPath(this, item.type, path);
        }

        // A null title skips the toast.
        if (title != null)
        {
            Resources res = this.getResources();
            StringBuilder builder = new StringBuilder();

            if (addToFavourites)
            {
                builder.append(res.getString(R.string.resource_added_to_favourites,
                    title));
            }
            else
            {
                builder.append(res.getString(R.string.resource_removed_from_favourites,
                    title));
            }

            // toast notification
            Toaster.iconToast(this, builder.toString(), addToFavourites ?
                R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline);
        }
    }


    private void recordPlayed(MediaQueries.MediaItem item)
    {
        MediaItem mediaItem = MediaItem.fromMusicItem(item);
        mediaItem.group = item.type;
        mediaItem.created = System.currentTimeMillis();

        // update summary data
        mediaItem = this.fillAlbumDetails(mediaItem, item, true);

        this.app.enqueue(mediaItem);

        // Bottom mode 2 is resumed in place; any other mode switches to 4.
        if (this.getBottomMode() != 2)
            this.setBottomMode((byte) 4, true);
        else
            this.resumeBottomFragment();
    }
    private void recordQueued(MediaQueries.MediaItem item)
    {
        // create media item
        MediaItem mediaItem = MediaItem.fromMusicItem(item);
        mediaItem.group = item.type;
        mediaItem.created = System.currentTimeMillis();

        // update summary data
        mediaItem = this.fillAlbumDetails(mediaItem, item, false);

        // The item, without members, becomes the app's current media.
        this.app.setCurrentMedia(mediaItem);

        // Bottom mode 3 is resumed in place; any other mode switches to 3.
        if (this.getBottomMode() != 3)
            this.setBottomMode((byte) 3, true);
        else
            this.resumeBottomFragment();
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    private void setupReenterTransition(final AudioViewBuilder.LayoutState layoutState)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Used when the user comes back from the player. Its duration matches the other
            // animations driven by animationTimings.
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setDuration(this.animationTimings.mediumDuration);
            changeBounds.addListener(new Transition.TransitionListener()
            {
                @Override
                public void onTransitionStart(Transition transition)
                {
                    RelativeLayout topContainer = (RelativeLayout)
                        MusicBrowserActivity.this.findViewById(R.id.activity_top_container);

                    // restore colors and fade the top container back in
                    if (layoutState != null &&
                        layoutState.expanded)
                    {
                        // statusBarColor was set to 0 when the top bar faded out, so
                        // getHeaderColor returns the superclass color here, which is then stored
                        // again.
                        int endColor = MusicBrowserActivity.this.getHeaderColor();
                        MusicBrowserActivity.this.applyCastState(endColor);

                        Animations.alpha(topContainer, 0f, 1f, null,
                            MusicBrowserActivity.this.animationTimings.mediumDuration, false,
                            MusicBrowserActivity.this.animationTimings, false);
                    }
                }

                @Override
                public void onTransitionEnd(Transition transition)
                {
                    // remove the transition views
                    MusicBrowserActivity.this.initAds();
                }

                @Override
                public void onTransitionCancel(Transition transition)
                {

                }

                @Override
                public void onTransitionPause(Transition transition)
                {

                }

                @Override
                public void onTransitionResume(Transition transition)
                {

                }
            });

            // Set on this activity's window, it governs the shared elements coming back when the
            // player finishes.
            getWindow().setSharedElementReenterTransition(changeBounds);
        }
    }
    // removes the views added for the scene transition
    private void initAds()
    {
        RelativeLayout container = (RelativeLayout)MusicBrowserActivity.this.findViewById(
            R.id.activity_root);

        if (container != null)
        {
            RelativeLayout swap;
            View subview;

            // Scans the root's direct children for RelativeLayouts tagged "scene_transition_root",
            // the tag startSceneTransition gives its holder, and removes each one along with its
            // children. Failures during removal are swallowed.
            int childCount = container.getChildCount();

            for (int i=0; i<childCount; i++)
            {
                subview = container.getChildAt(i);

                if (subview instanceof RelativeLayout)
                {
                    // safe cast
                    swap = (RelativeLayout)subview;

                    Object object = swap.getTag();

                    if (object instanceof String &&
                        ((String)object).equals("scene_transition_root"))
                    {
                        try
                        {
                            swap.removeAllViews();
                            container.removeView(swap);
                        }
                        catch (Exception e)
                        {
                            // catch it
                        }
                    }
                }
            }
        }
    }
    @Override
    protected int getHeaderColor()
    {
        // 0 means no status color is stored, so the superclass color applies.
        return this.statusBarColor != 0 ? this.statusBarColor :
            super.getHeaderColor();
    }
}
