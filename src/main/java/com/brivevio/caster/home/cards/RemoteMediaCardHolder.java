/*
 * Home card describing media cast from another device. bindRemoteMedia stores resources and app,
 * styles the card white and calls refreshCasting. refreshCasting reads CastSession's device info
 * to fill the title with the current media name and the label with the client name and device
 * kind, and to pick the icon from the control state. No tap listener is set and nothing here
 * refreshes later, so the card shows the state from bind time.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.session.CastStatus;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class RemoteMediaCardHolder extends BaseCardHolder {

    private final CardView card;
    private final IconView icon;
    private final TextView title;
    private final TextView castingLabel;

    private Resources resources;
    private ExtendedApp app;

    @Override
    public void destroy() {
        resources = null;
        app = null;
    }

    public RemoteMediaCardHolder(View view) {
        super(view);
        card = (CardView) view;
        icon = (IconView) itemView.findViewById(R.id.home_feature_remote_media_thumb);
        title = (TextView) itemView.findViewById(R.id.home_feature_remote_media_title);
        castingLabel = (TextView) itemView.findViewById(R.id.home_feature_remote_media_casting);
    }

    public void bindRemoteMedia(Resources resources,
                                ExtendedApp app) {

        if (card == null || app == null) {
            return;
        }

        this.resources = resources;
        this.app = app;

        ViewUtils.styleCard(card,
                ScreenUtils.dpToPx(resources, 2),
                ViewUtils.resolveColor(resources, R.color.full_white),
                2f);

        refreshCasting();
    }

    /**
     * Returns without touching any view when there is no device info, so a reused holder keeps its
     * previous texts and icon.
     */
    private void refreshCasting() {

        if (card == null || app == null) {
            return;
        }

        CastStatus temp = CastSession.getInstance().getDeviceInfo();

        if (temp == null) {
            return;
        }

        String deviceName = null;
        String label;

        if (temp.getCurrentClient() != null) {
            deviceName = temp.getCurrentClient().getName();
        }

        // With a client name, the label is casting-from with that name and a tablet or phone
        // string, chosen by an exact match of the device value to "tablet"; any other value reads
        // as phone. Without a name, a generic remote-device label is used.
        if (deviceName != null) {
            label = resources.getString(R.string.casting_from,
                    deviceName,
                    resources.getString(
                            temp.getCurrentClient().getDevice().equals("tablet") ?
                                    R.string.tablet : R.string.phone));
        }
        else {
            label = resources.getString(R.string.casting_from_remote_device);
        }
        
        if (title != null) {
            String mediaTitle = null;
            if (temp.getCurrentMedia() != null) {
                mediaTitle = temp.getCurrentMedia().displayName;
            }
            // Missing media or a missing name gives an empty title rather than leaving older text.
            title.setText(mediaTitle == null ? "" : mediaTitle);
        }
        
        if (castingLabel != null) {
            castingLabel.setText(label);
        }
        
        // update icon
        updateIcon(temp.getControlState(), resources);
    }

    /**
     * Maps the control state to an icon: 1 audio, 2 video, 3 vimeo, 4 youtube. Any other value
     * leaves the icon as it was.
     */
    private void updateIcon(int type,
                            Resources resources) {
        
        // figure icon
        int icon = 0;
        switch (type) {
            case 1: {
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
            case 3: {
                icon = R.drawable.vector_vimeo;
                break;
            }
        }

        // update
        if (icon != 0) {
            this.icon.setVectorIcon(icon, ViewUtils.resolveColor(resources, R.color.dark_icon));
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int animationIndex) {
        // nothing
    }

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
