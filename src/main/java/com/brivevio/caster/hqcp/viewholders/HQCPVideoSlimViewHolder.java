/*
 * Shows one media item as a thumbnail, a title and a secondary line, and reports taps with the
 * adapter position. The HD thumbnail is preferred over the regular one. bindData fills the views,
 * tags the root with the position, attaches the click handler and sets currentState to 1.
 * setInitialDisplay only resets currentState to 0. It does not hide the row, so earlier content
 * stays visible until the next bind, but taps on it are ignored. A null item hides the row through
 * bindInvalidDataSet.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class HQCPVideoSlimViewHolder extends BaseViewHolder
{
    @Override
    public void destroy()
    {
        // Clearing the listener makes itemClick ignore all later taps.
        eventListener=null;
    }

    private SingleViewHolderEventListener eventListener;
    private final View rootView;
    private final ImageView thumb;
    private final TextView title, secondary;

    public HQCPVideoSlimViewHolder(View root)
    {
        super(root);
        rootView = root;

        //find views
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        secondary = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        // Unlike the slim playlist row, visibility is left unchanged here. Only the state flag
        // blocks taps until bindData finishes.
        currentState=0;
    }

    public void bindData(int adapterPosition, ImageLoader imageLoader, MediaItem dataSources, SingleViewHolderEventListener listener)
    {
        if(dataSources != null)
        {
            // Stored before the views are filled. itemClick reads it only after currentState
            // becomes 1.
            eventListener=listener;

            //load thumbnail
            String thumbSource;

            // A non-null thumbHD always wins, even when empty. For example, "" with a valid
            // thumb loads no image.
            if(dataSources.thumbHD != null)
                thumbSource=dataSources.thumbHD;
            else thumbSource=dataSources.thumb;

            if(thumbSource != null && thumbSource.length() > 0)
                imageLoader.loadAnimated(thumbSource, thumb, false);

            //load title
            title.setText(dataSources.displayName != null ? dataSources.displayName : "");

            //load secondary
            secondary.setText(dataSources.secondary != null ? dataSources.secondary : "");

            rootView.setVisibility(View.VISIBLE);
            // itemClick reads the position from this tag. subPos is 0 because the row shows a
            // single item.
            rootView.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
            // The same handler instance is set again on each bind, so there is no per-bind
            // listener to release.
            rootView.setOnClickListener(itemClick);

            // Set last, so a tap reports only a row whose views and tag are all current.
            currentState=1;
        }
        else bindInvalidDataSet();
    }

    private final View.OnClickListener itemClick=new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A tap is dropped when the row is unbound, after destroy, or when the view carries no
            // RefTag.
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
            // GONE removes the row from the layout, so a null item takes no space in the list.
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple(){return false;}
}
