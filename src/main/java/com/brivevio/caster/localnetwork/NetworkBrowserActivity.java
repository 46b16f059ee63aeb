/*
 * Lists UPnP media servers, SMB network sources (NetworkSource) and saved hosts, lets the user
 * browse their folders, and hands chosen music, images and videos to the player activities. Device
 * lists come from the DeviceManager singleton, and refreshRenderState merges them into one list
 * that can preselect an entry named by the launch intent. UPnP folders are fetched with Cling
 * browse actions executed on the service's control point. Network sources are read through a
 * HostProbe session whose ProbeListener, sessionCallbacks, feeds listings back into the base
 * browser. A sliding panel hosts SmbHostFragment for adding or editing hosts, and its save and
 * cancel callbacks hide the panel and rebuild the list.
 */
package com.brivevio.caster.localnetwork;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.files.BaseFileBrowser;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.model.PlainFileInfo;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.localnetwork.connection.HostProbe;
import com.brivevio.caster.localnetwork.connection.ProbeListener;
import com.brivevio.caster.localnetwork.smb2.SmbLocalNetwork;
import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.localnetwork.model.NetworkFile;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.localnetwork.smb3.SmbFileSource;
import com.brivevio.caster.localnetwork.discovery.DeviceManager;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.upnp2.DeviceFileMapper;
import com.brivevio.caster.localnetwork.smb.SmbHostFragment;
import com.brivevio.caster.localnetwork.upnp.UpnpUtils;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import android.animation.AnimatorListenerAdapter;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ImageUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.videos.VideoItemConverter;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;

/**
 * Serves as listener for favourite changes, for the host settings fragment and for DeviceManager
 * discovery, so most of its public callbacks are driven from outside rather than called
 * internally.
 */
public class NetworkBrowserActivity extends BaseFileBrowser implements ImageUtils.FavouriteListener,
        SmbHostFragment.SmbFragmentListener, DeviceManager.DeviceListener {
    /**
     * Host requested by the launch intent and the kind of entry it names: type 3 is matched
     * against a UPnP item's path, type 4 against a network source's or saved host's address.
     * refreshRenderState consumes both and resets them to null and 0.
     */
    private String openHost;
    private byte openHostType;
    /**
     * Current share session, or null until a network source is opened. It survives recreation by
     * being parked in DeviceManager in onPause and fetched back in onCreate when saved state
     * exists.
     */
    private HostProbe networkSession;
    /**
     * UPnP folder whose children are being fetched; set just before the browse action so
     * displayFilesWithParent can place the result under it.
     */
    LocalFileInfo currentFolder;
    /**
     * Item and flag replayed through onServiceSaved when onServiceReady fires, then cleared so the
     * replay happens once.
     */
    private boolean pendingBrowseFlag;
    private LocalFileInfo pendingItem;
    /**
     * True from showSearchKeyboard until hideSearchKeyboard starts; onBackPressed reads it to
     * decide whether back belongs to the panel.
     */
    private boolean settingsVisible;
    private SmbHostFragment settingsFragment;

    @Override
    public void onBackPressed() {
        // while the host settings panel is visible, back closes the panel
        // unless the fragment handles it itself.
        if (settingsVisible && settingsFragment != null) {
            // hideSearchKeyboard clears settingsVisible at once, so a second back press during the
            // slide-out already reaches super.
            if (!settingsFragment.goBack()) {
                hideSearchKeyboard();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        keyPrefix = "net";

        // handle incoming intent
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("network:openhost")) {
            openHost = intent.getStringExtra("network:openhost");
            // A missing type defaults to 0, which matches no branch in refreshRenderState, so the
            // requested host is then not preselected.
            openHostType = intent.getByteExtra("network:type", (byte) 0);
            intent.removeExtra("network:openhost");
        }

        // hide adding a storage host if the open host is non null
        if (openHost != null) {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.file_browser_add_network_device);
            fab.setVisibility(View.GONE);
        }

        // only restore sessions, if available.
        if (icicle != null) {
            // Only on recreation: takes back the session parked by onPause; a fresh start leaves
            // networkSession null.
            networkSession = DeviceManager.getInstance().getSourceListener();
        }

        // Builds the first view options (no title, progress shown, adding devices allowed) and
        // passes them with whether the intent named a host.
        onHostSaved(clearSearchTerm(), openHost != null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // update listener
        if (networkSession != null) {
            // Reattaches this activity's callbacks, which onPause detached so the session reports
            // nothing to a paused activity.
            networkSession.setListener(sessionCallbacks);
        }

        // alert manager to update listeners
        DeviceManager.getInstance().addListener(this);
        // Registering here and removing in onPause limits discovery callbacks to the resumed
        // activity.
        DeviceManager.getInstance().start(this);

        // Away from the device list (render state other than 0) stepVolume(false) is applied
        // again; submitSearch applies stepVolume(true) only at render state 0.
        if (getRenderState() != 0) {
            stepVolume(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister callbacks from network connection
        if (networkSession != null) {
            networkSession.setListener(null);
        }

        // hand the connection to the manager while the activity is paused
        DeviceManager.getInstance().setSourceListener(networkSession);
        DeviceManager.getInstance().removeListener(this, this);
    }

    private BaseFileBrowser.ViewState clearSearchTerm() {
        BaseFileBrowser.ViewState options = new BaseFileBrowser.ViewState();
        options.showTitle = false;
        options.showProgress = true;
        options.canAddDevice = true;
        return options;
    }

    @Override
    public void onCastDeviceAdded(@NonNull NetworkSource connector) {
        // Discovery callbacks just rebuild the list; refreshRenderState returns early while a
        // folder is open, so arrivals during browsing leave the listing alone.
        refreshRenderState(false, false);
    }

    @Override
    public void onServiceReady() {
        // open the pending folder.
        if (pendingItem != null) {
            // Replays the stored request now that the service is ready, then clears it so it runs
            // only once.
            onServiceSaved(pendingItem, pendingBrowseFlag);
            pendingItem = null;
            pendingBrowseFlag = false;
        }
    }

    @Override
    public void onRemoteDeviceAdded(RemoteDevice device) {
        refreshRenderState(false, false);
    }

    @Override
    public void onRemoteDeviceRemoved(RemoteDevice device) {
        refreshRenderState(false, false);
    }

    @Override
    protected void onDeviceSelected(FileItem file) {
        showHostSettings(file, true, false);
    }

    /**
     * Opens SmbHostFragment for an entry: type 4 looks up the network source and passes it with
     * its server (target 1), type 5 looks up a saved host (target 2). Other types leave target at
     * 0, so no fragment is placed, though the panel still slides in for any non-null file. b picks
     * the fragment's first mode byte, 1 when true and 2 when false; onDeviceSelected passes true,
     * onDeviceClicked false.
     */
    private void showHostSettings(FileItem file, boolean b, boolean isClicked) {
        if (file != null) {
            int target = 0;
            NetworkSource connector = null;
            Host host = null;
            final byte type = file.type;

            if (type == 4) {
                connector = DeviceManager.getInstance().findCastDevice(file);
                if (connector != null) {
                    // The source's server is the host edited in the panel; when the source is not
                    // found both stay null while target is still 1.
                    host = connector.server;
                }
                target = 1;
            } else if (file.type == 5) {
                host = DeviceManager.getInstance().findSavedHost(file);
                target = 2;
            }

            // show host settings for editing.
            if (target > 0) {
                final FragmentManager fm = getSupportFragmentManager();
                settingsFragment = SmbHostFragment.newInstance(b ? (byte) 1 : (byte) 2, (byte) target, connector, host,
                        isClicked);
                fm.beginTransaction().replace(R.id.file_browser_host_settings_container, settingsFragment).commit();
            }

            // show the settings panel
            showSearchKeyboard();
        }
    }

    @Override
    protected void onExtraSelected(PlainFileInfo entry) {
        super.onExtraSelected(entry);
        if (networkSession != null) {
            // The extra items are the share names listed by sessionCallbacks.onEnd; the chosen
            // name becomes the session's user value, which onServiceSaved later uses as the root
            // path when the auth type is not 2.
            networkSession.setUser(entry.path);
        }
    }

    private void onDeviceClicked(FileItem file) {
        showHostSettings(file, false, true);
    }

    @Override
    public void onNetworkLost() {
        // A lost network is handled like a failed open: resetIfQueue is posted to the UI thread.
        onRestoreQueueRequested();
    }

    @Override
    public void getNavBarWidthIfSmall(int state, int position) {
        notifyAdapterItemChanged(state, position);
    }

    @Override
    protected void unregisterReceivers() {
        // The base class's unregister hook here asks DeviceManager to restart its Wi-Fi scan.
        DeviceManager.getInstance().restartWifiScan(this);
    }

    @Override
    protected boolean supportsAddDevice() {
        return true;
    }

    @Override
    protected void onAddDeviceClicked() {
        // opens the settings panel for adding a new host.
        FragmentManager fm = getSupportFragmentManager();
        // A new, empty fragment opens the panel in add mode, unlike showHostSettings which passes
        // an existing source or host.
        settingsFragment = SmbHostFragment.newInstance();
        try {
            fm.beginTransaction().replace(R.id.file_browser_host_settings_container, settingsFragment).commit();
        } catch (Exception e) {
            // When the commit throws, the reference is dropped so onBackPressed and submitSearch
            // do not act on a fragment that was never added; the panel is still shown below.
            settingsFragment = null;
        }

        // show the settings panel
        showSearchKeyboard();
    }

    private void showSearchKeyboard() {
        settingsVisible = true;
        // Paired with stepVolume(true) in submitSearch, which runs once the panel is gone.
        stepVolume(false);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.file_browser_host_settings_container);
        layout.setVisibility(View.VISIBLE);

        // Slides up from 200 dp below its place while fading in from 40% opacity; with animations
        // off the panel simply appears.
        if (animationTimings.isEnabled()) {
            layout.setAlpha(0.4f);
            layout.setTranslationY(ScreenUtils.dpToPx(this, 200));
            // setListener(null) matters: ViewPropertyAnimator keeps the last listener it was
            // given, so the end listener left by hideSearchKeyboard would otherwise fire after
            // this show animation and remove the fragment.
            layout.animate().translationY(0f).alpha(1f).setDuration(animationTimings.mediumDuration).setListener(null).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    private void hideSearchKeyboard() {
        settingsVisible = false;
        if (animationTimings.isEnabled()) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.file_browser_host_settings_container);
            // Slides the panel down by its own height; the fragment is removed only when the slide
            // ends, so its content stays visible during the motion.
            layout.animate().translationY(layout.getHeight()).setDuration(animationTimings.mediumDuration).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    submitSearch();
                }
            }).start();
        } else {
            submitSearch();
        }
    }

    private void submitSearch() {
        // show the add button again when at the device list.
        if (getRenderState() == 0) {
            stepVolume(true);
        }

        // remove fragment
        if (settingsFragment != null) {
            final FragmentManager fm = getSupportFragmentManager();
            // Exceptions from commit, such as the IllegalStateException raised after the activity
            // has saved its state, are ignored so hiding the panel cannot crash.
            try {
                fm.beginTransaction().remove(settingsFragment).commit();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void hasApp() {
        // the panel was dismissed
        onSettingsCancelled();
    }

    private void onSettingsCancelled() {
        hideSearchKeyboard();
    }

    @Override
    public void onHostSaved(@NonNull Host host, boolean saved) {
        // When saved is false the host is not stored, yet it is still passed to onHostFound and
        // the list is rebuilt.
        if (saved) {
            DeviceManager.getInstance().replaceSavedHost(host);
        }
        // a newly added host joins the list; a listed one is left as it is
        DeviceManager.getInstance().onHostFound(host);

        hideSearchKeyboard();
        refreshRenderState(false, false);
    }

    /**
     * Called when the settings of a share have been saved.
     */
    @Override
    public void onServiceSaved(@NonNull NetworkSource connector, boolean saved) {
        // Stores the edited source, hides the panel and rebuilds the list; with saved true the
        // source is then opened straight away through openDevice.
        DeviceManager.getInstance().replaceCastDevice(connector);
        hideSearchKeyboard();
        refreshRenderState(false, false);

        if (saved) {
            openDevice(FileItem.fromNetworkSource(connector));
        }
    }

    @Override
    public void applyMediaItem(@NonNull Host host) {
        refreshRenderState(false, false);
    }

    /**
     * Listener given to each session created in connectToSource and reattached in onResume; it
     * turns session events into browser updates. onStart and onCancelled go through helpers that
     * post to the UI thread.
     */
    private final ProbeListener sessionCallbacks = new ProbeListener() {

        @Override
        public void onStart() {
            onRestoreQueueRequested();
        }

        @Override
        public void onCancelled() {
            // A cancelled session runs enableTranslucentStatus on the UI thread via
            // updateBottomLayout.
            updateBottomLayout();
        }

        @Override
        public void onFailure(final String message) {
            Toaster.iconToast(NetworkBrowserActivity.this, getString(R.string.unable_to_connect_to_share), R.drawable.vector_error);
            setRestoreQueueVisible(false);
        }

        @Override
        public void onEnd() {
            // Turns each host name of the finished share query into a folder-icon entry whose path
            // and name are that string; the icon id is kept in index. For example, names "Media"
            // and "Backup" give two extra entries, and choosing "Media" sets the session user to
            // "Media" in onExtraSelected.
            final List<PlainFileInfo> hostList = new ArrayList<>();
            for (String host : networkSession.getShareResult().hostNames) {
                PlainFileInfo entry = new PlainFileInfo();
                entry.path = host;
                entry.name = host;
                entry.index = R.drawable.vector_folder;
                hostList.add(entry);
            }

            // set extra items
            setExtraItems(hostList);
        }

        @Override
        public void onMessage(final String message) {
            // The message becomes the name of a single non-directory entry, reported against
            // NetworkFile.EMPTY_WINDOWS when the auth type is 2 and NetworkFile.EMPTY_UNIX
            // otherwise.
            if (networkSession != null) {
                LocalFileInfo entry = new LocalFileInfo();
                entry.isDirectory = false;
                entry.name = message;
                networkSession.report(networkSession.getAuthType() == 2 ? NetworkFile.EMPTY_WINDOWS : NetworkFile.EMPTY_UNIX, entry, true);
            }
        }

        @Override
        public void onResults(List<NetworkFile> directories, LocalFileInfo file, boolean openFile) {
            // Copies dirStack so appending the opened folder leaves the base browser's own stack
            // untouched. For example, a stack [A, B] and file C give the path list [A, B, C],
            // which toFileInfos combines with the auth type to build the listing shown under C.
            final List<LocalFileInfo> entries = new ArrayList<>(dirStack);
            entries.add(file);
            setDirectoryItems(NetworkFile.toFileInfos(entries, directories, networkSession.getAuthType()), file, openFile);
        }
    };

    /**
     * Rebuilds the device list only while the list itself is shown (render state 0), in the order
     * UPnP devices, network sources, saved hosts. Matching does not stop at the first hit, so the
     * last matching entry wins and a saved host beats a network source with the same address. The
     * intent's request is cleared on the first rebuild that gets past the guard, and
     * showNotification and replace go unchanged to setDevices on the UI thread.
     */
    private void refreshRenderState(boolean showNotification, boolean replace) {
        if (getRenderState() != 0) {
            return;
        }

        // start with the discovered upnp devices
        final ArrayList<FileItem> deviceMetadata = new ArrayList<>(DeviceFileMapper.toFiles(DeviceManager.getInstance().getDevices()));

        // item to open, if requested by the intent
        FileItem result = null;

        // look up the requested upnp device
        if (openHostType == 3) {
            for (FileItem item : deviceMetadata) {
                if (openHost != null && item.path != null && item.path.equals(openHost)) {
                    result = item;
                }
            }
        }

        // append cast devices to list
        for (NetworkSource connector : DeviceManager.getInstance().getCastDevices()) {
            FileItem item = FileItem.fromNetworkSource(connector);
            if (openHostType == 4 && openHost != null && openHost.equals(connector.server.address)) {
                result = item;
            }

            deviceMetadata.add(item);
        }

        // append hosts to metadata list
        for (Host host : DeviceManager.getInstance().getSavedHosts()) {
            FileItem item = FileItem.fromHost(host);
            if (openHostType == 4 && openHost != null && openHost.equals(host.address)) {
                result = item;
            }

            deviceMetadata.add(item);
        }

        // Cleared even when nothing matched, so later rebuilds never preselect the intent's host.
        openHostType = 0;
        openHost = null;

        final FileItem target = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDevices(deviceMetadata, target, showNotification, replace);
            }
        });
    }

    /**
     * Returns false when the settings panel is shown instead of content, true otherwise, including
     * when loading continues in a callback or ends in a reset. Type 3 browses a UPnP root, type 4
     * opens a session, type 5 opens the settings.
     */
    @Override
    public boolean loadDeviceContent(FileItem device, boolean isClicked) {
        // either start browsing upnp or connecting to cast devices
        if (device.type == 3) {
            // Looked up before the service is bound; the callback works on this snapshot and
            // returns when it is null.
            RemoteDevice remoteDevice = DeviceManager.getInstance().findRemoteDevice(device);
            DeviceManager.getInstance().whenConnected(this, new DeviceManager.ServiceCallback() {
                @Override
                public void onServiceAvailable(AndroidUpnpService service) {
                    // return if remote device is null.
                    if (remoteDevice == null || service == null) {
                        return;
                    }

                    // set device
                    DeviceManager.getInstance().setSelectedDevice(remoteDevice);

                    // retrieve root container
                    final ActionInvocation<RemoteService> action = UpnpUtils.newBrowseAction(remoteDevice, "0", "BrowseDirectChildren", "*");
                    final ActionCallback callback = new ActionCallback(action) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            // failed is set true again before parsing, so a missing or unreadable
                            // Result output and a null parse result all end in
                            // onRestoreQueueRequested.
                            boolean failed = true;
                            String result = null;

                            // get result
                            try {
                                result = invocation.getOutput("Result").getValue().toString();
                                failed = false;
                            } catch (Exception ignored) {
                            }

                            // declare failure or load content.
                            if (!failed && result != null) {
                                // parse results
                                failed = true;
                                final LocalFileInfo[] entries = UpnpUtils.parseContentList(result);
                                if (entries != null) {
                                    displayFiles(entries, isClicked);
                                    failed = false;
                                }
                            }

                            if (failed) {
                                onRestoreQueueRequested();
                            }
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            onRestoreQueueRequested();
                        }
                    };

                    service.getControlPoint().execute(callback);
                }
            });
        } else if (device.type == 4) {
            // retrieve and connect to cast device.
            final NetworkSource connector = DeviceManager.getInstance().findCastDevice(device);

            if (connector != null) {
                // A source with autoConnect set but blank username, blank password and no stored
                // credentials goes to its settings instead of connecting. For example, autoConnect
                // true with username "" and password "" opens the panel and returns false.
                if (connector.autoConnect && GeneralUtils.isBlank(connector.server.username) && GeneralUtils.isBlank(connector.server.password) && !connector.server.hasCredentials()) {
                    // credentials are missing, show the host settings instead
                    onDeviceClicked(device);
                    return false;
                }

                // connect to cast device
                connectToSource(connector);
            } else {
                // An unknown source resets the browser, yet the method still returns true.
                onRestoreQueueRequested();
            }
        } else if (device.type == 5) {
            // a host without a share has nothing to browse: its settings open on the credentials page
            onDeviceClicked(device);
            return false;
        }

        return true;
    }

    /**
     * Picks the session class by mode: 2 gives SmbFileSource, 1 gives SmbLocalNetwork, both wired
     * to sessionCallbacks, and cancel() is then called on the new session. Any other mode keeps
     * the previous networkSession.
     */
    private void connectToSource(@NonNull NetworkSource connector) {
        if (connector.mode == 2) {
            networkSession = new SmbFileSource(connector, sessionCallbacks);
            networkSession.cancel();
        } else if (connector.mode == 1) {
            networkSession = new SmbLocalNetwork(connector, sessionCallbacks);
            networkSession.cancel();
        }
    }

    /**
     * Posts resetIfQueue to the UI thread; used on network loss, on session start and after a
     * failed UPnP root load.
     */
    final void onRestoreQueueRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetIfQueue();
            }
        });
    }

    /**
     * Opens a folder of the device returned by initAds(). For UPnP it browses the folder id
     * (file.path) on the device chosen in loadDeviceContent; for a network source it asks the
     * session, whose answer comes back through sessionCallbacks.onResults. With no device,
     * notifyCastConnected(false) rebuilds the device list with replace true.
     */
    @Override
    public void onServiceSaved(final LocalFileInfo file, final boolean isClicked) {
        if (file.uri == null) {
            // After this the file's uri is never null for the code below.
            file.uri = "";
        }

        if (initAds() != null) {
            final FileItem device = initAds();

            // load services from remote device.
            if (device.type == 3) {
                final RemoteDevice remoteDevice = DeviceManager.getInstance().getSelectedDevice();
                DeviceManager.getInstance().whenConnected(this, new DeviceManager.ServiceCallback() {
                    @Override
                    public void onServiceAvailable(AndroidUpnpService service) {
                        // return if remote device is null.
                        if (remoteDevice == null || service == null) {
                            return;
                        }

                        currentFolder = file;

                        // retrieve the folder's children
                        final ActionInvocation<RemoteService> action = UpnpUtils.newBrowseAction(remoteDevice, file.path, "BrowseDirectChildren", "");
                        final ActionCallback callback = new ActionCallback(action) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                boolean failed = true;
                                String result = null;

                                // get result
                                try {
                                    result = invocation.getOutput("Result").getValue().toString();
                                    failed = false;
                                } catch (Exception ignored) {
                                }

                                // declare failure or load content.
                                if (!failed && result != null) {
                                    // parse results
                                    failed = true;
                                    final LocalFileInfo[] entries = UpnpUtils.parseContentList(result);
                                    if (entries != null) {
                                        displayFilesWithParent(entries, isClicked);
                                        failed = false;
                                    }
                                }

                                // A failed subfolder load calls updateBottomLayout, whereas a
                                // failed root load resets through onRestoreQueueRequested.
                                if (failed) {
                                    updateBottomLayout();
                                }
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                                updateBottomLayout();
                            }
                        };

                        service.getControlPoint().execute(callback);
                    }
                });
            } else if (device.type == 4 && networkSession != null) {
                // With auth type 2, no click and a non-empty stack, the folder at the joined stack
                // path is reported again with openFile false. Otherwise the root is the joined
                // stack for auth type 2 or the share name set in onExtraSelected, and file is
                // reported relative to it with the caller's isClicked.
                if (networkSession.getAuthType() == 2 && !isClicked && dirStack.size() > 0) {
                    String path = NetworkFile.joinPaths(dirStack);
                    networkSession.report(NetworkFile.fromPath(path), file, false);
                } else {
                    final String root = networkSession.getAuthType() == 2
                            ? NetworkFile.joinPaths(dirStack) : networkSession.getUser();
                    networkSession.report(new NetworkFile(file, root), file, isClicked);
                }
            }
        } else {
            notifyCastConnected(false);
        }
    }

    /**
     * Root listings go to setMainItems on the UI thread, since the Cling callback may run
     * elsewhere.
     */
    private void displayFiles(final LocalFileInfo[] entries, final boolean isClicked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMainItems(entries, isClicked);
            }
        });
    }

    private void displayFilesWithParent(final LocalFileInfo[] entries, final boolean isClicked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // currentFolder is read when the Runnable runs, not when it is posted.
                setDirectoryItems(entries, currentFolder, isClicked);
            }
        });
    }

    /**
     * Posts enableTranslucentStatus to the UI thread; used for cancelled sessions and failed
     * subfolder loads.
     */
    final void updateBottomLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableTranslucentStatus();
            }
        });
    }

    @Override
    public void notifyCastConnected(boolean changed) {
        // refresh device items
        refreshRenderState(changed, true);
    }

    /**
     * A network source (type 4) gives media type 3, anything else 1, and the items, the group and
     * the later routing all use it. App state (source, group, layout, shuffle) is set before the
     * media service is asked, so it stays set even when the source lookup returns early.
     */
    @Override
    public void playMusicItems(final MediaQueries.MediaItem[] items, final int position) {
        // Out-of-range positions stop here; for example, three items with position 3 return.
        if (items == null || position < 0 || position >= items.length)
            return;

        int mediaType;
        if (initAds().type == 4) {
            mediaType = 3;
        } else {
            mediaType = 1;
        }

        // set flag to mediatype
        for (MediaQueries.MediaItem item : items) {
            item.flags = (byte) mediaType;
            // UPnP items play from the stream url, which the browser keeps in tag
            if (mediaType == 1) item.path = (String) item.tag;
        }

        // initialize group
        MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
        group.items = items;
        group.index = position;
        group.type = (byte) mediaType;

        // set group data for upnp playback
        if (mediaType == 1) {
            // The group takes the selected device's friendly name; normalizeURI resolves the
            // icon's URI against the device, so the subtitle holds a full address.
            RemoteDevice remote = DeviceManager.getInstance().getSelectedDevice();

            group.title = remote.getDetails().getFriendlyName();
            final Icon[] icons = remote.getIcons();
            if (icons != null && icons.length > 0) {
                // use the first icon
                group.subtitle = remote.normalizeURI(icons[0].getUri()).toString();
            }
        } else {
            // get currently selected feature.
            final FileItem feature = initAds();
            // set group data to connected feature
            if (feature != null) {
                group.title = feature.name;
                group.subtitle = feature.thumbnailUrl;
            }
        }

        app.setMusicSource((byte) 0);
        app.setCurrentGroup(group);
        // The layout state is built for items[position], the song that starts.
        AudioViewBuilder.LayoutState state = AudioViewBuilder.createLayoutState(getResources(), items[position], items);
        app.setLayoutState(state);
        app.setShuffleMode((byte) 0);

        // load media into media service
        if (mediaType == 3) {
            final NetworkSource knownConnection = DeviceManager.getInstance().findCastDevice(initAds());
            // no viable directory to browse, retreat
            if (knownConnection == null) {
                return;
            }

            // serve the network files through the media service
            final List<MediaShare> shares = MediaShare.fromSongs(items, knownConnection, networkSession.getPassword());
            MediaServiceController.getInstance().playLocalItems(NetworkBrowserActivity.this, shares, new MediaServiceController.ServiceCallback() {
                @Override
                public void onReady(MediaServices services) {
                    pauseBottomFragment();
                }
            }, 2);
        } else {
            pauseBottomFragment();
        }
    }

    /**
     * Starts MusicPlayerActivity with operation 1; reached by both the UPnP and the network-source
     * paths.
     */
    private void pauseBottomFragment() {
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        intent.putExtra("operation", (byte) 1);
        startActivity(intent);
    }

    /**
     * Network-source images are rewritten to pass through a local proxy started by the media
     * service; UPnP images use their stream uri directly. Both then open the viewer.
     */
    @Override
    public void playGalleryItems(@NonNull GalleryLoader.ImageItem[] items, int position) {
        int mediaType;
        if (initAds().type == 4) {
            mediaType = 3;
        } else {
            mediaType = 1;
        }

        if (mediaType == 3) {
            final NetworkSource knownConnection = DeviceManager.getInstance().findCastDevice(initAds());
            // no viable directory to browse, retreat
            if (knownConnection == null) {
                return;
            }

            // serve the network files through the media service
            final List<MediaShare> shares = MediaShare.fromGalleryItems(items, knownConnection, networkSession.getPassword());
            MediaServiceController.getInstance().playLocalItems(NetworkBrowserActivity.this, shares, new MediaServiceController.ServiceCallback() {
                @Override
                public void onReady(MediaServices services) {
                    // retrieve media service
                    MediaServiceController controller = MediaServiceController.getInstance();
                    // startProxy takes the controller's token and returns the port the proxy
                    // listens on.
                    int proxyPort = services.startProxy(controller.getToken());

                    // set host name
                    final String[] connection = app.getLocalAddresses();
                    String host = "";
                    if (connection != null && connection.length > 0) {
                        host = connection[0];
                    }
                    String root = "http://" + (host == null ? "127.0.0.1" : host) + ":" + Integer.toString(proxyPort) + "/";
                    String fullPath;
                    for (GalleryLoader.ImageItem item : items) {
                        fullPath = root + "smb?path=" + Uri.encode(item.path) + "&token=" + controller.getToken();
                        item.path = fullPath;
                    }

                    openImageViewer(items, position);
                }
            }, 2);
        } else {
            // UPnP images load from the stream url, which the browser keeps in uri
            for (GalleryLoader.ImageItem item : items) {
                item.path = item.uri.toString();
            }
            openImageViewer(items, position);
        }
    }

    /**
     * GalleryState carries the items; the intent carries just the start position.
     */
    private void openImageViewer(@NonNull GalleryLoader.ImageItem[] items, int position) {
        GalleryState state = GalleryState.getInstance();
        state.setItems(items);
        state.setMediaType((byte) 1);
        state.setPosition(position);

        Intent intent = new Intent(this, RemoteImageViewerActivity.class);
        intent.putExtra("imageviewer:showimage", position);
        startActivity(intent);
    }

    /**
     * Uses the same media type choice as playMusicItems: 3 for a network source, 1 otherwise.
     */
    @Override
    public void playVideoItems(@NonNull VideoQuery.Video[] items, int position) {
        int mediaType;
        if (initAds().type == 4) {
            mediaType = 3;
        } else {
            mediaType = 1;
        }

        for (VideoQuery.Video item : items) {
            item.kind = (byte) mediaType;
            // UPnP videos play from the stream url, which the browser keeps in tag
            if (mediaType == 1) item.path = (String) item.tag;
        }

        // serve the network files through the media service
        if (mediaType == 3) {
            final NetworkSource knownConnection = DeviceManager.getInstance().findCastDevice(initAds());
            // no viable directory to browse, retreat
            if (knownConnection == null) {
                return;
            }

            // Videos are wrapped with the source and session password, and the player opens only
            // once the service is ready.
            final List<MediaShare> shares = MediaShare.fromVideos(items, knownConnection, networkSession.getPassword());
            MediaServiceController.getInstance().playLocalItems(NetworkBrowserActivity.this, shares, new MediaServiceController.ServiceCallback() {
                @Override
                public void onReady(MediaServices services) {
                    // pass video to player
                    openVideoPlayer(items, position);
                }
            }, 2);
        } else {
            // pass video to player
            openVideoPlayer(items, position);
        }
    }

    /**
     * The app's video list, index and source are set, and playIndex(position) is called, before
     * the player activity starts.
     */
    private void openVideoPlayer(@NonNull VideoQuery.Video[] items, int position) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        app.setVideoIndex(position);
        app.setVideoSource((byte) 0);
        app.setMediaList(VideoItemConverter.toVideoItems(items));
        app.playIndex(position);
        intent.putExtra("operation", (byte) 1);
        startActivity(intent);
    }

    /**
     * Action 0 adds and action 1 removes by group and path; only these two produce a toast. Action
     * 3 makes the entry current and switches the bottom mode to 3 unless it is already 3, when
     * resumeBottomFragment runs instead. Action 2 enqueues and switches to mode 4 unless the mode
     * is already 2. Other actions do nothing.
     */
    @Override
    public void onFavouriteChanged(final ImageUtils.FavouriteChange change) {
        int iconsId = 0;
        String message = null;
        if (change.action == 0) {
            message = getResources().getString(R.string.resource_added_to_favourites, change.entry.displayName);
            iconsId = R.drawable.vector_favourite_marked;
            FavoritesStore.addEntry(this, change.entry);
        } else if (change.action == 1) {
            message = getResources().getString(R.string.resource_removed_from_favourites, change.entry.displayName);
            iconsId = R.drawable.vector_favourite_outline;
            FavoritesStore.removeByPath(this, change.entry.group, change.entry.path);
        } else if (change.action == 3) {
            app.setCurrentMedia(change.entry);
            if (getBottomMode() != 3) {
                setBottomMode((byte) 3, true);
            } else {
                resumeBottomFragment();
            }
        } else if (change.action == 2) {
            app.enqueue(change.entry);
            if (getBottomMode() != 2) {
                setBottomMode((byte) 4, true);
            } else {
                resumeBottomFragment();
            }
        }

        if (message != null) {
            Toaster.iconToast(this, message, iconsId);
        }
    }

    @Override
    protected void registerReceivers() {
        // hosts have no logout
    }

    @Override
    protected boolean isCastEnabled() {
        return true;
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return false;
    }

    @Override
    protected byte getCastMode() {
        // Returns mode byte 6 to the base class.
        return 6;
    }

    @Override
    protected void onDataReady() {
        // do nothing
    }

    @Override
    public String getWindowTitle() {
        return getResources().getString(R.string.home_item_dlna);
    }

    @Override
    public boolean isMediaAvailable() {
        return false;
    }

    @Override
    public boolean isModeSupported(byte mode) {
        return false;
    }

    @Override
    public int bindSearchListeners() {
        // Returns the same string resource id that getWindowTitle resolves.
        return R.string.home_item_dlna;
    }

    @Override
    public boolean onConnectivityChanged() {
        return true;
    }

    @Override
    public int updateOrientation() {
        // Returns a drawable resource id, the storage vector.
        return R.drawable.vector_storage;
    }

    @Override
    public boolean hasPlayableQueue() {
        return true;
    }

    @Override
    public boolean hasTopBar() {
        return false;
    }
}
