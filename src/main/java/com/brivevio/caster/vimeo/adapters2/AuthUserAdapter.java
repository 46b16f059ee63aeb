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
import com.brivevio.caster.hqcp.holders.UserViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * class: AuthUserAdapter
 *
 * Adapter designed to transform a ResultPage containing UserProfiles into view cells,
 * loading further pages when the end of the list is reached.
 */
@SuppressWarnings({"UnusedParameters", "unused"})
public class AuthUserAdapter
        extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final int loadingColor;
    private final com.brivevio.caster.image.loader.ImageLoader imageLoader;
    // Holds the current page's profiles, plus one trailing marker entry when another page exists.
    // All access locks on this list.
    private final ArrayList<VimeoJsonParser.UserProfile> items = new ArrayList<>();
    private VimeoJsonParser.ResultPage data;
    // Handler() binds to the constructing thread's looper, so list changes happen on that thread.
    private final Handler handler = new Handler();
    // Set when the loading row starts a fetch and cleared in onDataLoaded, which allows one
    // request per page.
    private boolean loading = false;
    private String cursor;
    // Sent as the request kind for every page load in loadPage.
    private final byte type;

    // listener for user events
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
        public void onVimeoVideo(final VimeoJsonParser.ResultPage results) {

            // Only this callback assigns data after construction. onComplete leaves the last page
            // in place for the next request.
            data = results;

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // results must be non-null because nextPage and userProfiles are read here.
                    onDataLoaded(results.nextPage, results.userProfiles);

                }

            });

        }

        @Override
        public void onComplete() {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Null token and profiles clear the list, including the loading row.
                    onDataLoaded(null, null);

                }

            });

        }

    };

    public AuthUserAdapter(Context context,
                           byte type,
                           @Nullable final String next,
                           @NonNull final VimeoJsonParser.ResultPage data,
                           @Nullable final com.brivevio.caster.hqcp.addtoplaylist.PageFragment.Listener listener,
                           final int loadingColor) {

        // data must be non-null and is assigned first, because replaceItems is fed
        // this.data.userProfiles.
        this.data = data;
        replaceItems(next,
                this.data.userProfiles);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;
        this.type = type;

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
                             final VimeoJsonParser.UserProfile[] profiles) {

        // Stays true unless a non-empty array was stored. A null or zero-length array empties the
        // list regardless of the token.
        boolean clear = true;
        VimeoJsonParser.UserProfile profile;
        final int size;
        boolean more;

        if (profiles != null && items != null) {

            size = profiles.length;
            // A null or zero-length token means no further page, so no loading row is added.
            more = ((next != null) && (next.length() > 0));
            // The cursor changes even when the array is empty.
            cursor = next;

            if (size > 0) {

                // lock our thread
                synchronized (items) {

                    // Each page replaces the list instead of appending to it.
                    items.clear();
                    Collections.addAll(items,
                        profiles);

                    // check to see if we need to add a loading entry to the end
                    if (more) {

                        // The marker is an empty UserProfile with isVerified set, which
                        // getItemViewType treats as type 1. For example, 25 profiles plus a token
                        // give 26 rows.
                        profile = new VimeoJsonParser.UserProfile();
                        profile.isVerified = true;
                        items.add(profile);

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

    // Returns 1 for the marker and 0 for a profile. position must be within 0..size-1, since it is
    // not checked here.
    @Override
    public int getItemViewType(final int position) {

        boolean viewType = false;

        // lock our thread and retrieve the view type
        if (items != null) {

            synchronized (items) {

                viewType = items.get(position).isVerified;

            }

        }

        // returns whether the view type is loading or not.
        if (viewType) {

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

            settings = (ExtendedApp) context.getApplicationContext();

            // set up or loader
            loader = new VimeoRequestLoader(context);
            // The request kind is the constructor's type, and the request carries the cursor and
            // the current data.
            loader.prepareRequest(settings.getVimeoStore(),
                    type,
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

        // error check
        if (items != null) {

            // lock and return size
            synchronized (items) {

                // The size is read under the lock so it matches what bindItem and the remove path
                // see.
                size = items.size();

            }

        }

        // return our size
        return size;

    }

    public void bindItem(final
                            @NonNull BaseViewHolder holder,
                            final int position) {

        VimeoJsonParser.UserProfile profile;

        if (items != null) {

            // check for reasonable bounds
            if (position >= 0 && position < items.size()) {

                // lock our thread
                synchronized (items) {

                    // get the item type
                    final int viewType = getItemViewType(position);
                    // This reads the marker as well. Only the type 0 branch uses profile.
                    profile = items.get(position);

                    // determine the action to bind
                    switch (viewType) {

                        // interaction cases
                        case 0:

                            // bind user data
                            ((UserViewHolder) holder).bindData(imageLoader, profile, itemListener);

                            break;
                        // loading case
                        case 1:

                            ((LoadingViewHolder) holder).setColor(loadingColor);

                            if (!loading) {

                                // load the page
                                loading = true;
                                // loading is set just before, so a rebind during the request will
                                // not call this again.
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

        // Runs from onViewRecycled for every holder before reuse.
        if (holder != null) {

            // cleanup holder
            holder.destroy();

        }

    }

    // fetch callback
    private void onDataLoaded(final String next,
                              final VimeoJsonParser.UserProfile[] items) {

        // replace our internal items list
        replaceItems(next,
                items);
        // The parameter named items hides the field, but replaceItems still fills the field list.
        // Unlike the other adapters, this notify runs outside the list lock.
        notifyDataSetChanged();

        // store loading state
        loading = false;

    }

    // retrieve the index of a UserProfile item in our sourceList
    private int indexOf(final VimeoJsonParser.UserProfile other) {

        // This is a linear search by equals. It returns -1 for null or for no match.
        int position = -1;
        VimeoJsonParser.UserProfile item;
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
                        // Setting i to size stops the loop at the first match.
                        i = size;

                    }

                }

            }

        }

        // return our handled result
        return position;

    }

    // getItemViewType only yields 0 and 1; any other value returns null.
    @NonNull
    public BaseViewHolder createItemHolder(final
                                           @NonNull ViewGroup parent,
                                           final int viewType) {

        View view;

        // switch off view type
        switch (viewType) {

            case 0:

                view = inflater.inflate(R.layout.hqcp_auth_user_view_holder,
                        parent,
                        false);

                return new UserViewHolder(view);

            case 1:

                view = inflater.inflate(R.layout.hqcp_section_item_loading,
                        parent,
                        false);

                return new LoadingViewHolder(view);

        }

        return null;

    }

    // listener for ui ux events
    private final UserViewHolder.UserListener itemListener
            = new UserViewHolder.UserListener() {

        @Override
        public void onUserClick(final VimeoJsonParser.UserProfile profile) {

            // error check
            if (listener != null && profile != null) {

                // notify the user was selected
                listener.onVimeoListSelected(profile);

            }

        }

        // The listener is told first, then the profile is removed here with a single-item notify.
        // The loading row stays at the end.
        @Override
        public void onStopFollowing(final VimeoJsonParser.UserProfile profile) {

            // we've stopped following the vimeo user
            if (listener != null && profile != null) {

                // call listener
                listener.onVimeoListChanged(profile);

                // remove the data
                final int position = indexOf(profile);

                // remove the data from our list
                if (position >= 0) {

                    // lock our thread and delete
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
