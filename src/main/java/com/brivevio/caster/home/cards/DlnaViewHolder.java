/*
 * Binds the local network card, showing a count of discovered hosts and rows for at most the first
 * three of them. bind copies the current items of the DeviceManager singleton into its own list,
 * keeps the resources, listener and image loader in fields, then renderDevices fills the rows.
 * Each shown row carries a RefTag holding its index in that list, which the row click handler uses
 * to pass that host's path and type to the listener; a tap elsewhere on the card sends display
 * type 9. The list changes only when bind runs again.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.localnetwork.discovery.DeviceManager;
import com.brivevio.caster.ui.views.FallbackCircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

import java.util.ArrayList;

public class DlnaViewHolder extends BaseCardHolder {

    /**
     * Snapshot of the discovered hosts taken on each bind; the row indexes stored in RefTag
     * objects point into this list.
     */
    private final ArrayList<FileItem> devices = new ArrayList<FileItem>();

    private final CardView card;
    private final TextView headerSecondary;

    private final FallbackCircleImageView firstThumb;
    private final FallbackCircleImageView secondThumb;
    private final FallbackCircleImageView thirdThumb;

    private final TextView firstTitle;
    private final TextView secondTitle;
    private final TextView thirdTitle;

    private final RelativeLayout firstContainer;
    private final RelativeLayout secondContainer;
    private final RelativeLayout thirdContainer;

    private final TextView browseButton;

    /**
     * These three fields are filled by bind and read afterwards by renderDevices, bindDevice and
     * the click handlers.
     */
    private HomeListener listener;
    private Resources resources;
    private ImageLoader imageLoader;

    public DlnaViewHolder(View view) {
        super(view);

        this.card = (CardView) view;
        this.headerSecondary = (TextView) view.findViewById(R.id.home_feature_dlna_header_secondary);
        this.firstThumb = (FallbackCircleImageView) view.findViewById(R.id.home_feature_dlna_first_item_thumb);
        this.secondThumb = (FallbackCircleImageView) view.findViewById(R.id.home_feature_dlna_second_item_thumb);
        this.thirdThumb = (FallbackCircleImageView) view.findViewById(R.id.home_feature_dlna_third_item_thumb);
        this.firstTitle = (TextView) view.findViewById(R.id.home_feature_dlna_first_item_title);
        this.secondTitle = (TextView) view.findViewById(R.id.home_feature_dlna_second_item_title);
        this.thirdTitle = (TextView) view.findViewById(R.id.home_feature_dlna_third_item_title);
        this.firstContainer = (RelativeLayout) view.findViewById(R.id.home_feature_dlna_first_item_container);
        this.secondContainer = (RelativeLayout) view.findViewById(R.id.home_feature_dlna_second_item_container);
        this.thirdContainer = (RelativeLayout) view.findViewById(R.id.home_feature_dlna_third_item_container);
        this.browseButton = (TextView) view.findViewById(R.id.home_feature_dlna_browse_button);
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void destroy() {
        // Releases the loader handed in by the most recent bind, if any bind has stored one.
        if (imageLoader != null) {
            imageLoader.release();
        }
    }

    /**
     * show up to three of the available local network hosts
     */
    public void bind(ImageLoader imageLoader, Resources resources, HomeListener resultListener) {
        // Any null argument except the listener leaves the card and the previous snapshot
        // untouched.
        if (card != null && devices != null && resources != null && imageLoader != null) {

            this.imageLoader = imageLoader;
            // Clearing first keeps the snapshot from growing across repeated binds of the same
            // holder.
            devices.clear();
            devices.addAll(DeviceManager.getInstance().getAllItems());
            listener = resultListener;
            this.resources = resources;

            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), ViewUtils.resolveColor(resources, R.color.full_white), 2f);
            card.setOnClickListener(cardClickListener);
            renderDevices();
        }
    }

    private void renderDevices() {
        if (resources != null && devices != null) {
            // Holds the list's monitor while reading its size and its first three entries.
            synchronized (devices) {

                int total = devices.size();
                headerSecondary.setText(resources.getString(R.string.count_hosts_available, Integer.toString(total)));

                // The rows are chained: the second is only considered when the first is shown, and
                // the third only when the second is. The flag passed to bindDevice marks the last
                // visible row; with 2 hosts the first gets false, the second true and the third
                // row is hidden, while with 5 hosts only three rows show and the third is last.
                if (total > 0) {

                    browseButton.setVisibility(View.VISIBLE);

                    // we always have a title, set the click listener as well
                    // and make the first row visible for displaying the file options
                    firstContainer.setVisibility(View.VISIBLE);
                    // The second RefTag argument is always 0 here; the click handler reads only
                    // pos.
                    firstContainer.setTag(new RefTag(0, 0));
                    firstContainer.setOnClickListener(itemClickListener);

                    bindDevice(devices.get(0), firstContainer, firstThumb, firstTitle, total == 1);

                    if (total > 1) {
                        secondContainer.setVisibility(View.VISIBLE);
                        secondContainer.setTag(new RefTag(1, 0));
                        secondContainer.setOnClickListener(itemClickListener);
                        bindDevice(devices.get(1), secondContainer, secondThumb, secondTitle, total == 2);
                        if (total > 2) {
                            thirdContainer.setVisibility(View.VISIBLE);
                            thirdContainer.setTag(new RefTag(2, 0));
                            thirdContainer.setOnClickListener(itemClickListener);
                            bindDevice(devices.get(2), thirdContainer, thirdThumb, thirdTitle, true);
                        } else {
                            thirdContainer.setVisibility(View.GONE);
                        }
                    } else {
                        secondContainer.setVisibility(View.GONE);
                        thirdContainer.setVisibility(View.GONE);
                    }

                } else {

                    // no hosts detected
                    firstContainer.setVisibility(View.GONE);
                    secondContainer.setVisibility(View.GONE);
                    thirdContainer.setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Fills one row: the title from the item's name, the thumbnail through FallbackCircleImageView
     * with a storage vector and a light blue colour as fallbacks, and the row's bottom margin.
     */
    private void bindDevice(FileItem fileItem, RelativeLayout container, FallbackCircleImageView thumb, TextView titleView, boolean isLastItem) {
        if (resources != null && fileItem != null && container != null && titleView != null) {

            // A null name leaves whatever title a reused row already showed.
            if (fileItem.name != null) {
                titleView.setText(fileItem.name);
            }

            thumb.bind(imageLoader, fileItem.thumbnailUrl, R.drawable.vector_storage, true, ViewUtils.resolveColor(container.getResources(), R.color.primary_light_blue));

            // set the margin
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (params != null) {
                // Only the last visible row gets 16dp below it, so the gap sits under the list and
                // not between rows.
                params.bottomMargin = isLastItem ? ScreenUtils.dpToPx(resources, 16) : 0;
                container.setLayoutParams(params);
            }
        }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v != null && listener != null) {

                // get the current item based on the stored position reference
                Object tag = v.getTag();
                if (tag instanceof RefTag) {
                    RefTag refTag = (RefTag) tag;
                    // The stored index is checked against the current snapshot before use, so a
                    // tag outside it is ignored.
                    if (refTag.pos >= 0 && refTag.pos < devices.size()) {
                        listener.onTitleAndTypeChanged(devices.get(refTag.pos).path, devices.get(refTag.pos).type);
                    }
                }
            }
        }
    };

    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v != null && listener != null) {
                // A tap on the card outside the rows sends display type 9.
                listener.onDisplayTypeChanged((byte) 9);
            }
        }
    };
}
