/*
 * Shows a header and up to three playlists in one row, with a container, thumbnail, title and
 * video count for each slot. The constructor finds the views and attaches the click handlers once.
 * A header tap reports the adapter position through onHeadClick. A slot tap reports the position,
 * the slot index (subPos) and the bounds of that slot's thumbnail. bindData fills the slots in
 * array order, sets unused slots to GONE, and gathers the thumbnails into one loadBatch call. It
 * then sets currentState to 1 and tags the header and the slots through clickAssignments. Every
 * click is ignored unless currentState is 1 and a listener is held.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
*   ViewHolder for resolving and displaying up to three playlist items
*/
public class HQCPPlaylistsViewHolder extends HQCPActionViewHolder
{
    @Override
    public void destroy()
    {
        // The parent's teardown runs before the listener is dropped. With a null listener, both
        // the header and slot handlers do nothing.
        super.destroy();

        eventListener=null;
    }

    /**
     * Replaced on each valid bindData and read by both the header handler and the shared slot
     * handler.
     */
    private MultiViewHolderEventListener eventListener;
    private final View rootView;
    private final RelativeLayout headContainer, itemContainer1, itemContainer2, itemContainer3;
    private final TextView headText, title1, details1, title2, details2, title3, details3;
    private final ImageView thumb1, thumb2, thumb3;
    /**
     * Passed as the size argument to pickThumbnail for every slot, so all three thumbnails are
     * chosen for the same density.
     */
    private final int SCREEN_DENSITY;

    public HQCPPlaylistsViewHolder(View rootView, int screenDensity)
    {
        super(rootView, 3, false);

        //set root container and screen resolution/density
        this.rootView=rootView;
        SCREEN_DENSITY=screenDensity;

        //find views
        headContainer=(RelativeLayout) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_header_container);
        headText=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_header_title);
        itemContainer1=(RelativeLayout) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_container);
        thumb1=(ImageView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_thumb);
        title1=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_title);
        details1=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_details);
        itemContainer2=(RelativeLayout) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_container);
        thumb2=(ImageView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_thumb);
        title2=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_title);
        details2=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_details);
        itemContainer3=(RelativeLayout) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_container);
        thumb3=(ImageView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_thumb);
        title3=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_title);
        details3=(TextView) this.rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_details);

        //assign header click listener
        headContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(currentState == 1 && eventListener != null && view != null)
                {
                    final Object tag=view.getTag();

                    if(tag instanceof BaseViewHolder.RefTag)
                    {
                        final BaseViewHolder.RefTag data=(BaseViewHolder.RefTag) tag;

                        eventListener.onHeadClick(data.pos);
                    }
                }
            }
        });

        //assign item click listeners
        final View.OnClickListener itemClick=new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(currentState == 1 && eventListener != null && view != null)
                {
                    final Object tag=view.getTag();

                    if(tag instanceof BaseViewHolder.RefTag)
                    {
                        BaseViewHolder.RefTag data=(BaseViewHolder.RefTag) tag;
                        ImageView thumb=null;
                        ScreenUtils.ViewBounds transition=null;

                        // subPos 0, 1 and 2 map to thumb1, thumb2 and thumb3. Any other value
                        // leaves the thumbnail and the transition null, but the click is still
                        // reported.
                        if(data.subPos == 0)
                            thumb=thumb1;
                        else if(data.subPos == 1)
                            thumb=thumb2;
                        else if(data.subPos == 2)
                            thumb=thumb3;

                        if(thumb != null)
                            transition=ScreenUtils.getViewBounds(thumb, null, false);

                        // For example, tapping the second slot of the row at adapter position 5
                        // reports (5, 1, bounds of thumb2).
                        eventListener.onItemClick(data.pos, data.subPos, transition);
                    }
                }
            }
        };

        itemContainer1.setOnClickListener(itemClick);
        itemContainer2.setOnClickListener(itemClick);
        itemContainer3.setOnClickListener(itemClick);
    }

    @Override
    public void setHeaderText(final int adapterPosition, final String text)
    {
        // The header is tagged here as well as in clickAssignments, so it carries this position as
        // soon as the text is set. Taps still count only after bindData sets currentState to 1.
        headContainer.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));

        headText.setText(text == null ? "" : text);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        // State 0 blocks both the header and slot handlers until bindData completes.
        currentState=0;

        // Only the slot containers are hidden here. The header stays as it is, and INVISIBLE keeps
        // the slots' space in the layout.
        itemContainer1.setVisibility(View.INVISIBLE);
        itemContainer2.setVisibility(View.INVISIBLE);
        itemContainer3.setVisibility(View.INVISIBLE);
    }

    public void bindData(final Resources resources, final AnimationConfig.Timings timings, final int adapterPosition, final ImageLoader imageLoader,
                         final FeedJson.MediaItem[] playlistsArray, final boolean[] overflowStates, MultiViewHolderEventListener listener)
    {
        // The timings reach the parent before the array check, even when nothing is bound
        // afterwards.
        super.bindData(timings);

        //ensure there are items to bind and valid root container
        if(playlistsArray != null && playlistsArray.length > 0 && rootView != null)
        {
            eventListener=listener;
            onHaveEventListener(eventListener);

            // Requests are gathered here so that all thumbnails reach the loader in a single
            // loadBatch call after the slots are filled.
            List<ImageLoader.ImageRequest> thumbQueue=new ArrayList<>();
            String thumbUrl;

            //attempt to bind first item
            thumbUrl=FeedJson.pickThumbnail(SCREEN_DENSITY, playlistsArray[0]);

            //resolve thumbnail status and queue an image request
            if(thumbUrl != null)
            {
                thumb1.setVisibility(View.VISIBLE);
                thumbQueue.add(new ImageLoader.ImageRequest(thumbUrl, thumb1, null, false));
            }
            else thumb1.setVisibility(View.INVISIBLE);

            //resolve the title
            if(playlistsArray[0].title != null && playlistsArray[0].title.length() > 0)
            {
                title1.setVisibility(View.VISIBLE);
                title1.setText(playlistsArray[0].title);
            }
            else title1.setVisibility(View.INVISIBLE);

            //resolve video count
            details1.setText(resources.getString(R.string.count_videos, Integer.toString(playlistsArray[0].playlistItemCount)));

            //ensure views are visible
            itemContainer1.setVisibility(View.VISIBLE);

            //set overflow flag for this position
            setOverflowDisplayState(0, overflowStates[0], false);

            //check if a second item is found and bind it
            if(playlistsArray.length > 1)
            {
                //attempt to bind second item
                thumbUrl=FeedJson.pickThumbnail(SCREEN_DENSITY, playlistsArray[1]);

                //resolve thumbnail status and queue an image request
                if(thumbUrl != null)
                {
                    thumb2.setVisibility(View.VISIBLE);
                    thumbQueue.add(new ImageLoader.ImageRequest(thumbUrl, thumb2, null, false));
                }
                else thumb2.setVisibility(View.INVISIBLE);

                //resolve the title
                if(playlistsArray[1].title != null && playlistsArray[1].title.length() > 0)
                {
                    title2.setVisibility(View.VISIBLE);
                    title2.setText(playlistsArray[1].title);
                }
                else title2.setVisibility(View.INVISIBLE);

                //resolve video count
                details2.setText(resources.getString(R.string.count_videos, Integer.toString(playlistsArray[1].playlistItemCount)));

                //ensure views are visible
                itemContainer2.setVisibility(View.VISIBLE);

                //set overflow flag for this position
                setOverflowDisplayState(1, overflowStates[1], false);

                //check if a third item is found and bind it
                if(playlistsArray.length > 2)
                {
                    //attempt to bind third item
                    thumbUrl=FeedJson.pickThumbnail(SCREEN_DENSITY, playlistsArray[2]);

                    //resolve thumbnail status and queue an image request
                    if(thumbUrl != null)
                    {
                        thumb3.setVisibility(View.VISIBLE);
                        thumbQueue.add(new ImageLoader.ImageRequest(thumbUrl, thumb3, null, false));
                    }
                    else thumb3.setVisibility(View.INVISIBLE);

                    //resolve the title
                    if(playlistsArray[2].title != null && playlistsArray[2].title.length() > 0)
                    {
                        title3.setVisibility(View.VISIBLE);
                        title3.setText(playlistsArray[2].title);
                    }
                    else title3.setVisibility(View.INVISIBLE);

                    //resolve video count
                    details3.setText(resources.getString(R.string.count_videos, Integer.toString(playlistsArray[2].playlistItemCount)));

                    //ensure views are visible
                    itemContainer3.setVisibility(View.VISIBLE);

                    //set overflow flag for this position
                    setOverflowDisplayState(2, overflowStates[2], false);
                }
                else itemContainer3.setVisibility(View.GONE); //hide item without fully removing from container
            }
            else
            {
                //hide items without fully removing from container
                itemContainer2.setVisibility(View.GONE);
                // With a single playlist, both remaining slots are removed from the layout so the
                // row shrinks to the header and one item.
                itemContainer3.setVisibility(View.GONE);
            }

            //check to ensure there are image requests enqueued and request them
            int size=thumbQueue.size();

            // The size is 0 when every thumbnail URL was null, and then the loader is not called.
            if(size > 0)
            {
                // The list is copied into an array because loadBatch is called with
                // ImageRequest[].
                ImageLoader.ImageRequest[] thumbs=new ImageLoader.ImageRequest[size];

                //load thumbnails generated in this process
                for(int i=0; i < size; i++)
                    thumbs[i]=thumbQueue.get(i);

                //load thumbs through image loading system
                imageLoader.loadBatch(thumbs);
            }

            //set display mode and tag click targets
            currentState=1;
            // Tags are set right after the state change. Slots that are GONE still receive a tag,
            // but they cannot be tapped while hidden.
            clickAssignments(adapterPosition);
        }
    }

    @Override
    public void bindInvalidDataSet()
    {
        if(rootView != null)
        {
            // GONE hides the whole row, including the header.
            rootView.setVisibility(View.GONE);
        }
    }

    private void clickAssignments(final int adapterPosition)
    {
        //tag click targets with their positions
        headContainer.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
        // Each subPos matches the slot's index, so the shared handler picks the thumbnail that
        // belongs to the tapped container.
        itemContainer1.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
        itemContainer2.setTag(new BaseViewHolder.RefTag(adapterPosition, 1));
        itemContainer3.setTag(new BaseViewHolder.RefTag(adapterPosition, 2));

        // The parent's action targets receive the same adapter position as the header and the
        // slots.
        actionClickAssignments(adapterPosition);
    }

    @Override
    public boolean useRipple() {return false;}
}
