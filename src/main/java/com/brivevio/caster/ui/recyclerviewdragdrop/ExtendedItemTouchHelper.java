/*
 * Extends ItemTouchHelper with per-row drag and swipe permission and with notices when a drag or
 * swipe starts and stops. ItemTouchHelper is handed a private RowCallback that wraps the caller's
 * Callback: it forwards events to it, clears the drag or swipe bits of rows it disallows, and
 * remembers the one row being dragged or swiped. That remembered row and action link
 * onSelectedChanged, which sends the start notice, to clearView, which sends the matching stop and
 * resets to idle. The swipe listener is stored on the caller's Callback through
 * assignItemSwipeListener.
 */
package com.brivevio.caster.ui.recyclerviewdragdrop;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.brivevio.caster.util.ScreenUtils;

/**
 * ItemTouchHelper that asks its Callback per row whether the row may be dragged or swiped, tells
 * a MovableViewHolder when a drag on it starts and stops, and reports the start and the end of a
 * swipe to an OnItemSwipeListener.
 */
public class ExtendedItemTouchHelper extends ItemTouchHelper {

    /**
     * Told when a row starts being swiped (with the row's bounds) and when the swipe has ended.
     */
    public interface OnItemSwipeListener {

        void onSwipeStarted(ScreenUtils.ViewBounds viewBounds);

        void onSwipeFinished();
    }

    /**
     * ItemTouchHelper.Callback with per-row limits: a row whose allowItemMovement is false is never
     * dragged, one whose allowItemSwipe is false is never swiped.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {

        /**
         * Package-private so the helper can set it; it may stay null, and every use checks for
         * that.
         */
        OnItemSwipeListener swipeListener;

        /**
         * Asked each time ItemTouchHelper reads a row's movement flags, so the answer may change
         * between gestures.
         */
        public abstract boolean allowItemMovement(RecyclerView.ViewHolder viewHolder);

        public abstract boolean allowItemSwipe(RecyclerView.ViewHolder viewHolder);
    }

    private final Callback callback;

    public ExtendedItemTouchHelper(final Callback callback) {
        // ItemTouchHelper only ever talks to the wrapper; the caller's Callback is kept so the
        // swipe listener can be attached to it.
        super(new RowCallback(callback));
        this.callback = callback;
    }

    /**
     * Takes effect from the next swipe start, because RowCallback reads the field at each event;
     * null turns the swipe notices off.
     */
    public void assignItemSwipeListener(final OnItemSwipeListener listener) {
        this.callback.swipeListener = listener;
    }

    /**
     * Hands every call to the given Callback, masking the flags of rows it does not allow.
     */
    private static final class RowCallback extends ItemTouchHelper.Callback {

        private final Callback callback;
        /**
         * The row whose drag or swipe start was announced, so clearView announces the matching
         * stop only for that row.
         */
        private RecyclerView.ViewHolder active;
        private int activeState = ACTION_STATE_IDLE;

        RowCallback(final Callback callback) {
            this.callback = callback;
        }

        /**
         * makeMovementFlags keeps swipe directions in bits 8 to 15, drag directions in bits 16 to
         * 23 and their union in bits 0 to 7. Example: makeMovementFlags(UP | DOWN, LEFT) with
         * swipe disallowed keeps drag 3 and swipe 0 and is rebuilt as makeMovementFlags(3, 0),
         * which also recomputes the low bits.
         */
        @Override
        public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            final int flags = this.callback.getMovementFlags(recyclerView, viewHolder);
            final int swipeFlags = this.callback.allowItemSwipe(viewHolder) ? (flags >> 8) & 0xff : 0;
            final int dragFlags = this.callback.allowItemMovement(viewHolder) ? (flags >> 16) & 0xff : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * Only the methods overridden in this class reach the given Callback; its other overrides,
         * such as swipe thresholds, are not consulted, because ItemTouchHelper sees only this
         * wrapper.
         */
        @Override
        public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                              final RecyclerView.ViewHolder target) {
            return this.callback.onMove(recyclerView, viewHolder, target);
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
            this.callback.onSwiped(viewHolder, direction);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return this.callback.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return this.callback.isItemViewSwipeEnabled();
        }

        @Override
        public boolean canDropOver(final RecyclerView recyclerView, final RecyclerView.ViewHolder current,
                                   final RecyclerView.ViewHolder target) {
            return this.callback.canDropOver(recyclerView, current, target);
        }

        @Override
        public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
            this.callback.onSelectedChanged(viewHolder, actionState);
            // ItemTouchHelper passes a null holder when a gesture ends; that call is still
            // forwarded but records nothing, since the stop is announced from clearView.
            if (viewHolder == null) {
                return;
            }
            // Recorded for every non-null selection, so clearView can match the stop to this row
            // and action.
            this.active = viewHolder;
            this.activeState = actionState;
            if (actionState == ACTION_STATE_DRAG) {
                if (viewHolder instanceof MovableViewHolder) {
                    ((MovableViewHolder) viewHolder).onStartedMoving();
                }
            } else if (actionState == ACTION_STATE_SWIPE) {
                if (this.callback.swipeListener != null) {
                    this.callback.swipeListener.onSwipeStarted(
                            ScreenUtils.getViewBounds(viewHolder.itemView, null, false));
                }
            }
        }

        @Override
        public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            // Forwarded first, so the wrapped Callback does its own cleanup before the stop
            // notice.
            this.callback.clearView(recyclerView, viewHolder);
            if (viewHolder != this.active) {
                return;
            }
            // The action recorded at selection decides which stop fires; a row selected for any
            // other state gets none.
            if (this.activeState == ACTION_STATE_DRAG) {
                if (viewHolder instanceof MovableViewHolder) {
                    ((MovableViewHolder) viewHolder).onStoppedMoving();
                }
            } else if (this.activeState == ACTION_STATE_SWIPE) {
                if (this.callback.swipeListener != null) {
                    this.callback.swipeListener.onSwipeFinished();
                }
            }
            // Resetting to idle keeps a later clearView for the same holder from announcing a
            // second stop.
            this.active = null;
            this.activeState = ACTION_STATE_IDLE;
        }

        @Override
        public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
            // Drawing goes to the wrapped Callback unchanged, so any custom drawing it defines
            // still applies.
            this.callback.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                    final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
            this.callback.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
