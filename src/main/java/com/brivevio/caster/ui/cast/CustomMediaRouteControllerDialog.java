/*
 * Adapts the stock media route controller dialog so its playback control and its stop and
 * disconnect buttons act through this app. The playback button toggles playback through
 * PlaybackRouter and then redraws its icon from the state read back afterwards. The stop and
 * disconnect buttons share one listener that ends the current cast session. Views are looked up
 * after super.onCreate so the base layout exists, and any that are absent are skipped by the null
 * checks.
 */
package com.brivevio.caster.ui.cast;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.playback.PlaybackRouter;
import com.google.android.gms.cast.framework.CastContext;

class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {

    /**
     * The stop and disconnect buttons are found under the platform's generic button1 and button2
     * ids; the click listener compares against these same constants, so lookup and dispatch stay
     * in step.
     */
    private static final int BUTTON_STOP_RES_ID = android.R.id.button1;
    private static final int BUTTON_DISCONNECT_RES_ID = android.R.id.button2;
    /**
     * One listener serves both buttons, and the id check makes it do nothing for any other view.
     * Passing true to endCurrentSession asks the session manager to stop casting as well as
     * disconnect. Any exception from getting the cast context or ending the session is caught, so
     * the click then has no effect.
     */
    private final View.OnClickListener stopOrDisconnectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == BUTTON_STOP_RES_ID || id == BUTTON_DISCONNECT_RES_ID) {
                try {
                    // end the current cast session when connected (state 4)
                    CastContext castContext = CastContext.getSharedInstance(getContext());
                    boolean sessionActive = castContext != null && castContext.getCastState() == 4;
                    if (sessionActive) {
                        castContext.getSessionManager().endCurrentSession(true);
                    }
                } catch (Exception exceptCast) {
                }
            }
        }
    };

    /**
     * Creates a media route controller dialog.
     *
     * @param context    The context.
     */
    CustomMediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    /**
     * Creates a media route controller dialog.
     *
     * @param context    The context.
     * @param theme      A resource ID of a theme to use when instantiating the dialog's context, or 0 to
     *                   inherit the context's default theme.
     */
    private CustomMediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ImageButton play = (ImageButton) findViewById(R.id.mr_control_playback_ctrl);
        final Button disconnectButton = (Button) findViewById(BUTTON_DISCONNECT_RES_ID);
        final Button stopButton = (Button) findViewById(BUTTON_STOP_RES_ID);

        if (play != null) {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle acts only when the application object is an ExtendedApp;
                    // otherwise the click is ignored and the icon stays as it was.
                    if (CustomMediaRouteControllerDialog.this.getContext().getApplicationContext() instanceof ExtendedApp) {
                        ExtendedApp extendedApp = (ExtendedApp) CustomMediaRouteControllerDialog.this.getContext()
                                .getApplicationContext();
                        PlaybackRouter.togglePlayback(extendedApp);
                        // The icon comes from the playing state read back after the toggle rather
                        // than from flipping the previous icon.
                        setPlayPauseState(PlaybackRouter.isPlaying(extendedApp));
                    }
                }
            });
        }

        if (stopButton != null) {
            stopButton.setTextColor(Color.BLACK);
            stopButton.setOnClickListener(this.stopOrDisconnectClick);
        }

        if (disconnectButton != null) {
            disconnectButton.setTextColor(Color.BLACK);
            disconnectButton.setOnClickListener(this.stopOrDisconnectClick);
        }
    }

    /**
     * A true argument shows the play drawable and play description, false shows the pause ones;
     * the button is made visible in both cases.
     */
    private void setPlayPauseState(boolean isPaused) {
        ImageButton play = (ImageButton) findViewById(R.id.mr_control_playback_ctrl);

        if (play != null) {
            Context context = play.getContext();
            if (isPaused) {
                play.setVisibility(View.VISIBLE);
                play.setImageResource(
                        getThemeResource(context, R.attr.mediaRoutePlayDrawable));
                play.setContentDescription(context.getResources().getText(
                        R.string.mr_controller_play));
            } else {
                play.setVisibility(View.VISIBLE);
                play.setImageResource(
                        getThemeResource(context, R.attr.mediaRoutePauseDrawable));
                play.setContentDescription(context.getResources().getText(
                        R.string.mr_controller_pause));
            }
        }
    }

    /**
     * Resolves a theme attribute to the resource id it refers to, following references; if the
     * current theme does not define the attribute, 0 is returned.
     */
    private static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }
}
