/*
 * Binds a list row that offers to create a new playlist. bindCreateNew stores the listener, builds
 * the row label from two string resources and attaches one shared click handler to both the row
 * and its icon. That handler calls onCreateNewPlaylist on the stored listener. Until bindCreateNew
 * succeeds, no click handler is attached, so taps do nothing.
 */
package com.brivevio.caster.hqcp.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for create new playlist view
 */

public class CreatePlaylistViewHolder extends BaseViewHolder {

    private final View rootView;
    private final IconView createIcon;
    private final TextView createText;

    /**
     * Set only by bindCreateNew and read by clickListener when a click happens, so rebinding with
     * another listener redirects later clicks.
     */
    private AddToRemotePlaylistFragment.RemotePlaylistListener listener;

    public CreatePlaylistViewHolder(View root) {
        super(root);
        this.rootView = root;
        this.createIcon = (IconView) this.rootView.findViewById(R.id.add_to_local_playlist_create_new_icon);
        this.createText = (TextView) this.rootView.findViewById(R.id.add_to_local_playlist_create_new_text);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setInitialDisplay(int layoutType) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple() { return true; }

    public void bindCreateNew(Context context,
                            AddToRemotePlaylistFragment.RemotePlaylistListener listener) {
        // A null listener, root view or context makes the call a no-op, which leaves any earlier
        // binding and click handler in place.
        if (listener != null && this.rootView != null && context != null) {
            this.listener = listener;
            this.rootView.setOnClickListener(this.clickListener);
            if (this.createIcon != null && this.createText != null) {
                Resources res = context.getResources();
                // The label is the add_to_name string formatted with the new_playlist string as
                // its argument.
                this.createText.setText(res.getString(R.string.add_to_name,
                        res.getString(R.string.new_playlist)));
                this.createIcon.setOnClickListener(this.clickListener);

            }
        }
    }

    /**
     * Shared by the row and the icon, and it checks the listener again at click time.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCreateNewPlaylist();
            }
        }
    };
}
