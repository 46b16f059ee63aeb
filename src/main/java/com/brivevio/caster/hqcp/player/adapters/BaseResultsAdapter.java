package com.brivevio.caster.hqcp.player.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.views.SectionViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * a base adapter that populates various pages
 */

public abstract class BaseResultsAdapter extends RecyclerView.Adapter {

    // current list of results
    private final ArrayList<FeedJson.MediaItem> results = new ArrayList<>();

    // loading state
    private boolean loading = false;

    // loading indicator color
    private final int color;

    // activity reference
    private final BaseHQCPPlayerActivity.PlayerControls listener;

    // actions mode
    private final byte mode;

    // activity reference
    private final Context context;

    // cached layout inflater
    private final LayoutInflater inflater;

    // image loader reference
    private final ImageLoader imageLoader;

    // cached result density
    private final int density;

    /**
     * default constructor that performs initial population
     * @param context is the current context
     * @param mode is the actions mode of this adapter
     * @param results is the current list of results
     * @param loadingFlag is a flag to add an extra item to the array that will act as a loading item
     * @param color is the color applied
     * @param listener is the player listener used to communicate with the activity
     */
    protected BaseResultsAdapter(Context context, byte mode, FeedJson.MediaItem[] results, String loadingFlag, int color,
                                 BaseHQCPPlayerActivity.PlayerControls listener) {
        // reference variables
        this.context = context;
        // mode picks which listener call a click makes in clickListener: 0, 1 or 2. Any other
        // value makes clicks do nothing.
        this.mode = mode;
        this.listener = listener;
        this.color = color;

        // create layout inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // image loader
        imageLoader = new ImageLoader(context);

        // resources
        density = context.getResources().getDisplayMetrics().densityDpi;

        // initial population
        replaceResults(results, loadingFlag);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders come from createItemHolder, whose view types 0 and 1 both build BaseViewHolder
        // subclasses, so the cast holds for those types.
        bindItem((BaseViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * simply repopulates existing adapter array
     * @param results to add back in
     * @param loadingFlag is a flag to add an extra item to the array that will act as a loading item
     */
    private void replaceResults(FeedJson.MediaItem[] results, String loadingFlag) {
        // A null array leaves the current list untouched, including its loading item.
        if(results != null && this.results != null) {
            // A null or empty flag means no trailing loading item is added.
            final boolean addLoading = (loadingFlag != null && loadingFlag.length() > 0);
            synchronized (this.results) {
                // clear results
                this.results.clear();

                // init new array
                this.results.addAll(Arrays.asList(results).subList(0, results.length));

                // check for loading
                if (addLoading) {
                    // The loading item is a blank MediaItem marked only by isSelected.
                    // getItemViewType turns that flag into view type 1, so any real item with
                    // isSelected set also renders as a loading row.
                    FeedJson.MediaItem section = new FeedJson.MediaItem();
                    section.isSelected = true;
                    this.results.add(section);
                }
            }
        }
    }

    /**
     * replaces the results when the new list is not shorter than the current one without its
     * loading item, then ends the loading state
     * @param results to add back in
     * @param loadingFlag is a flag to add an extra item to the array that will act as a loading item
     */
    protected void updateResults(FeedJson.MediaItem[] results, String loadingFlag) {
        // Replacement needs a non-empty current list and a new array longer than the current size
        // minus one. Example: 10 results plus a loading item give size 11, so the new array needs
        // at least 11 items. An empty current list is never replaced, and loading is cleared
        // either way.
        if(results != null && this.results != null && this.results.size() > 0 && results.length > this.results.size() - 1) {
            replaceResults(results, loadingFlag);
            notifyDataSetChanged();
        }

        // stop loading
        loading = false;
    }

    // resolve the current actions player mode
    protected abstract byte resolveMode(ExtendedApp app);

    // invoked when the loading item is bound
    protected abstract void loadMore(byte mode);

    @Override
    public int getItemViewType(int position) {
        // check if this is a loading section
        if(results != null) {
            // Positions outside the list fall back to view type 0.
            synchronized (results) {
                if (position >= 0 && position < results.size()) {
                    // check for section delimiters
                    return results.get(position).isSelected ? 1 : 0;
                }
            }
        }

        return 0;
    }

    @NonNull
    public BaseViewHolder createItemHolder(@NonNull ViewGroup parent, final int viewType) {
        // 0 is a media row and 1 the loading row, matching getItemViewType.
        if(viewType == 0) {
            View video = inflater.inflate(R.layout.hqcp_video_no_actions_view_holder, parent, false);
            return new SectionViewHolder(video);
        } else if(viewType == 1) {
            View loading = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            return new LoadingViewHolder(loading);
        }

        return null;
    }

    public void bindItem(@NonNull final BaseViewHolder holder, int position) {
        // The type is derived again from the position, and the instanceof checks skip a holder
        // that does not match it.
        final int viewType = getItemViewType(position);
        if(viewType == 0 && holder instanceof SectionViewHolder) {
            // map holder
            SectionViewHolder typedHolder = (SectionViewHolder) holder;

            // bind data
            typedHolder.bind(context, position, imageLoader, results.get(position), density, clickListener);
        } else if(viewType == 1 && holder instanceof LoadingViewHolder) {
            // map holder and set loading color
            LoadingViewHolder typedHolder = (LoadingViewHolder) holder;
            typedHolder.setColor(color);

            // determine if we are loading for this mode
            if(!loading) {
                // The flag is set before loadMore so rebinding the loading row does not request
                // another page; only updateResults clears it.
                loading = true;
                loadMore(mode);
            }
        }
    }

    @Override
    public int getItemCount() {
        if(results != null) {
            synchronized (results) {
                return results.size();
            }
        }

        return 0;
    }

    // click listener instance that notifies the player about certain click events
    private final BaseViewHolder.HQCPResultClickListener clickListener = new BaseViewHolder.HQCPResultClickListener() {

        @Override
        public void onClick(FeedJson.MediaItem item) {

            if(listener != null && item != null) {
                // Items are matched by defaultThumb, so the first entry sharing that thumb wins.
                // An item without one gives -1, and the click is dropped.
                int index = indexOfResult(item);
                if(index >= 0 && index < results.size()) {

                    // notify the player about the click event
                    if (mode == 1) {
                        // In mode 1 the app decides. If resolveMode returns 0, a full snapshot
                        // goes to onQualityChanged; any other value sends only the index to
                        // onProgressSet. The local mode shadows the field.
                        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                        final byte mode = resolveMode(app);
                        if(mode == 0) {
                            // The snapshot copies the list into a new array and includes the
                            // trailing loading item when present.
                            FeedJson.MediaItem[] items = new FeedJson.MediaItem[results.size()];
                            final int size = items.length;
                            for (int i=0;i<size;i++) {
                                items[i] = results.get(i);
                            }
                            listener.onQualityChanged(items, index);
                        } else {
                            listener.onProgressSet(index);
                        }
                    } else if (mode == 0) {
                        listener.onVolumeSet(index);
                    } else if (mode == 2) {
                        FeedJson.MediaItem[] items = new FeedJson.MediaItem[results.size()];
                        final int size = items.length;
                        for (int i=0;i<size;i++) {
                            items[i] = results.get(i);
                        }
                        listener.onQualityPicked(items, index);
                    }
                }
            }
        }
    };

    // attempt to find the correct index of a result
    private int indexOfResult(FeedJson.MediaItem item) {
        // Returns -1 for null input, a null defaultThumb or no match.
        if(item != null && results != null && item.defaultThumb != null) {
            final int size = results.size();
            for(int i=0;i<size;i++) {
                FeedJson.MediaItem compare = results.get(i);
                if(compare != null && compare.defaultThumb != null
                        && compare.defaultThumb.equals(item.defaultThumb)) {
                    // found match
                    return i;
                }
            }
        }

        return -1;
    }
}
