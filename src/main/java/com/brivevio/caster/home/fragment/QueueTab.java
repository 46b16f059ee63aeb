/*
 * Shows the app's playback queue in a home tab, reading the items from ExtendedApp and rebuilding
 * the list whenever the app reports a change. The first read registers queueChangeListener and
 * keeps the list it returns. Each later change event is posted through handler, copies the queue
 * again and rebuilds the view with a new QueueAdapter and item touch helper. The only saved state
 * is the scroll position: applyState stores it in scrollPosition, and the next rebuild scrolls
 * there and then resets it to -1. Adapter events other than drag toggling are passed on to the
 * inherited listener.
 */
package com.brivevio.caster.home.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.home.adapters.QueueAdapter;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ScreenUtils;

import java.util.ArrayList;

public class QueueTab extends BaseHomeFragment  {

    // data
    private ArrayList<MediaItem> queueItems;

    // view
    private RelativeLayout layout;
    private QueueAdapter queueAdapter;
    private ViewState pendingState;
    /**
     * The context from onAttach, cleared in onDestroy; queue reads and rebuilds return early
     * without it.
     */
    private Context context2;
    /**
     * The last drag mode the adapter reported, passed to each new QueueAdapter so that rebuilds
     * keep it.
     */
    private boolean dragEnabled;

    // state
    private boolean viewCreated = false;
    /**
     * Set by applyState and used by the next rebuild.
     */
    private int scrollPosition;

    @Override
    public ViewState saveState() {
        // scrollOffset is the first fully visible item; null is returned before a layout exists.
        if (layout != null) {
            ViewState state = new ViewState();
            SlideInRecyclerView inRecyclerView = (SlideInRecyclerView)
                    layout.findViewById(R.id.home_queue_recyclerview);
            if (inRecyclerView != null) {
                RecyclerView.LayoutManager manager = inRecyclerView.getCurrentLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) manager;
                    state.scrollOffset = llm.findFirstCompletelyVisibleItemPosition();
                }
            }
            return state;
        }
        return null;
    }

    @Override
    public void applyState(ViewState state, boolean animate) {
        if (state != null && layout != null) {
            boolean updated = false;
            SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_queue_recyclerview);
            if (inRecyclerView != null) {
                RecyclerView.LayoutManager manager = inRecyclerView.getCurrentLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) manager;
                    int position = llm.findFirstCompletelyVisibleItemPosition();
                    if (position != state.scrollOffset) {
                        scrollPosition = state.scrollOffset;
                        updated = true;
                    }
                }
            }
            // viewCreated stops a refresh inside onCreateView, which rebuilds right after applying
            // the state.
            if ((updated || animate) && !viewCreated) {
                refreshQueueView();
            }
        } else {
            // With no layout yet, the state is held, and onCreateView clears it once it has been
            // applied.
            pendingState = state;
        }
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onShown() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // establish base layout
        layout = (RelativeLayout) inflater.inflate(R.layout.home_queue_fragment, container, false);
        viewCreated = true;

        // apply our saved state if we have one
        if (pendingState != null) {
            applyState(pendingState, false);
            pendingState = null;
        }
        
        // refresh our layout
        refreshQueueView();

        // return our layout
        return layout;
    }

    public interface QueueTabCallback {
        void onCloseRequested();
        void onItemRemoved(int position);
        void onItemPlayed(String id);
        void onDragEnabledChanged(boolean enabled);
    }

    private void refreshQueueView() {
        rebuildQueueView();
    }

    /**
     * Queue-change events are posted through this handler, so reloadQueue runs on the thread that
     * created the fragment rather than on the one that sent the event.
     */
    private final Handler handler = new Handler();

    private final ExtendedApp.QueueListener queueChangeListener = new ExtendedApp.QueueListener() {
        @Override
        public void onQueueChanged() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadQueue();
                }
            });
        }
    };

    /**
     * The first call that has a context registers the listener and keeps the list ExtendedApp
     * returns. Later calls return the stored list until reloadQueue or onDestroy replaces it.
     */
    private ArrayList<MediaItem> getQueueItems() {
        if (queueItems == null && context2 != null) {
            queueItems = ((ExtendedApp)context2.getApplicationContext()).addQueueListener(queueChangeListener);
        }
        return queueItems;
    }

    private void reloadQueue() {
        try {
            if (context2 != null) {
                // A fresh copy replaces the list and the view is rebuilt; any exception from the
                // cast, the copy or the rebuild is swallowed.
                queueItems = ((ExtendedApp) context2.getApplicationContext()).copyQueue();
                rebuildQueueView();
            }
        } catch (Exception e) {
            // nothing we can do about this
        }
    }

    private void rebuildQueueView() {
        if (layout != null && context2 != null) {
            final SlideInRecyclerView inRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_queue_recyclerview);
            TextView tv = (TextView) layout.findViewById(R.id.home_queue_no_items_notice);
            // we must ensure application is still alive or we shouldn't run
            ExtendedApp app = (ExtendedApp)context2.getApplicationContext();
            if (app != null && inRecyclerView != null && tv != null) {
                // grab our items
                ArrayList<MediaItem> items = getQueueItems();
                // Every rebuild creates a new adapter and a new touch helper; stable ids let the
                // RecyclerView match rows across updates.
                if (items != null && items.size() > 0) {
                    queueAdapter = new QueueAdapter(settings, context2, items,
                            adapterCallback, dragEnabled);
                    queueAdapter.setHasStableIds(true);
                    boolean isLandscape = context2.getResources().getConfiguration()
                            .orientation == Configuration.ORIENTATION_LANDSCAPE;
                    LinearLayoutManager manager = isLandscape ?
                            new GridLayoutManager(context2, 2) : new LinearLayoutManager(context2);
                    // In the two-column landscape grid, spanSizeLookup makes position 0 span both
                    // columns.
                    if (isLandscape) {
                        ((GridLayoutManager)manager).setSpanSizeLookup(spanSizeLookup);
                    }
                    final TouchHelperCallback callback = new TouchHelperCallback(queueAdapter);
                    final ExtendedItemTouchHelper touchHelper = new ExtendedItemTouchHelper(callback);
                    // 8dp at the sides and 16dp at the bottom, converted to pixels for the current
                    // density, for example 24px and 48px at 3x.
                    int margin = ScreenUtils.dpToPx(context2.getResources(), 8);
                    inRecyclerView.setLeftPadding(margin);
                    inRecyclerView.setRightPadding(margin);
                    inRecyclerView.setBottomPadding(ScreenUtils.dpToPx(context2.getResources(), 16));
                    // The touch helper is attached only when the set-adapter animation finishes,
                    // to whichever inner RecyclerView is current at that moment.
                    inRecyclerView.setAdapter(queueAdapter, manager, new Animations.AnimationEventListener() {
                        @Override
                        public void onAnimationFinished() {
                            touchHelper.attachToRecyclerView(inRecyclerView.getCurrentRecyclerView());
                        }
                    }, scrollPosition);
                    tv.setVisibility(View.GONE);
                    inRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    inRecyclerView.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            scrollPosition = -1; // reset this so that any queue changes don't reset position
            // Cleared even when no list was built, so that later applyState calls can refresh.
            viewCreated = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context2 = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layout != null) {
            try {
                ViewGroup vG = (ViewGroup) layout.getParent();
                if (vG != null) {
                    vG.removeAllViews();
                }
            } catch (Exception e) {
                // nothing to do here
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // clean-up our references before bailing
        layout = null;
        if (queueAdapter != null) {
            queueAdapter.clear();
        }
        try {
            queueItems = null;
            if (context2 != null) {
                ((ExtendedApp) context2.getApplicationContext()).removeQueueListener(queueChangeListener);
            }
        } catch (Exception e) {
        }
        context2 = null;
    }

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup =
            new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Position 0 spans both landscape columns; every other item takes one.
            return position == 0 ? 2 : 1;
        }
    };

    private final QueueTabCallback adapterCallback = new QueueTabCallback() {
        @Override
        public void onCloseRequested() {
            // A close request from the adapter becomes a scroll-to-top call on the inherited
            // listener.
            if (listener != null) {
                listener.onScrollToTop();
            }
        }

        @Override
        public void onItemPlayed(String id) {
            if (listener != null) {
                listener.onTitleChanged(id);
            }
        }

        @Override
        public void onDragEnabledChanged(boolean enabled) {
            // Stored so the next rebuild hands the same mode to its new adapter; the current
            // adapter's header follows it straight away.
            dragEnabled = enabled;
            if (queueAdapter != null) {
                queueAdapter.setShowHeader(enabled);
            }
        }

        @Override
        public void onItemRemoved(int position) {
            // The removed position is forwarded as onGroupSelected; queueItems is not changed
            // here.
            if (listener != null) {
                listener.onGroupSelected(position);
            }
        }
    };
}
