/*
 * Turns a Uri into a local file path on a worker thread and posts that path, or null, to the
 * callback on the handler's thread. How the Uri is handled depends on UriUtils.getUriType: type 0
 * gives no path, type 2 is copied into the external cache directory, and any other type is
 * converted directly by UriUtils.getUriPath.
 */
package com.brivevio.caster.images.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ImageUtils;
import com.brivevio.caster.util.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UriImageTask implements Runnable {

    private final Context context;
    private final Handler handler;
    private final Uri uri;
    private final int position;
    private final ImageView view;
    private final ProgressBar progressBar;
    private final RemoteImageViewerActivity.ImageLoadCallback listener;

    public UriImageTask(Context context, Handler handler, Uri uri, int position, ImageView view,
                        ProgressBar progressBar, RemoteImageViewerActivity.ImageLoadCallback listener) {
        this.context = context;
        this.handler = handler;
        this.uri = uri;
        this.position = position;
        this.view = view;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    @Override
    public void run() {
        final String path;
        int uriType = UriUtils.getUriType(uri);
        // Type 0 still posts a callback, with a null path.
        if (uriType == 0) {
            path = null;
        } else if (uriType == 2) {
            //copy to new file and return the path
            File cache = context.getExternalCacheDir();
            // Named from the hash of the Uri's path, so the same Uri reuses its copy; an existing
            // copy is returned without scanning it again.
            String fileName = String.valueOf(uri.getPath().hashCode());
            File out = new File(cache, fileName);
            String p = null;
            if (out.exists()) {
                p = out.getAbsolutePath();
            } else {
                try {
                    InputStream is = UriUtils.openUriStream(context, uri);
                    FileOutputStream fos = new FileOutputStream(out);
                    GeneralUtils.copyStream(is, fos);
                    fos.close();
                    is.close();
                    // Set only after both streams close without error; any failure leaves p null,
                    // so the callback receives null.
                    p = out.getAbsolutePath();
                } catch (Throwable ignored) {
                }
                if (p != null) {
                    try {
                        // A scan failure does not change the path that is returned.
                        ImageUtils.scanFile(context, p);
                    } catch (Throwable ignored) {
                    }
                }
            }
            path = p;
        } else {
            path = UriUtils.getUriPath(uri);
        }

        // Posted in every case when a handler exists, failure included.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onImageReady(path, position, view, progressBar);
                }
            });
        }
    }
}
