/*
 * Holds a list row with a thumbnail, a title and an optional subtitle. bindTrack sets the text,
 * stores the listener and enables clicks. bindThumb loads the thumbnail separately through an
 * ImageLoader, or shows a padded vector icon when there is no path. A click reports only the
 * stored position. This is the only holder here that asks for a ripple.
 */
package com.brivevio.caster.music.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class MediaThumbViewHolder extends BaseViewHolder {

    private final View view;
    private BaseViewHolder.SingleViewHolderEventListener listener;
    private final ImageView thumb;
    private final TextView title;
    private final TextView secondary;

    public MediaThumbViewHolder(View v) {
        super(v);
        this.view = v;

        // assign references to views
        thumb = (IconView) view.findViewById(R.id.media_audio_thumb);
        title = (TextView) view.findViewById(R.id.media_audio_title);
        secondary = (TextView) view.findViewById(R.id.media_audio_secondary);
    }

    @Override
    public void setInitialDisplay(int visibility) {
        currentState = 0;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bindTrack(int pos, MediaItem mediaItem, BaseViewHolder.SingleViewHolderEventListener l) {
        if (mediaItem != null) {
            listener = l;

            // A null display name shows as empty. The subtitle follows the same rule as the text
            // rows: it is shown only when non-empty.
            title.setText(mediaItem.displayName != null ? mediaItem.displayName : "");

            if (mediaItem.secondary != null && mediaItem.secondary.length() > 0) {
                secondary.setText(mediaItem.secondary);
                secondary.setVisibility(View.VISIBLE);
            } else {
                secondary.setVisibility(View.GONE);
            }

            view.setVisibility(View.VISIBLE);
            // The position goes into the tag, which the click listener reads back.
            view.setTag(new BaseViewHolder.RefTag(pos, 0));
            view.setOnClickListener(clickListener);
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    public void bindThumb(Resources res, String thumbPath, ImageLoader imageLoader) {
        // Padding is reset to 0 before loading because a reused holder may still carry the 16 dp
        // fallback inset. A null or empty path shows the vector audio icon inset by 16 dp on each
        // side.
        if (thumbPath != null && thumbPath.length() > 0) {
            thumb.setPadding(0, 0, 0, 0);
            imageLoader.loadAnimated(thumbPath, thumb, false);
        } else {
            int fallbackPadding = ScreenUtils.dpToPx(res, 16);
            thumb.setPadding(fallbackPadding, fallbackPadding, fallbackPadding, fallbackPadding);
            thumb.setImageResource(R.drawable.vector_audio);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored before bindTrack has run, when the tag is not a RefTag, and when
            // no listener is stored.
            if (currentState == 1 && view != null && view.getTag() instanceof BaseViewHolder.RefTag) {
                BaseViewHolder.RefTag tag = (BaseViewHolder.RefTag) view.getTag();
                if (listener != null) {
                    listener.onItemClick(tag.pos);
                }
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        if (view != null) {
            // A null item collapses the row.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
