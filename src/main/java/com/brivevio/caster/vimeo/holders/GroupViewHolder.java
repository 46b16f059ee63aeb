package com.brivevio.caster.vimeo.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Binds a showcase (portfolio) row of layout vimeo_portfolio_view_holder: thumbnail, name and
 * video count. A tap reports the row's position.
 */
public class GroupViewHolder extends BaseViewHolder {

    private final View rootView;
    private final CircleImageView thumb;
    private final TextView titleView;
    private final TextView detailsView;

    private int position = -1;
    private SimpleItemClickListener listener;

    public GroupViewHolder(View rootView) {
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

        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(Resources resources, ImageLoader imageLoader, int position,
                     VimeoJsonParser.ShowcaseEntry entry, SimpleItemClickListener listener) {
        if (entry != null && imageLoader != null) {
            this.position = position;
            this.listener = listener;
            thumb.setImageResource(R.drawable.vector_video_album);
            titleView.setText(entry.name != null ? entry.name : "");
            if (entry.videoCount != null && entry.videoCount.length() > 0) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(entry.videoCount);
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
