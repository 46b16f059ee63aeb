/*
 * Shows a single channel row with a round thumbnail, a title and one details line.
 * setInitialDisplay hides the row and sets currentState to 0. bindData fills the views, tags the
 * root with the row position and sets the state to 1. Only then does a click on the row report
 * that position, along with the thumbnail's on-screen bounds, to the listener.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Channel entry view holder
 */
public class HQCPChannelViewHolder extends BaseViewHolder
{
	private final View rootView;
	private final CircleImageView thumb;
	private final TextView channelName;
	private final TextView details;
	private SingleViewHolderEventListener eventListener;

	public HQCPChannelViewHolder(View view)
	{
		super(view);
		rootView = view;
		rootView.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 *
			 * @param view The view that was clicked.
			 */
			@Override
			public void onClick(View view)
			{
				// Clicks are ignored until bindData has finished (state 1) and a listener is set.
				if(currentState != 1 || view == null || eventListener == null || thumb == null)
				{
					return;
				}

				Object tag = view.getTag();
				if(tag instanceof RefTag)
				{
					RefTag tagData = (RefTag) tag;
					ScreenUtils.ViewBounds bounds = null;

					// The bounds are measured when the click happens, so they reflect the
					// thumbnail's current position on screen.
					bounds = ScreenUtils.getViewBounds(thumb, null, false);
					eventListener.onItemClick(tagData.pos, bounds);
				}
			}
		});

		thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
		channelName = (TextView) rootView.findViewById(R.id.hqcp_section_title);
		details = (TextView) rootView.findViewById(R.id.hqcp_section_details);
	}

	@Override
	public void setInitialDisplay(int i)
	{
		currentState = 0;
		rootView.setVisibility(View.INVISIBLE);
		// The row stays INVISIBLE so it keeps its space in the layout, and the position tag is set
		// now even though no data is bound yet.
		rootView.setTag(new RefTag(i, 0));
	}

	@Override
	public void destroy()
	{
		eventListener = null;
	}

	public void bindData(int i, ImageLoader imageLoader, FeedJson.MediaItem data, int type, SingleViewHolderEventListener eventListener)
	{
		if(data == null || imageLoader == null)
		{
			bindInvalidDataSet();
			return;
		}

		this.eventListener = eventListener;

		String thumb_url = FeedJson.pickThumbnail(type, data);

		// A null or empty URL skips the load, and the thumbnail keeps whatever image it showed
		// before.
		if(thumb_url != null && thumb_url.length() > 0)
		{
			imageLoader.loadAnimated(thumb_url, thumb, false);
		}

		channelName.setText((data.title != null) ? data.title : "");

		// Subscriber text takes precedence over the description. With neither, the details line is
		// removed from the layout.
		if(data.subscriberCount != null)
		{
			details.setVisibility(View.VISIBLE);
			details.setText(data.subscriberCount);
		}
		else if(data.description != null)
		{
			details.setVisibility(View.VISIBLE);
			details.setText(data.description);
		}
		else
		{
			details.setVisibility(View.GONE);
		}

		// The click handler reads this tag back to get the position it reports.
		rootView.setTag(new RefTag(i, 0));
		rootView.setVisibility(View.VISIBLE);
		currentState = 1;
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
	public boolean useRipple()
	{
		return true;
	}
}
