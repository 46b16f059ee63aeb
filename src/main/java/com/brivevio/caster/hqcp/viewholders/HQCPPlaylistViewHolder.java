/*
 * Shows one playlist as a thumbnail, title, channel name and video count line, and reports taps
 * with the adapter position and the thumbnail's on-screen bounds. It builds on
 * HQCPActionViewHolder. bindData passes the animation timings to the parent first, hands it the
 * listener through onHaveEventListener, and calls actionClickAssignments with the position once
 * this row's own tag and click handler are set. As in the other single-item rows,
 * setInitialDisplay hides the row with currentState 0, and bindData sets it to 1 at the end. The
 * click handler acts only in state 1. A null item or null Resources hides the row.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
*   ViewHolder for a user click-able "playlist" item
*/
public class HQCPPlaylistViewHolder extends HQCPActionViewHolder
{
    @Override
    public void destroy()
    {
        // The parent's teardown runs first, then this class drops its own listener so later taps
        // are ignored.
        super.destroy();
        eventListener=null;
    }

    private SingleViewHolderEventListener eventListener;
    private final View rootView;

    private final ImageView thumb;
    private final TextView title, channel, details;

    public HQCPPlaylistViewHolder(View root)
    {
        super(root, 1, false);
        rootView = root;

        //find views
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        channel = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
        details = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        currentState=0;

        rootView.setVisibility(View.INVISIBLE);
    }

    public void bindData(final Resources resources, final AnimationConfig.Timings timings, final int adapterPosition, final ImageLoader imageLoader,
                         final FeedJson.MediaItem dataSources, final int thumbnailSize, SingleViewHolderEventListener listener)
    {
        // This call comes before the validity check, so the parent receives the timings even when
        // the row is hidden as invalid.
        super.bindData(timings);

        if(dataSources != null && resources != null)
        {
            eventListener=listener;
            // The parent gets the same listener that itemClick uses, so both click paths report to
            // one receiver.
            onHaveEventListener(eventListener);

            //load thumbnail
            String thumbUrl=FeedJson.pickThumbnail(thumbnailSize, dataSources);

            if(thumbUrl != null && thumbUrl.length() > 0)
                imageLoader.loadAnimated(thumbUrl, thumb, false);

            //load title
            title.setText(dataSources.title != null ? dataSources.title : "");

            //load secondary
            channel.setText(dataSources.channelName != null ? dataSources.channelName : "");

            //load third information
            details.setText(resources.getString(R.string.count_videos, Integer.toString(dataSources.playlistItemCount)));

            rootView.setVisibility(View.VISIBLE);
            rootView.setTag(new RefTag(adapterPosition, 0));
            rootView.setOnClickListener(itemClick);

            // Runs after the root is tagged and the state is still 0. currentState becomes 1 only
            // on the next line.
            actionClickAssignments(adapterPosition);

            currentState=1;
        }
        else bindInvalidDataSet();
    }

    private final View.OnClickListener itemClick=new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // thumb must exist because its bounds are measured for the transition that is passed
            // to the listener.
            if(currentState == 1 && eventListener != null && view != null && thumb != null)
            {
                final Object tag=view.getTag();

                if(tag instanceof BaseViewHolder.RefTag)
                {
                    BaseViewHolder.RefTag data=(BaseViewHolder.RefTag) tag;
                    // The bounds are measured at tap time, so they match where the thumbnail is on
                    // screen at that moment, even after scrolling.
                    ScreenUtils.ViewBounds transition=ScreenUtils.getViewBounds(thumb, null, false);

                    eventListener.onItemClick(data.pos, transition);
                }
            }
        }
    };

    @Override
    public void bindInvalidDataSet()
    {
        if(rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple(){return false;}
}
