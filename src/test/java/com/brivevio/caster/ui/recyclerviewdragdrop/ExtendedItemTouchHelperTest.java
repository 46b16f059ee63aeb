/*
 * Builds a RecyclerView of four 100 px rows whose view type equals their position. Row 0 is a
 * plain ViewHolder, and rows 1 to 3 are Row holders, of which only row 3 can be swiped.
 * ExtendedItemTouchHelper is attached through a TouchHelperCallback on the adapter. Synthetic
 * MotionEvents then drive one drag and one swipe. Holder, adapter and swipe-listener callbacks all
 * append to one list, so the asserts check their order as well as their content.
 */
package com.brivevio.caster.ui.recyclerviewdragdrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.util.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Rows drag up/down and swipe left as each row allows; the list's adapter hears moves and dismissals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class ExtendedItemTouchHelperTest {

    /**
     * Shared by Row, Adapter and the swipe listener, so one list shows how their callbacks
     * interleave.
     */
    private final List<String> events = new ArrayList<>();

    /** A list row as the queue and playlists use them: movable, swipeable only where it says so. */
    private final class Row extends MovableViewHolder {
        final boolean swipe;
        Row(View v, boolean swipe) { super(v); this.swipe = swipe; }
        /**
         * Logs the adapter position at the start of a drag, which gives "start 1" for the dragged
         * row.
         */
        public void onStartedMoving() { events.add("start " + getAdapterPosition()); }
        public void onStoppedMoving() { events.add("stop"); }
        public boolean canMove() { return true; }
        public boolean canSwipe() { return swipe; }
        public void destroy() { }
        public void bindInvalidDataSet() { }
        public void setInitialDisplay(int viewType) { }
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TouchHelperCallback.TouchHelperAdapter {
        int count = 4;
        public int getItemCount() { return count; }
        /**
         * Using the position as the view type lets onCreateViewHolder choose each row's holder:
         * type 0 is the plain header and type 3 the only swipeable row.
         */
        public int getItemViewType(int position) { return position; }
        @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return type == 0 ? new RecyclerView.ViewHolder(v) { } : new Row(v, type == 3);
        }
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
        /**
         * Logs the move and notifies the RecyclerView, so the rows swap on screen as the drag
         * continues.
         */
        public void onItemMove(int from, int to) { events.add("move " + from + "->" + to); notifyItemMoved(from, to); }
        /**
         * count is lowered before notifyItemRemoved, so getItemCount already reports 3 when the
         * list updates.
         */
        public void onItemDismiss(int position) { events.add("dismiss " + position); count--; notifyItemRemoved(position); }
    }

    /**
     * Sends one single-pointer event with equal down and event times, recycles it, then idles 20
     * ms so the helper handles it before the next one.
     */
    private static void touch(RecyclerView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void dragMovesAndSwipeDismissesAllowedRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        activity.setContentView(list);
        // Lets layout place the rows at y 0, 100, 200 and 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ExtendedItemTouchHelper helper = new ExtendedItemTouchHelper(new TouchHelperCallback((Adapter) list.getAdapter()));
        helper.attachToRecyclerView(list);
        helper.assignItemSwipeListener(new ExtendedItemTouchHelper.OnItemSwipeListener() {
            public void onSwipeStarted(ScreenUtils.ViewBounds viewBounds) { events.add("swipe started"); }
            public void onSwipeFinished() { events.add("swipe finished"); }
        });

        // the header row neither drags nor swipes; row 1 drags but does not swipe
        helper.startDrag(list.findViewHolderForAdapterPosition(0));
        helper.startSwipe(list.findViewHolderForAdapterPosition(1));
        assertEquals("[]", events.toString());

        // drag row 1 down over row 2
        touch(list, MotionEvent.ACTION_DOWN, 50, 150);
        helper.startDrag(list.findViewHolderForAdapterPosition(1));
        // Moves down in 10 px steps to y 290, 140 px in all, taking row 1 past row 2's middle at
        // 250 and giving a single move 1->2.
        for (int y = 160; y <= 290; y += 10) touch(list, MotionEvent.ACTION_MOVE, 50, y);
        touch(list, MotionEvent.ACTION_UP, 50, 290);
        // Idles long enough for the drop to settle and onStoppedMoving to log "stop".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[start 1, move 1->2, stop]", events.toString());

        // swipe row 3 away to the left
        events.clear();
        // Row 3 spans y 300 to 400, so y 350 hits it.
        touch(list, MotionEvent.ACTION_DOWN, 300, 350);
        helper.startSwipe(list.findViewHolderForAdapterPosition(3));
        // Moves left in 20 px steps from 280 to 0, 300 px from the DOWN, far enough to dismiss the
        // row.
        for (int x = 280; x >= 0; x -= 20) touch(list, MotionEvent.ACTION_MOVE, x, 350);
        touch(list, MotionEvent.ACTION_UP, 0, 350);
        // Two seconds cover the swipe-away animation, so the dismissal and "swipe finished" are
        // logged in order after "swipe started".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[swipe started, dismiss 3, swipe finished]", events.toString());
    }
}
