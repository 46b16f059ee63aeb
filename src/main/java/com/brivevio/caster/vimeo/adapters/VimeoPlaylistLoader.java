/*
 * Fills the sections of a multi-section page with short Vimeo previews. For each section the
 * parent asks to load, loadSection builds a three-item request whose kind follows section.type and
 * submits it to the shared executor. The listener posts the items to setSectionResult for that
 * section's position on the handler's thread. A completion without items posts null instead.
 */
package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HQCPSectionAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPlaylistLoader extends HQCPSectionAdapter {

    private final Context context;
    private final Handler handler;
    private final SettingsStore cache;
    private final VimeoJsonParser.SubCategory feedSource;
    /**
     * Not final, because loadSection swaps in a new pool when this one has been shut down.
     */
    private ExecutorService executor;

    public VimeoPlaylistLoader(final ExecutorService executor, final Context context, final Section[] sections, final PageFragment.Listener listener,
                               final SettingsStore cache, final VimeoJsonParser.SubCategory feedSource, final PageFragment.Callback pageCallback) {

        super(context, sections, listener, pageCallback);

        this.context = context;
        this.feedSource = feedSource;
        this.cache = cache;
        this.handler = new Handler();
        this.executor = executor;
    }

    @Override
    public void loadSection(final int sectionPosition, final Section section) {

        // A new listener is made for each call so that it captures sectionPosition; results from
        // sections loading at the same time each reach their own section.
        final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {
            @Override
            public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setSectionResult(sectionPosition, page.channels);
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
                            // The cast gives the null argument a definite array type.
                            setSectionResult(sectionPosition, (FeedJson.MediaItem[]) null);
                        }
                    });
                }
            }
        };

        final VimeoFeedLoader loader = new VimeoFeedLoader(context);
        // Each preview asks for three items.
        loader.setPageSize(3);

        // Section types 3, 4 and 5 map to request kinds 3, 2 and 4. Any other section type leaves
        // the loader unbuilt, so isBuilt is false and that section is neither loaded nor given a
        // result.
        if (section.type == 3) {
            loader.buildRequest(cache, (byte) 3, section.link, null,
                    null, true);
        } else if (section.type == 4) {
            loader.buildRequest(cache, (byte) 2, section.link, null,
                    null, true);
        } else if (section.type == 5) {
            loader.buildRequest(cache, (byte) 4, section.link, null,
                    null, true);
        }

        if (loader.isBuilt()) {

            final Runnable task = loader.createTask(cache, loadListener, feedSource);

            if (task != null && executor != null) {

                // A shut-down executor rejects new tasks, so a fresh pool of three threads
                // replaces it before submitting.
                if (executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(3);
                }

                executor.submit(task);
            }
        }
    }
}
