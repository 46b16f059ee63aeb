/*
 * Abstract activity that shows storage devices, a device's folders and files, extra entries, or
 * search results in one slide-in recycler view, choosing among four render states. Subclasses do
 * the loading through loadDeviceContent, onServiceSaved, onExtraSelected and notifyCastConnected,
 * then report back through setDevices, setMainItems, setDirectoryItems, setExtraItems,
 * setSearchItems or applyElevation; these reset ready and hide the progress indicators. The
 * directory history lives in dirStack and is mirrored as crumbs in navView. On recreation the
 * small fields travel in the Bundle, while the device list and dirStack are parked on app as a
 * SavedState. Clicking a playable file builds an array of every file of the same type in the
 * current list and passes it, with the clicked file's index, to the matching abstract play method.
 */
package com.brivevio.caster.files;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.files.components.DirNavigationView;
import com.brivevio.caster.files.model.FileInfoBase;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.model.PlainFileInfo;
import com.brivevio.caster.gallery.GalleryLoader.ImageItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.music.browse.MediaQueries.MediaItem;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoQuery.Video;
import com.brivevio.caster.ui.animation.GroupAnimation;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements DirNavigationView.Listener, so the crumb bar calls onRootRequested and
 * onDirectoryChosen here when the user jumps back through the path.
 */
public abstract class BaseFileBrowser extends BaseActivity implements DirNavigationView.Listener {

    /**
     * Values held by renderState, naming which list the recycler shows; renderState starts at 0,
     * so the device list is the initial state.
     */
    private static final byte RENDER_DEVICES = 0;
    private static final byte RENDER_MAIN_ITEMS = 1;
    private static final byte RENDER_SEARCH_RESULTS = 2;
    private static final byte RENDER_EXTRAS = 3;

    /**
     * displayType values, saved under keyPrefix + "_files_display_type"; applyViewState reads 1
     * (list) when nothing is saved.
     */
    private static final byte VIEW_TYPE_LIST = 1;
    private static final byte VIEW_TYPE_GRID = 2;

    /**
     * Compared against LocalFileInfo.fileType when a file is clicked; a negative fileType is
     * treated as not playable and nothing starts.
     */
    private static final byte TYPE_AUDIO = 0;
    private static final byte TYPE_VIDEO = 1;
    private static final byte TYPE_IMAGE = 2;

    /**
     * Copied from ViewState in onHostSaved and kept in the Bundle; when false, stepVolume always
     * sets the add-device button to GONE.
     */
    private boolean canAddDevice;

    private DirNavigationView navView;

    /**
     * Either VIEW_TYPE_LIST or VIEW_TYPE_GRID; it decides the column count in renderList and the
     * icon on the toggle button.
     */
    private byte displayType;

    private FileListAdapter adapter;
    /**
     * Written by subclasses and copied into MediaItem.flags and Video.kind for each playlist entry
     * built in onCastDeviceAdded.
     */
    protected byte sourceType2;

    private ImageLoader scanner;

    /**
     * When false, resetBottomMode never swaps the list for the full-screen progress bar.
     */
    private boolean showProgress;
    /**
     * Set when either ViewState progress flag is set; gates the loading indicator in navView.
     */
    private boolean showNavProgress;

    /**
     * Last device passed to loadDevice; onRootRequested and clearSearchTerm reopen it, and it is
     * saved in the Bundle.
     */
    private FileItem currentDevice;
    private String searchTerm2;

    private boolean showLogout = false;
    /**
     * Tracks whether the progress bar currently replaces the list, so resetBottomMode only changes
     * visibility on an actual transition.
     */
    private boolean loadingShown = false;
    /**
     * True when onCreate got a saved Bundle; onHostSaved then redraws the saved render state
     * instead of loading the device list.
     */
    private boolean restored = false;
    /**
     * False while a load started here is pending; while false, back press falls through to the
     * default behavior.
     */
    private boolean ready = true;

    private byte renderState = 0;
    /**
     * -1 until the first setRenderState call; leaving search returns to this state.
     */
    private byte previousRenderState = -1;
    /**
     * True after setMainItems (a device root listing) and false after setDirectoryItems;
     * restoration uses it to pick between reopening the device and reopening the last directory.
     */
    private boolean currentIsRoot = false;
    private boolean searchBoxOpen = false;

    /**
     * Current folder contents; showMainItems rewrites it as folders first, then files, each sorted
     * by name.
     */
    private final ArrayList<LocalFileInfo> mainItems = new ArrayList<>();

    /**
     * Current search results; showSearchResults drops directories from it and sorts it by name.
     */
    private final ArrayList<LocalFileInfo> searchItems = new ArrayList<>();


    private final ArrayList<FileItem> devices = new ArrayList<>();
    private final ArrayList<PlainFileInfo> extraItems = new ArrayList<>();
    /**
     * Path from the device root to the current folder; the last entry is the open folder, and each
     * entry pushed in setDirectoryItems gets a matching crumb.
     */
    protected ArrayList<LocalFileInfo> dirStack = new ArrayList<>();

    /**
     * Subclasses may change this prefix so each browser keeps its own list/grid preference.
     */
    protected String keyPrefix = "abs";

    /**
     * Bridges adapter callbacks into the activity's handlers, so the adapter never needs a
     * reference to the activity's private methods.
     */
    private final FileListAdapter.ItemActionListener adapterListener = new FileListAdapter.ItemActionListener() {

        @Override
        public void onItemClicked(LocalFileInfo item) {
            BaseFileBrowser.this.onItemClicked(item);
        }

        @Override
        public void onDeviceClicked(FileItem device) {
            BaseFileBrowser.this.onDeviceClicked(device);
        }

        @Override
        public void onExtraClicked(PlainFileInfo entry) {
            BaseFileBrowser.this.onExtraClicked(entry);
        }

        // Puts the adapter back into compact mode before calling the unregisterReceivers hook.
        @Override
        public void onActionCleared() {
            if (adapter != null) {
                adapter.setCompact(true);
            }

            BaseFileBrowser.this.unregisterReceivers();
        }

        @Override
        public void onDeviceSelected(FileItem device) {
            BaseFileBrowser.this.onDeviceSelected(device);
        }
    };

    protected byte getRenderState() {
        return renderState;
    }

    /**
     * Checks run in order: drawer, pending load, open search box, search results, no directory
     * history, then pop one folder; the first match wins.
     */
    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {

            // in case the drawer is open, close it
            closeNavDrawer();
        } else if (!ready) {

            // if a loading event is still occurring, allow the default back functionality instead.
            super.onBackPressed();
        } else if (isSearchActive()) {
            // 0 is the closed search state; setSearchBoxState treats only 1 and 2 as open.
            setSearchState((byte) 0);
        } else if (renderState == RENDER_SEARCH_RESULTS) {

            //move to either device or media selection
            setSearchBoxState((byte) 0, true, true);
            // Returns to whatever list was showing before search, animating because initial is
            // true.
            setRenderState(previousRenderState, true);
        } else if (dirStack == null || dirStack.size() <= 0) {

            //no directory history, therefore just move to the device list.
            if (renderState != RENDER_DEVICES) {
                // No history but not on devices: reloads the device list, passing true through to
                // notifyCastConnected.
                updateBottomFragment(true);
            } else {
                // Already on the device list with no history, so the activity handles back
                // normally and can close.
                super.onBackPressed();
            }
        } else {
            // Pops one folder level, or falls back to the device root when only one folder is
            // stacked.
            clearSearchTerm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_browser);

        super.onCreate(savedInstanceState);

        scanner = new ImageLoader(this);

        // The keys read here match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restored = true;

            searchTerm2 = savedInstanceState.getString("CURRENT_SEARCH_TERM");
            renderState = savedInstanceState.getByte("RENDER_STATE");
            previousRenderState = savedInstanceState.getByte("PREVIOUS_RENDER_STATE");
            currentDevice = savedInstanceState.getParcelable("CURRENT_DEVICE");
            currentIsRoot = savedInstanceState.getBoolean("CURRENT_IS_ROOT");
            searchBoxOpen = savedInstanceState.getBoolean("SEARCH_BOX_OPEN");
            canAddDevice = savedInstanceState.getBoolean("CAN_ADD_DEVICE");

            // The device list and dirStack are not in the Bundle; they are read from the
            // SavedState parked on app.
            SavedState savedState = app.getFileBrowserState();

            if (savedState != null) {
                // Devices are merged by equals, so a device already in the list is not added
                // twice.
                for (FileItem device : savedState.devices) {
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }

                // The restored list object replaces the field, so later edits to dirStack also
                // change the parked SavedState's list.
                dirStack = savedState.dirStack;
            }
        } else {
            restored = false;
        }

        // Cleared right after reading, so a later fresh start never picks up stale lists.
        app.setFileBrowserState((SavedState) null);

        // The toggle_display button runs submitSearch, which flips between list and grid.
        View submitSearchView = findViewById(R.id.file_browser_toggle_display);

        if (submitSearchView != null) {
            submitSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSearch();
                }
            });
        }

        // Rebuilds the crumb bar from the restored device and directory history before any list is
        // drawn.
        navView = (DirNavigationView) findViewById(R.id.file_browser_nav_container);

        if (currentDevice != null) {
            // The int from updateOrientation is passed to setSource together with the device.
            navView.setSource(currentDevice, updateOrientation());
        }

        if (dirStack != null) {
            navView.setDirStack(dirStack);
        }

        navView.setEventListener(this);
    }

    /**
     * Releases the image loader and adapter, then flushes the recycler's views once the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanner != null) {
            scanner.release();
        }

        if (adapter != null) {
            adapter.release();
        }

        SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);

        if (slideIn != null) {
            slideIn.flush();
        }
    }

    /**
     * The bottom padding is 56dp when the media bar is shown at the bottom, otherwise 8dp, so the
     * last row is not covered.
     */
    @Override
    public void onResume() {
        super.onResume();

        //update dynamic padding values for the list view.
        SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);

        if (slideIn != null) {
            slideIn.setBottomPadding(ScreenUtils.dpToPx(getResources(), isBottomMediaMode() ? 56 : 8));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("CURRENT_SEARCH_TERM", searchTerm2);
        savedInstanceState.putByte("RENDER_STATE", renderState);
        savedInstanceState.putByte("PREVIOUS_RENDER_STATE", previousRenderState);
        savedInstanceState.putParcelable("CURRENT_DEVICE", currentDevice);
        savedInstanceState.putBoolean("CURRENT_IS_ROOT", currentIsRoot);
        savedInstanceState.putBoolean("SEARCH_BOX_OPEN", searchBoxOpen);
        savedInstanceState.putBoolean("CAN_ADD_DEVICE", canAddDevice);

        // The live devices and dirStack lists are stored by reference, not copied, and parked on
        // app for the next onCreate.
        SavedState savedState = new SavedState();

        savedState.devices = devices;
        savedState.dirStack = dirStack;

        app.setFileBrowserState(savedState);
    }

    /**
     * The add-device button is shown only when canAddDevice, supportsAddDevice() and notify are
     * all true; only showDevices passes notify as true, so other lists hide it.
     */
    protected void stepVolume(boolean notify) {
        FloatingActionButton addDeviceButton = (FloatingActionButton) findViewById(R.id.file_browser_add_network_device);

        if (canAddDevice) {
            if (supportsAddDevice() && notify) {

                //only animate the button if hidden
                if (!addDeviceButton.isShown()) {
                    // The isShown checks prevent show/hide animations from replaying when the
                    // button is already in that state.
                    addDeviceButton.show();
                }
            } else {

                //only animate the button if shown
                if (addDeviceButton.isShown()) {
                    addDeviceButton.hide();
                }
            }
        } else {

            //adding devices is not supported
            addDeviceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same setup as onHostSaved with the add-device button allowed.
     */
    protected void applyMediaItem(ViewState item) {
        onHostSaved(item, false);
    }

    /**
     * Sets up the header, add-device button, search bar, logout button and paddings from the given
     * ViewState, then draws either the restored render state or the device list. When a is true,
     * the add-device button starts GONE.
     */
    protected void onHostSaved(ViewState item, boolean a) {
        int connectedTitle = bindSearchListeners();
        TextView headText = (TextView) findViewById(R.id.file_browser_head_text);
        Resources resources = getResources();

        SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
        SupportRecyclerView mainView = slideIn.getMainView();
        SupportRecyclerView secondView = slideIn.getSecondView();
        ImageView logout = (ImageView) findViewById(R.id.file_browser_logout);
        FloatingActionButton addDeviceButton = (FloatingActionButton) findViewById(R.id.file_browser_add_network_device);
        canAddDevice = item.canAddDevice;

        // Visible only if the ViewState allows adding, the device list is showing and a is false.
        addDeviceButton.setVisibility(item.canAddDevice && renderState == RENDER_DEVICES && !a ? View.VISIBLE : View.GONE);

        if (item.canAddDevice) {
            // The click listener is attached only when adding is allowed; the button is GONE
            // otherwise.
            addDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFileBrowser.this.onAddDeviceClicked();
                }
            });
        }

        // When showTitle is set, the search bar is set up with the file browser title; the search
        // toggle is made visible when showSearchIcon is false.
        if (item.showTitle) {
            if (!item.showSearchIcon) {
                ((IconView) findViewById(R.id.activity_search_toggle)).setVisibility(View.VISIBLE);
            }

            this.setupSearchBar(R.string.file_browser);
        }

        if (logout != null) {
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFileBrowser.this.onLogOut(v);
                }
            });
        }

        slideIn.setBottomPadding(ScreenUtils.dpToPx(resources, isBottomMediaMode() ? 56 : 8));
        slideIn.setRightPadding(ScreenUtils.dpToPx(resources, 8));

        // Both recycler children are forced to fill the parent; this is skipped if either view or
        // its layout params is missing.
        if (mainView != null && secondView != null && mainView.getLayoutParams() != null &&
                secondView.getLayoutParams() != null) {
            mainView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            mainView.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            secondView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            secondView.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        // A title resource of 0 from bindSearchListeners leaves the header empty.
        headText.setText(connectedTitle != 0 ? resources.getString(connectedTitle) : "");

        //set display type and logout button visibility from the state
        this.applyViewState(item);

        // A restored RENDER_EXTRAS state draws nothing here, because the extra entries are not
        // saved.
        if (restored) {
            if (renderState != RENDER_EXTRAS) {
                if (renderState == RENDER_DEVICES) {
                    this.updateBottomFragment(false);
                } else if (renderState == RENDER_MAIN_ITEMS) {
                    // Example: with dirStack [A, B] and currentIsRoot false, B is reopened with a
                    // = false, so no new stack entry or crumb is added.
                    int index = dirStack.size();

                    // Not at the root and no folder to reopen, so the device list is loaded.
                    if (!currentIsRoot && index <= 0) {
                        this.updateBottomFragment(false);
                    } else {

                        //we want to render either the root or directory but we don't want to
                        //push an additional entry to the directory stack or crumb view unnecessarily.
                        if (currentIsRoot) {
                            openDevice(currentDevice);
                        } else {
                            openDirectory(dirStack.get(index - 1), false);
                        }
                    }
                } else if (renderState == RENDER_SEARCH_RESULTS) {
                    // stateCompare is true, so the header controls are set directly without
                    // animation.
                    setSearchBoxState(getSearchState(), false, true);

                    //fill the search box with previous search value
                    BackHandleEditText searchBox = (BackHandleEditText) findViewById(R.id.activity_search_term);

                    if (searchBox != null) {
                        searchBox.setText(searchTerm2);
                    }

                    //if search term is empty or less than 3 characters
                    if (searchTerm2 == null || searchTerm2.length() < 3) {
                        showSearchResults(false, false);
                    }
                }
            }
        } else {
            // A fresh start always begins at the device list.
            this.updateBottomFragment(false); //restoration state is not required.
        }
    }

    /**
     * Drops the whole history and reloads the current device's root with a = false.
     */
    @Override
    public void onRootRequested() {
        dirStack = new ArrayList<>();
        openDevice(currentDevice);
    }

    /**
     * The crumb bar supplies the path up to the chosen folder; it replaces dirStack, and the
     * folder is opened with a = false so it is not pushed again.
     */
    @Override
    public void onDirectoryChosen(@NonNull LocalFileInfo item, @NonNull ArrayList<LocalFileInfo> dirs) {
        dirStack.clear();

        for (LocalFileInfo info : dirs) {
            dirStack.add(info);
        }

        openDirectory(item, false);
    }

    public FileItem initAds() {
        return currentDevice;
    }

    /*
    SEARCH VIEW HANDLING METHODS
     */

    @Override
    public void onSearchTermChanged(String term) {
        // Kept only so it can be saved and put back into the search box after recreation.
        searchTerm2 = term;
    }

    /**
     * States 1 and 2 count as open. If the state is unchanged, or goes from 1 to 2, and
     * stateCompare is false, only searchBoxOpen is updated and the controls are left alone. When
     * stateCompare is true the animation is skipped and visibility is set directly.
     */
    private void setSearchBoxState(byte state, boolean animate, boolean stateCompare) {
        byte searchBoxState = getSearchState();
        boolean hideOther = state == 2 ||
                state == 1;
        boolean hideSearch = !hideOther;

        RobotoText headText = (RobotoText) findViewById(R.id.file_browser_head_text);
        RelativeLayout topButtons = (RelativeLayout) findViewById(R.id.file_browser_top_buttons);
        RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.activity_search_container);

        searchContainer.setVisibility(View.VISIBLE);
        searchBoxOpen = hideOther;//will either be true or false (search box)

        if ((searchBoxState == state || (searchBoxState == 1 &&
                state == 2)) && !stateCompare) {
            return;//we don't need to set a new state for controls since it's the same as before
        }

        // Example with 32dp as 64px: closing (state 0) slides the header and buttons from -64 to
        // 0, and opening slides them from 0 to -64. In this branch both views stay VISIBLE.
        if (stateCompare ? false : animate) {
            float distance = dipToPx(32);
            GroupAnimation groupAnimation = new GroupAnimation(animationTimings.mediumDuration, null, animationTimings);
            float oldValue = 0.0f;
            float newValue = 0.0f;

            headText.setVisibility(View.VISIBLE);
            topButtons.setVisibility(View.VISIBLE);

            groupAnimation.setCurrentView(headText);

            if (hideSearch) {
                oldValue = -distance;
            }

            if (!hideSearch) {
                newValue = -distance;
            }

            groupAnimation.translateY(oldValue, newValue);
            groupAnimation.setCurrentView(topButtons);
            groupAnimation.translateY(oldValue, newValue);
            groupAnimation.play();
        } else {
            headText.setVisibility(hideOther ? View.GONE : View.VISIBLE);
            topButtons.setVisibility(!hideOther ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records whether the box is now open, updates the controls, and changes the render state only
     * when the open/closed state actually flips. Returning true lets the search box carry on.
     */
    @Override
    public boolean isModeSupported(byte mode) {
        boolean previousOpenState = searchBoxOpen;

        searchBoxOpen = mode == 1 || mode == 2;

        setSearchBoxState(mode, true, false);

        if (previousOpenState != searchBoxOpen) {

            //the state has actually changed
            if (mode == 0) {

                //switch back to previous render state
                setRenderState(previousRenderState, true);
            } else {

                //switch to search results
                setRenderState(RENDER_SEARCH_RESULTS, false);
            }
        }

        //allow the search box to continue as it normally would.
        return true;
    }

    /**
     * Reads the saved display type (1, list, if unset), refreshes the toggle icon, copies the
     * progress and logout flags, and shows the logout button only when showLogout is set.
     */
    private void applyViewState(ViewState item) {
        SettingsStore preferences = new SettingsStore(this);

        displayType = (byte) preferences.getInt(keyPrefix + "_files_display_type", 1);

        this.hideSearchKeyboard();

        showProgress = item.showProgress;
        showNavProgress = showProgress || item.showNavProgress;
        showLogout = item.showLogout;

        ImageView logout = (ImageView) findViewById(R.id.file_browser_logout);

        logout.setVisibility(!showLogout ? View.GONE : View.VISIBLE);
    }

    /**
     * @return the known devices
     */
    protected List<FileItem> showAdView() {
        return devices;
    }

    /**
     * Empties the crumb bar; clearSearchTerm calls this when it leaves the last folder.
     */
    private void hasApp() {
        navView.clearCrumbs();
    }

    /**
     * a = true swaps the list for the progress bar and false swaps back; nothing happens unless
     * showProgress was set by the ViewState.
     */
    protected void resetBottomMode(boolean a) {
        if (showProgress) {

            //only toggle the recycler view and loading screen if required
            SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
            ProgressBar loading = (ProgressBar) findViewById(R.id.file_browser_loading);

            if (a) {

                //only hide/show items and progress bar if visibility changed
                if (!loadingShown) {
                    slideIn.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    loadingShown = true;
                }
            } else {
                if (loadingShown) {
                    loading.setVisibility(View.GONE);
                    slideIn.setVisibility(View.VISIBLE);
                    loadingShown = false;
                }
            }
        }
    }

    /**
     * Drives the small loading indicator in navView; nothing happens unless showNavProgress is
     * set.
     */
    protected void setRestoreQueueVisible(boolean a) {
        if (showNavProgress) {
            navView.setLoading(a);
        }
    }

    /**
     * Switches to the device state, shows the full-screen progress, marks a load pending and hides
     * the crumbs, then asks the subclass to load devices. setDevices or applyElevation is where
     * that load is reported back.
     */
    private void updateBottomFragment(boolean a) {
        renderState = RENDER_DEVICES;
        resetBottomMode(true);

        ready = false;
        navView.hide();
        notifyCastConnected(a);
    }

    protected void openDevice(@NonNull FileItem device) {
        loadDevice(device, false);
    }

    /**
     * Remembers the device, marks a load pending and starts the nav spinner. The adapter gets the
     * device as its share item. If loadDeviceContent returns false, the spinner is stopped at
     * once.
     */
    protected void loadDevice(@NonNull FileItem item, boolean a) {
        currentDevice = item;

        ready = false;
        this.setRestoreQueueVisible(true);

        if (adapter != null) {
            adapter.setShareItem(item);
        }

        if (!loadDeviceContent(item, a)) {
            this.setRestoreQueueVisible(false);
        }
    }

    /**
     * The flag is passed to onServiceSaved; when it comes back as true in setDirectoryItems, the
     * folder is pushed onto dirStack and the crumbs.
     */
    private void openDirectory(LocalFileInfo item, boolean a) {
        this.setRestoreQueueVisible(true);

        ready = false;
        onServiceSaved(item, a);
    }

    /**
     * Example: with dirStack [A, B, C], C is removed, its crumb popped and B reopened. With only
     * [A], the crumbs are cleared, dirStack is replaced, and the device root is reloaded with a =
     * true.
     */
    private void clearSearchTerm() {
        int index = dirStack.size();

        ready = false;

        if (index > 1) {
            dirStack.remove(index - 1);

            navView.popCrumb();

            openDirectory(dirStack.get(index - 2), false);
        } else {
            hasApp();

            dirStack = new ArrayList<>();//clear directory stack
            loadDevice(currentDevice, true);
        }
    }

    /**
     * Builds a playlist from the list currently shown, keeping only non-directory entries whose
     * fileType matches the clicked one. Example: clicking c.mp3 in [Music/, a.mp3, b.jpg, c.mp3]
     * gives [a.mp3, c.mp3] with position 1. If no entry matches the clicked uri, position stays 0.
     */
    private void onCastDeviceAdded(LocalFileInfo local) {
        if (local != null) {
            // A snapshot copy, so the loops below don't iterate the shared list while it could be
            // rewritten.
            ArrayList<LocalFileInfo> items = new ArrayList<>();

            if (renderState == RENDER_SEARCH_RESULTS) {
                synchronized (searchItems) {
                    items.addAll(searchItems);
                }
            } else {
                synchronized (mainItems) {
                    items.addAll(mainItems);
                }
            }

            if (items.size() > 0) {
                String sharedItem = local.uri;
                byte typeLocal = local.fileType;

                if (typeLocal >= 0) {

                    // the type is known to either be audio, video or photo
                    PlaybackState2.getInstance().reset();

                    if (typeLocal == TYPE_AUDIO) {
                        ArrayList<MediaItem> audioItems = new ArrayList<>();
                        int counter = 0;
                        int selectedPos = 0;

                        for (LocalFileInfo fileItem : items) {
                            if (!fileItem.isDirectory && fileItem.fileType == typeLocal) {
                                if (sharedItem != null && sharedItem.equals(fileItem.uri)) {
                                    selectedPos = counter;
                                }

                                MediaItem audioItem = new MediaItem();

                                // The extension field is used as the path when set; otherwise the
                                // plain path is used.
                                audioItem.path = fileItem.extension != null ? fileItem.extension : fileItem.path;
                                audioItem.artist = fileItem.directory;
                                audioItem.album = fileItem.displayName;
                                // For files, sortIndex is read as a duration and formatted for
                                // display.
                                audioItem.duration = TimeUtils.formatDuration(fileItem.sortIndex);
                                // A stream URL, when present, takes priority over the file uri as
                                // the playback source.
                                audioItem.tag = fileItem.streamUrl != null ? fileItem.streamUrl : fileItem.uri;
                                audioItem.title = fileItem.name;
                                audioItem.description = fileItem.name;
                                audioItem.flags = sourceType2;
                                audioItem.fileSize = fileItem.size;
                                audioItem.type = 2;

                                counter++;
                                audioItems.add(audioItem);
                            }
                        }

                        // The list is copied into an array because the play methods take arrays.
                        MediaItem[] entries = new MediaItem[audioItems.size()];

                        for (int i = 0; i < entries.length; i++) {
                            entries[i] = audioItems.get(i);
                        }

                        playMusicItems(entries, selectedPos);
                    } else if (typeLocal == TYPE_IMAGE) {
                        ArrayList<ImageItem> imageItems = new ArrayList<>();
                        int counter = 0;
                        int selectedPos = 0;

                        for (LocalFileInfo fileItem : items) {
                            if (!fileItem.isDirectory && fileItem.fileType == typeLocal) {
                                if (sharedItem != null && sharedItem.equals(fileItem.uri)) {
                                    selectedPos = counter;
                                }

                                ImageItem imageItem = new ImageItem();

                                imageItem.path = fileItem.extension != null ? fileItem.extension : fileItem.path;
                                imageItem.name = fileItem.name;
                                // The image uri is parsed from streamUrl when present, otherwise
                                // from uri.
                                imageItem.uri = Uri.parse(fileItem.streamUrl != null ? fileItem.streamUrl : fileItem.uri);
                                imageItem.size = fileItem.size;

                                counter++;
                                imageItems.add(imageItem);
                            }
                        }

                        ImageItem[] imageItems2 = new ImageItem[imageItems.size()];

                        for (int i = 0; i < imageItems2.length; i++) {
                            imageItems2[i] = imageItems.get(i);
                        }

                        playGalleryItems(imageItems2, selectedPos);
                    } else if (typeLocal == TYPE_VIDEO) {
                        ArrayList<Video> videoItems = new ArrayList<>();
                        int counter = 0;
                        int selectedPos = 0;

                        for (LocalFileInfo fileItem : items) {
                            if (!fileItem.isDirectory && fileItem.fileType == typeLocal) {
                                if (sharedItem != null && sharedItem.equals(fileItem.uri)) {
                                    selectedPos = counter;
                                }

                                Video videoItem = new Video();

                                videoItem.path = fileItem.extension != null ? fileItem.extension : fileItem.path;
                                videoItem.title = fileItem.name;
                                videoItem.tag = fileItem.streamUrl != null ? fileItem.streamUrl : fileItem.uri;
                                videoItem.kind = sourceType2;
                                videoItem.fileName = fileItem.name;
                                // The raw sortIndex is stored as the video duration, unformatted.
                                videoItem.duration = fileItem.sortIndex;
                                videoItem.size = fileItem.size;

                                counter++;
                                videoItems.add(videoItem);
                            }
                        }

                        Video[] vids = new Video[videoItems.size()];

                        for (int i = 0; i < videoItems.size(); i++) {
                            vids[i] = videoItems.get(i);
                        }

                        playVideoItems(vids, selectedPos);
                    }
                }
            }
        }
    }

    /**
     * Replaces the device list and clears both progress indicators. If selectedItem is still among
     * the devices (by equals), it is reopened; otherwise the device list is drawn, with notify and
     * a passed on to showDevices.
     */
    protected void setDevices(List<FileItem> items, FileItem selectedItem, boolean notify, boolean a) {
        navView.hide();
        ready = true;

        devices.clear();
        devices.addAll(items);

        if (adapter != null) {
            adapter.refresh();
        }

        this.resetBottomMode(false);
        setRestoreQueueVisible(false);

        //open the previously selected device if it is still available
        boolean cancel = !(selectedItem != null && devices.size() > 0);

        if (!cancel) {

            //Checks if the saved device can be found.
            int item = -1;

            // The loop keeps the last matching index; only whether one was found matters.
            for (int i = 0; i < devices.size(); i++) {
                FileItem device = devices.get(i);

                if (device != null) {
                    if (device.equals(selectedItem)) {
                        item = i;
                    }
                }
            }

            if (item >= 0) {
                openDevice(selectedItem);
            } else {
                cancel = true;
            }
        }

        if (cancel) {
            showDevices(notify, a);
        }
    }

    /**
     * Delivers a device's root listing: marks it as root, refreshes the crumb source and draws it,
     * with notify used as the animation flag.
     */
    protected void setMainItems(LocalFileInfo[] items, boolean notify) {
        ready = true;

        synchronized (mainItems) {
            mainItems.clear();

            Collections.addAll(mainItems, items);
        }

        if (adapter != null) {
            // Clears the adapter's share item once the device has loaded.
            adapter.setShareItem((FileInfoBase)null);
        }

        navView.setSource(currentDevice, updateOrientation());
        currentIsRoot = true;
        this.setRestoreQueueVisible(false);
        showMainItems(notify, false);
    }

    /**
     * Failure path for a device load: clears the share item and spinner, shows a not-available
     * toast, and goes back to the device list.
     */
    protected void applyElevation() {
        if (adapter != null) {
            adapter.setShareItem((FileInfoBase)null);
        }

        ready = true;
        this.setRestoreQueueVisible(false);
        Toaster.iconToast(this, getString(R.string.device_not_available), R.drawable.vector_error);
        updateBottomFragment(true);
    }

    /**
     * Starts the nav spinner before handing the entry to the subclass hook; setExtraItems or
     * another result callback is expected to stop it.
     */
    protected void openEntry(PlainFileInfo item) {
        this.setRestoreQueueVisible(true);

        onExtraSelected(item);
    }

    /**
     * Stores a copy of the entries, hides the progress views and draws them with no animation.
     */
    protected void setExtraItems(List<PlainFileInfo> items) {
        ready = true;

        navView.setSource(currentDevice, updateOrientation());
        extraItems.clear();
        extraItems.addAll(items);
        resetBottomMode(false);

        this.setRestoreQueueVisible(false);
        showExtraItems(false, false);
    }

    /**
     * A null array gives an empty folder. When a is true, obj is pushed onto dirStack and the
     * crumbs. !a is passed as the animation flag, so reopening a known folder animates and opening
     * a new one does not.
     */
    protected void setDirectoryItems(LocalFileInfo[] items, LocalFileInfo obj, boolean a) {
        ready = true;

        synchronized (mainItems) {
            mainItems.clear();

            if (items != null) {
                Collections.addAll(mainItems, items);
            }
        }

        currentIsRoot = false;

        //if new directory, add the item text to the previous directory items for easy access
        if (a) {
            dirStack.add(obj);
            navView.pushCrumb(obj);
        }

        this.setRestoreQueueVisible(false);

        showMainItems(!a, false);
    }

    /**
     * Ends a pending load without changing the list, for loads that produce no new items.
     */
    protected void enableTranslucentStatus() {
        ready = true;

        this.setRestoreQueueVisible(false);
    }

    /**
     * Finds the first mainItems entry whose path matches and stores title in its thumbnailUrl.
     * That mainItems index is then given to adapter.renameItem, and any exception from it is
     * ignored. Null arguments or no adapter mean nothing is done.
     */
    protected void updateItemTitle(String path, String title) {
        if (adapter != null && path != null && title != null) {
            synchronized (mainItems) {
                int idx = -1;

                for (int i = 0; i < mainItems.size(); i++) {
                    if (mainItems.get(i) != null && mainItems.get(i).path != null) {
                        if (mainItems.get(i).path.equals(path)) {
                            idx = i;
                            break;
                        }
                    }
                }

                if (idx >= 0) {
                    mainItems.get(idx).thumbnailUrl = title;

                    try {
                        adapter.renameItem(idx, title);
                    } catch(Exception ex) {
                        //do nothing
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////// METHODS FOR CONTROLLING SLIDE IN VIEW FUNCTIONALITY //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setRenderState(byte state, boolean initial) {
        // The state being left is kept so leaving search can return to it.
        previousRenderState = renderState;
        renderState = state;

        refreshRenderState(initial, false);
    }

    /**
     * Refreshes the toggle icon and its visibility, then redraws for the current state; any state
     * that is not extras, devices or search falls back to the main items.
     */
    private void refreshRenderState(boolean initial, boolean forceAnimate) {
        this.hideSearchKeyboard();
        this.showSearchKeyboard();

        if (renderState == RENDER_EXTRAS) {
            showExtraItems(initial, forceAnimate);
        } else if (renderState == RENDER_DEVICES) {
            showDevices(initial, forceAnimate);
        } else if (renderState == RENDER_SEARCH_RESULTS) {
            showSearchResults(initial, forceAnimate);
        } else {
            showMainItems(initial, forceAnimate);
        }
    }

    /**
     * The list/grid toggle is hidden on the device list, which is always drawn as a single column.
     */
    private void showSearchKeyboard() {
        IconView showSubmit = (IconView) findViewById(R.id.file_browser_toggle_display);

        showSubmit.setVisibility(renderState == RENDER_DEVICES ? View.GONE : View.VISIBLE);
    }

    /**
     * @param items - search result items we load into the adapter
     */
    protected void setSearchItems(List<LocalFileInfo> items) {
        // With an adapter, the unfiltered, unsorted list goes straight in; only without one does
        // showSearchResults filter and sort it first.
        searchItems.clear();
        searchItems.addAll(items);

        if (adapter != null) {
            adapter.setItems(items);
        } else {
            showSearchResults(false, false);
        }
    }

    /**
     * The same (now empty) list object is given to the adapter so it shows nothing.
     */
    @Override
    protected void onSearchCleared() {

        //clear the items and rebind the adapter.
        searchItems.clear();

        if (adapter != null) {
            adapter.setItems(searchItems);
        }
    }

    /**
     * Animates when entering search from another state or when a is true. Directories are dropped,
     * files are sorted by name, searchItems is rewritten in that order, and a copy is drawn.
     */
    private void showSearchResults(boolean m, boolean a) {
        boolean shouldAnimate = renderState != RENDER_SEARCH_RESULTS || a;

        renderState = RENDER_SEARCH_RESULTS;

        ArrayList<LocalFileInfo> media = new ArrayList<>();

        for (LocalFileInfo item : searchItems) {
            if (!item.isDirectory) {
                media.add(item);
            }
        }

        Collections.sort(media, nameComparator);//sort the array

        synchronized (searchItems) {
            searchItems.clear();
            searchItems.addAll(media);
        }

        ArrayList<FileInfoBase> baseItems = new ArrayList<>();

        synchronized (searchItems) {
            baseItems.addAll(searchItems);
        }

        renderList(baseItems, m, false, (byte) 0, shouldAnimate);
        stepVolume(false);
    }

    /**
     * Rebuilds mainItems as folders then files, each sorted by name. Example: [b.txt, Music/,
     * a.txt] becomes [Music/, a.txt, b.txt]. The adapter gets a copy so later changes to mainItems
     * don't reach it.
     */
    private void showMainItems(boolean m, boolean a) {
        boolean animated = renderState != RENDER_MAIN_ITEMS || a;

        renderState = RENDER_MAIN_ITEMS;

        ArrayList<LocalFileInfo> folders = new ArrayList<>();
        ArrayList<LocalFileInfo> files = new ArrayList<>();

        //First add folders, then files.
        for (LocalFileInfo item : mainItems) {
            if (item.isDirectory) {
                folders.add(item);
            } else {
                files.add(item);
            }
        }

        Collections.sort(folders, nameComparator);
        Collections.sort(files, nameComparator);

        ArrayList<FileInfoBase> fileItems = new ArrayList<>();

        synchronized (mainItems) {
            mainItems.clear();
            mainItems.addAll(folders);
            mainItems.addAll(files);

            //create shared list object
            fileItems.addAll(mainItems);
        }

        renderList(fileItems, m, false, (byte) 0, animated);
        stepVolume(false);
    }

    /**
     * Copies each device into a fresh FileItem before drawing, so the adapter never holds the
     * stored objects. Devices are always shown as a single column, and stepVolume(true) may reveal
     * the add-device button.
     */
    private void showDevices(boolean a1, boolean a2) {
        boolean shouldChange = renderState != RENDER_DEVICES || a2;

        renderState = RENDER_DEVICES;

        ArrayList<FileInfoBase> fileInfoBases = new ArrayList<>();

        for (FileItem baseItem : devices) {

            //need to create a copy of shared object
            FileItem device = new FileItem(baseItem.type);

            // An empty thumbnail falls back to iconRes as the icon resource.
            if (baseItem.thumbnailUrl != null && baseItem.thumbnailUrl.length() > 0) {
                // A thumbnail wins; without one, a non-zero iconRes is also written into index.
                device.thumbnailUrl = baseItem.thumbnailUrl;
            } else if (baseItem.iconRes != 0) {

                //no name, yet is a valid resource
                device.index = baseItem.iconRes;
            }

            device.name = baseItem.name;

            device.path = baseItem.path;
            // uri is filled from path, not from the source's uri.
            device.uri = baseItem.path;
            device.host = baseItem.host;
            device.port = baseItem.port;
            device.ready = baseItem.ready;
            device.available = baseItem.available;
            device.iconRes = baseItem.iconRes;

            fileInfoBases.add(device);
        }

        renderList(fileInfoBases, a1, true, (byte) 2, shouldChange);
        this.stepVolume(true);
    }

    /**
     * Extras are copied with only name, path and index, then drawn as a single column with the
     * add-device button hidden.
     */
    private void showExtraItems(boolean a1, boolean a2) {
        boolean shouldChange = renderState != RENDER_EXTRAS || a2;

        renderState = RENDER_EXTRAS;

        ArrayList<FileInfoBase> infoBases = new ArrayList<>();

        for (PlainFileInfo item : extraItems) {

            //need to create a copy of shared object
            PlainFileInfo item1 = new PlainFileInfo();

            item1.name = item.name;
            item1.path = item.path;
            item1.index = item.index;

            infoBases.add(item1);
        }

        renderList(infoBases, a1, true, (byte) 3, shouldChange);
        stepVolume(false);
    }

    /**
     * Chooses a column count and width, then reuses the adapter or builds a new one. Example: a
     * 1080px-wide portrait screen in grid mode with 8dp as 24px gives 2 columns of round((1080 -
     * 48) / 2) = 516px.
     */
    private void renderList(ArrayList<FileInfoBase> items, boolean a1, boolean singleColumn, byte type, boolean shouldChange) {
        SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);

        int orientation = getScreenOrientation();
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        byte viewMode = 0;
        int innerMarginDip = 8;
        int margin = dipToPx(innerMarginDip);

        int totalMargin = 0 * margin;

        int[] screenDisplaySize = ScreenUtils.getScreenSize(this, getWindowManager());
        int maxColumns;
        int columnWidth;

        this.showSearchKeyboard();

        // Grid shows 3 columns in landscape and 2 in portrait; list shows 2 in landscape and 1 in
        // portrait; singleColumn overrides both with 1.
        if (!singleColumn) {

            //the number of columns depends on the display type and the orientation
            if (displayType == VIEW_TYPE_GRID) {

                //three (landscape) and two (portrait) columns
                maxColumns = isLandscape ? 3 : 2;//determines number of entries per row
            } else {
                maxColumns = isLandscape ? 2 : 1;
            }
        } else {
            maxColumns = 1;
        }

        columnWidth = Math.round((float) (screenDisplaySize[0] - margin * 2 - totalMargin) / maxColumns);

        // Only a device list being redrawn without change or forced animation reuses the adapter;
        // every other case builds a new adapter and layout manager.
        if (adapter != null && !shouldChange && renderState == RENDER_DEVICES) {
            adapter.setItems(items);
        } else {
            adapter = new FileListAdapter(this, items, type, columnWidth, adapterListener, maxColumns);
            // The adapter's view mode is 1 for grid and 0 otherwise.
            adapter.setViewMode(displayType == VIEW_TYPE_GRID ? (byte) 1 :
                    viewMode);

            // A device list starts in searching, compact mode when the subclass's
            // onConnectivityChanged returns true.
            if (type == 2 && onConnectivityChanged()) {
                adapter.setSearching(true);
                adapter.setCompact(true);
            }

            //create appropriate padding for displaying in tab views
            slideIn.setTopPadding(margin);

            // GridLayoutManager extends LinearLayoutManager, so either fits this variable.
            LinearLayoutManager layoutManager = maxColumns > 1 ? new GridLayoutManager(this, maxColumns) :
                    new LinearLayoutManager(this);

            //create spanning lookup for columns (folders trigger full width)
            if (maxColumns > 1) {

                // Directories take a whole row in grid mode so folders sit as full-width rows
                // above the file cells; every other item, or a position out of range, takes one
                // cell.
                int span = maxColumns;

                ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        boolean isFullSpan = false;

                        if (position < 0 || position >= items.size()) {
                            return 1;//this is by default
                        }

                        if (items.get(position) instanceof LocalFileInfo) {
                            isFullSpan = ((LocalFileInfo)items.get(position)).isDirectory;
                        }

                        return isFullSpan ? span : 1;
                    }

                });
            }

            // a1 is passed through to swapAdapter together with the new adapter and layout
            // manager.
            slideIn.swapAdapter(adapter, layoutManager, null, a1, 0, 0);
        }
    }

    /**
     * Forwards a progress value for one adapter position; ignored until an adapter exists.
     */
    protected void notifyAdapterItemChanged(int position, int progress) {
        if (adapter != null) {
            adapter.setProgress(position, progress);
        }
    }

    protected void resetIfQueue() {
        if (adapter != null) {
            adapter.setCompact(false);//compact view no longer required.
        }
    }

    /*
    CLICK RELATED HANDLING METHODS
     */

    private void onItemClicked(LocalFileInfo item) {
        if (item != null && !item.checked) {
            if (renderState == RENDER_SEARCH_RESULTS) {
                synchronized (searchItems) {
                    onCastDeviceAdded(item);
                }
            } else {
                synchronized (mainItems) {
                    if (item.isDirectory) {
                        openDirectory(item, true);
                    } else {
                        onCastDeviceAdded(item);
                    }
                }
            }
        }
    }

    /**
     * Opens the device root with a = false through loadDevice.
     */
    private void onDeviceClicked(FileItem item) {
        openDevice(item);
    }

    private void onExtraClicked(PlainFileInfo item) {
        openEntry(item);
    }

    /**
     * The padding is 56dp only when the bar is shown and not scheduled, otherwise 0; it is only
     * set when it differs from the current value.
     */
    @Override
    public void updateBottomPadding(boolean shown, boolean scheduled) {
        SlideInRecyclerView slideIn = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
        int margin = dipToPx(shown && !scheduled ? 56 : 0);

        if (slideIn.getPaddingBottom() != margin) {
            slideIn.setBottomPadding(margin);
        }
    }

    /**
     * Tints the full-screen progress bar with the dark icon color, if the bar exists.
     */
    @Override
    public void refreshLayout() {
        ProgressBar pb1 = (ProgressBar) findViewById(R.id.file_browser_loading);

        if (pb1 != null) {
            ViewUtils.tintProgressBar(pb1, ViewUtils.resolveColor(getResources(), R.color.dark_icon));
        }
    }

    /**
     * The toggle shows the mode it will switch to: the list icon while in grid, the grid icon
     * while in list.
     */
    private void hideSearchKeyboard() {
        IconView show = (IconView) findViewById(R.id.file_browser_toggle_display);

        show.setBlackOrWhiteVectorIcon(displayType == VIEW_TYPE_GRID ? R.drawable.vector_list :
                R.drawable.vector_grid, false);
    }

    /**
     * Flips between list and grid, saves the choice under the prefixed key, and redraws with
     * forceAnimate true so renderList builds a fresh adapter with the new columns.
     */
    private void submitSearch() {
        displayType = displayType == VIEW_TYPE_GRID ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;

        SettingsStore preferences = new SettingsStore(this);
        preferences.putInt(keyPrefix + "_files_display_type", displayType);

        this.hideSearchKeyboard();
        refreshRenderState(false, true);
    }

    /**
     * Acts only when the ViewState enabled the logout button; the subclass's registerReceivers
     * does the work.
     */
    public void onLogOut(View v) {
        if (showLogout) {
            registerReceivers();
        }
    }

    /**
     * Default false, so stepVolume keeps the add-device button hidden even when canAddDevice is
     * set.
     */
    protected boolean supportsAddDevice() {
        return false;
    }

    protected void onAddDeviceClicked() {

    }

    /**
     * @param item - the directory to load
     * @param restoreQueue - true when the directory was opened from the list
     */
    protected abstract void onServiceSaved(LocalFileInfo item, boolean restoreQueue);

    /**
     * The play methods receive the playlist built by onCastDeviceAdded and the index of the
     * clicked file within it.
     */
    protected abstract void playGalleryItems(ImageItem[] images, int position);
    protected abstract void playMusicItems(MediaItem[] songs, int position);
    protected abstract void playVideoItems(@NonNull Video[] items, int position);

    /**
     * Returns the header title's string resource; 0 leaves the header empty.
     */
    protected abstract int bindSearchListeners();
    protected abstract int updateOrientation();
    protected abstract void registerReceivers();
    /**
     * Should start loading the device's root and report through setMainItems or applyElevation;
     * returning false stops the nav spinner at once.
     */
    protected abstract boolean loadDeviceContent(FileItem item, boolean notify);

    protected void unregisterReceivers() {

    }

    /**
     * When true, a newly built device list adapter starts in searching, compact mode.
     */
    protected boolean onConnectivityChanged() {
        return false;
    }

    protected void onDeviceSelected(FileItem item) {

    }

    protected void onExtraSelected(PlainFileInfo item) {

    }

    /**
     * Called from updateBottomFragment to load the device list; the result is expected back
     * through setDevices.
     */
    protected abstract void notifyCastConnected(boolean b);

    @Override
    protected boolean isCastEnabled() {
        return true;
    }

    @Override
    protected byte getCastMode() {
        return 7;
    }

    /**
     * Inner holder for the lists parked on app across recreation; its fields are assigned
     * directly, not copied.
     */
    public class SavedState {
        ArrayList<LocalFileInfo> dirStack;
        ArrayList<FileItem> devices;
    }

    /**
     * Per-screen settings given to onHostSaved: progress indicators, add-device and logout
     * buttons, and title/search icon visibility.
     */
    public static final class ViewState {
        public boolean showProgress;
        public boolean showNavProgress;
        public boolean canAddDevice;
        public boolean showLogout = false;

        public boolean showTitle = false;
        public boolean showSearchIcon = false;
    }

    /**
     * Orders by String.compareTo on name, which is case-sensitive, so "Zebra" sorts before
     * "apple". A null item or null name compares as equal to anything.
     */
    private static final Comparator<LocalFileInfo> nameComparator = new Comparator()
    {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((LocalFileInfo)lhs, (LocalFileInfo)rhs);
        }

        public int compareItems(LocalFileInfo obj1, LocalFileInfo obj2)
        {
            if (obj1 == null || obj1.name == null || obj2 == null || obj2.name == null) {
                return 0;
            }

            return obj1.name.compareTo(obj2.name);
        }
    };

}
