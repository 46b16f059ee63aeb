package com.brivevio.caster.cloud.files;

import android.os.Handler;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

/**
 * Loads files from Google drive off the main thread and returns the generated
 * results back on the app's main thread via the defined client.
 * */
public class DriveFilesLoader implements Runnable {

    public interface DriveAuthListener {
        void onAuthError(final com.google.api.client.googleapis.
                extensions.android.gms.auth.UserRecoverableAuthIOException authError);
    }

    public interface DriveFilesListener {
        void onRootFilesLoaded(final FileList fileList);
        void onFolderFilesLoaded(final FileList fileList, final boolean append);
    }

    // VARIABLES.
    private byte mode;
    /**
     * append and folderId matter only in mode 1. They keep their last values after setRootMode.
     */
    private boolean append;
    private String folderId;
    private final Handler handler;
    private final Drive drive;
    private final DriveAuthListener authListener;
    private final DriveFilesListener filesListener;

    /**
     * Create loading file manager which manages loading files and querying
     * the drive service.
     * */
    public DriveFilesLoader(final Handler handler,
                             final Drive drive,
                             final DriveAuthListener authListener,
                             final DriveFilesListener filesListener) {
        this.handler = handler;
        this.drive = drive;
        this.authListener = authListener;
        this.filesListener = filesListener;
    }

    /** sets up for loading of root files.
     * */
    public void setRootMode() {
        // Mode 0 lists the root and mode 1 lists folderId. A new loader starts at 0, since byte
        // fields default to 0, so it lists the root.
        this.mode = 0;
    }

    /** sets up for loading of folder files.
     * @param folderId folder id.
     * @param append whether or not to append content to previous files.
     * */
    public void setFolder(final String folderId, final boolean append) {
        this.mode = 1;
        this.append = append;
        this.folderId = folderId;
    }

    /**
     * Loads root or folder files from Google drive.
     * */
    public void run() {

        // Without a drive service, neither listener is called, because onLoadError does nothing.
        if (this.drive != null) {

            // error is 0 on success, 1 when not run or on a general failure, and 2 on an auth
            // failure. Only 0 reaches filesListener. Any mode other than 0 or 1 stays at 1.
            byte error = 1;
            FileList fileList = null;
            try {

                // Only one page of up to 1000 items is fetched. nextPageToken is requested in the
                // fields but never followed in this class.
                if (this.mode == 0) {

                    // get all root directory files, trashed items excluded
                    fileList = this.drive.files()
                            .list().setQ("'root' in parents and trashed = false")
                            .setPageSize(Integer.valueOf(1000))
                            .setFields("nextPageToken, " +
                                    "files(id, size, name, mimeType, " +
                                    "thumbnailLink, fileExtension)")
                            .execute();
                    error = 0;

                } else if (this.mode == 1) {

                    // folder files (inner items)
                    fileList = this.drive.files().list().setQ("'" +
                            this.folderId + "' in parents " +
                            "and trashed = false")
                            .setPageSize(Integer.valueOf(1000))
                            .setFields("nextPageToken, " +
                                    "files(id, size, name, mimeType, " +
                                    "thumbnailLink, fileExtension)")
                            .execute();
                    error = 0;
                }

            } catch(final com.google.api.client.googleapis.
                    extensions.android.gms.auth.UserRecoverableAuthIOException ex) {

                // report the authorization error to the listener
                final DriveFilesLoader.DriveAuthListener authFinal = authListener;
                // Auth errors go to authListener on the handler's thread, and filesListener hears
                // nothing for this load. Other exceptions are only printed, so neither listener
                // learns of them.
                if (this.handler != null && authFinal != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            authFinal.onAuthError(ex);
                        }
                    });
                }

                // authentication error has occurred
                error = 2;

            } catch (Exception ex) {

                // unable to run the query
                ex.printStackTrace();

                // report the load error
                onLoadError();
            }

            // report back to client
            if (this.handler != null && error == 0 && filesListener != null) {

                // final callback
                final FileList finalList = fileList;
                // append and mode are copied now because setFolder may change the fields before
                // the posted runnable runs.
                final boolean finalAppend = this.append;
                final byte finalMode = this.mode;
                handler.post(new Runnable() {
                    public void run() {

                        switch(finalMode) {

                            case 0: {
                                filesListener.onRootFilesLoaded(finalList);
                                break;
                            }

                            case 1: {
                                filesListener
                                        .onFolderFilesLoaded(finalList,
                                                finalAppend);
                            }
                        }
                    }
                });
            }

        } else {

            // no drive service available
            onLoadError();
        }
    }

    /**
     * Reports a loading error; currently does nothing.
     * */
    private void onLoadError() {}
}
