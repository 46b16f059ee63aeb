/*
 * Swaps a heading's text with a vertical slide, using two stacked HeadText views. swapText moves
 * the old text into the second view and puts the new text in the main view; it then slides the
 * second view up by one height and slides the main view up from one height below into place. The
 * second view is hidden when the main view's animation finishes. setText changes the text without
 * animating.
 */
package com.brivevio.caster.ui.slideinviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.HeadText;

public class SlideInTextView extends RelativeLayout {

    private final HeadText mainTextView, secondTextView;

    private final AnimationConfig.Timings ANIM;

    public SlideInTextView(Context context) {
        this(context, null, 0);
    }

    public SlideInTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideInTextView(final Context context,
                               final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);

        // Both children are built from this layout's attrs; their ids are cleared below so they do
        // not carry an android:id taken from those attrs.
        this.mainTextView = new HeadText(context, attrs);
        this.secondTextView = new HeadText(context, attrs);
        this.mainTextView.setId(View.NO_ID);
        this.secondTextView.setId(View.NO_ID);
        this.ANIM = AnimationConfig.getInstance().getTimings();
        this.addView(mainTextView);
        this.secondTextView.setVisibility(GONE);
        this.addView(secondTextView);
    }

    public void setAllCaps(final boolean allcaps) {
        if (mainTextView!=null&&secondTextView!=null) {
            mainTextView.setAllCaps(allcaps);
            secondTextView.setAllCaps(allcaps);
        }
    }

    public void setText(final String text) {
        // Null or empty text is ignored, and the change is made instantly without animating.
        if (text!=null&&text.length() > 0&&mainTextView!=null) {
            mainTextView.setText(text);
        }
    }

    public void setTextColor(final int color) {
        if (mainTextView!=null)
            mainTextView.setTextColor(color);
        if (secondTextView!=null) {
            secondTextView.setTextColor(color);
        }
    }

    /**
     * @param resourceId a string resource to assign as the main text (will set to second string
     *                   and then animate out)
     */
    public void swapText(final int resourceId) {
        // Resolves the resource to a string and uses the same animated path.
        swapText(getContext().getString(resourceId));
    }

    /**
     *
     * @param text the text to assign as the main text (the old text is moved to the second
     *             view and then animated out)
     */
    public void swapText(final String text) {

        String currentText = mainTextView.getText().toString();

        // Text equal to what is shown does nothing, so repeated calls with the same value do not
        // restart the slide.
        if (text!=null&&!text.equals(currentText)) {

            // If the view has not been laid out yet, the height is 0 and both slides cover no
            // distance.
            final int height = mainTextView.getHeight();

            // move to bottom
            mainTextView.setY(height);
            // move old text to second
            secondTextView.setText(mainTextView.getText());
            // set new text
            mainTextView.setText(text);

            // Attached to the main view's slide, so the second view is hidden once the new text is
            // in place.
            Animations.AnimationEventListener hideListener = new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    try {
                        secondTextView.setVisibility(GONE);
                    } catch (Exception e) { }
                }
            };

            // For example, with a height of 40 px, the old text moves from y 0 to -40 while the
            // new text moves from 40 to 0 over the same duration.
            float start = 0f, end = -height;
            Animations.y(secondTextView, start, end, null, ANIM.shortDuration, ANIM);

            start = height;
            end = 0;
            Animations.y(mainTextView, start, end, hideListener, ANIM.shortDuration, ANIM);
        }
    }
}
