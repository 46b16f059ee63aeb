/*
 * Binds the cloud storage card, whose whole surface and three provider buttons each forward a tap
 * to a HomeListener. A tap on the card calls onDisplayTypeChanged with 4, while the Dropbox,
 * OneDrive and Google Drive buttons call onDisplayTypeSet with 0, 2 and 1. bind stores the
 * listener and attaches all four handlers; destroy clears the listener, after which each handler
 * returns without calling anything.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class CloudViewHolder extends BaseCardHolder {

    private final CardView card;
    private final RelativeLayout headerContainer;
    private final IconView googleDriveButton;
    private final IconView dropboxButton;
    private final IconView oneDriveButton;

    private HomeListener listener;

    public CloudViewHolder(View view) {
        super(view);
        this.card = (CardView) view;
        this.headerContainer = (RelativeLayout) view.findViewById(R.id.home_feature_cloud_header_container);
        this.googleDriveButton = (IconView) view.findViewById(R.id.home_feature_cloud_provider_google_drive_button);
        this.dropboxButton = (IconView) view.findViewById(R.id.home_feature_cloud_provider_dropbox_button);
        this.oneDriveButton = (IconView) view.findViewById(R.id.home_feature_cloud_provider_onedrive_button);
    }

    @Override
    public boolean useRipple() {
        // The card itself reports no ripple; bind instead adds a ripple foreground to the header
        // container alone.
        return false;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(Resources resources, HomeListener resultListener) {
        if (card != null) {

            listener = resultListener;

            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), Color.WHITE, 2f);
            ViewUtils.addRippleForeground(headerContainer);
            card.setOnClickListener(cardClickListener);
            dropboxButton.setOnClickListener(dropboxClickListener);
            oneDriveButton.setOnClickListener(oneDriveClickListener);
            googleDriveButton.setOnClickListener(googleDriveClickListener);
        }
    }

    /**
     * Every handler reads the listener on each tap rather than capturing it at bind time, so
     * clearing the field in destroy is enough to silence all four.
     */
    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeChanged((byte) 4);
            }
        }
    };

    private final View.OnClickListener dropboxClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeSet((byte) 0);
            }
        }
    };

    private final View.OnClickListener oneDriveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeSet((byte) 2);
            }
        }
    };

    private final View.OnClickListener googleDriveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeSet((byte) 1);
            }
        }
    };
}
