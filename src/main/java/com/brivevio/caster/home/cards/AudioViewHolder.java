/*
 * Binds a home card that shows a song count and an optional artwork image, and reports taps to a
 * HomeListener. bind must run first: it stores the listener that the click handler reads, and
 * destroy clears it so later taps are ignored. The image comes from a thumbnail path through the
 * ImageLoader when one is given, otherwise from a ready Bitmap. With neither, the backdrop is
 * hidden and the title and count switch to dark text colours.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

public class AudioViewHolder extends BaseCardHolder {

    private final CardView card;
    private final ImageView image;
    private final TextView title;
    private final TextView secondary;
    private final View background;

    /**
     * Set in bind and cleared in destroy; the click handler does nothing while it is null.
     */
    private HomeListener listener;

    public AudioViewHolder(View view) {
        super(view);
        this.card = (CardView) view;
        this.image = (ImageView) card.findViewById(R.id.home_feature_audio_image);
        this.title = (TextView) card.findViewById(R.id.home_feature_audio_title);
        this.secondary = (TextView) card.findViewById(R.id.home_feature_audio_secondary);
        this.background = card.findViewById(R.id.home_feature_audio_background);
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(ImageLoader imageLoader, String thumbnailPath, Bitmap bitmap, int maxSize, Resources resources, HomeListener resultListener, int songs) {

        if (card != null) {

            listener = resultListener;

            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), Color.WHITE, 2f);
            secondary.setText(resources.getString(R.string.count_songs, Integer.toString(songs)));

            if (thumbnailPath != null || bitmap != null) {

                // Integer division happens before rounding, so the height is two thirds of maxSize
                // rounded down to an even number: maxSize 1000 gives 333 * 2 = 666.
                int height = Math.round(maxSize / 3) * 2;
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.height = height;

                // A path wins over a bitmap when both are given, and the bitmap is then ignored.
                if (thumbnailPath != null) {
                    imageLoader.loadSized(thumbnailPath, image, maxSize);
                } else {
                    // attempt to load the bitmap
                    try {
                        this.image.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        // cannot bind the bitmap
                    }

                }

                // show the background
                background.setVisibility(View.VISIBLE);

            } else {
                background.setVisibility(View.GONE);
                title.setTextColor(ViewUtils.resolveColor(resources, R.color.primary_black));
                secondary.setTextColor(ViewUtils.resolveColor(resources, R.color.secondary_black));
            }

            card.setOnClickListener(clickListener);
            currentState = 1;
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                // Each tap reports display type 1 through the listener stored by the latest bind.
                listener.onDisplayTypeChanged((byte) 1);
            }
        }
    };
}
