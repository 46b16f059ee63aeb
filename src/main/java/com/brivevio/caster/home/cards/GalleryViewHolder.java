/*
 * Binds the gallery card, which shows an image count and, when a collage file path is given, that
 * collage loaded through the ImageLoader. The image area is resized to two thirds of the given
 * width on every bind, and a tap on the card sends display type 5 to the listener stored by bind.
 * destroy clears the listener, and the two other overrides do nothing.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

public class GalleryViewHolder extends BaseCardHolder {

    private final CardView card;
    private final ImageView image;
    private final RobotoText count;
    private final View background;

    private HomeListener listener;

    public GalleryViewHolder(View view) {
        super(view);

        this.card = (CardView) view;
        this.image = (ImageView) card.findViewById(R.id.home_feature_gallery_image);
        this.count = (RobotoText) card.findViewById(R.id.home_feature_gallery_count);
        this.background = card.findViewById(R.id.home_feature_gallery_background);

    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void setInitialDisplay(int type) {
    }

    @Override
    public void bindInvalidDataSet() {
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(ImageLoader imageLoader, Resources resources, String collagePath, int maxSize, HomeListener resultListener, int images) {

        if (card != null) {

            listener = resultListener;

            count.setText(resources.getString(R.string.count_images, Integer.toString(images)));

            // Integer division happens before rounding: maxSize 1000 gives itemSize 333 and height
            // 666, the same formula CollageWorker uses for its collage height.
            int width = maxSize;
            int itemSize = Math.round(width / 3);
            int height = itemSize * 2;

            // Replaces the layout params outright, so the image spans the card's width at that
            // fixed height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            image.setLayoutParams(params);

            card.setOnClickListener(clickListener);

            // update the style
            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), Color.WHITE, 2f);
            // A fixed, mostly transparent black tint is applied on every bind, whether or not a
            // collage loads.
            image.setColorFilter(0x20000000);

            // An empty path counts as no collage; the backdrop is then hidden and no load is
            // started.
            if (imageLoader != null && collagePath != null && collagePath.length() > 0) {

                // show the background
                background.setVisibility(View.VISIBLE);
                imageLoader.loadSized(collagePath, image, maxSize);

            } else {
                background.setVisibility(View.GONE);
            }
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeChanged((byte) 5);
            }
        }
    };


}
