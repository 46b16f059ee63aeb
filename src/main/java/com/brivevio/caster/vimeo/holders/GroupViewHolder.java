/*
 * Binds one showcase entry to a row with a fixed album icon in place of a downloaded thumbnail,
 * plus the name and video count, and hides the row when the entry or the image loader is null.
 */
package com.brivevio.caster.vimeo.holders;

import android.content.res.Resources;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Binds a showcase (portfolio) row of layout vimeo_portfolio_view_holder: thumbnail, name and
 * video count. A tap reports the row's position.
 */
public class GroupViewHolder extends TitledRowViewHolder {

    public GroupViewHolder(View rootView) {
        super(rootView);
        reportClicks();
    }

    public void bind(Resources resources, ImageLoader imageLoader, int position,
                     VimeoJsonParser.ShowcaseEntry entry, SimpleItemClickListener listener) {
        if (entry != null && imageLoader != null) {
            // This is set before showRow marks the row bound, so a tap reported afterwards carries
            // this position.
            setClick(position, listener);
            thumb.setImageResource(R.drawable.vector_video_album);
            showRow(entry.name, entry.videoCount);
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
