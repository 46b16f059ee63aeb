package com.brivevio.caster.music.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.holders.MediaSpacerViewHolder;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.animation.GroupAnimation;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

/**
 *  Animations and view layouts used by the browser and the music player.
 */
public final class PlayerTransitions
{
    /**
     * Resize and layout the track view cell based on it's position size. This function
     * will animate the view from it's former on screen position to an expanded state that acts
     * as an overlay over all other items in the browsing view.
     * \n\n
     * @param context application context.
     * @param time recommended animation action times.
     * @param gridViews all and/or part of the view holders gridView instance.
     * @param gridItem the content item bound to the grid view.
     * @param gridSpacer the spacer item placed in the grid; required.
     * @param animate whether or not to animate the process.
     * @param headerGenHeight the height of the expanded cell.
     * @param listener transition completion listener.
     * */
    public static void expandCell(Context context,
                                  final AnimationConfig.Timings time,
                                  final AudioViewBuilder.GridViews gridViews,
                                  final AudioViewBuilder.ItemBinding gridItem,
                                  final MediaSpacerViewHolder gridSpacer,
                                  boolean animate, int headerGenHeight,
                                  final Animations.AnimationEventListener listener)
    {
        // check for expected parameters
        if(context == null || gridSpacer == null || gridViews == null || gridViews.card == null ||
                gridViews.thumb == null || gridViews.colorContainer == null || gridViews.overflowButton == null ||
                gridItem == null || gridItem.bounds == null)
        {
            // Any missing view or bounds returns without calling listener, so a caller waiting on
            // it gets no callback.
            return;
        }

        // These views are made visible before the screen-size check, so a null size leaves both
        // shown at their old layout.
        gridViews.card.setVisibility(View.VISIBLE);
        gridViews.colorContainer.setVisibility(View.VISIBLE);

        // expanded cell view measurements
        int[] dimens = ScreenUtils.getScreenSize(context);
        if(dimens == null) {
            return;
        }

        Resources resources = context.getResources();
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int margin = ScreenUtils.dpToPx(resources, 8);
        int padding = ScreenUtils.dpToPx(resources, 16);
        // Example: a 1080 px screen with 42 px of padding gives 1038. In landscape the navigation
        // bar width is taken off as well.
        int expandWidth = dimens[0] - padding;
        expandWidth -= landscape ? ScreenUtils.getNavigationBarWidth(context) : 0;
        // size of the square thumb in the expanded cell
        int screenWidth = Math.round(gridItem.bounds.width * .55f);
        int expandHeight = headerGenHeight;

        // original cell size and location
        int cellWidth = gridItem.bounds != null ? gridItem.bounds.width : gridViews.card.getWidth();
        int cellHeight = gridItem.bounds != null ? gridItem.bounds.height : gridViews.card.getHeight();
        float currentX = gridViews.card.getX();
        float currentY = gridViews.card.getY();

        if(animate)
        {
            // Without timings the group runs for 300, and time is still passed on as null.
            GroupAnimation group = new GroupAnimation(time != null ? time.mediumDuration : 300, new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    if(listener != null) {
                        listener.onAnimationFinished();
                    }
                }
            }, time);

            /* modify card to expand out over all other cells  */
            group.setCurrentView(gridViews.card);
            // Property calls apply to the view last given to setCurrentView, so each block must
            // start with its own setCurrentView.
            group.elevation(4, 8);
            group.width(cellWidth, expandWidth);
            group.height(cellHeight, expandHeight);
            group.x(currentX, margin);
            group.y(currentY, margin);
            // The thumb is resized by a separate animator joined to the group, keeping it square
            // on every frame.
            ValueAnimator viewMorph = ValueAnimator.ofInt(gridItem.bounds.width, screenWidth);
            viewMorph.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    gridViews.thumb.setSize(value, value);
                }
            });
            group.addCustomAnim(viewMorph);

            /* modify overflow button to fade out */
            group.setCurrentView(gridViews.overflowButton);
            group.alpha(1, 0);

            /* resize the color container and move it beside the thumb */
            group.setCurrentView(gridViews.colorContainer);
            RelativeLayout.LayoutParams layoutParam;
            if(gridViews.colorContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                layoutParam = (RelativeLayout.LayoutParams)gridViews.colorContainer.getLayoutParams();
                // Dropping the BELOW anchor stops the container sitting under the thumb, so x and
                // y can place it beside it. This is skipped if the params are not RelativeLayout
                // params.
                layoutParam.removeRule(RelativeLayout.BELOW);
                gridViews.colorContainer.setLayoutParams(layoutParam);
            }
            // Example: bounds height 500 with otherHeight 400 gives a 100 px title block, which
            // grows to the thumb height while rising from y 400 to 0.
            int originalTitleHeight = gridItem.bounds.height - gridItem.bounds.otherHeight;
            int thumbHeight = screenWidth;
            group.width(gridItem.bounds.width, expandWidth - screenWidth);
            group.height(originalTitleHeight, thumbHeight);
            group.x(gridViews.colorContainer.getX(), thumbHeight);
            group.y(gridItem.bounds.otherHeight, 0);

            group.play();
        }
        else // otherwise, apply the expanded layout directly
        {
            // The same end state as the animation, applied at once. listener fires synchronously
            // before returning.
            ViewUtils.setElevationCompat(gridViews.card, 8);
            gridViews.card.getLayoutParams().width = expandWidth;
            gridViews.card.getLayoutParams().height = expandHeight;
            gridViews.card.setX(margin);
            gridViews.card.setY(margin);
            // draw the initial thumb in a square size
            gridViews.thumb.getLayoutParams().width = screenWidth;
            gridViews.thumb.getLayoutParams().height = screenWidth;
            gridViews.thumb.setX(0);
            gridViews.thumb.setY(0);
            // fade out the overflow button
            gridViews.overflowButton.setAlpha(0);
            // resize the color container to fit beside the thumb
            gridViews.colorContainer.getLayoutParams().width = expandWidth - screenWidth;
            gridViews.colorContainer.getLayoutParams().height = screenWidth;
            gridViews.colorContainer.setX(screenWidth);
            gridViews.colorContainer.setY(0);

            if(listener != null) {
                listener.onAnimationFinished();
            }
        }
    }

    /**
     * Lay out the header view collapsed across the top of the browser view, without animation.
     * \n\n
     * @param context application context.
     * @param focusHeaderViews all and/or part of the SharedHeaderViewHolder childrens' instances.
     * @param gridItem the content item bound to the grid view.
     * @param gridSpacer the spacer item placed in the grid behind the header item; required.
     * */
    public static void layoutCollapsed(Context context,
                                       AudioViewBuilder.FocusHeaderViews focusHeaderViews,
                                       AudioViewBuilder.ItemBinding gridItem,
                                       MediaSpacerViewHolder gridSpacer)
    {
        // check for expected parameters
        if(context == null || gridSpacer == null || focusHeaderViews == null || focusHeaderViews.root == null ||
                focusHeaderViews.thumb == null || focusHeaderViews.colorContainer == null ||
                gridItem == null || gridItem.bounds == null)
        {
            // Returns silently on missing input; nothing is reported to the caller.
            return;
        }

        focusHeaderViews.root.setVisibility(View.VISIBLE);

        // expanded cell view measurements
        int[] dimens = ScreenUtils.getScreenSize(context);
        if (dimens == null)
            return;

        Resources resources = context.getResources();
        int margin = ScreenUtils.dpToPx(resources, 16);
        // Unlike expandCell, no navigation bar width is subtracted here, even in landscape.
        int maxWidth = dimens[0] - margin;
        // size of the square thumb in the header
        int focusHeaderSize = Math.round(gridItem.bounds.width * .55f);

        /* modify card to collapse out as the header */
        ViewUtils.setElevationCompat(focusHeaderViews.root, 0);

        // draw out the header across the screen width less the margin, placed at 0,0
        focusHeaderViews.root.getLayoutParams().width = maxWidth;
        // Header height equals the thumb edge, so the square thumb fills it from top to bottom.
        focusHeaderViews.root.getLayoutParams().height = focusHeaderSize;
        focusHeaderViews.root.setX(0);
        focusHeaderViews.root.setY(0);

        /* modify the thumb and color block to reflect the new size (thumb is sized square) */
        RelativeLayout.LayoutParams thumbParams =
                (RelativeLayout.LayoutParams)focusHeaderViews.thumb.getLayoutParams();
        // The cast above throws unless the thumb has RelativeLayout params.
        thumbParams.width = focusHeaderSize;
        thumbParams.height = focusHeaderSize;
        // Margins are cleared so the thumb sits flush at the header's top-left corner.
        thumbParams.bottomMargin = 0;
        thumbParams.topMargin = 0;
        thumbParams.rightMargin = 0;
        thumbParams.leftMargin = 0;
        // An anchor of 0 clears the BELOW rule, so the thumb is no longer pushed under another
        // view.
        thumbParams.addRule(RelativeLayout.BELOW, 0);
        // Reassigning the params makes the view lay out again with the changed rules and margins.
        focusHeaderViews.thumb.setLayoutParams(thumbParams);

        /* resize the color container to fit beside the thumb */
        focusHeaderViews.colorContainer.getLayoutParams().width = maxWidth - focusHeaderSize;
        focusHeaderViews.colorContainer.getLayoutParams().height = focusHeaderSize;
        focusHeaderViews.colorContainer.setX(focusHeaderSize);
        focusHeaderViews.colorContainer.setY(0);
    }
}
