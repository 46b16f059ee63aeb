package com.brivevio.caster.navdrawer;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;

/*
---------------
Navigation Drawer Menu Adapter

Primary adapter used within the navigation drawer.
---------------
*/

public class NavMenuAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final NavMenuAdapter.ItemSelectListener listener;
    private final byte selectedType;
    private NavDrawerHelper.MenuItem[] items;

    /**
     * Builds the item list once, here. populateItems is private and called only from this
     * constructor, so a license change shows only in a new adapter. itemSelectedType is the type
     * whose row is highlighted.
     */
    NavMenuAdapter(final Context context, final NavMenuAdapter.ItemSelectListener itemSelectListener, final byte itemSelectedType) {
        super();

        this.context = context;
        listener = itemSelectListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedType = itemSelectedType;
        populateItems();
    }

    /*
    Adds menu items to the backing array that is used during onBindViewHolder to determine the content
    that will be shown within each item row.
     */
    private void populateItems() {
        final Resources resources = context.getResources();
        // The application context must be an ExtendedApp, or this cast throws ClassCastException.
        final ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
        final ArrayList<NavDrawerHelper.MenuItem> tempList = new ArrayList<>();
        final int count;
        int x = 0;

        // always show
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 0));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 1));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 2));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 3));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 4));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 5));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 6));
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 7));
        // Type 11 sits at position 8, so a row's position is not its type. Selection and clicks
        // use the stored type, never the index.
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 11));

        // show the purchase item only if unlicensed
        if (!extendedApp.isLicensed()) {
            // A licensed app gets 10 rows and an unlicensed one gets 11. The purchase row sits
            // just before settings.
            tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 8));
        }

        // show last
        tempList.add(NavDrawerHelper.createMenuItem(resources, (byte) 9));

        // create our backing array and populate it
        count = tempList.size();
        items = new NavDrawerHelper.MenuItem[count];

        for (; x < count; x++) {
            items[x] = tempList.get(x);
        }
    }

    @NonNull
    public BaseViewHolder createMenuViewHolder(@NonNull final ViewGroup parent,
                                               final int type) {
        // inflate the menu item layout without attaching it to the parent
        final View itemView = inflater.inflate(R.layout.nav_menu_item, parent, false);

        return new NavMenuViewHolder(itemView);
    }

    public void bindMenuViewHolder(@NonNull final BaseViewHolder viewHolder,
                                   final int position) {
        // A null array, an out-of-range position or a holder of another class leaves the row
        // unbound instead of throwing.
        if ((items != null) && (position >= 0) && (position < items.length) && viewHolder instanceof NavMenuViewHolder) {
            // A null entry is never treated as selected, and bind ignores it anyway.
            final boolean selected = (items[position] != null) && (items[position].type == selectedType);

            // our interface requires a instance of our view holder, and not the default, so we have to check type first
            ((NavMenuViewHolder) viewHolder).bind(items[position], selected, listener);

        }

    }

    @Override
    public int getItemCount() {
        return items != null ? items.length : 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int type) {
        return createMenuViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        // Every holder comes from createMenuViewHolder, so this cast always holds here.
        bindMenuViewHolder((BaseViewHolder) viewHolder, position);
    }

    public interface ItemSelectListener {

        void onItemSelected(final byte navigationType);

    }

}
