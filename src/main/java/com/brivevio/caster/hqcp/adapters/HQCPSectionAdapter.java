/*
 * Shows a vertical list of sections, each drawn by an HQCPVideosViewHolder whose items the
 * subclass fetches lazily. Binding a section, or prefetchRange, marks it expanded and calls
 * loadSection; the subclass answers through setSectionResult, which stores items or a failure,
 * fires callback.onDone once, and rebinds the row. When a subclass makes hasMore() true, an extra
 * loading row after the last section calls onLoadMore, and addSections appends new sections by key
 * or marks the end. Overflow flags live in sectionStates, kept index-aligned with sections, and
 * most access to the list locks on it.
 */
package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.viewholders.HQCPVideosViewHolder;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;

/**
 * Subclasses implement loadSection and may override hasMore and onLoadMore to page in more
 * sections.
 */
public abstract class HQCPSectionAdapter extends RecyclerView.Adapter {

    // *********************************************************************************************
    // Fields

    private final ArrayList<Section> sections;
    /**
     * Index-aligned with sections: each add to one list is paired with an add to the other.
     */
    private final ArrayList<SectionState> sectionStates;
    private final Resources resources;
    private final int displayDensity;
    /**
     * True only in landscape on a device whose isTablet resource is set; computed once and passed
     * to every section bind.
     */
    private final boolean tablet;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private AnimationConfig.Timings mediaCache;

    private PageFragment.Listener listener;
    private PageFragment.Callback callback;
    /**
     * While set, binding shows sections without starting loads; prefetchRange clears it.
     */
    private boolean paused;

    /**
     * Makes callback.onDone fire at most once in the adapter's lifetime, on the first section
     * result.
     */
    private boolean loadRequested = false;
    /**
     * Set when the loading row asks for more, cleared by addSections, so only one page request is
     * in flight at a time.
     */
    private boolean loadingMore = false;
    /**
     * Set once addSections adds nothing, after which the loading row no longer triggers
     * onLoadMore.
     */
    private boolean endReached = false;

    // *********************************************************************************************
    // Event listener.

    private final BaseViewHolder.MultiViewHolderEventListener eventListener =
                                        new BaseViewHolder.MultiViewHolderEventListener() {
        // Header taps count only for sections that are expanded and loaded, so a header tapped
        // mid-load does nothing.
        @Override
        public void onHeadClick(final int adapterIndex) {

            synchronized (sections) {

                if (adapterIndex >= 0 && adapterIndex < sections.size() && listener != null) {

                    final Section section = sections.get(adapterIndex);

                    if (section != null && section.expanded && section.loaded) {

                        // Types 0 and 6 get a synthetic item built from the section's id, title
                        // and key and go to onItemHidden; types 1, 3, 4 and 5 send the link to
                        // onTitleChanged; other types do nothing.
                        if (section.type == 0 || section.type == 6) {

                            final FeedJson.MediaItem item = new FeedJson.MediaItem();

                            item.defaultThumb = section.id;
                            item.channelName = section.title;
                            item.channelId = section.key;

                            listener.onItemHidden(item);

                        } else if (section.type == 1) {

                            listener.onTitleChanged(section.link);

                        } else if (section.type == 4 || section.type == 5 || section.type == 3) {

                            listener.onTitleChanged(section.link);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(final int adapterIndex, final int itemIndex,
                                final ViewBounds extras) {

            synchronized (sections) {

                if (adapterIndex >= 0 && adapterIndex < sections.size()) {

                    final Section section = sections.get(adapterIndex);

                    // Item taps need a loaded, expanded section with at least one item and an
                    // index inside the array.
                    if (section != null && section.items != null && section.items.length >= 1 &&
                            itemIndex >= 0 && section.expanded && section.loaded &&
                            itemIndex < section.items.length) {

                        if (listener != null) {

                            // Copies the title into channelName on the stored item itself, so the
                            // change persists.
                            section.items[itemIndex].channelName =
                                    section.items[itemIndex].title;

                            listener.onItemAction(section.items[itemIndex], extras);
                        }
                    }
                }
            }
        }

        @Override
        public void onActionClick(final byte actionType, final int adapterIndex,
                                  final int itemIndex) {

            synchronized (sections) {

                if (adapterIndex >= 0 && adapterIndex < sections.size()) {

                    final Section section = sections.get(adapterIndex);

                    // Unlike item clicks, actions don't require the section to be expanded or
                    // loaded, only items and a valid index.
                    if (section != null && section.items != null && itemIndex >= 0 &&
                            itemIndex < section.items.length) {

                        final FeedJson.MediaItem item = sections.get(adapterIndex).
                                items[itemIndex];

                        if (item != null) {

                            if (listener != null) {

                                // Same code mapping as the item adapter: 4 selected, 2 removed, 0
                                // added, 1 shown.
                                if (actionType == 4) {

                                    listener.onItemSelected(item);

                                } else if (actionType == 2) {

                                    listener.onItemRemoved(item);

                                } else if (actionType == 0) {

                                    listener.onItemAdded(item);

                                } else if (actionType == 1) {

                                    listener.onItemShown(item);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(final boolean overflowState, final int adapterIndex,
                                          final int itemIndex) {

            // This runs without the sections lock, guarded only by bounds checks on sectionStates.
            if (adapterIndex >= 0 && adapterIndex < sectionStates.size()) {

                final SectionState sectionState = sectionStates.get(adapterIndex);

                if (sectionState != null && sectionState.overflowStates != null) {

                    if (itemIndex >= 0 && itemIndex < sectionState.overflowStates.length) {

                        // Each section keeps only 3 flags, so an item index of 3 or more is
                        // ignored.
                        sectionState.overflowStates[itemIndex] = overflowState;
                    }
                }
            }
        }
    };

    // *********************************************************************************************
    // RecyclerView.Adapter overrides

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because createHolder only builds BaseViewHolder subclasses.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType) {

        return createHolder(parent, viewType);
    }

    // *********************************************************************************************
    // Ctor

    protected HQCPSectionAdapter(final Context context,
                              final Section[] sections,
                              final PageFragment.Listener listener,
                              final PageFragment.Callback callback) {

        this.sections = new ArrayList<>();
        this.sectionStates = new ArrayList<>();
        SectionState state;

        // Every entry is copied as given, with no key dedup; sections must be non-null for the
        // loop.
        for (final Section section : sections) {

            this.sections.add(section);
            state = new SectionState();
            // Three slots per section, matching the limit in onOverflowStateChange.
            state.overflowStates = new boolean[3];
            this.sectionStates.add(state);
        }

        this.resources = context.getResources();
        this.listener = listener;
        this.callback = callback;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        this.displayDensity = resources.getDisplayMetrics().densityDpi;
        this.mediaCache = AnimationConfig.getInstance().getTimings();
        this.tablet = (resources.getConfiguration().orientation == Configuration.
                ORIENTATION_LANDSCAPE) && resources.getBoolean(R.bool.isTablet);
        // Lets the RecyclerView track rows by getItemId across notifyDataSetChanged.
        this.setHasStableIds(true);
    }

    // *********************************************************************************************
    // release

    public void release() {

        // Drops references; binding and creating holders afterwards would lack the loader and
        // inflater.
        if (this.imageLoader != null) {

            imageLoader.release();
        }

        this.imageLoader = null;
        this.mediaCache = null;
        this.listener = null;
        this.callback = null;
        this.inflater = null;
    }

    // *********************************************************************************************
    // contains section

    private static boolean containsSection(final ArrayList<Section> sections,
                                           final Section section) {

        // A section with a null key never matches, so addSections always appends it.
        if (sections != null && section != null && section.key != null) {

            for (final Section current : sections) {

                if (current != null && current.key != null && current.key.equals(section.key)) {

                    return true;
                }
            }
        }

        return false;
    }

    // *********************************************************************************************
    // Add sections

    protected void addSections(final Section[] sections) {

        synchronized (this.sections) {

            boolean changed = false;

            if (sections != null && sections.length > 0) {

                SectionState state;

                for (final Section section : sections) {

                    // Sections whose key is already present are skipped, so the same page
                    // delivered twice adds nothing.
                    if (!containsSection(this.sections, section)) {

                        this.sections.add(section);
                        state = new SectionState();
                        state.overflowStates = new boolean[3];
                        this.sectionStates.add(state);
                        changed = true;
                    }
                }
            }

            // For example, a page of 2 sections that already exist leaves changed false, so
            // endReached is set and the row at sections.size() (the loading row) is reported
            // removed.
            if (changed) {

                notifyDataSetChanged();

            } else {

                this.endReached = true;
                notifyItemRemoved(this.sections.size());
            }

            // Cleared either way so a later bind can page again, unless endReached blocks it.
            this.loadingMore = false;
        }
    }

    // *********************************************************************************************
    // set listener

    public void setListener(final PageFragment.Listener listener) {

        this.listener = listener;
    }

    // *********************************************************************************************
    // Pause loading section content on bind.

    public void pause() {

        // Only stops loads started by binding; prefetchRange still loads.
        this.paused = true;
    }

    // *********************************************************************************************
    // prefetch range

    public void prefetchRange(final int start, final int end) {

        // Unpauses even when the range given is rejected.
        this.paused = false;
        synchronized (sections) {

            // Both ends must be valid indexes, and end is inclusive: start 2, end 4 prefetches 2,
            // 3 and 4; end below start does nothing.
            if (start >= 0 && start < sections.size() && end >= 0 && end < sections.size()) {

                for (int i = start; i < end + 1; i++) {

                    prefetchItem(i);
                }
            }
        }
    }

    // *********************************************************************************************
    // item view type
    // Defines the view type for a specific index within the adapter.

    @Override
    public int getItemViewType(int position) {

        synchronized (sections) {

            // The loading row sits just past the last section, at index sections.size().
            if (hasMore() && position == sections.size()) {

                return 2;

            } else if (position >= 0 && position < sections.size()) {

                final Section section = sections.get(position);

                // Types 0 and 6 get view type 1, which builds the holder with its boolean flag
                // true; all other sections use 0.
                if (section != null && (section.type == 0 || section.type == 6)) {

                    return 1;
                }
            }
        }

        return 0;
    }

    // *********************************************************************************************
    // create item view holders.

    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup parent, final int viewType) {

        if (viewType == 2) {

            final View view = inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);
            return new LoadingViewHolder(view);

        } else {

            final View view = inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
            // Both section view types share one layout and differ only in the flag passed to the
            // holder.
            return new HQCPVideosViewHolder(view, (viewType == 1));
        }
    }

    // *********************************************************************************************
    // get item ID.

    @Override
    public long getItemId(int position) {

        synchronized (sections) {

            if (hasMore() && position == sections.size()) {

                // The loading row gets id -1 so it is kept apart from section rows.
                return -1;

            } else if (position >= 0 && position < sections.size()) {

                final Section section = sections.get(position);

                if (section != null && section.key != null) {

                    // The id is the key's hash, falling back to the link's hash, or 0 when both
                    // are null.
                    return section.key.hashCode();

                } else if (section != null && section.link != null) {

                    return section.link.hashCode();

                } else {

                    return 0;
                }

            } else {

                return 0;
            }
        }
    }

    // *********************************************************************************************
    // getItemCount

    @Override
    public int getItemCount() {

        // Adds one for the loading row whenever hasMore() is true.
        return this.sections.size() + ((hasMore()) ? 1 : 0);
    }

    // *********************************************************************************************
    // Bind holders

    public void bindHolder(@NonNull final BaseViewHolder holder, final int position){

        synchronized (sections) {

            if (position >= 0 && position < sections.size() &&
                    holder instanceof HQCPVideosViewHolder) {

                final Section section = sections.get(position);

                if (section != null) {

                    // Any of items, loaded or expanded means a load was already started or
                    // finished, so it isn't requested again.
                    final boolean viewStateLoaded = (section.items != null || section.loaded ||
                                                        section.expanded);

                    holder.setHeaderText(position, section.title);

                    // A fresh section shows its initial display; a load starts only when not
                    // paused, and a paused section stays unmarked so a later bind or prefetch
                    // retries.
                    if (!viewStateLoaded) {

                        holder.setInitialDisplay(position);

                        if (!paused) {

                            section.expanded = true;
                            loadSection(position, section);
                        }

                    } else {

                        // A section that is expanded but not yet loaded keeps its current display
                        // until setSectionResult rebinds it.
                        if ((section.items != null || section.failed) && section.loaded) {

                            if (section.failed) {

                                holder.bindInvalidDataSet();

                            } else {

                                bindSectionData(position, (HQCPVideosViewHolder) holder);
                            }
                        }
                    }
                }

            } else if (position == sections.size() && hasMore() && holder instanceof LoadingViewHolder) {

                // Both checks stop repeat binds of the loading row from stacking page requests.
                if (!loadingMore && !endReached) {

                    loadingMore = true;
                    onLoadMore();
                }
            }
        }
    }

    // *********************************************************************************************
    // Prefetch item content.

    private void prefetchItem(final int position) {

        synchronized (sections) {

            if (position >= 0 && position < sections.size()) {

                final Section section = sections.get(position);

                if (section != null) {

                    final boolean viewStateLoaded = (section.items != null || section.loaded ||
                            section.expanded);

                    // Same test as bindHolder, so a section is loaded at most once whether binding
                    // or prefetch gets there first.
                    if (!viewStateLoaded) {

                        section.expanded = true;
                        loadSection(position, section);
                    }
                }
            }
        }
    }

    // *********************************************************************************************
    // bindSectionData

    private void bindSectionData(final int position,
                                 final HQCPVideosViewHolder holder) {

        // Takes no lock itself; its only caller, bindHolder, already holds the sections lock.
        if (holder != null && position >= 0 && position < sections.size()) {

            final Section section = this.sections.get(position);

            if (section != null) {

                holder.bindData(this.mediaCache,
                                this.resources,
                                this.displayDensity,
                                position,
                                section.id,
                                this.imageLoader,
                                section.items,
                                this.sectionStates.get(position).overflowStates,
                                this.eventListener,
                                this.tablet);
            }
        }
    }

    // *********************************************************************************************
    // set section Items

    private void setSectionItems(final int position, final FeedJson.MediaItem[] items) {

        synchronized (sections) {

            if (position >= 0 && position < sections.size()) {

                final Section section = this.sections.get(position);
                // Clears any earlier failure so a retried section shows its data.
                section.failed = false;
                section.loaded = true;
                section.items = items;
                // The first result from any section, success or error, triggers the one-time
                // onDone.
                dispatchLoad();
                notifyItemChanged(position);
            }
        }
    }

    // *********************************************************************************************
    // setSectionError

    private void setSectionError(final int position) {

        synchronized (sections) {

            if (position >= 0 && position < sections.size()) {

                final Section section = this.sections.get(position);
                section.loaded = true;
                section.failed = true;
                dispatchLoad();
                notifyItemChanged(position);
            }
        }
    }

    // *********************************************************************************************
    // setSectionResult

    protected void setSectionResult(final int position, final FeedJson.MediaItem[] result) {

        // A null or empty result is treated as an error.
        if (result != null && result.length >= 1) {

            setSectionItems(position, result);

        } else {

            setSectionError(position);
        }
    }

    // *********************************************************************************************
    // dispatchLoad

    private void dispatchLoad() {

        // loadRequested is set before calling back, so even a re-entrant call can't fire onDone
        // twice.
        if (!loadRequested && callback != null) {

            loadRequested = true;
            callback.onDone();
        }
    }

    // *********************************************************************************************
    // Load more items (called when load is triggered)

    protected void onLoadMore() { }

    // *********************************************************************************************
    // Load section items (called when populating sections)

    protected abstract void loadSection(final int position, final Section section);

    // *********************************************************************************************
    // hasMore

    protected boolean hasMore() {

        // By default there is no loading row and no paging; subclasses return true to enable it.
        return false;
    }

    // *********************************************************************************************
    // Models and objects.

    private static class SectionState {

        /**
         * The overflow flags for one section's item rows, written by holder events and passed in
         * on each bind.
         */
        boolean[] overflowStates;
    }

    /**
     * Public fields describe the section; package-private items, loaded and expanded track load
     * progress and are set by the adapter.
     */
    public static final class Section {

        public String title;
        public String id;
        public String key;
        public String link;
        public byte type;
        /**
         * Set by setSectionItems; null until a non-empty result arrives.
         */
        FeedJson.MediaItem[] items;
        boolean loaded = false;
        boolean expanded = false;
        /**
         * Set with loaded on an error result, then bound as an invalid data set.
         */
        public boolean failed = false;
    }
}
