package com.brivevio.caster.cloud;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.brivevio.caster.R;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.cloud.auth.DriveCredentialStore;
import com.brivevio.caster.cloud.files.CloudResolver;
import com.brivevio.caster.cloud.files.DriveFileMapper;
import com.brivevio.caster.cloud.files.DriveFilesLoader;
import com.brivevio.caster.cloud.files.DriveMetadataMapper;
import com.brivevio.caster.files.BaseFileBrowser;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoItemConverter;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Browses Dropbox, Google Drive and OneDrive through one file browser screen. Each provider's
 * state depends on explorerMode, which every loading, playback and logout path reads.
 */
public class CloudBrowserActivity extends BaseFileBrowser {

    /**
     * Returned as the scopes of the OneDrive login request built in startOneDriveLogin.
     */
    public static final String [] oneDriveScopes = new String [] { "onedrive.readwrite" };

    // the file item that was last selected
    private LocalFileInfo selectedFile;
    // view used as a checkbox to determine if the user doesn't want a message displayed again
    private CheckBox dontAskCheckBox;
    // pending provider to open when login is received for it
    private FileItem pendingProvider;
    // the explorer mode (0 dropbox, 1 google drive, 2 one drive, 10 none)
    private byte explorerMode = 10, openProvider = 10;
    // login options
    private boolean authChecked, resumeChecked, checkDropbox, logoutVisible = false;

    // client for the OneDrive cloud
    private IOneDriveClient oneDriveClient;

    // the google drive service
    private Drive driveService;

    // main UI handler
    private final Handler mainHandler = new Handler();

    /**
     * Sets some parameters before data is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // always call base class impl first
        super.onCreate(savedInstanceState);
        // set the source key
        keyPrefix = "cld";
        // check for saved instance state
        if(savedInstanceState != null) {
            // the explorer mode
            explorerMode = savedInstanceState.getByte("explorer_mode");
            // check if the dropbox token needs to be requested
            checkDropbox = savedInstanceState.getBoolean("check_dropbox");
        }
        // get the intent used to start the activity
        final Intent intent = getIntent();
        // check if a a provider should open
        if(intent != null && intent.hasExtra("cloud:openprovider")) {
            // The extra is read once and then removed from this intent object, so a later read of
            // the same intent does not open the provider again. A missing value falls back to 10,
            // which opens nothing.
            openProvider = intent.getByteExtra("cloud:openprovider", (byte) 10);
            intent.removeExtra("cloud:openprovider");
        }
        // check if storage permission has been granted
        if(GeneralUtils.hasStoragePermission(this)) {
            // set auth states
            authChecked = true;
            // apply the browser options
            clearSearchTerm();
        }
    }

    /**
     * The Dropbox token check only runs once storage permission is granted. Without it,
     * onDataReady performs the check later.
     */
    @Override
    public void onResume() {
        // always call base class
        super.onResume();
        // check for permission
        if(GeneralUtils.hasStoragePermission(this)) {
            // has app access
            hasApp();
        }
    }

    /**
     * This repeats the setup that onCreate and onResume skipped while storage permission was
     * missing. The authChecked and resumeChecked flags keep each step to a single run.
     */
    @Override
    protected void onDataReady() {
        // check auth
        if(!authChecked) {
            // set auth checked
            authChecked = true;
            // apply the browser options
            clearSearchTerm();
        }
        // check resume state
        if(!resumeChecked) {
            // has app
            hasApp();
        }
    }

    /**
     * resumeChecked is set first so that onDataReady does not run this again. checkDropbox is only
     * true after startDropboxLogin has handed off to the Dropbox login. It is cleared even when no
     * token came back, so a cancelled login is not checked again on every resume.
     */
    private void hasApp() {
        // set resume state
        resumeChecked = true;
        // check for dropbox auth
        if(checkDropbox) {
            // get dropbox token
            final String token = com.dropbox.core.android.Auth.getOAuth2Token();
            // check the token
            if(token != null) {
                // store the token
                CloudAccountManager.getInstance().setToken(this, token);
                // submit search
                submitSearch();
            }
            // set check dropbox
            checkDropbox = false;
        }
    }

    /**
     * checkDropbox and the mode are kept across recreation, so a Dropbox login that returns to a
     * new instance of this activity still picks up its token in hasApp.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // always call base class
        super.onSaveInstanceState(outState);
        // hold the explorer mode
        outState.putByte("explorer_mode", explorerMode);
        // save the dropbox flag
        outState.putBoolean("check_dropbox", checkDropbox);
    }

    /**
     * The request codes must match the startActivityForResult calls: 12954 in
     * onAccountPermissionGranted and 51032 in authCallback. Any result other than OK brings the
     * bottom layout back instead of loading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // always call base class
        super.onActivityResult(requestCode, resultCode, data);
        // determine request code
        switch (requestCode) {
            // google account picker
            case 12954:
                // check the result
                if (resultCode == RESULT_OK) {
                    // connect google drive
                    connectGoogleDrive(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), true);
                }else {
                    // show bottom layout again
                    setRestoreQueueVisible(false);
                }
            break;
            // google drive auth
            case 51032:
                // check result
                if(resultCode == RESULT_OK) {
                    // load google drive content
                    hideRestoreQueue();
                }else {
                    // show bottom layout again
                    setRestoreQueueVisible(false);
                }
            break;
        }
    }

    /**
     * Applies the browser options for the cloud providers.
     */
    private void clearSearchTerm() {
        // set the options to apply
        ViewState options = new ViewState();
        // show progress
        options.showProgress = true;
        // show log out button
        options.showLogout = true;
        // hide the settings items
        options.canAddDevice = false;
        // apply the options
        applyMediaItem(options);
    }

    /**
     * Builds the list of cloud providers.
     */
    @Override
    protected void notifyCastConnected(boolean animate) {
        // get the resources
        final Resources res = getResources();
        // create items
        final ArrayList<FileItem> items = new ArrayList<FileItem>();

        // create item for dropbox
        final FileItem dropboxItem = new FileItem((byte) 2);
        // set the icon
        dropboxItem.iconRes = R.drawable.vector_dropbox;
        // set the id
        dropboxItem.path = "dropbox";
        // set the name
        dropboxItem.name = res.getString(R.string.dropbox);
        // set reachable
        dropboxItem.reachable = true;
        // add the item
        items.add(dropboxItem);

        // create item for google drive
        final FileItem literDrivItem = new FileItem((byte) 2);
        // set the icon
        literDrivItem.iconRes = R.drawable.vector_google_drive;
        // set the id
        literDrivItem.path = "googledrive";
        // set the name
        literDrivItem.name = res.getString(R.string.google_drive);
        // set reachable
        literDrivItem.reachable = true;
        // add the item
        items.add(literDrivItem);

        // create item for one drive
        final FileItem oneDriveItem = new FileItem((byte) 2);
        // set the icon
        oneDriveItem.iconRes = R.drawable.vector_onedrive;
        // set the id
        oneDriveItem.path = "onedrive";
        // set the name
        oneDriveItem.name = res.getString(R.string.onedrive);
        // set reachable
        oneDriveItem.reachable = true;
        // add the item
        items.add(oneDriveItem);

        // check the open provider
        FileItem pendingProvider = dropboxItem;
        // The local pendingProvider shadows the field of the same name and only picks the item to
        // open. A value of 0 opens Dropbox, 1 Google Drive and 2 OneDrive. Any other value,
        // including the default 10, opens nothing. openProvider is then set back to 10, so later
        // rebuilds of this list (after a logout or an auth error) do not reopen a provider.
        if(openProvider != 0) {
            if(openProvider == 2) {
                // set the one drive
                pendingProvider = oneDriveItem;
            }else if(openProvider == 1) {
                // set the google drive
                pendingProvider = literDrivItem;
            }else {
                // no provider to open
                pendingProvider = null;
            }
        }
        // reset the open provider
        openProvider = 10;
        // hide the logout button
        updateBottomFragment(false);
        // set the items
        setDevices(items, pendingProvider, animate, true);
    }

    /**
     * Shows the cloud auth error and rebuilds the provider list.
     */
    private void showSearchKeyboard() {
        // show toast
        ViewUtils.showToastRes(this, R.string.cloud_auth_error);
        // inject items
        notifyCastConnected(true);
    }

    /**
     * Called by the OneDrive auth flow when the client is ready.
     * @param client The OneDrive client used to access files.
     */
    private void onOneDriveClientReady(IOneDriveClient client) {
        // set the client
        oneDriveClient = client;
        // valid
        app.setOneDriveSignedIn(true);
        // set the one drive client
        app.setRequestState(oneDriveClient);
        // load the content
        loadDeviceContent(pendingProvider, false);
    }

    /**
     * Loads the selected cloud provider and it's root directory.
     * @param item The provider item.
     * @param animate True to animate the change, false to not.
     */
    @Override
    protected boolean loadDeviceContent(FileItem item, final boolean animate) {
        // check the path
        boolean authRequired = false;
        // check the item path
        switch (item.path) {
            // Any path other than these three leaves explorerMode as it was and authRequired
            // false.
            case "dropbox":
                // set is dropbox flag
                explorerMode = 0;
                // update browser state
                authRequired = CloudAccountManager.getInstance().getToken() == null;
            break;
            // Google is only marked ready in driveListCallback after a root listing succeeds, so
            // every attempt before that goes through startGoogleLogin.
            case "googledrive":
                // set is google drive flag
                explorerMode = 1;
                // update browser state
                authRequired = !app.isAccountReady();
            break;
            case "onedrive":
                // set is one drive flag
                explorerMode = 2;
                // update browser state
                authRequired = !app.isOneDriveSignedIn();
                // A client already held by the app is reused, so this activity does not need to
                // log in to OneDrive again.
                if(!authRequired && oneDriveClient == null) {
                    // set the one drive client
                    oneDriveClient = app.getRequestState();
                }
            break;
        }
        // determine auth
        if(authRequired) {
            // set the provider
            pendingProvider = item;
            // start login
            if(explorerMode == 0) {
                // start dropbox login
                startDropboxLogin();
            }
            // This is a separate if from the Dropbox check above, but the modes exclude each
            // other, so exactly one login flow starts. The item is kept in pendingProvider so that
            // a successful OneDrive login can load it again through onOneDriveClientReady.
            if(explorerMode == 2) {
                startOneDriveLogin();
            }else if(explorerMode == 1) {
                // request account permission
                startGoogleLogin();
            }
            // exit method
            return false;
        }else {
            // update the logout button
            updateBottomFragment(true);
            // check the explorer mode
            if(explorerMode == 2) {
                // check the one drive client
                if(oneDriveClient == null) {
                    // set the one drive client
                    oneDriveClient = this.app.getRequestState();
                }
                // check the client
                if(oneDriveClient != null) {
                    // request the root folder children
                    oneDriveClient.getDrive().getRoot().getChildren().buildRequest().get(new com.onedrive.sdk.concurrency.ICallback<IItemCollectionPage>() {
                        // A non-empty first page is paged through as the root. An empty page shows
                        // an empty root. A null result takes the same root error path as a
                        // failure.
                        @Override
                        public void success(IItemCollectionPage result) {
                            // check the result
                            if(result != null) {
                                // check the root result
                                if(result.getCurrentPage() != null && !result.getCurrentPage().isEmpty()) {
                                    // add the folder
                                    addFolderPage(result, null, animate, true, false);
                                }else {
                                    // show the files
                                    showFilesOnUi(new LocalFileInfo[0], animate);
                                }
                            }else {
                                // handle the root error
                                startPurchaseFlow();
                            }
                        }
                        @Override
                        public void failure(com.onedrive.sdk.core.ClientException error) {
                            // handle the root error
                            startPurchaseFlow();
                        }
                    });
                }
            }else if(explorerMode == 0) {
                // forward the call to load a dropbox folder
                loadDropboxFolder("", animate, false);
            }else if(explorerMode == 1) {
                // load google drive
                hideRestoreQueue();
            }
        }
        // return true as the source has been reached
        return true;
    }

    /**
     * Each listing runs on a newly created single-thread executor, and its result is posted back
     * through mainHandler. An empty path lists the root. A missing client, or any exception thrown
     * while listing, reaches showListedFiles as null, which shows the root or folder error
     * depending on the path.
     */
    private void loadDropboxFolder(final String path, final boolean animate, final boolean subFolder) {
        // get the client
        final com.dropbox.core.v2.DbxClientV2 dropboxClient = CloudAccountManager.getInstance().getClient();
        // check for client
        if(dropboxClient != null) {
            // load the folder
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Every exception is caught here, so a failed listing always shows up as an
                    // error in the UI and never escapes the worker thread.
                    try {
                        // get the entries
                        final LocalFileInfo [] files = CloudResolver.toFileInfos(dropboxClient.files().listFolderBuilder(path).withIncludeMediaInfo(true).withLimit(2000L).start());
                        // notify UI
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // show the files
                                showListedFiles(files, animate, subFolder, path);
                            }
                        });
                    }catch(Exception e1) {
                        // notify UI
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // show the files
                                showListedFiles(null, animate, subFolder, path);
                            }
                        });
                    }
                }
            });
        }else {
            // show the files
            showListedFiles(null, animate, subFolder, path);
        }
    }

    /**
     * Called when the files have been listed for a folder
     * @param files The files to list.
     * @param animate True to animate the change, false to not.
     * @param subFolder True if this is a sub folder, false if not.
     * @param path The current directory.
     */
    private void showListedFiles(final LocalFileInfo [] files, final boolean animate, final boolean subFolder, String path) {
        // check files were retrieved
        boolean errorLogin = false;
        // an empty path is the root folder
        final boolean isRoot = path == null || path.length() == 0;
        // show files
        if (files != null) {
            // check for root items
            if(isRoot) {
                // show files
                showFilesOnUi(files, animate);
            }else {
                // update UI
                showSelectedFiles(files, subFolder);
            }
            // find valid items to load for dropbox
            final List<FileMetadata> fileEntries = new ArrayList<FileMetadata>();
            // iterate the files
            for (final LocalFileInfo file : files) {
                // check if valid
                if (file != null && file.tag instanceof FileMetadata && !file.isDirectory) {
                    // check the file type
                    if (file.fileType == 2 || file.fileType == 1) {
                        // add the entry
                        fileEntries.add((FileMetadata) file.tag);
                    }
                }
            }
            // check the size
            if (fileEntries.size() > 0) {
                // download files in background
                downloadDropboxFiles(fileEntries);
            }
        }else {
            // set the error
            errorLogin = true;
        }
        // check for login error
        if(errorLogin) {
            // check the path
            if(isRoot) {
                // handle the root error
                startPurchaseFlow();
            }else {
                // handle the folder error
                showPurchaseError();
            }
        }
    }

    /**
     * Adds a new folder page to the back stack.
     * @param page The page containing the data to display.
     * @param items The list of known items.
     * @param animate True to animate the change as it occurs, false to not.
     * @param isRoot True if this is a root folder, false if not.
     * @param subFolder True if this is a sub folder, false if not.
     */
    private void addFolderPage(final IItemCollectionPage page, final LocalFileInfo [] items, final boolean animate,
                               final boolean isRoot, final boolean subFolder) {
        // create new array
        final ArrayList<LocalFileInfo> files = new ArrayList<LocalFileInfo>();
        // check existing items
        if(items != null && items.length > 0) {
            // fast copy
            Collections.addAll(files, items);
        }
        // check result
        if(page != null && page.getCurrentPage() != null && !page.getCurrentPage().isEmpty()) {
            // iterate the files
            for(final Item entry : (List<Item>) page.getCurrentPage()) {
                // check entry
                if(entry != null) {
                    // convert the entry
                    final LocalFileInfo file = DriveMetadataMapper.toFileInfo(entry);
                    // check the file
                    if(file != null) {
                        // add the file
                        files.add(file);
                    }
                }
            }
            // check files are valid
            final int fileLength = files.size();
            // create array for items
            final LocalFileInfo [] filesWithNext = new LocalFileInfo[files.size()];
            // copy all items
            for(int i = 0; i < fileLength; i++) {
                // copy the item
                filesWithNext[i] = files.get(i);
            }
            // create the call to get the next page
            boolean added = false;
            // check the next page request
            if(page.getNextPage() != null) {
                // call to get next entries
                ((IItemCollectionRequestBuilder) page.getNextPage()).buildRequest().get(new com.onedrive.sdk.concurrency.ICallback<IItemCollectionPage>() {
                    // Each next page is merged with every item gathered so far, and the list is
                    // shown only once paging ends. For example, a first page of 3 entries with a
                    // next request, then a page of 2 with none, ends in one call that shows all 5.
                    // A failure at any page shows the error, and the gathered items are not shown.
                    @Override
                    public void success(IItemCollectionPage result) {
                        // An empty or null next page ends paging here with the items already
                        // collected. This is not forwarded to addFolderPage, because addFolderPage
                        // shows nothing at all for an empty page.
                        if(result != null && result.getCurrentPage() != null && !result.getCurrentPage().isEmpty()) {
                            // forward the call again
                            addFolderPage(result, filesWithNext, animate, isRoot, subFolder);
                        }else {
                            // check if root files
                            if(isRoot) {
                                // show files
                                showFilesOnUi(filesWithNext, animate);
                            }else {
                                showSelectedFiles(filesWithNext, subFolder);
                            }
                        }
                    }
                    // The root or folder error is chosen by isRoot, so paging through a subfolder
                    // never triggers the root error flow.
                    @Override
                    public void failure(com.onedrive.sdk.core.ClientException error) {
                        // show error message
                        if(isRoot) {
                            // handle the root error
                            startPurchaseFlow();
                        }else {
                            // handle the folder error
                            showPurchaseError();
                        }
                    }
                });
                // set added
                added = true;
            }
            // check if added
            if(!added) {
                // check if root files
                if(isRoot) {
                    // show files
                    showFilesOnUi(filesWithNext, animate);
                }else {
                    // update UI
                    showSelectedFiles(filesWithNext, subFolder);
                }
            }
        }
    }

    /**
     * Checks the dropbox access and starts the dropbox login flow if the user is not logged in.
     */
    private void startDropboxLogin() {
        // check the account
        CloudAccountManager.getInstance().validateToken(this, new CloudAccountManager.ValidationCallback() {
            // checkDropbox has to be set before the login starts, because hasApp reads the token
            // on the next resume only when this flag is true. When access is already valid, the
            // Dropbox item is opened directly.
            @Override
            public void onValidated(boolean validAccess) {
                // check account access
                if(validAccess) {
                    // open the dropbox item
                    submitSearch();
                }else {
                    // check the token on resume
                    checkDropbox = true;
                    // start dropbox login
                    com.dropbox.core.android.Auth.startOAuth2Authentication(CloudBrowserActivity.this, "YOUR_DROPBOX_APP_KEY");
                }
            }
        });
    }

    /**
     * Opens the dropbox item of the provider list.
     */
    private void submitSearch() {
        // get the devices
        final List<FileItem> devices = showAdView();
        // check the device
        if(devices != null) {
            // find the dropbox item
            int pendingDevice = -1;
            // get size of items
            final int size = devices.size();
            // iterate the devices
            for(int i = 0; i < size; i++) {
                // check if this is the one
                if(devices.get(i).path.equals("dropbox")) {
                    // set the pending device
                    pendingDevice = i;
                    // break from loop
                    break;
                }
            }
            // check if found
            if(pendingDevice >= 0) {
                // show files
                loadDeviceContent(devices.get(pendingDevice), false);
                // exit method
                return;
            }
            // notify the build files
            notifyCastConnected(false);
            return;
        }
        // notify the build files
        notifyCastConnected(false);
    }

    /**
     * Starts the login flow for OneDrive.
     */
    private void startOneDriveLogin() {
        // create the request
        final com.onedrive.sdk.core.IClientConfig request = com.onedrive.sdk.core.DefaultClientConfig.createWithAuthenticator(new com.onedrive.sdk.authentication.MSAAuthenticator() {
            @Override
            public String [] getScopes() {
                // return scopes
                return oneDriveScopes;
            }
            @Override
            public String getClientId() {
                // return client id
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }
        });
        // start the flow
        new OneDriveClient.Builder().fromConfig(request).loginAndBuildClient(this, oneDriveAuthCallback);
    }

    /**
     * This is created when the instance is constructed, so it exists before startOneDriveLogin can
     * pass it on. Success stores the client and reloads the pending provider. Failure shows the
     * auth error toast and rebuilds the provider list.
     */
    private final com.onedrive.sdk.concurrency.ICallback<IOneDriveClient> oneDriveAuthCallback = new com.onedrive.sdk.concurrency.ICallback<IOneDriveClient>() {
        @Override
        public void success(IOneDriveClient result) {
            // call the listener
            onOneDriveClientReady(result);
        }
        @Override
        public void failure(com.onedrive.sdk.core.ClientException error) {
            // notify the auth error
            showSearchKeyboard();
        }
    };

    /**
     * Starts the login flow for the google cloud.
     */
    private void startGoogleLogin() {
        // check for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            // forward to login
            onAccountPermissionGranted();
        } else {
            // request account permission for logging in
            requestAccountPermission(R.string.account_permission_explanation_google);
        }
    }

    /**
     * Called when account permission has been granted.
     */
    @Override
    protected void onAccountPermissionGranted() {
        // check if the account entered is invalid
        if (this.app.getGoogleAccount() == null || this.app.getGoogleAccount().length() == 0) {
            // get settings
            final SettingsStore settings = new SettingsStore(this);
            // get the key
            if (settings.hasKey("google_account_email")) {
                // get value
                final String settingsValue = settings.getString("google_account_email", null);
                // set the value
                if (settingsValue != null) {
                    // set the account
                    this.app.setGoogleAccount(settingsValue);
                } else {
                    // remove the key
                    settings.remove("google_account_email");
                }
            }
        }
        // check the value
        if (this.app.getGoogleAccount() != null && this.app.getGoogleAccount().length() > 0) {
            // start the login
            connectGoogleDrive(this.app.getGoogleAccount(), true);
        } else {
            // get intent for selecting an account
            Intent accountChooser = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            // start the activity for the result
            startActivityForResult(accountChooser, 12954);
        }
    }

    /**
     * Connects the user to their google drive account.
     * @param email The accounts email address to connect with.
     * @param loadFiles True to load files, false to only connect.
     */
    private void connectGoogleDrive(String email, boolean loadFiles) {
        // check the value
        if (email != null && email.length() > 0) {
            // get settings
            final SettingsStore settings = new SettingsStore(this);
            // store the new value
            settings.putString("google_account_email", email);
            // create the credential
            final com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(this,
                    java.util.Collections.singletonList("https://www.googleapis.com/auth/drive.readonly"));
            // set the email
            credential.setSelectedAccountName(email);
            // store the credential
            DriveCredentialStore.getInstance().setCredential(credential);
            // create the drive service
            driveService = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential).setApplicationName("Caster").build();
            // set the drive service
            app.setDriveService(driveService);
            // set the account email
            app.setGoogleAccount(email);
            // check whether to load files
            if(loadFiles) {
                // show files
                hideRestoreQueue();
            }
        } else {
            // show bottom layout again
            setRestoreQueueVisible(false);
        }
    }

    /**
     * Restores the drive service or connects the stored google account.
     */
    private void pauseBottomFragment() {
        // check drive service
        if (this.app.getDriveService() != null) {
            // set the service
            driveService = app.getDriveService();
        }else {
            // check the account
            if(this.app.getGoogleAccount() != null && this.app.getGoogleAccount().length() > 0) {
                // connect to the drive
                connectGoogleDrive(this.app.getGoogleAccount(), false);
            }
        }
    }

    /**
     * Loads the google drive root files.
     */
    private void hideRestoreQueue() {
        // check for drive service
        if (driveService == null) {
            // update drive service
            pauseBottomFragment();
        }
        // create the drive runnable
        Runnable fileLoader = new DriveFilesLoader(new Handler(), driveService, authCallback, driveListCallback);
        // call prepare
        ((DriveFilesLoader) fileLoader).setRootMode();
        // start the loader to get the items
        Executors.newSingleThreadExecutor().execute(fileLoader);
    }

    // the activity to start when an drive auth intent is required
    private final DriveFilesLoader.DriveAuthListener authCallback = new DriveFilesLoader.DriveAuthListener () {
        // The result comes back to onActivityResult under 51032, which reloads the Drive root on
        // RESULT_OK.
        @Override
        public void onAuthError(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException intentRequest) {
            // start the activity for result
            startActivityForResult(intentRequest.getIntent(), 51032);
        }
    };

    // the google drive listener
    private final DriveFilesLoader.DriveFilesListener driveListCallback = new DriveFilesLoader.DriveFilesListener() {
        // This is the only place that marks Google as ready, and only after a root listing
        // arrives. Nothing happens when app is null.
        @Override
        public void onRootFilesLoaded(FileList result) {
            if(app != null) {
                // mark google drive as ready
                app.setAccountReady(true);
                // check the result
                final LocalFileInfo [] items = DriveFileMapper.toFileInfos(result, CastSession.getInstance().isCasting());
                // update UI
                showFilesOnUi(items, false);
            }
        }
        // Subfolder listings update the directory view but leave the readiness state alone.
        @Override
        public void onFolderFilesLoaded(FileList result, boolean subFolder) {
            if(app != null) {
                // check the result
                final LocalFileInfo [] items = DriveFileMapper.toFileInfos(result, CastSession.getInstance().isCasting());
                // update UI
                showSelectedFiles(items, subFolder);
            }
        }
    };

    /**
     * Shows the files on the ui and updates the UI state.
     * @param items The items to show.
     * @param animate True to animate the change, false to not.
     */
    private void showFilesOnUi(final LocalFileInfo [] items, final boolean animate) {
        // runOnUiThread lets callers on any thread use this method. On the UI thread it runs at
        // once, otherwise it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show the logout button
                updateBottomFragment(true);
                // set main items
                setMainItems(items, animate);
            }
        });
    }

    /**
     * Notifies the UI that the root listing failed.
     */
    private void startPurchaseFlow() {
        // Like showFilesOnUi, this is sent through runOnUiThread so that listing callbacks can
        // report a failed root from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // handle the root error
                applyElevation();
            }
        });
    }

    // loads the content of the selected folder
    @Override
    public void onServiceSaved(LocalFileInfo selectedFile, final boolean forward) {
        // set the file
        this.selectedFile = selectedFile;
        // create the drive runnable
        Runnable fileLoader;
        // check the mode
        if(explorerMode == 2) {
            // check the client
            if(oneDriveClient == null){
                // set the client
                oneDriveClient = app.getRequestState();
            }
            // check the client
            if(oneDriveClient != null && selectedFile != null) {
                // request the folder children
                oneDriveClient.getDrive().getItems(selectedFile.path).getChildren().buildRequest().get(new com.onedrive.sdk.concurrency.ICallback<IItemCollectionPage>() {
                    // A non-empty page is paged through as a subfolder without animation, with
                    // forward passed on as subFolder. An empty page shows an empty folder. A null
                    // result takes the folder error path.
                    @Override
                    public void success(IItemCollectionPage result) {
                        // check the result
                        if(result != null) {
                            // check the root result
                            if(result.getCurrentPage() != null && !result.getCurrentPage().isEmpty()) {
                                // add the folder
                                addFolderPage(result, null, false, false, forward);
                            }else {
                                // show the files
                                showSelectedFiles(new LocalFileInfo[0], forward);
                            }
                        }else {
                            // handle the folder error
                            showPurchaseError();
                        }
                    }
                    @Override
                    public void failure(com.onedrive.sdk.core.ClientException error) {
                        // handle the folder error
                        showPurchaseError();
                    }
                });
            }
        }else if(explorerMode == 0) {
            // forward to load the dropbox folder
            loadDropboxFolder(selectedFile.path, false, forward);
        }else if(explorerMode == 1) {
            // check drive service
            if (driveService == null) {
                // check for drive service
                pauseBottomFragment();
            }
            // setup the loader
            fileLoader = new DriveFilesLoader(new Handler(), driveService, authCallback, driveListCallback);
            // load the folder
            ((DriveFilesLoader) fileLoader).setFolder(selectedFile.path, forward);
            // start the loader to get the items
            Executors.newSingleThreadExecutor().execute(fileLoader);
        }
    }

    /**
     * Sets the sub directory items.
     * @param items The items to add.
     * @param subFolder True to animate the change, false to not.
     */
    private void showSelectedFiles(final LocalFileInfo [] items, final boolean subFolder) {
        // setDirectoryItems receives selectedFile as it is when the runnable runs, not when this
        // method was called, so a newer selection made in between is the one passed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDirectoryItems(items, selectedFile, subFolder);
            }
        });
    }

    /**
     * Notifies the UI that a folder listing failed.
     */
    private void showPurchaseError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // handle the folder error
                enableTranslucentStatus();
            }
        });
    }

    /**
     * Out-of-range or null input is ignored without starting the player. The flags are written
     * into the caller's array in place.
     */
    @Override
    public void playMusicItems(MediaQueries.MediaItem [] items, final int position) {
        if(items != null && position >= 0 && position < items.length) {
            // create the group
            final MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
            group.items = items;
            // set the index
            group.index = position;

            // Mode 0 uses source 4 and every other mode, including 10, uses 1. The gallery and
            // video methods apply the same mapping.
            if (explorerMode == 0) {
                // set the source type
                group.type = 4;
                // set the item sources
                for (int i = 0, ii = items.length; i < ii; i++) {
                    // set the source
                    items[i].flags = 4;
                }
            } else {
                // set the source type
                group.type = 1;
                // set the item sources
                for (int i = 0, ii = items.length; i < ii; i++) {
                    // set the source
                    items[i].flags = 1;
                    // play from the stream url, which the browser keeps in tag
                    items[i].path = (String) items[i].tag;
                }
            }
            // add the item
            final Intent intent = new Intent(this, MusicPlayerActivity.class);
            // create layout state
            final AudioViewBuilder.LayoutState layoutState = AudioViewBuilder.createLayoutState(getResources(), items[position], items);
            // set the layout
            app.setLayoutState(layoutState);
            // disable shuffe
            app.setShuffleMode((byte) 0);
            // set the source type
            app.setMusicSource((byte) 0);
            // set the media group
            app.setCurrentGroup(group);
            // add the operation
            intent.putExtra("operation", (byte) 1);
            // start player activity
            startActivity(intent);
        }
    }

    /**
     * A position outside the array, or a null array, leaves the viewer closed.
     */
    @Override
    public void playGalleryItems(GalleryLoader.ImageItem [] items, int position) {
        // check parameters
        if(items != null && position > -1 && position < items.length) {
            // create intent
            final Intent intent = new Intent(this, RemoteImageViewerActivity.class);
            // display the image viewer
            final GalleryState gs = GalleryState.getInstance();
            // Drive and OneDrive images load from the stream url, which the browser keeps in uri
            if (explorerMode != 0) {
                for (GalleryLoader.ImageItem item : items) {
                    item.path = item.uri.toString();
                }
            }
            // hold the files
            gs.setItems(items);
            // set the media type
            gs.setMediaType(explorerMode == 0 ? (byte) 4 : (byte) 1);
            // set the position
            gs.setPosition(position);
            // set the title
            gs.setTitle(null);
            // forward media id
            intent.putExtra("imageviewer:showimage", position);
            // start activity
            startActivity(intent);
        }
    }

    /**
     * The kind is written into the caller's array in place, using the same mapping: 4 for mode 0
     * and 1 otherwise.
     */
    @Override
    public void playVideoItems(@NonNull VideoQuery.Video [] items, int position) {
        // check the provider
        final int group = explorerMode == 0 ? 4 : 1;
        // set the video type
        for(int i = 0, ii = items.length; i < ii; i++) {
            // set the type
            items[i].kind = (byte) group;
            // Drive and OneDrive videos play from the stream url, which the browser keeps in tag
            if (group == 1) items[i].path = (String) items[i].tag;
        }
        // set group mode
        app.setVideoSource((byte) 0);
        // hold all cloud items
        app.setMediaList(VideoItemConverter.toVideoItems(items));
        // set position
        app.setVideoIndex(position);
        // set video id
        app.playIndex(position);
        // create the intent
        final Intent intent = new Intent(this, VideoPlayerActivity.class);
        // set the operation
        intent.putExtra("operation", (byte) 1);
        // start playing
        startActivity(intent);
    }

    /**
     * Downloads the dropbox media files in the background.
     * @param entries The entries to download.
     */
    private void downloadDropboxFiles(final List<FileMetadata> entries) {
        // get the cache location
        final File location = getExternalCacheDir();
        // get the client
        final com.dropbox.core.v2.DbxClientV2 dropboxClient = CloudAccountManager.getInstance().getClient();
        // iterate the entries
        for(final FileMetadata entry : entries) {
            // Downloads share one pool of four threads, so at most four run at once and the rest
            // wait in its queue. The executor field is declared below, but instance field
            // initializers run at construction, so it is set before any download starts.
            executor.execute(new CloudResolver.ThumbnailSaver(location, dropboxClient, downloadCallback, entry));
        }
    }

    /**
     * Executor service to handle file downloads.
     */
    private final Executor executor = Executors.newFixedThreadPool(4);

    // called when a download response is received
    private final CloudResolver.ThumbnailCallback downloadCallback = new CloudResolver.ThumbnailCallback() {
        @Override
        public void onThumbnailSaved(FileMetadata entry, String title) {
            // notify the UI
            loadDropboxEntry(entry, title);
        }
    };

    /**
     * Updates the UI when properties have changed.
     * @param entry The dropbox entry that was downloaded.
     * @param title The new title of the entry.
     */
    private void loadDropboxEntry(FileMetadata entry, String title) {
        updateItemTitle(entry.getPathLower(), title);
    }

    /**
     * Shows and hides the logout button.
     * @param show True to show, false to hide.
     */
    private void updateBottomFragment(boolean show) {
        // get the logout
        final ImageView logout = (ImageView) findViewById(R.id.file_browser_logout);
        // check to show
        if(show && !logoutVisible) {
            // show the view
            Animations.alpha(logout, 0f, 1f, null, animationTimings.mediumDuration, animationTimings);
        }else if(!show && logoutVisible) {
            // hide the view
            Animations.alpha(logout, 1f, 0f, null, animationTimings.mediumDuration, animationTimings);
        }else {
            // set the visibility
            logout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // set the visible state
        logoutVisible = show;
    }

    /**
     * Asks the user to confirm logging out of the current provider.
     */
    @Override
    public void registerReceivers() {
        // get settings
        final SettingsStore settings = new SettingsStore(this);
        // check the value
        final String update = settings.getString("cloud_browser_logout_dont_ask", "");
        // check the value
        if(update != null && update.equals("true")) {
            // log out
            onUpdateDownload();
        }else {
            // get resources
            final Resources res = getResources();
            // get the title
            int title = R.string.nullstr;
            // check the explorer mode
            if(explorerMode == 2) {
                // set the title to onedrive
                title = R.string.onedrive;
            }else if(explorerMode == 0) {
                // set the title to dropbox
                title = R.string.dropbox;
            }else if(explorerMode == 1) {
                // set the title to google
                title = R.string.google_drive;
            }
            // get the message
            final String message = res.getString(R.string.logout_of_provider, res.getString(title));
            // create alert
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Passing the root layout with attachToRoot false gives the view its layout params
            // without adding it. The dialog's setView attaches it. The checkbox is kept in a field
            // so the positive button can read it, and each dialog replaces the previous one.
            final View checkbox = inflater.inflate(R.layout.dont_ask_again, (RelativeLayout) findViewById(R.id.activity_root), false);
            dontAskCheckBox = (CheckBox) checkbox.findViewById(R.id.generic_dont_ask);
            // ask to confirm the log out
            new AlertDialog.Builder(this).setTitle(res.getString(R.string.logout)).setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert).setView(checkbox)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The don't-ask choice is stored only when the user confirms. Pressing no
                        // stores nothing and keeps the logged-in state.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // store the don't ask state
                            showUpdateView();
                            // log out
                            onUpdateDownload();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Stores the state of the don't ask checkbox.
     */
    private void showUpdateView() {
        // check checked state
        if(dontAskCheckBox != null && dontAskCheckBox.isChecked()) {
            // update settings to not show the message again
            new SettingsStore(this).putString("cloud_browser_logout_dont_ask", "true");
        }
    }

    /**
     * Logs out of the current provider.
     */
    private void onUpdateDownload() {
        // holds the title for the logged out item
        int logoutTitle = 0;
        // get the explorer mode
        if(explorerMode == 2) {
            // OneDrive state is only cleared when a client exists, but the title is still set, so
            // the toast is shown either way. Once any provider is handled, explorerMode becomes
            // 10. Mode 10 itself leaves logoutTitle at 0, so no toast appears.
            if(oneDriveClient != null) {
                // log out user
                oneDriveClient.getAuthenticator().logout();
                // clear the one drive state
                app.setOneDriveSignedIn(false);
                // clear the one drive client
                app.setRequestState(null);
            }
            // set the logout title
            logoutTitle = R.string.onedrive;
        }else if(explorerMode == 0) {
            // log out of dropbox
            CloudAccountManager.getInstance().setUserId(this, null);
            // reset the cloud service
            CloudAccountManager.getInstance().clearToken(this);
            // clear dropbox session
            CloudAccountManager.getInstance().clearClient();
            // set the logout title
            logoutTitle = R.string.dropbox;
        }else if(explorerMode == 1) {
            // reset google auth
            app.setDriveService(null);
            // set google ready
            app.setAccountReady(false);
            // reset the account google email account
            app.setGoogleAccount(null);
            // set the setting to null
            final SettingsStore settings = new SettingsStore(this);
            // remove google account
            settings.putString("google_account_email", null);
            // set the logout title
            logoutTitle = R.string.google_drive;
        }
        // reset mode
        explorerMode = 10;
        // check the title
        if(logoutTitle != 0) {
            // get resources
            final Resources res = getResources();
            // show toast
            Toaster.iconToast(this, res.getString(R.string.logged_out_from_provider, res.getString(logoutTitle)), R.drawable.vector_info);
        }
        // hide log out view
        updateBottomFragment(false);
        // inject items
        notifyCastConnected(true);
    }

    /**
     * Mode 10, and any value other than 0, 1 and 2, falls back to the generic cloud title.
     */
    @Override
    public String getWindowTitle() {
        // get the resources
        final Resources res = getResources();
        // get the title to display
        if(explorerMode == 0) {
            return res.getString(R.string.dropbox);
        }else if(explorerMode == 2) {
            return res.getString(R.string.onedrive);
        }else if(explorerMode == 1) {
            return res.getString(R.string.google_drive);
        }
        return res.getString(R.string.home_item_cloud);
    }

    @Override
    public boolean isMediaAvailable() {
        // files are never available
        return false;
    }

    @Override
    public boolean isModeSupported(byte mode) {
        // no support for cloud
        return false;
    }

    @Override
    public boolean hasPlayableQueue() {
        // queuable support
        return true;
    }

    @Override
    public boolean hasTopBar() {
        // activity does not support top bar buttons
        return false;
    }

    @Override
    protected boolean supportsTranslucentBars() {
        // disable translucent bars
        return false;
    }

    @Override
    public int bindSearchListeners() {
        return R.string.home_item_cloud;
    }

    @Override
    public int updateOrientation() {
        return R.drawable.vector_cloud;
    }
}
