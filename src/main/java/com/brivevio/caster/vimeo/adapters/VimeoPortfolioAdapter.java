package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.browse.VimeoBrowseFragment2;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.holders.GroupViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages through showcase entries. There is no header, so positions map straight to items. A
 * non-empty title appends a hidden sentinel that renders as the loading row. Binding it fetches
 * the next page on the executor, and the result replaces the whole list on the Handler's thread.
 */
public class VimeoPortfolioAdapter extends RecyclerView.Adapter
{
    // constants
    private static final byte TYPE_GROUP = 0;
    private static final byte TYPE_LOADING = 1;

    // ui and data
    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;
    private final int loadingColor;

    // extra data and other values
    private final Handler handler = new Handler();
    private ExecutorService executor;
    private final byte kind;
    private final String sourceId;
    private String title;
    private boolean loading = false;
    private VimeoJsonParser.ResultPage currentData;

    // main data and other values
    private final ArrayList<VimeoJsonParser.ShowcaseEntry> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private VimeoBrowseFragment2.PageResultListener listener;

    // listener for determining when the next page of entries
    // has been loaded
    private final Listeners.VimeoListener vimeoListener = new Listeners.VimeoListener()
    {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage entry)
        {
            currentData = entry;

            // Loader callbacks are posted to the Handler's thread, the one that created the
            // adapter. Items and notifyDataSetChanged() therefore change on that thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // nextPage becomes the new title. A non-empty value adds the loading sentinel
                    // and is what the next loadItems() sends as its section title. A null or empty
                    // value adds no sentinel, so paging stops.
                    updateData(entry.nextPage, entry);
                }
            });
        }

        @Override
        public void onComplete()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // With no page, applyItems() clears items and currentData becomes null.
                    updateData(null, null);
                }
            });
        }
    };

    /*
        Listener for handling click events.
    */
    private final BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener()
    {
        @Override
        public void onClick(int index)
        {
            synchronized(items)
            {
                // Positions match items directly. An index left over from before a list swap is
                // ignored.
                if (index < 0 || index >= items.size())
                {
                    return;
                }

                if (listener != null)
                {
                    listener.onNextPageResult(items.get(index));
                }
            }
        }
    };

    /*
        Override of the method called when a view holder is about to be
        rendered on user display.
    */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position)
    {
        bindViewHolder((BaseViewHolder) rawHolder, position);
    }

    /*
        Called when the RecyclerView wants a view created.
    */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup collection, int type)
    {
        return buildViewHolder(collection, type);
    }

    /*
        Override for handling view holder recycle operations.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        recycleViewHolder((BaseViewHolder) holder);
    }

    /*
        Constructor.
     */
    public VimeoPortfolioAdapter(ExecutorService executor, Context context, Resources resources, String sourceId, String sectionTitle, VimeoJsonParser.ResultPage data, VimeoBrowseFragment2.PageResultListener listener, int loadingPrimaryColor)
    {
        super();

        // data must not be null. applyItems() only uses items and title, so it can run before the
        // other fields are set.
        applyItems(sectionTitle, data.showcases);

        this.executor = executor;
        this.context = context;
        this.resources = resources;
        this.currentData = data;
        // content kind passed to the feed loader
        this.kind = 22;
        this.sourceId = sourceId;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingPrimaryColor;
    }

    /*
        Setup method for updating the listener.

        @param listener used to handle click events.
    */
    public void setListener(VimeoBrowseFragment2.PageResultListener listener)
    {
        this.listener = listener;
    }

    /*
        Internal method for updating the internal data set.
     */
    private void applyItems(String sectionTitle, VimeoJsonParser.ShowcaseEntry[] groups)
    {
        boolean bad = true;
        int length, offset;

        if (groups != null && items != null)
        {
            length = groups.length;
            offset = sectionTitle != null && sectionTitle.length() > 0 ? 1 : 0;

            this.title = sectionTitle;

            // apply the data
            if (length > 0)
            {
                synchronized(items)
                {
                    items.clear();

                    Collections.addAll(this.items, groups);

                    if (offset > 0)
                    {
                        VimeoJsonParser.ShowcaseEntry loadingPreview = new VimeoJsonParser.ShowcaseEntry();
                        // hidden marks the sentinel that getItemViewType() maps to TYPE_LOADING.
                        loadingPreview.hidden = true;

                        items.add(loadingPreview);
                    }

                    bad = false;
                }
            }
        }

        if (bad)
        {
            if (items != null)
            {
                synchronized (items)
                {
                    items.clear();
                }
            }
        }
    }

    /*
        Override for getting the view type at a certain index in the
        data set.
    */
    @Override
    public int getItemViewType(int index)
    {
        int type = TYPE_GROUP;

        if (items != null)
        {
            synchronized(items)
            {
                // No header here, so index is used as given.
                VimeoJsonParser.ShowcaseEntry entry = items.get(index);

                if (entry.hidden)
                {
                    type = TYPE_LOADING;
                }
            }
        }

        return type;
    }

    /*
        Internal method for executing loading only if needed.

        @param sectionTitle - the current section title
     */
    private void loadItems(String sectionTitle)
    {
        if (context != null)
        {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            VimeoFeedLoader loader = new VimeoFeedLoader(context);
            // currentData is the last page received, and the request is built from it.
            loader.buildRequest(app.getVimeoStore(), kind, sourceId, sectionTitle, currentData, true);
            Runnable task = loader.createTask(app.getVimeoStore(), vimeoListener, app.getSubCategory());

            // Falls back to a single-thread executor when none was given, so page requests run one
            // at a time off the binding thread.
            if (executor == null)
            {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(task);
        }
    }

    /*
        Override to get the adapters item count.
    */
    @Override
    public int getItemCount()
    {
        if (items != null)
        {
            synchronized(items)
            {
                return items.size();
            }
        }

        return 0;
    }

    /*
        Reassigns data to the view holder, or rather any view
        connected to the view holder.
    */
    public void bindViewHolder(@NonNull BaseViewHolder holder, int index)
    {
        // Rejects positions outside the current list before taking the lock.
        if (items == null || index < 0 || index >= items.size())
        {
            return;
        }

        // get the item in the data set
        synchronized(items)
        {
            // get the type
            int type = getItemViewType(index);

            // get the entry
            VimeoJsonParser.ShowcaseEntry entry = items.get(index);

            // bind
            if (type == TYPE_GROUP)
            {
                ((GroupViewHolder) holder).bind(resources, imageLoader, index, entry, clickListener);
            }
            else if (type == TYPE_LOADING)
            {
                // update end view
                ((LoadingViewHolder) holder).setColor(loadingColor);

                // check if needing to load more
                if (( ! loading))
                {
                    // Set before the request so rebinding the loading row does not queue another
                    // page load. It is cleared in updateData().
                    loading = true;

                    loadItems(title);
                }
            }
        }
    }

    /*
        Unassigns extra information and views from the view
        holders.
    */
    public void recycleViewHolder(@NonNull BaseViewHolder holder)
    {
        // release all views nested underneath the view holder to avoid memory leaks
        if (holder != null)
        {
            holder.destroy();
        }
    }

    /*
        Updates the data within the adapter.
    */
    private void updateData(String currentTitle, VimeoJsonParser.ResultPage data)
    {
        currentData = data;

        synchronized(items)
        {
            applyItems(currentTitle, data != null ? data.showcases : null);
            notifyDataSetChanged();
        }

        // Cleared after the new page is applied, so the next loading row can request again.
        loading = false;
    }

    /*
        Called when a new view holder is needed.

        @param parent - the parent ViewGroup
        @param type - the view type, see above
     */
    @NonNull
    public BaseViewHolder buildViewHolder(@NonNull ViewGroup parent, int type)
    {
        BaseViewHolder base = null;
        View view;

        if (type == TYPE_GROUP)
        {
            view = inflater.inflate(R.layout.vimeo_portfolio_view_holder, parent, false);

            base = new GroupViewHolder(view);
        }
        else if (type == TYPE_LOADING)
        {
            view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);

            base = new LoadingViewHolder((view));
        }

        return base;
    }
}
