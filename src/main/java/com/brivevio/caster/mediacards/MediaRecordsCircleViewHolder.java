package com.brivevio.caster.mediacards;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.mediatypes.MediaTypes.ItemIcon;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;

/**
 * circle thumbnail media record view holder
 */
public class MediaRecordsCircleViewHolder extends MediaRecordsViewHolder
{

    /* ui references */
    private final CardView card4;
    private final CircleImageView firstThumb;
    private final CircleImageView secondThumb;
    private final CircleImageView thirdThumb;
    private final TextView firstTitle;
    private final TextView secondTitle;
    private final TextView thirdTitle;
    private final TextView firstSecondary;
    private final TextView secondSecondary;
    private final TextView thirdSecondary;

    /**
     * base constructor.  receives a view and finds ui elements.
     *
     * @param v view to find ui elements from.
     */
    public MediaRecordsCircleViewHolder(View v)
    {
        super(v);
        // the same root view as the base card. the base field is private.
        this.card4 = (CardView)v;
        this.firstThumb = (CircleImageView)v.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (CircleImageView)v.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (CircleImageView)v.findViewById(R.id.media_records_third_item_thumb);

        this.firstTitle = (TextView)v.findViewById(R.id.media_records_first_item_title);
        this.secondTitle = (TextView)v.findViewById(R.id.media_records_second_item_title);
        this.thirdTitle = (TextView)v.findViewById(R.id.media_records_third_item_title);
        this.firstSecondary = (TextView)v.findViewById(R.id.media_records_first_item_secondary);
        this.secondSecondary = (TextView)v.findViewById(R.id.media_records_second_item_secondary);
        this.thirdSecondary = (TextView)v.findViewById(R.id.media_records_third_item_secondary);
    }

    /**
     * binds the ui with the input data.
     *
     * @param con            application context used to resolve the icon from an icon resource.
     * @param loader         image loader component used for loading thumbnails.
     * @param res            application resource reference.
     * @param group          data to extract and display in the ui.
     * @param pos            position within the data set.
     * @param listener       selection listener that receives the events.
     * @param showMoreAction if true the more button is only shown for groups with more than three entries.
     */
    public void bind(Context con, final ImageLoader loader, Resources res, MediaGroup group, final int pos,
                     FavouritesFragment.GroupListener listener, boolean showMoreAction)
    {
        // horzPad is false, so the base sets the containers' bottom padding.
        super.bind(res, group, pos, listener, showMoreAction, false);
        // the loader is required because thumbnails may be loaded from text.
        if (this.card4 != null && group != null && group.entries != null && group.entries.length > 0 && res != null &&
                loader != null)
        {
            int count = group.entries.length;

            // configure card
            ViewUtils.styleCard(this.card4, ScreenUtils.dpToPx(res, 2), ViewUtils.resolveColor(res, R.color
                    .full_white), 4f);

            // bind first item
            this.bindItem(con, loader, group.entries[0], this.firstThumb, this.firstTitle, this.firstSecondary);

            // bind second if needed
            if (count > 1)
            {
                // entries are not null-checked here, unlike the image holder.
                this.bindItem(con, loader, group.entries[1], this.secondThumb, this.secondTitle, this.secondSecondary);

                // bind third if needed
                if (count > 2)
                {
                    this.bindItem(con, loader, group.entries[2], this.thirdThumb, this.thirdTitle, this.thirdSecondary);
                }
            }
        }
    }

    /**
     * binds the ui components associated to the represented media item.
     *
     * @param con    application context used to resolve the icon from an icon resource.
     * @param loader image loader component used for loading thumbnails.
     * @param item   media item representing this row.
     * @param thumb  icon view used to load or display an icon.
     * @param main   text view used to display the primary value.
     * @param sub    text view used to display the secondary value.
     */
    private void bindItem(Context con, final ImageLoader loader, MediaItem item, CircleImageView thumb, TextView main,
                          TextView sub)
    {
        // icon
        ItemIcon itemIcon = MediaTypes.getItemIcon(con, item);
        // unlike the image holder, this tests the drawable, not the color. a drawable, or no text,
        // means a resource icon. text with no drawable means a loaded image.
        if (itemIcon.drawable != 0 || itemIcon.text == null)
        {
            int iconPad = ScreenUtils.dpToPx(con, 8);
            // 8dp insets the icon inside the circle. with no drawable and no text, only the
            // padding changes and the earlier image stays.
            thumb.setPadding(iconPad, iconPad, iconPad, iconPad);

            if (itemIcon.drawable != 0)
            {
                thumb.setImageResource(itemIcon.drawable);
            }
        }
        else
        {
            // padding is removed so the loaded image fills the circle.
            thumb.setPadding(0, 0, 0, 0);
            loader.loadAnimated(itemIcon.text, thumb, false);
        }

        // main and sub values
        if (item.displayName != null && item.displayName.length() > 0)
        {
            main.setVisibility(View.VISIBLE);
            main.setText(item.displayName);
        }
        else
        {
            main.setVisibility(View.GONE);
        }
        if (item.secondary != null && item.secondary.length() > 0)
        {
            sub.setVisibility(View.VISIBLE);
            sub.setText(item.secondary);
        }
        else
        {
            sub.setVisibility(View.GONE);
        }
    }

    /**
     * declared override.  discards ripple functionality, we don't want it as it conflicts with the nested group ripples.
     *
     * @return false, always
     */
    @Override
    public boolean useRipple()
    {
        // the nested containers have their own ripples, so the card ripple is disabled.
        return false;
    }

}
