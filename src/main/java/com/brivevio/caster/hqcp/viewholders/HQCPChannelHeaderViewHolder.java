/*
 * Displays a channel's banner, icon, title, subscriber text and a subscribe/unsubscribe button.
 * bindData reads the subscription state from the application's mapping for the channel id, fills
 * the views and attaches the button's click handler. When clicked, the handler asks the listener
 * to toggle the subscription and flips the label and icon only if that call returns true. The
 * context and listener are kept from bindData until destroy clears them, and clicks do nothing in
 * between.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Header display view holder for channels.
 */
public class HQCPChannelHeaderViewHolder extends BaseViewHolder
{
	/**
	 * Starts as the subscription state read in bindData, then is inverted after each accepted
	 * toggle, so the label and icon stay in step without a rebind.
	 */
	private boolean isSubscribed;
	private final boolean isTablet;
	private int vectorColor;
	private final View viewRoot;
	private final ImageView banner;
	private final CircleImageView channelThumb;
	private final TextView channelName;
	private final TextView subscriberCount;
	private final RelativeLayout subscribeButton;
	private final IconView subscribeIcon;
	private final TextView subscribeText;
	private final RelativeLayout headerDetails;
	/**
	 * Shared with the click handler, which needs both this and eventListener to be non-null before
	 * it acts.
	 */
	private Context context;
	private HeaderViewHolderEventListener eventListener;

	public HQCPChannelHeaderViewHolder(View view, boolean isTablet)
	{
		super(view);
		this.viewRoot = view;

		this.isTablet = isTablet;

		this.banner = (ImageView) viewRoot.findViewById(R.id.hqcp_header_summary_banner);
		this.channelThumb = (CircleImageView) viewRoot.findViewById(R.id.hqcp_header_summary_channel_thumb);
		this.channelName = (TextView) viewRoot.findViewById(R.id.hqcp_header_summary_channel_name);
		this.subscriberCount = (TextView) viewRoot.findViewById(R.id.hqcp_header_summary_subscriber_count);
		this.subscribeButton = (RelativeLayout) viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button);
		this.subscribeIcon = (IconView) viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button_icon);
		this.subscribeText = (TextView) viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button_text);
		this.headerDetails = (RelativeLayout) viewRoot.findViewById(R.id.hqcp_header_summary_details);
	}

	public void bindData(Context context, FeedJson.ChannelInfo data, ImageLoader imageLoader, HeaderViewHolderEventListener eventListener, int vectorColor)
	{
		this.context = context;
		this.eventListener = eventListener;
		this.vectorColor = vectorColor;
		// The channel counts as subscribed when the application holds a mapping for its id.
		isSubscribed = ((ExtendedApp) context.getApplicationContext()).getMapping(data.id) != null;
		Resources res = context.getResources();

		// The tablet banner is used only on tablets and only when it is non-empty, otherwise the
		// mobile banner is used. That one may still be null or empty, which hides the banner
		// below.
		String bannerUrl = (isTablet && data.tabletBanner != null && (data.tabletBanner.length() > 0)) ? data.tabletBanner : data.mobileBanner;
		// With a banner, the details get 32dp padding on every side; without one, the top padding
		// is doubled so the details move down into the empty space.
		int padding = ScreenUtils.dpToPx(res, 32);
		int iconRes = isSubscribed ? R.drawable.vector_remove : R.drawable.vector_add;

		if(bannerUrl != null && (bannerUrl.length() > 0))
		{
			banner.setVisibility(View.VISIBLE);
			imageLoader.loadAnimated(bannerUrl, banner, false);

			if(headerDetails != null)
			{
				headerDetails.setPadding(padding, padding, padding, padding);
			}
		}
		else
		{
			banner.setVisibility(View.GONE);

			if(headerDetails != null)
			{
				headerDetails.setPadding(padding, padding * 2, padding, padding);
			}
		}

		// channelThumb and headerDetails are null-checked here, while the other views are used
		// without a check.
		if(channelThumb != null)
		{
			if(data.channelIconHD != null && (data.channelIconHD.length() > 0))
			{
				channelThumb.setVisibility(View.VISIBLE);
				imageLoader.loadAnimated(data.channelIconHD, channelThumb, false);
			}
			else
			{
				channelThumb.setVisibility(View.GONE);
			}
		}

		channelName.setText((data.title != null) ? data.title : "");
		subscriberCount.setText((data.subscriberCount != null) ? data.subscriberCount : "");
		// The label and icon show the action a click would take: "unsubscribe" with a remove icon
		// when subscribed, "subscribe" with an add icon otherwise.
		subscribeText.setText(res.getString((isSubscribed) ? R.string.unsubscribe : R.string.subscribe));
		subscribeIcon.setVectorIcon(iconRes, vectorColor);
		subscribeButton.setOnClickListener(subscribeClick);

		// bindInvalidDataSet hides the root with GONE, so a later successful bind has to make it
		// visible again.
		if(viewRoot.getVisibility() != View.VISIBLE)
		{
			viewRoot.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Kills the context ref
	 */
	@Override
	public void destroy()
	{
		this.context = null;
		this.eventListener = null;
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
	public void setInitialDisplay(int i)
	{

	}

	@Override
	public boolean useRipple()
	{
		return false;
	}

	private final View.OnClickListener subscribeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The state flips only when the listener reports that the toggle succeeded; a false
			// return leaves the label and icon unchanged.
			if(eventListener != null && context != null && eventListener.onSubscriptionToggle())
			{
				isSubscribed = !isSubscribed;
				subscribeText.setText(context.getResources().getString((isSubscribed) ? R.string.unsubscribe : R.string.subscribe));
				int iconRes = isSubscribed ? R.drawable.vector_remove : R.drawable.vector_add;
				subscribeIcon.setVectorIcon(iconRes, vectorColor);
			}
		}
	};
}
