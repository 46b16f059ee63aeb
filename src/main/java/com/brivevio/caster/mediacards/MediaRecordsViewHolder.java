package com.brivevio.caster.mediacards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.MediaTypes;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * view holder type used for displaying records grouped by the media type.
 */
abstract class MediaRecordsViewHolder extends BaseViewHolder
{

    /* ui references */
    private final RelativeLayout headerContainer;
    private final IconView headerIcon;
    private final TextView moreButton;
    private final TextView headerTitle;
    private final TextView headerSecondary;
    private final RelativeLayout firstItemContainer;
    private final RelativeLayout secondItemContainer;
    private final RelativeLayout thirdItemContainer;
    private final CardView card;

    /* current media group and listener */
    private MediaGroup item;
    /**
     * only ever set by bind and cleared by destroy. both click listeners check it for null, so
     * clicks after destroy are ignored.
     */
    private FavouritesFragment.GroupListener listener;

    /**
     * click listener for the header of this view that invokes a group selection.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                // only views tagged by bind carry a RefTag. a click on a view with any other tag,
                // or none, does nothing.
                Object refObject = v.getTag();
                if (refObject instanceof RefTag)
                {
                    RefTag ref = (RefTag)refObject;
                    // only the group position is reported. the header tag's sub position is not
                    // read here.
                    listener.onGroupSelected(ref.pos);
                }
            }
        }

    };

    /**
     * click listener used for an entry of the media group when clicked.
     */
    private final View.OnClickListener subItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // item is null until the first bind that passes the guard, so clicks before that are
            // ignored.
            if (listener != null && item != null && item.entries != null)
            {
                Object refObject = v.getTag();
                if (refObject instanceof RefTag)
                {
                    RefTag ref = (RefTag)refObject;
                    // the index comes from the view tag, so it is checked against the group bound
                    // now rather than trusted.
                    if (ref.subPos >= 0 && ref.subPos < item.entries.length)
                    {
                        listener.onItemSelected(ref.pos, item.entries[ref.subPos]);
                    }
                }
            }
        }

    };

    /**
     * base constructor.  receives a view and finds ui elements.
     *
     * @param v view to find ui elements from.
     */
    MediaRecordsViewHolder(View v)
    {
        super(v);
        // the root view passed in must be a CardView, or construction throws ClassCastException.
        card = (CardView)v;

        this.headerContainer = (RelativeLayout)v.findViewById(R.id.media_records_header_container);
        this.headerIcon = (IconView)v.findViewById(R.id.media_records_header_icon);
        this.moreButton = (TextView)v.findViewById(R.id.media_records_header_more_button);
        this.headerTitle = (TextView)v.findViewById(R.id.media_records_header_title);
        this.headerSecondary = (TextView)v.findViewById(R.id.media_records_header_secondary);
        this.firstItemContainer = (RelativeLayout)v.findViewById(R.id.media_records_first_item_container);
        this.secondItemContainer = (RelativeLayout)v.findViewById(R.id.media_records_second_item_container);
        this.thirdItemContainer = (RelativeLayout)v.findViewById(R.id.media_records_third_item_container);
    }

    /**
     * declared override.  releases the selection listener.
     */
    @Override
    public void destroy()
    {
        this.listener = null;
    }

    /**
     * binds the view specific ui elements with the input data.
     *
     * @param res               application resource reference.
     * @param group             media group to construct.
     * @param pos               position of the group in the data set.
     * @param select            selection listener that receives the events.
     * @param showEntriesButton if true the more button is only shown for groups with more than three entries,
     *                          otherwise a more or edit button is always shown.
     * @param horzPad           if false the bottom padding of the item containers is adjusted.
     */
    void bind(Resources res, MediaGroup group, int pos, FavouritesFragment.GroupListener select,
              boolean showEntriesButton, boolean horzPad)
    {
        // a null or empty group, or null resources, returns without touching any view. the holder
        // keeps item, listener and ui from its previous bind.
        if (this.card != null && group != null && group.entries != null && group.entries.length > 0 && res != null)
        {
            this.item = group;
            this.listener = select;

            String header = MediaTypes.getTitle(res, group.kind);
            int icon = MediaTypes.getIconRes(group.kind);
            // if the kind has no title or icon, item and listener are still replaced but no view
            // is updated.
            if (header != null && icon != 0)
            {
                // set the icon
                if (this.headerIcon != null)
                {
                    this.headerIcon.setBlackOrWhiteVectorIcon(icon, false);
                }

                // display more button
                if (showEntriesButton)
                {
                    // the card shows at most three entries, so the more button only appears when
                    // some entries are hidden.
                    if (group.entries.length > 3)
                    {
                        this.moreButton.setVisibility(View.VISIBLE);
                        this.moreButton.setText(res.getString(R.string.more));
                        this.headerContainer.setOnClickListener(this.itemClickListener);
                    }
                    else
                    {
                        this.moreButton.setVisibility(View.GONE);
                        // the click is cleared explicitly because a recycled holder may still
                        // carry the header click from an earlier bind.
                        this.headerContainer.setOnClickListener(null);
                    }
                }
                else
                {
                    // here the header is always clickable. it reads "more" above three entries and
                    // "edit" otherwise.
                    if (group.entries.length > 3)
                    {
                        this.moreButton.setText(res.getString(R.string.more));
                    }
                    else
                    {
                        this.moreButton.setText(res.getString(R.string.edit));
                    }

                    this.moreButton.setVisibility(View.VISIBLE);
                    this.headerContainer.setOnClickListener(this.itemClickListener);
                }

                // set card style and count entries
                ViewUtils.styleCard(this.card, ScreenUtils.dpToPx(res, 2), ViewUtils.resolveColor(res, R.color
                        .full_white), 2f);
                // always at least 1 here, because of the guard above.
                int count = group.entries.length;

                // configure the media group header
                this.headerContainer.setTag(new RefTag(pos, 0));
                ViewUtils.addRippleForeground(this.headerContainer);
                this.headerTitle.setText(header);
                // count is formatted as text, so a group of 5 entries passes "5" into count_items.
                this.headerSecondary.setText(res.getString(R.string.count_items, Integer.toString(count)));

                // configure the first container and its click.
                this.firstItemContainer.setTag(new RefTag(pos, 0));
                this.firstItemContainer.setOnClickListener(this.subItemClickListener);

                // set the status of the second and third item holder, depending on whether
                // or not the group has 2 or 3 items
                this.secondItemContainer.setVisibility((count > 1) ? View.VISIBLE : View.GONE);
                this.thirdItemContainer.setVisibility((count > 2) ? View.VISIBLE : View.GONE);

                // if the group has a second entry, we will set its tag and the click listener.
                if (count > 1)
                {
                    secondItemContainer.setTag(new RefTag(pos, 1));
                    secondItemContainer.setOnClickListener(this.subItemClickListener);

                    // handle the third item holder in a similar fashion
                    if (count > 2)
                    {
                        this.thirdItemContainer.setTag(new RefTag(pos, 2));
                        this.thirdItemContainer.setOnClickListener(this.subItemClickListener);
                    }
                }

                // adjust bottom padding
                if (!horzPad)
                {
                    // 16dp in pixels. at a density of 2 this is 32px.
                    int bottomPad = ScreenUtils.dpToPx(res, 16);
                    // count is at least 1 here, so count > 0 always holds. 1 pads the first
                    // container, 2 the second, 3 or more the third. the others are reset to 0
                    // because a recycled holder may keep padding from a previous bind.
                    if (count < 3 && count > 0)
                    {
                        if (count == 1)
                        {
                            setBottomPadding(this.firstItemContainer, bottomPad);
                        }
                        else
                        {
                            setBottomPadding(this.firstItemContainer, 0);
                            setBottomPadding(this.secondItemContainer, bottomPad);
                        }
                    }
                    else
                    {
                        setBottomPadding(this.firstItemContainer, 0);
                        setBottomPadding(this.secondItemContainer, 0);
                        setBottomPadding(this.thirdItemContainer, bottomPad);
                    }
                }
            }
        }
    }

    private static void setBottomPadding(RelativeLayout layout, int pad)
    {
        if (layout != null)
        {
            // only the bottom padding changes. left, top and right are kept.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), pad);
        }
    }

}
