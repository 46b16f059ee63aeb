package com.brivevio.caster.viewholders;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.ScreenUtils;

/**
 * base class for all application generated viewholders. their basic function
 * is to enable binding of data objects to the display.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Position pair stored as a view tag, so one shared click listener can tell which item (pos)
     * and which sub-item (subPos) was clicked. The grid and list holders here always pass 0 for
     * subPos.
     */
    public final static class RefTag {

        public final int pos;
        public final int subPos;

        public RefTag(int pos, int subPos) {
            this.pos = pos;
            this.subPos = subPos;
        }
    }

    //indicates that the image/icon within a ViewHolder is either a landscape
    //or portrait aspect ratio
    final static byte IMAGE_PORTRAIT = 0, IMAGE_LANDSCAPE = 1;
    //indicates an image/icon having a socare/box aspect ratio
    protected final static byte IMAGE_BOX = 2;
    //the current state of the ViewHolder
    protected final static byte STATE_WAITING = 0, STATE_BOUND = 1;
    /**
     * Defaults to 0, which equals STATE_WAITING. The click handlers here act only once a subclass
     * has set it to STATE_BOUND after a valid bind.
     */
    protected byte currentState;

    /**
     * base class that represents a listener for informing the UI or some other
     * part of the application of an event with a BaseViewHolder descendant.
     */
    public interface BaseViewHolderEventListener {
        //things all viewholders share goes here.
    }

    /**
     * event listener specific to a viewholder that has a single set of actions
     * (favourite/playlist etc). i.e. MediaInfo, search result etc.
     */
    public interface SingleViewHolderEventListener extends BaseViewHolderEventListener {
        //a user has clicked an item
        void onItemClick(final int position);
        //a user has clicked an item, with the bounds of its view
        void onItemClick(final int position,
                         final ScreenUtils.ViewBounds viewBounds);
        //a user has clicked an item, with the bounds of its view and a transition listener
        void onItemClick(final int position,
                         final ScreenUtils.ViewBounds viewBounds,
                         final TransitionReadyListener transitionReadyListener);
        //applies the selected action to the media
        void onActionClick(final byte action,
                           final int position);
        //dispatches a change in the overflow or icons visibility
        void onOverflowStateChange(final boolean isOverflowing,
                                   final int position);
    }

    /**
     * event listener specific to a viewholder that has multiple sets of actions
     */
    public interface MultiViewHolderEventListener extends BaseViewHolderEventListener {
        //a user has clicked an item in a viewholder section
        void onItemClick(final int position,
                         final int subPosition,
                         final ScreenUtils.ViewBounds bounds);
        //a user has clicked the main image in a viewholder section (channel icon etc)
        void onHeadClick(final int position);
        //applies the selected action to the media
        void onActionClick(final byte action,
                           final int position,
                           final int subPosition);
        //dispatches a change in the overflow or icons visibility
        void onOverflowStateChange(final boolean isOverflowing,
                                   final int position,
                                   final int subPosition);
    }

    /**
     * event listener specific to the header viewholder.
     */
    public interface HeaderViewHolderEventListener extends BaseViewHolderEventListener {
        //indicates that a subscription toggle happened, returns true or false
        boolean onSubscriptionToggle();
        //indicates that the user wants to singout
        void onSignout();
    }

    /**
     * listens for user click in the hqcp and passes a media item
     */
    public interface HQCPResultClickListener {
        void onClick(final FeedJson.MediaItem item);
    }

    /**
     * listens for a user click and the information for the corresponding media
     * is passed back
     */
    public interface MediaRecordClickListener {
        void onClick(final MediaItem item);
    }

    /**
     * passes the click position in a list item
     */
    public interface SimpleItemClickListener {
        void onClick(final int itemPosition);
    }

    /**
     * sends a notification when the transition layer has initialized and is
     * ready to be animated
     */
    public interface TransitionReadyListener {
        void onReady();
    }

    //the view
    protected BaseViewHolder(final View itemView) {
        //obtain the root view
        super(itemView);
        //initialize ripple if it's available
        if (useRipple()) {
            // useRipple() runs from this constructor before subclass fields are assigned, so an
            // override must return a constant and must not read instance fields.
            lollipopRipple(itemView);
        }
    }

    /**
     * returns whether or not the current state of the ViewHolder has an image
     * or icon that is in a portrait, landscape or square configuration.
     * @param width width of the image to be displayed
     * @param height height of the image to be displayed
     * @return IMAGE_BOX when width and height are within 10% of each other,
     * otherwise IMAGE_LANDSCAPE or IMAGE_PORTRAIT.
     */
    public static byte imageLayoutType(final int width, final int height) {
        //whether or not the image is landscape based on it's height and width
        final boolean isLandscape = width > height ? true : false;
        //the absolute difference between the width and height
        final int diff = (width > height) ?
                width - height : height - width;
        //whether or not the image is a box/square by checking a 10% tolerance
        //on the width and height. if outside this tolereance then then the
        //image is either a landscape or portrait
        final boolean isBoxLayout = (isLandscape) ?
                diff < Math.round((float)width * 0.1f) :
                diff < Math.round((float)height * 0.1f);
        //the result to be returned to the caller
        byte result;
        //width and height are close enough to be treated as a box
        if(isBoxLayout) {
            // The tolerance is 10% of the longer side, rounded. For example, 1000x950 gives diff
            // 50 < 100, so it is a box; 1000x900 gives diff 100, not < 100, so it is landscape.
            // Equal sides count as non-landscape, so a square is a box only when round(side*0.1) >
            // 0, that is side >= 5.
            result = IMAGE_BOX;
        //an image was passed, landscape, it has no boxing
        } else if(isLandscape) {
            result = IMAGE_LANDSCAPE;
        //an image was passed and it's a portrait, no visible boxing
        } else {
            // Reached when height >= width outside the tolerance, including squares smaller than 5
            // and 0x0.
            result = IMAGE_PORTRAIT;
        }
        //return the layout type
        return result;
    }

    //applies a ripple foreground on api 23 and above
    private void lollipopRipple(final View itemView) {
        // View.setForeground is available from API 23, so on older levels no ripple is set even
        // when useRipple() returns true.
        if (itemView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A ColorStateList with a single empty state set matches every state, so this one
            // colour is used in all states.
            itemView.setForeground(new RippleDrawable(new ColorStateList(new int[][]{new int[0]},
                    new int[]{0xAA445566}), null, null));
        }
    }

    /**
     * used by each ViewHolder to set any necessary state related data before
     * it is bound to the data set.
     *
     * @param viewType the type of ViewHolder as determined by the Adapter
     */
    public void setInitialDisplay(final int viewType) {

    }

    //by default, it's off
    protected boolean useRipple() {
        // Subclasses return true to get the ripple. The value is read once, from the constructor.
        return false;
    }

    /**
     * invoked when a new ViewHolder is required and there isa invalid data set
     * to display to the user.
     */
    public void bindInvalidDataSet() {

    }

    /**
     * No-op by default, so holders without header text can leave it alone.
     */
    public void setHeaderText(final int position, final String text) {

    }

    /**
     * here to be overloaded.
     */
    public void destroy() {

    }
}
