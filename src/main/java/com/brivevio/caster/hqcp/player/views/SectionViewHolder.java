/*
 * Binds one media result row. bind picks a thumbnail for the requested quality; when none is found
 * it paints the item's type icon on its colour instead. It also fills the length, title, channel
 * and detail texts, hiding empty fields. The inherited currentState gates taps: setInitialDisplay
 * sets it to 0 and hides the row while keeping its space, bind sets it to 1 once the row is
 * filled, and only then does a tap pass the stored item to the click listener. A null item hides
 * the row completely instead.
 */
package com.brivevio.caster.hqcp.player.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class SectionViewHolder extends BaseViewHolder {
    private final View itemView;
    private final RelativeLayout thumbContainer;
    private final ImageView thumbnail;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
    private final TextView detailsView;
    /**
     * Cleared by destroy, after which taps are ignored.
     */
    private HQCPResultClickListener resultClickListener;
    private FeedJson.MediaItem item;

    @Override
    public void destroy() {
        resultClickListener = null;
    }

    public SectionViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        thumbContainer = (RelativeLayout) itemView.findViewById(R.id.hqcp_section_thumb_container);
        thumbnail = (ImageView) itemView.findViewById(R.id.hqcp_section_thumb);
        lengthView = (TextView) itemView.findViewById(R.id.hqcp_section_length);
        titleView = (TextView) itemView.findViewById(R.id.hqcp_section_title);
        channelView = (TextView) itemView.findViewById(R.id.hqcp_section_channel);
        detailsView = (TextView) itemView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void setInitialDisplay(int state) {
        // Marks the row as not bound, so taps do nothing until bind runs again; INVISIBLE keeps
        // the row's space.
        currentState = 0;
        thumbnail.setImageResource(R.drawable.trans);
        itemView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    public void bind(Context context, int adapterPosition, ImageLoader loader, FeedJson.MediaItem item, int thumbQuality, HQCPResultClickListener clickListener) {
        if (item != null) {
            this.resultClickListener = clickListener;
            this.item = item;

            boolean useFallback = false;
            String thumb = FeedJson.pickThumbnail(thumbQuality, item);
            if (null != thumb && thumb.length() > 0) {
                // Clears padding that an earlier fallback bind may have added, since this holder
                // can be reused.
                thumbnail.setPadding(0, 0, 0, 0);
                loader.loadAnimated(thumb, thumbnail, false);
            } else {
                useFallback = true;
            }

            // The type icon and layout are looked up only when item.extra is set. The lookup sees
            // only the item's mode, copied into a MediaItem group.
            if (null != item.extra && context != null) {
                MediaItem baseMediaItem = new MediaItem();
                baseMediaItem.group = item.mode;
                MediaTypes.ItemIcon iconData = MediaTypes.getItemIcon(context, baseMediaItem);

                if (iconData != null && thumbnail != null) {
                    Resources resources = context.getResources();
                    byte layout = iconData.layout;

                    // Without a thumbnail, show the type icon on its colour instead
                    if (useFallback) {
                        int padding = ScreenUtils.dpToPx(resources, 16);
                        thumbnail.setPadding(padding, padding, padding, padding);
                        thumbnail.setBackgroundColor(ViewUtils.resolveColor(resources, iconData.color));

                        if (0 != iconData.drawable) {
                            thumbnail.setImageResource(iconData.drawable);
                        }
                    }

                    // Layout 2 sets both the container and the image to the wide grouped height;
                    // other layouts leave the heights as they are.
                    if (layout == 2 && null != thumbContainer) {
                        int height = resources.getDimensionPixelOffset(R.dimen.material_image_wide_width_grouped);
                        thumbContainer.getLayoutParams().height = height;
                        thumbnail.getLayoutParams().height = height;
                    }
                }
            }

            if (null != lengthView) {
                if (null != item.duration && item.duration.length() > 0) {
                    lengthView.setText(item.duration);
                    lengthView.setVisibility(View.VISIBLE);
                } else {
                    lengthView.setVisibility(View.GONE);
                }
            }

            titleView.setText(null != item.title ? item.title : "");

            if (null != item.channelName && item.channelName.length() > 0) {
                channelView.setText(item.channelName);
                channelView.setVisibility(View.VISIBLE);
            } else {
                channelView.setVisibility(View.GONE);
            }

            String details = item.viewCount;
            // Falls back to userName when viewCount is null or empty; for example, viewCount ""
            // with userName "abc" shows "abc". If the result is null, the old text stays.
            if ((null == details || details.length() == 0)
                    && (null != item.userName)) {
                details = item.userName;
            }

            if (null != details) {
                detailsView.setText(details);
            }

            itemView.setVisibility(View.VISIBLE);
            // Tags the row with its adapter position and 0.
            itemView.setTag(new RefTag(adapterPosition, 0));
            itemView.setOnClickListener(itemClickListener);
            // Set last, so a tap only counts once the row is fully bound.
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        // GONE rather than INVISIBLE, so a row with no item takes no space.
        if (null != itemView) {
            itemView.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1) {
                if (resultClickListener != null && item != null) {
                    resultClickListener.onClick(item);
                }
            }
        }
    };
}
