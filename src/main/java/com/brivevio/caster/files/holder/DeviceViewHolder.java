/*
 * Binds one discovered device into a card row: its thumbnail, a status badge, name, host, a type
 * label, and either a settings button or a progress bar. Clicks go to the adapter's
 * ItemClickListener: the whole card calls onDeviceClicked, while the settings icon, shown only for
 * playable devices, calls onDeviceSelected. The card click takes effect only after bindDevice has
 * set currentState to 1; a null device goes to bindInvalidDataSet instead.
 */
package com.brivevio.caster.files.holder;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.DoubleCircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * List row displaying discovered device information.
 */
public class DeviceViewHolder extends BaseViewHolder {
    private final TextView nameText;
    private final TextView secondaryText;
    private final TextView typeText;
    private final RelativeLayout settingsContainer;
    private final IconView authIcon;
    private final IconView settingsIcon;
    private final CardView card;
    private final DoubleCircleImageView thumb;
    private final ProgressBar loadingBar;
    /**
     * Held so the shared row click listener reports the most recently bound device.
     */
    private FileItem device;
    private FileListAdapter.ItemClickListener listener;

    /**
     * Built once per holder and reused on each bind; it reads device and listener at click time.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // currentState is inherited and set to 1 by bindDevice, so clicks before a successful
            // bind are ignored.
            if (currentState == 1 && listener != null) {
                listener.onDeviceClicked(device);
            }
        }
    };

    /**
     * Creates a new instance.
     *
     * @param card the root view.
     */
    public DeviceViewHolder(final View card) {
        super(card);

        this.card = (CardView) card;
        thumb = (DoubleCircleImageView) this.card.findViewById(R.id.file_device_thumb);
        nameText = (TextView) this.card.findViewById(R.id.file_device_name);
        secondaryText = (TextView) this.card.findViewById(R.id.file_device_secondary);
        typeText = (RobotoText) this.card.findViewById(R.id.file_device_type);
        authIcon = (IconView) this.card.findViewById(R.id.file_device_auth);
        settingsIcon = (IconView) this.card.findViewById(R.id.file_device_settings);
        settingsContainer = (RelativeLayout) this.card.findViewById(R.id.file_device_settings_container);
        loadingBar = (ProgressBar) this.card.findViewById(R.id.file_device_loading);
    }


    /**
     * Invoked with each available device item.
     *
     * @param res needed for resource lookups
     * @param device the device item to be bound.
     * @param callback used for item click events.
     * @param showLoader true if the progress bar should be shown instead of the settings icon.
     */
    public void bindDevice(final Resources res, final FileItem device, final FileListAdapter.ItemClickListener callback, final boolean showLoader) {
        if (device != null) {
            ViewUtils.tintProgressBar(loadingBar, ViewUtils.resolveColor(res, R.color.dark_icon));
            // The loader and settings container are mutually exclusive: showLoader true hides the
            // settings container and shows the progress bar.
            settingsContainer.setVisibility(showLoader ? View.GONE : View.VISIBLE);
            loadingBar.setVisibility(showLoader ? View.VISIBLE : View.GONE);
            final int shadowWidth = ScreenUtils.dpToPx(res, 2);
            ViewUtils.styleCard(card, shadowWidth, -1, 4f);
            this.device = device;
            this.listener = callback;

            // A non-empty thumbnail URL wins; otherwise a resource is chosen, and which field is
            // tried first flips on reachability.
            if (device.thumbnailUrl != null && device.thumbnailUrl.length() > 0) {
                thumb.setPrimaryImage(device.thumbnailUrl, 0);
            }
            else {
                if (device.reachable) {
                    // Reachable devices prefer iconRes and fall back to index when iconRes is
                    // zero, with no tint or padding.
                    thumb.setPrimaryImage(device.iconRes != 0 ? device.iconRes : device.index, 0);
                    thumb.getPrimaryImage().setPadding(0, 0,0, 0);
                }
                else {
                    final int settingsPadding = ScreenUtils.dpToPx(res, 0);
                    // Unreachable devices prefer index over iconRes and get a primary_light_blue
                    // tint; the padding computes to 0 px.
                    thumb.setPrimaryImage(device.index != 0 ? device.index : device.iconRes, ViewUtils.resolveColor(res, R.color.primary_light_blue));
                    thumb.getPrimaryImage().setPadding(settingsPadding, settingsPadding,settingsPadding, settingsPadding);
                }
            }

            if (device.isPlayable()) {
                settingsIcon.setVisibility(View.VISIBLE);
                // A new listener each bind; it captures this bind's device, but reads the listener
                // field when clicked.
                settingsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (listener != null) {
                            listener.onDeviceSelected(device);
                        }
                    }
                });
            }
            else {
                settingsIcon.setVisibility(View.GONE);
            }

            // available takes precedence over ready for the badge; when neither is set,
            // setSecondaryImage is not called.
            if (device.available) {
                thumb.setSecondaryImage(R.drawable.vector_account, ViewUtils.resolveColor(res, R.color.positive_light_blue));
            }
            else if (device.ready) {
                thumb.setSecondaryImage(R.drawable.vector_lock, ViewUtils.resolveColor(res, R.color.positive_light_blue));
            }

            // Null name or host is shown as an empty string.
            nameText.setText(device.name != null ? device.name : "");
            secondaryText.setText(device.host != null ? device.host : "");
            // The auth icon follows ready alone, independent of the badge choice above.
            authIcon.setVisibility(device.ready ? View.VISIBLE : View.GONE);

            this.card.setOnClickListener(rowClickListener);
            currentState = 1;

            // Only types 3 and 4 get a label, showing the dlna and smb strings; any other value
            // hides it.
            if (device.type == 3) {
                typeText.setVisibility(View.VISIBLE);
                typeText.setText(R.string.dlna);
            }
            else if (device.type == 4) {
                typeText.setVisibility(View.VISIBLE);
                typeText.setText(R.string.smb);
            }
            else {
                typeText.setVisibility(View.GONE);
            }
        }
        else {
            bindInvalidDataSet();
        }
    }

    @Override
    public boolean useRipple() {
        // Tells the base holder to use a ripple on this row.
        return true;
    }
}
