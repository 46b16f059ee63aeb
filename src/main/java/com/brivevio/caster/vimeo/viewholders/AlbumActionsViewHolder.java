package com.brivevio.caster.vimeo.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment.RemotePlaylistListener;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Handles all of the logic for the action section of the
 * albums list
 */
public class AlbumActionsViewHolder extends BaseViewHolder
{
    private final View rootView;
    private final RelativeLayout addToNewAlbumContainer,
                                 watchLaterContainer;
    private final IconView newAlbumIcon;
    private final TextView newAlbumText;
    private final IconView watchLaterIcon;
    private RemotePlaylistListener listener;

    /**
     * Sets up all of the initial instances required to manage this view holder.
     * @param rootView the root container
     */
    public AlbumActionsViewHolder(final View rootView)
    {
        // call parent
        super(rootView);

        // store components
        this.rootView = rootView;
        this.addToNewAlbumContainer = (RelativeLayout)rootView.findViewById(R.id.vimeo_albums_add_to_new_album_container);
        this.watchLaterContainer = (RelativeLayout)rootView.findViewById(R.id.vimeo_albums_watch_later_container);
        this.newAlbumIcon = (IconView)rootView.findViewById(R.id.vimeo_albums_add_to_new_album_icon);
        this.newAlbumText = (TextView)rootView.findViewById(R.id.vimeo_albums_add_to_new_album_text);
        this.watchLaterIcon = (IconView)rootView.findViewById(R.id.vimeo_albums_watch_later_icon);
    }

    /**
     * Handles cleaning up any data that may be available
     */
    @Override
    public void destroy()
    {

    }

    /**
     * Sets all the values required for this view holder unique to each instance that is re-usable/
     * @param res resources for easy access to strings/values
     * @param listener the listener to assign
     */
    public void bind(final Resources res, final RemotePlaylistListener listener)
    {
        // If the listener, the root view, res or either container is null, no handler is set. A
        // listener from an earlier bind then stays in place.
        if(listener != null && this.rootView != null && res != null &&
            this.addToNewAlbumContainer != null && this.watchLaterContainer != null)
        {
            this.listener = listener;
            this.addToNewAlbumContainer.setOnClickListener(this.newAlbumClickListener);
            this.watchLaterContainer.setOnClickListener(this.watchLaterClickListener);

            // The icons get the same handlers as their containers, so tapping the icon acts like
            // tapping the row. newAlbumText is only checked here, never changed.
            if(this.newAlbumIcon != null && this.newAlbumText != null)
            {
                this.newAlbumIcon.setOnClickListener(this.newAlbumClickListener);
            }
            if(this.watchLaterIcon != null)
            {
                this.watchLaterIcon.setOnClickListener(this.watchLaterClickListener);
            }
        }
    }

    /**
     * Handles setting the initial state of the display
     * @param pos the position of the view holder in reference to the hierarchy
     */
    @Override
    public void setInitialDisplay(final int pos){}

    /**
     * Handles clicking on the 'Watch Later' option
     */
    private final View.OnClickListener watchLaterClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // The listener is only set by bind and never cleared, since destroy does nothing. A
            // tap before the first successful bind is ignored.
            if(AlbumActionsViewHolder.this.listener != null)
            {
                AlbumActionsViewHolder.this.listener.onCancel();
            }
        }
    };

    /**
     * Handles clicking on the 'Add to New Album' option
     */
    private final View.OnClickListener newAlbumClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // A tap before the first successful bind is ignored.
            if(AlbumActionsViewHolder.this.listener != null)
            {
                AlbumActionsViewHolder.this.listener.onCreateNewPlaylist();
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
