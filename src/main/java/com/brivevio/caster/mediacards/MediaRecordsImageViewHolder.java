package com.brivevio.caster.mediacards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.mediatypes.MediaTypes.ItemIcon;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

/**
 * view holder class that groups media items together based on their kind.
 */
public class MediaRecordsImageViewHolder extends MediaRecordsViewHolder
{

    /* ui references */
    private final CardView card2;
    private final ImageView firstThumb;
    private final ImageView secondThumb;
    private final ImageView thirdThumb;
    private final TextView firstLength;
    private final TextView secondLength;
    private final TextView thirdLength;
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
    public MediaRecordsImageViewHolder(View v)
    {
        super(v);
        // the same root view as the base card. this holder keeps its own reference because the
        // base field is private.
        this.card2 = (CardView)v;
        this.firstThumb = (ImageView)v.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (ImageView)v.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (ImageView)v.findViewById(R.id.media_records_third_item_thumb);

        this.firstLength = (TextView)v.findViewById(R.id.media_records_first_item_length);
        this.secondLength = (TextView)v.findViewById(R.id.media_records_second_item_length);
        this.thirdLength = (TextView)v.findViewById(R.id.media_records_third_item_length);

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
     * @param con           application context used to resolve the icon from an icon resource.
     * @param loader        image loading component.
     * @param res           application resource reference.
     * @param group         data to extract and display in the ui.
     * @param pos           position within the data set.
     * @param listener      selection listener that receives the events.
     * @param isMoreVisible if true the more button is only shown for groups with more than three entries.
     */
    public void bind(final Context con, final ImageLoader loader, final Resources res, MediaGroup group, final int pos,
                     FavouritesFragment.GroupListener listener, boolean isMoreVisible)
    {
        // horzPad is false, so the base sets the bottom padding of the item containers.
        super.bind(res, group, pos, listener, isMoreVisible, false);
        // this repeats the base guard and also needs a loader. without one, only the header and
        // containers are bound.
        if (this.card2 != null && group != null && group.entries != null && group.entries.length > 0 && res != null &&
                loader != null)
        {
            int count = group.entries.length;

            // configure first item
            this.bindItem(con, res, loader, group.entries[0], this.firstThumb, this.firstLength, this.firstTitle,
                    this.firstSecondary);

            // configure second item if needed
            if (count > 1 && group.entries[1] != null)
            {
                // the third entry is only bound inside this block, so a null second entry also
                // skips the third.
                this.bindItem(con, res, loader, group.entries[1], this.secondThumb, this.secondLength, this
                        .secondTitle, this.secondSecondary);

                // configure third item if needed
                if (count > 2 && group.entries[2] != null)
                {
                    this.bindItem(con, res, loader, group.entries[2], this.thirdThumb, this.thirdLength, this
                            .thirdTitle, this.thirdSecondary);
                }
            }
        }
    }

    /**
     * binds the ui components associated to the represented media item.
     *
     * @param con     application context used to resolve the icon from an icon resource.
     * @param res     application resource reference.
     * @param loader  image loading component.
     * @param item    media item representing this row.
     * @param thumb   icon view used to load or display an icon.
     * @param length  text view used to display the length of the media item.
     * @param primary text view used to display the primary value.
     * @param sub     text view used to display the sub value.
     */
    private void bindItem(Context con, final Resources res, final ImageLoader loader, MediaItem item,
                          final ImageView thumb,
                          TextView length, TextView primary, TextView sub)
    {
        // a null item leaves this row's views as they were.
        if (item == null)
        {
            return;
        }

        ItemIcon itemIcon = MediaTypes.getItemIcon(con, item);

        // a color, or no text, means a resource icon on a colored background. otherwise text is
        // the image source loaded by the loader.
        if (itemIcon.color != 0 || itemIcon.text == null)
        {
            // apply the icon padding and assign the icon color
            int iconPad = ScreenUtils.dpToPx(con, 12);
            // 12dp on every side insets the resource icon within its colored background.
            thumb.setPadding(iconPad, iconPad, iconPad, iconPad);
            thumb.setBackgroundColor(ViewUtils.resolveColor(res, itemIcon.color));

            // if the drawable is valid, apply it
            if (itemIcon.drawable != 0)
            {
                thumb.setImageResource(itemIcon.drawable);
                // the icon's layout value is used as the size code for setThumbSize.
                setThumbSize(res, thumb, itemIcon.layout);
            }
        }
        else
        {
            // remove all padding.
            thumb.setPadding(0, 0, 0, 0);

            // load the thumbnail and size the view to the loaded image.
            loader.loadWithCallback(itemIcon.text, thumb, new ImageLoader.LoadListener()
            {
                // the size is set only once the image has loaded. a null bitmap leaves the
                // previous size in place.
                @Override
                public void onImageLoaded(ImageView imageView, Bitmap data)
                {
                    if (data != null)
                    {
                        // the size code comes from the bitmap's width and height. setThumbSize
                        // handles codes 0, 1 and 2.
                        byte layout = BaseViewHolder.imageLayoutType(data.getWidth(), data.getHeight());
                        setThumbSize(res, thumb, layout);
                    }
                }

            });
        }

        // hide the length when it is empty or zero
        if (item.duration != null && item.duration.length() > 0 && !item.duration.equals("00:00"))
        {
            // "00:00" is treated like an empty duration and hides the label. every branch sets
            // visibility because recycled views keep their last state.
            length.setVisibility(View.VISIBLE);
            length.setText(item.duration);
        }
        else
        {
            length.setVisibility(View.GONE);
        }
        if (item.displayName != null && item.displayName.length() > 0)
        {
            primary.setVisibility(View.VISIBLE);
            primary.setText(item.displayName);
        }
        else
        {
            primary.setVisibility(View.GONE);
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
     * width is always 0.7 × wide_width. height is wide_height for code 1, wide_width for code 2
     * (square), and wide_width + 32dp for code 0. any other code gives height 0. e.g. wide_width
     * 100px at density 2 with code 0: round((100 + 64) × 0.7) = 115.
     */
    private static void setThumbSize(Resources res, ImageView thumb, byte sizeCode)
    {
        if (thumb != null && res != null)
        {
            // attempt to apply a aspect ratio that fits the content and does not distort the image
            float height = 0f;
            switch (sizeCode)
            {
                case 1:
                    height = res.getDimension(R.dimen.material_image_wide_height_grouped);
                    break;
                case 2:
                    height = res.getDimension(R.dimen.material_image_wide_width_grouped);
                    break;
                case 0:
                    height = res.getDimension(R.dimen.material_image_wide_width_grouped);
                    height = height + ScreenUtils.dpToPx(res, 32);
                    break;
            }

            ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
            // scaled by 0.7 so all three codes keep their ratio at a smaller size.
            layoutParams.width = Math.round(res.getDimension(R.dimen.material_image_wide_width_grouped) * 0.7f);
            layoutParams.height = Math.round(height * 0.7f);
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
        // the header and item containers carry their own ripples, so the card-level ripple is
        // turned off.
        return false;
    }

}
