/*
 * Shows a header above up to three channel items, each made of a container, a thumbnail, a title
 * and subscriber text. The header and item containers share position tags (RefTag, read back as
 * pos and subPos): setHeaderText tags the header, and bindData tags each item with its index.
 * bindData fills the slots present in the array, hides unused slots according to showHidden, and
 * sends all thumbnail requests to the loader as one batch. currentState goes to 0 in
 * setInitialDisplay and to 1 at the end of bindData, and both click handlers ignore input unless
 * it is 1.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel summary viewholder that groups up to three channel items under a header
 */
public class HQCPChannelsViewHolder extends BaseViewHolder
{
	/**
	 * 0 means the items are not yet bound and clicks are ignored; 1 means bindData has finished.
	 */
	private byte currentState;
	private final View rootView;
	private final CircleImageView headThumb;
	private final TextView headText;
	private final RelativeLayout headerContainer;
	private final CircleImageView thumb1;
	private final CircleImageView thumb2;
	private final CircleImageView thumb3;
	private final TextView title1;
	private final TextView title2;
	private final TextView title3;
	private final TextView subscribers1;
	private final TextView subscribers2;
	private final TextView subscribers3;
	private final RelativeLayout itemContainer1;
	private final RelativeLayout itemContainer2;
	private final RelativeLayout itemContainer3;
	private MultiViewHolderEventListener eventListener;

	public HQCPChannelsViewHolder(View view)
	{
		super(view);
		rootView = view;

		headerContainer = (RelativeLayout) view.findViewById(R.id.hqcp_channel_summary_header);
		headerContainer.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 *
			 * @param view The view that was clicked.
			 */
			@Override
			public void onClick(View view)
			{
				// The header's tag is set only by setHeaderText, so without that call a header
				// click finds no RefTag and does nothing.
				if(currentState != 1 || eventListener == null || view == null)
				{
					return;
				}

				Object tag = view.getTag();
				if(tag instanceof RefTag)
				{
					RefTag tagData = (RefTag) tag;
					eventListener.onHeadClick(tagData.pos);
				}
			}
		});
		ViewUtils.addRippleForeground(headerContainer);

		headThumb = (CircleImageView) view.findViewById(R.id.hqcp_channel_summary_header_thumb);
		headText = (TextView) view.findViewById(R.id.hqcp_channel_summary_header_title);

		itemContainer1 = (RelativeLayout) view.findViewById(R.id.hqcp_channel_summary_item_1);

		View.OnClickListener itemClickListener = new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 *
			 * @param view The view that was clicked.
			 */
			@Override
			public void onClick(View view)
			{
				if(currentState != 1 || eventListener == null || view == null)
				{
					return;
				}

				Object tag = view.getTag();
				if(tag instanceof RefTag)
				{
					RefTag tagData = (RefTag) tag;
					ScreenUtils.ViewBounds bounds = null;
					CircleImageView targetImageView = null;
					// subPos is the item index from the tag (0 to 2) and picks the matching
					// thumbnail. Any other value leaves bounds null, and the click is still
					// reported.
					if(tagData.subPos == 0)
					{
						targetImageView = thumb1;
					}
					else if(tagData.subPos == 1)
					{
						targetImageView = thumb2;
					}
					else if(tagData.subPos == 2)
					{
						targetImageView = thumb3;
					}

					bounds = (targetImageView != null) ? ScreenUtils.getViewBounds(targetImageView, null, false) : bounds;
					eventListener.onItemClick(tagData.pos, tagData.subPos, bounds);
				}
			}
		};
		itemContainer1.setOnClickListener(itemClickListener);
		ViewUtils.addRippleForeground(itemContainer1);

		thumb1 = (CircleImageView) view.findViewById(R.id.hqcp_channel_summary_item_1_thumb);
		title1 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_1_title);
		subscribers1 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_1_subscribers);

		itemContainer2 = (RelativeLayout) view.findViewById(R.id.hqcp_channel_summary_item_2);
		itemContainer2.setOnClickListener(itemClickListener);
		ViewUtils.addRippleForeground(itemContainer2);

		thumb2 = (CircleImageView) view.findViewById(R.id.hqcp_channel_summary_item_2_thumb);
		title2 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_2_title);
		subscribers2 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_2_subscribers);

		itemContainer3 = (RelativeLayout) view.findViewById(R.id.hqcp_channel_summary_item_3);
		itemContainer3.setOnClickListener(itemClickListener);
		ViewUtils.addRippleForeground(itemContainer3);

		thumb3 = (CircleImageView) view.findViewById(R.id.hqcp_channel_summary_item_3_thumb);
		title3 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_3_title);
		subscribers3 = (TextView) view.findViewById(R.id.hqcp_channel_summary_item_3_subscribers);
	}

	@Override
	public void setHeaderText(int i, String text)
	{
		headerContainer.setTag(new RefTag(i, 0));
		headText.setText(text);
	}

	@Override
	public void setInitialDisplay(int i)
	{
		// The items are made INVISIBLE rather than GONE, so the card keeps its full height until
		// data arrives.
		currentState = 0;
		itemContainer1.setVisibility(View.INVISIBLE);
		itemContainer2.setVisibility(View.INVISIBLE);
		itemContainer3.setVisibility(View.INVISIBLE);
	}

	@Override
	public void destroy()
	{
		eventListener = null;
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
		return false;
	}

	public void bindData(int i, ImageLoader imageLoader, String headerUrl, FeedJson.MediaItem[] data, MultiViewHolderEventListener eventListener, boolean showHidden)
	{
		// Null data or an empty array returns early, leaving the previous listener, state and
		// views as they were.
		if(data == null || (rootView == null))
		{
			return;
		}

		// When showHidden is true, unused slots keep their space (INVISIBLE); otherwise they
		// collapse (GONE).
		int va = (showHidden ? View.INVISIBLE : View.GONE);
		int dataRef = data.length;

		if(dataRef <= 0)
		{
			return;
		}

		List<ImageLoader.ImageRequest> imageRequestList = new ArrayList<ImageLoader.ImageRequest>();

		this.eventListener = eventListener;

		// The array's length is at least one here, so the first item is always filled.
		title1.setText(data[0].title);
		subscribers1.setText(data[0].subscriberCount);
		itemContainer1.setTag(new RefTag(i, 0));
		itemContainer1.setVisibility(View.VISIBLE);
		// mediumThumb is used whenever it is non-null, even if empty. defaultThumb is
		// only the fallback.
		imageRequestList.add(new ImageLoader.ImageRequest(data[0].mediumThumb != null ? data[0].mediumThumb : data[0].defaultThumb, thumb1, null, false));

		// For example, with a length of 2, items 1 and 2 are filled and only item 3 takes va; with
		// a length of 1, items 2 and 3 both take va.
		if(dataRef > 1)
		{
			title2.setText(data[1].title);
			subscribers2.setText(data[1].subscriberCount);
			itemContainer2.setTag(new RefTag(i, 1));
			itemContainer2.setVisibility(View.VISIBLE);
			imageRequestList.add(new ImageLoader.ImageRequest(data[1].mediumThumb != null ? data[1].mediumThumb : data[1].defaultThumb, thumb2, null, false));

			if(dataRef > 2)
			{
				title3.setText(data[2].title);
				subscribers3.setText(data[2].subscriberCount);
				itemContainer3.setTag(new RefTag(i, 2));
				itemContainer3.setVisibility(View.VISIBLE);
				imageRequestList.add(new ImageLoader.ImageRequest(data[2].mediumThumb != null ? data[2].mediumThumb : data[2].defaultThumb, thumb3, null, false));
			}
			else
			{
				itemContainer3.setVisibility(va);
			}
		}
		else
		{
			itemContainer2.setVisibility(va);
			itemContainer3.setVisibility(va);
		}

		// Only a null URL hides the header thumbnail; an empty string still shows it and adds a
		// request.
		if(headerUrl != null)
		{
			headThumb.setVisibility(View.VISIBLE);
			imageRequestList.add(new ImageLoader.ImageRequest(headerUrl, headThumb, null, false));
		}
		else
		{
			headThumb.setVisibility(View.GONE);
		}

		// The requests are copied into an array in the order items 1 to 3, then the header, and
		// loaded in a single batch.
		int imageCount = imageRequestList.size();
		ImageLoader.ImageRequest[] imageRequests = new ImageLoader.ImageRequest[imageCount];
		for(int x = 0; x < imageCount; x++)
		{
			imageRequests[x] = imageRequestList.get(x);
		}

		imageLoader.loadBatch(imageRequests);
		// The state is set last, so clicks are accepted only once every item and tag is in place.
		currentState = 1;
	}
}
