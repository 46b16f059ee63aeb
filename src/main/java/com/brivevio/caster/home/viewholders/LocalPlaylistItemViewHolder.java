/*
 * Binds one card in the add-to-local-playlist list: a tinted vector icon, a title, a count line,
 * card styling, an 8dp top margin on the first item and an extra separator view at the end of a
 * group. The adapter position is stored in a RefTag on the card. The shared click listener reads
 * that tag back and passes the position to the PlaylistSelectListener. destroy drops the listener,
 * so taps after it are ignored.
 */
package com.brivevio.caster.home.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.adapters.PlaylistAdapter.PlaylistSelectListener;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class LocalPlaylistItemViewHolder extends BaseViewHolder {

    private final CardView card;
    private final IconView icon;
    private final TextView title;
    private final TextView count;
    private PlaylistSelectListener callback;

    @Override
    public void destroy() {
        this.callback = null;
    }

    public LocalPlaylistItemViewHolder(View view) {
        super(view);

        this.card = (CardView) view;
        this.icon = (IconView) view.findViewById(R.id.add_to_local_playlist_item_icon);
        this.title = (TextView) view.findViewById(R.id.add_to_local_playlist_item_title);
        this.count = (TextView) view.findViewById(R.id.add_to_local_playlist_item_count);
    }

    /**
     * Binding is skipped entirely when the card or the list item is null.
     */
    public void bindItem(final Context context,
            Resources resources, int position, UnifiedListItem listItem, boolean isFirst,
            boolean isEndOfGroup, PlaylistSelectListener callback) {

        if (this.card != null && listItem != null) {
            this.callback = callback;

            // This 8dp value in pixels is both the first card's top margin and the separator's
            // height; at a density of 2 it is 16px.
            final int topMargin = ScreenUtils.dpToPx(resources, 8);
            // The tag carries the position, so one click listener instance serves every rebinding
            // of this holder.
            final RefTag tag = new RefTag(position, 0);

            if (this.icon != null) {
                // The item's color reference picks a color scheme, and that scheme's primary color
                // tints the vector icon.
                ThumbnailHelper.ColorScheme colorScheme =
                        ThumbnailHelper.loadColorScheme(resources, listItem.colorRef);

                this.icon.setVectorIcon(listItem.drawableId, colorScheme.primaryColor);
                this.icon.setTag(new RefTag(position, 0));
            }

            this.title.setText((listItem.displayText != null) ? listItem.displayText : "");
            this.count.setText((listItem.secondary != null) ? listItem.secondary : "");

            ViewUtils.styleCard(this.card, ScreenUtils.dpToPx(resources, 2),
                    ViewUtils.resolveColor(resources, R.color.full_white), 2);

            this.card.setTag(tag);
            this.card.setOnClickListener(this.clickListener);

            // Any failure in reading or casting the layout params is caught and ignored, and the
            // margin stays as it was.
            try {
                RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) card.getLayoutParams();

                // Only the first item gets the top margin; every other item gets 0, so a recycled
                // card does not keep a margin from an earlier position.
                params.topMargin = (isFirst) ? topMargin : 0;

                card.setLayoutParams(params);
            } catch (Exception e) {
            }

            // A separator is added only when the card's last child is a RelativeLayout, and each
            // such bind appends a new child view.
            if (isEndOfGroup) {
                if (this.card.getChildCount() > 0) {
                    final View child =
                            this.card.getChildAt(this.card.getChildCount() - 1);

                    if (child instanceof RelativeLayout) {
                        View separator = new View(context);
                        RelativeLayout.LayoutParams params = new
                                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                topMargin);

                        separator.setLayoutParams(params);
                        separator.setBackgroundColor(0xff04c8);
                        this.card.addView(separator);
                    }
                }
            }
        }
    }

    @Override
    public void setInitialDisplay(int i) {}

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public boolean useRipple() {
        return true;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();

            // Clicks on views without a RefTag are ignored.
            if (tag instanceof RefTag) {
                final RefTag refTag = (RefTag) tag;

                if (callback != null) {
                    callback.onItemSelected(refTag.pos);
                }
            }
        }
    };

}
