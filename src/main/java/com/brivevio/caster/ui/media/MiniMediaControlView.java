/*
 * Builds a compact playback bar: a bold header and a one-line title on the start side, and an
 * end-aligned group of previous, play/pause and next icon buttons. The view listens to its own
 * buttons. Each click sends a command through PlaybackRouter and then calls setCurrentMediaState,
 * which reads the PlaybackState2 and CastSession singletons to update the icon, the labels and the
 * bar's visibility.
 */
package com.brivevio.caster.ui.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.playback.PlaybackRouter;
import com.brivevio.caster.ui.util.ParamBuilder;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class MiniMediaControlView extends RelativeLayout implements View.OnClickListener {

    /**
     * The three buttons are compared by reference in onClick to choose which command to send.
     */
    private final IconView backButton;
    private final IconView playPauseButton;
    private final IconView nextButton;
    private final RobotoText headLabel;
    private final RobotoText titleLabel;

    public MiniMediaControlView(Context context) {
        this(context, null);
    }

    public MiniMediaControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniMediaControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // colors and densities
        int pri = ViewUtils.getColorCompat(context, R.color.primary_text);
        // 32dp converted to pixels, passed to ParamBuilder.of for each of the three buttons.
        int width = ScreenUtils.dpToPx(context, 32);

        // content
        RelativeLayout.LayoutParams params;
        // Grouping the buttons in one end-aligned, content-wrapping container lets each label keep
        // clear of all three with a single startOf(container) rule.
        RelativeLayout container = new RelativeLayout(context);
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().wrapped()
                .alignEnd().build();
        this.addView(container, params);

        headLabel = new RobotoText(context);
        headLabel.setBold();
        headLabel.setText(R.string.now_playing);
        headLabel.setAllCaps(true);
        headLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        headLabel.setTextColor(pri);
        // startOf(container) keeps the header from running under the buttons, and setMaxLines(1)
        // keeps it to a single line.
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().fillWrapped()
                .startOf(container).build();
        headLabel.setMaxLines(1);
        this.addView(headLabel, params);

        titleLabel = new RobotoText(context);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        titleLabel.setTextColor(pri);
        // The title is stacked under the header and shares its start edge and its limit at the
        // button group.
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().fillWrapped()
                .below(headLabel).startOf(container)
                .alignStart().build();
        titleLabel.setMaxLines(1);
        this.addView(titleLabel, params);

        backButton = new IconView(context);
        backButton.setVectorIcon(R.drawable.vector_media_previous, pri);
        backButton.setOnClickListener(this);
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().of(width)
                .marginEnd(8).build();
        container.addView(backButton, params);

        playPauseButton = new IconView(context);
        playPauseButton.setVectorIcon(R.drawable.vector_media_play, pri);
        playPauseButton.setOnClickListener(this);
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().of(width)
                .endOf(backButton).marginEnd(8).build();
        container.addView(playPauseButton, params);

        nextButton = new IconView(context);
        nextButton.setVectorIcon(R.drawable.vector_media_next, pri);
        nextButton.setOnClickListener(this);
        params = (RelativeLayout.LayoutParams) ParamBuilder.rel().of(width)
                .endOf(playPauseButton).build();
        container.addView(nextButton, params);

        // set default padding
        int padding = ScreenUtils.dpToPx(context, 16);
        // The same 16dp, converted to pixels, on all four sides.
        this.setPadding(padding,  padding, padding, padding);
    }

    /**
     * queries the state of the playback session and updates all playback session-specific
     * views to show the latest state.
     */
    public void setCurrentMediaState() {
        // With no active session the whole bar is set GONE and takes no layout space. Its labels
        // and icon are not touched in that branch, so they keep their last values.
        if (PlaybackState2.getInstance().isActive()) {
            this.playPauseButton.setVectorIcon(PlaybackRouter.isPlaying(ExtendedApp.getApp(this.getContext())) ?
                    R.drawable.vector_media_play : R.drawable.vector_media_pause,
                    ViewUtils.getColorCompat(getContext(), R.color.primary_text));
            this.setVisibility(VISIBLE);
            // While casting, the header shows the cast session's label. Otherwise it shows the
            // same now-playing string the constructor sets.
            if (CastSession.getInstance().isCasting()) {
                headLabel.setText(CastSession.getInstance().getCastingLabel(this.getContext()));
            } else {
                headLabel.setText(R.string.now_playing);
            }
            // The title text is the URL from the PlaybackState2 singleton in
            // com.brivevio.caster.notification.
            this.titleLabel.setText(com.brivevio.caster.notification.PlaybackState2.getInstance().getUrl());
        } else {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click from any other view sends no command but still refreshes the bar.
        if (v == nextButton) {
            PlaybackRouter.playNext(ExtendedApp.getApp(this.getContext()));
        } else if (v.equals(backButton)) {
            PlaybackRouter.playPrevious(ExtendedApp.getApp(this.getContext()));
        } else if (v.equals(playPauseButton)) {
            // toggle the state of the current playback session
            PlaybackRouter.togglePlayback(ExtendedApp.getApp(this.getContext()));
        }
        // The refresh runs right after the command, so the bar shows whatever state PlaybackRouter
        // reports at that moment.
        this.setCurrentMediaState();
    }
}
