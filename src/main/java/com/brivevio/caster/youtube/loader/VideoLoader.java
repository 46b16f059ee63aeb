/*
 * Extends the section adapter so its sections and extra pages come from YouTube requests. It can
 * be built from ready sections or from a result page that is turned into sections. onLoadMore
 * fetches the next page for the collection id read from the application object. loadMoreListener
 * stores that page and appends its sections, which also updates hasMore. loadSection starts one
 * request per section according to its type. The results are posted to the handler and stored with
 * setSectionResult at that section's index.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HQCPSectionAdapter;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.concurrent.ExecutorService;

public class VideoLoader extends HQCPSectionAdapter {

    // receives the next page of playlists requested by onLoadMore
    private final YouTubeLoader.Callback loadMoreListener = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {

            // Storing the new page moves hasMore on to that page's token.
            playlist = page;
            addSections(YouTubeParser.toPlayerItems(page));
        }

        @Override
        public void onEmpty() {

            // Clearing the page makes hasMore false; addSections(null) is called with no new
            // sections.
            playlist = null;
            addSections(null);
        }
    };

    private final YouTubeParser.IdFilters config;
    private final SettingsStore requestCache;
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;

    /**
     * Stays null after the Section[] constructor, so hasMore is false in that case.
     */
    private YouTubeParser.ResultPage playlist = null;

    public VideoLoader(ExecutorService executor, Handler handler, Context context, Section[] data, final PageFragment.Listener loadListener, SettingsStore requestCache, YouTubeParser.IdFilters config, PageFragment.Callback listener) {
        super(context, data, loadListener, listener);
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.config = config;
        this.requestCache = requestCache;
    }

    public VideoLoader(ExecutorService executor, Handler handler, Context context, YouTubeParser.ResultPage playlist, final PageFragment.Listener loadListener, SettingsStore requestCache, YouTubeParser.IdFilters config, PageFragment.Callback listener) {
        super(context, YouTubeParser.toPlayerItems(playlist), loadListener, listener);
        this.playlist = playlist;
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.config = config;
        this.requestCache = requestCache;
    }

    @Override
    public boolean hasMore() {

        // True only when a page exists and its nextPageToken is non-empty.
        return this.playlist != null && playlist.nextPageToken != null && playlist.nextPageToken.length() > 0;
    }

    @Override
    public void onLoadMore() {

        if (this.context != null) {

            final YouTubeLoader loader = new YouTubeLoader(this.context, this.loadMoreListener);
            final ExtendedApp application = (ExtendedApp) this.context.getApplicationContext();
            final YouTubeParser.ItemBase collection = application.getItemBase();
            // The collection id is the first badge value of the application's item base; without
            // one, onLoadMore requests nothing.
            final String collectionId = collection != null ? collection.getFirstBadgeValue() : null;

            if (collectionId != null) {

                // Requests the page after the current one and passes the current page along with
                // it; the result arrives in loadMoreListener.
                loader.load(this.requestCache, (byte) 6, collectionId, 21, playlist.nextPageToken, playlist, false, config, true, executor, handler);
            }
        } else {

            // Without a context, addSections(null) is called and no request is made.
            this.addSections(null);
        }
    }

    @Override
    public void loadSection(final int index, final Section section) {

        // This loader gets no callback; results come through resultListener via the task built
        // below.
        final YouTubeLoader loader = new YouTubeLoader(this.context, null);
        loader.setMaxResults(3);

        // Each supported type uses its own mode byte and count; any other type calls no load
        // method.
        if (section.type == 0) {

            if (section.key != null && section.id != null) {

                try {

                    final ExtendedApp application = (ExtendedApp) this.context.getApplicationContext();
                    // Saves the section's id under its key in the application; any exception is
                    // ignored so the section still loads.
                    application.cacheString(section.key, section.id);
                } catch (Exception x) {

                    // fail silently
                }

            }

            loader.load(this.requestCache, (byte) 6, section.link, 24, null, null, true, config, true, this.executor, this.handler);
        } else if (section.type == 1) {

            loader.load(this.requestCache, (byte) 1, section.link, 0, null, null, true, config, true, this.executor, this.handler);
        } else if (section.type == 2) {

            loader.load(this.requestCache, (byte) 4, section.link, 0, null, null, true, config, true, this.executor, this.handler);
        } else if (section.type == 6) {

            loader.load(this.requestCache, (byte) 6, section.link, 14, null, null, true, config, true, this.executor, this.handler);
        }

        // Both callbacks post to the handler, so setSectionResult runs on that thread. If handler
        // is null the result is dropped.
        final Listeners.YoutubeListener resultListener = new Listeners.YoutubeListener() {
            @Override
            public void onYoutubeItem(final YouTubeParser.ResultPage page) {

                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            setSectionResult(index, page.results);
                        }
                    });
                }
            }

            @Override
            public void onComplete() {

                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Completing with no page stores null for this section.
                            setSectionResult(index, null);
                        }
                    });
                }
            }
        };

        // request data from the YouTube loader class
        final Runnable task = loader.createTask(this.requestCache, resultListener, config);

        // run the YouTube task
        if (task != null && this.executor != null) {

            // The task is submitted only when both the task and the executor exist; otherwise the
            // section receives no result.
            this.executor.submit(task);
        }
    }
}
