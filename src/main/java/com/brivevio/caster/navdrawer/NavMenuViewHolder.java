/*
 * Shows one drawer menu row, an icon and a title, and highlights it when its type matches the
 * adapter's selected type. NavMenuAdapter calls bind for each position; bind stores the item and
 * listener. The single click listener created with the holder reads them at click time, so a
 * recycled holder reports the type of the item it was last bound to.
 */
package com.brivevio.caster.navdrawer;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/*
---------------
Navigation Drawer Menu View Holder

Used with the primary adapter, NavMenuAdapter.

Shows a primary menu item
---------------
*/

class NavMenuViewHolder extends BaseViewHolder {

    private final View itemView;
    private final IconView icon;
    private final TextView title;

    private NavDrawerHelper.MenuItem menuItem;
    private NavMenuAdapter.ItemSelectListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if ((listener != null) && (menuItem != null)) {
                listener.onItemSelected(menuItem.type);
            }

        }

    };

    NavMenuViewHolder(final View view) {
        super(view);

        itemView = view;
        icon = (IconView) itemView.findViewById(R.id.nav_menu_item_icon);
        title = (TextView) itemView.findViewById(R.id.nav_menu_item_text);
    }

    /*
    Attaches the click listener and binds the view holder to a primary menu item.
     */
    public void bind(final NavDrawerHelper.MenuItem menuItem,
                     final boolean isSelected,
                     final NavMenuAdapter.ItemSelectListener listener) {
        // A null item leaves the previous binding, styling and listener in place.
        if (menuItem != null) {
            this.menuItem = menuItem;
            this.listener = listener;

            // Selected rows get a light grey background and full opacity; other rows get a
            // transparent background and 70% opacity.
            itemView.setBackgroundColor(isSelected ? 0xffeeeeee : 0x00000000);
            icon.setAlpha(isSelected ? 1.0f : 0.7f);
            icon.setVectorIcon(menuItem.iconRes, 0xff000000);
            title.setText(menuItem.title);
            title.setAlpha(isSelected ? 1.0f : 0.7f);
            itemView.setOnClickListener(clickListener);
            currentState = 1;
        }

    } // end method bind()

    @Override
    public void destroy() {
        // not required
    }

    @Override
    public void bindInvalidDataSet() {
        // not required
    }

    @Override
    protected boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(final int displayType) {
        // not required
    }

}
