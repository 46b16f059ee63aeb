package com.brivevio.caster.addtoplaylist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;

/**
 * PlaylistFragment hosts the AddToPlaylistFragment as a child fragment and shows the current
 * item's graphic and display title above it, with AddToPlaylistFragment handling most of the
 * user interaction.
 */
public final class PlaylistFragment extends Fragment
{

    // initialize fields.
    private boolean subFragmentBound = false;

    // Our currently active classes.
    private Context context;
    private ExtendedApp app;
    private ImageLoader imageLoader;
    private MediaItem item;
    private AddToPlaylistFragment subFragment;
    private AnimationConfig.Timings animationConfig;

    // Private views.
    private View rootView;

    // Fragment result listener and display mode.
    private PlaylistListener listener;
    /**
     * Mode handed to AddToPlaylistFragment. It is never reset, so a group that matches no branch
     * in resolveContent keeps the previous value, or 0 initially.
     */
    private byte displayMode;
    /**
     * Null or empty makes bindViews show the media type icon instead of loading an image.
     */
    private String imageUrl;

    /**
     * Subfragment size change listener.
     */
    private final SizeChangeListener subFragmentListener = new SizeChangeListener()
    {
        // Fires when the child's content size changes, so the container is resized and
        // re-animated.
        @Override
        public void onSizeChanged()
        {
            // resize child.
            adjustSize();
        }
    };

    /**
     * Subfragment result callback.
     */
    private final AddToPlaylistFragment.PlaylistResultCallback subFragmentCallback = new AddToPlaylistFragment.PlaylistResultCallback()
    {
        @Override
        public void onResult(final String playlistId, final int method)
        {
            if (listener != null)
            {
                // Forwards the child's choice unchanged. It is dropped if no listener was set or
                // onDestroy has cleared it.
                listener.onItemSelected(playlistId, method);
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // cancel image loading.
        if (imageLoader != null) imageLoader.release();

        // close all application resources.
        imageLoader = null;
        context = null;
        app = null;
        listener = null;
        if (subFragment != null)
        {
            try
            {
                // Removal can throw once state is saved. The exception is swallowed so teardown
                // continues, and the reference and bound flag are cleared only when removal
                // succeeds.
                getChildFragmentManager().beginTransaction().remove(subFragment).commit();
                subFragment = null;
                subFragmentBound = false;

            } catch( Exception e){/* ignore */}

        }
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        //set context
        this.context = context;
        // Assumes the application class is ExtendedApp. Content is resolved here so that
        // displayMode and imageUrl are ready before onCreateView calls bindViews.
        this.app = (ExtendedApp) context.getApplicationContext();

        // setup image loader utility.
        this.imageLoader = new ImageLoader(context);

        // store the current media for processing.
        this.item =this.app.getCurrentMedia();

        // animation configuration.
        this.animationConfig = AnimationConfig.getInstance().getTimings();

        // resolve content.
        resolveContent();
    }

    /**
     * Method setListener allows an interface to be applied which reports the results and
     * closing events of this fragment.
     *
     * @param listener the PlaylistListener.
     */
    public void setListener(final PlaylistListener listener)
    {
        // The listener is passed to the child only when configure runs in bindViews. A listener
        // set after the first bind reaches only close() and subFragmentCallback.
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.add_to_playlist_main, container, false);
        // Created hidden. This class never sets the root back to VISIBLE itself.
        rootView.setVisibility(View.INVISIBLE);

        if (savedInstanceState!=null)
        {
            // Restoring the flag makes bindViews look up the existing child by tag instead of
            // adding a second one after recreation.
            this.subFragmentBound = savedInstanceState.getBoolean("subFragmentBound");
        }

        // bind views elements.
        bindViews();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Persisted so a recreated fragment reuses the child the FragmentManager restores.
        outState.putBoolean("subFragmentBound", subFragmentBound);
    }

    /**
     * Method resolveContent resolves the image url and display mode that are passed to fragment
     * AddToPlaylistFragment from the current media item.
     */
    private void resolveContent()
    {
        // Without an item or attached activity, imageUrl and displayMode keep their previous
        // values.
        if (item==null || getActivity()==null) return;

        //set default image url.
        imageUrl = item.thumb;

        //set the correct display mode.
        if (item.group==0 || item.group==1)
        {
            // Groups map to modes as follows: 0 and 1 to 2; 2 to 6 to 1; 12 to 3; 7 and 8 to 4.
            displayMode = 2;
        }
        else if (item.group==3 || item.group==4 || item.group==6
                || item.group==5 || item.group==2)
        {
            // The thumb is replaced by album art looked up by albumId. A null or empty result
            // falls back to the type icon in bindViews.
            imageUrl = MusicLibrary.getInstance().getAlbumArt(getActivity(), item.albumId);

            displayMode = 1;
        }
        else if (item.group==12)
        {
            displayMode = 3;
        }
        else if (item.group==8 || item.group==7)
        {
            displayMode = 4;
        }
    }

    /**
     * Method bindViews processes the bindings for user interface elements only.
     */
    private void bindViews()
    {
        // setup elevation effects.
        setupElevation();

        // apply image loading.
        final Resources resources = context.getResources();
        final boolean isLandscape = resources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;

        // adjust background size for horizontal\vertical modes.
        int widthParam = isLandscape ? 0 : RelativeLayout.LayoutParams.MATCH_PARENT;
        // Landscape is full height with width 0 until adjustSize sets it. Portrait is full width
        // with height 0 until the height animation grows it.
        int heightParam  = isLandscape ? RelativeLayout.LayoutParams.MATCH_PARENT : 0;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthParam, heightParam);
        rootView.setLayoutParams(layoutParams);

        // initialize \ bind image views.
        final ImageView primaryImage = (ImageView) rootView.findViewById(R.id.playlist_primary_image);
        final IconView fallbackImage = (IconView) rootView.findViewById(R.id.playlist_fallback_image);
        // The image path is chosen whenever a URL exists, whether or not the load later succeeds.
        if (this.imageUrl !=null && this.imageUrl.length()>0)
        {
            imageLoader.loadWithCallback(this.imageUrl, primaryImage, new ImageLoader.LoadListener()
            {
                @Override
                public void onImageLoaded(ImageView imageView, Bitmap bitmap)
                {
                    // A callback without a bitmap leaves the default width.
                    if (bitmap ==null || primaryImage ==null) return;

                    // resize layout element.
                    final byte resultc = BaseViewHolder.imageLayoutType(bitmap.getWidth(), bitmap.getHeight());
                    // Width in dp by size category: 2 gives 72, 0 gives 48, anything else gives
                    // 80. It is converted to pixels before use.
                    int size = 80;
                    if (resultc == 2)
                    {
                        size = 72;
                    }
                    else if (resultc == 0)
                    {
                        size = 48;
                    }
                    primaryImage.getLayoutParams().width = ScreenUtils.dpToPx(resources, size);
                }
            });
            fallbackImage.setVisibility(View.GONE);
            primaryImage.setVisibility(View.VISIBLE);
        }
        else
        {
            // bind to fallback icon view if image url was not found.
            final MediaTypes.ItemIcon itemIcon = MediaTypes.getItemIcon(context, item);
            // If the icon has no color or drawable, neither view's visibility is touched and both
            // keep their layout defaults.
            if (itemIcon!=null && itemIcon.color!=0 && itemIcon.drawable!=0)
            {
                final int color = ViewUtils.resolveColor(resources, itemIcon.color);
                fallbackImage.setVectorIcon(itemIcon.drawable, color);
                primaryImage.setVisibility(View.GONE);
                fallbackImage.setVisibility(View.VISIBLE);
            }
        }

        // initialize \ bind the remaining views.
        final ImageView closeView = (ImageView) rootView.findViewById(R.id.playlist_close);
        final TextView primaryText = (TextView) rootView.findViewById(R.id.playlist_primary_text);
        final TextView secondaryText = (TextView) rootView.findViewById(R.id.playlist_secondary_text);
        final RelativeLayout topContainer = (RelativeLayout) rootView.findViewById(R.id.playlist_top_container);

        // its a shadow that creeps into view!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) topContainer.setElevation(8f);

        // set bind viewing properties.
        primaryText.setText(item.displayName);
        // A null secondary becomes empty, so a view rebound by reload() does not keep the previous
        // item's line.
        secondaryText.setText(item.secondary!=null ? item.secondary : "");

        // apply click listeners only.
        topContainer.setOnClickListener(closeClickListener);
        // Tapping the header or the close icon both run the animated close.
        closeView.setOnClickListener(closeClickListener);

        // bind \ unbind listener from fragment.
        if (subFragment==null)
        {
            // find or create the subfragment.
            if (subFragmentBound)
            {
                // The lookup uses the same tag as add(). If nothing is found, no child is
                // configured or added.
                subFragment = (AddToPlaylistFragment)getChildFragmentManager().findFragmentByTag("add_to_playlist_sub_frag");
            }
            else
            {
                subFragment = new AddToPlaylistFragment();
            }

            if (subFragment!=null)
            {
                //apply completion and result callback listeners.
                subFragment.setCompletionListener(subFragmentListener);
                // Configured before the add transaction so the child has its mode, item and
                // callbacks when it is created.
                subFragment.configure(displayMode, item, listener, subFragmentCallback);

                // manually add fragment to view on first load only.
                if (!subFragmentBound)
                {
                    // Added only on the first bind. Later binds with a live child go through
                    // setTarget instead.
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.playlist_sub_fragment_container, subFragment, "add_to_playlist_sub_frag")
                            .commit();

                    // flag as already bound.
                    subFragmentBound = true;
                }
            }
        }
        else
        {
            // reload() path. The child gets the new mode and item, but keeps the listener and
            // callback from its first configure.
            subFragment.setTarget(displayMode, item);
        }
    }

    /**
     * Method adjustSize assists in adjusting the fragment layout size when the container size changes.
     */
    private void adjustSize()
    {
        // A size change can arrive outside the attached lifetime, and any missing piece skips the
        // resize.
        if (context==null || rootView ==null || animationConfig==null || getActivity()==null) return;

        int[] screenSize = ScreenUtils.getScreenSize(context, getActivity().getWindowManager());
        final Resources resources = context.getResources();
        final boolean isLandscape = resources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        final AnimationConfig.Timings timings = animationConfig;

        // Portrait height is 60% of heightPixels, animated up from 0. For example, 2000 gives
        // 1200.
        if (isLandscape)
        {
            // get dimensions.
            final boolean isTablet = resources.getBoolean(R.bool.isTablet);
            // Landscape width is 45% of screenSize[0] on tablets and 60% otherwise. For example,
            // 1920 gives 864 or 1152. The rounded value is used directly as a pixel width.
            float screenWidthDp = isTablet ? (screenSize[0] * 0.45f) : (screenSize[0] * 0.6f);

            // adjust floating menu anchor point.
            screenWidthDp = Math.round(screenWidthDp);
            rootView.getLayoutParams().width = (int)screenWidthDp;
            Animations.x(rootView, screenWidthDp, 0, null, timings.shortDuration, timings);
        }
        else
        {
            // menu animation options.
            int screenHeightPx = Math.round(resources.getDisplayMetrics().heightPixels * 0.6f);

            // resize float view container for new height.
            Animations.height(rootView, 0, screenHeightPx, null, timings.shortDuration, screenHeightPx, timings);
        }

    }

    /**
     * Method close animates the closing of the dialog. If the animate flag is set to true the
     * listener is notified of the closing and, once the animation finishes, of the result.
     *
     * @param animate the animation flag.
     */
    public void close(final boolean animate)
    {
        // With no context or view, nothing is animated and the listener hears neither onClosing
        // nor a result.
        if (context==null || rootView ==null) return;

        final Resources resources = context.getResources();
        final boolean isLandscape = resources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;

        // notify callback of closing event.
        if (listener!=null && animate)
        {
            listener.onClosing();
        }

        // perform closing animation and close.
        final Animations.AnimationEventListener eventListener = (animate) ? new Animations.AnimationEventListener()
        {
            // A dismissal is reported as onItemSelected(null, 0) after the animation ends. A
            // non-animated close reports nothing.
            @Override
            public void onAnimationFinished()
            {

                // notify listener of dismissal only if closing animation occurred.
                if (listener!=null) listener.onItemSelected(null, 0);
            }

        } : null;

        // route animation based on device orientation.
        if (isLandscape)
        {
            // Landscape slides x from 0 to the current width. Portrait shrinks the height from its
            // current value to 0.
            Animations.x(rootView, 0, rootView.getWidth(), eventListener, animationConfig.shortDuration, animationConfig);
        }
        else
        {
            Animations.height(rootView, rootView.getHeight(), 0, eventListener, animationConfig.shortDuration, 0, animationConfig);
        }
    }

    /**
     * Bind the current media item and bind to views.
     */
    public void reload()
    {
        // Only valid between onAttach and onDestroy, since app and rootView are set in that span.
        item = app.getCurrentMedia();
        resolveContent();
        bindViews();
    }

    /**
     * Method setupElevation applies the root elevation on Lollipop and above and hides the mock
     * shadow.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void setupElevation()
    {
        // On Lollipop and above, real elevation replaces the drawn mock shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            rootView.setElevation(10f);
            rootView.findViewById(R.id.playlist_mock_shadow).setVisibility(View.GONE);
        }
    }

    /**
     * Listeners
     */

    // sub fragment size change abstract.
    interface SizeChangeListener
    {
        public void onSizeChanged();
    }

    // onClick listener that handles closing of main dialog fragment if overlay or close icon is
    // clicked.
    private final View.OnClickListener closeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            close(true);
        }
    };

    /**
     * Interface: PlaylistListener: Communication interface to all subviews.
     */
    public interface PlaylistListener
    {
        public void onClosing();
        /**
         * playlistId is null and method is 0 when the dialog closed without a choice.
         */
        public void onItemSelected(final String playlistId, final int method);
        public void onDismissed();
    }
}
