/*
 * Extends HQCPItemAdapter so that its list of channel entries is filled page by page from
 * background requests. The constructor passes the first page's cursor and channels to the
 * superclass. loadItems turns the adapter's type into a request code and runs the prepared task on
 * a new single-thread executor. The load listener then posts each result, or the completion
 * signal, through the handler to updateItems. The field data is replaced by every received page
 * and is passed into the next request.
 */
package com.brivevio.caster.vimeo.adapters2;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.hqcp.adapters.HQCPItemAdapter;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.Executors;

/**
 * class: VimeoLoader
 *
 * Item adapter that loads its pages from vimeo.com data using the RecyclerView.
 */
@SuppressWarnings("UnusedParameters")
public class VimeoLoader
        extends HQCPItemAdapter {

    // our item type
    private final byte type;

    // extra argument passed with request type 11
    private final String cacheKey;

    // dependencies
    private VimeoJsonParser.ResultPage data;
    /**
     * Also used to build each VimeoRequestLoader.
     */
    private final Context context;
    /**
     * Passed to createTask with every request.
     */
    private final VimeoJsonParser.SubCategory params;
    /**
     * Used both to prepare the request and to create its task.
     */
    private final SettingsStore requestQueue;
    /**
     * Built on the thread that constructs the adapter and uses that thread's Looper, so
     * construction must happen on a thread with a Looper, normally the main thread, where results
     * are then delivered.
     */
    private final Handler handler = new Handler();

    public VimeoLoader(
        final Context context,
        final VimeoJsonParser.ResultPage data,
        final com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener listener,
        final byte type,
        final String cacheKey,
        final SettingsStore requestQueue,
        final VimeoJsonParser.SubCategory params,
        final int loadingColor)
    {

        // Dereferences data before any field is set, so a null first page throws a
        // NullPointerException here.
        super(context,
            data.nextPage,
            data.channels,
            listener,
            loadingColor);

        this.context = context;
        // Kept so that the next loadItems call can pass the latest page to prepareRequest.
        this.data = data;

        this.requestQueue = requestQueue;
        this.params = params;
        this.cacheKey = cacheKey;

        // remember the item type
        this.type = type;

        // types 5 and 6 use their own loading mode
        if (this.type == 5
                || this.type == 6) {

            // Type 5 selects mode 1 and type 6 selects mode 2; every other type keeps the
            // superclass's default mode.
            setMode((this.type == 5)
                    ? (byte) 1
                    : (byte) 2);

        }

    }

    @Override
    protected boolean isAuthRequired() {

        // Always true, whatever the type.
        return true;

    }

    /**
     * Type 2 maps to request 2, 0 to 1, 1 to 7, 4 to 11 with cacheKey, 5 to 6 and 6 to 12. Any
     * other type makes no prepareRequest call, and a task is created only when isPrepared()
     * returns true.
     */
    @Override
    public void loadItems(final String next) {

        // AsyncLoader object for performing background loads
        final VimeoRequestLoader loader = new VimeoRequestLoader(context);

        // set content based on our type
        if (type == 2) {

            loader.prepareRequest(requestQueue,
                (byte) 2,
                null,
                next,
                data,
                true);

        } else if (type == 0) {

            loader.prepareRequest(requestQueue,
                (byte) 1,
                null,
                next,
                data,
                true);

        } else if (type == 1) {

            loader.prepareRequest(requestQueue,
                (byte) 7,
                null,
                next,
                data,
                true);

        } else if (type == 4) {

            // Only this request code carries cacheKey; the others pass null.
            loader.prepareRequest(requestQueue,
                (byte) 11,
                cacheKey,
                next,
                data,
                true);

        } else if (type == 5) {

            loader.prepareRequest(requestQueue,
                (byte) 6,
                null,
                next,
                data,
                true);

        } else if (type == 6) {

            loader.prepareRequest(requestQueue,
                (byte) 12,
                null,
                next,
                data,
                true);

        }

        // check to see if we're prepared
        if (loader.isPrepared()) {

            // set up our task for communication
            final Runnable task = loader.createTask(requestQueue,
                loadListener,
                params);

            // make sure we have a runnable
            if (task != null) {

                // execute the task
                Executors.newSingleThreadExecutor().execute(task);

            }

        }

    }

    // receives the results of background page loads.
    private final com.brivevio.caster.hqcp.json.Listeners.VimeoListener loadListener = new com.brivevio.caster.hqcp.json.Listeners.VimeoListener() {

        // Stores the page at once on the caller's thread, while the list itself is updated later
        // on the handler's thread.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            // set data
            data = page;

            // update data set here.
            handler.post(
                new Runnable() {

                    @Override
                    public void run() {

                        updateItems(page.nextPage,
                            page.channels);

                    }

                }
            );

        }

        @Override
        public void onComplete() {

            // update data set here.
            handler.post(
                new Runnable() {

                    @Override
                    public void run() {

                        // Completion passes neither a cursor nor channels to updateItems.
                        updateItems(null,
                            null);

                    }

                }
            );

        }

    };

}
