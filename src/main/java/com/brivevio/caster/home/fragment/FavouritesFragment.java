package com.brivevio.caster.home.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.home.adapters.GroupedMediaAdapter;
import com.brivevio.caster.home.adapters.HomeMediaAdapter;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.util.SupportLinearLayoutManager;

import java.util.concurrent.Executors;

/**
 * Shows favourites either as a list of groups (display type 0) or as the items of one group
 * (display type 1). Items can be dragged or swiped once the touch helper is attached.
 */
public class FavouritesFragment extends BaseHomeFragment {

    /**
     * Events raised by the group and item adapters back into this fragment.
     */
    public interface GroupListener
    {
        void onItemRemoved(MediaItem item);
        void onItemClicked(MediaItem queueItem);
        void onItemSelected(int groupIndex, MediaItem item);
        void onGroupSelected(int menuId);
        void onBackToGroups();
        void onPanelOpened();
        void onGroupsChanged(MediaItem[] changedItems);
    }

    // 0 displays the groups, 1 displays the items of the current group.
    private byte displayType = 0;
    private int currentGroup = 0;

    /**
     * Tracks whether the clear-favourites notice is up. Back presses dismiss it before anything
     * else.
     */
    private boolean removeNoticeShown = false;

    private RelativeLayout rootLayout;
    private Resources resources;
    private AnimationConfig.Timings settings2;

    private GroupedMediaAdapter groupAdapter;
    private HomeMediaAdapter itemAdapter;
    private MediaTypes.MediaGroup[] groups;
    private ImageLoader imageCache;

    /**
     * Parallel to groups and always the same length, because setGroups rebuilds both together. An
     * entry becomes true once that group's full entries have been loaded in the background, so
     * reselecting the group skips the reload.
     */
    private boolean[] groupLoaded;

    /**
     * Holds a state passed to applyState before the view existed. onCreateView replays it.
     */
    private ViewState pendingState;

    /**
     * True from onCreateView until setDisplayType actually binds a display. While it is set,
     * applyState only records values and does not rebind.
     */
    private boolean restoring;
    /**
     * An item position, not pixels. -1 means no pending scroll. The next setDisplayType consumes
     * it.
     */
    private int pendingScrollPosition = -1;

    /**
     * The touch helper is attached at most once per fragment instance.
     */
    private boolean touchHelperAttached = false;

    private final GroupListener groupListener = new GroupListener() {
        @Override
        public void onItemRemoved(MediaItem item)
        {
            // get the references,
            int index = indexOfItem(currentGroup, item);

            if(itemAdapter != null && index >= 0)
            {
                // remove the item from the stored favourites.
                FavoritesStore.saveEntry(FavouritesFragment.this.context, groups[currentGroup].entries[index]);

                int size = groups[currentGroup].entries.length;
                // The array shrinks by one and a single-entry group becomes empty. For example,
                // size 4 with index 1 copies entries 0, 2 and 3.
                MediaItem[] newEntries = size > 1 ? new MediaItem[size - 1] : new MediaItem[0];

                // remove the entry from our group.
                if(size > 1)
                {
                    int newIndex = 0;
                    for(int i = 0; i < size; ++i)
                    {
                        // Skips the removed slot. The bound check keeps writes inside the shorter
                        // array.
                        if(i == index || newIndex >= (newEntries.length))
                            continue;

                        newEntries[newIndex++] = groups[currentGroup].entries[i];
                    }
                }

                // update our group's entries.
                groups[currentGroup].entries = newEntries;

                // remove the item from the adapter.
                itemAdapter.updateMedia(index, groups[currentGroup].entries);

                // nullify groups adapter, we will need to create a new one since
                // we've changed the group's items by removing one.
                groupAdapter = null;

                // check if empty, if so go back to display groups.
                boolean noEntries = newEntries.length <= 0;
                // Removing the last item returns to the group list, which reloads groups from the
                // store.
                if(noEntries)
                    onBackToGroups();
            }
        }

        @Override
        public void onItemClicked(MediaItem queueItem)
        {
            int index = indexOfItem(currentGroup, queueItem);
            // The item's position within the group is passed as the second argument. Bounds are
            // checked before indexing groups.
            if(listener != null && groups != null && currentGroup >= 0 && currentGroup < groups.length && index >= 0)
                listener.onGroupLoaded(groups[currentGroup], index);
        }

        @Override
        public void onItemSelected(int groupIndex, MediaItem item)
        {
            int index = indexOfItem(groupIndex, item);
            if(listener != null && groups != null && groupIndex >= 0 && groupIndex < groups.length && index >= 0)
                listener.onGroupLoaded(groups[groupIndex], index);
        }

        @Override
        public void onGroupSelected(int menuId)
        {
            // Loading is reported before selection. onBackToGroups reports it finished.
            if(listener != null)
                listener.onLoadingChanged(true);

            selectGroup(menuId);
        }

        @Override
        public void onBackToGroups()
        {
            if(listener != null)
                listener.onLoadingChanged(false);

            reloadGroups();
        }

        @Override
        public void onPanelOpened() {
            setRemoveNoticeVisible(true);
        }

        @Override
        public void onGroupsChanged(MediaItem[] changedItems) {
            // Adapter reordering hands back the new order. It replaces the current group's entries
            // without a reload.
            if(groups != null && changedItems != null && currentGroup >= 0 && currentGroup < groups.length)
            {
                groups[currentGroup].entries = changedItems;
            }
        }
    };

    /**
     * callback for favourite groups loaded in the background.
     */
    private final LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onGroupReady(MediaTypes.MediaGroup group, int menuId, boolean animate) {
            // Results from the background loader are always treated as a fresh full load.
            FavouritesFragment.this.onGroupLoaded(group, true, menuId, animate);
        }
    };

    /** our "okay button", tapping it will clear the type of favorites the user
     * has requested to be cleared **/
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears every stored favourite of the current group's kind, not just one entry.
            if(groups != null && currentGroup >= 0 && currentGroup < groups.length)
                FavoritesStore.clearType(context, groups[currentGroup].kind);

            setRemoveNoticeVisible(false);
            reloadGroups();
        }
    };

    /** our "cancel button", tapping it will dismiss the slider panel. **/
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setRemoveNoticeVisible(false);
        }
    };

    /** span size lookup to customize the grid for images **/
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // In the landscape item grid the first position spans both columns and every other
            // item takes one.
            return position == 0 ? 2 : 1;
        }
    };

    private interface LoadCallback
    {
        void onGroupReady(MediaTypes.MediaGroup group, int position, boolean animate);
    }

    /**
     * Loads one kind's entries off the main thread. The result is posted through the handler, so
     * the callback runs on the handler's thread.
     */
    private static class GroupLoader implements Runnable
    {
        private final Context context;
        private final byte displayType;
        private final int groupIndex;
        private final Handler handler;
        private final LoadCallback callback;
        private final boolean showLoading;

        GroupLoader(Context context, Handler handler, byte displayType, int groupIndex, LoadCallback callback, boolean showLoading)
        {
            this.context = context;
            this.displayType = displayType;
            this.groupIndex = groupIndex;
            this.handler = handler;
            this.callback = callback;
            this.showLoading = showLoading;
        }

        @Override
        public void run() {
            MediaItem[] entries = FavoritesStore.loadEntries(context, displayType, true);
            final MediaTypes.MediaGroup group = new MediaTypes.MediaGroup(displayType, entries);

            if(handler != null && callback != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // showLoading is forwarded as the animate flag, so the indicator fades out
                        // only when it was faded in.
                        callback.onGroupReady(group, groupIndex, showLoading);
                    }
                });
            }
        }
    }

    @Override
    @CallSuper
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.resources = context.getResources();
        this.settings2 = AnimationConfig.getInstance().getTimings();
    }

    @Override
    @CallSuper
    public void onDestroy()
    {
        super.onDestroy();
        resources = null;
        // The recycler and item adapter are flushed before the image loader they were built with
        // is released.
        SlideInRecyclerView recyclerView = rootLayout.findViewById(R.id.home_favourites_recyclerview);
        if(recyclerView != null)
            recyclerView.flush();

        if(itemAdapter != null)
            itemAdapter.clear();

        if(imageCache != null)
            imageCache.release();

        this.imageCache = null;
    }

    @Override
    @CallSuper
    public void onDestroyView()
    {
        super.onDestroyView();
        if(rootLayout != null)
        {
            try
            {
                // Empties the container the layout was inflated into. Any failure doing so is
                // ignored.
                ViewGroup root = (ViewGroup)rootLayout.getParent();
                if(root != null)
                    root.removeAllViews();
            } catch(Exception ignored){ }
        }
    }

    /**
     * obtains the index of an item within a group.
     * @param groupIndex the index of the group.
     * @param item the item to search
     * @return -1 on failure or a valid index value on
     * success.
     */
    private int indexOfItem(int groupIndex, MediaItem item)
    {
        // Returns the first entry MediaTypes.isSameItem matches. Returns -1 for a null item, a bad
        // group index or null entries.
        int index = -1;

        if(item != null && groups != null && groupIndex >= 0 && groupIndex < groups.length &&
                groups[groupIndex].entries != null)
        {
            int size = groups[groupIndex].entries.length;
            if (size > 0) {
                for (int i = 0; i < size; ++i) {
                    if (MediaTypes.isSameItem(groups[groupIndex].entries[i], item)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * requests that the fragment restore it's state.
     * @param state a non-null valid object containing
     *              previous state to restore.
     * @param animate whether the view changes should
     *                be animated.
     */
    public void applyState(@NonNull ViewState state, boolean animate)
    {
        // Before the view exists the state is only kept, and onCreateView replays it.
        if(state != null && rootLayout != null)
        {
            // check for potential changes.
            boolean shouldChange = false;

            if(state.displayType != displayType)
            {
                displayType = state.displayType;
                shouldChange = true;
            }

            // The group reference is only taken when items are being shown. It is compared after
            // displayType has been updated above.
            if(state.referenceInt != currentGroup && displayType == 1)
            {
                currentGroup = state.referenceInt;
                shouldChange = true;
            }

            SlideInRecyclerView display = rootLayout.findViewById(R.id.home_favourites_recyclerview);
            if(display != null)
            {
                RecyclerView.LayoutManager manager = display.getCurrentLayoutManager();
                if(manager instanceof LinearLayoutManager)
                {
                    // Compared as an item position. Any difference is queued for the next layout
                    // instead of scrolled here.
                    if(((LinearLayoutManager)manager).findFirstCompletelyVisibleItemPosition() != state.scrollOffset)
                    {
                        pendingScrollPosition = state.scrollOffset;
                        shouldChange = true;
                    }
                }
            }

            // apply the state now unless the view is still being created.
            if((shouldChange || animate) && !restoring)
                bindRemoveButtons();
        }
        else
            this.pendingState = state;
    }

    /**
     * requests that the the fragment save and
     * return it's previous state.
     * @return a new {@link ViewState} using the current
     * selection and view state.
     */
    public ViewState saveState()
    {
        // Gives null before the view exists. scrollOffset stays 0 unless the layout manager is
        // linear, and referenceString is never set.
        if(rootLayout != null)
        {
            ViewState state = new ViewState();
            state.displayType = displayType;
            state.referenceInt = currentGroup;

            SlideInRecyclerView display = rootLayout.findViewById(R.id.home_favourites_recyclerview);
            if(display != null)
            {
                RecyclerView.LayoutManager manager = display.getCurrentLayoutManager();
                if(manager instanceof LinearLayoutManager)
                    state.scrollOffset = ((LinearLayoutManager)manager).findFirstCompletelyVisibleItemPosition();
            }
            return state;
        }
        return null;
    }

    @Override
    public boolean handleBackPress() {
        // Back handling order: the open notice is closed first, then the item list returns to
        // groups, then the default applies.
        if(removeNoticeShown)
        {
            removeNoticeShown = false;
            setRemoveNoticeVisible(false);
            return true;
        }

        if(displayType == 1)
        {
            setDisplayType((byte) 0, true, false);
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {

    }

    /**
     * stores the display type and the current group.
     * @param outState the bundle we should store our data
     *                 in.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putByte("display_type", displayType);
        outState.putInt("current_group", currentGroup);
    }

    /**
     * inflates the view for our fragment and starts loading
     * the favourite groups.
     * @param inflater the layout inflater which inflates
     *                 the xml file as a layout to display to the
     *                 user.
     * @param container the ViewGroup we are to inject our
     *                  result as a view or child view
     *                  to.
     * @return a new RelativeLayout using our layout
     * xml file and resource.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // grab our layout.
        rootLayout = (RelativeLayout)inflater.inflate(R.layout.home_favourites_fragment, container, false);
        // Set before replaying the pending state, so applyState only records values and binding
        // waits for the groups.
        restoring = true;

        if(pendingState != null)
            applyState(pendingState, true);

        // load the groups asynchronously.
        FavoritesStore.loadAllAsync(getActivity(), new FavoritesStore.LoadListener()
        {
            @Override
            public void onLoaded(@NonNull MediaTypes.MediaGroup[] groups)
            {
                // setDisplayType does nothing without groups, so binding must happen after they
                // arrive.
                setGroups(groups);
                bindRemoveButtons();
            }
        });

        return rootLayout;
    }

    /**
     * reloads all favourite groups.
     */
    private void reloadGroups()
    {
        // The group adapter is dropped so it is rebuilt from the freshly loaded groups. setGroups
        // also marks every group unloaded.
        groupAdapter = null;
        setGroups(FavoritesStore.loadAll(context));

        // modify state so we show what the user expects.
        if(groups != null && groups.length > 0)
            setDisplayType((byte) 0, true, false);
        else
        {
            // With no favourite groups left, the host is asked to show its panel instead.
            if(listener != null)
                listener.onPanelShown();
        }
    }

    /**
     * selects the specified group.
     * @param groupIndex the group's index.
     */
    private void selectGroup(int groupIndex)
    {
        // verify the group is valid.
        if(groups != null && groupIndex >= 0 && groupIndex < groups.length &&
                groupLoaded != null && groupIndex < groupLoaded.length)
        {
            // Groups already loaded in full are shown directly, without another background load.
            if(groupLoaded[groupIndex])
                onGroupLoaded(null, false, groupIndex, false);
            else
                loadGroup(groupIndex);
        }
    }

    private void loadGroup(int groupIndex)
    {
        // load the items.
        if(groups != null && groupIndex >= 0 && groupIndex < groups.length)
        {
            // only show the loading indicator for larger groups.
            boolean shouldLoad = groups[groupIndex].entries != null &&
                    groups[groupIndex].entries.length > 5;

            if(shouldLoad)
                setLoading(true, true);

            // The handler binds to the calling thread's looper, so the result returns to that
            // thread.
            GroupLoader loader = new GroupLoader(context, new Handler(), groups[groupIndex].kind,
                    groupIndex, loadCallback, shouldLoad);
            Executors.newSingleThreadExecutor().execute(loader);
        }
    }

    /**
     * sets loading state (loading animation (in)visible) or not
     * @param isLoading true if we're just starting to
     *                  load or false if done loading.
     * @param animate animates the opacity change.
     */
    private void setLoading(boolean isLoading, boolean animate)
    {
        if(rootLayout != null)
        {
            ProgressBar loading = rootLayout.findViewById(R.id.home_favourites_loading);
            SlideInRecyclerView display = rootLayout.findViewById(R.id.home_favourites_recyclerview);
            if(loading != null && display != null)
            {
                if(animate)
                {
                    // Cross-fade: the indicator and the list always fade in opposite directions.
                    Animations.alpha(loading, isLoading ? 0f : 1, isLoading ? 1 : 0f, null,
                            settings2.shortDuration, settings2);
                    Animations.alpha(display, isLoading ? 1 : 0f, isLoading ? 0f : 1, null,
                            settings2.shortDuration, settings2);
                }
                else
                {
                    loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    display.setVisibility(!isLoading ? View.VISIBLE : View.GONE);

                    // we make sure we don't have a ghosting visual.
                    loading.setAlpha(isLoading ? 1 : 0f);
                    display.setAlpha(isLoading ? 0f : 1);
                }
            }
        }
    }

    /**
     * called when a group has been selected or loaded.
     * @param newGroup the loaded group from the background thread.
     * @param groupLoaded true if the group was loaded
     *                    otherwise false.
     * @param groupIndex the current menu's index
     * @param animate whether the loading indicator change is animated.
     */
    private void onGroupLoaded(MediaTypes.MediaGroup newGroup, boolean groupLoaded,
                               int groupIndex, boolean animate
    )
    {
        // persist the current group data and update loaded state,
        // this ensures we only do one full load like so.
        currentGroup = groupIndex;

        boolean groupProblem = false;
        if(groupLoaded && groups != null && newGroup != null && this.groupLoaded != null && groupIndex >= 0 &&
                groupIndex < groups.length && groupIndex < this.groupLoaded.length)
        {
            this.groupLoaded[currentGroup] = true;
            groups[currentGroup] = newGroup;

            // if the loaded group has no items then remove it
            // and reload the remaining groups.
            if(groups[currentGroup].entries == null ||
                    groups[currentGroup].entries.length == 0)
            {
                groupProblem = true;
                FavoritesStore.clearType(context, groups[currentGroup].kind);
                reloadGroups();
            }

            setLoading(false, animate);
        }

        if(!groupProblem)
            showTracks(true);
    }

    /**
     * populates our group array and resets the loaded state
     * of every group.
     * @param groups a <code>MediaGroup</code> array containing
     *               groups populated in relation to the media a
     *               user has favorited.
     */
    private void setGroups(MediaTypes.MediaGroup[] groups)
    {
        this.groups = groups;

        if(this.groups != null)
        {
            // group loading booleans, we set these to false to indicate that these
            // groups are not loaded.
            int size = this.groups.length;
            groupLoaded = new boolean[size];
            // Java already zero-fills boolean arrays, so this loop only makes the reset explicit.
            for(int i = 0; i < size; ++i)
                groupLoaded[i] = false;
        }
    }

    private void bindRemoveButtons()
    {
        if(rootLayout != null)
        {
            tintProgressBar();

            TextView okayButton = rootLayout.findViewById(R.id.home_favourites_remove_notice_okay);
            TextView cancelButton = rootLayout.findViewById(R.id.home_favourites_remove_notice_cancel);

            okayButton.setOnClickListener(okClickListener);
            cancelButton.setOnClickListener(cancelClickListener);

            // Rebinds the current display type without animation, using whatever groups are
            // loaded.
            forceRefresh();
        }
    }

    @SuppressLint("NewApi")
    private void tintProgressBar()
    {
        // Tinting is only applied on Lollipop and later. The annotation covers the API check the
        // lint tool cannot see.
        if(rootLayout != null && resources != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ProgressBar bar = rootLayout.findViewById(R.id.home_favourites_loading);
            if(bar != null)
                ViewUtils.tintProgressBar(bar, ViewUtils.resolveColor(resources, R.color.positive_orange));
        }
    }

    /**
     * sets the display type
     * @param type either 0 for group display or 1
     *             for media item display.
     * @param animated animated whether animation for switching
     *                 should be shown.
     * @param forceUpdate true if the update should be proceeded
     *                    even if the displayType set doesn't
     *                    match existing.
     */
    private void setDisplayType(byte type, boolean animated, boolean forceUpdate)
    {
        // make sure groups are loaded else don't do anything, we will call this again
        // after.
        if((displayType != type || forceUpdate) && groups != null && context != null && resources != null)
        {
            final SlideInRecyclerView display = rootLayout.findViewById(R.id.home_favourites_recyclerview);

            // we have to reverse the animation since we are moving left.
            boolean reverse = false;
            boolean config = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // A forced update never animates or reverses.
            if(forceUpdate)
                animated = reverse = false;
            else if(type == 0 && displayType == 1)
                reverse = true;

            // set the new type.
            displayType = type;

            // create the image loader on first use.
            if(imageCache == null)
                imageCache = new ImageLoader(context);

            // if we're request group then we pass group adapter
            // otherwise item.
            if(displayType == 0)
            {
                // An existing group adapter is reattached. It is only rebuilt after something sets
                // it to null.
                if(groupAdapter == null)
                {
                    groupAdapter = new GroupedMediaAdapter(context, imageCache, groups, groupListener);
                    groupAdapter.setHasStableIds(true);
                }
                else
                    groupAdapter.attach(context, imageCache, groupListener);
            }
            else if(displayType == 1)
            {
                // An out-of-range current group leaves the item adapter as it was.
                if(currentGroup >= 0 && currentGroup < groups.length)
                {
                    if(itemAdapter == null)
                    {
                        itemAdapter = new HomeMediaAdapter(context, resources, imageCache, groups[currentGroup], groupListener, false);
                        itemAdapter.setHasStableIds(true);
                    }
                    else
                        itemAdapter.attach(context, resources, imageCache, groupListener, groups[currentGroup]);
                }
            }

            // attach the touch helper once the item display has slid in.
            Animations.AnimationEventListener listener = displayType == 1 ? new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    if(display != null)
                        attachTouchHelper(display.getCurrentRecyclerView(), itemAdapter);
                }
            } : null;

            // make sure we setup the right and bottom padding. this is
            // purely cosmetic but looks better this way.
            int padding = (int)resources.getDimension(R.dimen.item_spacing);
            display.setRightPadding(padding);
            display.setBottomPadding(padding);

            // determine our layout manager, in landscape we use a
            // two-column grid, otherwise a list.
            LinearLayoutManager manager
                    = config ? new GridLayoutManager(context, 2) : new SupportLinearLayoutManager(context);

            // finish set up by adding the span size lookup if landscape.
            if(config)
            {
                ((GridLayoutManager)manager).setSpanSizeLookup(displayType == 0 ?
                        new GridLayoutManager.DefaultSpanSizeLookup() : spanSizeLookup);
            }

            // start a swap or set depending on the request.
            if(animated)
                display.swapAdapter(displayType == 0 ? groupAdapter : itemAdapter,
                        manager, listener, reverse, 0, pendingScrollPosition);
            else
                display.setAdapter(displayType == 0 ? groupAdapter : itemAdapter,
                        manager, listener, pendingScrollPosition);

            // update
            if(pendingScrollPosition >= 0)
                pendingScrollPosition = -1;

            // the state has been applied.
            restoring = false;
        }
    }

    /**
     * displays tracks.
     * @param animate animated whether animation for switching
     *                should be shown.
     */
    private void showTracks(boolean animate)
    {
        setDisplayType((byte) 1, animate, false);
    }

    private void forceRefresh(){
        setDisplayType(this.displayType, false, true);
    }

    private void attachTouchHelper(RecyclerView recyclerView, TouchHelperCallback.TouchHelperAdapter adapterRef) {
        // Later calls do nothing, even with a different recycler view or adapter.
        if(!touchHelperAttached)
        {
            // attach our callback and attach the touch helper
            // to the instance through it's attach function.
            TouchHelperCallback tsc = new TouchHelperCallback(adapterRef);
            ExtendedItemTouchHelper ith = new ExtendedItemTouchHelper(tsc);
            ith.attachToRecyclerView(recyclerView);

            touchHelperAttached = true;
        }
    }

    private void setRemoveNoticeVisible(boolean show)
    {
        if(rootLayout != null)
        {
            final RelativeLayout removeNotice
                    = rootLayout.findViewById(R.id.home_favourites_remove_notice);

            if(removeNotice != null)
            {
                // slide the notice in or out when the animation settings allow it,
                // otherwise just toggle its visibility.
                if(show != removeNoticeShown && (settings2.hasOverlay || settings2.hasDrawer))
                {
                    int[] deviceSize = ScreenUtils.getScreenSize(context);
                    // The notice rests 300dp above the bottom edge. On a 1920px-tall screen at
                    // density 3 that is 1920 - 900 = 1020px.
                    int minSlide = deviceSize[1] - ScreenUtils.dpToPx(context, 300);

                    removeNotice.setVisibility(View.VISIBLE);
                    removeNotice.setY(show ? deviceSize[1] : minSlide);
                    removeNotice.animate()
                            .setDuration(300)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .y(show ? minSlide : deviceSize[1])
                            .start();
                }
                else removeNotice.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        // Recorded even when there is no layout, so handleBackPress reflects the requested state.
        removeNoticeShown = show;
    }
}
