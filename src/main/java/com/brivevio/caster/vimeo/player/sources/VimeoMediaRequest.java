/*
 * A comment list adapter that pages in further comments for a channel, starting from a given
 * result page. When the base adapter calls loadMore, it builds a feed request from the stored
 * page's next-page token and runs it on the supplied executor, or on a new single-thread executor
 * if none was given. The listener stores each returned page as the new paging state and posts its
 * result to the handler, so setComments runs on the handler's thread. A null page or a completion
 * ends the list by passing nulls to setComments.
 */
package com.brivevio.caster.vimeo.player.sources;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoMediaRequest extends HQCPCommentAdapter {

    private final ExecutorService executor;
    private final Context context;
    private final Handler handler;
    private final BaseHQCPPlayerActivity.HQCPPlayerParams config;

    private final SettingsStore settings;
    private final VimeoJsonParser.SubCategory repository;

    /**
     * The latest page; its nextPage token drives the next loadMore. Every page callback replaces
     * it, and a null page stops any further paging.
     */
    private VimeoJsonParser.ResultPage media;

    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            // The paging state is updated on the calling thread, before the post, so it changes
            // even when no handler is present.
            media = page;

            // Without a handler the page is stored but the adapter never receives it.
            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(page != null) {
                            setComments(page.comments, page.nextPage);
                        } else {
                            // This resolves to the listener's own onComplete, which posts a second
                            // runnable that calls setComments(null, null).
                            onComplete();
                        }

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
                        setComments(null, null);
                    }
                });

            }
        }
    };

    public VimeoMediaRequest(ExecutorService executor, Handler handler, Context context, VimeoJsonParser.ResultPage media, String defaultCommentId, BaseHQCPPlayerActivity.HQCPPlayerParams config, int themeColor, int commentOffsetMode, ItemListener callback, boolean enableComments) {
        // media must be non-null, because its comments are read here to seed the base adapter.
        super(context, media.comments, defaultCommentId, themeColor, commentOffsetMode, false, null, enableComments);

        setListener(callback);

        this.executor = executor;
        this.handler = handler;

        this.media = media;
        this.context = context;

        this.config = config;

        // The application context must be an ExtendedApp, or the cast throws. The settings and
        // repository read here are reused for every page request.
        ExtendedApp app = (ExtendedApp)context.getApplicationContext();

        this.settings = app.getVimeoStore();
        this.repository = app.getSubCategory();

    }

    @Override
    protected void loadMore() {

        // No request is made without a channel and a non-empty next-page token, so an empty token
        // ends paging just as null does.
        if(media != null && media.nextPage != null && media.nextPage.length() > 0 && context != null && config != null && config.channel != null) {

            VimeoFeedLoader task = new VimeoFeedLoader(context);
            task.buildRequest(settings, (byte) 30, config.channel, media.nextPage, media, true);
            Runnable async = task.createTask(settings, loadListener, repository );

            if(executor != null) {
                executor.submit(async);
            } else {
                // no executor available, so run on a new single thread executor
                Executors.newSingleThreadExecutor().execute(async);
            }

        }

    }
}
