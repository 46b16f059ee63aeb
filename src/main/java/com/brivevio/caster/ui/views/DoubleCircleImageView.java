package com.brivevio.caster.ui.views;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.FileCacheHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.ui.util.ParamBuilder;

/**
 * Simple class used to display two {@link FallbackCircleImageView} that are
 * dependent against each other.
 *
 */
public class DoubleCircleImageView extends RelativeLayout {

    /// --------------------------------------------------------------------------------------------
    /// Variables
    /// --------------------------------------------------------------------------------------------

    private final FallbackCircleImageView primaryImage;
    private final FallbackCircleImageView secondaryImage;

    /// --------------------------------------------------------------------------------------------
    /// Constructor
    /// --------------------------------------------------------------------------------------------

    public DoubleCircleImageView(Context context){
        this(context, null, 0);
    }

    public DoubleCircleImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public DoubleCircleImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        // Only the primary image receives the XML attributes; the secondary one is built without
        // any.
        primaryImage = new FallbackCircleImageView(context, attrs);
        secondaryImage = new FallbackCircleImageView(context);
        // The secondary is smaller, so its fallback icon gets 2dp of padding instead of the
        // default 8dp.
        secondaryImage.setFallbackPadding(ScreenUtils.dpToPx(context, 2));
        // Stays hidden until a setSecondaryImage call. No method here hides it again.
        secondaryImage.setVisibility(View.GONE);

        // Added first so the secondary badge, added after, draws on top.
        addView(primaryImage);

        // create layout params for the secondary image,
        // aligned to the bottom end of this view.
        ParamBuilder builder = new ParamBuilder();
        // A 16dp badge pinned to the bottom end corner, over the primary image.
        LayoutParams params = (LayoutParams) builder.rel(ScreenUtils.dpToPx(context, 16)).alignEnd().alignBottom().build();
        addView(secondaryImage, params);
    }

    /// --------------------------------------------------------------------------------------------
    /// Methods
    /// --------------------------------------------------------------------------------------------

    /**
     * Public method which can be called to assign an image
     * to the primary image view.
     *
     * @param imageUrl         - the image url to load.
     * @param circleRingAndBg       - set color of the circle background.
     */
    public void setPrimaryImage(@NonNull String imageUrl, @ColorInt int circleRingAndBg){
        // A non-null URL always takes the image path, so the drawable 0 and the false flag are
        // ignored.
        primaryImage.bind(FileCacheHolder.getInstance().getFileCache(getContext()), imageUrl, 0, false, circleRingAndBg);
    }

    /**
     * Public method which can be called to assign an icon to
     * the primary image view.
     *
     * @param drawable          - int resource id to set.
     * @param circleRingAndBg       - set color of the circle background.
     */
    public void setPrimaryImage(@DrawableRes int drawable,
                                @ColorInt int circleRingAndBg){
        // Passing a null URL forces the fallback icon. The flag goes on as isCastIcon.
        boolean blackOrWhite = true;
        primaryImage.bind(FileCacheHolder.getInstance().getFileCache(getContext()), null, drawable, blackOrWhite, circleRingAndBg);
    }

    /**
     * Public method which can be called to assign an image
     * to the secondary image view and show it.
     *
     * @param imageUrl         - the image url to load.
     * @param circleRingAndBg       - set color of the circle background.
     */
    public void setSecondaryImage(@NonNull String imageUrl, @ColorInt int circleRingAndBg){
        secondaryImage.setVisibility(View.VISIBLE);
        secondaryImage.bind(FileCacheHolder.getInstance().getFileCache(getContext()), imageUrl, 0, false, circleRingAndBg);
    }

    /**
     * Public method which can be called to assign an icon to
     * the secondary image view and show it.
     *
     * @param drawable          - int resource id to set.
     * @param circleRingAndBg       - set color of the circle background.
     */
    public void setSecondaryImage(@DrawableRes int drawable,
                                  @ColorInt int circleRingAndBg){
        boolean blackOrWhite = true;
        // Shown before binding, so the badge appears even while its image is still loading.
        secondaryImage.setVisibility(View.VISIBLE);
        secondaryImage.bind(FileCacheHolder.getInstance().getFileCache(getContext()), null, drawable, blackOrWhite, circleRingAndBg);
    }

    /**
     * Simple getter to return the primary image view.
     *
     * @return circular image view
     */
    public FallbackCircleImageView getPrimaryImage(){
        return primaryImage;
    }

    public FallbackCircleImageView getSecondaryImage(){
        return secondaryImage;
    }
}
