package com.brivevio.caster.mediacards;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;

/**
 * framed and icon based media record view holder
 */
public class MediaRecordsIconViewHolder extends MediaRecordsViewHolder
{

    /* ui references */
    private final CardView card3;
    private final FloatingActionButton firstThumb;
    private final FloatingActionButton secondThumb;
    private final FloatingActionButton thirdThumb;
    private final TextView firstThumbText;
    private final TextView secondThumbText;
    private final TextView thirdThumbText;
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
    public MediaRecordsIconViewHolder(View v)
    {
        super(v);
        // the same root view as the base card, kept here because the base field is private.
        this.card3 = (CardView)v;
        this.firstThumb = (FloatingActionButton)v.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (FloatingActionButton)v.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (FloatingActionButton)v.findViewById(R.id.media_records_third_item_thumb);

        this.firstThumbText = (TextView)v.findViewById(R.id.home_favourites_first_item_thumb_text);
        this.secondThumbText = (TextView)v.findViewById(R.id.home_favourites_second_item_thumb_text);
        this.thirdThumbText = (TextView)v.findViewById(R.id.home_favourites_third_item_thumb_text);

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
     * @param res            application resource reference.
     * @param group          data to extract and display in the ui.
     * @param pos            position within the data set.
     * @param listener       selection listener that receives the events.
     * @param showMoreAction if true the more button is only shown for groups with more than three entries.
     */
    public void bind(Resources res, MediaGroup group, final int pos,
                     FavouritesFragment.GroupListener listener, boolean showMoreAction)
    {
        // horzPad is true, so the base leaves the containers' bottom padding alone.
        super.bind(res, group, pos, listener, showMoreAction, true);
        // no loader is needed, because thumbnails are letters on colored fabs. the card is styled
        // again here after the base, this time with 4f.
        if (this.card3 != null && group != null && group.entries != null && group.entries.length > 0 && res != null)
        {
            // configure card
            ViewUtils.styleCard(this.card3, ScreenUtils.dpToPx(res, 2), ViewUtils.resolveColor(res, R.color.full_white),
                    4f);

            int count = group.entries.length;

            // bind first item
            this.bindItem(res, group.entries[0], this.firstThumb, this.firstThumbText, this.firstTitle, this
                    .firstSecondary);

            // bind second if needed
            if (count > 1)
            {
                // entries are not null-checked here. bindItem reads fields of the item it is
                // given.
                this.bindItem(res, group.entries[1], this.secondThumb, this.secondThumbText, this.secondTitle, this
                        .secondSecondary);

                // bind third if needed
                if (count > 2)
                {
                    this.bindItem(res, group.entries[2], this.thirdThumb, this.thirdThumbText, this.thirdTitle, this
                            .thirdSecondary);
                }
            }
        }
    }

    /**
     * binds the ui components associated to the represented media item.
     *
     * @param res   application resource reference.
     * @param item  media item representing this row.
     * @param thumb icon view used to display the colored icon.
     * @param text  text view used to display the first letter of the name.
     * @param main  text view used to display the primary value.
     * @param sub   text view used to display the secondary value.
     */
    private void bindItem(Resources res, MediaItem item, FloatingActionButton thumb, TextView text, TextView main,
                          TextView sub)
    {
        // "?" ensures substring(0, 1) always has a character to show.
        String name = "?";
        if (item.displayName != null && item.displayName.length() > 0)
        {
            name = item.displayName;
        }

        // icon
        if (thumb != null && text != null)
        {
            // set background color
            ThumbnailHelper.ColorScheme colorScheme = ThumbnailHelper.loadColorScheme(res, ThumbnailHelper
                    .letterToGroup(item.displayName));
            // the color group comes from the raw displayName, not from the "?" fallback. the same
            // primary color fills all three array slots.
            ViewUtils.styleFab(thumb, new int[]{colorScheme.primaryColor, colorScheme.primaryColor, colorScheme
                    .primaryColor}, null, null);
            // e.g. "song" shows "S". a missing or empty name shows "?".
            text.setText(name.substring(0, 1).toUpperCase());
        }

        // main and sub values
        if (item.displayName != null && item.displayName.length() > 0)
        {
            // with no name the title is hidden, even though the thumb still shows "?".
            main.setVisibility(View.VISIBLE);
            main.setText(name);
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
