package com.brivevio.caster.ui.slideinviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.ui.animation.Animations;

/**
 * SlideInImageView is an extended view that animates the switching of images between two
 * stacked ImageViews. Use swapImage to change the image with the animation.
 */
public class SlideInImageView extends RelativeLayout {

    /**
     * Marks which stacked view currently shows the image; UNASSIGNED until the first image is set.
     */
    private static final byte VIEW_1 = 0;
    private static final byte VIEW_2 = 1;
    private static final byte UNASSIGNED = -1;

    private final AnimationConfig.Timings ANIM;

    private final Context context;
    private final ImageView mainView;
    private final ImageView secondView;
    /**
     * Starts unassigned so the first swap shows its image without animating.
     */
    private byte currentView = -1;

    public SlideInImageView(Context context) {
        this(context, null);
    }

    public SlideInImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideInImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mainView = new ImageView(context, attrs);
        secondView = new ImageView(context, attrs);
        // -1 equals View.NO_ID, so neither child carries an id.
        mainView.setId(UNASSIGNED);
        secondView.setId(UNASSIGNED);
        this.ANIM = AnimationConfig.getInstance().getTimings();
        this.addView(mainView);
        // At first only the main view is shown; the second stays gone until swapped in.
        secondView.setVisibility(GONE);
        this.addView(secondView);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (mainView != null && secondView != null) {
            mainView.setOnClickListener(listener);
            secondView.setOnClickListener(listener);
        }
    }

    /**
     * will change the image to use in the image view
     *
     * @param drawable reference resource for the current image
     * @param listener end event for the animation process
     */
    public void swapImage(int drawable, Animations.AnimationEventListener listener) {

        // A resource id of 0 is ignored. If the lookup throws, nothing changes and the listener is
        // not called.
        if (drawable != 0) {

            Drawable mapped;

            try {
                mapped = this.context.getResources().getDrawable(drawable);
                this.swapImage(mapped, listener);
            } catch (Exception e) {
                // hide error
            }
        }
    }

    /**
     * will change the image to use in the image view
     *
     * @param drawable image for animation
     * @param listener end event for the animation
     */
    private void swapImage(Drawable drawable, Animations.AnimationEventListener listener) {
        // First image: set directly and report finished at once, with no animation.
        if (this.currentView == UNASSIGNED) {
            mainView.setImageDrawable(drawable);
            mainView.setVisibility(VISIBLE);
            this.currentView = VIEW_1;
            if (listener != null) {
                listener.onAnimationFinished();
            }
        } else {
            // The outgoing view slides up and is then hidden, while the incoming one rises from
            // below to 0. The distance is the view's width: at 400 px, outgoing goes to -400 and
            // incoming from 400 to 0.
            final ImageView fromView = this.currentView == VIEW_1 ? mainView : secondView;
            final ImageView toView = this.currentView == VIEW_1 ? secondView : mainView;
            toView.setImageDrawable(drawable);
            int height = getWidth();
            Animations.y(fromView, fromView.getY(), -height,
                    new Animations.AnimationEventListener() {
                        @Override
                        public void onAnimationFinished() {
                            fromView.setVisibility(GONE);
                        }
                    }, ANIM.shortDuration, ANIM);
            // Only the incoming animation reports to the caller's listener.
            Animations.y(toView, height, 0, listener, ANIM.shortDuration, ANIM);
            // Flipped before the animations end, so a swap started mid-animation uses the incoming
            // view as its source.
            this.currentView = this.currentView == VIEW_1 ? VIEW_2 : VIEW_1;
        }
    }
}
