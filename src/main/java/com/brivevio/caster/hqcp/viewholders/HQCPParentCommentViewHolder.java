package com.brivevio.caster.hqcp.viewholders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Comment row. Tapping the body changes how many lines it shows, flips the expanded flag and
 * reports the new flag along with the comment's position.
 */
public class HQCPParentCommentViewHolder extends BaseViewHolder {

    // data
    private HQCPCommentAdapter.ViewCallbacks eventListener;

    // state
    private boolean isExpanded;

    // display
    private final View rootView;
    private final CircleImageView authorPicture;
    private final TextView authorName;
    private final TextView commentBody;
    private final TextView date;

    @Override
    public void destroy() {
        eventListener = null;
    }

    public HQCPParentCommentViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        authorPicture = (CircleImageView) this.rootView.findViewById(R.id.hqcp_comment_author_thumb);
        authorName = (TextView) this.rootView.findViewById(R.id.hqcp_comment_author_name);
        commentBody = (TextView) this.rootView.findViewById(R.id.hqcp_comment_body);
        date = (TextView) this.rootView.findViewById(R.id.hqcp_comment_date);
    }

    /**
     * This should be called when receiving positional data as a view is
     * loading. If a view is currently in the process of loading, it will
     * have it's display settings set to Invisible until it is prepared to
     * be fully displayed.
     *
     * @param position View position in it's container
     */
    @Override
    public void setInitialDisplay(int position) {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        // The click that toggles expansion reads the tag set on commentBody in bindData, not this
        // root tag.
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * Fill the inflated views with their associated api content for this list.
     *
     * @param position List position.
     * @param comment Comment data.
     * @param isExpanded Flag indicating that the comment is in an expanded state.
     */
    public void bindData(int position,
                         ImageLoader imageLoader,
                         FeedJson.Comment comment,
                         boolean isExpanded,
                         HQCPCommentAdapter.ViewCallbacks eventListener) {

        // A null comment hides the row and returns before the state is set to 1.
        if (comment == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = eventListener;

        // author profile picture
        if (comment.authorProfileUrl != null && comment.authorProfileUrl.length() > 0) {
            // A null or empty URL skips loading, and the picture view keeps whatever it last
            // showed.
            imageLoader.loadAnimated(comment.authorProfileUrl, authorPicture, false);
        }

        // author name
        authorName.setText(comment.authorName != null ? comment.authorName : "");

        // comment body
        commentBody.setText(comment.commentBody != null ? comment.commentBody : "");
        // expanded shows all lines, collapsed at most three
        commentBody.setMaxLines(isExpanded ? commentBody.getLineCount() : 3);

        // set the click tag so that it can be expanded on click
        commentBody.setTag(new RefTag(position, 0));
        // The same listener instance is assigned on every bind, so doing it again has no extra
        // effect.
        commentBody.setOnClickListener(commentExpansionListener);

        // comment date
        date.setText(comment.timestamp != null ? comment.timestamp : "");

        // The bound flag is stored so that the next tap toggles from this item's state, not from
        // whatever a recycled holder held before.
        this.isExpanded = isExpanded;
        currentState = 1;
    }

    /**
     * Sometimes a view could be assigned to a bad item. If that item
     * provides a bad dataset, calling this will remove it out of view.
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Click event listener used to note when a user expands
     * a comment via clicking on it's body text.
     */
    private final View.OnClickListener commentExpansionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // only on click events when view is data is present
            if (currentState == 1) {
                if (v != null) {
                    Object tag = v.getTag();
                    // on click event will always come from the container and the container will houses the tag
                    if (tag instanceof RefTag) {
                        RefTag ref = (RefTag) tag;
                        // The flag flips only when a listener is present, so the local flag and
                        // the state reported back never drift apart.
                        if (eventListener != null && commentBody != null) {
                            isExpanded = !isExpanded;
                            // collapsed display shows at most three lines
                            int maxLines = commentBody.getLineCount();
                            // The value is capped at 3. A 7-line body gives 3, and a 2-line body
                            // keeps 2.
                            if (maxLines > 3) {
                                maxLines = 3;
                            }
                            int newMaxLines = isExpanded ? maxLines : commentBody.getLineCount();
                            // ObjectAnimator drives setMaxLines on the TextView with stepped int
                            // values over 200 ms.
                            ObjectAnimator.ofInt(commentBody, "maxLines", newMaxLines)
                                .setDuration(200)
                                    .start();
                            // The position comes from the body's tag, and the flag sent is the
                            // value after toggling.
                            eventListener.onCheckChanged(ref.pos, isExpanded);
                        }
                    }
                }
            }
        }
    };
}
