package com.brivevio.caster.music.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 *  Adapter showing the now playing cell followed by the list of music tracks.
 */
public class MusicAdapter extends RecyclerView.Adapter
{
    /**
     * Index into tracks, not an adapter position. -1 means no track is marked as playing.
     */
    private int playingPosition;
    private boolean isPlaying;
    private boolean isLoading;
    private String title;
    private String artist;
    private String album;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Row 0 is the now-playing cell and track i sits at adapter position i + 1, so 5 tracks give 6
     * rows.
     */
    private final MediaQueries.MediaItem[] tracks;
    private final BaseViewHolder.SimpleItemClickListener clickListener;
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener =
            new BaseViewHolder.SingleViewHolderEventListener() {
                @Override
                public void onActionClick(byte action, int xposition)
                {

                }

                @Override
                public void onItemClick(int xposition) {
                    onItemClick(xposition, null);
                }

                @Override
                public void onItemClick(int xposition, ScreenUtils.ViewBounds bounds) {
                    onItemClick(xposition, bounds, null);
                }

                // Every click overload ends here. Bounds and the transition listener are dropped,
                // and only the position reaches clickListener. Action clicks and overflow changes
                // are ignored.
                @Override
                public void onItemClick(int xposition, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener listener) {
                    if(clickListener != null) {
                        clickListener.onClick(xposition);
                    }
                }

                @Override
                public void onOverflowStateChange(boolean xoverflowing, int xposition)
                {

                }
            };
    
    /**
     * Constructor
     * \n\n
     * @param context application context.
     * @param tracks MediaItems.
     * @param clickListener SimpleItemClickListener callback.
     */
    public MusicAdapter(Context context,
                           MediaQueries.MediaItem[] tracks,
                           BaseViewHolder.SimpleItemClickListener clickListener)
    {
        super();
        this.playingPosition = -1;
        this.context = context;
        this.tracks = tracks;
        // context must be non-null here, since the inflater is looked up from it.
        this.inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Holders come from createItemHolder, so they are BaseViewHolder instances.
        bindItemHolder((BaseViewHolder)holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return createItemHolder(parent, viewType);
    }

    /**
     * Update the content displayed by the now playing view, always at position 0.
     * \n\n
     * @param title track title.
     * @param artist track artist.
     * @param album track album.
     */
    public void setTrackInfo(String title, String artist, String album)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        // Only row 0 is rebound with the new strings; track rows are not refreshed.
        notifyItemChanged(0);
    }

    /**
     * Get the view type depending on the position.
     * \n\n
     * @param position position of the list.
     * @return view type.
    */
    @Override
    public int getItemViewType(int position)
    {
        if(position == 0)
        {
            // Only two view types exist, and createItemHolder and bindItemHolder branch on these
            // same values.
            return 0; /* now playing */
        }
        return 1; /* audio */
    }

    /**
     * Create the specific view holder based on the view type.
     * \n\n
     * @param parent parent view group.
     * @param viewType view type, as returned by getItemViewType.
     * @return view holder, or null for an unknown view type.
     */
    @NonNull
    public com.brivevio.caster.viewholders.BaseViewHolder
        createItemHolder(@NonNull ViewGroup parent, int viewType)
    {
        com.brivevio.caster.viewholders.BaseViewHolder holder = null;
        if(viewType == 0)
        {
            View view = inflater.inflate(R.layout.music_player_now_playing_cell, parent, false);
            holder = new com.brivevio.caster.music.holders.NowPlayingViewHolder(view);
        }
        else if(viewType == 1)
        {
            View view = inflater.inflate(R.layout.media_audio_text_only_view_holder, parent, false);
            holder = new com.brivevio.caster.music.holders.MediaTrackViewHolder(view);
        }
        return holder;
    }

    /**
     * Bind the view holder with position based on view position type. Requires values passed on during
     * creation and setup to bind specific content.
     * \n\n
     * @param holder view holder.
     * @param position position in list.
     */
    public void bindItemHolder(@NonNull com.brivevio.caster.viewholders.BaseViewHolder holder, int position)
    {
        int type = getItemViewType(position);
        // The instanceof checks leave a holder unbound, rather than throwing, when its class does
        // not match the row type.
        if(type == 0 && holder instanceof com.brivevio.caster.music.holders.NowPlayingViewHolder)
        {
            com.brivevio.caster.music.holders.NowPlayingViewHolder nowPlaying =
                    (com.brivevio.caster.music.holders.NowPlayingViewHolder)holder;
            nowPlaying.bindTrackInfo(context, title, artist, album);
            nowPlaying.setPlaybackState(isPlaying, isLoading);
        }
        else if(type == 1 && holder instanceof com.brivevio.caster.music.holders.MediaTrackViewHolder)
        {
            // Convert the adapter position to a track index, so adapter row 3 binds tracks[2]. The
            // position + 1 below hands the adapter position back. The playing highlight applies
            // only where the index equals playingPosition, so -1 highlights nothing.
            position -= 1;
            if(tracks != null && position >= 0 && position < tracks.length)
            {
                com.brivevio.caster.music.holders.MediaTrackViewHolder trackHolder = (com.brivevio.caster.music.holders.MediaTrackViewHolder)holder;
                trackHolder.bindTrackWithState(context, position + 1, tracks[position], false,
                            false, true, true,
                        position == playingPosition, isLoading, isPlaying, viewHolderListener, true);
            }
        }
    }

    /**
     * Get the number of items to display.
     * \n\n
     * @return int count.
     * */
    @Override
    public int getItemCount()
    {
        // With null tracks the list is empty, including the now-playing row.
        return tracks != null ? tracks.length + 1 : 0;
    }

    /**
     * Callback to update the playing position based on the playback instance.
     * \n\n
     * @param newPosition new position playing.
     * @param updateAll whether or not to update the entire view, or to just the currently 'old' position and
     *                  the 'new' playing position.
     * @param xisPlaying whether or not playback is active.
     *
     * */
    public void updatePlayingPosition(int newPosition, boolean updateAll, boolean xisPlaying)
    {
        int lastPlaying = playingPosition;
        playingPosition = newPosition;

        /* update previous playing position, wherever it might be */
        if(tracks != null)
        {
            // The previous row is refreshed only if its old index lies within tracks. -1, or an
            // index past the end, is skipped.
            if(lastPlaying >= 0 && lastPlaying < tracks.length)
            {
                // + 1 for the 'now playing' row, which is always position 0
                lastPlaying += 1;
                notifyItemChanged(lastPlaying);
            }
        }

        isPlaying = xisPlaying;
        // Without updateAll only the previous row is notified. Row 0 and the new playing row keep
        // their old binding until something else rebinds them.
        if(updateAll)
        {
            /* update now playing information, always position 0 */
            notifyItemChanged(0);

            if(tracks != null)
            {
                int placeHolderPosition = newPosition + 1;
                // Same as newPosition < tracks.length. For newPosition -1 this targets row 0
                // again.
                if( placeHolderPosition <= tracks.length)
                {
                    notifyItemChanged(placeHolderPosition);
                }
            }
        }
    }

    /**
     * Callback to update the playback state based on the playback instance.
     * \n\n
     * @param isLoading whether or not what's playing is loading/buffering.
     * @param isPlaying whether or not what's playing is... well, playing.
     * */
    public void setPlaybackState(boolean isLoading, boolean isPlaying)
    {
        // Note the argument order: loading first, then playing. Only row 0 is refreshed, so track
        // rows show the new state only once they are rebound.
        this.isLoading = isLoading;
        this.isPlaying = isPlaying;
        /* update now playing information, always position 0 */
        notifyItemChanged(0);
    }
}
