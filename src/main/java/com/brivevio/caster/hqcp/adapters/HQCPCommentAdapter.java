/*
 * Backs a RecyclerView of comments that is padded with marker rows. When hasHeader is set, index 0
 * holds a blank header entry. Next comes an add-comment row flagged by isEdited, then the supplied
 * comments, then a trailing loading row flagged by isPinned when a see-all title is given.
 * populate builds that list and a parallel checkedStates array; getItemViewType maps each entry to
 * a view type, and inflateViewHolder builds the matching holder. Binding the loading row calls the
 * subclass's loadMore once, until setComments replaces the list. Holders report clicks through
 * viewCallbacks, and every read or write of the comments list locks on that list.
 */
package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPAddCommentViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPCommentChannelHeaderViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPCommentViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPParentCommentViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter that handles comment view holders and loading of comments.
 * Subclasses implement loading of more comments.
 */
public abstract class HQCPCommentAdapter extends RecyclerView.Adapter {

    /**
     * Callback for adapter events.
     */
    public interface ItemListener {
        /**
         * Called when an item is selected.
         *
         * @param id selected comment
         */
        void onItemSelected(FeedJson.Comment id);

        /**
         * Invoked when a view holder reports a header click through viewCallbacks.
         */
        void onListChanged();
    }

    /**
     * Callbacks used by view holders to perform view actions.
     */
    public interface ViewCallbacks {
        /**
         * Called when the item at the given position is clicked.
         *
         * @param position adapter position
         */
        void onItemClicked(int position);

        /**
         * Callback for when header is clicked.
         */
        void onHeaderClicked();

        /**
         * Called when the checked state of a position changes.
         *
         * @param position adapter position
         * @param checked boolean
         */
        void onCheckChanged(int position, boolean checked);
    }

    private ItemListener itemListener;
    private LayoutInflater inflater;
    /**
     * Set once the loading row has triggered loadMore, so later rebinds of that row don't request
     * again; setComments clears it.
     */
    private boolean loadingShown = false;
    private final Context context;
    /**
     * Tint applied to the loading row's indicator on every bind.
     */
    private final int accentColor;
    /**
     * View type reported for position 0 when hasHeader is set; inflateViewHolder only builds
     * holders for values 0 to 5.
     */
    private final int headerViewType;
    /**
     * Passed through to each plain comment holder on bind.
     */
    private boolean highlighted;
    private ImageLoader imageLoader;
    /**
     * Mixes marker entries with real comments, as laid out by populate. Being final, it also
     * serves as the fixed lock object for all list access.
     */
    private final ArrayList<FeedJson.Comment> comments = new ArrayList<>();
    /**
     * Only ever set to false in the constructor, so populate always adds the add-comment row and
     * bindViewHolder always subtracts one for it.
     */
    private final boolean hasChannelHeader;
    /**
     * When true, index 0 holds an empty placeholder comment shown with headerViewType.
     */
    private final boolean hasHeader;
    /**
     * One flag per entry of comments, same length, rebuilt all false by populate; null until
     * populate first runs.
     */
    private boolean[] checkedStates;
    private BaseHQCPPlayerActivity.HQCPPlayerParams playerListener;
    private PlayerHeaderViewHolder.PlayerHeaderListener playerHeaderListener;
    /**
     * Shown by the parent-comment holder (type 3) whatever the row position.
     */
    private FeedJson.Comment selectedComment;
    private final FeedJson.ChannelInfo headerData;
    private final Resources resources;
    /**
     * Handed to holders on bind; forwards their events to checkedStates or itemListener.
     */
    private final ViewCallbacks viewCallbacks = new ViewCallbacks() {
        @Override
        public void onCheckChanged(int position, boolean checked) {
            // Ignores out-of-range positions and any call made before populate has allocated the
            // array.
            if (checkedStates != null && position >= 0 && position < checkedStates.length) {
                checkedStates[position] = checked;
            }
        }

        @Override
        public void onItemClicked(int position) {
            // Locks so the bounds check and the get see the same list even if upsertComment or
            // setComments runs on another thread.
            synchronized (comments) {
                // Position indexes comments directly; a null listener or an out-of-range position
                // drops the click.
                if (itemListener != null && position >= 0 && position < comments.size()) {
                    itemListener.onItemSelected(comments.get(position));
                }
            }
        }

        @Override
        public void onHeaderClicked() {
            if (itemListener != null) {
                itemListener.onListChanged();
            }
        }

    };

    /**
     * Builds the list right away when items is non-null, with no notify since no observer is
     * attached yet; seeAllTitle only decides whether a loading row is appended.
     */
    protected HQCPCommentAdapter(Context context,
                                 FeedJson.Comment[] items,
                                 String seeAllTitle,
                                 int headerViewType,
                                 int accentColor,
                                 boolean highlighted,
                                 FeedJson.ChannelInfo headerData,
                                 boolean hasHeader) {
        super();
        this.headerData = headerData;
        this.context = context;
        this.resources = context.getResources();
        this.highlighted = highlighted;
        this.headerViewType = headerViewType;
        // The adapter owns this loader and frees it in release.
        imageLoader = new ImageLoader(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hasChannelHeader = false;
        this.accentColor = accentColor;
        this.hasHeader = hasHeader;
        if (items != null) {
            populate(items, seeAllTitle);
        }
    }

    /**
     * Releases held resources.
     */
    public void release() {
        // Inflation and item callbacks depend on these fields, so release should be the last call
        // made on the adapter.
        inflater = null;
        if (imageLoader != null) {
            imageLoader.release();
        }
        imageLoader = null;
        itemListener = null;
    }

    public void setPlayerListeners(BaseHQCPPlayerActivity.HQCPPlayerParams playerListener,
                                   PlayerHeaderViewHolder.PlayerHeaderListener playerHeaderListener) {
        this.playerListener = playerListener;
        this.playerHeaderListener = playerHeaderListener;
    }

    /**
     * Only read when a type 3 row is bound; setting it triggers no refresh.
     */
    public void setSelectedComment(FeedJson.Comment selectedComment) {
        this.selectedComment = selectedComment;
    }

    protected void setListener(ItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Upserts a newly added comment.
     *
     * @param comment json object
     */
    public void upsertComment(FeedJson.Comment comment) {
        // A null comment is ignored.
        if (comment != null) {
            synchronized (comments) {
                final int size = comments.size();
                boolean update = true;
                // Matches by commentId; a comment with a null id is always inserted as new, and
                // entries with null ids, such as the blank markers, never match.
                if (comment.commentId != null) {
                    for (int i = 0; i < size; ++i) {
                        final FeedJson.Comment child = comments.get(i);
                        if (child != null && child.commentId != null) {
                            if (comment.commentId.equals(child.commentId)) {
                                // update existing
                                comments.set(i, comment);
                                notifyItemChanged(i);
                                // Only the first match is replaced; clearing the flag skips the
                                // insert branch.
                                update = false;
                                break;
                            }
                        }
                    }
                }
                if (update) {
                    // With hasHeader set, index 2 falls just after the header and add-comment
                    // rows: [header, add, c1, c2, loading] becomes [header, add, new, c1, c2,
                    // loading] with notifyItemInserted(2). Without hasHeader, index 2 is after the
                    // first comment. If the list has two or fewer entries, the comment is appended
                    // at the end.
                    int position = 2;
                    if (hasChannelHeader) {
                        position = 1;
                    }
                    // add new value
                    if (position < comments.size()) {
                        comments.add(position, comment);
                        notifyItemInserted(position);
                    } else {
                        comments.add(comment);
                        notifyItemInserted(comments.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Sets the comment array.
     *
     * @param items comments
     */
    protected void setComments(FeedJson.Comment[] items, String seeAllTitle) {
        // Null items leaves the current list and its flags untouched.
        if (items != null) {
            synchronized (comments) {
                populate(items, seeAllTitle);
                notifyDataSetChanged();
                // Cleared so the next bind of the loading row requests another page.
                loadingShown = false;
            }
        }
    }

    public void setItemListener(ItemListener list) {
        this.itemListener = list;
    }

    private void populate(FeedJson.Comment[] items, String seeAllTitle) {
        // A null or empty title means no trailing loading row.
        final boolean hasAddMore = seeAllTitle != null && seeAllTitle.length() > 0;
        // Local flag for the add-comment row that shadows the field of the same name; it is true
        // whenever hasChannelHeader is false, which is always. The field is read below as
        // this.hasHeader.
        boolean hasHeader = !hasChannelHeader;
        synchronized (comments) {
            comments.clear();
            if (items != null) {
                if (this.hasHeader) {
                    // Blank placeholder for the header row; getItemViewType recognises it by
                    // position, not by content.
                    comments.add(new FeedJson.Comment());
                }
                if (hasHeader) {
                    final FeedJson.Comment header = new FeedJson.Comment();
                    // isEdited marks the add-comment row, view type 4.
                    header.isEdited = true;
                    comments.add(header);
                }
                Collections.addAll(comments, items);
                if (hasAddMore) {
                    final FeedJson.Comment more = new FeedJson.Comment();
                    // isPinned marks the loading row, view type 5.
                    more.isPinned = true;
                    comments.add(more);
                }
            }
            // Example: hasHeader true, three items and a non-empty title give 1 + 1 + 3 + 1 = 6
            // entries and six false flags.
            final int size = comments.size();
            checkedStates = new boolean[size];
            for (int i = 0; i < size; ++i) {
                checkedStates[i] = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (comments) {
            return comments.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (comments) {
            // Types 1 to 3 are reachable only through headerViewType at position 0; other rows get
            // 4, 5 or 0 from their flags.
            if (position == 0 && hasHeader) {
                return headerViewType;
            }
            if (comments.get(position).isEdited) {
                return 4;
            }
            if (comments.get(position).isPinned) {
                return 5;
            }
            return 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // View holder section.
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // inflateViewHolder only creates BaseViewHolder subclasses, so the cast holds; destroy
        // lets the holder drop references before reuse.
        releaseViewHolder((BaseViewHolder) holder);
    }

    public void releaseViewHolder(@NonNull BaseViewHolder holder) {
        holder.destroy();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @NonNull
    public BaseViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each of view types 0 to 5 maps to one layout and holder; any other value returns null.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.hqcp_comment_view_holder, parent, false);
            return new HQCPCommentViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.hqcp_comment_channel_header_view_holder,
                    parent, false);
            return new HQCPCommentChannelHeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.hqcp_player_video_header_view_holder,
                    parent, false);
            return new PlayerHeaderViewHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.hqcp_parent_comment_view_holder,
                    parent, false);
            return new HQCPParentCommentViewHolder(view);
        } else if (viewType == 4) {
            final View view = inflater.inflate(R.layout.hqcp_add_comment_view_holder,
                    parent, false);
            return new HQCPAddCommentViewHolder(view);
        } else if (viewType == 5) {
            final View view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((BaseViewHolder) viewHolder, position);
    }

    public void bindViewHolder(@NonNull BaseViewHolder holder, int position) {
        final int type = getItemViewType(position);
        // Removes the marker rows ahead of the comments: one for the add-comment row, and one more
        // when hasHeader is set. Example: with hasHeader, adapter position 2 gives commentPosition
        // 0.
        int commentPosition = position;
        if (!hasChannelHeader) {
            --commentPosition;
        }
        if (hasHeader) {
            --commentPosition;
        }
        // The range check and the holder's index use commentPosition, while the comment and its
        // checked flag are read at the adapter position.
        if (type == 0 && holder instanceof HQCPCommentViewHolder) {
            final HQCPCommentViewHolder viewHolder = (HQCPCommentViewHolder) holder;
            synchronized (comments) {
                if (commentPosition >= 0 && commentPosition < comments.size()) {
                    viewHolder.bindData(commentPosition, imageLoader, comments.get(position),
                            checkedStates[position], highlighted, viewCallbacks);
                }
            }
        } else if (type == 1 && holder instanceof HQCPCommentChannelHeaderViewHolder) {
            final HQCPCommentChannelHeaderViewHolder viewHolder =
                    (HQCPCommentChannelHeaderViewHolder) holder;
            // With no channel info the holder is left as it was.
            if (headerData != null) {
                viewHolder.bindData(headerData, imageLoader);
            }
        } else if (type == 3 && holder instanceof HQCPParentCommentViewHolder) {
            final HQCPParentCommentViewHolder viewHolder = (HQCPParentCommentViewHolder) holder;
            // Binds selectedComment, not the entry at this position.
            viewHolder.bindData(commentPosition, imageLoader, selectedComment,
                    checkedStates[position], viewCallbacks);
        } else if (type == 4) {
            final HQCPAddCommentViewHolder viewHolder = (HQCPAddCommentViewHolder) holder;
            viewHolder.bindData(viewCallbacks);
        } else if (type == 5 && holder instanceof LoadingViewHolder) {
            final LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            viewHolder.setColor(accentColor);
            // Binding repeats on scroll, so the flag limits the request to once per list, and only
            // while an ItemListener is attached.
            if (!loadingShown && itemListener != null) {
                loadingShown = true;
                loadMore();
            }
        } else if (type == 2 && holder instanceof PlayerHeaderViewHolder) {
            final PlayerHeaderViewHolder viewHolder = (PlayerHeaderViewHolder) holder;
            // Passes the listeners from setPlayerListeners, which are null if it was never called.
            viewHolder.bind(context, resources, imageLoader, playerListener, playerHeaderListener);
        }
    }

    /**
     * Called from bindViewHolder when the loading row is bound; setComments resets the guard so it
     * can fire again.
     */
    protected abstract void loadMore();
}
