package com.brivevio.caster.addtoplaylist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.queue.adapters.QueueAdapter;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.ui.util.SupportRecyclerView;

import java.util.ArrayList;

/**
 * Expanding queue, that shows the elements within the queue
 */
public final class QueueFragment extends Fragment {

	/*
    Fields
     */

    // holds the media items
    private ArrayList<MediaItem> queueItems;

    // set the current queue state (1 = hidden, 0 = visible)
    private byte visibilityState = 1;
    /**
     * True while the list is shown open. In landscape it is forced true by setupViews.
     */
    private boolean expanded = false;

    // activity context
    private Context context;

    // parent view
    private View rootView;

    // adapter for this view
    private QueueAdapter adapter;

    // listener for queue interactions
    private QueueListener listener;

    // maximum height of the list
    private int maxListHeight;

    // layout inflater instance
    private LayoutInflater inflater;

    // resource instance
    private Resources resources;

    // handler
    private final Handler handler = new Handler();

    // application
    private ExtendedApp app;

    // overlay controls
    private RelativeLayout swipeHighlight;

    // dont ask again
    private CheckBox dontAskCheckBox;

    // animation configuration for device
    private AnimationConfig.Timings animationConfig;

    /**
     * Private method to retrieve the queue
     *
     * @return the queue
     */
    private ArrayList<MediaItem> getQueueItems(){
        // get the queue if we don't have it yet
        if(queueItems == null){
            // set the listener
            queueItems = app.addQueueListener(queueChangeListener);
        }

        // The cached list is whatever addQueueListener returned. Callers that need a fresh list
        // set queueItems to null first, as onItemRemoved and onDestroy do, and the next call goes
        // through addQueueListener again with the same listener object.
        return queueItems;
    }

    /**
     * Method to refresh the queue
     */
    private void refreshQueue(){
        if(app != null){
            // The copy is cached in queueItems, so getQueueItems returns it without calling
            // addQueueListener again.
            queueItems = app.copyQueue();
            rebuildViews();
        }
    }

    /**
     * Called when the view is removed from view
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        // release adapter resources to avoid context leaks
        if(adapter != null){
            // Resources are released while the adapter is still referenced; it is nulled right
            // after.
            adapter.releaseResources();
        }

        // clear references to save memory and quit recyclerviews update gracefully
        adapter = null;
        inflater = null;

        // flush the recycler view
        SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);
        if(recyclerView != null){
            recyclerView.flush();
        }

        // remove the queue listener
        try{
            // Clearing the cache means any later getQueueItems call registers the listener again.
            // Any exception from unregistering is swallowed.
            queueItems = null;
            app.removeQueueListener(queueChangeListener);
        }
        catch (Exception e) {}
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // sets the android activity context
        this.context = context;

        // get instance of resources
        resources = context.getResources();

        // get instance of the inflater and the application
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // app must be set before getQueueItems runs, which happens first in onCreateView through
        // setupViews. getQueueItems dereferences app without a null check.
        app = (ExtendedApp)context.getApplicationContext();

        // setup animation configuration to be device appropriate
        animationConfig = AnimationConfig.getInstance().getTimings();

        // assign heights for the list
        maxListHeight = ScreenUtils.dpToPx(resources, 56) * 3; // 3 items at most
    }

    /**
     * Sets the listener for queue interactions
     *
     * @param listener instance of the listener
     */
    public void setListener(QueueListener listener){
        this.listener = listener;
    }

    /**
     * Responsible for setting the proper container dimensions dependent on the current orientation
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void updateLayoutSize(){
        // perform necessary null checks
        if(rootView == null || context == null || resources == null || getActivity() == null){
            return;
        }

        // retrieve the device orientation
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // get instance of tablet use
        boolean isTablet = resources.getBoolean(R.bool.isTablet);

        // get screen dimensions
        int[] size = ScreenUtils.getScreenSize(context, getActivity().getWindowManager());
        // Landscape width is a share of the screen width. For example, 1920 px on a phone gives
        // 1920 * 0.6 = 1152, and 2560 px on a tablet gives 2560 * 0.45 = 1152.
        int width, height;

        // decide on width, dependent on orientation
        if(isLandscape){

            // use 60% of width for phone in landscape, 45% for tablet in landscape
            float multiplier = (isTablet) ? 0.45f : 0.6f;

            // calculate width
            width = Math.round(size[0] * multiplier);

            // calculate height
            height = size[1] - ScreenUtils.getNavigationBarHeight(context) - ScreenUtils.getStatusBarHeight(resources);
        }
        else{

            // calculate width
            width = size[0];

            // set height to fit contents
            height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // we need to set the height of internal (is required for animations)
            SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);

            // set the recycler view height
            if(app != null && recyclerView != null){
                // The recycler view gets a concrete pixel height in portrait so height animations
                // start from a real value. An empty queue leaves the previous height in place.
                ArrayList<MediaItem> items = getQueueItems();
                if(items != null && items.size() > 0){
                    recyclerView.getLayoutParams().height = computeListHeight(items);
                }
            }
        }

        // set the size of the root view
        if(width != 0 && height != 0) {
            // The zero guard only skips a computed width or height of zero. WRAP_CONTENT is -2, so
            // the portrait height still passes through.
            rootView.getLayoutParams().width = width;
            rootView.getLayoutParams().height = height;
        }
    }

    /**
     * Responsible for setting up all the views, this supports the case of device rotation
     */
    private void setupViews(){

        // assign overlay controls
        swipeHighlight = (RelativeLayout)rootView.findViewById(R.id.queue_swipe_highlight_container);

        // update layout size as soon as these views are initialized
        updateLayoutSize();

        // reference controls
        ImageView image = (ImageView)rootView.findViewById(R.id.queue_image);
        ImageView control = (ImageView)rootView.findViewById(R.id.queue_control);
        final ImageView clear = (ImageView)rootView.findViewById(R.id.queue_clear);
        TextView text = (TextView)rootView.findViewById(R.id.queue_text);
        RelativeLayout top = (RelativeLayout)rootView.findViewById(R.id.queue_top);
        final SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);

        // get device orientation
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // expanded list in landscape mode
        if(isLandscape){
            // expanded is only forced true here and flipped in toggleExpanded. After rotating back
            // to portrait, the list stays expanded until the top bar is tapped.
            expanded = true;
        }

        // determine visibility of elements
        ArrayList<MediaItem> items = getQueueItems();
        // With an empty queue, no click listeners are attached, the image and clear icons keep
        // their layout visibility, no adapter is built, and the count text is left unchanged.
        if(items != null && items.size() > 0){

            // set the visibility state of the list
            recyclerView.setVisibility((expanded) ? View.VISIBLE : View.GONE);

            // count the items in the queue
            int itemCount = items.size();

            // add a count for how many items are in the queue
            text.setText(resources.getString(R.string.count_items_in_queue, Integer.toString(itemCount)));

            // configure the clear button to clear the queue
            clear.setOnClickListener(clearClickListener);

            // configure control pane
            control.setOnClickListener(controlClickListener);

            // add touch controls to the top view
            top.setOnClickListener(topClickListener);

            // show the image icon and clear icon
            image.setVisibility(View.VISIBLE);
            clear.setVisibility(View.VISIBLE);
            image.setOnClickListener(imageClickListener);

            // setup the recycler view
            setupRecyclerView();
        }

        // apply elevation
        applyElevation();

        // create a gesture detector
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e){
                // Returning true here makes onTouch report every down event as consumed, so the
                // recycler view's own onTouchEvent never sees ACTION_DOWN. The other callbacks
                // return false, so later events of the gesture still reach it.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                try {
                    // exit if something is null
                    if(e1 == null || e2 == null){
                        return false;
                    }

                    // ignore gestures that move too far vertically
                    final float yDelta  = Math.abs(e1.getY() - e2.getY());
                    // A drift of more than 200 px vertically is treated as a scroll of the list,
                    // not a dismiss swipe.
                    final float maxDelta = 200;
                    if(yDelta > maxDelta){
                        return false;
                    }

                    // left to right swipe
                    final float xDelta  = e2.getX() - e1.getX(); // difference between start and end
                    final float xVelocity = Math.abs(velocityX);
                    final float maxVelocity = 200;
                    final float maxDistance = 200;
                    // Only a rightward fling hides the queue. It must travel more than 200 px and
                    // be faster than 200 px/s; velocity is taken as an absolute value, so
                    // direction rests on xDelta alone. For example, 250 px right at 800 px/s
                    // hides, while 250 px left gives xDelta -250 and is ignored.
                    if (xDelta > maxDistance && xVelocity > maxVelocity) {
                        hideQueue();
                    }
                } catch (Exception e) {}

                // Always false, even after hiding, so the fling is never reported as consumed.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e){}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e){}

            @Override
            public boolean onSingleTapUp(MotionEvent e){
                return false;
            }
        });

        // Lets us capture touch events
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event){
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Defines the layout defined for this fragment, also initializes the adapter
     *
     * @param inflater inflater instance
     * @param container container element for the view
     * @param savedInstanceState saved bundle is state of this activity lost
     * @return the root view of the xml definition for this fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // set the root view
        rootView = inflater.inflate(R.layout.queue, container, false);

        // set the recycler view layout based on fragment context
        final SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);
        // The layout manager must be set before setupViews, which may attach the adapter. context
        // comes from onAttach.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // setup the views and adapter
        setupViews();

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        // On the first start this slides the queue in. Later starts while it is already visible do
        // nothing because of the state guard.
        showQueue();
    }

    /**
     * Private method responsible for updating the count text
     */
    private void updateCountText(){
        if(rootView == null || app == null){
            return;
        }

        // reference list
        ArrayList<MediaItem> list = getQueueItems();

        // reference text view
        TextView text = (TextView)rootView.findViewById(R.id.queue_text);
        if(text != null && list != null){
            text.setText(resources.getString(R.string.count_items_in_queue, Integer.toString(list.size())));
        }
    }

    /**
     * Rebuilds views and adapter because one or both have been nullified
     */
    private void rebuildViews(){

        // set the recycler view layout based on fragment context
        final SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);

        // detach the adapter
        if(recyclerView != null){
            // The adapter is detached and nulled so that setupRecyclerView builds a new one. If
            // the queue is now empty, the list is left without an adapter.
            recyclerView.setAdapter(null);
        }

        // nullify instance of adapter
        adapter = null;

        // setup the views and adapter again
        setupViews();

        // update the count text since the number of items may have changed
        updateCountText();
    }

    /**
     * Method that is responsible for notifying the adapter that one or all items in the queue have been changed
     */
    public void notifyQueueChanged(){
        // verify that application exists
        if(app == null){
            // Without the application there is no queue to read, so nothing is updated and
            // listeners are not notified.
            return;
        }

        // get the latest version of the queue
        queueItems = app.copyQueue();

        // get the latest queue
        ArrayList<MediaItem> items = getQueueItems();

        // verify that the root view exists
        if(rootView == null){
            return;
        }

        // update the count text
        updateCountText();

        // check if an element has been added to the end of the queue
        boolean lastElementHasChanged = false;

        if(adapter != null){

            // compare existing items to new items to determine if something was added
            MediaItem[] existing = adapter.getRecords();
            if(existing != null && items != null){
                int existingCount = existing.length;
                int itemCount = items.size();

                // Only growth counts. A shrink, or a change that keeps the count the same, leaves
                // lastElementHasChanged false and takes the full setupViews path below.
                if(existingCount != itemCount && itemCount > 0 && itemCount > existingCount){
                    // grab last item from collection
                    MediaItem lastItem = items.get(items.size() - 1);

                    // add it to existing items
                    adapter.addRecord(lastItem);

                    // save state of the last element changed
                    lastElementHasChanged = true;
                }
            }
        }

        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // The adapter is patched or the views are redrawn when the list is not on screen at full
        // size: in landscape, when hidden, or when shown collapsed. Otherwise the list is expanded
        // and visible in portrait, and its height is animated.
        if(isLandscape
                || visibilityState == 1
                || (visibilityState == 0 && !expanded)
        ){
            if(adapter != null && items != null && items.size() > 0 && lastElementHasChanged){
                // notify the adapter of a change if the last element of the list has changed
                adapter.notifyItemInserted(items.size() - 1);
            }
            else{
                // full redraw
                setupViews();
            }

            // auto show the queue if it is hidden and the repeat mode isn't the hidden one
            final byte repeatMode = app.getRepeatMode();
            // hideQueue sets repeat mode 1, so a queue the user hid is not popped back up by new
            // items. A hidden state reached any other way does get shown.
            if(visibilityState == 1 && repeatMode != 1){
                showQueue();
            }
        }
        else{
            // the queue is shown expanded in portrait
            if(adapter != null && items != null){

                // just notify the adapter of changes
                adapter.notifyItemInserted(items.size() - 1);

                // animate the list height
                animateListHeight();
            }
            else{
                // wipe and redraw the contents of the queue
                setupViews();
            }
        }

        // if any listeners, notify queue updated
        if(listener != null){
            listener.onQueueUpdated();
        }
    }

    /**
     * Method responsible for animating the height of the list
     */
    private void animateListHeight(){
        if(rootView == null || resources == null || app == null || animationConfig == null){
            return;
        }

        // get latest list
        ArrayList<MediaItem> items = getQueueItems();

        // determine if in landscape or not
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if(isLandscape || items == null){
            return;
        }

        // reference the list and compute its heights
        final SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);
        // Nothing is animated when the height is unchanged. At 112 px per row, 2 to 3 items
        // animates 224 to 336, but a 4th item stays capped at 336.
        final int currentHeight = recyclerView.getHeight();
        final int targetHeight = computeListHeight(items);

        if(currentHeight != targetHeight){
            // animate the height transition
            Animations.AnimationEventListener animationEventListener = null;
            final int finalHeight = targetHeight;
            Animations.height(recyclerView, currentHeight, targetHeight, animationEventListener, animationConfig.shortDuration, finalHeight, animationConfig);
        }
    }

    /**
     * Method to show the queue as well as update the parent activities data set
     */
    private void showQueue(){

        // showQueue only runs from the hidden state. Because visibilityState becomes 0 at the end
        // of this method, before the slide-in finishes, repeated calls during the animation are
        // ignored.
        if(resources == null || rootView == null || getActivity() == null || visibilityState != 1){
            return;
        }

        // set the repeat mode for listener context
        app.setRepeatMode((this.expanded) ? (byte) 3 : (byte) 2);

        // determine if in landscape
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // get screen dimensions
        @SuppressWarnings("deprecation")
        int[] size = ScreenUtils.getScreenSize(context, getActivity().getWindowManager());

        // The landscape slide starts at the same 60% or 45% of screen width that updateLayoutSize
        // uses for the fragment width, so the panel enters from one full width away.
        if(isLandscape) {

            // determine if a tablet
            boolean isTablet = resources.getBoolean(R.bool.isTablet);

            // 60% of width for phone in landscape, 45% for tablet in landscape mode
            float multiplier = (isTablet) ? 0.45f : 0.6f;

            // horizontal change in pixels for the screen
            float position = Math.round(size[0] * multiplier);

            // slide in control
            float start = position;
            float end = 0;

            // animate the transition
            Animations.AnimationEventListener animationEventListener = null;
            Animations.x(rootView, start, end, animationEventListener, animationConfig.shortDuration, animationConfig);
        }
        else{

            // 60% of screen height
            int screenHeight = Math.round(size[1] * 0.6f);

            // slide up from middle
            float start = screenHeight;
            float end = 0;

            // animate the transition
            Animations.AnimationEventListener animationEventListener = null;
            Animations.y(rootView, start, end, animationEventListener, animationConfig.shortDuration, animationConfig);
        }

        // set to visible
        visibilityState = 0;
    }

    /**
     * Method responsible for queue content visibility
     */
    private void animateHide(){
        // The state only returns to 1 in the finish callback, so during the slide-out showQueue
        // still sees 0 and does nothing.
        if(resources == null || rootView == null || visibilityState != 0){
            return;
        }

        // animation listener that gets called when the animation has finished
        Animations.AnimationEventListener animationEventListener = new Animations.AnimationEventListener() {

            @Override
            public void onAnimationFinished(){
                // set state to hidden
                visibilityState = 1;

                // inform listener that animation is finished
                if(listener != null){
                    listener.onQueueHidden();
                }
            }
        };

        // determine if in landscape or not
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if(isLandscape){

            // horizontal change in pixels for the screen
            float start = 0;
            // Slides out by the current laid-out width, so the panel ends just beyond its own
            // width.
            float end = rootView.getWidth();

            // slide out
            Animations.x(rootView, start, end, animationEventListener, animationConfig.shortDuration, animationConfig);
        }
        else{
            // slide out from bottom
            Animations.slideOut(rootView, animationEventListener, animationConfig.shortDuration, animationConfig);
        }
    }

    /**
     * Method that hides the queue
     */
    public void hideQueue(){

        // set the repeat mode for listener context
        app.setRepeatMode((byte) 1);

        // animate content hide
        animateHide();
    }

    /**
     * Notifies the listener that the first queue item was selected
     */
    private void onControlClick(){
        // The control always selects position 0, the head of the queue.
        if(listener != null){
            listener.onItemSelected(0);
        }
    }

    /**
     * Method responsible for computing a list height based on the size, assuming 56dp per item
     *
     * @param items set of items for which to compute the list height of
     * @return the height of the list based up the number of items
     */
    private int computeListHeight(ArrayList<MediaItem> items){
        // 56dp per item, 3 items shown max
        final int itemHeight = ScreenUtils.dpToPx(context, 56);
        final int computedHeight = (items.size() * itemHeight);

        // make sure the calculated height is < max item height
        int newHeight;
        // Clamp to between one row and maxListHeight. If dpToPx(56) yields 112, the cap is 336: 0
        // items gives 112, 2 give 224 and 5 give 336. An empty list still reserves one row.
        if (computedHeight > maxListHeight) {
            newHeight = maxListHeight;
        } else if (computedHeight < itemHeight) {
            newHeight = itemHeight;
        } else {
            newHeight = computedHeight;
        }

        return newHeight;
    }

    /**
     * Makes the view expand and contract. Essentially toggles between the expanded and not expanded states for the list view.
     */
    private void toggleExpanded(){

        if(resources == null){
            return;
        }

        // determine if in landscape, it will ignore this was we want the list to be forever visible
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // In landscape the list is always expanded, so toggling does nothing; the top bar hides
        // the queue instead.
        if(isLandscape){
            return;
        }

        // get the latest list
        ArrayList<MediaItem> items = getQueueItems();

        // get the controls
        final SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);
        final ImageView clearButton = (ImageView)rootView.findViewById(R.id.queue_clear);

        // Expanding always animates from 0, whatever the current height is. Repeat mode 3 marks
        // expanded and 2 marks collapsed, matching showQueue.
        if(!expanded && items != null){
            // starting height of list
            final int startHeight = 0;

            // set the repeat mode for listener context
            app.setRepeatMode((byte) 3);

            // max size we want our list to be
            final int finalHeight = computeListHeight(items);

            // animate transition to large height
            Animations.AnimationEventListener animationEventListener = null;
            Animations.height(recyclerView, startHeight, finalHeight, animationEventListener, animationConfig.shortDuration, finalHeight, animationConfig);

            // animate the clear button in
            float start = 0;
            float end = 1;
            Animations.alpha(clearButton, start, end, null, animationConfig.shortDuration, animationConfig);
        }
        else{
            // starting height of list
            final int startHeight = recyclerView.getHeight();

            // set the repeat mode for listener context
            app.setRepeatMode((byte) 2);

            // once transition is done
            Animations.AnimationEventListener animationEventListener = new Animations.AnimationEventListener() {

                // The height is restored to WRAP_CONTENT and the list is hidden only after the
                // collapse animation ends, so the animation can shrink it first.
                @Override
                public void onAnimationFinished(){
                    // set list back to wrap mode
                    recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    recyclerView.setVisibility(View.GONE);
                }
            };
            final int finalHeight = 0;

            // animate transition back to no down
            Animations.height(recyclerView, startHeight, finalHeight, animationEventListener, animationConfig.shortDuration, ViewGroup.LayoutParams.WRAP_CONTENT, animationConfig);

            // animate the clear button out
            float start = 1;
            float end = 0;
            Animations.alpha(clearButton, start, end, null, animationConfig.shortDuration, animationConfig);
        }

        // set to the opposite state
        expanded = !expanded;
    }

    /**
     * Tap listener used to expand and contract the fragment
     */
    private final View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // determine if in landscape
            boolean isLandscape = (context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            // when landscape we just hide the queue view
            if(isLandscape){
                hideQueue();
            }
            else{
                // toggle the content view visibility
                toggleExpanded();
            }
        }
    };

    /**
     * Image click hides the queue
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideQueue();
        }
    };

    /**
     * Queue change listener
     */
    private final ExtendedApp.QueueListener queueChangeListener = new ExtendedApp.QueueListener() {
        @Override
        public void onQueueChanged(){
            // Handler() binds to the looper of the thread that constructed this fragment.
            // refreshQueue rebuilds views, so it is posted there rather than run on whatever
            // thread calls onQueueChanged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshQueue();
                }
            });
        }
    };

    /**
     * Whenever the user starts swiping an item, an overlay is placed over that item.
     * The overlay fades out once the swipe has finished.
     */
    private final ExtendedItemTouchHelper.OnItemSwipeListener swipeListener = new ExtendedItemTouchHelper.OnItemSwipeListener() {
        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public void onSwipeStarted(ScreenUtils.ViewBounds viewBounds){

            // set properties we intend to animate to their original location
            swipeHighlight.setAlpha(1.0f);
            // Alpha is reset above because onSwipeFinished fades the overlay to 0 and leaves it at
            // that value.
            swipeHighlight.setVisibility(View.VISIBLE);
            swipeHighlight.getLayoutParams().width = viewBounds.width;
            swipeHighlight.getLayoutParams().height = viewBounds.height;
            swipeHighlight.setX(viewBounds.x);
            swipeHighlight.setY(viewBounds.y + ScreenUtils.dpToPx(resources, 56));
        }

        @Override
        public void onSwipeFinished(){

            // when item is swiped and finished, we don't want extra stuff showing
            // lets fade this out instead
            if(swipeHighlight.getVisibility() == View.VISIBLE) {
                final float startAlpha = 1;
                final float endAlpha = 0;
                final Animations.AnimationEventListener animationListener = null;
                Animations.alpha(swipeHighlight, startAlpha, endAlpha, animationListener, animationConfig.shortDuration, animationConfig);
            }
        }
    };

    /**
     * Listener that would get notified when view's are moved that contain queue items
     */
    private final QueueItemListener itemListener = new QueueItemListener() {

        // The adapter positions are passed straight to the application queue with no bounds check
        // here.
        @Override
        public void onItemMoved(int fromPosition, int toPosition) {

            // rearrange queue based on new values
            app.swapQueueItems(fromPosition, toPosition);
        }

        @Override
        public void onItemRemoved(int position){

            // get the array list
            ArrayList<MediaItem> list = getQueueItems();
            if(list == null){
                return;
            }

            // finally remove the queue item object
            app.removeFromQueue(position, true);

            // update the text view showing the total queue item count
            updateCountText();

            // set queue height
            animateListHeight();

            // update reference to our queue, we need to do a null set, then re-assign
            queueItems = null;
            // The cache is cleared after the removal so the emptiness check reads the list
            // returned by addQueueListener, not the stale cached one.
            list = getQueueItems();
            // Removing the last item goes through the same path as the clear button, so the
            // activity is told the queue was cleared.
            if(list != null && list.size() == 0){
                // list has been emptied
                clearQueue();
            }
        }
    };

    /**
     * Clear object when dialog is requested
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClearClick();
        }
    };

    /**
     * Control click selects the first queue item
     */
    private final View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onControlClick();
        }
    };

    /**
     * Sets up the adapter and touch handling of the recycler view
     */
    private void setupRecyclerView(){
        ArrayList<MediaItem> items = getQueueItems();
        if(items != null && items.size() > 0 && rootView != null && context != null){

            // the inflater may have been released
            if(inflater == null){
                inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.queue_recycler_view);
            // The adapter receives the live cached list and itemListener, through which moves and
            // swipes reach the application queue.
            adapter = new QueueAdapter(context, resources, items, inflater, listener, itemListener);

            // attach drag and swipe handling
            TouchHelperCallback touchCallback = new TouchHelperCallback(adapter);
            ExtendedItemTouchHelper touchHelper = new ExtendedItemTouchHelper(touchCallback);
            touchHelper.assignItemSwipeListener(swipeListener);
            touchHelper.attachToRecyclerView(recyclerView);

            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Internal clear click
     */
    private void onClearClick(){

        // settings store handles persistence of user preferences
        SettingsStore store = new SettingsStore(context);

        // get the string representation of whether or not we should ask the user to confirm deletion or not
        String askSetting = store.getString("queue_ask_to_clear", "");
        // Only the exact stored string "true" skips the confirmation. Any other value, including
        // the default, shows the dialog. saveDontAskPreference is the only writer of this key.
        if (!askSetting.equals("true")) {

            // prompt the user to confirm clearing the queue
            LayoutInflater inflater = LayoutInflater.from(context);
            // rootView is passed only so the inflated content gets layout params; false keeps it
            // unattached so the dialog can host it.
            View content = inflater.inflate(R.layout.dont_ask_again, (RelativeLayout)rootView, false);
            // The checkbox is kept in a field because the positive-button callback reads it later.
            dontAskCheckBox = (CheckBox)content.findViewById(R.id.generic_dont_ask);

            String title = resources.getString(R.string.clear);
            String message = resources.getString(R.string.clear_queue_proposal);

            // prompt user to remove
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.vector_notice)
                .setView(content)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The preference is stored only on a yes answer. Pressing no leaves it unsaved
                    // even when the box is ticked.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        //set stored preference for prompting
                        saveDontAskPreference();

                        // clears the queue
                        clearQueue();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

        } else {

            // clears the queue
            clearQueue();
        }
    }

    /**
     * Method responsible for clearing the queue
     */
    private void clearQueue(){
        // clear the queue in the application
        app.refreshCurrentItem();

        // notify the activity we are clearing the queue
        if (listener != null) {
            listener.onQueueCleared();
        }
    }

    /**
     * Persists users prompting options. Only called if check box is checked
     */
    private void saveDontAskPreference() {
        // Nothing is written when the box is unticked, so an earlier "true" is never turned back
        // into asking.
        if (dontAskCheckBox != null && dontAskCheckBox.isChecked()) {

            // if we get here, we are saving the users preference to prevent us from prompting again in the future
            SettingsStore store = new SettingsStore(context);
            store.putString("queue_ask_to_clear", "true");
        }
    }

    /**
     * Applies the elevation on Lollipop+ devices
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void applyElevation(){

        // elevation is only available on API 21+
        if(Build.VERSION.SDK_INT >= 21){

            // elevate the root view
            rootView.setElevation(2);

            // elevate the top bar above the root view
            RelativeLayout top = (RelativeLayout)rootView.findViewById(R.id.queue_top);
            // setElevation takes raw pixels, not dp. The top bar at 4 sits above the root view at
            // 2.
            top.setElevation(4);
        }
    }

    /**
     * Listener for interacting with the queue controls
     */
    public interface QueueListener{

        /**
         * Called when a queue item has been selected
         *
         * @param position position of the selected item
         */
        void onItemSelected(int position);

        /**
         * Called when the queue has been updated
         */
        void onQueueUpdated();

        /**
         * Called when a queue has been hidden
         */
        void onQueueHidden();

        /**
         * Called when a queue is cleared
         */
        void onQueueCleared();
    }

    /**
     * Callback for when an item should be removed from the queue
     */
    public interface QueueItemListener{

        /**
         * Method that is called when a media item has been removed from the queue
         *
         * @param position dictates where in the array list to clear
         */
        void onItemRemoved(int position);

        /**
         * Called when an item inside the queue has been moved to a new position
         *
         * @param fromPosition changed from position
         * @param toPosition changed to position
         */
        void onItemMoved(int fromPosition, int toPosition);
    }
}
