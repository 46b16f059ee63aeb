package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedTypes;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.FeedJson.Section;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelHeaderViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelsViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPLiveEventsViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistsViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideosViewHolder;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.BaseViewHolder.HeaderViewHolderEventListener;
import com.brivevio.caster.viewholders.BaseViewHolder.MultiViewHolderEventListener;

import java.util.ArrayList;

/**
 * Adapter for a channel page: the header at position 0, then one row per section; each section
 * loads lazily when it is first bound or when its range is resumed.
 */
public abstract class HQCPMultiSectionAdapter extends RecyclerView.Adapter {

    private Context context;
    private final Resources resources;
    private LayoutInflater inflater;
    private PageFragment.Listener eventCallback;
    private ImageLoader imageCache;
    private AnimationConfig.Timings requestManager;
    /**
     * One entry per row, header included, indexed by adapter position.
     */
    private SectionFlags[] sectionFlags;
    private final boolean isLandscapeTablet;
    private final boolean isTablet;
    private final int densityDpi;
    /**
     * While set, bindHolder shows the initial display for unrequested sections but doesn't request
     * them; resumeRange clears it.
     */
    private boolean isSuspended;
    private final ChannelInfo headerData;

    private final ArrayList<Section> sections = new ArrayList<>();

    /**
     * Per-section overflow flags, held in a wrapper so that each row can own its own array.
     */
    private static class SectionFlags {

        boolean[] flags;
    }

    // the listener that we'll use to capture events from the channel header viewholder
    private final HeaderViewHolderEventListener headerListener =
            new HeaderViewHolderEventListener() {

                @Override
                public void onSignout() {

                    // signing out isn't handled by this adapter
                }

                @Override
                public boolean onSubscriptionToggle() {

                    if (eventCallback != null && headerData != null) {

                        // The header only has one thumbnail, so it fills all three sizes.
                        MediaItem media_item = new MediaItem();
                        media_item.channelId = headerData.id;
                        media_item.title = headerData.title;
                        media_item.description = headerData.description;
                        media_item.defaultThumb = headerData.channelIconHD;
                        media_item.mediumThumb = headerData.channelIconHD;
                        media_item.largeThumb = headerData.channelIconHD;

                        return eventCallback.isItemEnabled(media_item);
                    }

                    // False is returned when there is no callback or header to toggle.
                    return false;
                }
            };

    // the listener that we'll use to capture events from our viewholders
    private final MultiViewHolderEventListener sectionListener =
            new MultiViewHolderEventListener() {

                @Override
                public void onActionClick(byte which_action,
                                          int section_position,
                                          int item_position) {

                    // Positions are used without range checks, so callers must pass a valid
                    // section and item index; action codes match the activity adapter: 4 playlist,
                    // 2 queue, 0 share, 1 play.
                    synchronized (sections) {

                        if (eventCallback != null) {
                            if (which_action == 4) {
                                eventCallback.
                                        onItemSelected(sections.get(section_position).items[item_position]);
                            } else if (which_action == 2) {
                                eventCallback.
                                        onItemRemoved(sections.get(section_position).items[item_position]);
                            } else if (which_action == 0) {
                                eventCallback.
                                        onItemAdded(sections.get(section_position).items[item_position]);
                            } else if (which_action == 1) {
                                eventCallback.
                                        onItemShown(sections.get(section_position).items[item_position]);
                            }
                        }
                    }
                } // end onActionClick()

                @Override
                public void onItemClick(int section_position,
                                        int which_item,
                                        final ViewBounds extras) {

                    synchronized (sections) {

                        if (section_position >= 0 && section_position < sections.size()) {

                            // grab the section to make our code  more compact
                            final Section section = sections.get(section_position);

                            // make sure that we have valid items to load and that the item position
                            // that was pressed is valid
                            if (section.items.length >= 1 &&
                                    which_item >= 0 &&
                                    section.expanded &&
                                    section.selected) {

                                // A click passes only once a section was requested and then
                                // loaded, and expanded is never cleared in this class, so loaded
                                // sections keep both flags; which_item must also be below the item
                                // count.
                                if (eventCallback != null) {
                                    eventCallback.
                                            onItemAlternateAction(section.items[which_item], extras);
                                }
                            }
                        }
                    }
                } // end onItemClick

                @Override
                public void onOverflowStateChange(boolean is_expanded,
                                                  int section_position, int item_position) {

                    // Out-of-range sections or items are ignored; with three flags per section,
                    // only items 0 to 2 keep their overflow state.
                    if (sectionFlags != null &&
                            section_position >= 0 && section_position < sectionFlags.length &&
                            sectionFlags[section_position].flags != null &&
                            item_position >= 0 && item_position < sectionFlags[section_position].flags.length) {
                        sectionFlags[section_position].flags[item_position] = is_expanded;
                    }
                }

                @Override
                public void onHeadClick(int which_section) {

                    synchronized (sections) {

                        // Row 0 is the header; the title lookup is offset by one, so row 3 uses
                        // getSectionTitle(2).
                        if (which_section >= 1 && which_section < sections.size()) {

                            // grab the section to make our code  more compact
                            Section section = sections.get(which_section);
                            section.title = getSectionTitle(which_section - 1);

                            // This handler calls eventCallback without a null check, so it must
                            // not fire after release().
                            eventCallback.onGroupSelected(section);
                        }
                    }
                }
            }; // end sectionListener

    /**
     * The context is stored first because populateSections builds titles from it; data must be
     * non-null.
     */
    protected HQCPMultiSectionAdapter(Context context, Section[] data,
                                      PageFragment.Listener event_callback,
                                      ChannelInfo header_data) {

        // store the context
        this.context = context;

        // obtain the Android app resources
        this.resources = this.context.getResources();

        // populate our content
        populateSections(data);

        // save the callback so that they can add media to playlists, etc.
        this.eventCallback = event_callback;

        // store the data for the channel header
        this.headerData = header_data;

        // check to see if this is a tablet
        isTablet = this.context.getResources().getBoolean(R.bool.isTablet);

        // create the new image loader
        imageCache = new ImageLoader(this.context);

        // store the layout inflater
        inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // fetch the density once so that we don't have to do the lookup for every
        // viewholder that gets created
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // The density is read once here, so later display changes are not picked up by this
        // adapter.
        densityDpi = metrics.densityDpi;

        // grab the shared timings instance that is handed to the section viewholders
        requestManager = AnimationConfig.getInstance().getTimings();

        // determine if we're in landscape tablet mode or not
        isLandscapeTablet = resources.getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE && isTablet;
    }

    /**
     * After this, the inflater, context and image loader are gone, so the adapter must not create
     * or bind holders again.
     */
    public void release() {

        // drop our references so that the garbage collector can reclaim them
        context = null;
        inflater = null;
        eventCallback = null;
        requestManager = null;

        if (imageCache != null) {
            imageCache.release();
        }
        imageCache = null;
    }

    public void setEventCallback(PageFragment.Listener eventCallback) {

        this.eventCallback = eventCallback;
    }

    /**
     * Passed to the header holder on each bind.
     */
    protected abstract int getSectionCount();

    /**
     * section is the adapter row, header counted at 0; it is called at most once per section,
     * because expanded is set first, and results come back through onSectionLoaded with the same
     * position.
     */
    protected abstract void requestSection(int section, Section section_data);

    /**
     * Takes the section index without the header, which is the row minus one.
     */
    protected abstract String getSectionTitle(int position);

    // rebuild the backing store: a base item for the header followed by the sections
    private void populateSections(Section item_array[]) {

        // Null elements throw when their title is rewritten below.
        final int length = item_array.length;

        sections.clear();

        // add a base item for the header
        Section base_item = new Section();
        // This placeholder keeps row 0 for the header, so item_array[i] sits at row i + 1.
        sections.add(base_item);

        // loop through all items and add them to our array-based backing store
        for (Section item : item_array) {

            item.title = FeedTypes.
                    feedTitle(context, item.type, item.title);
            sections.add(item);
        }

        // build our overflow state array, three flags per section
        sectionFlags = new SectionFlags[length + 1];
        for (int i = 0; i < length + 1; i++) {

            sectionFlags[i] = new SectionFlags();
            sectionFlags[i].flags = new boolean[3];
        }
    } // end populateSections()

    @Override
    public int getItemCount() {

        if (sections != null) {
            synchronized (sections) {
                return sections.size();
            }
        } else {
            return 0;
        }
    }

    // view types: 0 header, 1 playlists, 2 channels, 3 and 5 videos, 4 live events
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        }

        // Positions outside the list fall back to 0, the header type.
        int type = 0;
        if (sections != null) {

            synchronized (sections) {
                if (position > 0 && position < sections.size()) {

                    // determine which type of viewholder this is.
                    final byte section_type = sections.get(position).type;

                    // convert our section type to the view type.
                    type = FeedTypes.toFeedCategory(section_type);
                }
            }
        }

        return type;
    }

    // load the appropriate viewholders
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int view_type) {

        return createHolder(parent, view_type);
    }

    // load the appropriate viewholders
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int view_type) {

        BaseViewHolder holder = null;
        if (view_type == 0) {
            View v = inflater.inflate(R.layout.hqcp_header_view_holder, parent, false);
            holder = new HQCPChannelHeaderViewHolder(v, isTablet);
        } else if (view_type == 2) {

            View v = inflater.inflate(R.layout.hqcp_channels_view_holder, parent, false);
            holder = new HQCPChannelsViewHolder(v);
        } else if (view_type == 4) {

            View v = inflater.inflate(R.layout.hqcp_live_events_view_holder, parent, false);
            holder = new HQCPLiveEventsViewHolder(v, densityDpi);
        } else if (view_type == 5) {

            View v = inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
            holder = new HQCPVideosViewHolder(v, false);
        } else if (view_type == 1) {

            View v = inflater.inflate(R.layout.hqcp_playlists_view_holder, parent, false);
            holder = new HQCPPlaylistsViewHolder(v, densityDpi);
        } else if (view_type == 3) {

            View v = inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
            holder = new HQCPVideosViewHolder(v, false);
        }

        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * Release all listeners and images from the ViewHolder.
     *
     * @param holder Valid ViewHolder or NULL.
     */
    public void recycleHolder(@NonNull BaseViewHolder holder) {

        // A null holder is ignored.
        if (holder != null) {
            holder.destroy();
        }
    }

    private void bindHeaderText(BaseViewHolder holder, final int position) {

        // subtract one from the position to get the REAL position in the full section array
        if (position > 0) {
            // Row 0 is skipped, and a null title leaves the current header text as it is.
            String title = getSectionTitle(position - 1);
            if (title != null) {
                holder.setHeaderText(position, title);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindHolder((BaseViewHolder) holder, position);
    }

    // populate the viewholder
    public void bindHolder(@NonNull BaseViewHolder holder, final int position) {

        // grab the view type so that we can determine if we need to initialize the
        // real viewholders
        final int view_type = getItemViewType(position);


        if (view_type == 0) {

            if (holder instanceof HQCPChannelHeaderViewHolder) {

                // bind the header data
                ((HQCPChannelHeaderViewHolder) holder).
                        bindData(context,
                                headerData,
                                imageCache,
                                headerListener,
                                getSectionCount());
            }
        } else {

            // position comes from the RecyclerView and must be within the list, since sections.get
            // throws otherwise.
            synchronized (sections) {

                // grab the section so that we can determine if it has been loaded yet
                final Section section = sections.get(position);

                // determine if this section hasn't been requested yet
                boolean is_new_item = !(section.items != null ||
                        section.selected || section.expanded);

                if (is_new_item) {

                    // The placeholder and title are shown even while suspended, so the row has
                    // content before its data arrives.
                    holder.setInitialDisplay(position);
                    bindHeaderText(holder, position);

                    // A suspended adapter leaves the section unrequested, and resumeRange picks it
                    // up later.
                    if (!isSuspended) {

                        // change the flag so that we don't attempt to load it twice
                        section.expanded = true;
                        sections.set(position, section);

                        // request the section's data
                        requestSection(position, section);
                    }
                } else {

                    // Only sections with items stored bind data; a section that is still loading
                    // binds nothing and keeps its earlier display.
                    if (section.items != null && section.selected) {
                        if (section.hidden) {

                            holder.bindInvalidDataSet();
                        } else {

                            bindHeaderText(holder, position);
                            bindSectionData(position, holder, view_type);
                        }
                    }
                }
            }
        }
    } // end bindHolder()

    private void bindSectionData(int position,
                                 BaseViewHolder holder,
                                 int view_type) {

        if (holder != null) {
            // View types 3 and 5 both use the videos holder.
            if ((view_type == 3 || view_type == 5) &&
                    holder instanceof HQCPVideosViewHolder) {
                ((HQCPVideosViewHolder) holder).bindData(requestManager,
                        resources,
                        densityDpi,
                        position,
                        null,
                        imageCache,
                        sections.get(position).items,
                        sectionFlags[position].flags,
                        sectionListener,
                        isLandscapeTablet);
            } else if (view_type == 1 && holder instanceof HQCPPlaylistsViewHolder) {
                ((HQCPPlaylistsViewHolder) holder).bindData(resources,
                        requestManager,
                        position,
                        imageCache,
                        sections.get(position).items,
                        sectionFlags[position].flags,
                        sectionListener);
            } else if (view_type == 2 && holder instanceof HQCPChannelsViewHolder) {
                ((HQCPChannelsViewHolder) holder).bindData(position,
                        imageCache,
                        null,
                        sections.get(position).items,
                        sectionListener,
                        isLandscapeTablet);
            } else if (view_type == 4 && holder instanceof HQCPLiveEventsViewHolder) {
                ((HQCPLiveEventsViewHolder) holder).bindData(resources,
                        position,
                        imageCache,
                        sections.get(position).items,
                        sectionListener);
            }
        }
    }

    private void setSectionItems(int position, MediaItem[] section_data) {

        if (sections != null) {
            synchronized (sections) {

                if (position >= 0 && position < this.sections.size()) {

                    // grab the section so that we can store its items
                    Section section = sections.get(position);

                    // expanded stays set, and the rebind from notifyItemChanged then reaches
                    // bindSectionData.
                    section.selected = true;
                    section.items = section_data;

                    sections.set(position, section);
                    notifyItemChanged(position);
                }
            }
        }
    } // end setSectionItems()

    private void markSectionFailed(final int position) {

        if (sections != null) {
            synchronized (sections) {

                if (position >= 0 && position < this.sections.size()) {

                    // grab the section so that we can flag it
                    Section section = sections.get(position);

                    // mark this as having failed so that we can display an error message
                    section.hidden = true;

                    sections.set(position, section);
                    // The row is rebound so that its holder can reflect the failed state.
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * position is the adapter row that was passed to requestSection.
     */
    protected void onSectionLoaded(final int position, MediaItem children[]) {

        // A null or empty result counts as a failure, so a section with no content is treated like
        // a failed request.
        if (children == null || children.length < 1) {
            markSectionFailed(position);
        } else {
            setSectionItems(position, children);
        }
    }

    /**
     * Only the request in bindHolder is gated; loadSectionIfNeeded ignores this flag.
     */
    public void suspend() {

        isSuspended = true;
    }

    public void resumeRange(int start, int end) {

        // Suspension ends even if the range is rejected below.
        isSuspended = false;
        if (sections != null) {
            synchronized (sections) {

                // Both ends must be inside the list; end is inclusive, so 2 to 5 checks rows 2, 3,
                // 4 and 5, and a start after the end loads nothing.
                if (start >= 0 && start < this.sections.size() &&
                        end >= 0 && end < this.sections.size()) {

                    for (int i = start; i < end + 1; i++) {
                        loadSectionIfNeeded(i);
                    }
                }
            }
        }
    }

    private void loadSectionIfNeeded(int position) {

        // Row 0 is the header and is never requested.
        if (position > 0 && sections != null) {
            synchronized (sections) {

                if (position >= 0 && position < this.sections.size()) {

                    // grab the section so that we can determine if it has been loaded yet
                    Section section = sections.get(position);

                    // determine if this section hasn't been requested yet
                    boolean is_new_item = !(section.items != null || section.selected || section.expanded);

                    if (is_new_item) {

                        // change the flag so that we don't attempt to load it twice
                        section.expanded = true;

                        sections.set(position, section);

                        requestSection(position, section);
                    }
                }
            }
        }
    }
}
