/*
 * Fetches one image from a cloud or web source on a worker thread, caches it in the app's external
 * cache directory, and reports the local path, or null on failure, to the callback on the
 * handler's thread. The cache file is named from the hash of provider and source, so a second
 * request for the same pair reuses the file without downloading. The provider key picks the fetch:
 * "gdi" goes through the Drive service, "dfi" through the Dropbox client, and "ofi" over the app's
 * HTTP client. After a download, the file is re-encoded as JPEG when needed and passed to
 * ImageUtils.scanFile.
 */
package com.brivevio.caster.images.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ImageUtils;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RemoteImageTask implements Runnable {

    private final Context context;
    private final String source, provider;
    private final Handler handler;
    private final ImageView view;
    private final ProgressBar progressBar;
    private final RemoteImageViewerActivity.ImageLoadCallback listener;
    private final int position;

    public RemoteImageTask(Context context, Handler handler, String source, int position, String provider,
                           ImageView view, ProgressBar progressBar, RemoteImageViewerActivity.ImageLoadCallback listener) {
        this.context = context;
        this.handler = handler;
        this.source = source;
        this.position = position;
        this.provider = provider;
        this.view = view;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    /**
     * Posts onImageReady with a null path, which is the failure signal to the callback.
     */
    private void notifyFailed() {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageReady(null, position, view, progressBar);
                }
            });
        }
    }

    private void notifyLoaded(final String path) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageReady(path, position, view, progressBar);
                }
            });
        }
    }

    /**
     * A bounds-only decode reads the MIME type without loading pixels. When that type is known and
     * is not image/jpeg, the file is fully decoded, deleted and, if the delete succeeds, rewritten
     * in place as JPEG at quality 100. The scan runs either way, including for JPEG files left
     * untouched.
     */
    private void convertToJpeg(File file) throws FileNotFoundException{
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmpFactory = BitmapFactory.decodeFile(file.getAbsolutePath(),
                bmpFactoryOptions);
        if (bmpFactoryOptions.outMimeType != null
                && (!bmpFactoryOptions.outMimeType
                .equals("image/jpeg") || bmpFactoryOptions.outMimeType
                .equals("image/jpg"))) {
            bmpFactory = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (file.delete()) {
                FileOutputStream fos = new FileOutputStream(file);
                bmpFactory.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        }
        ImageUtils.scanFile(context, file.getAbsolutePath());
    }

    @Override
    public void run() {
        // Without storage permission the task ends with no callback at all.
        if (GeneralUtils.hasStoragePermission(context)) {
            final String path;
            File cache = context.getExternalCacheDir();
            // Example: provider "ofi" and source "a" give the decimal hashCode of "ofi_a" as the
            // file name.
            String fileName = String.valueOf((provider + "_" + source).hashCode());
            File out = new File(cache, fileName);
            // A cached file is reported straight away, without conversion or scanning.
            if (out.exists()) {
                path = out.getAbsolutePath();
                if (listener != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageReady(path, position, view, progressBar);
                        }
                    });
                }
            } else {
                OutputStream stream;
                InputStream is;
                final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                // An unrecognised provider key matches no case, and no callback is posted.
                switch (provider) {
                    case "gdi": {
                        Drive service = app.getDriveService();
                        // A null Drive service ends without any callback, unlike "dfi", which
                        // reports failure when its client is missing.
                        if (service != null) {
                            try {
                                is = service.files().get(source).executeMediaAsInputStream();
                                stream = new FileOutputStream(out);
                                GeneralUtils.copyStream(is, stream);
                                stream.close();
                                is.close();
                                // Conversion runs after both streams are closed, so it reads the
                                // complete download.
                                convertToJpeg(out);
                                notifyLoaded(out.getAbsolutePath());
                            } catch (Throwable ignored) {
                                notifyFailed();
                            }
                        }
                        break;
                    }
                    case "dfi": {
                        com.dropbox.core.v2.DbxClientV2 client;
                        try {
                            // Any throwable from getting the client or from the download is
                            // reported through notifyFailed.
                            client = CloudAccountManager.getInstance().getClient();
                            if (client != null) {
                                stream = new FileOutputStream(out);
                                client.files().download(source).download(stream);
                                convertToJpeg(out);
                                stream.close();
                                notifyLoaded(out.getAbsolutePath());
                            } else {
                                notifyFailed();
                            }
                        } catch (Throwable ignored) {
                            notifyFailed();
                        }
                        break;
                    }
                    case "ofi": {
                        if (!out.exists()) {
                            try {
                                // downloadToFile writes straight into the cache file through the
                                // app's shared HTTP client; any throwable becomes a failure
                                // callback.
                                ImageLoader.downloadToFile(ExtendedApp.getApp(context).getHttpClient(), source, out);
                                convertToJpeg(out);
                                notifyLoaded(out.getAbsolutePath());
                            } catch (Throwable ignored) {
                                notifyFailed();
                            }
                        }
                        break;
                    }
                }
            }
        }

    }
}
