/*
 * Shows one of two stacked SupportRecyclerViews at a time and slides a new adapter in horizontally
 * by loading it into the hidden view and animating both views together. currentView selects which
 * view is on display, and it decides which pair of adapter and layout manager fields belongs to
 * that view. A forward swap pushes the leaving list's first visible position, pixel offset and a
 * caller-supplied hidden index onto backStack; a backward swap pops that record and scrolls the
 * incoming list to it after layout. A swap requested while a slide is running is held in the
 * buffered fields and rerun when the slide ends. setAdapter replaces the content in place without
 * animating.
 */
package com.brivevio.caster.ui.slideinviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * A fairly simple approach to providing a smooth animation between two recyclerviews
 * with different data sources.
 *
 * <p>
 * Stores a previous scroll position when sliding in a new set of content
 * to allow for a return to that position in a later backwards swap
 * </p>
 */
public class SlideInRecyclerView extends RelativeLayout {

    /**
     * Values for currentView. UNASSIGNED means no content has been loaded yet, which makes the
     * next setAdapter or swapAdapter fill mainView in a single pass without animating.
     */
    private final static byte UNASSIGNED = -1, VIEW_1 = 0, VIEW_2 = 1;

    /**
     * Both views are created in the constructor, fill this layout and overlap each other; the
     * second is added after the first, so it draws on top.
     */
    private final SupportRecyclerView mainView, secondView;

    /**
     * The out-of-focus flags are set by slideOutCurrent and cleared by slideInCurrent or by the
     * next swap. isAnimating is true from the start of a swap slide until its finish listener
     * runs. reRunOnFinish marks that the buffered swap is waiting.
     */
    private boolean mainViewOutOfFocus, secondViewOutOfFocus, isAnimating, reRunOnFinish;

    /**
     * mainAdapter always pairs with mainView and secondAdapter with secondView. bufferedAdapter
     * holds the adapter of a swap that was requested during a slide.
     */
    private RecyclerView.Adapter<?> mainAdapter, secondAdapter, bufferedAdapter;

    private RecyclerView.LayoutManager mainLayoutManager,
                                       secondLayoutManager,
                                       bufferedLayoutManager;

    private Animations.AnimationEventListener bufferedFinishedListener;

    /**
     * Stack with its top at the last index. null and a zero-length array both mean empty.
     */
    private PreviousStateRecord[] backStack;

    /**
     * Read once at construction and used for the duration of every slide.
     */
    private final AnimationConfig.Timings ANIM;

    private byte currentView;

    /**
     * Arguments of the pending swap. Only the latest request is kept, because each call made
     * during a slide overwrites these fields.
     */
    private int bufferedHiddenIndex, bufferedScrollPosition;

    private boolean bufferedBackwards;

    public SlideInRecyclerView(Context context) {
        this(context, null, 0);
    }

    public SlideInRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideInRecyclerView(final Context context,
                               final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);

        // Equal to UNASSIGNED.
        this.currentView = -1;
        this.mainView = new SupportRecyclerView(context, attrs);
        this.secondView = new SupportRecyclerView(context, attrs);
        // Both children are built from this layout's attrs, which can carry an android:id.
        // Clearing it keeps the parent's id off the two children.
        this.mainView.setId(View.NO_ID);
        this.secondView.setId(View.NO_ID);
        // Default managers, used until a caller supplies its own through setAdapter or
        // swapAdapter.
        this.mainLayoutManager = new LinearLayoutManager(context);
        this.secondLayoutManager = new LinearLayoutManager(context);
        this.mainView.setLayoutManager(mainLayoutManager);
        this.secondView.setLayoutManager(secondLayoutManager);
        this.ANIM = AnimationConfig.getInstance().getTimings();
        this.addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts hidden, so only mainView shows until the first animated swap.
        this.secondView.setVisibility(GONE);
        this.addView(secondView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the primary view displaying current content.
     */
    public SupportRecyclerView getMainView() {
        return mainView;
    }

    /**
     * @return the second recycler view used for buffering new content.
     */
    public SupportRecyclerView getSecondView() {
        return secondView;
    }

    /**
     * Destroys existing recyclerview view holders.
     */
    public void flush() {
        // Resetting to UNASSIGNED means the next setAdapter or swapAdapter loads into mainView
        // directly. The adapters already set on the views are left in place.
        currentView = -1;
        doFlush(mainView);
        doFlush(secondView);
    }

    /**
     * Destroys adapter view holders within given recycler view.
     *
     * @param view the {@link RecyclerView}
     */
    private static final void doFlush(final SupportRecyclerView view) {

        if (view==null) {
            return;
        }

        RecyclerView.LayoutManager manager = view.getLayoutManager();

        if (manager==null) {
            return;
        }

        // The layout manager only counts attached children, so only holders for the views
        // currently laid out are destroyed.
        int childCount = manager.getChildCount();

        if (childCount > 0) {

            for (int i = 0; i < childCount; i++) {
                View currentChild = manager.getChildAt(i);
                if (currentChild != null) {
                    RecyclerView.ViewHolder holder = view.getChildViewHolder(currentChild);
                    // Holders of any other type are skipped.
                    if (holder instanceof BaseViewHolder) {
                        ((BaseViewHolder) holder).destroy();
                    }
                }
            }
        }
    }

    /**
     * @param backStack a previously saved backstack.
     */
    public void setBackStack(PreviousStateRecord[] backStack) {
        // Stored by reference; a null array is treated as an empty stack.
        this.backStack = backStack;
    }

    /**
     * @return a copy of the backstack. Can be set back to this recyclerview by using
     *         {@link #setBackStack(PreviousStateRecord[])}.
     */
    public PreviousStateRecord[] getBackStack() {
        // Pushes and pops replace backStack with a new array instead of changing it in place. An
        // array returned here therefore keeps its records as they were at this call, unless the
        // caller changes it.
        return backStack;
    }

    /**
     * Slides out the the current view.
     */
    public void slideOutCurrent() {

        // When no content has been loaded there is nothing to slide.
        if (currentView != UNASSIGNED) {

            SupportRecyclerView view = (currentView == VIEW_1) ? mainView : secondView;

            if (currentView == VIEW_1) {
                // Marking the view lets slideInCurrent reverse this, and lets the next swapAdapter
                // skip sliding a view that is already off screen.
                mainViewOutOfFocus = true;
            } else {
                secondViewOutOfFocus = true;
            }

            float start = 0f;
            // Moves the view one full width to the left. For example, with a width of 1080 px, x
            // animates from 0 to -1080.
            float end = -getWidth();

            Animations.x(view, start, end, null, ANIM.shortDuration, ANIM);
        }
    }

    /**
     * Slides the current view back in.
     */
    public void slideInCurrent() {

        if (currentView!=UNASSIGNED) {

            SupportRecyclerView view = (currentView == VIEW_1) ? mainView : secondView;

            // Only reverses an earlier slideOutCurrent, so a second call does nothing until the
            // view is slid out again.
            if ((currentView==VIEW_1&&mainViewOutOfFocus)||
                (currentView==VIEW_2&&secondViewOutOfFocus)) {

                if (currentView == VIEW_1) {
                    mainViewOutOfFocus = false;
                } else {
                    secondViewOutOfFocus = false;
                }

                // Comes back from the left edge, the mirror of slideOutCurrent: with 1080 px,
                // -1080 to 0.
                float start = -getWidth();
                float end = 0f;

                Animations.x(view, start, end, null, ANIM.shortDuration, ANIM);
            }
        }
    }

    /**
     * Sets an item animator for both recyclerviews.
     */
    public void setItemAnimator(final RecyclerView.ItemAnimator animator) {
        if (mainView!=null) {
            mainView.setItemAnimator(animator);
        }
        if (secondView!=null) {
            secondView.setItemAnimator(animator);
        }
    }

    /**
     * @param manager sets layout manager on the currently viewed recyclerview
     */
    public void setLayoutManager(final RecyclerView.LayoutManager manager) {

        // A null manager is ignored.
        if (manager==null) {
            return;
        }

        SupportRecyclerView view = null;

        // UNASSIGNED maps to mainView, where the first content is loaded. The stored layout
        // manager fields are not updated here.
        if (currentView==UNASSIGNED||currentView==VIEW_1) {
            view = mainView;
        } else {
            view = secondView;
        }

        if (view!=null) {
            view.setLayoutManager(manager);
        }
    }

    /**
     * Sets both left padding and clip to padding on both views
     *
     * @param padding integer representing padding left (px)
     */
    public void setLeftPadding(final int padding) {

        if (mainView != null) {
            mainView.setPadding(padding,
                                mainView.getPaddingTop(),
                                mainView.getPaddingRight(),
                                mainView.getPaddingBottom());
            // Turning clipping off lets rows scroll through the padded strip instead of being cut
            // at its edge.
            mainView.setClipToPadding(false);
        }

        if (secondView != null) {
            secondView.setPadding(padding,
                                  secondView.getPaddingTop(),
                                  secondView.getPaddingRight(),
                                  secondView.getPaddingBottom());
            secondView.setClipToPadding(false);
        }
    }

    /**
     * Sets both top padding and clip to padding on both views
     *
     * @param padding integer representing padding top (px)
     */
    public void setTopPadding(final int padding) {

        if (mainView != null) {
            mainView.setPadding(mainView.getPaddingLeft(),
                                padding,
                                mainView.getPaddingRight(),
                                mainView.getPaddingBottom());
            mainView.setClipToPadding(false);
        }

        if (secondView != null) {
            secondView.setPadding(secondView.getPaddingLeft(),
                                  padding,
                                  secondView.getPaddingRight(),
                                  secondView.getPaddingBottom());
            secondView.setClipToPadding(false);
        }
    }

    /**
     * Sets both right padding and clip to padding on both views
     *
     * @param padding integer representing padding right (px)
     */
    public void setRightPadding(final int padding) {

        if (mainView != null) {
            mainView.setPadding(mainView.getPaddingLeft(),
                                mainView.getPaddingTop(),
                                padding,
                                mainView.getPaddingBottom());
            mainView.setClipToPadding(false);
        }

        if (secondView != null) {
            secondView.setPadding(secondView.getPaddingLeft(),
                                  secondView.getPaddingTop(),
                                  padding,
                                  secondView.getPaddingBottom());
            secondView.setClipToPadding(false);
        }
    }

    /**
     * Sets both bottom padding and clip to padding on both views
     *
     * @param padding integer representing padding bottom (px)
     */
    public void setBottomPadding(final int padding) {

        if (mainView != null) {
            mainView.setPadding(mainView.getPaddingLeft(),
                                mainView.getPaddingTop(),
                                mainView.getPaddingRight(),
                                padding);
            mainView.setClipToPadding(false);
        }

        if (secondView != null) {
            secondView.setPadding(secondView.getPaddingLeft(),
                                  secondView.getPaddingTop(),
                                  secondView.getPaddingRight(),
                                  padding);
            secondView.setClipToPadding(false);
        }
    }

    /**
     * @return the currently viewed layout manager
     */
    public RecyclerView.LayoutManager getCurrentLayoutManager() {
        // Only VIEW_1 selects the main fields, so UNASSIGNED returns the second layout manager
        // here.
        return (currentView==VIEW_1) ? mainLayoutManager : secondLayoutManager;
    }

    /**
     * @return the currently viewed adapter
     */
    public RecyclerView.Adapter<?> getCurrentAdapter() {
        // As in getCurrentLayoutManager, UNASSIGNED returns secondAdapter.
        return (currentView==VIEW_1) ? mainAdapter : secondAdapter;
    }

    /**
     * @return the adapter currently buffered for animation, which should be the currently viewed
     *         adapter.
     */
    public RecyclerView.Adapter<?> getBufferedAdapter() {
        // The test here is reversed, so UNASSIGNED returns mainAdapter, matching the view that the
        // first load fills.
        return (currentView==VIEW_2) ? secondAdapter : mainAdapter;
    }

    /**
     * @return the current recyclerview on display
     */
    public SupportRecyclerView getCurrentRecyclerView() {
        // UNASSIGNED returns mainView.
        return (currentView == VIEW_2) ? secondView : mainView;
    }

    /**
     * Sets the adapter and layout manager on the current view without a slide animation.
     *
     * @param mainAdapter the next adapter to display
     */
    public void setAdapter(final RecyclerView.Adapter<?> mainAdapter,
                           final RecyclerView.LayoutManager mainLayoutManager,
                           final Animations.AnimationEventListener finishedListener,
                           final int bufferedScrollPosition) {

        // view displaying current content
        SupportRecyclerView menuRecycler = (currentView==UNASSIGNED||currentView==VIEW_1) ?
                                            mainView : secondView;
        // buffered view
        SupportRecyclerView newRecycler = (currentView==UNASSIGNED||currentView==VIEW_1) ?
                                           secondView : mainView;

        // if there is no current view data then one pass is fine
        if (currentView==UNASSIGNED) {

            // The first load always targets mainView, since menuRecycler resolves to mainView when
            // currentView is UNASSIGNED.
            currentView = VIEW_1;

            this.mainAdapter = mainAdapter;

            this.mainLayoutManager = mainLayoutManager;

            menuRecycler.setLayoutManager(mainLayoutManager);

            menuRecycler.setAdapter(mainAdapter);

            // scroll to saved position
            if (bufferedScrollPosition>0) {
                // Position 0 is skipped because a new list already starts at the top.
                menuRecycler.scrollToPosition(bufferedScrollPosition);
            }

            menuRecycler.setVisibility(VISIBLE);
            secondView.setVisibility(GONE);

        } else {

            // if showing main view
            if (currentView==VIEW_1) {
                // The replaced content keeps the current view's slot, so currentView does not
                // change in this branch.
                this.mainAdapter = mainAdapter;
                this.mainLayoutManager = mainLayoutManager;
            }
            // if showing second view
            else {
                this.secondAdapter = mainAdapter;
                this.secondLayoutManager = mainLayoutManager;
            }

            menuRecycler.setLayoutManager(mainLayoutManager);
            menuRecycler.setAdapter(mainAdapter);

            // scroll to saved position
            if (bufferedScrollPosition>0&&
                mainLayoutManager!=null&&
                bufferedScrollPosition < mainLayoutManager.getItemCount()) {
                // Applied only when 0 < position < item count. For example, 5 with 3 items is
                // skipped, and so is 0.
                mainLayoutManager.scrollToPosition(bufferedScrollPosition);
            }

            menuRecycler.setVisibility(VISIBLE);

            // The other view is hidden outright, so a view left mid-slide or slid out is not
            // brought back.
            newRecycler.setVisibility(GONE);
        }

        if (finishedListener!=null) {
            // Called synchronously, although no animation runs.
            finishedListener.onAnimationFinished();
        }
    }

    /**
     * One saved list state: the first visible adapter position, that item's pixel offset from the
     * top of the list, and the caller's hidden item index.
     */
    public final static class PreviousStateRecord {
        public int scrollPosition,
                   scrollYOffset,
                   hiddenItemIndex;
    }

    /**
     * Pushes a record by copying into an array one longer. For example, with length 2 the new
     * array has length 3 and the record goes at index 2.
     */
    private void addToBackStack(final int scrollPosition,
                                final int scrollYOffset,
                                final int invalidatedPosition) {

        int len = (backStack!=null) ? backStack.length : 0;

        PreviousStateRecord[] newStack = new PreviousStateRecord[len + 1];

        if (backStack!=null) {
            System.arraycopy(backStack, 0, newStack, 0, len);
        }

        newStack[len] = new PreviousStateRecord();
        newStack[len].scrollPosition = scrollPosition;
        newStack[len].scrollYOffset = scrollYOffset;
        newStack[len].hiddenItemIndex = invalidatedPosition;

        backStack = newStack;
    }

    /**
     * Pops the top record, or returns null when empty. For example, with length 3 it returns index
     * 2 and leaves an array of length 2. Popping the last record leaves a zero-length array, not
     * null.
     */
    private PreviousStateRecord grabAndRemoveFromBackStack() {

        if (backStack==null||backStack.length <= 0) {
            return null;
        } else {

            int len = backStack.length - 1;

            PreviousStateRecord record = backStack[len];

            PreviousStateRecord[] newStack = new PreviousStateRecord[len];

            System.arraycopy(backStack, 0, newStack, 0, len);

            backStack = newStack;

            return record;
        }
    }

    /**
     * Clears the stored back stack, including the invalidated positions.
     */
    public void clearInvalidatedPosition() {
        // This also drops every saved scroll position, so a later backward swap has nothing to
        // restore.
        backStack = null;
    }

    /**
     * @return the index of the previously hidden item within the recyclerview, if any
     */
    public int getPreviousInvalidatedPosition() {

        // Peeks at the top record without removing it; returns -1 when the stack is empty.
        if (backStack!=null&&backStack.length>0) {
            return backStack[backStack.length - 1].hiddenItemIndex;
        } else {
            return -1;
        }
    }

    /**
     * Be sure to clear (using {@link #clearInvalidatedPosition()} when this is no longer needed
     * (I.E. after placing back to the current position)
     *
     * @param adapter the next adapter to display
     * @param goingBackwards a boolean representing whether transition is forwards or backwards
     * @param invalidatedPosition index stored as the hidden item with the saved scroll position
     */
    public void swapAdapter(final RecyclerView.Adapter<?> adapter,
                            final RecyclerView.LayoutManager layoutManager,
                            final Animations.AnimationEventListener finishedListener,
                            final boolean goingBackwards,
                            final int invalidatedPosition,
                            final int bufferedScrollPosition) {

        if (isAnimating) {

            // The caller's finishedListener for a request that gets overwritten here is never
            // called.
            reRunOnFinish = true;

            this.bufferedAdapter = adapter;
            this.bufferedLayoutManager = layoutManager;
            this.bufferedFinishedListener = finishedListener;
            this.bufferedBackwards = goingBackwards;
            this.bufferedHiddenIndex = invalidatedPosition;
            this.bufferedScrollPosition = bufferedScrollPosition;

            // already animating: buffer the request and rerun it once the animation finishes
            return;
        }

        // if there is no current view data then one pass is fine
        if (currentView==UNASSIGNED) {

            // First load: no slide, no back stack push, isAnimating stays false and
            // finishedListener is not called.
            mainView.setLayoutManager(layoutManager);
            mainView.setAdapter(adapter);

            // scroll to given position
            if (bufferedScrollPosition>0) {
                mainView.scrollToPosition(bufferedScrollPosition);
            }

            mainView.setVisibility(VISIBLE);
            // Detaching the adapter from the hidden view.
            secondView.setAdapter(null);
            secondView.setVisibility(GONE);

            mainAdapter = adapter;
            mainLayoutManager = layoutManager;
            currentView = VIEW_1;

        } else {

            final SupportRecyclerView menuRecycler, newRecycler;

            // view currently on display
            menuRecycler = (currentView==VIEW_1) ? mainView : secondView;
            // view receiving the new content
            newRecycler = (currentView==VIEW_1) ? secondView : mainView;

            // mainIsOutOfFocus is only set when mainView is current, and secondIsOutOfFocus only
            // when secondView is current. Below, the first one gates the slide of the outgoing
            // view and the second gates the slide of the incoming view. Either way, the member
            // flag is cleared.
            boolean mainIsOutOfFocus = false, secondIsOutOfFocus = false;

            // place in focus
            if (currentView==VIEW_1&&mainViewOutOfFocus) {
                mainIsOutOfFocus = true;
                mainViewOutOfFocus = false;
            }
            if (currentView==VIEW_2&&secondViewOutOfFocus) {
                secondIsOutOfFocus = true;
                secondViewOutOfFocus = false;
            }

            // The new content is stored in the fields of the hidden view that will receive it.
            if (currentView==VIEW_1) {
                secondAdapter = adapter;
                secondLayoutManager = layoutManager;
            } else {
                mainAdapter = adapter;
                mainLayoutManager = layoutManager;
            }

            // backwardsLayout belongs to the view being left, and its state is what gets saved.
            // newLayout is the manager that was just stored for the incoming view.
            RecyclerView.LayoutManager backwardsLayout = (currentView==VIEW_1) ?
                                                           mainLayoutManager : secondLayoutManager;
            RecyclerView.LayoutManager newLayout = (currentView==VIEW_1) ?
                                                    secondLayoutManager : mainLayoutManager;

            // is going forwards, save scroll position
            if (!goingBackwards&&backwardsLayout!=null) {

                // Any exception while reading positions leaves the back stack unchanged.
                try {

                    // Staggered grids are checked first, and GridLayoutManager is checked before
                    // LinearLayoutManager because it extends it.
                    if (backwardsLayout instanceof StaggeredGridLayoutManager) {

                        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) backwardsLayout;

                        // Gets one position per span, and passing null lets the manager allocate
                        // the array. Only the first span's entry is used.
                        int[] firstVisibleItemPosition
                                = manager.findFirstCompletelyVisibleItemPositions(null);

                        if (firstVisibleItemPosition != null &&
                            firstVisibleItemPosition.length > 0) {

                            View firstChild = manager.getChildAt(firstVisibleItemPosition[0]);

                            if (firstChild != null) {
                                addToBackStack(firstVisibleItemPosition[0],
                                               (int) firstChild.getY(),
                                               invalidatedPosition);
                            }
                        }

                    } else if (backwardsLayout instanceof GridLayoutManager) {

                        GridLayoutManager manager = (GridLayoutManager) backwardsLayout;

                        int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();

                        // Index 0 is the first attached child. Its getY is the pixel offset that
                        // scrollToPositionWithOffset later takes.
                        View firstChild = manager.getChildAt(0);
                        if (firstChild!=null) {
                            addToBackStack(firstVisibleItemPosition,
                                           (int) firstChild.getY(),
                                           invalidatedPosition);
                        }

                    } else if (backwardsLayout instanceof LinearLayoutManager) {

                        LinearLayoutManager manager = (LinearLayoutManager) backwardsLayout;

                        int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();

                        View firstChild = manager.getChildAt(0);
                        if (firstChild!=null) {
                            addToBackStack(firstVisibleItemPosition,
                                           (int)firstChild.getY(),
                                           invalidatedPosition);
                        }
                    }

                } catch (Exception ignored) { }
            }

            newRecycler.setLayoutManager(layoutManager);
            newRecycler.setAdapter(adapter);

            // going backwards, restore the saved scroll position once laid out
            if(goingBackwards&&newLayout!=null) {

                // Popped only for a backward swap with a non-null manager, so the record is
                // consumed even when it is not applied.
                final PreviousStateRecord record = grabAndRemoveFromBackStack();
                if (record != null) {

                    final int scrollPos = record.scrollPosition;
                    final int scrollOffset = record.scrollYOffset;

                    // A position of -1 is not restored.
                    if (scrollPos != -1) {

                        // The new adapter has no children laid out yet, so the scroll is deferred
                        // until the next global layout pass.
                        ViewTreeObserver viewTreeObserver = newRecycler.getViewTreeObserver();

                        if (viewTreeObserver.isAlive()) {

                            final RecyclerView.LayoutManager toLayoutManager = newLayout;

                            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {

                                    try {

                                        // Each manager type is cast so that
                                        // scrollToPositionWithOffset can restore both the position
                                        // and the saved pixel offset.
                                        if (toLayoutManager instanceof StaggeredGridLayoutManager) {
                                            ((StaggeredGridLayoutManager)toLayoutManager)
                                                    .scrollToPositionWithOffset(scrollPos, scrollOffset);
                                        } else if (toLayoutManager instanceof GridLayoutManager) {
                                            ((GridLayoutManager)toLayoutManager)
                                                    .scrollToPositionWithOffset(scrollPos, scrollOffset);
                                        } else if (toLayoutManager instanceof LinearLayoutManager) {
                                            ((LinearLayoutManager)toLayoutManager)
                                                    .scrollToPositionWithOffset(scrollPos, scrollOffset);
                                        }

                                        // The listener removes itself only after the scroll
                                        // succeeds. If the scroll throws, it stays registered and
                                        // tries again on the next layout.
                                        ViewUtils.removeLayoutListener(newRecycler, this);

                                    } catch (Exception ignored) { }
                                }
                            });
                        }
                    }
                }
            } else if (bufferedScrollPosition>0&&
                       newLayout!=null&&
                       bufferedScrollPosition < newLayout.getItemCount()) {
                // Reached on a forward swap, or when newLayout is null. It uses the same 0 <
                // position < item count rule as setAdapter.
                newLayout.scrollToPosition(bufferedScrollPosition);
            }

            // Example with a width of 1080 and the current view at x 0. Forward: the outgoing view
            // slides 0 to -1080 and the incoming view slides 1080 to 0. Backward: the outgoing
            // view slides 0 to 1080 and the incoming view slides -1080 to 0.
            final float startAXPos = menuRecycler.getX();
            final float newApos = -getWidth();
            final float startBXPos = getWidth();
            final float newBPos = startAXPos;

            // Set before the slides start. It is cleared only by slideFinished, which is attached
            // to the incoming view's animation.
            isAnimating = true;

            Animations.AnimationEventListener slideFinished = new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    isAnimating = false;
                    if (finishedListener!=null) {
                        finishedListener.onAnimationFinished();
                    }
                    if (reRunOnFinish) {
                        // Cleared before the rerun, so a request arriving during the rerun's own
                        // slide is buffered again. The rerun starts after the caller's listener
                        // has run.
                        reRunOnFinish = false;
                        swapAdapter(bufferedAdapter,
                                    bufferedLayoutManager,
                                    bufferedFinishedListener,
                                    bufferedBackwards,
                                    bufferedHiddenIndex,
                                    SlideInRecyclerView.this.bufferedScrollPosition);
                    }
                }
            };

            if (goingBackwards) {

                if (!mainIsOutOfFocus) {
                    Animations.x(menuRecycler,
                                 0.0f,
                                 startBXPos,
                                 null,
                                 ANIM.shortDuration,
                                 ANIM);
                }

                if (!secondIsOutOfFocus) {
                    Animations.x(newRecycler,
                                 newApos,
                                 0.0f,
                                 slideFinished,
                                 ANIM.shortDuration,
                                 ANIM);
                }

            } else {

                if (!mainIsOutOfFocus) {
                    Animations.x(menuRecycler, startAXPos, newApos, null, ANIM.shortDuration, ANIM);
                }

                if (!secondIsOutOfFocus) {
                    Animations.x(newRecycler,
                                 startBXPos,
                                 newBPos,
                                 slideFinished,
                                 ANIM.shortDuration,
                                 ANIM);
                }
            }

            // The flip happens immediately, not at the end of the slide, so the getCurrent methods
            // already report the incoming view while it is moving.
            currentView = (currentView==VIEW_1) ? VIEW_2 : VIEW_1;
        }
    }
}
