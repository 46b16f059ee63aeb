/*
 * Downloads an image URL into the app's external cache directory on a worker thread and posts the
 * local path, or null on failure, to the callback on the handler's thread. The file name is the
 * decimal hashCode of the URL, so a repeated URL reuses the cached file without a network request.
 */
package com.brivevio.caster.images.loaders;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ImageUtils;

import java.io.File;

public class UrlImageTask implements Runnable {

    private final Context context;
    private final Handler handler;
    private final String url;
    private final int position;
    private final ImageView view;
    private final ProgressBar progressBar;
    private final RemoteImageViewerActivity.ImageLoadCallback listener;

    public UrlImageTask(Context context, Handler handler, String url, int position, ImageView view,
                        ProgressBar progressBar, RemoteImageViewerActivity.ImageLoadCallback listener) {
        this.context = context;
        this.handler = handler;
        this.url = url;
        this.position = position;
        this.view = view;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    @Override
    public void run() {
        final String path;
        File cache = context.getExternalCacheDir();
        String fileName = String.valueOf(url.hashCode());
        File out = new File(cache, fileName);
        if (out.exists()) {
            path = out.getAbsolutePath();
        } else {
            String p = null;
            try {
                // Uses the app's shared HTTP client; the path comes from the returned file, so a
                // null return leaves p null.
                File img = ImageLoader.downloadToFile(ExtendedApp.getApp(context).getHttpClient(), url, out);
                if (img != null)
                    p = img.getAbsolutePath();
                ImageUtils.scanFile(context, p);
            } catch (Throwable ignored) {
            }
            // An exception during the download leaves p null; one during the scan keeps the path
            // already set.
            path = p;
        }
        // No callback is posted when the listener or the handler is null.
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageReady(path, position, view, progressBar);
                }
            });
        }
    }
}
