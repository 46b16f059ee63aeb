package com.brivevio.caster.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.ActionButton;

/**
 * a ViewHolder that contains a set of buttons that are used to apply an action
 * to some sort of media record.
 */

public abstract class MediaActionViewHolder extends BaseViewHolder {

    //the overflow button, allows more options for the media
    private final ActionButton overflow;
    //add the media to a playlist for later playback
    private final ActionButton addToPlaylist;
    //add the media to the queue
    private final ActionButton addToQueue;
    //favourite the media associated to this item
    private final ActionButton favourite;
    //the overflow toolbar
    private final RelativeLayout overflowContainer;
    //the details shown when the overflow isn't being shown
    private final RelativeLayout subDetails;
    //if we should make any assignments at all.
    private boolean useOverflow = true;
    //whether or not the media is a favourite
    private boolean isFavourite;
    //animation flags
    private boolean overflowAnimationIsRunning = false, isOverflowing = false;
    //if the color scheme is for a dark colored background. this determines
    //how the icon foreground colors are applied.
    private boolean isDarkScheme;
    //whether to hide the sub-details
    private final boolean hideSubDetails;
    //animation config, we need this one
    protected final AnimationConfig.Timings ANIM;

    /**
     * Action codes used below: 5 toggles the overflow, 4 is the playlist button, 2 is the queue
     * button, and 0/1 mark the favourite button, with 1 meaning the item is currently a favourite.
     */
    protected MediaActionViewHolder(final View itemView, final AnimationConfig.Timings animConfig,
                                    final boolean isDarkScheme,
                                    final boolean hideSubDetails) {
        //initialize the super
        super(itemView);
        //the animations
        this.ANIM = animConfig;
        //the color scheme
        this.isDarkScheme = isDarkScheme;
        //whether or not to hide the sub-details
        this.hideSubDetails = hideSubDetails;
        //grab the overflow button/container only if it's being used
        if (useOverflow) {
            // useOverflow still holds its initializer value true here, because setUseOverflow can
            // only run after construction. Setting it false later does not clear this reference.
            overflow = (ActionButton) itemView.findViewById(R.id.media_overflow_button);
        //just make a null reference for it, prevents us messing up any assignment
        //we might do later.
        } else {
            overflow = null;
        }
        //grab the buttons
        addToPlaylist = (ActionButton) itemView.findViewById(R.id.media_add_to_playlist);
        addToQueue = (ActionButton) itemView.findViewById(R.id.media_add_to_queue);
        favourite = (ActionButton) itemView.findViewById(R.id.media_favourite);
        //the sub-details of the media
        subDetails = (RelativeLayout) itemView.findViewById(R.id.media_sub_details_container);
        //grab the overflow container for later use
        overflowContainer = (RelativeLayout) itemView.findViewById(R.id.media_overflow_container);
    }

    /**
     * setting this to true indicates that you are using the overflow action
     * view as well as the standard features.
     * @param useOverflow ture to use the overflow action view. the decision
     *                    to use the overflow action view is made by the subclass
     *                    as it is an optional feature.
     */
    protected void setUseOverflow(final boolean useOverflow) {
        // Read by onHaveEventListener, actionClickAssignments and the overflow methods, so set it
        // before those run. While it is true, those paths use overflow without a null check.
        this.useOverflow = useOverflow;
    }

    @Override
    public void destroy() {

    }

    /**
     * indicates that the item clicked by the user must have a listener to handle
     * such a user click.
     * @param eventListener the listener to identify such a click
     */
    protected void onHaveEventListener(final BaseViewHolder.SingleViewHolderEventListener eventListener) {
        //set the onclick listeners for each button
        final View.OnClickListener clickListener = new View.OnClickListener() {
            // Clicks are dropped unless a subclass has set currentState to STATE_BOUND and a
            // listener was passed.
            @Override
            public void onClick(final View view) {
                //can't do anything unless we have the listener
                if(currentState == STATE_BOUND && eventListener != null &&
                        view instanceof ActionButton) {
                    //pull the action and position from the view
                    final ActionButton button = (ActionButton) view;
                    final byte action = button.getAction();
                    // In the overflow branch, setOverflowState flips isOverflowing before the
                    // listener is called, so the listener receives the new state.
                    final int position = button.getIndex();
                    //user wants to see more options (toggle overflow action)
                    if(action == 5) {
                        //rotate the overflow icon and toggle the overflow
                        MediaActionViewHolder.this.setOverflowState(!isOverflowing, true);
                        //tell the handler that the overflow state has changed
                        //for this position
                        eventListener.onOverflowStateChange(isOverflowing, position);
                    //an action has been selected by the user
                    } else {
                        //have the listener dispatch the click event
                        eventListener.onActionClick(action, position);
                        //if the favourite button was clicked, then we need
                        //to change the icon and action of the view
                        if(action == 0 ||
                                action == 1) {
                            //set the fav flag and set the new action
                            setIsFavourite(!isFavourite);
                            // The listener got the code from before the click. Flipping 0 and 1
                            // here keeps the button's code in step with the new favourite state,
                            // using the same mapping as actionClickAssignments. Every non-overflow
                            // action then closes the overflow.
                            button.setAction((action == 0) ?
                                    (byte) 1 :
                                    (byte) 0);
                        }
                        //go back to the regular overflow icon and hide the views
                        setOverflowState(false, true);
                    }
                }
            }
        };
        //assign the click listener to each button. we only assign click listeners if we
        //are going to make use of them so we don't interfere with any of the other
        //assignments for the base class.
        if (useOverflow) {
            // The listener captures eventListener, so calling this again replaces the listener on
            // every button.
            overflow.setOnClickListener(clickListener);
        }
        // These three buttons are used without null checks, so every layout for this class must
        // contain them.
        addToPlaylist.setOnClickListener(clickListener);
        addToQueue.setOnClickListener(clickListener);
        favourite.setOnClickListener(clickListener);
    }

    /**
     * assigns the appropriate ids and indicies to the click view
     * @param position the current position of the item
     */
    protected void actionClickAssignments(final int position) {
        //only do this if we're using the overflow
        if (useOverflow) {
            //assign the action and position (index) to the views
            overflow.assignReferences((byte) 5, position, 0);
        }
        // Codes must match the click handler. The favourite code comes from isFavourite, so call
        // setIsFavourite first to get 1 for a favourite and 0 otherwise.
        addToPlaylist.assignReferences((byte) 4, position, 0);
        addToQueue.assignReferences((byte) 2, position, 0);
        final byte favAction = (isFavourite) ?
                (byte) 1 :
                (byte) 0;
        favourite.assignReferences(favAction, position, 0);
    }

    /**
     * resets the current colo scheme for the icons with the current setting
     * @param isDarkScheme whether or not the color scheme is dark
     */
    protected void setIsDarkScheme(final boolean isDarkScheme) {
        // Only stored. Icons already drawn keep their colour until they are redrawn.
        this.isDarkScheme = isDarkScheme;
    }

    /**
     * sets whether or not the current display is part of the user's favourites
     * list
     * @param isFavourite if the item is in the favs list
     */
    protected void setIsFavourite(final boolean isFavourite) {
        //indicate the media is a favourite
        this.isFavourite = isFavourite;
        //set the appropriate icon
        if(favourite != null) {
            // Uses the stored isDarkScheme field, not the scheme passed to setActionsColorScheme.
            favourite.setBlackOrWhiteVectorIcon((isFavourite) ?
                             R.drawable.vector_favourite_marked :
                             R.drawable.vector_favourite_outline,
                    !isDarkScheme);
        }
    }

    /**
     * allows for setting the overflow state manually
     * @param isOverflowing if the view is showing overflow
     * @param animate animate the show/hide?
     */
    protected void setOverflowState(final boolean isOverflowing,
                                    final boolean animate) {
        // With useOverflow false nothing changes, including the flag.
        if (useOverflow) {
            //set the flag
            this.isOverflowing = isOverflowing;
            //display the changes
            setOverflowDisplayState(isOverflowing, animate);
        }
    }
    /**
     * disables the extra buttons in this class.
     */
    protected void disableOverflow() {
        // Hides the views only and leaves useOverflow as it was. Nothing is hidden if either view
        // is missing.
        if(overflowContainer != null && overflow != null) {
            overflow.setVisibility(View.GONE);
            overflowContainer.setVisibility(View.GONE);
        }
    }

    /**
     * assign the values necessary to show or hide the overflow elements. isOverflowing
     * tells this function whether or not to show the overflow or rejoin the elements.
     * @param isOverflowing true, show the icons and also set the back button icon.
     * @param animate whether or not to animate the overflow
     */
    protected void setOverflowDisplayState(final boolean isOverflowing, final boolean animate) {
        //do nothing unless overflow is allowed and an animation isn't currently running
        if (useOverflow && !overflowAnimationIsRunning) {
            //animate the shared element, it's either an overflow button or a back
            //button
            if (animate) {
                //signal the start of an animation to prevent user from spamming
                //the overflow UI
                overflowAnimationIsRunning = true;
                //make the appropriate rotation
                Animations.rightAngleRotation(overflow, 90f, ANIM.shortDuration, ANIM);
                //animate the container
                Animations.alpha(overflowContainer, (isOverflowing) ? 0f : 1f,
                        (isOverflowing) ? 1f : 0f, new Animations.AnimationEventListener() {
                            // This is the only place the flag is cleared. Until the container fade
                            // ends, every call to this method, animated or not, is ignored.
                            @Override
                            public void onAnimationFinished() {
                                //we can start another animation now
                                overflowAnimationIsRunning = false;
                            }
                        }, ANIM.shortDuration, ANIM);
                //animate the details container if we have one
                if (subDetails != null && hideSubDetails) {
                    // Fades opposite to the container so the details and the overflow buttons swap
                    // in place. This happens only when hideSubDetails is set.
                    Animations.alpha(subDetails, (isOverflowing) ? 1f : 0f,
                            (isOverflowing) ? 0f : 1f, null, ANIM.shortDuration, ANIM);
                }
            //display the new overflow scheme
            } else {
                //set the highlighted button with a right angle rotation and a back icon
                ViewUtils.setRotationCompat(overflow, (!isOverflowing) ? 0f : 90f);
                //use the appropriate opacity setting. if we're in an overflow state
                //then set the alpha to full otherwise set it to zero to dismiss
                ViewUtils.setAlphaCompat(overflowContainer, (isOverflowing) ? 1f : 0f);
                //set the opacity of the details container
                if (subDetails != null && hideSubDetails) {
                    ViewUtils.setAlphaCompat(subDetails, (isOverflowing) ? 0f : 1f);
                }
                //apply the visibility to match the overflow state
                overflowContainer.setVisibility((isOverflowing) ? View.VISIBLE : View.GONE);
                // Visibility is set only in this non-animated path. The animated path changes
                // alpha alone.
                if (subDetails != null) {
                    subDetails.setVisibility((!isOverflowing) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * sets the overflow visibility. this works in conjunction with the use
     * overflow setting.
     * @param isViisble true if being made visible.
     */
    protected void setOverflowVisible(final boolean isViisble) {
        // Touches only the button's visibility. isOverflowing and the container stay unchanged.
        if(overflow != null && useOverflow) {
            overflow.setVisibility((isViisble) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * alters one of the main colors for the app. this is used by subscribed item
     * to use their theme color system on the viewholder item.
     * @param context something to retrieve the current theme.
     * @param isDarkScheme whether or not the color scheme is dark based on
     *                     it's background color.
     * @param animate animate the color changes?
     */
    protected void setActionsColorScheme(final Context context,
                                         final boolean isDarkScheme,
                                         final boolean animate) {
        // The animated path resolves a colour resource; the other path switches between icon
        // variants.
        if (useOverflow) {
            if (animate) {
                //get the overflow color
                final int color = ViewUtils.resolveColor(context.getResources(),
                        (isDarkScheme) ? R.color.dark_icon : R.color.light_icon);
                //animate to the new overflow color
                overflow.changeColor(R.drawable.vector_overflow, color, true, ANIM.shortDuration);
            } else {
                overflow.setBlackOrWhiteVectorIcon(R.drawable.vector_overflow, !isDarkScheme);
            }
        }
        //set the new playlist color
        if (addToPlaylist != null) {
            // These use the isDarkScheme parameter. The stored field is unchanged, so a later
            // setIsFavourite draws with the scheme from the constructor or from setIsDarkScheme.
            addToPlaylist.setBlackOrWhiteVectorIcon(R.drawable.vector_playlist, !isDarkScheme);
        }
        //set the new queue color
        if (addToQueue != null) {
            addToQueue.setBlackOrWhiteVectorIcon(R.drawable.vector_queue, !isDarkScheme);
        }
        //set the new favs color
        if (favourite != null) {
            // Same marked/outline choice as setIsFavourite, based on the current isFavourite.
            if(isFavourite) {
                favourite.setBlackOrWhiteVectorIcon(R.drawable.vector_favourite_marked, !isDarkScheme);
            } else {
                favourite.setBlackOrWhiteVectorIcon(R.drawable.vector_favourite_outline, !isDarkScheme);
            }

        }
    }
}
