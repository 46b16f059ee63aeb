/*
 * Static helpers that move, resize, recolor, rotate and fade Android views, or swap an ImageView's
 * drawable. Each helper either runs an animation or, when the passed AnimationConfig.Timings has
 * neither hasOverlay nor hasDrawer set, writes the end state at once. Most animated paths build an
 * anonymous view Animation whose applyTransformation interpolates linearly from a start to an end
 * value with the interpolated time, then writes the exact target when that time reaches 1.0.
 * Color, tint and text helpers use ObjectAnimator or ValueAnimator instead. Several public methods
 * pass force false to a private overload; the only shared state is the interpolator constant.
 */
package com.brivevio.caster.ui.animation;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.GeneralUtils;

/**
 * A set of reusable static animation methods. Animations are only played when the given
 * AnimationConfig.Timings allow it; otherwise the final state is applied directly.
 **/
@SuppressLint("NewApi")
public final class Animations {

    /**
     * Called once the end state has been written. The Animation-based helpers keep a called flag
     * so it fires at most once per animation, even if applyTransformation runs at interpolatedTime
     * 1.0 more than once. The immediate paths call it synchronously before returning.
     */
    public interface AnimationEventListener {
        void onAnimationFinished();
    }

    /**
     * Shared by every Animation-based helper in this class. The ValueAnimator-based tint and text
     * helpers create their own AccelerateDecelerateInterpolator instead.
     */
    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Repositions a view to the given coordinates as well as resizes it along the way.
     */
    public static void repos(final View view, final float fromX, final float fromY, final int fromWidth, final int fromHeight,
                             final float toX, final float toY, final int toWidth, final int toHeight,
                             final AnimationEventListener listener, final int duration,
                             final AnimationConfig.Timings timings) {
        // Passes force false, so only the Timings flags decide whether the move is animated.
        repos(view, fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight,
                listener, duration, timings, false);
    }

    /**
     * Repositions a view to the given coordinates as well as resizes it along the way.
     */
    private static void repos(final View view, final float fromX, final float fromY, final int fromWidth, final int fromHeight,
                             final float toX, final float toY, final int toWidth, final int toHeight,
                             final AnimationEventListener listener, final int duration,
                             final AnimationConfig.Timings timings, final boolean force) {
        // A null view or null timings makes the call do nothing, and the listener is never called.
        if (view != null && timings != null) {

            // Immediate path: taken when neither overlay nor drawer is set, or when force is true
            // and there is no overlay. Example: hasDrawer true, hasOverlay false and force true
            // jumps straight to the target.
            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                view.setVisibility(View.VISIBLE);
                // Layout params are edited in place, so the new size only shows after the next
                // layout pass.
                view.getLayoutParams().height = toHeight;
                view.getLayoutParams().width = toWidth;
                view.setX(toX);
                view.setY(toY);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                // Each axis gets its own direction flag and a positive distance. Example: fromX
                // 100 and toX 40 give xBackwards true and xDiff 60, so at interpolated time 0.5
                // newX = 100 - 30 = 70.
                final boolean widthBackwards = toWidth < fromWidth;
                final boolean heightBackwards = toHeight < fromHeight;
                final boolean xBackwards = toX < fromX;
                final boolean yBackwards = toY < fromY;

                // A starting height below 1 is raised to 1 before the view is made visible. The
                // width keeps its current value until the first frame writes it.
                view.getLayoutParams().height = fromHeight < 1 ? 1 : fromHeight;
                view.setVisibility(View.VISIBLE);

                final float widthDiff = widthBackwards ? fromWidth - toWidth : toWidth - fromWidth;
                final float heightDiff = heightBackwards ? fromHeight - toHeight : toHeight - fromHeight;
                final float xDiff = xBackwards ? fromX - toX : toX - fromX;
                final float yDiff = yBackwards ? fromY - toY : toY - fromY;

                Animation resizeAnimation = new Animation() {

                    // Per-animation flag that keeps the listener from running twice.
                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // On the last frame the exact targets are written instead of interpolated
                        // ones. Example: width 10 to 13 at time 0.99 gives 12.97, truncated to 12,
                        // so without this branch the view could stop one pixel short.
                        if (interpolatedTime == 1.0f) {
                            view.getLayoutParams().height = toHeight;
                            view.getLayoutParams().width = toWidth;
                            view.setX(toX);
                            view.setY(toY);

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            float newWidth = widthBackwards ?
                                    fromWidth - (widthDiff * interpolatedTime) :
                                    fromWidth + (widthDiff * interpolatedTime);
                            float newHeight = heightBackwards ?
                                    fromHeight - (heightDiff * interpolatedTime) :
                                    fromHeight + (heightDiff * interpolatedTime);
                            float newX = xBackwards ? fromX - (xDiff * interpolatedTime) :
                                    fromX + (xDiff * interpolatedTime);
                            float newY = yBackwards ? fromY - (yDiff * interpolatedTime) :
                                    fromY + (yDiff * interpolatedTime);

                            // The int casts truncate toward zero, so intermediate sizes can be up
                            // to one pixel short of the exact interpolated value.
                            view.getLayoutParams().width = (int) newWidth;
                            view.getLayoutParams().height = (int) newHeight;
                            view.setX(newX);
                            view.setY(newY);
                        }

                        // Changing layout params does not relayout the view by itself;
                        // requestLayout makes each frame's size visible.
                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                resizeAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                resizeAnimation.setDuration(duration);
                view.startAnimation(resizeAnimation);
            }
        }
    }

    /**
     * This will animate the action bar and status bar colors at the same time. Works best for Lollipop or higher.
     */
    public static void actionColoring(final Activity activity, final View view, final int fromColor, final int fromStatusColor,
                                      final int toColor, final int toStatusColor, final int duration,
                                      final AnimationConfig.Timings timings) {
        // Window.setStatusBarColor needs API 21. Below that only the bar view is recolored, and
        // fromStatusColor, toStatusColor and activity are not used.
        if (Build.VERSION.SDK_INT >= 21) {
            lollipopActionColoring(activity, view, fromColor, fromStatusColor,
                    toColor, toStatusColor, duration, timings);
        } else {
            preLollipopActionColoring(view, fromColor, toColor, duration, timings);
        }
    }

    /**
     * This will animate the action bar and status bar colors at the same time. Works best for Lollipop or higher.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private static void lollipopActionColoring(final Activity activity, final View view,
                                               final int fromColor, final int fromStatusColor,
                                               final int toColor, final int toStatusColor,
                                               final int duration, final AnimationConfig.Timings timings) {
        // Does nothing if the view, timings or activity is null.
        if (view != null && timings != null && activity != null && Build.VERSION.SDK_INT >= 21) {

            // The application context must be an ExtendedApp, or the cast throws
            // ClassCastException. The setting is read once per call, so whether the status bar
            // follows is fixed for the whole animation.
            final boolean setStatusColor = ((ExtendedApp) activity.getApplicationContext()).
                    isSettingEnabled(105);
            // The window is captured once here and then used by every frame and by the immediate
            // path.
            final Window window = activity.getWindow();

            if (timings.hasDrawer || timings.hasOverlay) {
                // The start color is applied right away, so the view does not show its old color
                // before the first frame.
                view.setBackgroundColor(fromColor);

                Animation actionAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.setBackgroundColor(toColor);

                            if (setStatusColor) {
                                window.setStatusBarColor(toStatusColor);
                            }

                        } else {
                            // The bar and the status bar get the same interpolated time each
                            // frame, so both colors move in step.
                            view.setBackgroundColor(GeneralUtils.blendColors(
                                    toColor, fromColor, interpolatedTime));

                            if (setStatusColor) {
                                window.setStatusBarColor(GeneralUtils.blendColors(
                                        toStatusColor, fromStatusColor, interpolatedTime));
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        // Only colors change, so bounds are reported as unchanged.
                        return false;
                    }
                };
                actionAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                actionAnimation.setDuration(duration);
                view.startAnimation(actionAnimation);
            } else {
                // Immediate path: both colors jump to their targets, and the status bar changes
                // only when the setting is enabled.
                view.setBackgroundColor(toColor);

                if (setStatusColor) {
                    window.setStatusBarColor(toStatusColor);
                }
            }
        }
    }

    /**
     * Animates the action bar color only, for devices below Lollipop.
     */
    private static void preLollipopActionColoring(final View view, final int fromColor, final int toColor,
                                                  final int duration, final AnimationConfig.Timings timings) {
        // Same flow as the Lollipop version, but with no Window or status bar involved.
        if (view != null && timings != null) {

            if (timings.hasOverlay || timings.hasDrawer) {
                // The start color is set before the animation so the first frame begins from it.
                view.setBackgroundColor(fromColor);
                Animation actionAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.setBackgroundColor(toColor);
                        } else {
                            // GeneralUtils.blendColors receives both colors and the current
                            // interpolated time; the last frame writes toColor directly instead.
                            int result = GeneralUtils.blendColors(toColor, fromColor, interpolatedTime);
                            view.setBackgroundColor(result);
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };
                actionAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                actionAnimation.setDuration(duration);
                view.startAnimation(actionAnimation);
            } else {
                view.setBackgroundColor(toColor);
            }
        }
    }

    /**
     * Changes the tint of a progress bar.
     */
    @TargetApi(21)
    public static void progressBarColor(final ProgressBar progressBar, final int from,
                                        final int to, final int duration, final AnimationConfig.Timings timings) {
        // Indeterminate tint needs API 21; below that, or with a null bar or null timings, the
        // call does nothing.
        if (Build.VERSION.SDK_INT >= 21 && progressBar != null && timings != null) {
            // SRC_IN draws the tint color only where the indeterminate drawable already has
            // pixels, keeping its shape and alpha.
            progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);

            if (timings.hasOverlay || timings.hasDrawer) {
                // Only the indeterminate tint is animated; the determinate progress drawable is
                // left unchanged.
                Animation progressAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            // ColorStateList.valueOf builds a single-color list, so every state
                            // shows the same tint.
                            progressBar.setIndeterminateTintList(ColorStateList.valueOf(to));
                        } else {
                            progressBar.setIndeterminateTintList(
                                    ColorStateList.valueOf(
                                            GeneralUtils.blendColors(to, from, interpolatedTime)));
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };
                progressAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                progressAnimation.setDuration(duration);
                progressBar.startAnimation(progressAnimation);
            } else {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(to));
            }
        }
    }

    /**
     * Animates the view's color background from one color to another.
     */
    public static void backgroundColor(final View view, final int fromColor,
                                       final int toColor, final int duration,
                                       final AnimationConfig.Timings timings) {
        // Passes force false, so only the Timings flags decide whether the color change is
        // animated.
        backgroundColor(view, fromColor, toColor, duration, timings, false);
    }

    /**
     * Animates the view's color background from one color to another.
     */
    private static void backgroundColor(final View view, final int fromColor,
                                       final int toColor, final int duration,
                                       final AnimationConfig.Timings timings, final boolean force) {
        if (view != null && timings != null) {

            // Same immediate-path rule as in repos: no overlay and no drawer, or force without an
            // overlay.
            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                view.setBackgroundColor(toColor);
            } else {
                // Any Throwable from building or starting the animator is swallowed. The view then
                // keeps its current color and is not set to toColor.
                try {
                    // The property name makes ObjectAnimator call setBackgroundColor through
                    // reflection. ArgbEvaluator interpolates the alpha, red, green and blue
                    // channels separately, and the animator keeps its default interpolator.
                    final ObjectAnimator animator = ObjectAnimator.ofObject(view,
                            "backgroundColor", new ArgbEvaluator(), fromColor, toColor).setDuration(duration);
                    animator.start();
                } catch (Throwable t) {
                    // This is an ObjectAnimation; avoid a crash.
                }
            }
        }
    }

    /**
     * The argument is cast to TextView before the null check, so callers must pass a TextView or
     * null.
     */
    public static void textColor(final View view, final int fromColor,
                                       final int toColor, final int duration,
                                       final AnimationConfig.Timings timings) {
        textColor((TextView) view, fromColor, toColor, duration, timings, false);
    }

    /**
     * The length comes from timings.shortDuration, because this helper has no duration parameter.
     * The same drawable instance is tinted on every frame and set on the image view again.
     */
    public static void vectorTint(final AppCompatImageView imageView,
                                 final VectorDrawableCompat vectorDrawable,
                                 final int fromColor,
                                 final int toColor,
                                 final AnimationConfig.Timings timings) {
        if (imageView != null && vectorDrawable != null && timings != null) {

            if (timings.hasOverlay || timings.hasDrawer) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // mutate gives the drawable its own state, so tinting it does not change
                        // other drawables loaded from the same resource.
                        vectorDrawable.mutate();
                        vectorDrawable.setTint(
                                GeneralUtils.blendColorsWithAlpha(toColor, fromColor, valueAnimator.getAnimatedFraction()));
                        // Setting the drawable again makes the image view redraw with the new
                        // tint.
                        imageView.setImageDrawable(vectorDrawable);
                    }
                });
                valueAnimator.setDuration(timings.shortDuration);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        vectorDrawable.mutate();
                        vectorDrawable.setTint(toColor);
                        imageView.setImageDrawable(vectorDrawable);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
                valueAnimator.start();

            } else {
                // Immediate path: the drawable is tinted once and set on the image view without an
                // animator.
                vectorDrawable.setTint(toColor);
                imageView.setImageDrawable(vectorDrawable);
            }
        }
    }

    /**
     * Animates text color with a ValueAnimator and direct setTextColor calls, so no reflection or
     * property lookup is involved. It blends with GeneralUtils.blendColorsWithAlpha instead of an
     * ArgbEvaluator.
     */
    public static void textColorAlt(final TextView textView, final int fromColor,
                                 final int toColor, final int duration,
                                 final AnimationConfig.Timings timings) {
        if (textView != null && timings != null) {
            // Unlike the private textColor overload, this method has no force flag; only the
            // Timings flags choose the path.
            if (timings.hasOverlay || timings.hasDrawer) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        textView.setTextColor(
                                GeneralUtils.blendColorsWithAlpha(toColor, fromColor, valueAnimator.getAnimatedFraction()));
                    }
                });
                valueAnimator.setDuration(duration);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Also runs after a cancel, so the text always ends on toColor once the
                        // animator stops.
                        textView.setTextColor(toColor);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
                valueAnimator.start();

            } else {
                textView.setTextColor(toColor);
            }
        }
    }

    /**
     * Animates the view's text color.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private static void textColor(final TextView view, final int fromColor,
                                       final int toColor, final int duration,
                                       final AnimationConfig.Timings timings, final boolean force) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {

            // Immediate path under the same overlay, drawer and force rule as backgroundColor.
            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                view.setTextColor(toColor);
            } else {
                // A Throwable from reflection or start is swallowed, and the text keeps its
                // current color.
                try {
                    // The property name maps to TextView.setTextColor(int). ArgbEvaluator blends
                    // the channels separately.
                    final ObjectAnimator animator = ObjectAnimator.ofObject(view,
                            "textColor", new ArgbEvaluator(), fromColor, toColor).setDuration(duration);
                    animator.start();
                } catch (Throwable t) {
                    // This is an ObjectAnimation; avoid a crash.
                }

            }
        }
    }

    /**
     * Rotates the view by 180 degrees from its current rotation.
     */
    public static void flipRotate(final View view, final int duration, final AnimationConfig.Timings timings) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {
            // Any Throwable in this block is swallowed, and the view stays at whatever rotation it
            // had reached.
            try {
                // The view is made visible on both paths, including when no animation runs.
                view.setVisibility(View.VISIBLE);
                // The start angle is captured before the snap below, so a replacement animation
                // starts from the angle the interrupted one reached. Example: a flip interrupted
                // at 90 snaps to 180, then the new animation runs from 90 to 270.
                final float fromRotation = view.getRotation();

                if (timings.hasOverlay || timings.hasDrawer) {
                    Animation animation = view.getAnimation();

                    // An animation counts as running when it has started but not ended; only then
                    // is it cancelled and the angle snapped.
                    if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                        animation.cancel();

                        // Snaps to 0 when the current angle is 180 or more, and to 180 otherwise.
                        if (view.getRotation() >= 180) {
                            view.setRotation(0);
                        } else {
                            view.setRotation(180);
                        }
                    }

                    Animation rotationAnimation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            if (interpolatedTime == 1.0f) {
                                // Rotation is never normalized, so repeated flips keep growing: 0,
                                // 180, 360, 540, and so on.
                                view.setRotation((fromRotation + 180));
                            } else {
                                view.setRotation(fromRotation + (180 * interpolatedTime));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };
                    rotationAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                    rotationAnimation.setDuration(duration);
                    view.startAnimation(rotationAnimation);

                } else {
                    // Immediate path: adds 180 degrees to the current angle without any animation.
                    view.setRotation(fromRotation + 180);
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Rotates the given view by a set number of degrees. Best for rotating the view by 90 degrees, 180, 270 etc..
     */
    public static void rightAngleRotation(final View view, final float degreeIncrease, final int duration,
                                          final AnimationConfig.Timings timings) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {
            // Captured before any running animation is cancelled, so an interrupted turn restarts
            // from the angle it had reached.
            final float fromRotation = view.getRotation();
            view.setVisibility(View.VISIBLE);

            if (timings.hasDrawer || timings.hasOverlay) {
                // A Throwable while cancelling or starting is swallowed, leaving the view at its
                // current angle.
                try {
                    Animation animation = view.getAnimation();

                    if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                        animation.cancel();
                        float rotation = view.getRotation();

                        // Snaps to the next quarter turn: above 270 goes to 0, above 180 to 270,
                        // above 90 to 180, anything else to 90. Example: interrupted at 200 snaps
                        // to 270.
                        if (rotation > 270) {
                            view.setRotation(0);
                        } else if (rotation > 180) {
                            view.setRotation(270);
                        } else if (rotation > 90) {
                            view.setRotation(180);
                        } else {
                            view.setRotation(90);
                        }
                    }

                    Animation rotationAnimation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            if (interpolatedTime == 1.0f) {
                                // The last frame writes the exact start angle plus degreeIncrease.
                                // The result is not wrapped, so a later turn can start above 360.
                                view.setRotation((fromRotation + degreeIncrease));
                            } else {
                                view.setRotation(fromRotation + (degreeIncrease * interpolatedTime));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };
                    rotationAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                    rotationAnimation.setDuration(duration);
                    view.startAnimation(rotationAnimation);

                } catch (Throwable t) {
                }
            } else {
                // Immediate path: applies the full increase at once.
                view.setRotation(fromRotation + degreeIncrease);
            }
        }
    }

    /**
     * Animates a view's visibility on screen.
     */
    public static void alpha(final View view, final float fromAlpha, final float toAlpha,
                             final AnimationEventListener listener, final int duration,
                             final AnimationConfig.Timings timings) {
        // Passes hideIfInvisible true and force false, so a fade to exactly 0 ends with the view
        // GONE.
        alpha(view, fromAlpha, toAlpha, listener, duration, true, timings, false);
    }

    /**
     * Animates a view's visibility on screen.
     */
    public static void alpha(final View view, final float fromAlpha,
                             final float toAlpha, final AnimationEventListener listener,
                             final int duration, final boolean hideIfInvisible, final AnimationConfig.Timings timings,
                             final boolean force) {
        // Only the view is null-checked here; timings must be non-null because it is read right
        // below.
        if (view != null) {

            // The view is made visible first, even for a fade out. GONE is only set once the end
            // value is reached.
            view.setVisibility(View.VISIBLE);

            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                view.setAlpha(toAlpha);

                // Only an exact 0 target hides the view; a target such as 0.01 keeps it VISIBLE.
                if (toAlpha == 0 && hideIfInvisible) {
                    view.setVisibility(View.GONE);
                }

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                // A Throwable while setting up or starting the fade is swallowed, and the listener
                // is then not called.
                try {
                    // The start alpha is applied at once, so the view does not show its old alpha
                    // before the first frame.
                    view.setAlpha(fromAlpha);
                    final boolean isBackwards = toAlpha < fromAlpha;

                    Animation alphaAnimation = new Animation() {

                        private boolean called = false;

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            if (interpolatedTime == 1.0f) {
                                // The last frame writes the exact target, then hides the view if
                                // asked, then calls the listener once.
                                view.setAlpha(toAlpha);

                                if (toAlpha == 0 && hideIfInvisible) {
                                    view.setVisibility(View.GONE);
                                }

                                if (listener != null && !called) {
                                    called = true;
                                    listener.onAnimationFinished();
                                }
                            } else {
                                float newAlpha;

                                if (isBackwards) {
                                    newAlpha = fromAlpha - (interpolatedTime * fromAlpha);
                                } else {
                                    newAlpha = toAlpha * interpolatedTime;
                                }

                                view.setAlpha(newAlpha);
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };
                    alphaAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                    alphaAnimation.setDuration(duration);
                    view.startAnimation(alphaAnimation);
                } catch (Throwable t) {
                }
            }
        }
    }

    // Animates a view's height.
    public static void height(final View view, final int from, final int to,
                              final AnimationEventListener listener, final int duration,
                              final int fixedHeight, final AnimationConfig.Timings timings) {
        // Passes force false, so only the Timings flags decide whether the height is animated.
        height(view, from, to, listener, duration, fixedHeight, timings, false);
    }

    // Animates a view's height.
    private static void height(final View view, final int from, final int to,
                              final AnimationEventListener listener, final int duration,
                              final int fixedHeight, final AnimationConfig.Timings timings, final boolean force) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {

            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                // A negative fixedHeight is written as the final height instead of to. The
                // framework uses -1 for MATCH_PARENT and -2 for WRAP_CONTENT, so -2 ends at
                // WRAP_CONTENT whatever to is.
                view.getLayoutParams().height = fixedHeight < 0 ? fixedHeight : to;
                // Visibility follows to, not fixedHeight: a target of 0 hides the view even when
                // fixedHeight is negative.
                view.setVisibility(to == 0 ? View.GONE : View.VISIBLE);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                // A starting height below 1 is raised to 1, and the view is made visible so the
                // growth can be seen.
                view.getLayoutParams().height = from < 1 ? 1 : from;
                view.setVisibility(View.VISIBLE);

                final boolean isBackwards = to < from;
                // Positive distance; direction is kept separately in isBackwards.
                final float diff = isBackwards ? from - to : to - from;

                Animation heightAnimation = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.getLayoutParams().height = fixedHeight < 0 ? fixedHeight : to;

                            if (to == 0) {
                                view.setVisibility(View.GONE);
                            }

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            float newHeight;

                            if (isBackwards) {
                                // Example: from 200 to 50 gives diff 150, so at interpolated time
                                // 0.4 the height is 200 - 60 = 140.
                                newHeight = from - (interpolatedTime * diff);
                            } else {
                                newHeight = from + (interpolatedTime * diff);
                            }

                            // Rounded rather than truncated, unlike repos, so intermediate heights
                            // land on the nearest pixel.
                            view.getLayoutParams().height = Math.round(newHeight);
                        }

                        // Needed on every frame; changed layout params are not shown until the
                        // view is laid out again.
                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                heightAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                heightAnimation.setDuration(duration);
                view.startAnimation(heightAnimation);
            }
        }
    }

    /**
     * Resizes both dimensions with no listener and no force flag. Only the Timings flags choose
     * between animating and jumping to the end.
     */
    public static void widthheight(final View view, final int fromWidth, final int fromHeight,
                              final int toWidth, final int toHeight,
                              final int duration, final AnimationConfig.Timings timings) {
        if (view != null && timings != null) {
            // The view is made visible before either path runs. The immediate path may hide it
            // again right after.
            view.setVisibility(View.VISIBLE);

            if (timings.hasDrawer || timings.hasOverlay) {
                // Both start sizes are raised to at least 1 before the first frame.
                view.getLayoutParams().width = fromWidth < 1 ? 1 : fromWidth;
                view.getLayoutParams().height = fromHeight < 1 ? 1 : fromHeight;

                final boolean isWidthBackWards = toWidth < fromWidth;
                final boolean isHeightBackWards = toHeight < fromHeight;
                final float diffWidth = isWidthBackWards ? fromWidth - toWidth : toWidth - fromWidth;
                final float diffHeight = isHeightBackWards ? fromHeight - toHeight : toHeight - fromHeight;

                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.getLayoutParams().width = toWidth;
                            view.getLayoutParams().height = toHeight;

                            // The view is hidden when either target dimension is 0, so a view
                            // collapsed on one axis is hidden too.
                            if (toWidth == 0 || toHeight == 0) {
                                view.setVisibility(View.GONE);
                            }
                        } else {
                            int newHeight;

                            if (isHeightBackWards) {
                                newHeight = fromHeight - ((int) (fromHeight * interpolatedTime));
                            } else {
                                newHeight = fromHeight + ((int) (diffHeight * interpolatedTime));
                            }

                            int newWidth;

                            if (isWidthBackWards) {
                                newWidth = fromWidth - ((int) ((float) fromWidth * interpolatedTime));
                            } else {
                                newWidth = fromWidth + ((int) (diffWidth * interpolatedTime));
                            }

                            // The clamps keep each intermediate size from going past its target.
                            // Example: width 100 to 60 at time 0.5 computes 100 - 50 = 50, which
                            // is clamped to 60.
                            if (isWidthBackWards && newWidth < toWidth) {
                                newWidth = toWidth;
                            } else if (!isWidthBackWards && newWidth > toWidth) {
                                newWidth = toWidth;
                            }

                            if (isHeightBackWards && newHeight < toHeight) {
                                newHeight = toHeight;
                            } else if (!isHeightBackWards && newHeight > toHeight) {
                                newHeight = toHeight;
                            }

                            view.getLayoutParams().width = newWidth;
                            view.getLayoutParams().height = newHeight;
                        }

                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                animation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                animation.setDuration(duration);
                view.startAnimation(animation);
            } else {
                // Immediate path: writes both sizes and hides the view if either one is 0, without
                // calling requestLayout itself.
                view.getLayoutParams().width = toWidth;
                view.getLayoutParams().height = toHeight;

                if (toWidth == 0 || toHeight == 0) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Collapses a view by animating its height down to zero, then hides it.
     */
    public static void slideOut(final View view, final AnimationEventListener listener,
                                final int duration, final AnimationConfig.Timings timings) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {
            if (timings.hasDrawer || timings.hasOverlay) {
                // The layout param is set to 1, but getHeight still returns the height from the
                // last layout pass. The collapse therefore starts from the height currently on
                // screen.
                view.getLayoutParams().height = 1;
                view.setVisibility(View.VISIBLE);

                // Example: with from 300, interpolated time 0.5 gives 300 - 150 = 150.
                final int from = view.getHeight();

                Animation slide_out_animation = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            // On the last frame the height is 0 and the view is GONE, so it takes
                            // no space in its parent.
                            view.getLayoutParams().height = 0;
                            view.setVisibility(View.GONE);

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            view.getLayoutParams().height = from - ((int)(from * interpolatedTime));
                        }

                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                slide_out_animation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                slide_out_animation.setDuration(duration);
                view.startAnimation(slide_out_animation);
            } else {
                // Immediate path: collapses and hides at once, then calls the listener
                // synchronously.
                view.getLayoutParams().height = 0;
                view.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }
    }

    // Animates the x position of a view.
    public static void x(final View view, final float fromX, final float toX,
                                  final AnimationEventListener listener, final int duration,
                                  final AnimationConfig.Timings timings) {
        // Passes force false, so only the Timings flags decide whether the move is animated.
        x(view, fromX, toX, listener, duration, timings, false);
    }

    // Animates the x position of a view.
    private static void x(final View view, final float fromX, final float toX,
                                  final AnimationEventListener listener, final int duration,
                                  final AnimationConfig.Timings timings, final boolean force) {
        // The view is made visible on both paths before it is positioned.
        if (view != null && timings != null) {
            view.setVisibility(View.VISIBLE);

            if ((!timings.hasOverlay && !timings.hasDrawer) || (force && !timings.hasOverlay)) {
                view.setX(toX);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                // The start x is applied at once, so the first frame begins from fromX and not
                // from the current position.
                view.setX(fromX);

                final boolean isBackwards = toX < fromX;
                // Example: fromX 50 and toX 200 give diffX 150, so at interpolated time 0.2 newX =
                // 50 + 30 = 80.
                final float diffX = Math.abs(toX - fromX);

                Animation translate_x_animation = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.setX(toX);

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            float newX;

                            if (isBackwards) {
                                newX = fromX - (interpolatedTime * diffX);
                            } else {
                                newX = fromX + (interpolatedTime * diffX);
                            }

                            view.setX(newX);
                        }

                        // requestLayout is called on every frame, as in the resize helpers.
                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                translate_x_animation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                translate_x_animation.setDuration(duration);
                view.startAnimation(translate_x_animation);
            }
        }
    }

    /**
     * Animates a View's y axis by a set value.
     */
    public static void y(final View view, final float fromY, final float toY,
                                  final AnimationEventListener listener, final int duration,
                                  final AnimationConfig.Timings timings) {
        // Does nothing if the view or timings is null.
        if (view != null && timings != null) {
            // fromY is applied before the path is chosen, so the immediate path also passes
            // through fromY before landing on toY.
            view.setY(fromY);
            view.setVisibility(View.VISIBLE);

            // There is no force flag here; only the overlay and drawer flags choose the path.
            if ((!timings.hasOverlay && !timings.hasDrawer)) {
                view.setY(toY);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                final boolean isBackwards = toY < fromY;
                // Example: fromY 300 and toY 100 give isBackwards true and diffY 200, so at
                // interpolated time 0.25 newY = 300 - 50 = 250.
                final float diffY = Math.abs(toY - fromY);

                Animation translate_y_animation = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1.0f) {
                            view.setY(toY);

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            float newY;

                            if (isBackwards) {
                                newY = fromY - (interpolatedTime * diffY);
                            } else {
                                newY = fromY + (interpolatedTime * diffY);
                            }

                            view.setY(newY);
                        }

                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                translate_y_animation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                translate_y_animation.setDuration(duration);
                view.startAnimation(translate_y_animation);
            }
        }
    }

    /**
     * Changes a drawable within the given image view using a fade transition.
     */
    public static void drawableTransition(final Context context, final ImageView view, final int drawableResource,
                                          final AnimationEventListener listener, final int duration,
                                          final AnimationConfig.Timings timings) {
        // A null context or view, or a resource id of 0, makes the call do nothing. Exceptions
        // while loading the drawable, such as a missing resource, are swallowed.
        if (context != null && view != null && drawableResource != 0) {
            try {
                drawableTransition(view, context.getResources().getDrawable(drawableResource),
                        listener, duration, timings);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Changes a drawable within the given image view using a fade transition.
     */
    private static void drawableTransition(final ImageView view, final Drawable drawable,
                                          final AnimationEventListener listener, final int duration,
                                          final AnimationConfig.Timings timings) {
        // Only the view and drawable are null-checked; timings must be non-null because it is read
        // right below.
        if (view != null && drawable != null) {

            if ((!timings.hasOverlay && !timings.hasDrawer)) {
                view.setImageDrawable(drawable);

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            } else {
                // Both values use integer division before rounding, so an odd duration drops its
                // remainder. Example: 301 gives 150 for both the fade out and the fade in.
                final int fullTime = Math.round(duration / 2);
                final int halfTime = Math.round(duration / 2);

                Animation drawableTransitionAnimation = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // At the end of the fade out the view is set to alpha 0 and gets the new
                        // drawable. A separate alpha animation then fades it back in for halfTime.
                        if (interpolatedTime == 1.0f) {
                            view.setAlpha(0);
                            view.setImageDrawable(drawable);
                            // startAnimation inside alpha replaces this animation on the view. The
                            // listener below runs right after the fade in starts, not after it
                            // finishes.
                            Animations.alpha(view, 0, 1, null, halfTime, timings);

                            if (listener != null && !called) {
                                called = true;
                                listener.onAnimationFinished();
                            }
                        } else {
                            // The fade out goes from alpha 1 to 0 with the interpolated time,
                            // whatever alpha the view had before.
                            float alphaFac = 1 * interpolatedTime;
                            view.setAlpha(1 - alphaFac);
                        }

                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                drawableTransitionAnimation.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
                drawableTransitionAnimation.setDuration(fullTime);
                view.startAnimation(drawableTransitionAnimation);
            }
        }
    }
}
