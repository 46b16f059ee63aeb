package com.brivevio.caster.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils;

/**
 * Custom simple view which displays a media title and
 * slides in and out of view.
 *
 */
public class ContinuePlaybackView extends RelativeLayout {

    /// --------------------------------------------------------------------------------------------
    /// Variables
    /// --------------------------------------------------------------------------------------------

    private final AnimationConfig.Timings ANIM;
    private final RobotoText mediaTitle;
    private boolean isVisible;

    /// --------------------------------------------------------------------------------------------
    /// Constructor
    /// --------------------------------------------------------------------------------------------

    public ContinuePlaybackView(Context context){
        this(context, null);
    }

    public ContinuePlaybackView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ContinuePlaybackView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);

        // load attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ContinuePlaybackView);
        // Index 0 of the ContinuePlaybackView styleable, false when absent.
        boolean isTransparent = typedArray.getBoolean(0, false);
        typedArray.recycle();

        // Inflated without attaching, then added once the optional padding is applied.
        RelativeLayout layout =
                (RelativeLayout)inflater.inflate(R.layout.view_continue_playback, this, false);

        // add padding if the attribute is set
        if (isTransparent){
            // Transparent mode pads the content by 64dp left and right and 16dp top and bottom.
            int pxPadding1 = ScreenUtils.dpToPx(context, 64);
            int pxPadding2 = ScreenUtils.dpToPx(context, 16);
            layout.setPadding(pxPadding1, pxPadding2, pxPadding1, pxPadding2);
        }

        addView(layout);

        // get animation timings
        ANIM = AnimationConfig.getInstance().getTimings();

        // In the layout editor the title stays null, so setMediaTitle is for runtime use only.
        if (!isInEditMode()){
            mediaTitle = (RobotoText)layout.findViewById(R.id.continue_playback_media_title);
        } else {
            mediaTitle = null;
        }
    }

    /// --------------------------------------------------------------------------------------------
    /// Methods
    /// --------------------------------------------------------------------------------------------

    /**
     * Assign the media title, if the given text is not null.
     *
     * @param data - text to set.
     */
    public void setMediaTitle(String data){
        if (data != null){
            mediaTitle.setText(data);
        }
    }

    /**
     * Check if the view is fully visible.
     *
     * @return true if visible.
     */
    public boolean isVisible(){
        // Turns false as soon as hide() starts, even while the slide-out keeps the view VISIBLE.
        return (isVisible && getVisibility() == VISIBLE);
    }

    /**
     * Public method used to show the view.
     */
    public void show(){
        setVisibility(VISIBLE);

        // slide the view in if animations are enabled
        if (ANIM.isEnabled()){
            // hide() leaves translationY at the view height, so show has to slide it back to 0.
            animate().translationY(0).setDuration(ANIM.shortDuration).
                    setInterpolator(new AccelerateInterpolator()).start();
        }

        isVisible = true;
    }

    /**
     * Public method used to hide the view.
     */
    public void hide(){

        // either slide the view out and hide it afterwards,
        // or hide it at once when animations are disabled
        if (ANIM.isEnabled()){
            // The view is kept visible during the slide-out so the motion can be seen; it becomes
            // GONE only when the animation ends.
            setVisibility(VISIBLE);
            // Slides down by exactly its own height. A ViewPropertyAnimator starts on its own
            // without start().
            animate().translationY(getHeight()).setDuration(ANIM.shortDuration).
                    setInterpolator(new DecelerateInterpolator()).
                    withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(GONE);
                        }
                    });
        } else {
            setVisibility(GONE);
        }

        // Cleared immediately, not when the slide-out finishes.
        isVisible = false;
    }
}
