/*
 * Shows a music list in a slide-in recycler view and, when an item is opened, lays a card over the
 * list that grows into a header with its own scrolling sub list. A main sort context, a sub-state
 * sort context with its related id, and flags for open sub state, artist album and active
 * transition are shared by every method. refreshLayout either reopens a cached item through
 * showItem or rebuilds the adapter through rebuildList. Opening runs showItem, startTransition,
 * the art load, finishTransition, animateTransitionIn and showSubList in that order.
 * handleBackPress unwinds these states one step at a time, and the saved-state methods carry them
 * and the slide-in back stack across recreation.
 */
package com.brivevio.caster.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.music.adapter.AudioAdapter;
import com.brivevio.caster.music.adapter.AudioHeaderAdapter;
import com.brivevio.caster.music.animation.PlayerTransitions;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.CellMetrics;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.holders.MediaSpacerViewHolder;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.animation.GroupAnimation;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * A Fragment whose state lives entirely in the fields below; public entry points are initialize,
 * setItems, onItemSelected, setSubState, setBottomPadding, refreshSubAdapter, resetAdapters and
 * handleBackPress.
 */
public class MusicBrowserFragment extends Fragment {

    /**
     * Inflated root; it holds the slide-in recycler, and the transition card is added to it as a
     * sibling on top of the list.
     */
    private RelativeLayout rootView;
    /**
     * Captured in onAttach; rebuildList, createTransitionViews, startTransition and showSubList
     * return early while it is null.
     */
    private Context context;

    /**
     * Set by initialize; receives playback and sort-context events and is also handed to every
     * adapter built here.
     */
    private MusicSelectionCallback selectionCallback;
    /**
     * Main list adapter; released before each rebuild and in onDestroy, and asked for a playback
     * request when the card thumbnail is tapped.
     */
    private AudioAdapter adapter;

    /**
     * Id of the item whose sub list is shown, passed to the adapter and to
     * MediaQueries.getMediaItems; bufferedArtistId keeps the previous id when an item is opened
     * from sort context 5.
     */
    private long subStateRelevantId;
    private long bufferedArtistId;
    /**
     * Views of the card over the list; set by startTransition and left in place by
     * removeTransitionView, which only detaches the card.
     */
    private AudioViewBuilder.GridViews transitionViews;
    /**
     * Binding of the last item whose transition finished; it is also stored in the application so
     * refreshLayout can reopen the item after the fragment is recreated.
     */
    private AudioViewBuilder.ItemBinding cachedTransition;
    private AudioHeaderAdapter subListAdapter;
    /**
     * Items from setItems, read only when the main sort context is 9.
     */
    private MediaQueries.MediaItem[] pendingItems;

    /**
     * subStateOpen means a sub list or card is shown, selectionPending means onItemChosen opened a
     * sub state that back must undo first, needsRefresh makes closeTransition rebuild instead of
     * animating back, animating defers dispatchReady, and transitionActive means the card is open.
     */
    private boolean subStateOpen, needsRefresh, artistAlbumOpen, animating, pendingAnimateFlag, transitionActive, selectionPending;
    /**
     * Ready callback held by dispatchReady while an animation runs, delivered by
     * finishAnimationListener.
     */
    private BaseViewHolder.TransitionReadyListener pendingReadyListener;
    /**
     * Marks the sort context as not yet set, so initialize only writes it the first time and a
     * value restored from saved state is kept.
     */
    private final byte defaultSortContext = -1;
    private byte currentSortContext = defaultSortContext, currentSubStateSortContext = -1;
    /**
     * Position of the opened cell, or -1 for none; bottomPadding is remembered so recyclers built
     * later get the same inset.
     */
    private int invalidatedPosition = -1, bottomPadding = 0;
    private AnimationConfig.Timings animationSettings;

    /**
     * Passed to the list swap in closeSubState; once it ends, animating is cleared so
     * dispatchReady can clear the opened cell's selection and deliver any held ready callback.
     */
    private final Animations.AnimationEventListener finishAnimationListener = new Animations.AnimationEventListener() {
        @Override
        public void onAnimationFinished() {
            animating = false;
            dispatchReady(pendingReadyListener, pendingAnimateFlag);
        }
    };

    /**
     * Given to each AudioAdapter built outside sort context 9, so list cells can open sub states
     * and item cards.
     */
    private final ItemActionListener itemListener = new ItemActionListener() {
        @Override
        public void onItemChosen(MediaQueries.MediaItem item) {
            // A chosen item opens sub-state sort 5 for its id as a pending selection; rebuildList
            // is called directly, so a cached card is not replayed and the list swaps with an
            // animation.
            if (item != null) {
                subStateOpen = true;
                selectionPending = true;
                currentSubStateSortContext = 5;
                subStateRelevantId = item.mediaId;
                rebuildList(true, false, null);
            }
        }

        // Cells opening an item go through showItem with returningFromSubList true, which makes
        // startTransition build the full card holder rather than the padding-only one.
        @Override
        public void onItemTransition(MediaQueries.MediaItem item, CellMetrics metrics, ScreenUtils.ViewBounds bounds,
                                     byte subStateSort, int position, BaseViewHolder.TransitionReadyListener readyListener) {
            showItem(item, metrics, bounds, subStateSort, position, readyListener, true);
        }
    };

    /**
     * Runs when the sub list has slid into place in showSubList; the card's own thumbnail and
     * color block are hidden because the sub list header now covers them.
     */
    private final Animations.AnimationEventListener transitionOutListener = new Animations.AnimationEventListener() {
        @Override
        public void onAnimationFinished() {
            if (transitionViews != null) {
                transitionViews.thumb.setVisibility(View.INVISIBLE);
                transitionViews.colorContainer.setVisibility(View.INVISIBLE);
            }

            if (subListAdapter != null) {
                subListAdapter.refreshCurrentItem();
            }
        }
    };

    /**
     * Runs when animateExpand ends: list selections are cleared and the card is detached from the
     * root.
     */
    private final Animations.AnimationEventListener groupAnimationListener = new Animations.AnimationEventListener() {
        @Override
        public void onAnimationFinished() {
            resetAdapters();
            removeTransitionView();
        }
    };

    /**
     * Forwards taps on sub list rows to notifySubItemSelected with the row position and the sub
     * list's items.
     */
    private final AudioHeaderAdapter.ItemSelectListener adapterSelectionListener = new AudioHeaderAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int position, MediaQueries.MediaItem[] itemList) {
            notifySubItemSelected(position, itemList);
        }
    };

    /**
     * Android recreates fragments through this public no-argument constructor, so state comes back
     * through the Bundle rather than arguments.
     */
    public MusicBrowserFragment() {}

    /**
     * Unwinds in priority order: an open card first, then a pending selection, then an artist sub
     * state under main context 1; false means nothing was unwound and the host should handle back
     * itself.
     */
    public boolean handleBackPress() {
        if (transitionActive) {
            closeTransition();
            return true;
        } else if (selectionPending) {
            // Undoing a pending selection returns to sub-state context 1 with no related id and
            // swaps the list back, restoring the invalidated position kept by the slide-in view.
            this.currentSubStateSortContext = 1;
            this.subStateRelevantId = -1;
            selectionPending = false;
            subStateOpen = false;
            rebuildList(true, true, null);
            return true;
        } else if (subStateOpen && currentSortContext == 1) {
            closeSubState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The context and animation timings are taken here, before onCreateView, because every later
     * build step reads them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.animationSettings = AnimationConfig.getInstance().getTimings();
    }

    /**
     * State is written only while the view exists; without it the sort-context key is absent and
     * onCreateView falls back to context 0.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        if (rootView != null) {
            SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
            SlideInRecyclerView.PreviousStateRecord[] records = slideInRecyclerView.getBackStack();
            // The back stack is flattened to three ints per record, hidden index, scroll position
            // and Y offset, so two records become six ints; an empty stack writes no key at all.
            if (records != null && records.length > 0) {
                // save data from internal back stack
                int size = records.length;
                int[] outArray = new int[size * 3];
                int current;
                for (int i = 0; i < size; i++) {
                    current = i * 3;
                    outArray[current] = records[i].hiddenItemIndex;
                    outArray[current + 1] = records[i].scrollPosition;
                    outArray[current + 2] = records[i].scrollYOffset;
                }

                saveInstanceState.putIntArray("backStack", outArray);
            }

            saveInstanceState.putByte("currentSortContext", currentSortContext);
            saveInstanceState.putLong("currentSubStateRelevantID", subStateRelevantId);
            saveInstanceState.putByte("currentSubStateSortContext", currentSubStateSortContext);
            saveInstanceState.putLong("bufferedArtistID", bufferedArtistId);
            saveInstanceState.putBoolean("isSubStateOpen", subStateOpen);
            saveInstanceState.putInt("currentInvalidatedPosition", invalidatedPosition);
            saveInstanceState.putBoolean("isArtistAlbumOpen", artistAlbumOpen);
        }
    }

    /**
     * Padding is applied to the main list and to any open sub list, then stored so rebuildList and
     * showSubList apply it to recyclers created later.
     */
    public void setBottomPadding(int bottomPadding) {
        if (rootView != null) {
            SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
            if (slideInRecyclerView != null) {
                slideInRecyclerView.setBottomPadding(bottomPadding);
            }
        }

        if (transitionViews != null && transitionViews.recycler != null) {
            transitionViews.recycler.setBottomPadding(bottomPadding);
        }

        this.bottomPadding = bottomPadding;
    }

    /**
     * The sort context is written only while it still holds the -1 default, so repeated calls or a
     * restored state do not overwrite it; the callback is always replaced.
     */
    public void initialize(byte sortContext, MusicSelectionCallback selectionCallback) {
        if (currentSortContext == defaultSortContext)
            currentSortContext = sortContext;

        this.selectionCallback = selectionCallback;
    }

    /**
     * Columns depend on device type, orientation and whether a sub state is open: a landscape
     * tablet gets 5 or 2, a portrait tablet or landscape phone 3 or 1, a portrait phone 2 or 1. An
     * open artist sub state under main context 1, with no album open, is always forced to 2
     * columns.
     */
    private int computeColumnCount() {
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isSubStateClosed = !subStateOpen;

        int cols;
        if (isTablet && isLandscape) {
            cols = (isSubStateClosed) ? 5 : 2;
        } else if (isTablet && !isLandscape) {
            cols = (isSubStateClosed) ? 3 : 1;
        } else if (!isTablet && isLandscape) {
            cols = (isSubStateClosed) ? 3 : 1;
        } else {
            cols = (isSubStateClosed) ? 2 : 1;
        }

        // check for artist albums
        if (subStateOpen && currentSortContext == 1 && !artistAlbumOpen)
            cols = 2;

        return cols;
    }

    /**
     * Restores state and the back stack before refreshLayout builds the list without animation, so
     * the first adapter already sees the restored sort contexts.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--------- inflate the layout xml
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_slidein_recyclerview, container, false);

        if (savedInstanceState != null) {
            // Missing keys fall back to Bundle defaults, so ids become 0 and flags false, while
            // the sort context is set to 0 explicitly.
            this.currentSortContext = (savedInstanceState.containsKey("currentSortContext")) ? savedInstanceState.getByte("currentSortContext") : (byte) 0;
            this.currentSubStateSortContext = savedInstanceState.getByte("currentSubStateSortContext");
            this.subStateRelevantId = savedInstanceState.getLong("currentSubStateRelevantID");
            this.invalidatedPosition = savedInstanceState.getInt("currentInvalidatedPosition");
            this.subStateOpen = savedInstanceState.getBoolean("isSubStateOpen");
            this.bufferedArtistId = savedInstanceState.getLong("bufferedArtistID");
            this.artistAlbumOpen = savedInstanceState.getBoolean("isArtistAlbumOpen");

            if (savedInstanceState.containsKey("backStack")) {
                int[] savedArray = savedInstanceState.getIntArray("backStack");
                if (savedArray != null && savedArray.length > 0) {

                    // Record count is the array length divided by three, so six ints rebuild two
                    // records.
                    int length = Math.round((float) savedArray.length / 3f);
                    if (length > 0) {
                        SlideInRecyclerView.PreviousStateRecord[] recordArray = new SlideInRecyclerView.PreviousStateRecord[length];
                        int current;
                        for (int i = 0; i < length; i++) {
                            current = i * 3;
                            recordArray[i] = new SlideInRecyclerView.PreviousStateRecord();
                            recordArray[i].hiddenItemIndex = savedArray[current];
                            recordArray[i].scrollPosition = savedArray[current + 1];
                            recordArray[i].scrollYOffset = savedArray[current + 2];
                        }

                        // The back stack goes onto the slide-in view before the adapter is set at
                        // the end of this method.
                        SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
                        if (slideInRecyclerView != null) {
                            slideInRecyclerView.setBackStack(recordArray);
                        }
                    }
                }
            }
        }

        // If a sub state was open and a binding is cached in the application, this reopens the
        // card instead of rebuilding the list.
        this.refreshLayout(false, false, null);
        return rootView;
    }

    /**
     * Maps the main context back to its parent list: 6 becomes 2, 5 stays in 1, 8 in 4 and 7 in 3;
     * other values are left as they are. animating is set before the refresh so dispatchReady
     * defers until the swap listener fires, and with subStateOpen false refreshLayout goes
     * straight to an animated rebuild that restores the invalidated position.
     */
    private void closeSubState() {
        // map the sub state sort context back to its parent list context
        if (currentSortContext == 6)
            this.currentSortContext = 2;
        else if (currentSortContext == 1 || currentSortContext == 5)
            this.currentSortContext = 1;
        else if (currentSortContext == 4 || currentSortContext == 8)
            this.currentSortContext = 4;
        else if (currentSortContext == 3 || currentSortContext == 7)
            this.currentSortContext = 3;

        currentSubStateSortContext = -1;
        artistAlbumOpen = false;
        subStateOpen = false;
        animating = true;
        this.refreshLayout(true, true, finishAnimationListener);
    }

    /**
     * Clears selections on both the shown and buffered adapters of the slide-in view, only when
     * they are AudioAdapters, and resets the invalidated position on both the view and this
     * fragment.
     */
    public void resetAdapters() {
        RecyclerView.Adapter currentAdapter, bufferedAdapter;
        SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
        if (slideInRecyclerView != null) {
            currentAdapter = slideInRecyclerView.getCurrentAdapter();
            bufferedAdapter = slideInRecyclerView.getBufferedAdapter();

            slideInRecyclerView.clearInvalidatedPosition();
            if (currentAdapter instanceof AudioAdapter) {
                ((AudioAdapter) currentAdapter).clearAllSelections();
            }

            if (bufferedAdapter instanceof AudioAdapter) {
                ((AudioAdapter) bufferedAdapter).clearAllSelections();
            }
        }

        this.invalidatedPosition = -1;
    }

    /**
     * Acts only while the card is open; otherwise there is no sub list to refresh.
     */
    public void refreshSubAdapter() {
        if (transitionActive) {
            if (subListAdapter != null) {
                subListAdapter.refreshCurrentItem();
            }
        }
    }

    /**
     * With no animation running, the opened cell's selection is cleared and the listener fired at
     * once; during an animation both are stored and replayed by finishAnimationListener.
     */
    private void dispatchReady(BaseViewHolder.TransitionReadyListener listener, boolean transitioning) {
        if (!animating) {
            RecyclerView.Adapter currentAdapter = ((SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview)).getCurrentAdapter();
            if (currentAdapter instanceof AudioAdapter) {
                ((AudioAdapter) currentAdapter).clearItemSelection(invalidatedPosition, transitioning);
            }

            if (listener != null) {
                listener.onReady();
            }

            this.pendingReadyListener = null;
        } else {
            this.pendingAnimateFlag = transitioning;
            this.pendingReadyListener = listener;
        }
    }

    /**
     * Public entry for opening an item; its rating field is used as the sort type. Types 6 and 8
     * set the sub state without a refresh and open the card with needsRefresh set, so closing
     * later rebuilds the list rather than animating back. Any other type refreshes the layout
     * through setSubState, and type 5 also marks a pending selection so back undoes it first.
     */
    public void onItemSelected(MediaQueries.MediaItem item, CellMetrics album, ScreenUtils.ViewBounds bounds) {
        byte sortType = item.rating;
        long relevantId = item.mediaId;
        boolean enableSubStateHeader = sortType == 6 || sortType == 8;
        if (sortType == 5) {
            selectionPending = true;
            subStateOpen = true;
        }

        this.setSubState(sortType, relevantId, false, !enableSubStateHeader);
        // An earlier card is detached first so two cards never stack on the root.
        if (this.transitionActive)
            this.removeTransitionView();

        if (enableSubStateHeader) {
            this.needsRefresh = true;
            this.showItem(item, album, bounds, sortType, 0, null, false);
        }
    }

    /**
     * Sub-state 6 forces main context 2 and 5 forces main context 1; other types leave the main
     * context unchanged. The layout is refreshed only when refreshLayout is true, with
     * needsAdapterRefresh choosing an animated swap.
     */
    public void setSubState(byte subStateSortType, long relatedId, boolean needsAdapterRefresh, boolean refreshLayout) {
        // set main sort type to match the sub state
        if (subStateSortType == 6)
            this.currentSortContext = 2;
        else if (subStateSortType == 5)
            this.currentSortContext = 1;

        this.currentSubStateSortContext = subStateSortType;
        this.subStateRelevantId = relatedId;
        if (refreshLayout) {
            this.subStateOpen = true;
            this.refreshLayout(needsAdapterRefresh, false, null);
        }
    }

    /**
     * Returns without change when the item or bounds are null. Maps the list's sort context to a
     * sub-state context: 2 to 6, 1 to 5, 3 to 7, 4 to 8, and 5 to 6 as an artist album; other
     * values keep the current sub-state context. For 5, the id already held, set earlier by
     * onItemChosen, is buffered as the artist id before the item's own id replaces it, and no cell
     * stays invalidated.
     */
    private void showItem(MediaQueries.MediaItem item, CellMetrics album, ScreenUtils.ViewBounds bounds, byte sortContext, int position, BaseViewHolder.TransitionReadyListener readyListener, boolean returningFromSubList) {
        if (item == null || bounds == null) {
            return;
        }

        boolean expandArtistAlbum = false;
        this.invalidatedPosition = position;
        if (sortContext != 5)
            subStateRelevantId = item.mediaId;

        subStateOpen = true;
        if (sortContext == 2) {
            this.currentSubStateSortContext = 6;
        } else if (sortContext == 1) {
            this.currentSubStateSortContext = 5;
        } else if (sortContext == 3) {
            this.currentSubStateSortContext = 7;
        } else if (sortContext == 4) {
            this.currentSubStateSortContext = 8;
        } else if (sortContext == 5) {
            this.currentSubStateSortContext = 6;
            this.invalidatedPosition = -1;
            expandArtistAlbum = true;
            bufferedArtistId = subStateRelevantId;
            subStateRelevantId = item.mediaId;
        }

        // cached transition
        AudioViewBuilder.ItemBinding transition = new AudioViewBuilder.ItemBinding();
        transition.item = item;
        transition.bounds = bounds;
        transition.album = album;

        // handle null album
        if (transition.album == null) {
            transition.album = CellMetrics.create(context.getResources(), transition.item.albumId);
        }

        // artistAlbumOpen only records whether this item came from context 5; computeColumnCount
        // and rebuildList read it when the list is rebuilt.
        if (expandArtistAlbum) {
            this.artistAlbumOpen = true;
            this.startTransition(transition, returningFromSubList, readyListener);
        } else {
            this.artistAlbumOpen = false;
            this.startTransition(transition, returningFromSubList, readyListener);
        }
    }

    /**
     * With a sub state open and no cached binding, the application's binding is fetched and
     * needsRefresh set, so the next close rebuilds rather than animating back. A binding replays
     * showItem with the main context and position -1 and skips the rebuild; without one the sub
     * state is dropped unless a selection is pending.
     */
    private void refreshLayout(boolean animate, boolean restoreInvalidation, Animations.AnimationEventListener animationEventListener) {
        boolean rebuild = true;

        if (subStateOpen) {
            if (cachedTransition == null && getActivity() != null) {
                cachedTransition = ((ExtendedApp) getActivity().getApplicationContext()).getCurrentBinding();
                needsRefresh = true;
            }

            if (cachedTransition != null) {
                rebuild = false;
                showItem(cachedTransition.item, cachedTransition.album, cachedTransition.bounds, currentSortContext, -1, null, false);
            } else if (!selectionPending) {
                subStateOpen = false;
            }
        }

        if (rebuild)
            rebuildList(animate, restoreInvalidation, animationEventListener);
    }

    /**
     * Builds a new adapter and layout manager for the current state and hands them to the slide-in
     * view. The grid is used when no sub state is open or when sub-state 5 shows an artist without
     * an open album; otherwise rows are a plain list.
     */
    private void rebuildList(boolean animate, boolean restoreInternal, Animations.AnimationEventListener animationEventListener) {
        if (rootView == null || context == null)
            return;

        SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
        boolean engageGrid = (!subStateOpen) || (currentSubStateSortContext == 5 && !artistAlbumOpen);

        int columns = computeColumnCount();
        int screenShadowPadding = ScreenUtils.dpToPx(context, 8);
        int[] size = ScreenUtils.getScreenSize(context, (getActivity() != null) ? getActivity().getWindowManager() : null);
        // Cell width splits the screen after outer and gap padding: a 1080 px screen with 24 px
        // padding and 2 columns gives (1080 - 48 - 24) / 2 = 504.
        int width = Math.round((float) (size[0] - (screenShadowPadding * 2) - (screenShadowPadding * (columns - 1))) / (float) columns);
        // The old position is kept for swapAdapter because the restore step below may overwrite
        // the field.
        int previousInvalidated = invalidatedPosition;
        // A previous invalidated position is read from the slide-in view only for animated
        // restores; any other build starts with -1.
        int currentInvalidated = (animate && restoreInternal) ? slideInRecyclerView.getPreviousInvalidatedPosition() : -1;

        // release previous adapter to clean up resources
        if (adapter != null) {
            // The old adapter is released before being replaced so its resources are not held by
            // two adapters at once.
            adapter.release();
        }

        LinearLayoutManager linearLayoutManager;
        if (engageGrid) {
            linearLayoutManager = new GridLayoutManager(context, computeColumnCount());
        } else {
            linearLayoutManager = new LinearLayoutManager(context);
        }

        // list built from the items supplied through setItems
        if (currentSortContext == 9) {
            // Without setItems having been called, context 9 shows an empty list rather than
            // failing.
            MediaQueries.MediaItem[] items = (pendingItems != null) ? pendingItems : new MediaQueries.MediaItem[0];

            adapter = new AudioAdapter(context, items, (byte) 0, width, selectionCallback, 1, -1);
            if (linearLayoutManager instanceof GridLayoutManager) {
                // playing items span the whole row
                ((GridLayoutManager) linearLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A playing item spans the whole row and every other item one column, so
                        // with 3 columns a playing item gets span 3; null entries or positions
                        // outside the array get 1.
                        return (pendingItems != null && position >= 0 && position < pendingItems.length && pendingItems[position] != null) ? ((pendingItems[position].playing) ? computeColumnCount() : 1) : 1;
                    }
                });
            }
        } else {
            // build the adapter
            adapter = new AudioAdapter(context, (this.subStateOpen) ? currentSubStateSortContext : currentSortContext, (byte) ((engageGrid) ? 0 : 1), (subStateOpen) ? this.subStateRelevantId : 0, width, selectionCallback, itemListener, columns, currentInvalidated);
        }

        // set invalidation position
        if (restoreInternal)
            invalidatedPosition = currentInvalidated;

        // add padding
        slideInRecyclerView.setTopPadding((engageGrid) ? 0 : screenShadowPadding);
        slideInRecyclerView.setRightPadding(screenShadowPadding);
        slideInRecyclerView.setItemAnimator(null);
        // The bottom inset is the stored padding when it is set or in grid mode; a list with no
        // stored padding gets the 8 dp shadow padding instead.
        slideInRecyclerView.setBottomPadding((bottomPadding > 0 || engageGrid) ? bottomPadding : screenShadowPadding);

        // An animated build swaps with the old invalidated position so the slide-in view can
        // restore it; otherwise the adapter is set directly.
        if (animate)
            slideInRecyclerView.swapAdapter(adapter, linearLayoutManager, animationEventListener, restoreInternal, previousInvalidated, 0);
        else
            slideInRecyclerView.setAdapter(adapter, linearLayoutManager, animationEventListener, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Clears every child of the container the root was attached to, ignoring any failure.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null)
                    parent.removeAllViews();
            } catch (Exception e) {
                // oh well, do nothing
            }
        }
    }

    /**
     * Returns null without a context. Width is the screen width, minus the navigation bar in
     * landscape, and is used only by the padding-only holder.
     */
    private AudioViewBuilder.GridViews createTransitionViews(AudioViewBuilder.ItemBinding item, boolean usePaddingOnly) {
        if (context != null) {
            int width = rootView.getWidth();

            if (context != null) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                width = ScreenUtils.getScreenSize(context, windowManager)[0];
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    width -= ScreenUtils.getNavigationBarWidth(context, windowManager);
            }

            return (usePaddingOnly) ? AudioViewBuilder.createGridHolderSized(rootView, context, item, width) : AudioViewBuilder.createGridHolder(context, rootView, item);
        } else {
            return null;
        }
    }

    /**
     * transitionActive is set as soon as a context exists, before the card views are built. The
     * card is added hidden and the color container is placed by Y after its BELOW rule is cleared.
     * With album art, the image loads into the header thumbnail, the card thumbnail swaps to it,
     * and only then finishTransition and the ready listener run; without art both thumbnails show
     * fallback art and finishing happens at once.
     */
    private void startTransition(final AudioViewBuilder.ItemBinding item, final boolean usePadding, final BaseViewHolder.TransitionReadyListener readyListener) {
        if (this.context == null)
            return;
        else
            transitionActive = true;

        // create base holder and keep state
        this.transitionViews = createTransitionViews(item, !usePadding);
        if (transitionViews == null)
            return;

        RelativeLayout.LayoutParams params;
        transitionViews.card.setVisibility(View.INVISIBLE);
        params = (RelativeLayout.LayoutParams) transitionViews.colorContainer.getLayoutParams();
        // remove relative rule
        params.addRule(RelativeLayout.BELOW, 0);

        transitionViews.colorContainer.setY(item.bounds.otherHeight);
        // add the main card
        rootView.addView(transitionViews.card);
        // look up the album art
        final String artPath = MusicLibrary.getInstance().getAlbumArt(context, item.item.albumId);
        // tapping the thumbnail plays the whole sub list
        transitionViews.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transitionViews != null && adapter != null) {
                    AudioViewBuilder.LayoutState state = adapter.createPlaybackRequest();
                    if (state != null) {
                        MediaQueries.MediaItem[] items = state.items;
                        // The items are moved out of the state before the callback, so the state
                        // passed on no longer carries the list.
                        state.items = null;
                        if (selectionCallback != null)
                            selectionCallback.onItemsSelectedWithState(items, 0, state);
                    }
                }
            }
        });
        // create the header views
        AudioViewBuilder.FocusHeaderViews header = AudioViewBuilder.createFocusHeader(transitionViews.card, context, item);
        ViewUtils.setElevationCompat(header.root, 0);
        header.root.setVisibility(View.INVISIBLE);
        // position the header views
        final MediaSpacerViewHolder spacer = new MediaSpacerViewHolder(header.root);
        // The header is laid out collapsed and stays invisible; the spacer wrapping it is later
        // the sub list's first row.
        PlayerTransitions.layoutCollapsed(context, header, item, spacer);

        if (artPath != null && artPath.length() > 0) {
            transitionViews.thumb.setPadding(0, 0, 0, 0);
            final ImageLoader loader = new ImageLoader(context);
            loader.loadWithCallback(artPath, header.thumb, new ImageLoader.LoadListener() {
                @Override
                public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
                    loadTransitionImage(loader, artPath, item, spacer, usePadding, readyListener);
                }
            });
        } else {
            Resources resources = context.getResources();
            AudioViewBuilder.showFallbackArt(resources, header.thumb);
            AudioViewBuilder.showFallbackArt(resources, transitionViews.thumb.getCurrentView());
            this.finishTransition(item, usePadding, spacer);
            if (readyListener != null)
                readyListener.onReady();
        }
    }

    /**
     * Only when the card thumbnail, loader, path, item and spacer all exist; otherwise nothing
     * runs, including the ready listener.
     */
    private void loadTransitionImage(final ImageLoader loader, final String imagePath, final AudioViewBuilder.ItemBinding item, final MediaSpacerViewHolder spacer, final boolean usePadding, final BaseViewHolder.TransitionReadyListener readyListener) {
        if (transitionViews != null && transitionViews.thumb != null && loader != null && imagePath != null && item != null && spacer != null) {
            transitionViews.thumb.swapImage(loader, 160, imagePath, new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    finishTransition(item, usePadding, spacer);
                    if (readyListener != null)
                        readyListener.onReady();
                }
            }, false);
        }
    }

    /**
     * Runs once the card has finished growing. Loads the items for the current sub state and id,
     * builds a new recycler hidden with the stored bottom padding, adds it to the card and slides
     * it up from the card's height to 0, ending in transitionOutListener.
     */
    private void showSubList(MediaSpacerViewHolder spacer) {
        if (transitionViews != null && transitionViews.card != null && context != null) {
            MediaQueries.MediaItem[] data = MediaQueries.getMediaItems(context, currentSubStateSortContext, subStateRelevantId, true);
            subListAdapter = new AudioHeaderAdapter(context, data, spacer, selectionCallback, adapterSelectionListener);

            transitionViews.recycler = new SupportRecyclerView(context);
            transitionViews.recycler.setBottomPadding(this.bottomPadding);
            transitionViews.recycler.setVisibility(View.INVISIBLE);
            transitionViews.recycler.setLayoutManager(new LinearLayoutManager(context));
            transitionViews.recycler.setAdapter(subListAdapter);
            transitionViews.card.addView(transitionViews.recycler);
            Animations.y(transitionViews.recycler, transitionViews.card.getHeight(), 0, transitionOutListener, animationSettings.shortDuration, animationSettings);
        }
    }

    /**
     * When the sub list is scrolled to its top and a binding is cached, playback gets a layout
     * state whose square bounds sit 8 dp from the left at the recycler's top, sized at 55% of the
     * opened cell's width, so a 400 px cell gives 220 px. In every other case, including a failure
     * reading the layout manager, the plain onItemsSelected call is made.
     */
    private void notifySubItemSelected(final int position, final MediaQueries.MediaItem[] data) {
        if (selectionCallback != null) {
            boolean notified = false;

            if (transitionViews != null && transitionViews.recycler != null) {
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) transitionViews.recycler.getLayoutManager();
                    if (layoutManager != null && context != null && cachedTransition != null) {
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            try {
                                AudioViewBuilder.LayoutState state = new AudioViewBuilder.LayoutState();
                                state.item = data[position];
                                state.bounds = new ScreenUtils.ViewBounds();
                                ScreenUtils.ViewBounds recyclerBounds = ScreenUtils.getViewBounds(transitionViews.recycler, null, false);

                                Resources r = context.getResources();
                                int padding = ScreenUtils.dpToPx(r, 8);
                                state.bounds.parentX = padding;
                                state.bounds.x = state.bounds.parentX;
                                state.bounds.parentY = recyclerBounds.parentY;
                                state.bounds.otherParentX = state.bounds.parentX;
                                state.bounds.otherParentY = state.bounds.parentY;
                                state.bounds.width = Math.round(cachedTransition.bounds.width * .55f);
                                state.bounds.height = state.bounds.width;
                                state.bounds.otherWidth = state.bounds.width;
                                state.bounds.otherHeight = state.bounds.height;
                                state.orientation = r.getConfiguration().orientation;

                                selectionCallback.onItemsSelectedWithState(data, position, state);
                            } catch (Exception e) {
                                // ignore
                            }
                            notified = true;
                        }
                    }
                } catch (Exception e) {
                    notified = false;
                }
            }

            if (!notified)
                selectionCallback.onItemsSelected(data, position);
        }
    }

    /**
     * Stores the items and rebuilds at once without animation; the list shows them only under main
     * context 9.
     */
    public void setItems(MediaQueries.MediaItem[] items) {
        this.pendingItems = items;
        this.refreshLayout(false, false, null);
    }

    /**
     * Clears the open flags, slides the main list back in and makes the card's thumbnail and color
     * block visible again. With a cached binding, a sub list and no pending refresh, the sub list
     * slides down and animateExpand runs, with groupAnimationListener tidying up at the end.
     * Otherwise selections are reset, the card is removed and the list rebuilt at once. Either way
     * the sub-state context is cleared and the host is told the main context.
     */
    private void closeTransition() {
        this.transitionActive = false;
        this.subStateOpen = false;
        this.artistAlbumOpen = false;

        if (transitionViews != null) {
            final SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
            if (slideInRecyclerView != null)
                slideInRecyclerView.slideInCurrent();
            transitionViews.thumb.setVisibility(View.VISIBLE);
            transitionViews.colorContainer.setVisibility(View.VISIBLE);

            if (cachedTransition != null && transitionViews.recycler != null && !needsRefresh) {
                subListAdapter.hideHeader();
                Animations.y(transitionViews.recycler, 0, transitionViews.card.getHeight(), null, animationSettings.shortDuration, animationSettings);
                animateExpand(cachedTransition);
            } else {
                needsRefresh = false;
                this.resetAdapters();
                removeTransitionView();
                this.refreshLayout(false, false, null);
            }
        }

        this.currentSubStateSortContext = -1;
        if (selectionCallback != null)
            selectionCallback.onSortContextChanged(currentSortContext);
    }

    /**
     * Runs only when the slide-in view and callback both exist. The binding is cached here and in
     * the application so refreshLayout can reopen this item after recreation; then the host gets
     * the color, the list slides out and the card grows.
     */
    private void finishTransition(final AudioViewBuilder.ItemBinding item, final boolean usePadding, final MediaSpacerViewHolder spacer) {
        if (item == null)
            return;

        SlideInRecyclerView slideInRecyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
        if (slideInRecyclerView != null && selectionCallback != null) {
            cachedTransition = item;
            if (context != null)
                ((ExtendedApp) context.getApplicationContext()).setCurrentBinding(cachedTransition);

            // The position passed on is the album cell background color, or, for light albums, the
            // background color scaled by 0.7.
            int pos = item.album.backgroundColor;
            if (item.album.selected)
                pos = GeneralUtils.scaleColorValue(item.album.backgroundColor, 0.7f);

            selectionCallback.onSortAndPositionChanged(currentSortContext, pos);
            slideInRecyclerView.slideOutCurrent();
            animateTransitionIn(transitionViews, item, spacer, usePadding);
        }
    }

    /**
     * The card's target height is the root height minus 16 dp; the sub list is added only when
     * expandCell reports it has finished.
     */
    private void animateTransitionIn(AudioViewBuilder.GridViews views, final AudioViewBuilder.ItemBinding item, final MediaSpacerViewHolder spacer, boolean usePadding) {
        int height = rootView.getHeight() - ScreenUtils.dpToPx(context, 16);
        Animations.AnimationEventListener eventListener = new Animations.AnimationEventListener() {
            @Override
            public void onAnimationFinished() {
                showSubList(spacer);
            }
        };

        PlayerTransitions.expandCell(context, animationSettings, views, item, spacer, usePadding, height, eventListener);
    }

    /**
     * Animates the card between the full card, inset 8 dp at screen width minus 16 dp and root
     * height minus 16 dp, and the opened cell's bounds. The duration falls back to 300 ms without
     * timings. The thumbnail size runs from 55% of the cell width up to the full width, so a 400
     * px cell goes from 220 to 400, matching the header size used in notifySubItemSelected.
     */
    private void animateExpand(AudioViewBuilder.ItemBinding item) {
        if (transitionViews == null || item == null)
            return;

        int size[] = ScreenUtils.getScreenSize(context);
        if (size == null)
            return;

        GroupAnimation animation;

        Resources resources = getResources();
        int padding = ScreenUtils.dpToPx(resources, 8);
        int densityPadding = ScreenUtils.dpToPx(resources, 16);
        int cardWidth = size[0] - densityPadding;
        int cardHeight = rootView.getHeight() - densityPadding;
        // create group
        animation = new GroupAnimation((animationSettings != null) ? animationSettings.shortDuration : 300, groupAnimationListener, animationSettings);
        int startThumbSize = Math.round(item.bounds.width * .55f);

        animation.setCurrentView(transitionViews.card);
        animation.elevation(8, 4);
        animation.width(cardWidth, item.bounds.width);
        animation.height(cardHeight, item.bounds.height);
        animation.x(padding, item.bounds.x);
        animation.y(padding, item.bounds.y);
        ValueAnimator animator = ValueAnimator.ofInt(startThumbSize, item.bounds.width);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer location = (Integer) animation.getAnimatedValue();
                transitionViews.thumb.setSize(location, location);
            }
        });
        animation.addCustomAnim(animator);

        // The overflow button and color container follow as separate views inside the same group,
        // so they all finish together.
        animation.setCurrentView(transitionViews.overflowButton);
        animation.alpha(0, 1);

        animation.setCurrentView(transitionViews.colorContainer);
        animation.width(cardWidth - startThumbSize, item.bounds.width);
        animation.height(startThumbSize, (item.bounds.height - item.bounds.otherHeight));
        animation.x(startThumbSize, 0);
        animation.y(0, item.bounds.otherHeight);

        animation.play();
    }

    /**
     * Detaches the card and ignores any failure; transitionViews still points at the detached
     * views afterwards.
     */
    private void removeTransitionView() {
        if (transitionViews != null && rootView != null) {
            try {
                rootView.removeView(transitionViews.card);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Implemented by itemListener and passed to AudioAdapter so list cells can open sub states and
     * item cards.
     */
    public interface ItemActionListener {
        /**
         * Called when an item is chosen from the list.
         *
         * @param item item chosen from list
         */
        void onItemChosen(MediaQueries.MediaItem item);

        /**
         * Called when a list item is opened with a transition.
         *
         * @param item               item to transition
         * @param metrics            album info
         * @param bounds             item rectangle metrics
         * @param subStateSort       sort type of the list the item belongs to
         * @param position           item position if any
         * @param transitionListener callback listener for animation
         */
        void onItemTransition(MediaQueries.MediaItem item, CellMetrics metrics, ScreenUtils.ViewBounds bounds,
                              byte subStateSort, int position, BaseViewHolder.TransitionReadyListener transitionListener);
    }

    /**
     * Implemented by the host. Here closeTransition sends context changes, finishTransition sends
     * context and color, and the thumbnail and sub-list taps send playback requests.
     */
    public interface MusicSelectionCallback {
        /**
         * Called when the sort context changes.
         *
         * @param newContext new sort context
         */
        void onSortContextChanged(byte newContext);

        /**
         * Called when the sort context changes while an item is opened.
         *
         * @param newContext  new sort context
         * @param newPosition value derived from the opened item's album metrics
         */
        void onSortAndPositionChanged(byte newContext, int newPosition);

        /**
         * @param data     list items selected for playback
         * @param position position of played item within the list
         */
        void onItemsSelected(MediaQueries.MediaItem[] data, int position);

        /**
         * @param data     list items selected for playback
         * @param position position of played item within the list
         * @param state    item state used for the transition
         */
        void onItemsSelectedWithState(MediaQueries.MediaItem[] data, int position, AudioViewBuilder.LayoutState state);

        /**
         * This fragment never calls the remaining methods itself; the callback object is also
         * handed to AudioAdapter and AudioHeaderAdapter.
         */
        void onItemQueued(MediaQueries.MediaItem data);

        void onItemPlayed(MediaQueries.MediaItem data);

        void onItemRemoved(MediaQueries.MediaItem data);

        void onItemChosen(MediaQueries.MediaItem data);

        void onItemWithSubItems(MediaQueries.MediaItem item, MediaQueries.MediaItem[] items, AudioViewBuilder.ItemBinding itemBinding);
    }
}
