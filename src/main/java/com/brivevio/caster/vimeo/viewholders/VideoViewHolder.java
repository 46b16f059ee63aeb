package com.brivevio.caster.vimeo.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.AlbumEntry;
import com.brivevio.caster.vimeo.fragments.AccountPlaylistsFragment.PlaylistListener;

/**
 * Handles all of the logic for each row
 * representing a given album
 */
public class VideoViewHolder extends BaseViewHolder
{
    private final View rootView;
    private final ImageView thumbnail, removeButton;
    private final TextView titleView;
    private final TextView secondaryView;
    private PlaylistListener listener;
    private AlbumEntry video;

    /**
     * Sets up all of the initial instances required to manage this view holder.
     * @param layout root view for the album
     */
    public VideoViewHolder(final View layout)
    {
        // call parent
        super(layout);

        // store root view and components
        this.rootView = layout;
        this.thumbnail = (ImageView) layout.findViewById(R.id.hqcp_section_thumb);
        this.titleView = (TextView) layout.findViewById(R.id.hqcp_section_title);
        this.secondaryView = (TextView) layout.findViewById(R.id.hqcp_section_secondary);
        this.removeButton = (ImageView)layout.findViewById(R.id.hqcp_section_remove_button);
    }

    /**
     * Sets all the values required for this view holder unique to each instance that is re-usable/
     * @param res resources for easy access to strings/values
     * @param loader the image loader for when binding any URLs that have images
     * @param video the album data to bind
     * @param listener the callback for when the album is selected or removed
     */
    public void bind(final Resources res, final ImageLoader loader, final AlbumEntry video,
                     final PlaylistListener listener)
    {
        // Any null argument or view aborts before anything is stored. The holder then keeps its
        // previous album, listener and displayed data.
        if(this.rootView == null || res == null || loader == null || video == null ||
            this.thumbnail == null || this.titleView == null || this.secondaryView == null ||
            this.removeButton == null) return;

        // assign new row item value and listener to determine if playlist is tapped
        this.video = video;
        // May be null; both click handlers check it before use.
        this.listener = listener;

        // load album thumbnail if available if none available then use a video icon
        if(video.defaultThumb != null)
        {
            // image available use it
            this.thumbnail.setPadding(0, 0, 0, 0); // clear any set padding
            // Only a null defaultThumb counts as missing, so an empty string still goes to the
            // loader. Padding is cleared because a recycled holder may still carry the placeholder
            // padding.
            loader.loadAnimated(video.defaultThumb, this.thumbnail, false);
        }
        else
        {
            // no image - show video icon
            this.thumbnail.setBackgroundColor(
                ViewUtils.resolveColor(res, R.color.primary_black));
            // Placeholder insets are twice as wide on the sides as on top and bottom. Example: if
            // dpToPx(res, 16) gives 32, the padding is 64 left and right and 32 top and bottom.
            final int padSize = ScreenUtils.dpToPx(res, 16);
            this.thumbnail.setPadding(padSize * 2, padSize,
                                      padSize * 2, padSize);
            this.thumbnail.setImageResource(R.drawable.video_large_inverted);
        }

        // assign data using included label if any value is contained within
        this.removeButton.setOnClickListener(this.removeClickListener);
        this.titleView.setText(video.name != null ? video.name : "");
        // The count is turned into a string before it fills the count_videos resource.
        this.secondaryView.setText(res.getString(R.string.count_videos,
                                                 Integer.toString(video.videoCount)));

        // select the album on tap
        this.rootView.setOnClickListener(this.itemClickListener);
    }

    /**
     * Handles cleaning up any data that exists. Nothing is required here.
     */
    @Override
    public void destroy()
    {

    }

    /**
     * Handles setting the initial state of the display
     * @param pos the position of the view holder in reference to the hierarchy
     */
    @Override
    public void setInitialDisplay(final int pos){}

    /**
     * Handles tapping an item
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Both checks drop taps that arrive before a successful bind.
            if(VideoViewHolder.this.listener != null && VideoViewHolder.this.video != null)
            {
                VideoViewHolder.this.listener.onPlaylistSelected(VideoViewHolder.this.video);
            }
        }
    };

    /**
     * Handles tapping the remove button
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Both checks drop taps that arrive before a successful bind.
            if(VideoViewHolder.this.listener != null && VideoViewHolder.this.video != null)
            {
                VideoViewHolder.this.listener.onPlaylistDeleted(VideoViewHolder.this.video);
            }
        }
    };

    /***********************************
     * Inherited from BaseViewHolder
     ***********************************/

    @Override
    public boolean useRipple() { return true; }

    @Override
    public void bindInvalidDataSet(){ }
}
