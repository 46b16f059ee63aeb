/*
 * Fills a comment-screen header with the channel's icon, title and description. It holds no
 * listener or context, so destroy and setInitialDisplay have nothing to do.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Header display view holder for comments
 */
public class HQCPCommentChannelHeaderViewHolder extends BaseViewHolder
{
	private final View viewRoot;
	private final CircleImageView thumb;
	private final TextView title;
	private final TextView description;

	public HQCPCommentChannelHeaderViewHolder(View view)
	{
		super(view);
		this.viewRoot = view;

		this.thumb = (CircleImageView) viewRoot.findViewById(R.id.hqcp_comment_header_thumb);
		this.title = (TextView) viewRoot.findViewById(R.id.hqcp_comment_header_title);
		this.description = (TextView) viewRoot.findViewById(R.id.hqcp_comment_header_description);
	}

	/**
	 * Bind provided data to header view
	 * @param data - channel source data
	 * @param imageLoader - used for loading channel thumbnail
	 */
	public void bindData(FeedJson.ChannelInfo data, ImageLoader imageLoader)
	{
		// With null data nothing changes, and the header keeps its earlier content and visibility.
		if(data == null)
		{
			return;
		}

		// The icon loads only when the URL is non-empty and a loader is given; otherwise the
		// thumbnail keeps its previous image.
		if(data.channelIconHD != null && (data.channelIconHD.length() > 0) && imageLoader != null)
		{
			imageLoader.loadAnimated(data.channelIconHD, thumb, false);
		}

		title.setText((data.title != null) ? data.title : "");
		description.setText((data.description != null) ? data.description : "");
	}

	@Override
	public void bindInvalidDataSet()
	{
		if(viewRoot != null)
		{
			viewRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void destroy()
	{

	}

	@Override
	public void setInitialDisplay(int i)
	{

	}

	@Override
	public boolean useRipple()
	{
		return false;
	}
}
