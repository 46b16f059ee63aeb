package com.brivevio.caster.vimeo.adapters2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.vimeo.fragments.VimeoListFragment;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * class: PortfolioAdapter
 *
 * Adapter designed to allow a page of showcases to be viewed by the users.
 */
@SuppressWarnings("UnusedParameters")
public class PortfolioAdapter
    extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Passed to each PortfolioViewHolder on bind.
     */
    private final Resources resources;
    private final LayoutInflater inflater;
    private final int loadingColor;
    private final com.brivevio.caster.image.loader.ImageLoader imageLoader;
    /**
     * Holds the current page's showcases, plus one trailing marker entry when another page exists.
     * All access locks on this list.
     */
    private final ArrayList<VimeoJsonParser.ShowcaseEntry> items = new ArrayList<>();
    private VimeoJsonParser.ResultPage data;
    /**
     * Handler() binds to the constructing thread's looper, so load results are applied on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Next-page token from the last replaceItems call with a non-null array. The loading row sends
     * it to loadPage.
     */
    private String cursor;
    /**
     * Stops the loading row from starting a second request while one is running. It is cleared in
     * onDataLoaded.
     */
    private boolean loading = false;

    // listener for showcase selection
    private VimeoListFragment.PageSelectListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {

        bindItem((BaseViewHolder) holder,
                position);

    }

    @Override
    public
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                  int viewType) {

        return createItemHolder(parent,
                viewType);

    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        destroyHolder((BaseViewHolder) holder);

    }

    // receives the results of background page loads.
    private final com.brivevio.caster.hqcp.json.Listeners.VimeoListener loadListener = new com.brivevio.caster.hqcp.json.Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            // set data
            data = page;

            // update data set here.
            handler.post(
                new Runnable() {

                    @Override
                    public void run() {

                        // page must be non-null because page.nextPage is read here. This runnable
                        // executes on the handler's thread, not the task's.
                        onDataLoaded(page.nextPage,
                            page);

                    }

                }
            );

        }

        @Override
        public void onComplete() {

            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            // A null page makes onDataLoaded set data to null and clear every row.
                            onDataLoaded(null,
                                null);

                        }

                    }
            );

        }

    };

    /**
     * method: PortfolioAdapter
     * param: Context
     * param: Resources
     * param: String
     * param: ResultPage
     * param: PageSelectListener
     * param: int
     *
     * Creates a new adapter utilizing the available arguments.
     */
    public PortfolioAdapter(@NonNull final Context context,
                                    @NonNull final Resources resources,
                                    @Nullable final String next,
                                    @NonNull final VimeoJsonParser.ResultPage data,
                                    @Nullable final VimeoListFragment.PageSelectListener listener,
                                    final int loadingColor) {

        // fill the list with the first page
        replaceItems(next,
                data.showcases);
        // The first replaceItems call only touches items and cursor, which exist before these
        // assignments. data must be non-null since data.showcases is read.
        this.context = context;
        this.resources = resources;
        this.data = data;
        imageLoader = new ImageLoader(context);
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;

    }

    /**
     * method: setListener
     * param: PageSelectListener
     *
     * Sets our listener pointer to a new object.
     */
    public void setListener(@NonNull final VimeoListFragment.PageSelectListener listener) {

        this.listener = listener;

    }

    // replaces items in our data objects.
    private void replaceItems(final String next,
                             final VimeoJsonParser.ShowcaseEntry[] data) {

        // Stays true unless a non-empty array was stored. A null or zero-length array clears the
        // list even if a token was given.
        boolean clear = true;
        VimeoJsonParser.ShowcaseEntry item;
        final int size;
        boolean more;

        if (data != null && items != null) {

            size = data.length;
            // A null or zero-length token means no further page and no loading row.
            more = ((next != null) && (next.length() > 0));
            cursor = next;

            if (size > 0) {

                // lock our thread
                synchronized (items) {

                    // Each page replaces the previous one rather than extending it.
                    items.clear();
                    Collections.addAll(items,
                        data);

                    // check to see if we need to add a loading entry to the end
                    if (more) {

                        // The marker is an empty ShowcaseEntry with hidden set, which
                        // getItemViewType maps to type 1. For example, 12 showcases plus a token
                        // give 13 rows.
                        item = new VimeoJsonParser.ShowcaseEntry();
                        item.hidden = true;
                        items.add(item);

                    }

                    // no need to clear
                    clear = false;

                }

            }

        }

        // check to see if we have nothing to hold
        if (clear) {

            if (items != null) {

                // lock our thread and clear
                synchronized (items) {

                    items.clear();

                }

            }

        }

    }

    /**
     * Returns 1 for the marker and 0 for a showcase. position must be in range, because this
     * method does no bounds check.
     */
    @Override
    public int getItemViewType(final int position) {

        boolean isLoading = false;

        // lock our thread
        if (items != null) {

            synchronized (items) {

                isLoading = items.get(position).hidden;

            }

        }

        // returns whether the view type is loading or not.
        if (isLoading) {

            return 1;

        }

        // not loading
        return 0;

    }

    // executes the loading of the next page if it exists
    private void loadPage(final String next) {

        final ExtendedApp settings;
        final VimeoRequestLoader loader;
        final Runnable task;

        // pull our base context
        if (context != null) {

            // A new loader and a new single-thread executor are built for every page request.
            // Results return through loadListener.
            settings = (ExtendedApp) context.getApplicationContext();

            // set up or loader for the next page of showcases
            loader = new VimeoRequestLoader(context);
            // The request carries the cursor token and the current data.
            loader.prepareRequest(settings.getVimeoStore(),
                    (byte) 9,
                    null,
                    next,
                    data,
                    true);

            // set up our task for communication
            task = loader.createTask(settings.getVimeoStore(),
                    loadListener,
                    settings.getSubCategory());

            // execute the task
            Executors.newSingleThreadExecutor().execute(task);

        }

    }

    @Override
    public int getItemCount() {

        int size = 0;

        // lock our thread and return our correct size
        if (items != null) {

            synchronized (items) {

                size = items.size();

            }

        }

        return size;

    }

    /**
     * Bounds are checked before locking. getItemViewType re-enters the same monitor on this
     * thread.
     */
    public void bindItem(final
                            @NonNull BaseViewHolder holder,
                            final int position) {

        VimeoJsonParser.ShowcaseEntry hque = null;

        // check our collection
        if (items != null) {

            // check for reasonable bounds
            if (position >= 0 && position < items.size()) {

                // lock our thread
                synchronized (items) {

                    // get the view type
                    final int type = getItemViewType(position);

                    // check to see if we must retrieve the hque object
                    if (type == 0) {

                        // get the hque
                        hque = items.get(position);

                    }

                    // determine the action to bind
                    switch (type) {

                        // showcase case
                        case 0:

                            // bind showcase data
                            ((com.brivevio.caster.vimeo.holders.GroupViewHolder) holder).bind(resources,
                                    imageLoader,
                                    position,
                                    hque,
                                    clickListener);

                            break;
                        // loading case
                        case 1:

                            // show the loading row and fetch the next page
                            ((LoadingViewHolder) holder).setColor(loadingColor);

                            // check if we're running or not
                            if (!loading) {

                                // load the page
                                loading = true;
                                // loading is already true here, so a rebind during the request
                                // skips this call.
                                loadPage(cursor);

                            }

                            break;

                    }

                }

            }

        }

    }

    public void destroyHolder(final
                              @NonNull BaseViewHolder holder) {

        // cleanup holder
        if (holder != null) {

            // Runs for every recycled holder before it is reused.
            holder.destroy();

        }

    }

    // fetch callback
    private void onDataLoaded(final String next,
                              final VimeoJsonParser.ResultPage results) {

        // back to our save
        data = results;

        // replace our internal items list, a failed load leaves no page
        synchronized (items) {

            // Replace and notify share the lock so RecyclerView never sees a count that differs
            // from the list. A null result leaves no rows.
            replaceItems(next,
                results != null ? results.showcases : null);
            notifyDataSetChanged();

        }

        // set loading
        loading = false;

    }

    /**
     * Only types 0 and 1 come from getItemViewType. Other values return the initial null.
     */
    @NonNull
    public BaseViewHolder createItemHolder(final
                                           @NonNull ViewGroup parent,
                                           final int viewType) {

        BaseViewHolder holder = null;
        View view;

        // switch off view type
        switch (viewType) {

            case 0:

                view = inflater.inflate(R.layout.vimeo_portfolio_view_holder,
                        parent,
                        false);

                holder = new com.brivevio.caster.vimeo.holders.GroupViewHolder(view);
                break;

            case 1:

                view = inflater.inflate(R.layout.hqcp_section_item_loading,
                        parent,
                        false);

                holder = new LoadingViewHolder(view);
                break;

        }

        // return
        return holder;

    }

    // view holder listener
    private final BaseViewHolder.SimpleItemClickListener
            clickListener = new BaseViewHolder.SimpleItemClickListener() {

        @Override
        public void onClick(final int position) {

            // position comes from the bind call, so it is checked against the current size under
            // the lock before the lookup.
            synchronized (items) {

                // error check
                if (position >= 0
                        && position < items.size()
                        && listener != null) {

                    // notify the showcase was selected
                    listener.onPageSelected(items.get(position));

                }

            }

        }

    };

}
