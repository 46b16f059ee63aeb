/*
 * Binds one album entry to a row: it sets the tap target, the thumbnail and the name with a
 * formatted video count. When the entry or the image loader is missing, the row is hidden instead.
 */
package com.brivevio.caster.vimeo.holders;

import android.content.res.Resources;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Binds an album row of layout vimeo_album_view_holder: thumbnail, name and video count. A tap
 * reports the row's position.
 */
public class AlbumViewHolder extends TitledRowViewHolder {

    public AlbumViewHolder(View rootView) {
        super(rootView);
        reportClicks();
    }

    public void bind(Resources resources, ImageLoader imageLoader, int position,
                     VimeoJsonParser.AlbumEntry album, SimpleItemClickListener listener) {
        if (album != null && imageLoader != null) {
            setClick(position, listener);
            // A non-empty largeThumb wins; otherwise defaultThumb is used, and when that is null
            // or empty no image is requested.
            final String image = album.largeThumb != null && album.largeThumb.length() > 0 ? album.largeThumb : album.defaultThumb;
            if (image != null && image.length() > 0) {
                imageLoader.loadAnimated(image, thumb, false);
            }
            // A count of 12 shows count_videos formatted with "12"; a count of 0 or less passes
            // null, which hides the details line.
            showRow(album.name, album.videoCount > 0
                    ? resources.getString(R.string.count_videos, Integer.toString(album.videoCount)) : null);
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
