package com.brivevio.caster.ui.views;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.ui.util.ParamBuilder;

/**
 * Simple View which can fall back display of
 * a {@link CircleIconView} in case no image url
 * is given for the {@link CircleImageView}.
 *
 */
public class FallbackCircleImageView extends RelativeLayout {

    /// --------------------------------------------------------------------------------------------
    /// Variables
    /// --------------------------------------------------------------------------------------------

    private CircleImageView imageView;
    private CircleIconView fallbackIcon;

    /// --------------------------------------------------------------------------------------------
    /// Constructor
    /// --------------------------------------------------------------------------------------------

    public FallbackCircleImageView(Context context){
        this(context, null);
    }

    public FallbackCircleImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public FallbackCircleImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        // Added before the image view, so when both are visible the image view draws above the
        // icon.
        fallbackIcon = new CircleIconView(context);

        // only display the fallback icon when no image url is given
        fallbackIcon.setVisibility(GONE);
        // Default padding of 8dp. DoubleCircleImageView reduces it for its small badge.
        int fallbackPadding = ScreenUtils.dpToPx(context, 8);

        fallbackIcon.setPadding(fallbackPadding, fallbackPadding,
                fallbackPadding, fallbackPadding);
        imageView = new CircleImageView(context);

        ParamBuilder builder = new ParamBuilder();
        LayoutParams params = (LayoutParams) builder.rel(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).build();
        addView(fallbackIcon, params);

        builder = new ParamBuilder();
        params = (LayoutParams) builder.rel(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).build();
        addView(imageView, params);
    }

    /// --------------------------------------------------------------------------------------------
    /// Methods
    /// --------------------------------------------------------------------------------------------

    /**
     * Assign the padding of the fallback icon.
     *
     * @param padding - padding in pixels.
     */
    public void setFallbackPadding(int padding){
        // Padding is in pixels, applied equally on all four sides.
        fallbackIcon.setPadding(padding, padding, padding, padding);
    }

    /**
     * Binds a URL as the source to display, or the fallback icon
     * when no URL is given.
     *
     * @param loader - used to load the image out of its url
     * @param imageUrl - (optional) image url to display
     * @param fallbackDrawable - image resource shown when no image url is given
     * @param isCastIcon - passed on as the black or white flag of the fallback vector icon
     * @param circleKeyline - define the optional circle key line.
     */
    public void bind(@NonNull ImageLoader loader, @Nullable String imageUrl,
                     @DrawableRes int fallbackDrawable, boolean isCastIcon, @ColorInt int circleKeyline) {
        // check if the image is given, if it is not,
        // then use the given icon type instead.
        if (imageUrl != null) {
            // Once a URL is given, the fallback is hidden regardless of how loading turns out.
            loader.load(imageUrl, imageView);

            // set visibility
            imageView.setVisibility(VISIBLE);
            fallbackIcon.setVisibility(GONE);
        } else {
            imageView.setVisibility(GONE);
            fallbackIcon.setVisibility(VISIBLE);

            // if no circle color is given the drawable is shown as it is,
            // otherwise set the circle background and a vector icon
            if (circleKeyline != 0) {
                fallbackIcon.setCircleBackgroundColor(circleKeyline);
                fallbackIcon.setBlackOrWhiteVectorIcon(fallbackDrawable, isCastIcon);
            } else {
                // The plain-resource path does not reset the circle colour, so a colour from an
                // earlier bind remains behind the icon.
                fallbackIcon.setImageResource(fallbackDrawable);
            }
        }
    }
}
