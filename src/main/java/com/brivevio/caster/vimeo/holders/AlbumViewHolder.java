package com.brivevio.caster.vimeo.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Binds an album row of layout vimeo_album_view_holder: thumbnail, name and video count. A tap
 * reports the row's position.
 */
public class AlbumViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView titleView;
    private final TextView detailsView;

    private int position = -1;
    private SimpleItemClickListener listener;

    public AlbumViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == STATE_BOUND && listener != null) {
                    listener.onClick(position);
                }
            }
        });

        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(Resources resources, ImageLoader imageLoader, int position,
                     VimeoJsonParser.AlbumEntry album, SimpleItemClickListener listener) {
        if (album != null && imageLoader != null) {
            this.position = position;
            this.listener = listener;
            final String image = album.largeThumb != null && album.largeThumb.length() > 0 ? album.largeThumb : album.defaultThumb;
            if (image != null && image.length() > 0) {
                imageLoader.loadAnimated(image, thumb, false);
            }
            titleView.setText(album.name != null ? album.name : "");
            if (album.videoCount > 0) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(resources.getString(R.string.count_videos, Integer.toString(album.videoCount)));
            } else {
                detailsView.setVisibility(View.GONE);
            }
            rootView.setVisibility(View.VISIBLE);
            currentState = STATE_BOUND;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
