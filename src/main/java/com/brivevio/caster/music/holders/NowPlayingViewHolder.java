package com.brivevio.caster.music.holders;

import android.content.Context;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.ui.views.GifView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for displaying currently playing track info.
 * This should display:
 * - A GIF view showing if the track is playing or paused
 * - The track title
 * - The track artist
 * - The track album
 */
public class NowPlayingViewHolder extends BaseViewHolder {

    /*
     * View items that are unique to this type of view holder
     */
    private final GifView gifView;
    private final RobotoText currentSongView;
    private final RobotoText artistAlbumView;
    private final RobotoText metaInfoView;

    public NowPlayingViewHolder(View itemView) {
        super(itemView);

        this.gifView = itemView.findViewById(R.id.music_player_now_playing_gif);
        this.currentSongView = itemView.findViewById(R.id.music_player_now_playing_current_song);
        this.artistAlbumView = itemView.findViewById(R.id.music_player_now_playing_current_artist_album);
        this.metaInfoView = itemView.findViewById(R.id.music_player_now_playing_current_meta_info);
    }

    /**
     * Does nothing, so the views keep whatever they last showed.
     */
    @Override
    public void bindInvalidDataSet() {
        // do not do anything, we just need to display the initial set of data
    }

    @Override
    public void destroy() {
        // do nothing (static views)
    }

    /**
     * Null title or artist is shown as empty text. The artist/album view receives only the artist.
     * The meta line shows the casting label while casting, otherwise the album if it is non-empty,
     * and is hidden otherwise.
     */
    public void bindTrackInfo(Context context, String title, String artist, String album) {
        // Only currentSongView is null-checked; the other views are assumed to be present.
        if (this.currentSongView != null && context != null) {
            this.currentSongView.setText(title != null ? title : "");
            this.artistAlbumView.setText(artist != null ? artist : "");

            // set meta information
            if (CastSession.getInstance().isCasting()) {
                this.metaInfoView.setVisibility(View.VISIBLE);

                this.metaInfoView.setText(CastSession.getInstance().getCastingLabel(context));
            } else if (album != null && album.length() > 0) {
                this.metaInfoView.setVisibility(View.VISIBLE);

                this.metaInfoView.setText(album);
            } else {
                this.metaInfoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playback state, for animating the UI view holder
     *
     * @param isPaused - is currently playing paused?
     * @param isActive - whether the animation should play
     */
    public void setPlaybackState(boolean isPaused, boolean isActive) {
        // Paused always stops the animation and shows the static image, whatever isActive is. When
        // not paused, the GIF is set first and then played only if isActive.
        if (this.gifView != null) {
            if (isPaused) {
                this.gifView.stop();
                this.gifView.setFallbackImage(R.drawable.now_playing_paused);
            } else {
                this.gifView.setGif(R.drawable.now_playing_anim);
                if (isActive) {
                    this.gifView.play();
                } else {
                    this.gifView.stop();
                }
            }
        }
    }

    @Override
    protected boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int viewType) {
        // do nothing
    }
}
