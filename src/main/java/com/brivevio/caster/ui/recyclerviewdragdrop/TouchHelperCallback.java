/*
 * Connects an ExtendedItemTouchHelper to a list adapter. Long-press drags move items up or down,
 * and left swipes dismiss them; both are passed to the TouchHelperAdapter by adapter position.
 * Each item's permission comes from MovableViewHolder.canMove and canSwipe, and holders of any
 * other type can neither move nor swipe.
 */
package com.brivevio.caster.ui.recyclerviewdragdrop;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * defines touch event handling for swiping and moving items in the list view.
 */
public class TouchHelperCallback extends ExtendedItemTouchHelper.Callback {

    /**
     * May be null. Moves and swipes are then still accepted, but nothing is passed on.
     */
    private final TouchHelperAdapter adapter;

    public interface TouchHelperAdapter {

        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    public TouchHelperCallback(TouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean allowItemMovement(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof MovableViewHolder) {
            return ((MovableViewHolder) viewHolder).canMove();
        }
        return false;
    }

    @Override
    public boolean allowItemSwipe(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof MovableViewHolder) {
            return ((MovableViewHolder) viewHolder).canSwipe();
        }
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags run only vertically, and only a leftward swipe counts.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.LEFT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {
        if (this.adapter != null && source != null && target != null) {
            this.adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }
        // Returns true even when nothing was passed on, so the helper treats every move as done.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        if (this.adapter != null && viewHolder != null) {
            this.adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping and long-press dragging are switched on for every row. allowItemSwipe and
        // allowItemMovement then limit them per item.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
}
