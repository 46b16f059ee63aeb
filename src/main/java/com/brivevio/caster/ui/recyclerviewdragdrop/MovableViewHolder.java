package com.brivevio.caster.ui.recyclerviewdragdrop;

import android.view.View;

import com.brivevio.caster.viewholders.BaseViewHolder;

// abstract view holder class which can enable the recycler view for dragging and moving between
// the drag lists
public abstract class MovableViewHolder extends BaseViewHolder {

    protected MovableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Hooks for when a drag on this row begins and ends.
     */
    public abstract void onStartedMoving();

    public abstract void onStoppedMoving();

    /**
     * TouchHelperCallback asks these per row; returning false blocks dragging or swiping for that
     * row.
     */
    public abstract boolean canMove();

    public abstract boolean canSwipe();
}
