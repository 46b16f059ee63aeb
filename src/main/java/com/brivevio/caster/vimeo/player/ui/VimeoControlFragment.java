/*
 * A loadable page fragment that fills itself with a VimeoStreamSource for one of three page types.
 * Types 0 and 1 take item lists already held by the application and show them at once. Type 2
 * fetches a channel feed on a background task, and the listener posts the result to the handler.
 * There onVideoFetched either hands the channels to the application and shows a paging adapter, or
 * ends the loading state with no data. onAttach must run before loadPage, because it sets the
 * color, settings and repository that requests use.
 */
package com.brivevio.caster.vimeo.player.ui;

import android.content.Context;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.player.sources.VimeoStreamSource;

import java.util.concurrent.Executors;

public class VimeoControlFragment extends LoadablePageFragment {

    private int themeColor;
    private SettingsStore settings;
    private VimeoJsonParser.SubCategory repository;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The color is resolved once here and reused for the progress indicator and for every
        // adapter this fragment builds.
        this.themeColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo);

        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        this.settings = app.getVimeoStore();
        this.repository = app.getSubCategory();
    }

    @Override
    protected int getProgressColor() {
        return this.themeColor;
    }

    @Override
    protected void loadPage(byte type, BaseHQCPPlayerActivity.HQCPPlayerParams config) {

        if(context != null) {
            final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            FeedJson.MediaItem[] results = null;

            switch(type) {
                case 1:
                    // For type 1, queue mode 1 selects the library items, and any other mode
                    // selects the active items.
                    results = (app.getQueueMode() == 1) ? app.getLibraryVimeoItems() : app.getActiveVimeoItems();
                    break;
                case 0:
                    results = app.getVimeoItems();
                    break;
            }

            switch(type) {
                case 1:
                case 0:

                    // A null list from the application shows nothing and leaves the loading state
                    // as it is.
                    if(results != null) {
                        // No page is passed, so the adapter gets no next-page token and never
                        // pages.
                        showAdapter(new VimeoStreamSource(executor, handler, context, type, results, null, null, themeColor, host));
                    }

                    break;
                case 2:

                    if(config != null) {
                        byte flags = (byte) 29;
                        VimeoFeedLoader task = new VimeoFeedLoader(context);
                        // No next-page token and no previous page are passed, unlike the paging
                        // requests in VimeoStreamSource.
                        task.buildRequest(settings, flags, config.channel, null, null, true);
                        Runnable async = task.createTask(settings, loadListener, repository);

                        if(executor != null) {
                            executor.submit(async);
                        } else {
                            // no executor available, so run on a new single thread executor
                            Executors.newSingleThreadExecutor().execute(async);
                        }

                    }

                    break;
            }

        }

    }

    @Override
    protected boolean hasPageData(byte type) {
        // True only for type 2, the one type this fragment loads over the network.
        return  (type == 2);
    }

    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVideoFetched(page);
                    }
                });

            }

        }

        @Override
        public void onComplete() {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVideoFetched(null); // error fetching so treat it as null results
                    }
                });

            }
        }
    };

    /**
     * Runs on the handler's thread, because both listener methods post here.
     */
    private void onVideoFetched(VimeoJsonParser.ResultPage page) {

        if(page != null) {

            ExtendedApp app = (context != null) ? (ExtendedApp) context.getApplicationContext() : null;

            if(app != null) {
                app.setMediaItems(page.channels);
            }

            // Type 2 with a page makes the adapter take page.channels and the page's next-page
            // token, so it can keep paging from this result.
            VimeoStreamSource adapter = new VimeoStreamSource(executor, handler, context, (byte) 2, null, page, callback, themeColor, host);
            showAdapter(adapter);

        } else {
            // A null page from a failed fetch ends loading through setLoadingState instead of
            // showing an adapter.
            setLoadingState(false, true);
        }

    }

}
