package com.brivevio.caster.queue.holders;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.queue.adapters.AddToPlaylistAdapter.AddToPlaylistListener;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for a playlist row in the add to playlist list
 */

public class PlaylistItemViewHolder extends BaseViewHolder {

    private final RelativeLayout root;
    private final IconView icon;
    private final TextView titleView;
    private final TextView countView;
    private AddToPlaylistListener listener;

    /**
     * notifies the listener of the clicked playlist position
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's tag carries the playlist index set in bind. Views without a RefTag are
            // ignored.
            Object o = view.getTag();
            if (o instanceof BaseViewHolder.RefTag) {
                final BaseViewHolder.RefTag refTag = (BaseViewHolder.RefTag) o;
                if (listener != null) {
                    // pos is the playlist index passed to bind, not the adapter position.
                    listener.onPlaylistClick(refTag.pos);
                }
            }
        }
    };

    @Override
    public void destroy() {
        // Clicks between recycling and the next bind are dropped.
        listener = null;
    }

    /**
     * Constructor allowing a reference to the bound object
     * @param itemView View - the relative layout that represents this row
     */
    public PlaylistItemViewHolder(View itemView) {
        super(itemView);
        this.root = (RelativeLayout) itemView;
        this.icon = (IconView) itemView.findViewById(R.id.add_to_local_playlist_item_icon);
        this.titleView = (TextView) itemView.findViewById(R.id.add_to_local_playlist_item_title);
        this.countView = (TextView) itemView.findViewById(R.id.add_to_local_playlist_item_count);
    }

    public void bind(@NonNull Context context,
                     @NonNull Resources resources,
                     int position,
                     @NonNull UnifiedListItem item,
                     boolean isFirst,
                     boolean isLast,
                     @NonNull AddToPlaylistListener listener) {
        // With a null item the row keeps whatever the previous bind displayed.
        if ((root != null) && (item != null)) {
            this.listener = listener;
            RefTag refTag = new RefTag(position, 0);

            // configure icon view for colors etc
            if (icon != null) {
                ThumbnailHelper.ColorScheme colorScheme = ThumbnailHelper.loadColorScheme(resources, item.colorRef);
                icon.setVectorIcon(item.drawableId, colorScheme.primaryColor);
                icon.setTag(new RefTag(position, 0));
            }
            // Null text is shown as empty so a recycled row doesn't keep the previous playlist's
            // title or count.
            titleView.setText((item.displayText != null) ? item.displayText : "");
            countView.setText((item.secondary != null) ? item.secondary : "");

            // bind the position tag and click event to the row
            root.setTag(refTag);
            root.setOnClickListener(clickListener);

            // set top margin for the first item
            try {
                // The first row gets an 8dp top margin and every other row is reset to 0, because
                // holders are reused at different positions. If the params are missing or of
                // another type, the exception is swallowed and the margin is left as is.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
                layoutParams.topMargin = (isFirst) ? ScreenUtils.dpToPx(resources, 8) : 0;
                root.setLayoutParams(layoutParams);
            } catch (Exception e) {
                // ignore if the layout params can not be adjusted
            }

            // add a spacer below the last item
            if ((isLast) && (root.getChildCount() > 0) && (root.getChildAt(root.getChildCount() - 1) instanceof RelativeLayout)) {
                // Appends a full-width view, 8dp tall, as the row's last child. This happens only
                // for the last playlist row, and only when the current last child is a
                // RelativeLayout.
                View view = new View(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        ScreenUtils.dpToPx(resources, 8));
                view.setLayoutParams(params);
                view.setBackgroundColor(0x00FF04C8);
                root.addView(view);
            }
        }
    }

    @Override
    public void setInitialDisplay(int offset) {
        // override to do nothing here
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void bindInvalidDataSet() {
        // override to do nothing here
    }
}
