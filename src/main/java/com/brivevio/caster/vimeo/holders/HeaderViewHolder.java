package com.brivevio.caster.vimeo.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.adapters.HqcpSectionAdapter;

/**
 * Binds the branding header of a vimeo section (layout vimeo_header_view_holder): the banner
 * (tablet or phone size), the title and the description, over the branding colour.
 */
public class HeaderViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView banner;
    private final TextView titleView;
    private final TextView detailsView;

    public HeaderViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        banner = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    public void bind(Context context, byte type, FeedJson.ChannelInfo section, String sectionKey, ImageLoader imageLoader,
                     HqcpSectionAdapter.ItemActionListener listener, boolean isTablet) {
        if (section != null) {
            if (section.profileColor != 0) {
                rootView.setBackgroundColor(section.profileColor);
            }
            final String image = isTablet && section.tabletBanner != null ? section.tabletBanner : section.mobileBanner;
            if (imageLoader != null && image != null && image.length() > 0) {
                imageLoader.loadAnimated(image, banner, false);
            }
            titleView.setText(section.title != null ? section.title : "");
            if (section.description != null && section.description.length() > 0) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(section.description);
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
}
