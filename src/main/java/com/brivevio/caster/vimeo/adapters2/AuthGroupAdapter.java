package com.brivevio.caster.vimeo.adapters2;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.holders.GroupViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * class: AuthGroupAdapter
 *
 * Adapter designed to transform a ResultPage containing GroupDetails into view cells,
 * loading further pages when the end of the list is reached.
 */
@SuppressWarnings({"UnusedParameters", "unused"})
public class AuthGroupAdapter
        extends RecyclerView.Adapter {

    // Only used for getApplicationContext in loadPage. The constructor takes it as non-null, so
    // loadPage's null check never skips a load here.
    private final Context context;
    private final LayoutInflater inflater;
    private final int loadingColor;
    private final com.brivevio.caster.image.loader.ImageLoader imageLoader;
    // Holds the current page's groups, plus one trailing marker entry when another page exists.
    // Every read and write locks on this list.
    private final ArrayList<VimeoJsonParser.GroupDetails> items = new ArrayList<>();
    private VimeoJsonParser.ResultPage data;
    // Handler() binds to the looper of the thread that builds the adapter, so load results are
    // posted back to that thread.
    private final Handler handler = new Handler();
    // Next-page token saved by replaceItems whenever it gets a non-null array; the loading row
    // passes it to loadPage.
    private String cursor;
    // Set when the loading row starts a fetch and cleared in onDataLoaded, so rebinding the
    // loading row starts at most one request per page.
    private boolean loading = false;

    // listener for group events
    private com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener listener;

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

            // Runs on the load task's thread. page must be non-null, because the posted runnable
            // reads page.nextPage.
            data = page;
            // notify our changes
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            onDataLoaded(page.nextPage,
                                page);

                        }

                    }
            );

        }

        @Override
        public void onComplete() {

            // A null page reaches onDataLoaded, which sets data to null and empties the list,
            // including the loading row.
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            onDataLoaded(null,
                                null);

                        }

                    }
            );

        }

    };

    public AuthGroupAdapter(@NonNull final Context context,
                            @Nullable final String next,
                            @NonNull final VimeoJsonParser.ResultPage data,
                            @Nullable final com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener listener,
                            final int loadingColor) {

        // replaceItems only uses items and cursor, which are ready before the other fields are
        // assigned. data must be non-null because data.groups is read here.
        replaceItems(next,
                data.groups);
        this.context = context;
        this.data = data;
        imageLoader = new ImageLoader(context);
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;

    }

    /**
     * method: setListener
     * param: com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener
     *
     * Sets our listener pointer to a new object.
     */
    public void setListener(@NonNull final com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener listener) {

        this.listener = listener;

    }

    // replaces items in our data objects.
    private void replaceItems(final String next,
                             final VimeoJsonParser.GroupDetails[] groups) {

        // Stays true unless a non-empty array was stored. A null or zero-length array leaves the
        // list empty whatever the token is.
        boolean clear = true;
        VimeoJsonParser.GroupDetails item;
        final int size;
        boolean more;

        if (groups != null && items != null) {

            size = groups.length;
            // A null or zero-length token means there is no further page, so no loading row is
            // added.
            more = ((next != null) && (next.length() > 0));
            // The cursor is updated even when the array turns out to be empty.
            cursor = next;

            if (size > 0) {

                // lock our thread
                synchronized (items) {

                    // The new page replaces the previous contents; earlier pages are not kept.
                    items.clear();
                    Collections.addAll(items,
                        groups);

                    // check to see if we need to add a loading entry to the end
                    if (more) {

                        // The marker is an empty GroupDetails with isPinned set, which
                        // getItemViewType reports as type 1. For example, 20 groups plus a token
                        // give 21 rows.
                        item = new VimeoJsonParser.GroupDetails();
                        item.isPinned = true;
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

    // Returns 1 for the marker entry and 0 for a group. position must lie in 0..size-1, since
    // there is no bounds check here.
    @Override
    public int getItemViewType(final int position) {

        boolean isLoading = false;

        // lock our thread
        if (items != null) {

            synchronized (items) {

                isLoading = items.get(position).isPinned;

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

            // Each call builds a new loader and a new single-thread executor for one task. The
            // result comes back through loadListener.
            settings = (ExtendedApp) context.getApplicationContext();

            // set up or loader for the next page of groups
            loader = new VimeoRequestLoader(context);
            // The request carries the cursor token and the current data.
            loader.prepareRequest(settings.getVimeoStore(),
                    (byte) 5,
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

    // The bounds are checked before the lock is taken. getItemViewType locks the same list again,
    // which the holding thread is allowed to do.
    public void bindItem(final
                         @NonNull BaseViewHolder holder,
                         final int position) {

        VimeoJsonParser.GroupDetails hque = null;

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

                        // group case
                        case 0:

                            // bind group data
                            ((GroupViewHolder) holder).bindData(imageLoader,
                                    hque,
                                    itemListener);

                            break;
                        // loading case
                        case 1:

                            // show the loading row and fetch the next page
                            ((LoadingViewHolder) holder).setColor(loadingColor);

                            // check if we're running or not
                            if (!loading) {

                                // Set before loadPage, so the loading row rebinding while the
                                // request runs does not start a second one.
                                loading = true;
                                loadPage(cursor);

                            }

                            break;

                    }

                }

            }

        }

    }

    // Called from onViewRecycled, so each holder is destroyed before RecyclerView reuses it.
    public void destroyHolder(final
                              @NonNull BaseViewHolder holder) {

        // cleanup holder
        if (holder != null) {

            holder.destroy();

        }

    }

    // retrieve the index of a GroupDetails item in our sourceList
    private int indexOf(final VimeoJsonParser.GroupDetails other) {

        // This is a linear search using equals. It returns -1 for a null argument or when there is
        // no match.
        int position = -1;
        VimeoJsonParser.GroupDetails item;
        int size;

        // check arguments for null
        if (other != null && items != null) {

            synchronized (items) {

                // get the length
                size = items.size();

                // loop through all
                for (int i = 0; i < size; i++) {

                    // get the item
                    item = items.get(i);

                    // compare the item in the list to our argument
                    if (other.equals(item)) {

                        // store the index and loop exit
                        position = i;
                        // Setting i to size ends the loop at the first match.
                        i = size;

                    }

                }

            }

        }

        // return our handled result
        return position;

    }

    // fetch callback
    private void onDataLoaded(final String next,
                              final VimeoJsonParser.ResultPage results) {

        // back to our save
        data = results;

        // replace our internal items list, a failed load leaves no page
        synchronized (items) {

            // Replacing and notifying under one lock keeps the count RecyclerView reads in step
            // with the list. A null result empties it.
            replaceItems(next,
                results != null ? results.groups : null);
            notifyDataSetChanged();

        }

        // set loading
        loading = false;

    }

    // getItemViewType only produces 0 and 1; any other value falls through to null.
    @NonNull
    public BaseViewHolder createItemHolder(final
                                           @NonNull ViewGroup parent,
                                           final int viewType) {

        View view;

        // switch off view type
        switch (viewType) {

            case 0:

                view = inflater.inflate(R.layout.hqcp_auth_group_view_holder,
                        parent,
                        false);

                return new GroupViewHolder(view);

            case 1:

                view = inflater.inflate(R.layout.hqcp_section_item_loading,
                        parent,
                        false);

                return new LoadingViewHolder(view);

        }

        return null;

    }

    // view holder listener
    private final GroupViewHolder.GroupListener itemListener
            = new GroupViewHolder.GroupListener() {

        @Override
        public void onGroupClick(final VimeoJsonParser.GroupDetails data) {

            // error check
            if (listener != null && data != null) {

                // alert listener of the selection
                listener.onVimeoGroupSelected(data);

            }

        }

        // The listener hears of the change first, then the group is removed here with a
        // single-item notify. The marker row stays last.
        @Override
        public void onLeaveGroup(final VimeoJsonParser.GroupDetails data) {

            // we've left the group
            if (listener != null && data != null) {

                // alert listener of the change
                listener.onVimeoGroupChanged(data);

                // remove the data
                final int position = indexOf(data);

                // remove the data from our list
                if (position >= 0) {

                    // Removal and notifyItemRemoved share the lock, so the count matches the list
                    // when RecyclerView is told.
                    synchronized (items) {

                        // remove the item
                        items.remove(position);

                        // notify our delete
                        notifyItemRemoved(position);

                    }

                }

            }

        }

    };

}
