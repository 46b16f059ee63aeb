/*
 * Shows one section on the sections screen with its thumbnail, title, video count and a remove
 * button. setInitialDisplay hides the row and sets currentState to 0. bindSummary fills the views,
 * shows the row and sets currentState to 1, or hides the row through bindInvalidDataSet when the
 * section or resources are null. Both click handlers act only in state 1: remove sends the section
 * to the listener's onItemLiked, and a row click sends it to onItemSelected.
 */
package com.brivevio.caster.hqcp.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * ViewHolder for the sections screen
 */

public class SectionSummaryViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView titleText;
    private final TextView detailsText;
    private final IconView removeButton;

    private ActionListener listener;
    private FeedJson.MediaItem section;

    public SectionSummaryViewHolder(View root) {
        super(root);
        this.rootView = root;
        this.thumb = (ImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
        this.titleText = (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
        this.detailsText = (TextView) this.rootView.findViewById(R.id.hqcp_section_details);
        this.removeButton = (IconView) this.rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setInitialDisplay(int layoutType) {
        // State 0 makes both click handlers ignore clicks until a successful bind.
        currentState = 0;
        // INVISIBLE keeps the row's space in the layout, whereas bindInvalidDataSet uses GONE to
        // remove it.
        this.rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() { return false; }

    public void bindSummary(Resources res, ImageLoader loader, FeedJson.MediaItem section,
                            int rotation, ActionListener actionListener, int removeColor) {

        if (section != null && res != null) {
            this.listener = actionListener;
            this.section = section;
            // FeedJson.pickThumbnail chooses the URL from the rotation value. A null or empty
            // result skips loading and leaves the image view as it was.
            String url = FeedJson.pickThumbnail(rotation, section);
            if (url != null && url.length() > 0) {
                loader.loadAnimated(url, this.thumb, false);
            }
            this.titleText.setText((section.title != null) ? section.title : "");
            // Example: a playlistItemCount of 12 is passed as the string "12" into the
            // count_videos format.
            String details = res.getString(R.string.count_videos,
                    Integer.toString(section.playlistItemCount));
            this.detailsText.setText(details);
            this.removeButton.setVectorIcon(R.drawable.vector_remove, removeColor);
            this.removeButton.setOnClickListener(removeClickListener);
            this.rootView.setVisibility(View.VISIBLE);
            this.rootView.setOnClickListener(this.clickListener);
            currentState = 1;
        } else {
            // Hides the row but leaves currentState, the listener and the section from any earlier
            // bind unchanged.
            bindInvalidDataSet();
        }
    }

    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1
                    && listener != null
                    && section != null) {
                listener.onItemLiked(section);
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1
                    && listener != null
                    && section != null) {
                listener.onItemSelected(section);
            }
        }
    };
}
