package com.brivevio.caster.queue.holders;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.queue.adapters.AddToPlaylistAdapter.AddToPlaylistListener;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for the row that offers to create a new playlist
 */

public class CreateNewViewHolder extends BaseViewHolder {

    private final View itemView;
    private final TextView label;
    private AddToPlaylistListener listener;

    /**
     * notifies the listener that a new playlist should be created
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is only set by bind, so clicks on an unbound row do nothing.
            if (listener != null) {
                listener.onNewPlaylistClick();
            }
        }
    };

    /**
     * Constructor allowing a reference to the bound object
     * @param itemView View - the root view of this row
     */
    public CreateNewViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.label = (TextView) itemView.findViewById(R.id.add_to_local_playlist_create_new_text);
    }

    public void bind(@NonNull Resources resources,
                     @NonNull AddToPlaylistListener listener) {
        // If any argument is null, the row is left without a click handler or label.
        if ((listener != null) && (itemView != null) && (resources != null)) {
            this.listener = listener;
            itemView.setOnClickListener(clickListener);
            if (label != null) {
                // The label is the add_to_name format filled with the new-playlist name.
                label.setText(resources.getString(R.string.add_to_name, resources.getString(R.string.new_playlist)));
            }
        }
    }

    @Override
    public void setInitialDisplay(int offset) {
        // override to do nothing here
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void bindInvalidDataSet() {
        // override to do nothing here
    }

    /**
     * The listener is kept through recycling. The next bind replaces it.
     */
    @Override
    public void destroy() {
        // override to do nothing here
    }
}
