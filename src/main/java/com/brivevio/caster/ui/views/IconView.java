package com.brivevio.caster.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.ui.drawable.CircleDrawable;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.IconMapper;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

/**
 * IconView
 *
 * A custom ImageView that supports color changes and a circular background.
 *
 * Color changes can be animated so that the icon transitions to the new color
 * instead of simply swapping.
 */
public class IconView extends AppCompatImageView {

    /**
     * Zero until an icon has been set. While zero, color changes apply instantly and the
     * one-argument changeColor does nothing.
     */
    private int currentResourceId;
    private int currentColor;

    /**
     * Zero means no outline has been set yet, so the first outline change never animates.
     */
    private int currentCircleOutlineColor;

    private boolean ignoreTint;

    private ValueAnimator valueAnimator;

    public IconView(final Context context) {
        this(context, null, 0);
    }

    public IconView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (! isInEditMode()) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconView);
            final int iconName = array.getInt(1, -1);
            final boolean lightBackground = array.getBoolean(3, false);
            int iconColor = array.getColor(0, 0);
            this.ignoreTint = array.getBoolean(2, false);

            final Resources resources = this.getResources();
            final int drawableRes = IconMapper.getDrawableRes(iconName);

            // A color of 0 counts as unset, so an explicitly transparent color also falls back to
            // the light or dark icon color.
            if (iconColor == 0) {
                iconColor = ViewUtils.resolveColor(
                        resources,
                        lightBackground ? R.color.light_icon : R.color.dark_icon);
            }

            // When the icon name maps to no drawable, no icon is set and the view stays empty
            // until one is set in code.
            if (drawableRes != 0 && iconColor != 0) {
                this.setVectorIcon(resources, drawableRes, iconColor);
            }

            // free up some resources
            array.recycle();
        } else {
            this.ignoreTint = false;
        }
    }

    /**
     * Setting ignore tint to true will likely cause color changes to not work immediately. The user
     * should manually reset the icon.
     *
     * @param ignore  Whether or not the custom tint should be ignored.
     */
    public void setIgnoreTint(final boolean ignore) {
        // The current drawable keeps the tint it already has. Only icons set later follow the new
        // flag.
        this.ignoreTint = ignore;
        this.invalidate();
    }

    /**
     * Changes the icon color to the new color as desired.
     *
     * @param newColor  ARGB or RGB formatted color.
     * @param animate   Whether or not to animate the color change.
     * @param duration  0 for default.
     */
    public void changeColor(final int newColor, final boolean animate, final int duration) {
        // Recolors the current icon, so this does nothing until an icon has been set.
        if (this.currentResourceId != 0) {
            this.changeColor(this.currentResourceId, newColor, animate, duration);
        }
    }

    /**
     * Sets the circle outline background color of the icon - useful for fancy buttons or circular
     * outlines.
     */
    public void setCircleOutlineBackground(final int newColor, final boolean animate, final int duration) {
        // A new outline drawable with a 1dp stroke is built on every call. It replaces the view's
        // background, not the icon.
        final CircleDrawable circleDrawable = new CircleDrawable(newColor, ScreenUtils.dpToPx(this.getContext(), 1));

        // The stored outline color changes only when an animation ends, so each blend starts from
        // the last finished color.
        final boolean doAnim = this.currentCircleOutlineColor != 0 && animate;

        if (doAnim) {
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int color = GeneralUtils.blendColorsWithAlpha(newColor, currentCircleOutlineColor, animation.getAnimatedFraction());
                    circleDrawable.setColor(color);
                    setBackground(circleDrawable);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // ignore
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    circleDrawable.setColor(newColor);
                    setBackground(circleDrawable);
                    currentCircleOutlineColor = newColor;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // ignore
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // ignore
                }
            });
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // The duration is used as given. Here 0 is not replaced by a default.
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        } else {
            this.currentCircleOutlineColor = newColor;
            this.setBackground(circleDrawable);
        }
    }

    /**
     * Changes the icon color to the new color as desired. The given icon is set when the change
     * is not animated; an animated change keeps the current icon.
     *
     * @param newIcon   Resource ID of the new icon.
     * @param newColor  ARGB or RGB formatted color.
     * @param animate   Whether or not to animate the color change.
     * @param duration  Duration of change. 0 for default.
     */
    public void changeColor(final int newIcon, final int newColor, final boolean animate, final int duration) {
        final AnimationConfig.Timings timings = AnimationConfig.getInstance().getTimings();
        boolean doAnim = animate;
        int currentDuration = duration;

        // Without timing config, the caller's animate flag and duration are used as given. When
        // animations are disabled globally, the change is applied instantly.
        if (timings != null) {
            if (timings.isEnabled()) {
                if (currentDuration == 0) {
                    currentDuration = timings.shortDuration;
                }
            } else {
                doAnim = false;
            }
        }

        // The instant path covers no icon yet, an unchanged color, or no animation. Only this path
        // switches to newIcon; the animated path keeps the current icon.
        if (this.currentResourceId == 0 || this.currentColor == newColor || !doAnim) {
            this.setVectorIcon(newIcon, newColor);
        } else {
            // Starts from the current icon tinted with the old color, so the first frame matches
            // what is already shown.
            final VectorDrawableCompat drawable = VectorDrawableCompat.create(this.getResources(), this.currentResourceId, null);

            // If the drawable cannot be created, nothing on screen changes, but currentColor is
            // still updated below.
            if (drawable != null) {
                // currentColor is overwritten below, so keep the starting color for the blend
                final int previousColor = this.currentColor;

                if (!this.ignoreTint) {
                    drawable.mutate();
                    drawable.setTint(this.currentColor);
                }

                this.setImageDrawable(drawable);

                // Only one color animation runs at a time. cancel() also fires the old animator's
                // onAnimationEnd, which shows that animation's target color.
                if (this.valueAnimator != null) {
                    this.valueAnimator.cancel();
                    this.valueAnimator = null;
                }

                this.valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                this.valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Builds a fresh drawable each frame, tinted with a blend of previousColor
                        // and newColor by the eased fraction running from 0 to 1.
                        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), currentResourceId, null);

                        if (!ignoreTint && vectorDrawable != null) {
                            final int blendedColor = GeneralUtils.blendColorsWithAlpha(newColor, previousColor, animation.getAnimatedFraction());
                            vectorDrawable.mutate();
                            vectorDrawable.setTint(blendedColor);
                        }

                        setImageDrawable(vectorDrawable);
                    }
                });
                this.valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // ignore
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // make sure it just ends on destination color
                        if (!ignoreTint) {
                            drawable.mutate();
                            drawable.setTint(newColor);
                        }
                        setImageDrawable(drawable);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // ignore
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // ignore
                    }
                });
                this.valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                this.valueAnimator.setDuration(currentDuration);
                this.valueAnimator.start();
            }
        }

        // Recorded when the change begins, not when it ends. A second call with the same color
        // during an animation therefore takes the instant path.
        this.currentColor = newColor;
    }

    /**
     * Sets the icon according to the provided drawable resource and a boolean indicating whether
     * or not it should be light colored.
     */
    public void setBlackOrWhiteVectorIcon(final int iconResId, final boolean lightColor) {
        final Resources resources = this.getResources();
        this.setVectorIcon(resources,
                iconResId,
                ViewUtils.resolveColor(resources, lightColor ? R.color.light_icon : R.color.dark_icon));
    }

    /**
     * Sets the icon according to the drawable resource and color specified.
     *
     * @param vectorResId Resource of the new vector drawable.
     * @param color       Color of the image.
     * @return  Either null or the newly generated Vector Drawable.
     */
    public VectorDrawableCompat setVectorIcon(final int vectorResId, final int color) {
        return this.setVectorIcon(this.getResources(), vectorResId, color);
    }

    /**
     * The resource id and color are recorded even when the drawable cannot be created. The color
     * is also recorded when ignoreTint leaves it unapplied.
     */
    private VectorDrawableCompat setVectorIcon(final Resources resources, final int vectorResId, final int color) {
        VectorDrawableCompat vectorDrawable = null;

        if (resources != null && vectorResId != 0) {
            vectorDrawable = VectorDrawableCompat.create(resources, vectorResId, null);

            if (vectorDrawable != null) {
                if (!this.ignoreTint) {
                    // mutate() keeps the tint from reaching other drawables loaded from the same
                    // resource.
                    vectorDrawable.mutate();
                    vectorDrawable.setTint(color);
                }

                this.setImageDrawable(vectorDrawable);
            }

            this.currentResourceId = vectorResId;
            this.currentColor = color;
        }

        return vectorDrawable;
    }
}
