/*
 * Fills a group header row in the favourites list with the group kind's icon, its title and an
 * item count, and shows a delete button whose tap is forwarded to a GroupListener as
 * onPanelOpened. bind stores the listener in a field that the shared click listener reads at tap
 * time. destroy clears that field, so later taps do nothing.
 */
package com.brivevio.caster.home.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment.GroupListener;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.MediaTypes;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class FavouritesHeaderViewHolder extends BaseViewHolder {

    private final IconView icon;
    private final TextView name;
    private final TextView secondary;
    private final IconView deleteButton;
    private GroupListener listener;

    public FavouritesHeaderViewHolder(View view) {
        super(view);

        icon = (IconView) view.findViewById(R.id.home_favourites_group_header_icon);
        name = (TextView) view.findViewById(R.id.home_favourites_group_header_name);
        secondary = (TextView) view.findViewById(R.id.home_favourites_group_header_secondary);
        deleteButton = (IconView) view.findViewById(R.id.single_playlist_management_action_delete);
    }

    public void bind(Resources resources, MediaGroup group, GroupListener listener, boolean isMultiSelectMode) {
        // A null group or a null entries array leaves every view, and the stored listener, as the
        // previous binding left them.
        if (group == null || group.entries == null) {
            return;
        }

        this.listener = listener;

        int iconRes = MediaTypes.getIconRes(group.kind);

        // A zero resource means this kind has no icon, and the icon view keeps whatever it showed
        // before.
        if (iconRes != 0) {
            icon.setBlackOrWhiteVectorIcon(iconRes, false);
        }

        String kindName = MediaTypes.getTitle(resources, group.kind);

        name.setText(kindName == null ? "" : kindName);
        // The count is the length of the entries array; for example, 3 entries fill the
        // count_items string with "3".
        secondary.setText(resources.getString(R.string.count_items, Integer.toString(group.entries.length)));

        // In multi-select mode the button is only hidden, and a click listener attached by an
        // earlier bind stays in place.
        if (isMultiSelectMode) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(clickListener);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPanelOpened();
            }
        }
    };

    @Override
    public void destroy() {
        listener = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

}
