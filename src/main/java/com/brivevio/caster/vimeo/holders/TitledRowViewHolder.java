package com.brivevio.caster.vimeo.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Base of the vimeo rows whose layout holds a picture (hqcp_section_thumb), a title
 * (hqcp_section_title) and a details line (hqcp_section_details): shows a bound row, hides an invalid one, and for tappable rows reports
 * the row's position to a SimpleItemClickListener.
 */
abstract class TitledRowViewHolder extends BaseViewHolder {

    protected final View rootView;
    protected final ImageView thumb;
    protected final TextView titleView;
    protected final TextView detailsView;

    private int position = -1;
    private SimpleItemClickListener listener;

    TitledRowViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    /**
     * Makes a tap on the row report its position, once bound, to the listener given to setClick.
     */
    protected final void reportClicks() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == STATE_BOUND && listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    protected final void setClick(int position, SimpleItemClickListener listener) {
        this.position = position;
        this.listener = listener;
    }

    /**
     * Sets the title (empty when null) and the details (hidden when null or empty), shows the row
     * and marks it bound.
     */
    protected final void showRow(String title, String details) {
        titleView.setText(title != null ? title : "");
        if (details != null && details.length() > 0) {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setText(details);
        } else {
            detailsView.setVisibility(View.GONE);
        }
        rootView.setVisibility(View.VISIBLE);
        currentState = STATE_BOUND;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    @Override
    public void bindInvalidDataSet() {
        rootView.setVisibility(View.GONE);
    }
}
