package com.brivevio.caster.vimeo.holders;

import android.content.Context;
import android.view.View;

import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.adapters.HqcpSectionAdapter;

/**
 * Binds the branding header of a vimeo section (layout vimeo_header_view_holder): the banner
 * (tablet or phone size), the title and the description, over the branding colour.
 */
public class HeaderViewHolder extends TitledRowViewHolder {

    public HeaderViewHolder(View rootView) {
        super(rootView);
    }

    public void bind(Context context, byte type, FeedJson.ChannelInfo section, String sectionKey, ImageLoader imageLoader,
                     HqcpSectionAdapter.ItemActionListener listener, boolean isTablet) {
        if (section != null) {
            if (section.profileColor != 0) {
                rootView.setBackgroundColor(section.profileColor);
            }
            final String image = isTablet && section.tabletBanner != null ? section.tabletBanner : section.mobileBanner;
            if (imageLoader != null && image != null && image.length() > 0) {
                imageLoader.loadAnimated(image, thumb, false);
            }
            showRow(section.title, section.description);
        } else {
            bindInvalidDataSet();
        }
    }
}
