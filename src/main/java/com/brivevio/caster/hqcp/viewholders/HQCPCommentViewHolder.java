/*
 * Shows one comment: author picture, name, body, date and a link to its replies. bindData fills
 * the views, sets the body's starting line limit, tags the body and replies link with the comment
 * position and sets currentState to 1. Tapping the body animates between collapsed and expanded
 * and reports the new state and position through the callbacks. Tapping the replies link reports
 * the position, and both handlers ignore taps until the bind has finished.
 */
package com.brivevio.caster.hqcp.viewholders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Comment entry view holder
 */
public class HQCPCommentViewHolder extends BaseViewHolder
{
	/**
	 * Copied from the expanded argument in bindData and inverted on each body tap, so the next tap
	 * animates the other way.
	 */
	private boolean isExpanded;
	private final View rootView;
	private final CircleImageView authorPicture;
	private final ImageView replyButton;
	private final TextView authorName;
	private final TextView commentBody;
	private final TextView date;
	private final TextView repliesText;
	/**
	 * Kept from bindData until destroy. Without it, the expansion handler does nothing, not even
	 * the animation.
	 */
	private HQCPCommentAdapter.ViewCallbacks eventListener;
	public HQCPCommentViewHolder(View view)
	{
		super(view);
		this.rootView = view;
		this.authorPicture = (CircleImageView) rootView.findViewById(R.id.hqcp_comment_author_thumb);
		this.replyButton = (ImageView) rootView.findViewById(R.id.hqcp_comment_reply_button);
		this.authorName = (TextView) rootView.findViewById(R.id.hqcp_comment_author_name);
		this.commentBody = (TextView) rootView.findViewById(R.id.hqcp_comment_body);
		this.date = (TextView) rootView.findViewById(R.id.hqcp_comment_date);
		this.repliesText = (TextView) rootView.findViewById(R.id.hqcp_comment_replies);
	}

	@Override
	public void setInitialDisplay(int i)
	{
		currentState = 0;
		rootView.setVisibility(View.INVISIBLE);
		rootView.setTag(new RefTag(i, 0));
	}

	@Override
	public void destroy()
	{
		this.eventListener = null;
	}

	@Override
	public void bindInvalidDataSet()
	{
		if(this.rootView != null)
		{
			this.rootView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean useRipple()
	{
		return false;
	}

	/**
	 * Binds data to comment views and updates UI to prepare for appearance on collection
	 * @param i - comment position
	 * @param imageLoader - used for loading user thumbnails
	 * @param data - comment to display within view
	 * @param expanded - whether to display the comment expanded (up to 500 lines) instead of at most 3 lines
	 * @param hideReplies - whether to hide the link that opens the comment's replies
	 */
	public void bindData(int i, ImageLoader imageLoader, FeedJson.Comment data, boolean expanded, boolean hideReplies, HQCPCommentAdapter.ViewCallbacks callbacks)
	{
		if(data == null)
		{
			bindInvalidDataSet();
			return;
		}

		this.eventListener = callbacks;

		if(data.authorProfileUrl != null && (data.authorProfileUrl.length() > 0))
		{
			imageLoader.loadAnimated(data.authorProfileUrl, authorPicture, false);
		}
		else
		{
			// With no profile URL, a bundled default picture replaces any image left over from an
			// earlier comment.
			authorPicture.setImageResource(R.drawable.default_user_vimeo);
		}

		authorName.setText((data.authorName != null) ? data.authorName : "");
		commentBody.setText((data.commentBody != null) ? data.commentBody : "");
		// 500 lines works in practice as no limit for an expanded comment; a collapsed comment
		// shows at most 3.
		commentBody.setMaxLines(expanded ? 500 : 3);
		commentBody.setTag(new RefTag(i, 0));
		commentBody.setOnClickListener(commentExpansionListener);
		date.setText((data.timestamp != null) ? data.timestamp : "");

		int replyCount = 0;

		try
		{
			// A null or non-numeric count throws and is caught, leaving 0, so the replies link is
			// hidden.
			replyCount = Integer.parseInt(data.replyCount);
		}
		catch(Exception e){}

		if(replyCount > 0 && !hideReplies)
		{
			repliesText.setTag(new RefTag(i, 0));
			repliesText.setOnClickListener(openRepliesListener);
			repliesText.setVisibility(View.VISIBLE);
		}
		else
		{
			repliesText.setVisibility(View.GONE);
		}

		// The reply button is hidden for every comment bound here.
		replyButton.setVisibility(View.GONE);
		isExpanded = expanded;
		currentState = 1;
	}

	private final View.OnClickListener commentExpansionListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(currentState != 1 || view == null)
			{
				return;
			}

			Object tag = view.getTag();
			if(tag instanceof RefTag)
			{
				RefTag tagRef = (RefTag) tag;

				if(eventListener != null)
				{
					// Collapsing animates to min(lines, 3); for example, 10 lines animate to 3 and
					// 2 lines stay at 2. Expanding animates to the current line count.
					final int lines = commentBody.getLineCount();
					final int min = (lines <= 3) ? lines : 3;
					ObjectAnimator.ofInt(commentBody, "maxLines", new int[]{isExpanded ? min : lines}).setDuration(200).start();
					isExpanded = !isExpanded;
					// The new state is reported together with the comment position.
					eventListener.onCheckChanged(tagRef.pos, isExpanded);
				}
			}
		}
	};

	private final View.OnClickListener openRepliesListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Requires a finished bind and a listener; the replies link is tagged only when its
			// count is above zero and replies are not hidden.
			if(currentState != 1 || view == null || eventListener == null)
			{
				return;
			}

			Object tag = view.getTag();
			if(tag instanceof RefTag)
			{
				RefTag tagRef = (RefTag) tag;
				eventListener.onItemClicked(tagRef.pos);
			}
		}
	};
}
