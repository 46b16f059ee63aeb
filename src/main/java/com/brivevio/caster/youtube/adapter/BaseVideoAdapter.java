/*
 * Shows a paged list of media items in a RecyclerView and asks a subclass for more rows when the
 * user reaches the end. setItems fills the list and, when a non-empty page token is present, adds
 * a placeholder item flagged with isSelected. getItemViewType turns that flag into view type 1, so
 * the placeholder is drawn by a LoadingViewHolder. Binding that holder calls loadNextPage once,
 * and the loading flag blocks further calls until a subclass hands the new page to replaceItems.
 * Every read or change of the list happens while holding the list's own monitor.
 */
package com.brivevio.caster.youtube.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.holders.SectionSummaryViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseVideoAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order, possibly ending with the placeholder item; adapter positions map
     * directly to list indexes because there is no header row.
     */
    private final ArrayList<FeedJson.MediaItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final Resources resources;
    private final int densityDpi;
    private final int accentColor;

    private ActionListener listener;

    /**
     * Set when the placeholder is first bound and cleared only by replaceItems, so rebinding the
     * placeholder while a request is pending does not start a second one.
     */
    private boolean loading;
    /**
     * Token stored by setItems and passed unchanged to loadNextPage.
     */
    private String pageToken;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        // The cast holds because createHolder only builds BaseViewHolder subclasses.
        this.bindItem((BaseViewHolder) holder, pos);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {

        return createHolder(parent, type);
    }

    BaseVideoAdapter(Context context, FeedJson.MediaItem[] items, String pageToken, ActionListener listener, int accentColor) {

        this.listener = listener;
        this.resources = context.getResources();
        this.accentColor = accentColor;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // The list is filled directly here without any change notification.
        this.setItems(pageToken, items);
    }

    public void setListener(ActionListener listener) {

        this.listener = listener;
    }

    /**
     * Rebuilds the list from one page. Example: 3 items with token "abc" give 4 rows, the last of
     * type 1; the same items with a null or empty token give 3 rows. An empty array leaves the
     * list empty with no placeholder even when a token exists, and a null array also leaves
     * pageToken unchanged.
     */
    private void setItems(String pageToken, FeedJson.MediaItem[] items) {

        if (this.items != null) {

            synchronized (this.items) {

                this.items.clear();

                if (items != null) {

                    int addLoading = items.length;
                    boolean hasNext = pageToken != null && pageToken.length() > 0;
                    this.pageToken = pageToken;

                    if (addLoading > 0) {

                        Collections.addAll(this.items, items);

                        // placeholder row that triggers loading the next page
                        if (hasNext) {

                            final FeedJson.MediaItem loading = new FeedJson.MediaItem();
                            // isSelected is the only thing marking this row as the placeholder;
                            // getItemViewType reads it.
                            loading.isSelected = true;
                            this.items.add(loading);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 only for the placeholder row; normal rows, null entries and out-of-range positions
     * all give 0.
     */
    @Override
    public int getItemViewType(int pos) {

        if (this.items != null) {

            synchronized (this.items) {

                if (pos >= 0 && pos < this.items.size()) {

                    final FeedJson.MediaItem item = this.items.get(pos);

                    if (item != null && item.isSelected) {

                        return 1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Type 0 gives a SectionSummaryViewHolder and type 1 a LoadingViewHolder; any other type
     * returns null.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 0) {

            View view = this.inflater.inflate(R.layout.hqcp_modifiable_playlist_view_holder, parent, false);
            return new SectionSummaryViewHolder(view);
        } else if (viewType == 1) {

            View view = this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        return null;
    }

    public void bindItem(@NonNull BaseViewHolder holder, int position) {

        final int viewType = this.getItemViewType(position);

        if (this.items != null) {

            synchronized (this.items) {

                // The holder's class is checked as well as the view type, so a holder that does
                // not match its row type is left unbound.
                if (viewType == 0 && holder instanceof SectionSummaryViewHolder) {

                    final SectionSummaryViewHolder summaryHolder = (SectionSummaryViewHolder) holder;
                    if (position >= 0 && position < this.items.size()) {

                        summaryHolder.bindSummary(this.resources, this.imageLoader, this.items.get(position), this.densityDpi, this.listener, this.accentColor);
                    }
                } else if (viewType == 1 && holder instanceof LoadingViewHolder) {

                    ((LoadingViewHolder) holder).setColor(this.accentColor);

                    // Only the first bind of the placeholder starts a request; later binds just
                    // recolour the spinner.
                    if (!this.loading) {

                        this.loading = true;
                        this.loadNextPage(this.pageToken);
                    }
                }
            }
        }
    }

    /**
     * The count includes the placeholder row when present.
     */
    @Override
    public int getItemCount() {

        if (this.items != null) {

            synchronized (this.items) {

                return this.items.size();
            }
        }

        return 0;
    }

    protected abstract void loadNextPage(String pageToken);

    /**
     * Finds the first row whose playlistId equals the item's. Because there is no header, the list
     * index is also the adapter position passed to notifyItemRemoved. Items with a null playlistId
     * are ignored.
     */
    public void removeItem(final FeedJson.MediaItem item) {

        if (this.items != null && item != null && item.playlistId != null) {

            synchronized (this.items) {

                int index = -1;
                for (int position = 0, size = this.items.size(); position < size; position++) {

                    if (this.items.get(position) != null && item.playlistId.equals(this.items.get(position).playlistId)) {

                        index = position;
                        break;
                    }
                }

                if (index >= 0 && index < this.items.size()) {

                    this.items.remove(index);
                    this.notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * Replaces all rows with the new page rather than appending, then redraws everything. Null
     * arguments leave an empty list. loading is reset afterwards so the next placeholder can
     * trigger another request.
     */
    void replaceItems(String pageToken, FeedJson.MediaItem[] items) {

        if (this.items != null) {

            synchronized (this.items) {

                this.setItems(pageToken, items);
                this.notifyDataSetChanged();
            }
        }

        this.loading = false;
    }
}
