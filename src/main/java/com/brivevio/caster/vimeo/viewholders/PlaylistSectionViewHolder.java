package com.brivevio.caster.vimeo.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.vimeo.fragments.AccountPlaylistsFragment.PlaylistListener;

/**
 * This class handles all of the data display for each individual
 * item (section) displayed within the HQCP Playlist screen of the app.
 */
public class PlaylistSectionViewHolder extends MovableViewHolder
{
    private final View rootView;
    private final ImageView thumbnail;
    private final TextView titleView, channelView, lengthView;
    private final IconView removeButton;
    private MediaItem item;
    private PlaylistListener listener;

    /**
     * Called when there is no data to bind. Hides the item.
     */
    @Override
    public void bindInvalidDataSet()
    {
        // GONE drops the row from layout. The INVISIBLE used in setInitialDisplay keeps the row's
        // space.
        if(this.rootView != null) this.rootView.setVisibility(View.GONE);
    }

    /**
     * Sets up all of the initial instances required to manage this view holder.
     * @param rootView root view of the view holder
     */
    public PlaylistSectionViewHolder(final View rootView)
    {
        // call parent
        super(rootView);

        // store reference to root view
        this.rootView = rootView;

        // store widgets
        this.thumbnail = (ImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        this.lengthView = (TextView)rootView.findViewById(R.id.hqcp_section_length);
        this.titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        this.channelView = (TextView)rootView.findViewById(R.id.hqcp_section_channel);
        this.removeButton = (IconView)rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    /**
     * Handles cleaning up any data that may be available. Releases the listener.
     */
    @Override
    public void destroy()
    {
        this.listener = null;
    }

    /**
     * Called upon initialization. Sets up initial display.
     * @param pos the position/of the binded element - not used
     */
    @Override
    public void setInitialDisplay(final int pos)
    {
        // hide data until data is binded (state 0: nothing bound)
        this.currentState = 0;
        // Clearing the image first keeps a recycled row from showing the previous item's thumbnail
        // before the new one loads.
        this.thumbnail.setImageResource(R.drawable.trans);
        // Hidden but still taking space until bind makes it visible.
        this.rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets or re-sets data to existing layout elements (such as {@link ImageView}, {@link TextView}
     * or others from Android's collection
     * @param loader the image loader for when binding any URLs that have images
     * @param item data to be binded to the views
     * @param imageGrabIndex the index of the thumbnail URL
     * @param listener callback listener for the remove button and item clicks
     */
    public void bind(final ImageLoader loader, final MediaItem item, final int imageGrabIndex,
                     final PlaylistListener listener)
    {
        // A null item hides the row. Item, listener and currentState keep whatever they held
        // before.
        if(item != null)
        {
            // store item data
            this.item = item;
            // May be null; both click handlers check it before use.
            this.listener = listener;

            // download thumbnail using loader if available
            final String thumbUrl = FeedJson.pickThumbnail(imageGrabIndex, item);
            // With no thumbnail URL the image is left as it was. After setInitialDisplay, that is
            // the transparent drawable.
            if(thumbUrl != null && thumbUrl.length() > 0)
            {
                loader.loadAnimated(thumbUrl, this.thumbnail, false);
            }

            // assign length
            if(this.lengthView != null)
            {
                // A null or empty duration hides the length view entirely, rather than showing
                // blank text.
                if(item.duration != null && item.duration.length() > 0)
                {
                    this.lengthView.setText(item.duration);
                    this.lengthView.setVisibility(View.VISIBLE);
                } else this.lengthView.setVisibility(View.GONE);
            }

            // assign data using included label if any value is contained within
            this.titleView.setText(item.title != null ? item.title : "");

            // assign channel data
            if(item.channelName != null && item.channelName.length() > 0)
            {
                // A null or empty channel name hides the channel view entirely.
                this.channelView.setText(item.channelName);
                this.channelView.setVisibility(View.VISIBLE);
            } else this.channelView.setVisibility(View.GONE);

            // assign icon and listener for removal button
            this.removeButton.setBlackOrWhiteVectorIcon(R.drawable.vector_remove, false);
            this.removeButton.setOnClickListener(this.removeClickListener);

            // show the item after data is bound
            this.rootView.setVisibility(View.VISIBLE);

            // listen for click events on the item
            this.rootView.setOnClickListener(this.itemClickListener);

            // update current state (state 1: data bound)
            this.currentState = 1;
        }
        else bindInvalidDataSet();
    }

    /**
     * Assigns a click listener to remove the item from the list whenever the remove button is clicked
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // only react when data is bound
            if(PlaylistSectionViewHolder.this.currentState != 1) return;

            // Clicks only reach the listener while currentState is 1. Bind sets it at its end, and
            // setInitialDisplay resets it to 0.
            if(PlaylistSectionViewHolder.this.listener != null &&
               PlaylistSectionViewHolder.this.item != null)
            {
                PlaylistSectionViewHolder.this.listener.onVideoSelected(PlaylistSectionViewHolder.this.item);
            }
        }
    };

    /**
     * Handles the video item being clicked
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // only react when data is bound
            if(PlaylistSectionViewHolder.this.currentState != 1) return;

            // Bounds are taken at click time, not at bind, from the thumbnail view.
            if(PlaylistSectionViewHolder.this.listener != null &&
               PlaylistSectionViewHolder.this.item != null &&
               PlaylistSectionViewHolder.this.thumbnail != null)
            {
                // pass the thumbnail bounds to the listener
                final ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(PlaylistSectionViewHolder.this.thumbnail, null, false);
                PlaylistSectionViewHolder.this.listener.onVideosReordered(null, PlaylistSectionViewHolder.this.item, bounds);
            }
        }
    };

    /** Disable Ripple. Not required */
    @Override
    public boolean useRipple() { return false; }

    /** Disable Swipe. Not necessary for this view holder */
    @Override
    public boolean canSwipe() { return false; }

    /** Enable drags. */
    @Override
    public boolean canMove() { return true;}

    /** Do nothing. There is no logic required for this state */
    @Override
    public void onStartedMoving(){}

    /** Do nothing. There is no logic required for this state */
    @Override
    public void onStoppedMoving(){}
}
