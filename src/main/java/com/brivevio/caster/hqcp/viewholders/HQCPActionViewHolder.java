package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.ActionButton;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Base for list rows with up to three rows of action buttons: overflow, add to playlist, add to
 * queue and favourite. Each button carries an action code, the adapter position and a row ref (0
 * to 2), set by actionClickAssignments. One shared listener dispatches on those values. Action 5
 * toggles the overflow, 0 marks a favourite, 1 unmarks it, and 2 and 4 go straight to the
 * callback.
 */
abstract class HQCPActionViewHolder extends BaseViewHolder {

    // event listener
    private BaseViewHolder.BaseViewHolderEventListener eventListener;

    // animation times
    private AnimationConfig.Timings anim;

    // a favourite marker
    private boolean isFavourite1 = false;
    /**
     * Per-row favourite flags. actionClickAssignments gives the favourite button action 1 (unmark)
     * when the flag is set, otherwise 0 (mark).
     */
    private boolean isFavourite2 = false;
    private boolean isFavourite3 = false;

    // for multiple rows
    private final int actionCount;
    /**
     * One entry per row, sized by actionCount and indexed by a button's row ref. A ref must stay
     * below actionCount.
     */
    private final boolean[] isOverflowing;
    /**
     * True while an animated overflow change runs. Both overflow setters ignore calls until the
     * container fade finishes. Without animation timings it never becomes true.
     */
    private boolean isRotating = false;

    // use the overflow
    private boolean useOverflow;

    // buttons first item
    private final ActionButton overflow1;
    private final ActionButton addToPlaylist1;
    private final ActionButton addToQueue1;
    private final ActionButton favourite1;
    private final RelativeLayout subDetails1;
    private final RelativeLayout overflowContainer1;

    // buttons for the second item
    private ActionButton overflow2;
    /**
     * Row 2 and row 3 views are looked up only when the overflow is on and actionCount is above 1
     * or 2. Otherwise they stay null.
     */
    private ActionButton addToPlaylist2;
    private ActionButton addToQueue2;
    private ActionButton favourite2;
    private RelativeLayout subDetails2;
    private RelativeLayout overflowContainer2;

    // buttons for the third row
    private ActionButton overflow3;
    private ActionButton addToPlaylist3;
    private ActionButton addToQueue3;
    private ActionButton favourite3;
    private RelativeLayout subDetails3;
    private RelativeLayout overflowContainer3;

    /*
        Releases the animation timings and the event listener

     */

    @Override
    public void destroy() {
        // With no timings, later overflow changes are applied instantly without animation.
        this.anim = null;
        this.eventListener = null;
    }

    /**
     * actionCount is the number of button rows. Row 1 views are always looked up, so clearOverflow
     * can hide them when useOverflow is false.
     */
    HQCPActionViewHolder(View itemView, int actionCount, boolean useOverflow) {
        super(itemView);

        // store the action and overflow ref
        this.actionCount = actionCount;
        this.useOverflow = useOverflow;

        // create the initial overflow states
        this.isOverflowing = new boolean[actionCount];

        // find the views for this viewholder
        // this is the first row ref
        this.overflow1 = (ActionButton)itemView.findViewById(R.id.hqcp_overflow_button_1);
        this.addToPlaylist1 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_playlist_1);
        this.addToQueue1 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_queue_1);
        this.favourite1 = (ActionButton)itemView.findViewById(R.id.hqcp_favourite_1);
        this.subDetails1 = (RelativeLayout)itemView.findViewById(R.id.hqcp_sub_details_container_1);
        this.overflowContainer1 = (RelativeLayout)itemView.findViewById(R.id.hqcp_overflow_container_1);

        // the click handler
        if(useOverflow) {

            // the click listener
            View.OnClickListener clickListener = new View.OnClickListener() {
                // Acts only while currentState is 1. A listener that is not a
                // SingleViewHolderEventListener is cast to MultiViewHolderEventListener, so it
                // must be one of the two. A favourite tap swaps the drawable and flag, but the
                // button keeps its action code until the next actionClickAssignments. Any action
                // other than 5 closes that row's overflow after the callback.
                @Override
                public void onClick(View view) {

                    // make sure we have an event listener
                    if(currentState == 1 && eventListener != null && view instanceof ActionButton) {

                        // cast the view
                        ActionButton buttonView = (ActionButton)view;

                        // get the associated action
                        byte action = buttonView.getAction();
                        // position is the adapter index from actionClickAssignments; ref picks the
                        // row (0, 1 or 2).
                        int position = buttonView.getIndex();
                        int ref = buttonView.getRef();

                        // check for an open overflow click
                        if(action == 5) {

                            // open or close the overflow
                            setOverflowState(ref, !isOverflowing[ref]);

                            // notify (callback) (differentiate between a single row and multiple rows)
                            if(eventListener instanceof SingleViewHolderEventListener) {

                                // notify
                                ((SingleViewHolderEventListener)eventListener).onOverflowStateChange(isOverflowing[ref], position);
                            }

                            // multiple rows
                            else {

                                // cast
                                ((MultiViewHolderEventListener)eventListener).onOverflowStateChange(isOverflowing[ref], position, ref);
                            }
                        }

                        // any other click
                        else {

                            // close or open the favourite
                            if(action == 0) {

                                // mark the favourite button
                                setFavouriteDrawable(ref, R.drawable.vector_favourite_marked);

                                // favourite boolean
                                if(ref == 0) {

                                    // mark it as favourite
                                    setIsFavourite1();
                                }

                                // row 2
                                else if(ref == 1) {

                                    // for row 2
                                    setIsFavourite2();
                                }

                                // row 3
                                else if(ref == 2) {

                                    // for row 3
                                    setIsFavourite3();
                                }
                            }

                            // set to not marked
                            else if(action == 1) {

                                // unmark the favourite button
                                setFavouriteDrawable(ref, R.drawable.vector_favourite_outline);

                                // favourite boolean
                                if(ref == 0) {

                                    // unmark it
                                    isFavourite1 = false;
                                }

                                // row 2
                                else if(ref == 1) {

                                    // for row 2
                                    isFavourite2 = false;
                                }

                                // row 3
                                else if(ref == 2) {

                                    // for row 3
                                    isFavourite3 = false;
                                }
                            }

                            // notify (callback) (differentiate between a single row and multiple rows)
                            if(eventListener instanceof SingleViewHolderEventListener) {

                                ((SingleViewHolderEventListener)eventListener).onActionClick(action, position);
                            }

                            // multiple rows
                            else {

                                // cast
                                ((MultiViewHolderEventListener)eventListener).onActionClick(action, position, ref);
                            }

                            // close
                            setOverflowState(ref, false);
                        }
                    }
                }
            };

            // assign the listener
            this.overflow1.setOnClickListener(clickListener);
            // All buttons share one listener and are told apart by their assigned action and ref,
            // not by view id.
            this.addToPlaylist1.setOnClickListener(clickListener);
            this.addToQueue1.setOnClickListener(clickListener);
            this.favourite1.setOnClickListener(clickListener);

            // check if we are doing any more rows
            if(this.actionCount > 1) {

                // more rows
                this.overflow2 = (ActionButton)itemView.findViewById(R.id.hqcp_overflow_button_2);
                // These ids are only needed in layouts built with actionCount above 1.
                this.addToPlaylist2 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_playlist_2);
                this.addToQueue2 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_queue_2);
                this.favourite2 = (ActionButton)itemView.findViewById(R.id.hqcp_favourite_2);
                this.subDetails2 = (RelativeLayout)itemView.findViewById(R.id.hqcp_sub_details_container_2);
                this.overflowContainer2 = (RelativeLayout)itemView.findViewById(R.id.hqcp_overflow_container_2);

                // assign the listener
                this.overflow2.setOnClickListener(clickListener);
                this.addToPlaylist2.setOnClickListener(clickListener);
                this.addToQueue2.setOnClickListener(clickListener);
                this.favourite2.setOnClickListener(clickListener);

                // check if we are having a third row
                if(this.actionCount > 2) {

                    // row 3
                    this.overflow3 = (ActionButton)itemView.findViewById(R.id.hqcp_overflow_button_3);
                    this.addToPlaylist3 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_playlist_3);
                    this.addToQueue3 = (ActionButton)itemView.findViewById(R.id.hqcp_add_to_queue_3);
                    this.favourite3 = (ActionButton)itemView.findViewById(R.id.hqcp_favourite_3);
                    this.subDetails3 = (RelativeLayout)itemView.findViewById(R.id.hqcp_sub_details_container_3);
                    this.overflowContainer3 = (RelativeLayout)itemView.findViewById(R.id.hqcp_overflow_container_3);

                    // add the listeners for this row
                    this.overflow3.setOnClickListener(clickListener);
                    this.addToPlaylist3.setOnClickListener(clickListener);
                    this.addToQueue3.setOnClickListener(clickListener);
                    this.favourite3.setOnClickListener(clickListener);
                }
            }
        }

        // no overflow ui
        // hide all non standard views
        else {

            // clear the overflow
            clearOverflow();
        }
    }

    /*
        Assign the event listener

     */

    void onHaveEventListener(BaseViewHolderEventListener eventListener) {

        // save the event listener so we have a callback
        this.eventListener = eventListener;
    }

    /*
        Bind the animation timings

     */

    void bindData(AnimationConfig.Timings animationTimes) {

        // save the reference to animation times
        this.anim = animationTimes;
    }

    /*
        Total disable the overflow and clear any overflow ui needed

     */

    void setOverflowDisabled() {

        // update field
        this.useOverflow = false;

        // clear the overflow
        clearOverflow();
    }

    /*
        MARK ROW 1 FAVOURITE
     */

    void setIsFavourite1() {

        // marked
        this.isFavourite1 = true;
    }

    /*
        MARK ROW 2 FAVOURITE
     */

    void setIsFavourite2() {

        // marked
        this.isFavourite2 = true;
    }

    /*
        MARK ROW 3 FAVOURITE
     */

    void setIsFavourite3() {

        // marked
        this.isFavourite3 = true;
    }

    /*
        Clears all the buttons from the initial overflow creation

     */

    private void clearOverflow() {

        // check for views
        // clear row 1
        if(this.overflow1 != null) {

            // hide the overflow
            this.overflow1.setVisibility(View.GONE);
        }

        // overflow container
        if(this.overflowContainer1 != null) {

            // hide it
            this.overflowContainer1.setVisibility(View.GONE);
        }

        // overflow row 2
        if(this.overflow2 != null) {
            // Row 2 and row 3 views are non-null here only when the constructor ran with the
            // overflow on, meaning this was reached through setOverflowDisabled.
            this.overflow2.setVisibility(View.GONE);
        }

        // container
        if(this.overflowContainer2 != null) {
            this.overflowContainer2.setVisibility(View.GONE);
        }

        // overflow row 3
        if(this.overflow3 != null) {

            // hide the overflow
            this.overflow3.setVisibility(View.GONE);
        }

        // overflow container
        if(this.overflowContainer3 != null) {

            // hide it
            this.overflowContainer3.setVisibility(View.GONE);
        }
    }

    /*
        Assigns the actions and the reference to the action buttons

     */

    void actionClickAssignments(int index) {

        // check for overflow
        if(this.useOverflow) {

            // assign the overflow
            this.overflow1.assignReferences((byte) 5, index, 0);

            // add to playlist
            this.addToPlaylist1.assignReferences((byte) 4, index, 0);

            // add to queue
            this.addToQueue1.assignReferences((byte) 2, index, 0);

            // mark favourite
            this.favourite1.assignReferences(this.isFavourite1 ? (byte) 1 : (byte) 0, index, 0);

            // row 2
            if(this.actionCount > 1 && this.overflow2 != null) {

                // assign overflow. change the row ref to signify this is the second row
                this.overflow2.assignReferences((byte) 5, index, 1);

                // add to playlist
                this.addToPlaylist2.assignReferences((byte) 4, index, 1);

                // add to queue
                this.addToQueue2.assignReferences((byte) 2, index, 1);

                // mark favourite
                this.favourite2.assignReferences(this.isFavourite2 ? (byte) 1 : (byte) 0, index, 1);

                // row 3
                if(this.actionCount > 2 && this.overflow3 != null) {

                    // assign overflow. change the row ref to signify this is the third
                    this.overflow3.assignReferences((byte) 5, index, 2);

                    // add to playlist
                    this.addToPlaylist3.assignReferences((byte) 4, index, 2);

                    // add to queue
                    this.addToQueue3.assignReferences((byte) 2, index, 2);

                    // mark favourite
                    this.favourite3.assignReferences(this.isFavourite3 ? (byte) 1 : (byte) 0, index, 2);
                }
            }
        }
    }

    /*
        Marks the favourite button

     */

    void setFavouriteDrawable(int rowRef, int favouriteState) {

        // use overflow
        if(this.useOverflow) {

            // mark the favourite button
            if(rowRef == 0) {

                // row 1
                this.favourite1.setBlackOrWhiteVectorIcon(favouriteState, false);
            }

            // row 2
            else if(rowRef == 1) {
                // Callers must pass a rowRef whose row was looked up in the constructor.
                this.favourite2.setBlackOrWhiteVectorIcon(favouriteState, false);
            }

            // third row
            else if(rowRef == 2) {
                this.favourite3.setBlackOrWhiteVectorIcon(favouriteState, false);
            }
        }
    }

    /*
        Sets the state of the overflow

     */

    private void setOverflowState(int rowRef, boolean open) {

        // use overflow and is not rotating
        if(this.useOverflow && !this.isRotating && rowRef < this.actionCount) {

            // set the state
            this.isOverflowing[rowRef] = open;

            // play animations
            setOverflowDisplayState(rowRef, open, true);
        }
    }

    /*
        Main method for updating the overflow views

     */

    void setOverflowDisplayState(int rowRef, boolean stateOverflow, boolean animate) {

        // use overflow and is not rotating
        if(this.useOverflow && !this.isRotating) {

            // pick the views for the row
            ActionButton overflow = rowRef == 2 ? this.overflow3 : rowRef == 1 ? this.overflow2 : this.overflow1;
            // Any rowRef other than 1 or 2 uses row 1's views. When open, the details fade 1 to 0
            // and the container fades 0 to 1; closing reverses this. Without timings or with
            // animate false, the values are set directly: 90 degrees when open, 0 when closed.
            RelativeLayout subDetails = rowRef == 2 ? this.subDetails3 : rowRef == 1 ? this.subDetails2 : this.subDetails1;
            RelativeLayout overflowContainer = rowRef == 2 ? this.overflowContainer3 : rowRef == 1 ? this.overflowContainer2 : this.overflowContainer1;

            // check if we are doing any animations
            boolean animated = this.anim == null ? false : animate;

            // animate the change
            if(animated) {

                // now rotating
                this.isRotating = true;

                // rotate
                Animations.rightAngleRotation(overflow, 90, this.anim.shortDuration, this.anim);

                // details
                Animations.alpha(subDetails, stateOverflow ? 1 : 0, stateOverflow ? 0 : 1, null, this.anim.shortDuration, this.anim);

                // container
                Animations.alpha(overflowContainer, stateOverflow ? 0 : 1, stateOverflow ? 1 : 0, new Animations.AnimationEventListener() {
                    // Only the container fade clears isRotating; the rotation and details fade use
                    // the same short duration.
                    @Override
                    public void onAnimationFinished() {

                        // no longer rotating
                        isRotating = false;
                    }
                }, this.anim.shortDuration, this.anim);
            }

            // non animation
            else {

                // rotate
                ViewUtils.setRotationCompat(overflow, stateOverflow ? 90f : 0f);

                // details
                ViewUtils.setAlphaCompat(subDetails, stateOverflow ? 0f : 1f);

                // container
                ViewUtils.setAlphaCompat(overflowContainer, stateOverflow ? 1f : 0f);
            }
        }
    }
}
