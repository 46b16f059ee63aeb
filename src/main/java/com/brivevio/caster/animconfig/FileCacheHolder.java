/*
 * Shares one ImageLoader across the app. It is created on the first request from that caller's
 * application context, and later calls ignore their context argument.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brivevio.caster.image.loader.ImageLoader;

/**
 * ensure same instance is used everywhere
 */
public class FileCacheHolder {
    private static final FileCacheHolder instance = new FileCacheHolder();

    private ImageLoader fileCache;

    private FileCacheHolder() {
    }

    public static synchronized FileCacheHolder getInstance() {
        return instance;
    }

    public ImageLoader getFileCache(final @NonNull Context context) {
        if (fileCache == null) {
            // The application context is passed so the loader does not keep the caller's own
            // context.
            fileCache = new ImageLoader(context.getApplicationContext());
        }

        return fileCache;
    }
}
