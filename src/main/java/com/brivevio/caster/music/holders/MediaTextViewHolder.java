/*
 * Holds a text-only row. bindItem shows the title, and the subtitle only when it is non-empty,
 * then marks the holder valid; a null item collapses the whole row.
 */
package com.brivevio.caster.music.holders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class MediaTextViewHolder extends BaseViewHolder {

    private final View view;
    private final TextView title;
    private final TextView secondary;

    public MediaTextViewHolder(View view) {
        super(view);
        this.view = view;

        // assign references to views
        this.title = (TextView) this.view.findViewById(R.id.media_audio_title);
        this.secondary = (TextView) this.view.findViewById(R.id.media_audio_secondary);
    }

    @Override
    public void setInitialDisplay(int visibility) {
        // The visibility argument is ignored and only the state is reset.
        currentState = 0;
    }

    public void bindItem(MediaQueries.MediaItem item) {
        if (item != null) {
            title.setText(item.title != null ? item.title : "");
            // A null or empty subtitle is removed with GONE; a present one is made VISIBLE again,
            // since a reused holder may have hidden it.
            if (item.subtitle != null && item.subtitle.length() > 0) {
                secondary.setText(item.subtitle);
                secondary.setVisibility(View.VISIBLE);
            } else {
                secondary.setVisibility(View.GONE);
            }

            view.setVisibility(View.VISIBLE);
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if (view != null) {
            // GONE removes the row from the layout entirely, unlike the album card's INVISIBLE.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void destroy() {

    }
}
