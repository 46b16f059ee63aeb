package com.brivevio.caster.cloud.files;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * converts cloud items to local file infos and resolves cloud links.
 * */
public class CloudResolver {

    /** to file infos, converts the specified cloud list result into an array
     * of local file info's which can be used locally. only entries with a
     * known media type are returned and, if no media is found, the array is
     * empty. if null is passed to this method, this will return null.
     * @param response api response object.
     * @return file info array or null;
     */
    public static LocalFileInfo[] toFileInfos(final ListFolderResult response) {

        // A null response or a null entry list gives null. Otherwise the result is an array,
        // possibly empty.
        if (response != null) {

            final List<Metadata> entries = response.getEntries();
            if (entries != null) {

                // get matching and non matching metadata objects
                final List<LocalFileInfo> infos = new ArrayList<>();
                for (final Metadata metadata : entries) {

                    // generate the preset object
                    final LocalFileInfo info = new LocalFileInfo();
                    info.tag = metadata;
                    info.name = metadata.getName();
                    byte type = -1;
                    // Entries without a name keep type -1 and are skipped.
                    if (info.name != null && info.name.length() > 0) {

                        // Only FolderMetadata and FileMetadata instances are kept; any other metadata type keeps -1.
                        if (metadata instanceof FolderMetadata) {

                            // folder
                            final FolderMetadata folder = (FolderMetadata) metadata;
                            type = 4;
                            info.isDirectory = true;
                            info.path = folder.getPathLower();
                            info.uri = folder.getId();

                        } else if (metadata instanceof FileMetadata) {

                            // file
                            final FileMetadata file = (FileMetadata) metadata;
                            // The extension is the text after the last dot. For example,
                            // "clip.tar.mp4" gives "mp4", while "README", which has no dot, gives
                            // the whole name.
                            final String[] split = info.name.split("\\.");
                            final String typeStr = split.length > 0 ? split[split.length - 1] : "";
                            // videoMode is false here, so anything in videoExtensions counts as
                            // video.
                            type = DriveFileTypes.detectType(typeStr, false);
                            info.path = file.getPathLower();
                            info.uri = file.getId();
                            info.size = file.getSize();
                        }
                    }

                    // Unlike DriveFileMapper, unrecognised files of type 3 are kept here; only -1
                    // is filtered out.
                    if (type >= 0) {
                        info.fileType = type;
                        infos.add(info);
                    }
                }

                // to proper array
                final int total = infos.size();
                final LocalFileInfo[] array = new LocalFileInfo[total];
                int i = 0;
                for (final LocalFileInfo info2 : infos) {
                    array[i] = info2;
                    i++;
                }

                return array;
            }
        }

        return null;
    }

    /**
     * Callback receiving a resolved temporary cloud link.
     */
    public interface CloudUrlCallback {
        void onUrlResolved(final String cloudUrl);
    }

    /**
     * Resolves a temporary cloud url for streaming or downloading on a
     * separate thread and reports it on the main thread.
     */
    public static void resolveUrl(@NonNull final String path,
                                  @NonNull final CloudUrlCallback callback) {

        // check if service is available first
        final com.dropbox.core.v2.DbxClientV2 client = CloudAccountManager.getInstance().getClient();
        // With no client, for example when no token is in memory, no thread starts and the
        // callback is never called.
        if (client != null) {

            // initiate loading as not on app thread
            new Thread(new Runnable() {
                public void run() {

                    // get download path asynchronously
                    try {

                        // Success is posted to the main looper. A failure is only printed, so the
                        // caller gets no callback in that case.
                        final String url = client.files().getTemporaryLink(path).getLink();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            public void run() {
                                callback.onUrlResolved(url);
                            }
                        });

                    } catch(DbxException ex) {
                        // unable to resolve the url
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Thumbnail callback interface.
     */
    public interface ThumbnailCallback {
        void onThumbnailSaved(final FileMetadata file,
                              final String savedLocation);
    }

    /**
     * Saves the thumbnail image to the internal cache and provides the
     * absolute path back to the user. This will spawn a separate thread.
     */
    public static class ThumbnailSaver implements Runnable {

        /**
         * file is the cache directory; the thumbnail file is created inside it.
         */
        private final File file;
        private final com.dropbox.core.v2.DbxClientV2 client;
        private final Handler handler;
        private final ThumbnailCallback callback;
        private final FileMetadata item;

        /**
         * thumbnail saver that bubbles result back to client which initiated
         * request.
         *
         * @param file    physical internal cache location for file.
         * @param client  app client.
         * @param callback callback that reports to initiating party.
         * @param item    file whose thumbnail is saved.
         */
        public ThumbnailSaver(final File file,
                              final com.dropbox.core.v2.DbxClientV2 client,
                              final ThumbnailCallback callback,
                              final FileMetadata item) {
            this.file = file;
            this.client = client;
            // The handler is bound to the main looper here, so results reach the callback on the
            // main thread whichever thread runs this.
            this.handler = new Handler(Looper.getMainLooper());
            this.callback = callback;
            this.item = item;
        }

        /**
         * The cache name comes from item.hashCode(); a hash of 42 gives dbi_42.dat and -42 gives
         * dbi_-42.dat. An existing file with that name is reported without downloading again.
         */
        public void run() {

            // get the thumbnail!
            try {

                // local cache file for the thumbnail
                final File localCache = new File(this.file,
                        "dbi_" + Integer.toString(item.hashCode()) + ".dat");

                // only save if doesnt already exist.
                if (!localCache.exists()) {

                    // create file and save into thumbnail file
                    final FileOutputStream outputStream =
                            new FileOutputStream(localCache);
                    try {
                        // Requests a 128x128 JPEG thumbnail of item.getPathLower() and writes it straight
                        // into the cache file. The finally block closes the stream even if the
                        // download throws.
                        client.files()
                                .getThumbnailBuilder(item.getPathLower())
                                .withFormat(ThumbnailFormat.JPEG)
                                .withSize(ThumbnailSize.W128H128)
                                .download(outputStream);
                    } finally {
                        outputStream.close();
                    }
                }

                // we're saved
                if (handler != null && this.callback != null) {

                    // final localCache variable
                    final File localCacheFinal = localCache;
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onThumbnailSaved(item,
                                    localCacheFinal.getAbsolutePath());
                        }
                    });
                }

            } catch (Exception ex) {
                // Any failure posts a null location. With a non-null callback, each run therefore
                // reports exactly once.
                notifyFailure();
            }
        }

        /**
         * Notifies of failure, if desired.
         */
        private void notifyFailure() {

            if (handler != null && this.callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        callback
                                .onThumbnailSaved(item, null);
                    }
                });
            }
        }
    }
}
