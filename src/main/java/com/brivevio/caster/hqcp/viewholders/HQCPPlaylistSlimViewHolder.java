/*
 * Shows one media item as a thumbnail, a title and a channel line in a single recycled row, and
 * reports taps on the row as the adapter position. setInitialDisplay hides the row and sets
 * currentState to 0. bindData fills the views, tags the root with a RefTag holding the position,
 * attaches the click handler and sets currentState to 1 as its last step. The click handler
 * forwards a tap only while currentState is 1 and a listener is held. A null item hides the row
 * through bindInvalidDataSet.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class HQCPPlaylistSlimViewHolder extends BaseViewHolder
{
    @Override
    public void destroy()
    {
        // Once the listener is cleared, itemClick drops every tap because it checks the listener
        // for null.
        eventListener=null;
    }

    private SingleViewHolderEventListener eventListener;
    private final View rootView;
    private final ImageView thumb;
    private final TextView title, channel;

    public HQCPPlaylistSlimViewHolder(View root)
    {
        super(root);
        rootView = root;

        //find views
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        channel = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        // State 0 marks the row as unbound, so itemClick ignores taps until bindData has finished.
        currentState=0;

        // INVISIBLE keeps the row's space in the layout, while bindInvalidDataSet uses GONE to
        // remove it.
        rootView.setVisibility(View.INVISIBLE);
    }

    public void bindData(int adapterPosition, ImageLoader imageLoader, MediaItem dataSources, SingleViewHolderEventListener listener)
    {
        if(dataSources != null)
        {
            eventListener=listener;

            //load thumbnail
            if(dataSources.thumb != null && dataSources.thumb.length() > 0)
                imageLoader.loadAnimated(dataSources.thumb, thumb, false);

            //load title
            title.setText(dataSources.displayName != null ? dataSources.displayName : "");

            //load secondary
            channel.setText(dataSources.hqcpChannelName != null ? dataSources.hqcpChannelName : "");

            rootView.setVisibility(View.VISIBLE);
            // itemClick reads the position back from this tag; subPos is 0 because the row holds a
            // single item.
            rootView.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
            rootView.setOnClickListener(itemClick);

            // Set after every view and the tag are in place, so a tap can only report a fully
            // bound row.
            currentState=1;
        }
        else bindInvalidDataSet();
    }

    private final View.OnClickListener itemClick=new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A tap during the unbound state, after destroy, or on a view without a RefTag does
            // nothing.
            if(currentState == 1 && eventListener != null && view != null)
            {
                final Object tag=view.getTag();

                if(tag instanceof BaseViewHolder.RefTag)
                {
                    final BaseViewHolder.RefTag data=(BaseViewHolder.RefTag) tag;

                    eventListener.onItemClick(data.pos);
                }
            }
        }
    };

    @Override
    public void bindInvalidDataSet()
    {
        if(rootView != null)
        {
            // GONE takes the row out of the layout, so a null item leaves no empty gap.
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple(){return false;}
}
