/*
 * Binds one row of the onboarding account list and animates it into view. A row shows a service
 * icon, a title, and either a connect label or the connected username. bind fills the views from
 * the service type and, only for unconnected rows, sets a click that reports the service to the
 * page listener. applyProgress scales the icon and slides and fades both texts as progress goes
 * from 0 to 1. The first bind shrinks the icon to scale zero, so it stays hidden until
 * applyProgress grows it.
 */
package com.brivevio.caster.onboard.views;

import android.content.res.Resources;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.onboard.pages.OnboardAccountsFragment;
import com.brivevio.caster.onboard.pages.OnboardFragment;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.CircleIconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class ConnectAppViewHolder
        extends BaseViewHolder {

    private final View rootView;
    private final CircleIconView appIcon;
    private final CircleIconView connectedIcon;
    private final RobotoText titleText;
    private final RobotoText statusText;
    /**
     * Filled in on the first applyProgress as 56dp in pixels.
     */
    private float translationDistance;
    /**
     * Ensures the icon is shrunk to zero only on this holder's first bind; later binds keep
     * whatever scale applyProgress last set.
     */
    private boolean initialized;

    public ConnectAppViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        appIcon = (CircleIconView) rootView.findViewById(R.id.onboarding_connect_app_icon);
        connectedIcon = (CircleIconView) rootView.findViewById(R.id.onboarding_connect_app_connected_icon);
        titleText = (RobotoText) rootView.findViewById(R.id.onboarding_connect_app_title);
        statusText = (RobotoText) rootView.findViewById(R.id.onboarding_connect_app_status);
    }


    @Override
    protected boolean useRipple() {
        return true;
    }


    public void bind(final Resources res, final byte serviceType, final String username, final boolean connected, final OnboardFragment.PageListener listener) {
        final int resource = OnboardAccountsFragment.ServiceInfo.iconResource(serviceType);
        final int iconBackgroundColor = OnboardAccountsFragment.ServiceInfo.accentColorResource(serviceType);

        titleText.setText(OnboardAccountsFragment.ServiceInfo.titleResource(serviceType));
        connectedIcon.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (!connected) {
            statusText.setText(R.string.connect);
        } else {
            statusText.setText(username);
        }

        // A zero accent resource means the icon keeps its own colors; otherwise tinting is on and
        // the accent color is resolved from the resource.
        if (iconBackgroundColor != 0) {
            appIcon.setIgnoreTint(false);
            appIcon.setVectorIcon(
                    resource,
                    ViewUtils.resolveColor(res, iconBackgroundColor));
        } else {
            appIcon.setIgnoreTint(true);
            appIcon.setVectorIcon(resource, 0);
        }
        if (!initialized) {
            initialized = true;
            appIcon.setScaleX(0f);
            appIcon.setScaleY(0f);
        }
        if (!connected) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked when the click happens, so a null listener makes the
                    // row click do nothing.
                    if (listener != null) {
                        listener.onServiceSelected(serviceType);
                    }
                }
            });
        }
    }

    public void applyProgress(final float progress) {
        // set the icon progress
        appIcon.setScaleX(progress);
        appIcon.setScaleY(progress);

        // set the text progress
        if (translationDistance == 0f) {
            translationDistance = ScreenUtils.dpToPx(appIcon.getContext(), 56);
        }
        // Progress 0 puts both texts 56dp below their rest place and fully transparent; 0.5 puts
        // them 28dp below at half alpha; 1 puts them at rest and opaque.
        float progressTranslation = (1f - progress) * translationDistance;
        titleText.setTranslationY(progressTranslation);
        statusText.setTranslationY(progressTranslation);
        titleText.setAlpha(progress);
        statusText.setAlpha(progress);
    }
}
