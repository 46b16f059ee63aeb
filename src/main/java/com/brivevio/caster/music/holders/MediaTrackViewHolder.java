/*
 * Holds one track row in an album list. bindTrackWithState colours and fills the text, and then
 * shows exactly one of a now-playing indicator, a track number or a reference icon. Which one it
 * shows depends on the playing and paused flags, the isFavourite argument and whether the item has
 * a sort key. It then sets padding by the row's place in the list and enables clicks, which report
 * the raw position. bindTrack is the same call with isFavourite false.
 */
package com.brivevio.caster.music.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.ui.views.GifView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class MediaTrackViewHolder extends BaseViewHolder {

    private final View view;
    private BaseViewHolder.SingleViewHolderEventListener listener;
    private final RobotoText title;
    private final TextView secondary;
    private final TextView trackNumber;
    private final GifView nowPlayingGif;
    private final IconView refIcon;

    public MediaTrackViewHolder(View view) {
        super(view);
        this.view = view;

        // assign references to views
        title = (RobotoText) this.view.findViewById(R.id.media_audio_title);
        secondary = (TextView) this.view.findViewById(R.id.media_audio_secondary);
        trackNumber = (TextView) this.view.findViewById(R.id.media_audio_track_number);
        nowPlayingGif = (GifView) this.view.findViewById(R.id.media_audio_track_now_playing);
        refIcon = (IconView) view.findViewById(R.id.media_audio_ref_icon);
    }

    @Override
    public void setInitialDisplay(int visibility) {
        currentState = 0;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bindTrack(Context c, int pos, MediaQueries.MediaItem mediaItem, boolean firstItem, boolean lastItem, boolean darkScheme, boolean useReferenceIcons, boolean playing, boolean nowPlayingAnim, boolean isPaused, BaseViewHolder.SingleViewHolderEventListener l) {
        // With isFavourite false, a playing item always gets the now-playing indicator instead of
        // a bold title.
        bindTrackWithState(c, pos, mediaItem, firstItem, lastItem, darkScheme, useReferenceIcons, playing, nowPlayingAnim, isPaused, l, false);
    }


    public void bindTrackWithState(Context c, int pos, MediaQueries.MediaItem mediaItem, boolean firstItem, boolean lastItem, boolean darkScheme, boolean useReferenceIcons, boolean playing, boolean nowPlayingAnim, boolean isPaused, BaseViewHolder.SingleViewHolderEventListener l, boolean isFavourite) {
        if (mediaItem != null) {
            // cache listener
            listener = l;

            Resources r = c.getResources();

            // set up colors
            title.setTextColor(ViewUtils.resolveColor(r, darkScheme ? R.color.primary_black : R.color.primary_white));
            // A dark scheme gives black title and secondary text; otherwise both are white.
            secondary.setTextColor(ViewUtils.resolveColor(r, darkScheme ? R.color.secondary_black : R.color.secondary_white));

            // set text
            title.setText(mediaItem.title != null ? mediaItem.title : "");

            // handle position when dealing with links
            int finalPos = useReferenceIcons ? pos - 1 : pos;

            // whether the item is a reference link
            boolean favourite = mediaItem.sortKey != null;

            // display now playing as a gif if the item is currently playing
            if (playing && !isFavourite) {
                // Paused: the animation stops and a static paused image is shown. Playing: the
                // animated drawable is set, and it runs only when nowPlayingAnim is true.
                if (isPaused) {
                    nowPlayingGif.stop();
                    nowPlayingGif.setFallbackImage(R.drawable.now_playing_paused);
                } else {
                    nowPlayingGif.setGif(R.drawable.now_playing_anim);
                    if (nowPlayingAnim) {
                        nowPlayingGif.play();
                    } else {
                        nowPlayingGif.stop();
                    }
                }
                // set pos
            } else {
                // Here the title is bold only for a playing favourite. The track number is not
                // updated in the playing branch above because it is hidden in that case.
                if (isFavourite && playing) {
                    title.setBold();
                } else {
                    title.setRegular();
                }
                // Items with a non-null sortKey count as reference links and never get a track
                // number.
                if (!favourite) {
                    // The number is one-based, and when reference icons are in use it is shifted
                    // down by one. Single digits are padded with spaces on both sides: pos 3
                    // without reference icons gives " 4 ", pos 1 with them gives " 1 ", and pos 12
                    // without them gives "13".
                    String fixPaddingString = finalPos < 9 ? " " + Integer.toString((finalPos + 1)) + " " : Integer.toString((finalPos + 1));
                    trackNumber.setText(fixPaddingString);
                }
            }

            // handle the reference icon
            if (favourite) {
                // make icon visible
                refIcon.setVisibility(View.VISIBLE);

                // figure out what icon to set from the item type
                int vectorId = R.drawable.vector_queue;
                // Types 8 and 7, 0 and 1, and 16 and 12 each select their own drawable; any other
                // type keeps the queue icon.
                if (mediaItem.type == 8 || mediaItem.type == 7) {
                    vectorId = R.drawable.vector_youtube;
                } else if (mediaItem.type == 0 || mediaItem.type == 1) {
                    vectorId = R.drawable.vector_video;
                } else if (mediaItem.type == 16 || mediaItem.type == 12) {
                    vectorId = R.drawable.vector_vimeo;
                }

                // set the icon
                refIcon.setImageResource(vectorId);

                // hide gif and track number
                nowPlayingGif.setVisibility(View.GONE);
                // A reference row shows only its icon. Otherwise the indicator and the track
                // number swap places depending on whether the item is playing and not a favourite.
                trackNumber.setVisibility(View.GONE);
            } else {
                // hide icon
                refIcon.setVisibility(View.GONE);

                // show now playing gif if the item is playing
                nowPlayingGif.setVisibility((!isFavourite && playing) ? View.VISIBLE : View.GONE);

                // hide track number if the item is playing
                trackNumber.setVisibility((!isFavourite && playing) ? View.GONE : View.VISIBLE);
            }

            // set secondary text
            if (mediaItem.subtitle != null && mediaItem.subtitle.length() > 0) {
                // Same subtitle rule as the other rows: it is shown only when non-empty.
                secondary.setText(mediaItem.subtitle);
                secondary.setVisibility(View.VISIBLE);
            } else {
                secondary.setVisibility(View.GONE);
            }

            // show the view
            view.setVisibility(View.VISIBLE);

            // save position as the tag and assign the click listener
            view.setTag(new BaseViewHolder.RefTag(pos, 0));
            // The tag keeps the raw pos, not the shifted number, so clicks report the adapter
            // position.
            view.setOnClickListener(clickListener);

            // update padding
            int top = ScreenUtils.dpToPx(r, firstItem ? 16 : 8);
            // The first and last rows get 16 dp at their outer edge and every other edge gets 8
            // dp, so at density 2 a middle row has 16 px top and bottom.
            int bottom = ScreenUtils.dpToPx(r, lastItem ? 16 : 8);
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);

            // valid state
            currentState = 1;

            // invalid dataset
        } else {
            bindInvalidDataSet();
        }
    }


    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored until a successful bind, when no listener is stored, or when the
            // tag is not a RefTag.
            if (currentState == 1 && listener != null && view != null && view.getTag() instanceof BaseViewHolder.RefTag) {
                RefTag tag = (BaseViewHolder.RefTag) view.getTag();
                listener.onItemClick(tag.pos);
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        if (view != null) {
            // A null item collapses the row with GONE.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }
}
