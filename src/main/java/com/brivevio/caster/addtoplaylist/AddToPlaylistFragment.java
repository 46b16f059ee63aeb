package com.brivevio.caster.addtoplaylist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.queue.adapters.AddToPlaylistAdapter;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportLinearLayoutManager;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

/**
 * A panel allowing for a user to create a new playlist that will contain the
 * {@link com.brivevio.caster.media.MediaItem} that was selected to add to playlist, or to add
 * to an existing playlist.
 */

public final class AddToPlaylistFragment extends Fragment
{
    /**
     * Holds TYPE_SINGULAR or TYPE_MIXED. submitNewPlaylist reads it to pick the new playlist's
     * type.
     */
    private byte selectedType;
    /**
     * Filters the playlists loaded in onAttach and becomes the type of a singular new playlist.
     * Values 1 to 4 get a label in setupViews, and 0 is used for mixed playlists.
     */
    private byte mediaType;
    private Context context;
    private MediaItem targetItem;
    private View rootView;
    private PlaylistFragment.PlaylistListener fallbackCallback;
    private PlaylistResultCallback resultCallback;
    private PlaylistFragment.SizeChangeListener completionListener;
    private PlaylistStore.Playlist[] playlists;
    private AnimationConfig.Timings animator;
    /**
     * Holds PAGE_LIST or PAGE_NEW as last set by showPage. handleBack reads it.
     */
    private byte currentPage;
    private ImageLoader imageLoader;
    private AddToPlaylistAdapter playlistAdapter;

    /**
     * integers representing the page as locally defined below. We toggle between entering a
     * name for a new playlist, or displaying the existing playlists.
     */

    private static final byte PAGE_LIST = 0;
    private static final byte PAGE_NEW = 1;

    /**
     * the selection of the radio buttons for the type of a new playlist.
     */

    private static final byte TYPE_SINGULAR = 0;
    private static final byte TYPE_MIXED = 1;


    /**
     * Constructor to construct a new AddToPlaylistFragment instance.
     */

    public AddToPlaylistFragment()
    {
        // Starts with the singular type selected and on the list page. setupViews then picks the
        // real starting page from the loaded playlists.
        this.selectedType = 0;
        this.currentPage = 0;
    }


    /**
     * listener attached to the playlist adapter for the {@link SupportRecyclerView} contained
     * within the fragment, and fires when interaction occurs with the view.
     */

    private final AddToPlaylistAdapter.AddToPlaylistListener adapterListener = new AddToPlaylistAdapter.AddToPlaylistListener()
    {
        @Override
        public void onPlaylistClick(final int position)
        {
            // The position indexes the playlists array directly, which works because populateList
            // builds the adapter items in the same order.
            addToExistingPlaylist(position);
        }


        @Override
        public void onNewPlaylistClick()
        {
            // user selects to
            // create a new playlist

            showPage(PAGE_NEW, true);
        }
    };


    /**
     * listeners for the user interface within the actual rendered layout.
     */

    // user selects the type radio button

    private final View.OnClickListener singularClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // user selects to create
            // a playlist containing
            // only the type of content
            // used to spawn the dialog

            updateRadioButtons(TYPE_SINGULAR);
        }
    };


    private final View.OnClickListener mixedClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // user selects to create
            // a mixed playlist

            updateRadioButtons(TYPE_MIXED);
        }
    };


    private final View.OnClickListener createClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            submitNewPlaylist();
        }
    };


    private final View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // user cancels create a new
            // playlist operation and returns
            // to the existing playlists

            showPage(PAGE_LIST, true);
        }
    };


    /**
     * handle a back event on the view whether comes from the user selecting to go back from
     * another view, or from cancelling the PlaylistFragment itself.
     *
     * @return true if back event handled, false if not.
     */

    public boolean handleBack()
    {
        // if the fragment is currently on
        // the creation page and playlists
        // exist, return to the selection of
        // a playlist. otherwise, back press
        // is not handled here.

        if(currentPage == PAGE_NEW && playlists != null && playlists.length > 0)
        {
            // Back is only intercepted when there is a list to return to. With no playlists,
            // showPage would redirect to PAGE_NEW anyway.
            showPage(PAGE_LIST, true);
            return true;
        }

        // Returning false leaves the back event to the caller.
        return false;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // release resources related
        // to the dialog and fragment

        if(imageLoader != null)
        {
            imageLoader.release();
        }

        context = null;
        fallbackCallback = null;
        resultCallback = null;
        completionListener = null;
        playlists = null;

        if(playlistAdapter != null)
        {
            playlistAdapter.releaseResources();
        }

        // onDestroy nulls the callbacks and the adapter, so any later layout callback sees a null
        // completionListener and skips it.
        playlistAdapter = null;

        // flush the recycler view to
        // minimize memory leaks

        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);

        if(recyclerView != null)
        {
            recyclerView.flush();
        }
    }


    /**
     * configure the AddToPlaylistFragment with the provided settings.
     *
     * @param type          the type to filter the playlists by, and to create a category playlist.
     * @param targetItem    the target item to be added to the playlist. if null, nothing is added.
     * @param playlistCallback
     *                      the callback invoked when the playlist has been updated with the
     *                      target item, if no result callback is set.
     * @param resultCallback
     *                      the callback invoked when the playlist has been updated with the
     *                      target item.
     */

    public void configure(final byte type,
                          final MediaItem targetItem,
                          final PlaylistFragment.PlaylistListener playlistCallback,
                          final PlaylistResultCallback resultCallback)
    {
        // store the relevant data about the playlist,
        // the callback, and the target item to be
        // added to the playlist if selected

        this.mediaType = type;
        // mediaType is read in onAttach to load the playlists, so configure has to run before the
        // fragment attaches.
        this.targetItem = targetItem;
        this.fallbackCallback = playlistCallback;
        // When resultCallback is set it takes precedence, and fallbackCallback is then never
        // invoked.
        this.resultCallback = resultCallback;
    }


    /**
     * set the completion listener that is called when the playlist populates the
     * {@link SupportRecyclerView}.
     *
     * @param completionListener
     *          the listener used to determine completion of the playlist view. the placement
     *          calculation needs access to the fully fledged out size of the recycler view which
     *          does not exist until the playlists are properly loaded and configured.
     */

    public void setCompletionListener(final PlaylistFragment.SizeChangeListener completionListener)
    {
        // Called once after the list's first layout, or immediately when the fragment starts on
        // the new playlist page.
        this.completionListener = completionListener;
    }


    /**
     * configure the AddToPlaylistFragment object when attaching.
     *
     * @param context
     *          the context the fragment is attached to.
     */

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // store a reference to the context, create
        // the image loader and load the playlist
        // contents from storage

        this.context = context;
        this.imageLoader = new ImageLoader(context);
        // Loaded once per attach. A null or empty result makes the fragment start on PAGE_NEW,
        // hide the cancel option and ignore back.
        this.playlists = PlaylistStore.loadPlaylists(context, this.mediaType, true);

        // save the timings animator to obtain durations for
        // the animation transition showing and hiding the
        // individual movable components

        animator = AnimationConfig.getInstance().getTimings();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // inflate and return the content view
        // for the fragment

        rootView = inflater.inflate(R.layout.fragment_add_to_local_playlist, container, false);
        // rootView must be assigned before this call, since setupViews looks up every child
        // through it.
        setupViews();
        return rootView;
    }


    /**
     * setup the view objects in the fragment.
     */

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews()
    {
        // Does nothing until onAttach has set the context and an activity is present. setTarget
        // called earlier only stores its values.
        if(getActivity() != null && context != null)
        {
            // view used to listen to touch events so that
            // the view beneath the dialog fragment does not
            // gain focus and allow for touch events

            rootView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(final View v,
                                       final MotionEvent event)
                {
                    // the event is consumed so that
                    // the views beneath the query
                    // dialog are not triggered or
                    // any events happen

                    return true;
                }
            });

            // configure the size of the frame layout hosting
            // the fragment, and its included view, based on
            // the orientation of the screen to ensure that
            // it is properly scaled and placed

            final Resources resources = getResources();
            final int[] size = ScreenUtils.getScreenSize(context, getActivity().getWindowManager());
            final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final boolean isTablet = resources.getBoolean(R.bool.isTablet);
            // In landscape, a size[0] of 1920 gives round(1920 * 0.6) = 1152 on a phone and
            // round(1920 * 0.4) = 768 on a tablet. Portrait always fills the width and wraps the
            // height.
            final int width = landscape ? Math.round(size[0] * (isTablet ? 0.4f : 0.6f)) : ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

            // Replaces the layout params created during inflation.
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

            // start on the list if playlists exist,
            // otherwise on the page to create a new
            // playlist

            final byte startingPage = (this.playlists == null || this.playlists.length == 0) ? PAGE_NEW : PAGE_LIST;

            // reference the individual components
            // within the rootView object for the
            // dialog fragment contained view

            final SupportRecyclerView existingListView = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);

            // the list of playlists fills the height
            // in landscape mode, and wraps its content
            // otherwise

            int listHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

            if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                listHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            existingListView.getLayoutParams().height = listHeight;

            final TextView singularText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular_text);
            final TextView mixedText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed_text);
            final TextView cancelView = (TextView) rootView.findViewById(R.id.add_to_local_playlist_cancel_create_new);
            final TextView applyView = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_add_button);

            // containers for the left and right
            // switching objects pertaining to
            // the switching for displaying the
            // new playlist portion of the view

            final RelativeLayout leftContainer = (RelativeLayout) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular);
            final RelativeLayout rightContainer = (RelativeLayout) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed);

            // edit text into which is
            // entered the name for the
            // new playlist, if any

            final EditText createNewPlaylistEditText = (EditText) rootView.findViewById(R.id.add_to_local_playlist_new_name_edittext);

            // setup the editor listener
            // for any action by the user
            // on the return or "go"

            createNewPlaylistEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(final TextView v,
                                              final int actionId,
                                              final KeyEvent event)
                {
                    // IME actions arrive with a null event, so the key code falls back to -1.
                    final int eventKey = event == null ? -1 : event.getKeyCode();

                    // Submits on a hardware or soft Enter key, or on the DONE, GO or NEXT IME
                    // actions.
                    if((event != null || actionId >= 0) && (eventKey == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT))
                    {
                        // user selects or enters done for the
                        // new playlist, so submit it to the
                        // created playlist callback and hide

                        submitNewPlaylist();
                    }

                    // The action is never consumed, so the default editor handling still runs
                    // afterwards.
                    return false;
                }
            });

            // initialize the list view displaying
            // the individual playlists contained
            // within the device

            existingListView.setLayoutManager(new SupportLinearLayoutManager(this.context));

            final Resources res = getResources();
            String resource = null;

            // check for the media type and handle
            // setup and assignment of the resource
            // for the playlist creation dialog box

            if(this.mediaType == 1)
            {
                // Only mediaType 1 to 4 set a label. Any other value, 0 included, leaves the
                // singular text as inflated.
                resource = res.getString(R.string.home_item_music);
            }

            else if(this.mediaType == 2)
            {
                resource = res.getString(R.string.video_ucf);
            }

            else if(this.mediaType == 3)
            {
                resource = res.getString(R.string.home_item_vimeo);
            }

            else if(this.mediaType == 4)
            {
                resource = res.getString(R.string.home_item_youtube);
            }

            if(resource != null)
            {
                // set the appropriate text label for the
                // singular media type

                singularText.setText(res.getString(R.string.name_playlist, resource));
            }

            // set the appropriate text label for the
            // mixed media type

            mixedText.setText(res.getString(R.string.name_playlist, res.getString(R.string.mixed)));

            // show the generated starting page
            // that exists within the logic for
            // the dialog fragment

            showPage(startingPage, false);

            // populate the content
            // and measure the rendered
            // view layout accordingly

            if(startingPage == PAGE_LIST)
            {
                // populateList reports completion after the list lays out. The new playlist page
                // has no list to measure, so completion is reported at once.
                populateList();
            }

            else if(this.completionListener != null)
            {
                completionListener.onSizeChanged();
            }

            // attach the various on click listeners
            // within the layout for the various events
            // pertaining to the interface for new
            // playlist creation

            applyView.setOnClickListener(this.createClickListener);
            // The whole singular and mixed containers act as the radio buttons.
            leftContainer.setOnClickListener(this.singularClickListener);
            rightContainer.setOnClickListener(this.mixedClickListener);

            // if any playlists are found,
            // allow them to be cancelled from
            // being displayed, otherwise
            // force it to show the current
            // listing

            if(this.playlists != null && this.playlists.length > 0)
            {
                cancelView.setOnClickListener(this.cancelClickListener);
            }

            else
            {
                // With no playlists there is no list to cancel back to, so the option is hidden.
                cancelView.setVisibility(View.GONE);
            }

            // define the gesture listener used within
            // the recycler view to determine swiping to
            // the right

            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this.context, new GestureDetector.OnGestureListener()
            {
                @Override
                public boolean onDown(final MotionEvent motionEvent)
                {
                    // Returning true on down is required for the detector to keep receiving the
                    // gesture and report a fling.
                    return true;
                }

                @Override
                public void onShowPress(final MotionEvent motionEvent)
                {

                }

                @Override
                public boolean onSingleTapUp(final MotionEvent motionEvent)
                {
                    return false;
                }

                @Override
                public boolean onScroll(final MotionEvent motionEvent,
                                        final MotionEvent motionEvent1,
                                        final float v,
                                        final float v1)
                {
                    return false;
                }

                @Override
                public void onLongPress(final MotionEvent motionEvent)
                {

                }

                @Override
                public boolean onFling(final MotionEvent motionEventStart,
                                       final MotionEvent motionEventEnd,
                                       final float velocityX,
                                       final float velocityY)
                {
                    if(motionEventStart != null && motionEventEnd != null)
                    {
                        try
                        {
                            // ensure that the movement
                            // is not too far off in the
                            // vertical direction

                            final float yDiff = Math.abs(motionEventStart.getY() - motionEventEnd.getY());

                            // Flings drifting more than 200 units vertically are ignored, so
                            // vertical scrolling of the list never dismisses the panel.
                            if (yDiff > 200.0f)
                            {
                                return false;
                            }

                            // if a swipe to right with a sufficient
                            // velocity, then fire the result callback
                            // without a label to dismiss the panel

                            if ((motionEventEnd.getX() - motionEventStart.getX()) > 200.0f && Math.abs(velocityX) > 200.0f)
                            {
                                // A swipe to the right needs both more than 200 units of travel
                                // and more than 200 units of speed. For example, start x 100 to
                                // end x 350 gives 250 and passes. Only the positions decide the
                                // direction, because the velocity is taken as an absolute value.
                                if(AddToPlaylistFragment.this.resultCallback != null)
                                {
                                    // A null label with icon 0 signals dismissal. fallbackCallback
                                    // is not informed of swipes.
                                    AddToPlaylistFragment.this.resultCallback.onResult(null, 0);
                                }
                            }
                        }

                        catch (Exception ignored)
                        {

                        }
                    }

                    // the fling is never consumed

                    return false;
                }
            });

            final View.OnTouchListener touchListener = new View.OnTouchListener()
            {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(final View v,
                                       final MotionEvent event)
                {
                    // Every touch event is passed through the detector, so it sees full gestures.
                    return gestureDetector.onTouchEvent(event);
                }
            };

            // attach the gesture listener to
            // the list of playlists and to the
            // new playlist view

            final NestedScrollView convertPlaylistView = (NestedScrollView) rootView.findViewById(R.id.add_to_local_playlist_new_playlist);

            // Both pages share the listener, so the swipe works whichever page is visible.
            existingListView.setOnTouchListener(touchListener);
            convertPlaylistView.setOnTouchListener(touchListener);
        }
    }


    /**
     * method to populate the list of existing playlists contained on the mobile device and are
     * associated with the type for the panel.
     */

    private void populateList()
    {
        // With no playlists nothing is built and playlistAdapter stays null.
        if(playlists != null && playlists.length > 0)
        {
            // create the array of UnifiedListItem
            // objects to adapt into the list and
            // display within the view

            final UnifiedListItem[] items = new UnifiedListItem[playlists.length];

            // Items are parallel to playlists, so an adapter position is also a playlists index.
            for(int i = 0; i < items.length; ++i)
            {
                items[i] = new UnifiedListItem();
                items[i].displayText = playlists[i].name;
                // The count is formatted as a string before it is inserted into the count_items
                // text.
                items[i].secondary = context.getResources().getString(R.string.count_items, Integer.toString(playlists[i].count));

                // Types 1 to 4 are single media playlists and type 0 is mixed. Any other type
                // keeps the item's default colorRef and drawableId.
                if(playlists[i].type == 1)
                {
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_audio;
                }

                else if(playlists[i].type == 2)
                {
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_video;
                }

                else if(playlists[i].type == 3)
                {
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_vimeo;
                }

                else if(playlists[i].type == 4)
                {
                    items[i].colorRef = 0;
                    items[i].drawableId = R.drawable.vector_youtube;
                }

                else if(playlists[i].type == 0)
                {
                    items[i].colorRef = 18;
                    items[i].drawableId = R.drawable.vector_mixed;
                }
            }

            // retrieve the reference to the
            // recycler view for the panel
            // to add to be populated

            final SupportRecyclerView existingListView = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);

            // create the adapter instance
            // from the items

            playlistAdapter = new AddToPlaylistAdapter(this.context, items, this.adapterListener, true);

            // set a global layout listener to be used
            // if the view hierarchy is set for it to
            // be retrieved, if not, then call for the
            // completion of the sizing final at this
            // point meaning that the view could have
            // an incorrect size whatever it is at

            final ViewTreeObserver treeObserver = existingListView.getViewTreeObserver();

            // If the observer is no longer alive, completion is reported immediately, before the
            // list has its laid-out size.
            if(treeObserver.isAlive())
            {
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // onDestroy may have cleared the listener before the first layout arrives.
                        if(completionListener != null)
                        {
                            completionListener.onSizeChanged();
                        }

                        // The listener removes itself, so completion fires once per populateList.
                        ViewUtils.removeLayoutListener(existingListView, this);
                    }
                });
            }

            else if(this.completionListener != null)
            {
                completionListener.onSizeChanged();
            }

            // set the padding for the list view, set the
            // layout manager, and set the adapter on the
            // view to be displayed

            final int padding = ScreenUtils.dpToPx(this.context, 8);

            existingListView.setTopPadding(padding);
            existingListView.setBottomPadding(padding);
            existingListView.setLayoutManager(new LinearLayoutManager(this.context));
            existingListView.setAdapter(this.playlistAdapter);
        }
    }


    /**
     * method to allow for switching between a list containing the existing playlists available on
     * the device, and the transitioning to the top level page containing a user interface allowing
     * for the definition to be provided for a new playlist to be applied.
     * <p/>
     * if no current playlists matching the desired media type are found, then the interface for
     * entering a new playlist is always shown.
     *
     * @param page          the page to show based on the defined modes stored as integer.
     * @param animate       true if animating through the transition, false if not.
     */

    private void showPage(byte page,
                          boolean animate)
    {
        // if there are no playlists, then the
        // page to create a new playlist is
        // always shown without animation

        if(page == PAGE_LIST && (playlists == null || playlists.length == 0))
        {
            // The list page is never shown empty. The redirect also drops the animation because
            // there is nothing to slide from.
            page = PAGE_NEW;
            animate = false;
        }

        // determine whether or not switching to
        // the playlists from the list portion,
        // this switches to view the top to apply
        // a new playlist

        final NestedScrollView newPlaylist = (NestedScrollView) rootView.findViewById(R.id.add_to_local_playlist_new_playlist);
        final SupportRecyclerView existingPlaylists = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);

        // The animated paths only translate the views and never change their visibility. Only the
        // non-animated paths toggle visibility.
        if(page == PAGE_LIST)
        {
            if(animate)
            {
                // since animating, it is
                // necessary to translate the
                // view objects in with the
                // animations

                Animations.x(newPlaylist, 0.0f, newPlaylist.getWidth(), null, animator.shortDuration, animator);
                // Both views move by the new page's width so they travel in step. With a width of
                // 600, the new page moves 0 to 600 while the list moves -600 to 0.
                Animations.x(existingPlaylists, -newPlaylist.getWidth(), 0.0f, null, animator.shortDuration, animator);
            }

            else
            {
                // animations will not be applied,
                // so toggle the visibility of the
                // views instead

                existingPlaylists.setVisibility(View.VISIBLE);
                newPlaylist.setVisibility(View.GONE);
            }
        }

        else
        {
            if(animate)
            {
                // since animating, it is
                // necessary to translate the
                // view objects in with the
                // animations

                Animations.x(newPlaylist, existingPlaylists.getWidth(), 0.0f, null, animator.shortDuration, animator);
                // This is the mirror of the list transition: the list slides out to the left by
                // its own width while the new page enters from the right.
                Animations.x(existingPlaylists, 0.0f, -(float) existingPlaylists.getWidth(), null, animator.shortDuration, animator);
            }

            else
            {
                // animations will not be applied,
                // so toggle the visibility of the
                // views instead

                existingPlaylists.setVisibility(View.GONE);
                newPlaylist.setVisibility(View.VISIBLE);
            }
        }

        // update the current page

        currentPage = page;
    }


    /**
     * updates the state of the radio buttons to reflect the state that the radio button with the
     * provided id being the enabled one selected.
     *
     * @param selectType    the type of the playlist to be generated. if TYPE_SINGULAR, the
     *                      playlist takes the media type of the target item. otherwise, it is
     *                      mixed.
     */

    private void updateRadioButtons(final byte selectType)
    {
        // save the type selected locally
        // to the dialog for presentation to
        // the recipient

        selectedType = selectType;

        // Only the drawables reflect the choice. selectedType, set above, is what
        // submitNewPlaylist reads.
        final ImageView radioLeft = (ImageView) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular_icon);
        final ImageView radioRight = (ImageView) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed_icon);

        // update the drawables to reflect
        // the chosen state of the left and
        // right buttons

        radioLeft.setImageResource(selectType == TYPE_SINGULAR ? R.drawable.radio_on_dark : R.drawable.radio_off_dark);
        radioRight.setImageResource(selectType == TYPE_MIXED ? R.drawable.radio_on_dark : R.drawable.radio_off_dark);
    }


    /**
     * sets the target item to the provided argument, and resets the views accordingly.
     *
     * @param type          the type of the content that is going to be added to the playlist.
     * @param newTarget     the item to set.
     */

    public void setTarget(final byte type,
                          final MediaItem newTarget)
    {
        targetItem = newTarget;
        mediaType = type;
        // Re-runs the full view setup with the new target. Before attach this only stores the
        // values.
        setupViews();
    }


    /**
     * attempt to perform the "add" into the new playlist based on the current selection.
     */

    private void submitNewPlaylist()
    {
        // Stays null when the views, target or context are missing, or when the item has no
        // display name. The callback still fires with a null label.
        String resultString = null;

        // retrieve the edit text
        // containing the playlist name
        // for the new playlist

        final EditText editView = (EditText) rootView.findViewById(R.id.add_to_local_playlist_new_name_edittext);

        // Without a target item no playlist is created, but the callback below still fires.
        if(editView != null && targetItem != null && context != null)
        {
            // hide the software input for the edit text
            // containing the name of the new playlist

            final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(inputManager != null)
            {
                // hide the software keyboard from the
                // activity, since it should be cleared

                inputManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
            }

            // retrieve the resources
            // used to populate strings
            // within the playlist name

            final Resources resources = context.getResources();

            // retrieve the text contained within
            // the edit text binding the label

            String result = editView.getText().toString();

            // Only an empty name falls back to the default name. Whitespace-only names are kept as
            // typed.
            if(result.length() == 0)
            {
                // defer to the default
                // value since the name
                // is empty

                result = getResources().getString(R.string.new_playlist);
            }

            // generate the playlist with the media
            // type of the target item, or as a mixed
            // playlist (type 0)

            final byte type = selectedType == TYPE_SINGULAR ? mediaType : (byte) 0;

            // Singular with mediaType 4 creates a type 4 playlist, and mixed always creates type
            // 0. The playlist is created even when the item has no display name.
            PlaylistStore.createPlaylist(context, result, targetItem, type);

            // determine if the name of the file
            // is set since it could be in the
            // case of url style requests

            if (targetItem.displayName != null)
            {
                // form the resource string
                // for the item being added to
                // the newly created playlist

                resultString = resources.getString(R.string.resource_added_to_name, targetItem.displayName, result);
            }
        }

        // fire the callback to the listener
        // that the playlist has been created

        if(resultCallback != null)
        {
            // Exactly one callback fires, and resultCallback is preferred when both are set.
            resultCallback.onResult(resultString, R.drawable.vector_playlist);
        }

        else if(fallbackCallback != null)
        {
            fallbackCallback.onItemSelected(resultString, R.drawable.vector_playlist);
        }
    }


    /**
     * adds the target item to the existing playlist at the provided position.
     *
     * @param position      the position of the playlist within the loaded playlists.
     */

    private void addToExistingPlaylist(final int position)
    {
        // ensure that the context and
        // the playlists loaded from
        // storage are valid objects

        if(context != null && this.playlists != null && position >= 0 && position < this.playlists.length && this.targetItem != null)
        {
            // Stays null when the playlist fails to load or a name is missing. The callback still
            // fires in that case.
            String label = null;

            // retrieve the id of the playlist
            // so it may be loaded and the
            // target item added to it

            final String playlistId = playlists[position].id;

            if(playlistId != null)
            {
                // load the playlist with the
                // specified id from storage
                // to see if load successfully

                final PlaylistStore.Playlist playlist = PlaylistStore.loadPlaylist(context, playlistId, false);

                // Unlike creating a new playlist, the entry is only appended when both the item
                // and the playlist have names. Otherwise nothing is written.
                if(playlist != null && targetItem.displayName != null && playlist.name != null)
                {
                    // reference the resources of the context
                    // to resolve the label composed after success

                    final Resources resources = context.getResources();
                    label = resources.getString(R.string.resource_added_to_name, targetItem.displayName, playlist.name);

                    // write the new entry in
                    // storage for the media

                    PlaylistStore.appendEntry(context, playlist, targetItem);
                }
            }

            // fire the playlist item
            // selected callback

            if(resultCallback != null)
            {
                resultCallback.onResult(label, R.drawable.vector_playlist);
            }

            else if(this.fallbackCallback != null)
            {
                this.fallbackCallback.onItemSelected(label, R.drawable.vector_playlist);
            }
        }
    }


    /**
     * callback to be registered with the {@link AddToPlaylistFragment} and called when playlist
     * items are selected and the callback is fired.
     */

    public interface PlaylistResultCallback
    {
        /**
         * callback fired with the result of adding to the playlist, or with no label when the
         * panel is swiped away.
         *
         * @param label
         *          the label to assign to the result.
         *
         * @param iconId
         *          the icon id to assign to the result.
         */

        void onResult(String label,
                      int iconId);
    }
}
