package com.brivevio.caster.ui.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.ui.views.SwitchableImageView;

/*
 * An image view and recycler view inside an app bar layout.  Scrolling the
 * recycler view collapses the app bar layout and fades out the image view.
 */
public class MediaCollapseView extends RelativeLayout {

    /**
     * Defines an on first visible item changed listener.  Use when needing to
     * know when the user has reached a new item in a list.
     */
    public interface OnFirstVisibleItemChanged {

        /**
         * Called when the first complete visible item changes.
         * @param adapterPosition the adapter position of component that was
         *                        just scrolled into view.
         */
        void currentItem(int adapterPosition);
    }


    // local members
    private LinearLayoutManager layoutManager;
    /**
     * Set by setFallbackImage and cleared by setImage; while true, further fallback calls are
     * ignored.
     */
    private boolean imageIsFallback;
    private int currentFirstVis;
    /**
     * Path last passed to setImage; null after a fallback image so the same path can be loaded
     * again.
     */
    private String currentImagePath;
    @NonNull private final AppBarLayout appBarLayout;
    @NonNull private final SwitchableImageView heroImage;
    @NonNull private final SupportRecyclerView recyclerView;
    @NonNull private final RobotoText fallbackText;
    @Nullable private ImageLoader imageLoader;
    /**
     * Ties the hero image alpha to how far the app bar has collapsed; removed when a client
     * listener replaces it.
     */
    @NonNull private final AppBarLayout.OnOffsetChangedListener defaultOffsetChangeListener =
            new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    // The offset runs from 0 when expanded to minus the total scroll range when
                    // collapsed, so alpha goes from 1 to 0, e.g. range 400 and offset -100 give
                    // alpha 0.75.
                    final float offset = (float) i / (float) appBarLayout.getTotalScrollRange();
                    heroImage.setAlpha(1 + offset);
                }
            };

    /**
     * Constructor
     * @param context the associated context.
     */
    public MediaCollapseView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * @param context the associated context.
     * @param attrs attributes associated with the view.
     */
    public MediaCollapseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * @param context the associated context.
     * @param attrs attributes associated with the view.
     * @param defStyle the style associated with the view.
     */
    public MediaCollapseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated without attaching so the layout's own params are kept; it is added at the end
        // of the constructor.
        final CoordinatorLayout v = (CoordinatorLayout) LayoutInflater.from(context)
                .inflate(R.layout.media_collapse_view, this,false);
        appBarLayout = v.findViewById(R.id.media_collapse_app_bar);
        heroImage = v.findViewById(R.id.media_collapse_image);
        recyclerView = v.findViewById(R.id.media_collapse_recyclerview);
        fallbackText = v.findViewById(R.id.media_collapse_fallback_title);

        // attach our default offset change listener
        appBarLayout.addOnOffsetChangedListener(defaultOffsetChangeListener);

        // the hero image size is set from the screen width and is a little
        // shorter on lower density screens.
        final int[] screenDim = ScreenUtils.getScreenSize(context);
        // Below 320 dpi the image is 32dp shorter than the screen width; otherwise it is square,
        // e.g. 1080 px wide gives 1080 x 1080.
        if(context.getResources().getConfiguration().densityDpi < 320) {
            heroImage.setSize(screenDim[0], screenDim[0] - ScreenUtils.dpToPx(context, 32));
        } else {
            heroImage.setSize(screenDim[0], screenDim[0]);
        }

        // landscape doesn't show the hero image
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The size is still assigned in landscape and only visibility changes; orientation is
            // checked only at construction.
            heroImage.setVisibility(View.GONE);
        }

        // attach
        addView(v);
    }

    /**
     * Attempts to assign the image loader we are to use for this layout.
     * @param loader the loader to use.
     */
    public void setImageLoader(@Nullable ImageLoader loader) {
        imageLoader = loader;
    }

    /**
     * Determine if the recycler view is scrolling.
     * @return true if it is, otherwise false.
     */
    public boolean isScrolling() {
        return (recyclerView != null && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Attempts to assign a fallback image.
     * @param drawableRes the drawable resource id to apply.
     * @param backgroundColorRes the background color to assign to the image view.
     * @param padding the padding to apply, if any.
     * @param animate true if the view should animate when the image is assigned.
     */
    public void setFallbackImage(@DrawableRes int drawableRes, @ColorInt final int backgroundColorRes,
                                 int padding, boolean animate) {
        // A zero resource is ignored, and once a fallback is shown later calls do nothing until
        // setImage succeeds, even with a different resource or color.
        if(heroImage == null || drawableRes == 0) {
            return;
        } else if(imageIsFallback) {
            return;
        }

        // assign fallback
        imageIsFallback = true;
        // Clearing the path lets a later setImage with the previously shown path load again
        // instead of being rejected as unchanged.
        currentImagePath = null;

        // assign styles
        heroImage.setBackgroundColor(backgroundColorRes);
        heroImage.setPadding(padding, padding, padding, padding);
        heroImage.swapImage(drawableRes, animate);
    }

    /**
     * Sets the image of the view.
     * @param imagePath the image path to set.
     * @param animate true to animate the view as it's assigned a background image.
     * @return true if the image was set, false if the image was not set.
     */
    public boolean setImage(String imagePath, boolean animate) {
        // Returns false without touching the view for a null or empty path, or when the path
        // equals the one already shown.
        if(imagePath == null || imagePath.length() == 0 || heroImage == null) {
            return false;
        } else if(currentImagePath != null && currentImagePath.equals(imagePath)) {
            return false;
        }

        // assign
        imageIsFallback = false;
        // Clearing the flag re-enables setFallbackImage after a real image.
        currentImagePath = imagePath;
        // Any title shown by assignFallback is hidden once a real image is set.
        fallbackText.setVisibility(View.GONE);

        // assign style
        if(imageLoader == null) {
            // Created on first use when none was assigned, then kept for later calls.
            imageLoader = new ImageLoader(getContext());
        }
        // Undoes the background and padding a fallback image may have applied.
        heroImage.setBackgroundColor(Color.TRANSPARENT);
        heroImage.setPadding(0, 0, 0, 0);
        heroImage.swapImage(imageLoader, 600, imagePath, null, animate);
        return true;
    }

    /**
     * We'll generally use this only in the case that we have to
     * fall back to displaying a text title because an image
     * cannot be conjured.
     * @param title the title to display.
     */
    public void assignFallback(String title) {
        // A null title leaves the view unchanged.
        if(title == null) {
            return;
        }

        // fix title if necessary
        if(title.contains(".")) {
            // Drops everything from the last dot, e.g. "track.mp3" becomes "track" and "a.b.c"
            // becomes "a.b".
            title = title.substring(0, title.lastIndexOf("."));
        }

        // assign background color, let's go with black for now
        heroImage.setBackgroundColor(Color.BLACK);

        // get title text and display it only.
        fallbackText.setText(title);
        // This does not change imageIsFallback or currentImagePath; the next successful setImage
        // hides the title again.
        fallbackText.setVisibility(View.VISIBLE);
    }

    /**
     * Attempts to assign the item animator to the recycler view.
     * @param itemAnimator the animator to assign.
     */
    public void setItemAnimator(@Nullable RecyclerView.ItemAnimator itemAnimator) {
        if(recyclerView == null) {
            return;
        }

        // assign our custom item animator.
        recyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * Attempts to assign an adapter to the recycler view.
     * @param adapter the adapter to assign.
     */
    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter) {
        if(recyclerView == null) {
            return;
        }

        // attempt to assign layout manager.
        if(adapter != null) {
            // A new layout manager is made for each non-null adapter; a null adapter keeps the
            // previous one. The field is also read by the first-visible scroll listener.
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
        }

        // assign
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adds the specified offset changed listener.
     * @param offsetChangeListener the offset change listener to add.
     * @param replace true to remove the default offset listener before adding
     *                the new client listener.
     */
    public void addOffsetChangeListener(AppBarLayout.OnOffsetChangedListener offsetChangeListener,
                                        boolean replace) {
        if(appBarLayout == null) {
            return;
        }

        // remove the default offset change listener so the client
        // listener takes its place.
        if(replace) {
            try {
                // Any exception from the removal is swallowed. Once removed, the hero image alpha
                // no longer follows the collapse.
                appBarLayout.removeOnOffsetChangedListener(defaultOffsetChangeListener);
            } catch (Exception ex) {
                // any issues, do nothing!
            }
        }

        // attach the client listener.
        appBarLayout.addOnOffsetChangedListener(offsetChangeListener);
    }

    /**
     * Retrieves the first completely visible item in the list.
     * @return the last known item position.
     */
    public int getFirstVisibleItem() {
        // Starts at 0 and only changes through a listener added by addFirstVisibleItemListener.
        return currentFirstVis;
    }

    /**
     * Adds a listener that is notified when the first completely visible item changes.
     * @param onFirstVisibleItemChanged the on first visible item change interface.
     */
    public void addFirstVisibleItemListener(@Nullable final OnFirstVisibleItemChanged onFirstVisibleItemChanged) {
        if(recyclerView != null) {
            // Each call adds another scroll listener; none are removed here.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // fire event if we have a valid interface and the adapter is assigned.
                    if(onFirstVisibleItemChanged != null && layoutManager != null) {
                        // Fires only when the position changes, so nothing fires while it stays at
                        // 0; RecyclerView.NO_POSITION is returned when no item is fully visible
                        // and is passed on too.
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() != currentFirstVis) {
                            currentFirstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
                            onFirstVisibleItemChanged.currentItem(currentFirstVis);
                        }
                    }
                }
            });
        }
    }

    /**
     * Attempts to add a scroll listener to the recycler view.
     * @param onScrollListener the listener to add.
     */
    public void addScrollListener(@Nullable RecyclerView.OnScrollListener onScrollListener) {
        if(recyclerView == null) {
            return;
        }

        // add the scroll listener
        recyclerView.addOnScrollListener(onScrollListener);
    }
}
