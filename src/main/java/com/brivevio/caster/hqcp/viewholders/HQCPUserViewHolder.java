/*
 * Shows a user's portrait, name and one detail line, and reports taps on the row to a
 * SimpleItemClickListener with the adapter position. The click handler is attached to the root
 * once in the constructor and reads the position from the root's RefTag. The tag is written by
 * both setInitialDisplay and bindData. The detail line shows the location, falls back to the
 * metaVideos text, and is removed when both are null. Both the profile and the ImageLoader must be
 * non-null, or the row is hidden.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
*   ViewHolder for a user click-able "user" item
*/
public class HQCPUserViewHolder extends BaseViewHolder
{
    @Override
    public void destroy()
    {
        // With the listener cleared, the root's click handler ignores every tap.
        eventListener=null;
    }

    private SimpleItemClickListener eventListener;
    private final View rootView;
    private final CircleImageView thumb;
    private final TextView channelName, details;

    public HQCPUserViewHolder(View root)
    {
        super(root);
        rootView = root;

        //set root click listener
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps while the row is unbound, after destroy, or on a view without a RefTag are
                // ignored.
                if(currentState == 1 && view != null && eventListener != null)
                {
                    final Object tag=view.getTag();

                    if(tag instanceof BaseViewHolder.RefTag)
                    {
                        final BaseViewHolder.RefTag data=(BaseViewHolder.RefTag) tag;

                        // Only the position is reported. The subPos stored in the tag is not read.
                        eventListener.onClick(data.pos);
                    }
                }
            }
        });

        //find views
        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        channelName = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        details = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        currentState=0;

        rootView.setVisibility(View.INVISIBLE);
        // The root is tagged before binding, so it already carries the position. Taps stay blocked
        // until bindData sets state 1.
        rootView.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
    }

    public void bindData(int adapterPosition, ImageLoader imageLoader, VimeoJsonParser.UserProfile dataSources, SimpleItemClickListener listener)
    {
        // A null imageLoader hides the row, just as a null profile does, even when no portrait
        // would need loading.
        if(dataSources != null && imageLoader != null)
        {
            eventListener=listener;

            //load thumbnail
            if(dataSources.portrait != null && dataSources.portrait.length() > 0)
                imageLoader.loadAnimated(dataSources.portrait, thumb, false);
            else thumb.setImageResource(R.drawable.default_user_vimeo);

            //load title
            channelName.setText(dataSources.name != null ? dataSources.name : "");

            //load secondary text
            if(dataSources.location != null)
            {
                // The fallback text is used only when location is null. An empty location is
                // still shown as is.
                details.setVisibility(View.VISIBLE);
                details.setText(dataSources.location);
            }
            else if(dataSources.metaVideos != null)
            {
                // Reached only when location is null.
                details.setVisibility(View.VISIBLE);
                details.setText(dataSources.metaVideos);
            }
            else details.setVisibility(View.GONE);

            rootView.setTag(new BaseViewHolder.RefTag(adapterPosition, 0));
            // The row becomes visible only after it is tagged with the current position.
            rootView.setVisibility(View.VISIBLE);

            currentState=1;
        }
        else bindInvalidDataSet();
    }

    @Override
    public void bindInvalidDataSet()
    {
        if(rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple(){return true;}
}
