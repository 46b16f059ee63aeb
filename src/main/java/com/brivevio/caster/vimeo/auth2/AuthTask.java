/*
 * Runs on a worker thread. When the application is an ExtendedApp, it requests the vimeo category
 * list with the app's http client and token and wraps a parsed array in a CategoryList. It reports
 * back through the handler, with null when the app type, the request or the parse gave nothing.
 */
package com.brivevio.caster.vimeo.auth2;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.caster.base.ExtendedApp;

/**
 * Fetches the top-level vimeo categories (/categories) and posts them to the callback on the
 * handler's thread; the callback gets null when nothing could be loaded.
 */
public class AuthTask implements Runnable {

    public interface AuthCallback {
        void onResult(VimeoJsonParser.CategoryList categories);
    }

    private final Context context;
    private final Handler handler;
    private final FragmentManager fragmentManager;
    private final AuthCallback callback;

    public AuthTask(Context context, Handler handler, FragmentManager fragmentManager, AuthCallback callback) {
        // Only the application context is kept, so the task holds no screen's context; a null
        // context throws here.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    @Override
    public void run() {
        VimeoJsonParser.CategoryList list = null;
        if (context instanceof ExtendedApp) {
            final ExtendedApp app = (ExtendedApp) context;
            final VimeoJsonParser.RequestState state = VimeoJsonParser.executeRequest(app.getHttpClient(),
                    new VimeoJsonParser.RequestState(app.getVimeoToken()),
                    "https://api.vimeo.com/categories?fields=uri,name,pictures.sizes,metadata.connections,subcategories",
                    app.getVimeoToken());
            final VimeoJsonParser.Category[] categories = state != null ? VimeoJsonParser.parseCategories(state) : null;
            if (categories != null) {
                list = new VimeoJsonParser.CategoryList();
                list.categories = categories;
            }
        }

        // The callback is posted even when list is null, so a run that finishes reports back on
        // the handler's thread either way.
        final VimeoJsonParser.CategoryList result = list;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
