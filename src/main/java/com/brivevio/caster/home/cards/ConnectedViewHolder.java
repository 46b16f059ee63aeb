/*
 * Fills the card shown for a cast connection with the name of the receiving device. bind looks up
 * the shared CastContext and, only when its cast state equals 4, walks from the session manager to
 * the current session's device to read its friendly name. If any link in that chain is null or the
 * lookup throws, the title keeps whatever text it already had. The card has no click handling and
 * holds no listener.
 */
package com.brivevio.caster.home.cards;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

public class ConnectedViewHolder extends BaseCardHolder {

    private final CardView card;
    private final RobotoText title;

    public ConnectedViewHolder(View view) {
        super(view);
        this.card = (CardView) view;
        this.title = (RobotoText) view.findViewById(R.id.home_feature_connected_title);
    }

    @Override
    protected boolean useRipple() {
        return false;
    }

    public void bind(Context context) {
        // A null context ends bind with no changes, since both the Resources and the CastContext
        // come from it.
        if (card != null && context != null) {

            Resources resources = context.getResources();

            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), ViewUtils.resolveColor(resources, R.color.full_white), 2f);

            String castDeviceName = null;

            // read the name of the connected cast device
            CastContext sessionManager = null;
            try {
                sessionManager = CastContext.getSharedInstance(context);
            } catch (Exception ex) {
                // no cast apis available
            }
            if (sessionManager != null && sessionManager.getCastState() == 4) {
                SessionManager session = sessionManager.getSessionManager();
                if (session != null) {
                    if (session.getCurrentCastSession() != null && session.getCurrentCastSession().getCastDevice() != null && session.getCurrentCastSession().getCastDevice().getFriendlyName() != null) {
                        castDeviceName = session.getCurrentCastSession().getCastDevice().getFriendlyName();
                    }
                }
            }

            if (castDeviceName != null) {
                title.setText(resources.getString(R.string.connected_to_device, castDeviceName));
            }

        }
    }
}
