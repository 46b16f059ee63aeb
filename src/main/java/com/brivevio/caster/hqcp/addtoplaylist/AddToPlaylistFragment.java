/*
 * Presents a panel for adding the app's current media item to a playlist: a header with the item's
 * thumbnail or type icon, its name and secondary text and a close button, above a two-page tabbed
 * pager. The first page is a remote-playlist fragment supplied by the subclass and the second is a
 * local playlist page. onAttach caches the context, an image loader, the current media and the
 * animation timings. onCreateView inflates the layout, and bindViews sizes, styles and fills the
 * header, shows the spinner and calls onContentReady. createPagerAdapter then builds the pages,
 * wires the tabs and swaps the spinner for the pager. Page events, the close button and a
 * rightward fling all reach the single listener given to setListener, and back presses go to the
 * visible page.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.addtoplaylist.PlaylistFragment;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.tabs.TabIconHelper;
import com.brivevio.caster.ui.util.LockableViewPager;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

import java.util.ArrayList;

/**
 * Fragment that displays a header with a close button and a tab layout with a view pager
 * containing two pages: the remote playlist page supplied by {@link #getRemoteFragment()}
 * and the local playlist page.
 * <p>
 * Subclasses provide:
 * </p>
 * <list>
 * <li>
 * {@link #getRemoteFragment()}
 * </li>
 * <li>
 * {@link #getTitle(Resources)}
 * </li>
 * <li>
 * {@link #getPlaylistMode()}
 * </li>
 * <li>
 * {@link #isLocalPlaylistEnabled()}
 * </li>
 * </list>
 */

public abstract class AddToPlaylistFragment extends Fragment {

    // class members
    protected Context context;
    /**
     * Created in onAttach and released in onDestroy; bindViews makes a new one if it finds this
     * one released.
     */
    private ImageLoader imageLoader;
    /**
     * Null until onCreateView inflates the layout; most methods return early while it is null.
     */
    private View rootView;
    /**
     * Null until createPagerAdapter runs, so handleBackPress reports false before then.
     */
    private PlaylistPagerAdapter pagerAdapter;
    /**
     * Receives every forwarded event; while null, events are dropped.
     */
    private AddToPlaylistListener listener;
    /**
     * Snapshot of the app's current media, taken in onAttach or refresh and handed to the local
     * page through the adapter.
     */
    private MediaItem playlistInfo;
    /**
     * Captured in bindViews; setupTabs passes it as the animate flag when it hides the spinner.
     */
    private boolean localPlaylistEnabled;
    private AnimationConfig.Timings animationSettings;


    /**
     * Returns true only when the visible page used the back press; the position is checked against
     * getCount so an out-of-range pager yields false.
     */
    public boolean handleBackPress() {
        if (pagerAdapter != null) {
            LockableViewPager pager = (LockableViewPager) rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);
            if (pager != null) {
                int position = pager.getCurrentItem();
                if (position >= 0 && position < pagerAdapter.getCount()) {
                    return pagerAdapter.handlePageBack(position);
                }
            }
        }
        return false;
    }


    /**
     * Updates the media snapshot only while attached, then rebinds the header, which reads the
     * app's current media again on its own.
     */
    public void refresh() {
        // attempt the re-fetch of current media
        if (context != null) {
            // A pager adapter built after this call gets the new snapshot; an existing adapter
            // keeps the item it was given.
            playlistInfo = ((ExtendedApp) context.getApplicationContext()).getCurrentMedia();
        }

        // re-bind the views
        bindViews();
    }


    public void setListener(AddToPlaylistListener listener) {
        // The forwarding listeners read this field at call time, so a listener set after the
        // adapter exists still gets events.
        this.listener = listener;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must be set before onCreateView, because bindViews and createPagerAdapter return without
        // work when the context is null.
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.playlistInfo = ((ExtendedApp) context.getApplicationContext()).getCurrentMedia();
        this.animationSettings = AnimationConfig.getInstance().getTimings();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here lets bindViews detect a released loader and create a new one if the view
        // is bound again.
        this.imageLoader.release();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // detach the root view from its previous parent.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    // Clears every child of the old parent, not just this view; any failure is
                    // swallowed so teardown goes on.
                    parent.removeAllViews();
                }
            } catch (Exception x) {
                // no-op
            }
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // obtain root view, bind listeners for all tap items.
        rootView = inflater.inflate(R.layout.hqcp_add_to_playlist, container, false);

        // setup our views.
        bindViews();
        // bindViews has already run, so the header is filled before the view is attached.
        return rootView;
    }


    /**
     * Binds all views to listeners, tags and resources.
     */
    private void bindViews() {
        // Covers calls from refresh before attach or before the view is inflated.
        if (context == null || rootView == null) {
            return;
        }

        final Resources resources = context.getResources();
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // size
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = resources.getBoolean(R.bool.isTablet);

        // size
        if (isLandscape) {
            // Landscape takes a share of the screen width, e.g. 1920px on a phone gives 1152px
            // (60%) and 2560px on a tablet gives 1024px (40%).
            rootView.getLayoutParams().width = Math.round(metrics.widthPixels * (isTablet ? 0.40f : 0.60f));
        } else {
            // Portrait fills the full display height instead.
            rootView.getLayoutParams().height = metrics.heightPixels;
        }

        // style
        styleHeader();

        // bind
        MediaItem playlistInfo = app.getCurrentMedia();
        // With no current media the header stays empty, and the spinner state, gestures and
        // onContentReady are all skipped.
        if (playlistInfo != null) {
            RelativeLayout topContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_add_to_playlist_top_container);
            IconView closeButton = (IconView) rootView.findViewById(R.id.hqcp_add_to_playlist_close);
            TextView primaryText = (TextView) rootView.findViewById(R.id.hqcp_add_to_playlist_primary_text);
            TextView secondaryText = (TextView) rootView.findViewById(R.id.hqcp_add_to_playlist_secondary_text);
            ImageView primaryImage = (ImageView) rootView.findViewById(R.id.hqcp_add_to_playlist_primary_image);

            // configure image loader.
            if (imageLoader == null || imageLoader.isReleased()) {
                // Covers a rebind after onDestroy has released the loader.
                imageLoader = new ImageLoader(context);
            }

            // bind image or resource
            if (playlistInfo.thumb != null && playlistInfo.thumb.length() > 0 && primaryImage != null) {
                // The view is sized only after the bitmap arrives, because the width depends on
                // the loaded image's dimensions.
                imageLoader.loadWithCallback(playlistInfo.thumb, primaryImage, new ImageLoader.LoadListener() {
                    @Override
                    public void onImageLoaded(ImageView view, Bitmap loaded) {
                        if (loaded != null && view != null) {
                            // Height is fixed at 40dp; width is 40dp for category 2, 28dp for
                            // category 0 and 72dp for any other value.
                            byte category = BaseViewHolder.imageLayoutType(loaded.getWidth(), loaded.getHeight());
                            int baseSize = ScreenUtils.dpToPx(resources, 40);
                            int width = ScreenUtils.dpToPx(resources, 72);

                            if (category == 2) {
                                width = ScreenUtils.dpToPx(resources, 40);
                            } else if (category == 0) {
                                width = ScreenUtils.dpToPx(resources, 28);
                            }

                            view.getLayoutParams().height = baseSize;
                            view.getLayoutParams().width = width;
                        }
                    }
                });
            } else if (primaryImage != null) {
                // With no thumbnail the item's type icon is used instead, set without the loader
                // and sized to a 40dp square.
                MediaTypes.ItemIcon icon = MediaTypes.getItemIcon(context, playlistInfo);
                if (icon != null) {
                    primaryImage.setImageResource(icon.drawable);
                }

                int size = ScreenUtils.dpToPx(resources, 40);
                primaryImage.getLayoutParams().width = size;
                primaryImage.getLayoutParams().height = size;
            }

            // apply bottom padding for portrait mode.
            if (!isLandscape) {
                int navHeight = ScreenUtils.getNavigationBarHeight(context);
                // Example: a 48px navigation bar less 8dp (16px at density 2) gives 32px of bottom
                // padding; if the result is zero or less, the existing padding stays.
                navHeight -= ScreenUtils.dpToPx(context, 8);
                if (navHeight > 0) {
                    rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), navHeight);
                }
            }

            // text configuration
            primaryText.setText(playlistInfo.displayName);
            // A null secondary line becomes empty text so no stale text from an earlier bind
            // remains.
            secondaryText.setText(playlistInfo.secondary != null ? playlistInfo.secondary : "");

            // click listener
            closeButton.setOnClickListener(closeClickListener);

            // background.
            topContainer.setBackgroundColor(context != null ? ViewUtils.resolveColor(resources, R.color.header_background) : Color.WHITE);

            // remember the flag, it decides whether the loader is later hidden with animation
            localPlaylistEnabled = isLocalPlaylistEnabled();

            // loading state
            setLoadingState(isLocalPlaylistEnabled(), false);

            // setup gestures
            setupGestures();

            // callback
            onContentReady();
        }

    }


    /**
     * Create and assign a pager adapter
     */
    protected void createPagerAdapter() {
        // Needs an attached context; the adapter gets the snapshot field, the subclass title, mode
        // and remote fragment, and both forwarding listeners.
        if (context != null) {
            Resources resources = context.getResources();
            String title = getTitle(resources);
            // Child fragment manager is used because the pages are nested inside this fragment.
            pagerAdapter = new PlaylistPagerAdapter(resources, title, getChildFragmentManager(), getRemoteFragment(), getPlaylistMode(), playlistInfo, pagerListener, pageListener);
            // Tabs can only be wired once the adapter exists; setupTabs also hides the spinner.
            setupTabs();
        }
    }


    /**
     * Gesture interpreter for the root view. A fast swipe to the right
     * reports an empty result to the page listener.
     */
    private final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
        // Returning true from onDown lets the detector keep tracking the gesture, which onFling
        // depends on.
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }


        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }


        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }


        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v1) {
            return false;
        }


        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                try {
                    // A fling that drifts more than 200px vertically is treated as not horizontal
                    // and ignored.
                    if (Math.abs(e1.getY() - e2.getY()) > 200) {
                        return false;
                    }

                    // swiping right reports an empty result
                    if (e2.getX() - e1.getX() > 200 && Math.abs(velocityX) > 200) {
                        // Example: start x=100, end x=400, vertical drift 50px, velocityX 1500
                        // passes all three checks, and the listener receives onItemSelected(null,
                        // 0).
                        pageListener.onResult(null, 0);
                    }

                } catch (Exception exception) {
                    // no-op
                }
            }

            // The fling is reported as unconsumed in every case.
            return false;
        }
    });


    /**
     * Setup gestures on the root view
     */
    private void setupGestures() {
        if (rootView != null) {
            // Sends every touch on the root view to the detector so the swipe can be recognised
            // anywhere on the panel.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });
        }
    }


    /**
     * Setup the tab layout and view pager. Essentially, all we are doing here is taking
     * the existing page adapter, setting the specific colors, sizes, icons and so on.
     */
    private void setupTabs() {
        if (rootView != null) {
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.hqcp_add_to_playlist_tabs);
            LockableViewPager viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);
            if (tabLayout != null && viewPager != null) {
                // A limit of 2 covers both pages, so switching tabs never tears down either page's
                // fragment.
                viewPager.setOffscreenPageLimit(2);
                // The adapter must be set before setupWithViewPager so the tabs are built from its
                // page titles.
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setBackgroundColor(context != null ? ViewUtils.resolveColor(context.getResources(), R.color.header_background) : Color.WHITE);

                if (context != null) {
                    final Resources resources = context.getResources();
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    tabLayout.setTabTextColors(ViewUtils.resolveColor(resources, R.color.tertiary_black), ViewUtils.resolveColor(resources, R.color.primary_text));
                    tabLayout.setSelectedTabIndicatorColor(ViewUtils.resolveColor(resources, R.color.primary_text));
                    // Creates one tab per page using getPageTitle, then links tab and page
                    // selection.
                    tabLayout.setupWithViewPager(viewPager);

                    // Icons are applied in page order: the first to the remote page at position 0
                    // and the second to the local page at position 1.
                    ArrayList<Integer> icons = new ArrayList<>();
                    icons.add(R.drawable.vector_youtube);
                    icons.add(R.drawable.vector_playlist);
                    TabIconHelper.assignIcons(LayoutInflater.from(context), tabLayout, icons, ViewUtils.resolveColor(resources, R.color.dark_icon));
                }

                // hide loader, show selected content
                setLoadingState(false, localPlaylistEnabled);
            }
        }
    }


    /**
     * Set whether the fragment is loading or not. This will hide the loader
     * and show the view pager with tabs.
     *
     * @param loading whether we should display a loading spinner or the view pager container
     * @param animated whether the change is animated
     */
    private void setLoadingState(boolean loading, boolean animated) {
        // Looks up both views on each call and does nothing unless both exist.
        if (rootView != null) {
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_add_to_playlist_loading);
            final LockableViewPager viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);
            if (progressBar != null && viewPager != null) {
                // toggle visibility
                if (animated) {
                    // The animated branch fades alpha only, e.g. when loading ends the spinner
                    // goes from 1 to 0 and the pager from 0 to 1; visibility is left as it was.
                    Animations.alpha(progressBar, loading ? 0 : 1, loading ? 1 : 0, null, animationSettings.shortDuration, animationSettings);
                    Animations.alpha(viewPager, loading ? 1 : 0, loading ? 0 : 1, null, animationSettings.shortDuration, animationSettings);
                } else {
                    // Without animation, alpha and visibility change together, and GONE takes the
                    // hidden view out of the layout.
                    progressBar.setAlpha(loading ? 1 : 0);
                    viewPager.setAlpha(loading ? 0 : 1);
                    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    viewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
                }
            }
        }
    }


    /**
     * Runs only on API 21 and up, where setElevation exists; the real elevation shadow replaces
     * the drawn shadow view, and the spinner is tinted in the header colour.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void styleHeader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (rootView != null && context != null) {
                // elevation
                rootView.setElevation(24);

                // kill shadow
                rootView.findViewById(R.id.fragment_mock_top_shadow).setVisibility(View.GONE);

                // progress bar
                ProgressBar loading = (ProgressBar) rootView.findViewById(R.id.hqcp_add_to_playlist_loading);
                // Tinting needs the context's resources, hence the context check above.
                ViewUtils.tintProgressBar(loading, ViewUtils.resolveColor(context.getResources(), R.color.header_background));
            }
        }
    }


    /**
     * Getter class members.
     */
    protected abstract String getTitle(Resources resources);

    /**
     * Called at the end of bindViews, and only when current media exists.
     */
    protected abstract void onContentReady();

    /**
     * Passed to the local page through its configure call.
     */
    protected abstract byte getPlaylistMode();

    /**
     * Read in bindViews to pick the initial spinner state and whether it later fades out.
     */
    protected abstract boolean isLocalPlaylistEnabled();

    /**
     * The returned instance becomes page 0; if it is null, getItem returns null for that page.
     */
    protected abstract AddToRemotePlaylistFragment getRemoteFragment();


    /**
     * Interface that notifies subscribers of events from this fragment and its pages.
     */
    public interface AddToPlaylistListener extends PlaylistFragment.PlaylistListener {
        /**
         * Sent by the remote page's submit button with the entered name, the chosen privacy byte
         * and the description.
         */
        void onCreatePlaylist(String name, byte privacyStatus, String description);

        /**
         * Sent when a row in the remote page's list is chosen, with that playlist's id and title.
         */
        void onExistingPlaylistSelected(String playlistId, String title);

        /**
         * Sent when the remote page's list reports a cancel.
         */
        void onDismiss();
    }


    /**
     * Notifies the listener when the close button is tapped.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        // The close button sends onDismissed, not onDismiss.
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDismissed();
            }
        }
    };


    /**
     * Forwards results from the local playlist page to the listener.
     */
    private final com.brivevio.caster.addtoplaylist.AddToPlaylistFragment.PlaylistResultCallback pageListener = new com.brivevio.caster.addtoplaylist.AddToPlaylistFragment.PlaylistResultCallback() {
        // Also used by the fling gesture, which sends a null id and type 0.
        @Override
        public void onResult(String playlistId, int playlistType) {
            if (listener != null) {
                listener.onItemSelected(playlistId, playlistType);
            }
        }
    };


    /**
     * Delegating listener that forwards all page events to the listener.
     */
    private final AddToPlaylistListener pagerListener = new AddToPlaylistListener() {
        // Each method passes the same call to whatever listener is set at that moment.
        @Override
        public void onCreatePlaylist(String name, byte privacyStatus, String description) {
            if (listener != null) {
                listener.onCreatePlaylist(name, privacyStatus, description);
            }
        }


        @Override
        public void onExistingPlaylistSelected(String playlistId, String title) {
            if (listener != null) {
                listener.onExistingPlaylistSelected(playlistId, title);
            }
        }


        @Override
        public void onDismiss() {
            if (listener != null) {
                listener.onDismiss();
            }
        }


        // Reached through the local page; these three members come from the inherited playlist
        // listener.
        @Override
        public void onItemSelected(String id, int itemType) {
            if (listener != null) {
                listener.onItemSelected(id, itemType);
            }
        }


        @Override
        public void onClosing() {
            if (listener != null) {
                listener.onClosing();
            }
        }


        @Override
        public void onDismissed() {
            if (listener != null) {
                listener.onDismissed();
            }
        }
    };


    /**
     * Adapter class responsible for presenting content in a view pager.
     */
    private static class PlaylistPagerAdapter extends FragmentStatePagerAdapter {

        // class members
        private final Resources resources;
        /**
         * Title for page 0; null gives an empty tab title.
         */
        private final String title;
        /**
         * Kept so saveState can check whether any fragments exist.
         */
        private final FragmentManager fragmentManager;
        /**
         * Handed to the local page on every configure call.
         */
        private final com.brivevio.caster.addtoplaylist.AddToPlaylistFragment.PlaylistResultCallback pageListener;
        private final byte playlistMode;
        private final MediaItem playlistInfo;
        private final AddToPlaylistListener listener;

        // page fragments
        private AddToRemotePlaylistFragment remoteFragment;
        /**
         * Created lazily by getItem or captured from a restored instance in instantiateItem.
         */
        private com.brivevio.caster.addtoplaylist.AddToPlaylistFragment localPlaylistFragment;


        /**
         * The remote fragment passed in is the one used until a restored instance replaces it.
         */
        PlaylistPagerAdapter(Resources resources, String title, FragmentManager fm, AddToRemotePlaylistFragment remoteFragment, byte playlistMode, MediaItem playlistInfo, AddToPlaylistListener listener, com.brivevio.caster.addtoplaylist.AddToPlaylistFragment.PlaylistResultCallback pageListener) {
            super(fm);
            this.resources = resources;
            this.title = title;
            this.fragmentManager = fm;
            this.remoteFragment = remoteFragment;
            this.listener = listener;
            this.pageListener = pageListener;
            this.playlistInfo = playlistInfo;
            this.playlistMode = playlistMode;
        }


        /**
         * Page 0 lets the remote page go back from its submit panel to its list; page 1 asks the
         * local page; any other position or a missing fragment yields false.
         */
        public boolean handlePageBack(int position) {
            if (position == 0 && remoteFragment != null) {
                return remoteFragment.handleBackPress();
            }
            else if (position == 1 && localPlaylistFragment != null) {
                return localPlaylistFragment.handleBack();
            }

            return false;
        }


        /**
         * Page 0 returns the subclass instance after setting its listener; page 1 creates its
         * fragment only once and reconfigures it on each call.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (remoteFragment != null) {
                    remoteFragment.setListener(listener);
                    return remoteFragment;
                }
            } else if (position == 1) {
                if (localPlaylistFragment == null) {
                    localPlaylistFragment = new com.brivevio.caster.addtoplaylist.AddToPlaylistFragment();
                }
                localPlaylistFragment.configure(playlistMode, playlistInfo, listener, pageListener);
                return localPlaylistFragment;
            }
            return null;
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Restored fragments can differ from the ones held here, so the live instance is
            // captured and rewired to keep back handling and listeners on it.
            Object target = super.instantiateItem(container, position);
            if (position == 0 && target instanceof AddToRemotePlaylistFragment) {
                remoteFragment = (AddToRemotePlaylistFragment) target;
                remoteFragment.setListener(listener);
            } else if (position == 1 && target instanceof com.brivevio.caster.addtoplaylist.AddToPlaylistFragment) {
                localPlaylistFragment = (com.brivevio.caster.addtoplaylist.AddToPlaylistFragment) target;
                localPlaylistFragment.configure(playlistMode, playlistInfo, listener, pageListener);
            }

            return target;
        }


        /**
         * Returns null when the manager holds no fragments, and also if the superclass throws, so
         * page state is dropped rather than crashing.
         */
        @Override
        public Parcelable saveState() {
            if (fragmentManager != null && fragmentManager.getFragments().size() == 0) {
                return null;
            } else {
                try {
                    return super.saveState();
                } catch (Exception x) {
                    return null;
                }
            }
        }


        /**
         * Example: position 0 with a null title falls to the else branch, where resource id 0
         * gives an empty string; position 1 gives the local playlist string.
         */
        public String getTitleForPage(int position) {
            if (position == 0 && title != null) {
                return title;
            } else {
                int resourceId = position == 1 ? R.string.local_playlist : 0;
                if (resourceId != 0 && resources != null) {
                    return resources.getString(resourceId);
                }
            }

            return "";
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return getTitleForPage(position);
        }


        @Override
        public int getCount() {
            // Fixed at two pages, matching the two tab icons and the positions handled in
            // handlePageBack and getItem.
            return 2;
        }
    }
}
