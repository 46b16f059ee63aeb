package com.brivevio.caster.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;

/**
 * SwitchableImageView allows for switching between two cached {@link ImageView} "pointers".
 * The intention is to allow {@link Animations#alpha(View, float, float, Animations.AnimationEventListener, int, AnimationConfig.Timings)}
 * to properly crossfade between the old {@link android.graphics.drawable.Drawable}
 * and new one. Additionally, post animation where the old/previous image needs to be flushed
 * we are able to perform that cleanup for a simpler image refresh process.
 * <p/>
 * Additionally, this particular implementation of a SwitchableView extends
 * a relative layout creating effectively 3 views which are controlled during this process.
 * <p/>
 */
public class SwitchableImageView extends RelativeLayout {

    private static final byte UNASSIGNED = -1;
    private static final byte VIEW_1 = 0;
    private static final byte VIEW_2 = 1;
    private static final byte TRANSITION_FADE = 0;
    private static final byte TRANSITION_SLIDE = 1;

    private final AppCompatImageView mainView;
    private final AppCompatImageView secondView;
    private final AnimationConfig.Timings ANIM;
    /**
     * Stays UNASSIGNED until the first swap. After that only VIEW_1 or VIEW_2 marks which child is
     * shown.
     */
    private byte currentView = UNASSIGNED;
    private byte transitionType = TRANSITION_FADE;

    /**
     * core class constructor
     *
     * @param context  - the parent activity
     * @param attrs    - attributes
     * @param defStyle - the style
     */
    public SwitchableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mainView = new AppCompatImageView(context, attrs);
        secondView = new AppCompatImageView(context, attrs);

        // Both children are built from this view's attrs, so without clearing they would carry the
        // same android:id as this layout.
        mainView.setId(android.view.View.NO_ID);
        secondView.setId(android.view.View.NO_ID);

        this.ANIM = AnimationConfig.getInstance().getTimings();

        // secondView is added after mainView, so it draws on top of it. It starts GONE.
        this.addView(mainView);
        secondView.setVisibility(View.GONE);
        this.addView(secondView);
    }

    /**
     * View constructor inflater
     *
     * @param context the inflating activity
     */
    public SwitchableImageView(final Context context) {
        this(context, null, 0);
    }

    /**
     * View constructor inflater override
     *
     * @param context the inflating activity
     * @param attrs   the attributes for this view
     */
    public SwitchableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the {@link android.view.View.OnClickListener} for the
     * children of this view
     *
     * @param listener the pointer to click events
     */
    @Override
    public void setOnClickListener(final android.view.View.OnClickListener listener) {
        // A null listener is ignored, so existing listeners cannot be cleared this way. This
        // layout itself never gets the listener.
        if (mainView != null && secondView != null && listener != null) {
            mainView.setOnClickListener(listener);
            secondView.setOnClickListener(listener);
        }
    }

    /**
     * Sets the image resource for the view which
     * is currently active
     *
     * @param resourceId the resource image identifier
     */
    public void setImageResource(final int resourceId) {
        // UNASSIGNED reads as VIEW_1, so before any swap this targets mainView. currentView is not
        // changed.
        final ImageView view = (this.currentView == SwitchableImageView.UNASSIGNED || this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
        if (view != null) {
            view.setImageResource(resourceId);
        }
    }

    /**
     * flush  of the {@link ImageView}'s {@link Bitmap} and/or
     * drawable resources via the {@link ImageView#setImageBitmap(Bitmap)}
     * method
     */
    public void flush() {
        if (mainView != null) {
            // Clears both children but leaves currentView, so the next swap still treats the same
            // child as the visible one.
            mainView.setImageBitmap(null);
        }
        if (secondView != null) {
            secondView.setImageBitmap(null);
        }
    }

    /**
     * Sets the transition type to {@link SwitchableImageView#TRANSITION_SLIDE}
     * for the next loading animation
     */
    public void setTransitionType() {
        // transitionType is assigned only here, so once set to slide it stays slide for every
        // later animated swap.
        this.transitionType = SwitchableImageView.TRANSITION_SLIDE;
    }

    /**
     * Updates the layout params width and height
     * of both child views
     *
     * @param width  the pixels of the width
     * @param height the pixels of the height
     */
    public void setSize(final int width, final int height) {
        if (mainView != null) {
            // Children added through addView always have layout params here. The fields change in
            // place with no requestLayout call.
            mainView.getLayoutParams().width = width;
            mainView.getLayoutParams().height = height;
        }
        if (secondView != null) {
            secondView.getLayoutParams().width = width;
            secondView.getLayoutParams().height = height;
        }
    }

    /**
     * Sets the scale for the {@link ImageView}
     *
     * @param type the {@link android.widget.ImageView.ScaleType} value
     */
    public void setScaleType(final ImageView.ScaleType type) {
        if (mainView != null) {
            mainView.setScaleType(type);
        }
        if (secondView != null) {
            secondView.setScaleType(type);
        }
    }

    /**
     * Retrieves the currently active view from the
     * cycle
     *
     * @return the {@link ImageView} that is active
     */
    public ImageView getCurrentView() {
        return (this.currentView == SwitchableImageView.UNASSIGNED || this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
    }

    /**
     * Overriding the padding to ensure that both of the
     * children items will inherit the processing
     * <p/>
     * Future animations can be performed so the view
     * on deck will be at the proper offsets.
     *
     * @param left   the left padding
     * @param top    the top padding
     * @param right  the right padding
     * @param bottom the bottom padding
     */
    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        // Final fields are still null while the RelativeLayout constructor runs, and the null
        // checks cover overrides invoked then. Padding goes only to the children, not to this
        // layout.
        if (mainView != null) {
            mainView.setPadding(left, top, right, bottom);
        }
        if (secondView != null) {
            secondView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * passes off the background color to the
     * children elements of this view
     *
     * @param color the resolved color code
     */
    @Override
    public void setBackgroundColor(int color) {
        // The color goes to the children only, and this layout's own background is left as it is.
        if (mainView != null) {
            mainView.setBackgroundColor(color);
        }
        if (secondView != null) {
            secondView.setBackgroundColor(color);
        }
    }

    /**
     * Sets the X position of the children views.
     * Particularly useful in prepping views in a batch
     * before applying transformations
     *
     * @param x the new X values
     */
    public void setChildrenX(final float x) {
        if (mainView != null) {
            mainView.setX(x);
        }
        if (secondView != null) {
            secondView.setX(x);
        }
    }

    /**
     * Sets the Y position of the children views.
     * Particularly useful in prepping views in a batch
     * before applying transformations
     *
     * @param y - the new Y values
     */
    public void setChildrenY(final float y) {
        if (mainView != null) {
            mainView.setY(y);
        }
        if (secondView != null) {
            secondView.setY(y);
        }
    }

    /**
     * Sets the color filter for the view/s
     *
     * @param color the resolved color
     */
    public void setColorFilter(final int color) {
        if (mainView != null) {
            mainView.setColorFilter(color);
        }
        if (secondView != null) {
            secondView.setColorFilter(color);
        }
    }

    /**
     * Sets the minimum height for the
     * children of this view
     *
     * @param height the minimum height in px
     */
    @Override
    public void setMinimumHeight(final int height) {
        if (mainView != null) {
            mainView.setMinimumHeight(height);
        }
        if (secondView != null) {
            secondView.setMinimumHeight(height);
        }
    }

    /**
     * Sets the view's {@link LayoutParams} to the
     * intended width/height to this and the children
     *
     * @param width  the layout params
     * @param height the layout params height
     */
    public void groupSetLayoutParams(final int width, final int height) {
        // getLayoutParams is null until this view has params from a parent or setLayoutParams, so
        // calling this earlier throws.
        super.getLayoutParams().width = width;
        super.getLayoutParams().height = height;
        if (mainView != null) {
            mainView.getLayoutParams().width = width;
            mainView.getLayoutParams().height = height;
        }
        if (secondView != null) {
            secondView.getLayoutParams().width = width;
            secondView.getLayoutParams().height = height;
        }
    }

    /**
     * Loads the image via the {@link ImageLoader} system
     * into the next view and transitions it into view
     *
     * @param loader            the loader for {@link Bitmap}
     * @param contentForEachImg the image source to load
     * @param recyclerIndex     the value handed on to the loader
     * @param finishedListener  notified once the image is in place
     * @param animate           if we are doing a transition
     */
    public void swapImage(final ImageLoader loader, final int recyclerIndex, final String contentForEachImg, final Animations.AnimationEventListener finishedListener, final boolean animate) {
        // The first call always loads into mainView with no transition, whatever animate says.
        // currentView is set before the load returns, so a second call made during that load takes
        // the animated branch.
        if (this.currentView == SwitchableImageView.UNASSIGNED) {
            this.currentView = SwitchableImageView.VIEW_1;
            loader.loadFull(contentForEachImg, mainView, recyclerIndex, new ImageLoader.LoadListener() {

                @Override
                public void onImageLoaded(final ImageView view, final Bitmap loadedBitmap) {
                    if (finishedListener != null) {
                        finishedListener.onAnimationFinished();
                    }
                }
            }, false);
        } else {
            if (animate) {
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                final ImageView toView = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
                loader.loadFull(contentForEachImg, toView, recyclerIndex, new ImageLoader.LoadListener() {

                    @Override
                    public void onImageLoaded(final ImageView img, final Bitmap loadedBitmap) {
                        if (view != null && toView != null) {
                            doTransition(view, toView, finishedListener, ANIM.shortDuration, transitionType, ANIM);
                            // currentView flips only when the load completes, so two swaps issued
                            // before the first load finishes both load into the same hidden view.
                            currentView = (currentView == SwitchableImageView.VIEW_1) ? SwitchableImageView.VIEW_2 : SwitchableImageView.VIEW_1;
                        }
                    }
                }, false);
            } else {
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                // Loads over the visible image in place. There is no transition or flip, and
                // finishedListener is never notified on this path.
                loader.loadFull(contentForEachImg, view, recyclerIndex, null, false);
            }
        }
    }

    /**
     * Swaps in the bitmap, transitioning to the other view
     * when animated
     *
     * @param bmp      the bitmap to show
     * @param animate  if the image should be animated in
     * @param duration the transition duration
     */
    public void swapImage(final Bitmap bmp, final boolean animate, final int duration) {
        // The first image goes straight into mainView, and animate and duration are ignored.
        if (this.currentView == SwitchableImageView.UNASSIGNED) {
            mainView.setImageBitmap(bmp);
            this.currentView = SwitchableImageView.VIEW_1;
        } else {
            if (animate) {
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                final ImageView view1 = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
                final Animations.AnimationEventListener resetListener = new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {
                        // Runs after the transition, leaving the outgoing view holding
                        // R.drawable.trans instead of the old image.
                        view.setImageBitmap(null);
                        view.setImageResource(R.drawable.trans);
                    }
                };

                if (view != null && view1 != null) {
                    view1.setImageBitmap(bmp);
                    doTransition(view, view1, resetListener, duration, this.transitionType, ANIM);
                    // Unlike the loader overload, the flip happens at once, since the incoming
                    // view already holds the bitmap.
                    this.currentView = (this.currentView == SwitchableImageView.VIEW_1) ? SwitchableImageView.VIEW_2 : SwitchableImageView.VIEW_1;
                }
            } else {
                // Without animation the visible view is updated in place and the hidden one is
                // emptied. currentView keeps its value.
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                final ImageView view1 = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
                view1.setImageResource(R.drawable.trans);
                view1.setImageBitmap(null);
                view.setImageBitmap(bmp);
            }
        }
    }

    /**
     * vector image loader which is an experiment at swapping out
     * vector drawable implementations.
     * <p/>
     * For specifics see {@link #swapImage(Bitmap, boolean, int)}
     *
     * @param resId - the vector resource to load
     */
    public void swapVectorImage(final int resId) {
        // A resource that cannot be created returns null and leaves both views and currentView
        // untouched.
        final VectorDrawableCompat vec = VectorDrawableCompat.create(getResources(), resId, null);
        if(vec == null) {
            return;
        }
        if (this.currentView == SwitchableImageView.UNASSIGNED) {
            mainView.setImageDrawable(vec);
            this.currentView = SwitchableImageView.VIEW_1;
        } else {
            // Never animates. The visible view gets the drawable, the hidden one is emptied, and
            // currentView does not change.
            final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
            final ImageView view1 = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
            view1.setImageResource(R.drawable.trans);
            view1.setImageBitmap(null);
            view.setImageDrawable(vec);
        }
    }

    /**
     * Swaps in the image resource, transitioning to the other view
     * when animated
     *
     * @param resource  the to be image id
     * @param animate   if the image should be animated in
     */
    public void swapImage(final int resource, final boolean animate) {
        if (this.currentView == SwitchableImageView.UNASSIGNED) {
            mainView.setImageResource(resource);
            this.currentView = SwitchableImageView.VIEW_1;
        } else {
            if (animate) {
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                final ImageView view1 = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
                final Animations.AnimationEventListener resetListener = new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {
                        view.setImageBitmap(null);
                        view.setImageResource(R.drawable.trans);
                    }
                };

                if (view != null && view1 != null) {
                    view1.setImageResource(resource);
                    // Uses a fixed 300 ms rather than ANIM's durations.
                    doTransition(view, view1, resetListener, 300, this.transitionType, ANIM);
                    this.currentView = (this.currentView == SwitchableImageView.VIEW_1) ? SwitchableImageView.VIEW_2 : SwitchableImageView.VIEW_1;
                }
            } else {
                final ImageView view = (this.currentView == SwitchableImageView.VIEW_1) ? mainView : secondView;
                final ImageView view1 = (this.currentView == SwitchableImageView.VIEW_1) ? secondView : mainView;
                view1.setImageResource(R.drawable.trans);
                view1.setImageBitmap(null);
                view.setImageResource(resource);
            }
        }
    }

    /**
     * This actually performs the view transition or translation depending on the
     * {@link SwitchableImageView#transitionType}
     *
     * @param viewToFade the current view in the {@link SwitchableImageView}
     * @param viewForFadeIn the view being brought in
     * @param finishedListener the listener so we can determine exactly when things finish
     * @param duration the duration of the transition
     */
    private static void doTransition(final View viewToFade, final View viewForFadeIn, final Animations.AnimationEventListener finishedListener, final int duration, final byte transition, final AnimationConfig.Timings anim) {
        if (viewToFade == null || viewForFadeIn == null) return;
        if (transition == SwitchableImageView.TRANSITION_FADE) {
            // The incoming view starts fully transparent so it does not show at full opacity
            // before its fade begins.
            viewForFadeIn.setAlpha(0f);
            Animations.alpha(viewToFade, 1f, 0f, null, duration, anim);
            Animations.alpha(viewForFadeIn, 0f, 1f, finishedListener, duration, anim);
        } else {
            // Width is read at call time, so on a view not yet laid out it is 0 and nothing
            // slides. With a width of 720 the old view moves from 0 to -720 and the new one from
            // 720 to 0.
            final int width = viewToFade.getWidth();
            // finishedListener is handed to both slide animations. In the fade path only the
            // incoming fade gets it.
            Animations.x(viewToFade, 0f, -width, finishedListener, duration, anim);
            Animations.x(viewForFadeIn, width, 0f, finishedListener, duration, anim);
        }
    }
}
