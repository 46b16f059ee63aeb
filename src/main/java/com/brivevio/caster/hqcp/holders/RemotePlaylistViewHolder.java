/*
 * Binds one row of a remote playlist list. Each row shows either a thumbnail or, when there is no
 * thumbnail URL, a styled fallback button, along with title and secondary text. bindRemotePlaylist
 * tags the row, the thumbnail and the fallback icon with a RefTag built from the adapter position.
 * All three share one click handler, which reads the tag back and reports its position to the
 * stored SimpleItemClickListener.
 */
package com.brivevio.caster.hqcp.holders;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * ViewHolder for basic remote playlist item
 */

public class RemotePlaylistViewHolder extends BaseViewHolder {

    private final View rootView;
    private final CircleImageView thumb;
    private final FloatingActionButton fallbackIcon;
    private final TextView titleText;
    private final TextView subtitleText;

    /**
     * Replaced on every successful bind and cleared by destroy; while it is null, clicks are
     * ignored.
     */
    private SimpleItemClickListener itemClickListener;

    public RemotePlaylistViewHolder(View root) {
        super(root);
        this.rootView = root;
        this.thumb = (CircleImageView) this.rootView.findViewById(R.id.remote_playlist_thumb);
        this.fallbackIcon = (FloatingActionButton) this.rootView.findViewById(R.id.remote_playlist_fallback_icon);
        this.titleText = (TextView) this.rootView.findViewById(R.id.remote_playlist_title);
        this.subtitleText = (TextView) this.rootView.findViewById(R.id.remote_playlist_secondary);
    }

    @Override
    public void destroy() {
        this.itemClickListener = null;
    }

    @Override
    public void setInitialDisplay(int layoutType) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple() { return true; }

    public void bindRemotePlaylist(Resources res, ImageLoader loader, MediaItem playlist,
                                   int position, SimpleItemClickListener clickListener) {
        // With no loader or playlist, nothing changes, so the row keeps the content, tags and
        // listener of its previous binding.
        if (loader != null && playlist != null) {
            this.itemClickListener = clickListener;

            // An empty thumbnail string is treated like a null one and shows the fallback icon
            // instead.
            if (playlist.thumb != null && playlist.thumb.length() > 0) {
                loader.loadAnimated(playlist.thumb, this.thumb, false);
                this.thumb.setVisibility(View.VISIBLE);
                this.fallbackIcon.setVisibility(View.GONE);
            } else {
                this.thumb.setVisibility(View.GONE);
                // The fallback button is restyled on each bind with three colors resolved from
                // resources.
                ViewUtils.styleFab(this.fallbackIcon, new int[]{
                        ViewUtils.resolveColor(res, R.color.primary_deep_grey),
                        ViewUtils.resolveColor(res, R.color.negative_deep_grey),
                        ViewUtils.resolveColor(res, R.color.primary_deep_grey)
                }, null, null);
                this.fallbackIcon.setVisibility(View.VISIBLE);
            }

            // A null title or secondary value leaves the text from the previous binding in place.
            if (this.titleText != null && playlist.displayName != null) {
                this.titleText.setText(playlist.displayName);
            }

            if (this.subtitleText != null && playlist.secondary != null) {
                this.subtitleText.setText(playlist.secondary);
            }

            // The position is captured at bind time, so a click reports the position given to the
            // last bind.
            RefTag currentTag = new RefTag(position, 0);

            this.rootView.setTag(currentTag);
            this.thumb.setTag(currentTag);
            this.fallbackIcon.setTag(currentTag);
            this.rootView.setOnClickListener(this.clickListener);
            this.thumb.setOnClickListener(this.clickListener);
            this.fallbackIcon.setOnClickListener(this.clickListener);
        }
    }

    /**
     * Only a view whose tag is a RefTag reports a click, so a click on any other view is dropped.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && itemClickListener != null)  {
                Object receivedTag = v.getTag();
                if (receivedTag instanceof RefTag) {
                    RefTag tag = (RefTag) receivedTag;
                    itemClickListener.onClick(tag.pos);
                }
            }
        }
    };
}
