/*
 * Fills the now-playing home card from shared playback state and hands back a NowPlayingListener
 * whose two callbacks redraw it. bindNowPlaying stores the context, resources, app and fragment
 * listener, styles the card and runs refresh once. refresh reads the state code from
 * playback2.PlaybackState2, reads artwork, title, url, position and duration from
 * notification.PlaybackState2, and reads the device name from CastSession. Thumbnail loading ends
 * in updateColors, which sets colors, control visibility and icons. Taps on the top area and the
 * three controls, and the end of a seek drag, go to the fragment's HomeListener.
 */
package com.brivevio.caster.home.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.SwitchableImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

/**
 * Home card for the current media. bindNowPlaying returns the listener the caller must drive.
 * Everything else is read again from the two PlaybackState2 singletons and CastSession
 * on each refresh.
 */
public class NowPlayingCardHolder extends BaseCardHolder {

    private final AppCompatSeekBar seekBar;
    private final RelativeLayout seekContainer;
    private final RelativeLayout topContainer;
    private final SwitchableImageView thumb;
    private final IconView playPauseIcon;
    private final IconView nextIcon;
    private final IconView previousIcon;
    private final TextView labelView;
    private final TextView titleView;
    private final TextView secondaryView;
    private final TextView progressView;
    private final TextView lengthView;
    /**
     * Built from the constructor's context and reused for every thumbnail swap on this holder.
     */
    private final ImageLoader imageLoader;
    private final CardView card;

    /**
     * Only set by bindNowPlaying; refresh passes it to MusicLibrary and shows the generic icon
     * when it is null.
     */
    private Context context;
    private Resources resources;
    private BaseHomeFragment.HomeListener actionListener;
    private ExtendedApp app;

    @Override
    public void destroy() {
        // Clearing app is what makes refresh and updateProgress return early after destroy;
        // context and the click listeners are left in place.
        actionListener = null;
        resources = null;
        app = null;
    }

    public NowPlayingCardHolder(Context context, View view) {
        super(view);
        imageLoader = new ImageLoader(context);
        card = (CardView) view;
        seekContainer = (RelativeLayout) itemView.findViewById(R.id.home_feature_now_playing_seek_container);
        topContainer = (RelativeLayout) itemView.findViewById(R.id.home_feature_now_playing_top_container);
        thumb = (SwitchableImageView) itemView.findViewById(R.id.home_feature_now_playing_thumb);
        playPauseIcon = (IconView) itemView.findViewById(R.id.home_feature_now_playing_play_pause);
        nextIcon = (IconView) itemView.findViewById(R.id.home_feature_now_playing_next);
        previousIcon = (IconView) itemView.findViewById(R.id.home_feature_now_playing_previous);
        labelView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_label);
        titleView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_title);
        secondaryView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_secondary);
        progressView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_progress);
        lengthView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_length);
        seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.home_feature_now_playing_seek_bar);
    }

    public NowPlayingListener bindNowPlaying(Context context,
                                             BaseHomeFragment.HomeListener actionListener,
                                             Resources resources,
                                             ExtendedApp app) {

        // Returns null instead of the listener when the card, app or top container is missing, so
        // callers must check the result before forwarding playback events.
        if (card == null || app == null || topContainer == null) {
            return null;
        }

        // init
        this.context = context;
        this.resources = resources;
        this.app = app;
        this.actionListener = actionListener;

        // style
        ViewUtils.styleCard(card,
                ScreenUtils.dpToPx(resources, 2),
                ViewUtils.resolveColor(resources, R.color.full_white),
                2f);


        // Only the top area opens the now-playing display; the control icons get their own
        // listeners in refresh.
        topContainer.setOnClickListener(thumbClickListener);

        // fill data
        refresh();

        // return playback listener
        return playbackListener;
    }

    /**
     * Rebuilds the whole card from the current state: controls, label, thumbnail, title, seek
     * values and secondary text. Every call reads the singletons again, so it can be run after any
     * playback change.
     */
    private void refresh() {

        if (card == null || app == null) {
            return;
        }

        // flag
        byte state = PlaybackState2.getInstance().getState();
        // States 2, 3, 4 and 5 are the ones updateThumbnail has icons for; only they show the seek
        // row and the three controls, and any other state value hides them.
        boolean visible = state == 3 ||
                state == 2 ||
                state == 5 ||
                state == 4;

        seekContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        // set listeners
        if (visible) {
            playPauseIcon.setVisibility(View.VISIBLE);
            nextIcon.setVisibility(View.VISIBLE);
            previousIcon.setVisibility(View.VISIBLE);
            playPauseIcon.setOnClickListener(playPauseClickListener);
            nextIcon.setOnClickListener(nextClickListener);
            previousIcon.setOnClickListener(previousClickListener);
        }
        else {
            nextIcon.setVisibility(View.GONE);
            previousIcon.setVisibility(View.GONE);
            playPauseIcon.setVisibility(View.GONE);
        }

        // determine whether casting
        String label = null;

        // The casting label is used only for an active session with a non-empty device name;
        // otherwise the plain now-playing string is shown.
        if (CastSession.getInstance().isCasting()) {
            String deviceName = CastSession.getInstance().getDeviceName();
            if (deviceName != null && deviceName.length() > 0) {
                label = resources.getString(R.string.cast_casting_to_device, deviceName);
            }
        }

        if (label == null) {
            label = resources.getString(R.string.now_playing);
        }

        // set label
        labelView.setText(label);

        // figure values
        int size = ScreenUtils.dpToPx(resources, 80);
        // Height is 80dp in every case; width stays 80dp (square) for state 3 and widens to 142dp
        // for the other states, unless the generic icon branch below resets it.
        int width = size;
        String url = com.brivevio.caster.notification.PlaybackState2.getInstance().getArtwork();

        // In state 3 the artwork value is read as a numeric MediaStore id and replaced by the
        // album art path; if parsing or the lookup throws, the raw value is kept.
        if (state == 3) {
            try {
                // MediaStore content value
                url = MusicLibrary.getInstance().getAlbumArtById(context,
                        Integer.parseInt(url));
            }
            catch (Exception ignored) {
            }
        }
        else {
            width = ScreenUtils.dpToPx(resources, 142);
        }

        // check / load thumb
        if (url == null || url.length() <= 0 || context == null) {
            // show generic graphic
            updateThumbnail(app, resources);
            // The generic vector icon is drawn square even when the state asked for the 142dp
            // width.
            width = size;
        }
        else {
            // load image
            thumb.setPadding(0, 0, 0, 0);
            // Padding and background left by an earlier generic icon are cleared before the real
            // image replaces it.
            thumb.setBackgroundColor(0);
            // Colors and control icons are applied only once the swap reports its animation
            // finished, with a plain white card background; until then the earlier colors remain.
            thumb.swapImage(imageLoader, 200, url, new Animations.AnimationEventListener() {
                        @Override
                        public void onAnimationFinished() {
                            updateColors(app,
                                    resources,
                                    Color.WHITE);
                        }
                    },
                    true);
        }

        // update size
        thumb.setSize(width, size);

        // title / sub
        String temp = com.brivevio.caster.notification.PlaybackState2.getInstance().getTitle();
        titleView.setText(temp == null ? "" : temp);

        // Seek values are in seconds: position 75 and duration 300 give a bar max of 300 at
        // progress 75, with both texts formatted by TimeUtils.formatDuration.
        if (visible) {
            // calc values
            int position = com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds();
            int duration = com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds();

            // set data
            progressView.setText(TimeUtils.formatDuration(position));
            lengthView.setText(TimeUtils.formatDuration(duration));
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        // sub
        if (secondaryView != null) {
            temp = com.brivevio.caster.notification.PlaybackState2.getInstance().getUrl();

            if (temp == null || temp.length() <= 0) {
                secondaryView.setVisibility(View.GONE);
            }
            else {
                secondaryView.setText(temp);
                secondaryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Light path for position ticks: it moves only the seek bar and progress text, leaving max,
     * duration and the rest of the card as refresh last set them.
     */
    private void updateProgress() {

        if (app == null || seekBar == null || progressView == null) {
            return;
        }

        int position = com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds();

        seekBar.setProgress(position);
        progressView.setText(TimeUtils.formatDuration(position));
    }

    /**
     * Picks a vector icon by state. For any state outside 2 to 5, nothing changes, so the thumb
     * keeps its previous image and colors are not applied again.
     */
    private void updateThumbnail(ExtendedApp app,
                                 Resources resources) {

        // figure icon
        int icon = 0;
        switch (PlaybackState2.getInstance().getState()) {
            case 3: {
                icon = R.drawable.vector_audio;
                break;
            }
            case 2: {
                icon = R.drawable.vector_video;
                break;
            }
            case 4: {
                icon = R.drawable.vector_youtube;
                break;
            }
            case 5: {
                icon = R.drawable.vector_vimeo;
                break;
            }
        }

        // set thumbnail
        if (icon != 0) {
            thumb.swapVectorImage(icon);

            // 8dp padding insets the vector icon inside the thumb frame.
            int temp = ScreenUtils.dpToPx(resources, 8);
            thumb.setPadding(temp, temp, temp, temp);

            // update colors
            int white = ViewUtils.resolveColor(resources, R.color.full_white);
            updateColors(app, resources, white);
        }
    }

    /**
     * Applies the fixed light color scheme and, for the controllable states, shows the controls,
     * their icons and the tinted seek bar. The background is Color.WHITE after an image loads and
     * the full_white resource after a generic icon.
     */
    private void updateColors(ExtendedApp app,
                              Resources resources,
                              int background) {

        // flag
        byte state = PlaybackState2.getInstance().getState();
        boolean visible = state == 3 ||
                state == 2 ||
                state == 5 ||
                state == 4;

        // colors
        boolean enabled = app.isCurrentMediaEnabled();
        int lightText = ViewUtils.resolveColor(resources, R.color.primary_text);
        int lightGray = ViewUtils.resolveColor(resources, R.color.tertiary_black);

        // apply colors
        card.setCardBackgroundColor(background);
        labelView.setTextColor(lightText);
        titleView.setTextColor(lightText);
        secondaryView.setTextColor(lightGray);

        // visibility and icons
        playPauseIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        nextIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        previousIcon.setVisibility(visible ? View.VISIBLE : View.GONE);

        // seek
        seekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        lengthView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            // The play icon is shown when the app reports the current media enabled, and pause
            // otherwise; togglePlayIcon draws the opposite choice from the same flag.
            playPauseIcon.setBlackOrWhiteVectorIcon(enabled ? R.drawable.vector_media_play :
                                                    R.drawable.vector_media_pause,
                                                    false);

            // set icons
            nextIcon.setBlackOrWhiteVectorIcon(R.drawable.vector_media_next,
                                                false);

            previousIcon.setBlackOrWhiteVectorIcon(R.drawable.vector_media_previous,
                                                    false);
        }

        // apply seek
        if (visible) {
            // set colors
            progressView.setTextColor(lightText);
            lengthView.setTextColor(lightText);

            // apply styles (hardcoding to dark theme)
            ViewUtils.tintSeekBar(seekBar,
                    ViewUtils.resolveColor(resources, R.color.dark_progress_background),
                    ViewUtils.resolveColor(resources, R.color.dark_progress_thumb));
        }
    }

    /**
     * Flips the icon at once on tap by choosing from the negated enabled flag; it needs app to be
     * set, that is, a bind with no later destroy.
     */
    private void togglePlayIcon() {
        boolean enabled = !app.isCurrentMediaEnabled();
        playPauseIcon.setBlackOrWhiteVectorIcon(enabled ? R.drawable.vector_media_play :
                                                R.drawable.vector_media_pause,
                                                false);
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int animationIndex) {
        // nothing
    }

    /**
     * Returned by bindNowPlaying; onDataChanged runs updateProgress and onProgressUpdate runs
     * refresh.
     */
    public interface NowPlayingListener {
        void onDataChanged();
        void onProgressUpdate();
    }

    private final SeekBar
            .OnSeekBarChangeListener seekBarListener
            = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing
        }

        // Only the final position of a drag is sent, in seconds, to onGroupChanged; changes during
        // the drag are ignored.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (actionListener != null && seekBar != null) {
                actionListener.onGroupChanged(seekBar.getProgress());
            }
        }
    };

    private final NowPlayingListener playbackListener = new NowPlayingListener() {
        @Override
        public void onDataChanged() {
            // update progress only
            updateProgress();
        }

        @Override
        public void onProgressUpdate() {
            // update whole view (stopped, started, etc)
            refresh();
        }
    };

    private final View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                // now playing display type
                actionListener.onDisplayTypeChanged((byte) 6);
            }
        }
    };

    /**
     * The icon flips before the listener check, so it changes even when no listener is set.
     */
    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // toggle icon
            togglePlayIcon();

            // request change
            if (actionListener != null) {
                actionListener.onReload();
            }
        }
    };

    /**
     * Next taps are forwarded as onClearSelection and previous taps as onRefresh; the holder only
     * forwards them and changes nothing itself.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // request change
            if (actionListener != null) {
                actionListener.onClearSelection();
            }
        }
    };

    private final View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // request change
            if (actionListener != null) {
                actionListener.onRefresh();
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
