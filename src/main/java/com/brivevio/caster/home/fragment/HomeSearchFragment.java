/*
 * Shows search results for one query in two modes: a list of result groups, and the items of one
 * selected group. search() clears the shared results list and starts a ResultLoader, which runs
 * the sections built by HomeSectionLoader at most two at a time. Each finished section is posted
 * through the handler to resultListener, which adds the group to results and notifies the groups
 * adapter. One completion event then goes to onLoadFinished for the header and empty-result
 * notice. Saved view state is kept until the view exists, and a deferred search runs from
 * refreshLayout once creation ends.
 */
package com.brivevio.caster.home.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import com.brivevio.caster.home.adapters.HomeMediaAdapter;
import com.brivevio.caster.home.adapters.ResultsAdapter;
import com.brivevio.caster.home.sections.HomeSectionLoader;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.util.SupportRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p><dl>
 *
 *     <dt><b>Description:</b></dt>
 *     <dd>This class handles populating and displaying search results for media items.</dd>
 *
 * </dl><p>
 */
public class HomeSearchFragment extends BaseHomeFragment {

    /**
     * Inflated in onCreateView and cleared in onDestroy; null means no view exists, and saveState
     * and applyState check it first.
     */
    private RelativeLayout rootView;

    private Resources resources;

    private SlideInRecyclerView recyclerView;

    private ImageLoader thumbnailLoader;

    private ResultsAdapter resultsAdapter;

    private HomeMediaAdapter detailAdapter;

    /**
     * The loader of the current query; it is replaced on each new load, and a running one is
     * cancelled first.
     */
    private ResultLoader searchLoader;

    /**
     * Whether casting mode is on; search(query, true) can set it, while only setCasting can clear
     * it.
     */
    private boolean casting;

    /**
     * Result groups in display order, shared between the UI code and the loader callbacks, so
     * every read and change happens while holding its lock.
     */
    private final ArrayList<MediaTypes.MediaGroup> results;

    private String query;

    /**
     * selectedIndex is a position in results, not a group kind, and is -1 after returning to the
     * groups. scrollOffset is the item position restored after the next load finishes, then reset
     * to -1.
     */
    private int selectedIndex, scrollOffset;

    // mode: 0 shows the result groups, 1 the items of the selected group
    // loadStatus: 0 idle, 1 loading, 2 finished
    private byte mode, loadStatus;

    // initComplete is set while the view is being created and cleared once the layout is refreshed
    private boolean loadComplete, initComplete , restoreImmediately, pendingSearch;

    /**
     * State passed to applyState before the view existed; onCreateView applies it together with
     * restoreImmediately, then drops it.
     */
    private BaseHomeFragment.ViewState savedState;

    /**
     * Created in the constructor, so posted loader results run on the looper of the thread that
     * built the fragment.
     */
    private Handler handler;

    /**
     * Used only for the landscape grid of two spans: the first position spans both columns and
     * every other position takes one, for example positions 0, 1, 2 lay out as one full row
     * followed by a row of two.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return position == 0 ? 2 : 1;
        }
    };

    /**
     * Creates a new instance of <code>HomeSearchFragment</code>.
     */
    public HomeSearchFragment() {
        results = new ArrayList<>();
        mode = 0;
        loadStatus = 0;
        casting = false;
        loadComplete = false;
        initComplete = false;
        restoreImmediately = false;
        pendingSearch = false;
        handler = new Handler();
    }

    /**
     * Releases the view, image loader and adapter references; the detail adapter is only cleared
     * and kept, and the results list is left untouched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        resources = null;
        if (recyclerView != null) { recyclerView.flush(); }
        recyclerView = null;
        if (thumbnailLoader != null) { thumbnailLoader.release(); }
        thumbnailLoader = null;
        if (resultsAdapter != null) { resultsAdapter.releaseReferences(); }
        resultsAdapter = null;
        if (detailAdapter != null) { detailAdapter.clear(); }
    }

    /**
     * Returns null while no view exists. Otherwise it records the mode, the selected group
     * position, the query and the first completely visible position, provided the current layout
     * manager is a LinearLayoutManager (GridLayoutManager also qualifies).
     */
    @Override
    public BaseHomeFragment.ViewState saveState() {
        if (rootView != null) {
            final BaseHomeFragment.ViewState state;

            state = new BaseHomeFragment.ViewState();
            state.displayType = this.mode;
            state.referenceInt = this.selectedIndex;
            state.referenceString = this.query;
            if (this.recyclerView == null) {
                this.recyclerView = rootView.findViewById(R.id.home_search_recyclerview);
            }
            if (this.recyclerView != null) {
                final RecyclerView.LayoutManager currentMan;

                currentMan = this.recyclerView.getCurrentLayoutManager();
                if (currentMan instanceof LinearLayoutManager) {
                    // Returns -1 when no item is completely visible; that value is later compared
                    // against and never restored because onLoadFinished only scrolls for offsets
                    // above 0.
                    state.scrollOffset = ((LinearLayoutManager)currentMan).findFirstCompletelyVisibleItemPosition();
                }
            }

            return (state);
        }
        else {
            return (null);
        }
    }

    public boolean isCasting() {
        return (this.casting);
    }

    /**
     * Applies a saved state, setting the search flag whenever the mode, the selected group (in
     * detail mode only), the query or the scroll position differ from the current ones.
     */
    @Override
    public void applyState(BaseHomeFragment.ViewState state, boolean immediate) {
        // With no view yet the state is stashed for onCreateView; a null state also clears any
        // state stashed earlier.
        if ((state == null) || (rootView == null)) {
            this.savedState = state;
            this.restoreImmediately = immediate;
        }
        else {
            final RecyclerView.LayoutManager currentMan;
            boolean search;

            search = false;

            if (state.displayType != this.mode) {
                this.mode = state.displayType;

                search = true;
            }

            // Checked after the mode update, so a state that switches to detail mode also takes
            // its selected group.
            if (state.referenceInt != this.selectedIndex && this.mode == 1) {
                this.selectedIndex = state.referenceInt;

                search = true;
            }

            // A null query in the state never replaces an existing query.
            if (state.referenceString != null && this.query != null && !state.referenceString.equals(this.query)) {
                this.query = state.referenceString;

                search = true;
            }
            else if (this.query == null && state.referenceString != null) {
                this.query = state.referenceString;

                search = true;
            }

            if (this.recyclerView == null) {
                this.recyclerView = rootView.findViewById(R.id.home_search_recyclerview);
            }
            if (this.recyclerView != null) {
                currentMan = this.recyclerView.getCurrentLayoutManager();

                // A differing scroll position counts as a change, so restoring it triggers a new
                // search whose completion scrolls to scrollOffset.
                if (currentMan instanceof LinearLayoutManager) {
                    if (((LinearLayoutManager)currentMan).findFirstCompletelyVisibleItemPosition() != state.scrollOffset) {
                        this.scrollOffset = state.scrollOffset;
                        search = true;
                    }
                }
            }

            // defer the search while nothing changed or the view is still being created
            if ((!search && !immediate) || this.initComplete) {
                this.pendingSearch = true;
            }
            else {
                this.refreshLayout();
                this.search(this.query, this.casting);
            }
        }
    }

    /**
     * In detail mode Back returns to the groups with animation and reports the press as consumed;
     * in groups mode it is left to the caller.
     */
    @Override
    public boolean handleBackPress() {
        if (this.mode == 1) {
            setMode((byte)0, true, false);
            return (true);
        }
        else {
            return (false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        resources = context.getResources();
    }

    /**
     * Removes every child of the container the root view was added to; a parent that is not a
     * ViewGroup throws, and that exception is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                final View parent;

                parent = (View)rootView.getParent();
                if (parent != null) {
                    ((ViewGroup)parent).removeAllViews();
                }
            }
            catch (Exception e) {
                // nothing to see here
            }
        }
    }

    /**
     * initComplete is raised before the stashed state is applied, so applyState only marks a
     * pending search, and refreshLayout then builds the layout and runs it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout)inflater.inflate(R.layout.home_search_fragment, container, false);
        this.initComplete = true;

        if (this.savedState != null) {
            this.applyState(this.savedState, this.restoreImmediately);
            this.savedState = null;
        }

        // Must run after the saved state is applied so that the restored mode and query are the
        // ones used.
        refreshLayout();

        return (rootView);
    }

    /**
     * Does nothing without a view. It installs a plain list layout, rebuilds the current mode by
     * force without animation, ends the creation phase, and runs any search deferred in the
     * meantime.
     */
    private void refreshLayout() {
        if (rootView != null) {
            if (this.recyclerView == null) {
                this.recyclerView = rootView.findViewById(R.id.home_search_recyclerview);
            }
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context));

            setMode(this.mode, false, true);

            this.initComplete = false;

            if (this.pendingSearch) {
                this.pendingSearch = false;

                search(this.query, this.casting);
            }
        }
    }

    /**
     * Switches between the groups (0) and detail (1) modes, reusing each adapter when it exists
     * and creating it otherwise. The call is skipped when the mode is unchanged, unless
     * forceUpdate is set.
     */
    private void setMode(final byte index, boolean animate, boolean forceUpdate) {
        if (this.mode != index || forceUpdate) {
            synchronized (this.results) {
                final boolean notify, useGrid;
                final LinearLayoutManager man;
                int spacing;

                // A forced rebuild never animates or notifies. Otherwise notify is true only when
                // going from detail back to the groups, for example the Back press calls this with
                // index 0 while mode is 1.
                if (forceUpdate) {
                    notify = false;
                    animate = false;
                }
                else {
                    notify = index == 0 && this.mode == 1;
                }

                this.mode = index;

                if (this.thumbnailLoader == null) {
                    this.thumbnailLoader = new ImageLoader(context);
                }

                if (this.recyclerView == null) {
                    this.recyclerView = rootView.findViewById(R.id.home_search_recyclerview);
                }

                // the detail mode needs a selected group
                if (this.results.size() == 0 && this.mode == 1) {
                    this.mode = 0;
                }

                if (this.mode == 0) {
                    if (this.resultsAdapter == null) {
                        this.resultsAdapter = new ResultsAdapter(context, casting, this.thumbnailLoader, this.results, this.itemListener, this.castingListener);
                    }
                    else {
                        this.resultsAdapter.attachContext(context, resources, this.thumbnailLoader, this.itemListener, this.castingListener);
                    }
                }
                else if (this.mode == 1) {
                    if (this.detailAdapter == null) {
                        this.detailAdapter = new HomeMediaAdapter(context , resources, this.thumbnailLoader, this.results.get(this.selectedIndex), this.itemListener, true);
                    }
                    else {
                        this.detailAdapter.attach(context , resources, this.thumbnailLoader, this.itemListener, this.results.get(this.selectedIndex));
                    }
                }

                // Landscape uses a two-column grid with spanSizeLookup; any other orientation uses
                // a single list.
                useGrid = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                man = useGrid ? new GridLayoutManager(context, 2) : new LinearLayoutManager(context);
                if (useGrid) {
                    ((GridLayoutManager)man).setSpanSizeLookup(this.spanSizeLookup);
                }

                spacing = (int)resources.getDimension(R.dimen.item_spacing);

                // set padding
                this.recyclerView.setBottomPadding(spacing);
                this.recyclerView.setRightPadding(spacing);

                // The animated path swaps adapters and passes the notify flag, while the plain
                // path sets the adapter directly.
                if (animate) {
                    this.recyclerView.swapAdapter(this.mode == 0 ? this.resultsAdapter : this.detailAdapter, man, null, notify, 0, 0);
                }
                else {
                    this.recyclerView.setAdapter(this.mode == 0 ? this.resultsAdapter : this.detailAdapter, man, null, 0);
                }

                rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the position of item within the group at position searchIndex, compared with equals;
     * it returns -1 for a null item, a negative or out-of-range index, a null group or a group
     * without entries.
     */
    private int indexOfItem(int searchIndex, MediaItem item) {
        if ((item == null) || (searchIndex < 0)) {
            return (-1);
        }
        else {
            synchronized (this.results) {
                if (searchIndex < this.results.size()) {
                    final MediaTypes.MediaGroup result;
                    int index, endIndex;

                    result = this.results.get(searchIndex);

                    if (result != null && result.entries != null) {
                        for (index = 0, endIndex = result.entries.length; index < endIndex; index++) {
                            if (item.equals(result.entries[index])) {
                                return (index);
                            }
                        }
                    }
                }
            }

            return (- 1);
        }
    }

    /**
     * Maps a group kind to the position of the first group of that kind, or -1. With groups of
     * kinds [3, 1], kind 1 gives 1.
     */
    private int indexOfResult(byte resultKind) {
        synchronized (this.results) {
            int index, endIndex;
            for (index = 0, endIndex = this.results.size(); index < endIndex; index++) {
                if (this.results.get(index) != null && this.results.get(index).kind == resultKind) {
                    return (index);
                }
            }

            return (- 1);
        }
    }

    /**
     * Starts a new load according to the switch: turning casting on while no appending load has
     * finished loads with immediateOnly false and addToExisting true; turning it off after one
     * finished loads with immediateOnly true and addToExisting false. The load starts before the
     * casting field changes.
     */
    private void setCasting(final boolean enabled) {
        if (enabled) {
            if (!this.loadComplete) {
                startResultLoad(this.query, false, true);
            }
        }
        else {
            if (this.loadComplete) {
                startResultLoad(this.query, true, false);
            }
        }

        // The new value is also stored application-wide through ExtendedApp and controls whether
        // the groups adapter allows selection.
        this.casting = enabled;

        if (context != null) {
            ((ExtendedApp)context.getApplicationContext()).setSearchMode(enabled);
        }

        if (this.resultsAdapter != null) {
            this.resultsAdapter.setSelectable(enabled);
        }
    }

    private void notifyAdapterItem(int index) {
        if (this.resultsAdapter != null) {
            this.resultsAdapter.setScrollPosition(index);
        }
    }

    private void updateAdapterQuery(String query) {
        if (this.resultsAdapter != null) {
            this.resultsAdapter.setQuery(query);
        }
    }

    private void updateAdapterState(boolean isLoading, boolean isEmpty) {
        if (this.resultsAdapter != null) {
            this.resultsAdapter.updateHeader(isLoading, isEmpty);
        }
    }

    /**
     * Empties results and resets loadStatus. In detail mode it returns to the groups with
     * animation; otherwise it clears the adapter records, or creates the adapter through a forced
     * rebuild when none exists.
     */
    public void clearResults() {
        synchronized (this.results) {
            this.results.clear();
        }

        this.loadStatus = 0;

        if (this.mode == 1) {
            setMode((byte)0, true, false);
        }
        else {
            if (this.resultsAdapter != null) {
                this.resultsAdapter.clearRecords();
            }
            else {
                setMode((byte)0, false, true);
            }
        }
    }

    /**
     * A null query is ignored. Without a groups adapter the results are emptied and the current
     * mode is rebuilt by force, so in groups mode the adapter exists before the load starts.
     */
    public void search(String query, boolean enableCasting) {
        if (query != null) {
            // enable casting when requested
            if (enableCasting) {
                this.casting = true;
            }

            if (this.resultsAdapter == null) {
                synchronized (this.results) {
                    this.results.clear();
                }

                setMode(this.mode, false, true);
            }

            // The load runs only when the groups adapter exists; in that case the adapter position
            // is reset to 0 and it is given the query before the old results are cleared.
            if (this.resultsAdapter != null) {
                notifyAdapterItem(0);

                // set query of adapter so it can display it
                updateAdapterQuery(query);

                clearResults();

                // The casting flag is passed as addToExisting, so search(q, true) builds a loader
                // with localOnly and deferredLoad both true.
                startResultLoad(query, true, this.casting);
            }
        }
    }

    /**
     * Requires a view, since rootView is read without a check. It hides the no-results notice,
     * stops a running loader, clears the results and marks the load running before the new
     * ResultLoader starts.
     */
    private void startResultLoad(String query, boolean immediateOnly, boolean addToExisting) {
        if (query != null) {
            final TextView noResults;

            noResults = rootView.findViewById(R.id.home_search_no_results_notice);

            if (noResults != null) {
                noResults.setVisibility(View.GONE);
            }

            // Held while the old loader is cancelled and the new one is created, so batches
            // delivered under the same lock never reach a half-reset results list.
            synchronized (this.results) {
                // stop a load that is still running
                if (this.loadStatus == 1 && this.searchLoader != null) {
                    this.searchLoader.cancel();
                }

                clearResults();

                this.loadComplete = false;

                this.query = query;

                updateAdapterState(true, true);

                this.loadStatus = 1;

                // The last argument is the starting entry count. It is the current number of
                // groups only when appending without immediateOnly, and 0 in all other cases.
                this.searchLoader = new ResultLoader(context, handler, this.resultListener, immediateOnly, addToExisting, query, addToExisting && !immediateOnly ? this.results.size() : 0);

                this.searchLoader.start();
            }
        }
    }

    /**
     * Runs on the handler thread once per loader that is not cancelled. addToExisting here is the
     * loader's deferredLoad flag and immediateOnly its localOnly flag.
     */
    private void onLoadFinished(boolean emptyResults, boolean immediateOnly, boolean addToExisting) {
        this.loadStatus = 2;

        // Marks an appending load as finished; setCasting reads this to decide whether to reload.
        if (addToExisting) {
            this.loadComplete = true;
        }

        if (this.resultsAdapter != null) {
            final TextView noResults;
            final SlideInRecyclerView holder;

            noResults = rootView.findViewById(R.id.home_search_no_results_notice);
            holder = rootView.findViewById(R.id.home_search_recyclerview);

            // The header stops showing progress and is told the result is empty unless this was an
            // appending load that found entries. An empty result clears the records unless the
            // load was appending without immediateOnly.
            if (holder != null && noResults != null) {
                // notify adapter complete event
                updateAdapterState(false, !emptyResults && addToExisting);

                if (emptyResults && (immediateOnly || !addToExisting)) {
                    // clear all results since we have nothing for this query.
                    this.resultsAdapter.clearRecords();
                }

                // restore the saved scroll position
                if (this.scrollOffset > 0) {
                    final SupportRecyclerView rv;

                    rv = holder.getCurrentRecyclerView();

                    if (rv != null) {
                        rv.scrollToPosition(this.scrollOffset);
                    }
                }

                // The saved offset is used once: reset after every finished load, even when there
                // was nothing to scroll to.
                this.scrollOffset = -1;

                // hide or show the no results view
                noResults.setVisibility(emptyResults ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
    }

    /**
     * Runs the sections of one query on a fixed pool of two threads or on the handler, counts the
     * loaded entries, and posts each non-empty group and then one completion to the listener.
     */
    private static class ResultLoader {

        private final Executor service;

        private final ResultListener listener;

        private final ArrayList<HomeSectionLoader.Section> sections;

        /**
         * cancelled only blocks delivery of posted results and further section starts; tasks
         * already started keep running. finished ensures onComplete is posted at most once.
         */
        private boolean cancelled, finished, localOnly, deferredLoad;

        // count: number of loaded entries, active: number of running sections
        private int count, active;

        private Handler handler;

        /**
         * localOnly and deferredLoad receive the fragment's immediateOnly and addToExisting
         * values, and count starts at resultCount.
         */
        ResultLoader(Context context, Handler handler, ResultListener listener, boolean localOnly, boolean deferredLoad, String query, int resultCount) {
            final HomeSectionLoader.Section[] r;
            final int length;

            this.listener = listener;
            this.service = Executors.newFixedThreadPool(2);
            this.cancelled = false;
            this.finished = false;
            this.localOnly = localOnly;
            this.deferredLoad = deferredLoad;
            this.count = resultCount;
            this.active = 0;
            this.handler = handler;

            // batchCallback is a field initialized before this constructor body runs, so the
            // sections get a non-null callback.
            r = HomeSectionLoader.createSections(context, query, localOnly, deferredLoad, this.batchCallback);

            if (r != null) {
                length = r.length;

                this.sections = new ArrayList<>(length);
                this.sections.addAll(Arrays.asList(r).subList(0, length));
            }
            else {
                // With no sections the completion is posted right away; start then calls finish
                // again, but the finished flag stops a second event.
                this.sections = null;

                finish(true);
            }
        }

        /**
         * Starts loading, at most two sections at a time.
         */
        public void start() {
            // Starting two sections when more than one exists keeps two running, since each
            // completion starts the next. With five sections, sections 1 and 2 start here and 3 to
            // 5 follow as earlier ones complete.
            if (this.sections != null) {
                if (this.sections.size() > 0) {
                    if (this.sections.size() > 1) {
                        loadNextBatch();
                        loadNextBatch();
                    }
                    else {
                        loadNextBatch();
                    }
                }
                else {
                    finish(true);
                }
            }
            else {
                finish(true);
            }
        }

        /**
         * Takes the first remaining section and counts it as active before running it; with none
         * left it tries to finish, posting an empty result when no entries were counted.
         */
        private void loadNextBatch() {
            if (!this.cancelled) {
                if (this.sections.size() > 0) {
                    final HomeSectionLoader.Section section;

                    section = this.sections.remove(0);

                    active++;

                    // some sections run on the handler's thread, the rest on the pool
                    if (section.deferred) {
                        if (this.handler != null) {
                            this.handler.post(section.task);
                        }
                    }
                    else {
                        this.service.execute(section.task);
                    }
                }
                else {
                    finish(count == 0);
                }
            }
        }

        /**
         * Called once per section with the groups it produced; only groups holding at least one
         * entry are counted and posted.
         */
        private final HomeSectionLoader.SectionCallback batchCallback = new HomeSectionLoader.SectionCallback() {
            @Override
            public void onSectionsLoaded(final MediaTypes.MediaGroup[] sections) {
                if (sections != null && sections.length > 0) {
                    for (final MediaTypes.MediaGroup section : sections) {
                        if ((section != null) && (section.entries != null) && (section.entries.length > 0)) {
                            final boolean immediateOnly;

                            // The running total is read when the posted runnable runs, not when it
                            // is posted.
                            count += section.entries.length;

                            // Groups are marked for insertion at the top only for a load with
                            // deferredLoad on and localOnly off. For example, setCasting(true)
                            // starts startResultLoad(q, false, true), giving true && !false =
                            // true.
                            immediateOnly = deferredLoad && !localOnly;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!cancelled && listener != null) {
                                            listener.onBatch(section, count, immediateOnly);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                // This section is done, and then either the next one starts or finish is tried.
                // finish only proceeds once active is back to 0, so the last of two parallel
                // sections posts the completion.
                active--;

                if (ResultLoader.this.sections != null && ResultLoader.this.sections.size() > 0) {
                    // auto load next batch
                    loadNextBatch();
                }
                else {
                    finish(count == 0);
                }
            }
        };

        /**
         * Posts onComplete to the handler only when no section is active and none was posted
         * before; the runnable drops it if the loader has been cancelled by then.
         */
        private void finish(final boolean emptyResults) {
            if (this.handler != null && !this.finished && this.active == 0) {
                this.finished = true;

                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && !cancelled) {
                            listener.onComplete(emptyResults, localOnly, deferredLoad);
                        }
                    }
                });
            }
        }

        /**
         * Stops the load process.
         */
        public void cancel() {
            this.cancelled = true;
        }
    }

    /**
     * Receives item and group events from both adapters. Group kinds arrive as searchIndex and are
     * turned into positions in results with indexOfResult.
     */
    private final FavouritesFragment.GroupListener itemListener = new FavouritesFragment.GroupListener() {

        @Override
        public void onGroupsChanged(MediaItem[] removed) {
            // nothing to do
        }

        // Passes the containing group and the item's position to the host listener only when the
        // kind matches a group and the item is found in it.
        @Override
        public void onItemSelected(int searchIndex, MediaItem item) {
            if (HomeSearchFragment.this.listener != null && (searchIndex = indexOfResult((byte)searchIndex)) >= 0) {
                final int itemIndex;

                itemIndex = HomeSearchFragment.this.indexOfItem(searchIndex, item);

                synchronized (results) {
                    if (searchIndex < results.size() && itemIndex >= 0) {
                        listener.onGroupUpdated(HomeSearchFragment.this.results.get(searchIndex), itemIndex);
                    }
                }
            }
        }

        // Looks the item up in the group at selectedIndex; the group is still passed on when the
        // item is not found, with index -1.
        @Override
        public void onItemClicked(MediaItem item) {
            if (HomeSearchFragment.this.listener != null) {
                final int itemIndex;

                itemIndex = HomeSearchFragment.this.indexOfItem(HomeSearchFragment.this.selectedIndex, item);

                synchronized (results) {
                    if (HomeSearchFragment.this.selectedIndex >= 0 && HomeSearchFragment.this.selectedIndex < HomeSearchFragment.this.results.size()) {
                        HomeSearchFragment.this.listener.onGroupUpdated(HomeSearchFragment.this.results.get(HomeSearchFragment.this.selectedIndex), itemIndex);
                    }
                }
            }
        }

        // Stores the position of the group with this kind and switches to detail mode with
        // animation; unknown kinds are ignored.
        @Override
        public void onGroupSelected(int searchIndex) {
            if ((searchIndex = HomeSearchFragment.this.indexOfResult((byte)searchIndex)) >= 0) {
                // change mode to detail...
                HomeSearchFragment.this.selectedIndex = searchIndex;

                setMode((byte)1, true, false);
            }
        }

        // Clears the selection before returning to the groups, so a later restore in detail mode
        // needs a state that carries a position.
        @Override
        public void onBackToGroups() {
            HomeSearchFragment.this.selectedIndex = -1;

            setMode((byte)0, true, false);
        }

        @Override
        public void onPanelOpened() {
            // nothing to do.
        }

        @Override
        public void onItemRemoved(MediaItem item) {
            // nothing to do
        }
    };

    /**
     * Passed to the groups adapter, so casting toggles from that adapter go through setCasting.
     */
    private final CastingListener castingListener = new CastingListener() {
        @Override
        public void onCastingChanged(boolean casting) {
            HomeSearchFragment.this.setCasting(casting);
        }
    };

    /**
     * Runs on the handler thread. Batches are dropped while no groups adapter exists; otherwise
     * each group is added under the results lock.
     */
    private final ResultListener resultListener = new ResultListener() {
        @Override
        public void onBatch(MediaTypes.MediaGroup section, int count, boolean immediateOnly) {
            if (HomeSearchFragment.this.resultsAdapter != null && section != null && section.entries != null && section.entries.length > 0) {
                synchronized (HomeSearchFragment.this.results) {
                    // Groups marked immediateOnly are put first and announced as a header
                    // insertion; all others are appended as records, and the running count is then
                    // passed to the adapter.
                    if (immediateOnly) {
                        HomeSearchFragment.this.results.add(0, section);
                        HomeSearchFragment.this.resultsAdapter.notifyHeaderInserted();
                    }
                    else {
                        HomeSearchFragment.this.results.add(section);
                        HomeSearchFragment.this.resultsAdapter.notifyRecordAppended();
                    }

                    HomeSearchFragment.this.notifyAdapterItem(count);
                }
            }
        }

        @Override
        public void onComplete(boolean emptyResults, boolean immediateOnly, boolean addToExisting) {
            HomeSearchFragment.this.onLoadFinished(emptyResults, immediateOnly, addToExisting);
        }
    };

    /**
     * Loader events: onBatch delivers one non-empty group with the running entry count and its
     * placement flag, and onComplete reports whether the load found no entries.
     */
    private interface ResultListener {
        void onBatch(MediaTypes.MediaGroup group, int count, boolean reverse);

        void onComplete(boolean emptyResults, boolean immediateOnly, boolean append);
    }

    public interface CastingListener {
        void onCastingChanged(boolean casting);
    }
}
