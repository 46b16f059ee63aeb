package com.brivevio.caster.videos.holders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoListAdapter;
import com.brivevio.caster.videos.thumbs.VideoInfoTask;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.MediaActionViewHolder;

/**
 * Card for one video. Variant 0 tints a color container from the resolved info and hides overflow
 * until then. Variant 1 stays on the dark scheme and shows resolution and alternate details.
 * Layout 0 takes the length text from the list item, other layouts from the resolved info.
 */
public class VideoCardViewHolder extends MediaActionViewHolder {

    private final View itemView;

    // -- view variant type -- //
    private final byte variant;

    // -- the layout style of the view holder -- //
    private final byte layout;

    // -- full item views -- //
    private final ImageView thumb;

    // -- fallback item (displayed when full thumbnail is not available) views -- //
    private final ImageView fallbackThumb;

    // -- displays the video length -- //
    private final TextView lengthText;

    // -- displays the video title -- //
    private final TextView titleText;

    // -- displays the video resolution -- //
    private final TextView resolutionText;

    // -- displays alternate details -- //
    private final TextView altDetailsText;

    // -- container behind the item thumbnail -- //
    private final FrameLayout thumbContainer;

    // -- colored container, only present in variant 0 -- //
    private final RelativeLayout colorContainer;
    // -- listener notified of item binds and clicks -- //
    private VideoListAdapter.ItemBindListener listener;

    /**
     * Clearing the listener stops pending image-load callbacks and clicks from reaching it, since
     * both check it for null.
     */
    @Override
    public void destroy() {
        super.destroy();
        this.listener = null;
    }

    // -- current color and scheme, used as animation start values -- //
    private int currentColor;
    private boolean darkScheme;

    /**
     * color and dark are the starting values the first color animation runs from.
     */
    public VideoCardViewHolder(final View holder, final AnimationConfig.Timings timings, final int color, final boolean dark, final byte variant, final byte layout) {
        super(holder, timings, dark, true);
        this.itemView = holder;
        this.variant = variant;
        this.layout = layout;
        this.thumb = (ImageView)this.itemView.findViewById(R.id.media_video_thumb);
        this.fallbackThumb = (ImageView)this.itemView.findViewById(R.id.media_video_fallback);
        this.lengthText = (TextView)this.itemView.findViewById(R.id.media_video_length);
        this.titleText = (TextView)this.itemView.findViewById(R.id.media_video_title);
        this.resolutionText = (TextView)this.itemView.findViewById(R.id.media_video_resolution);
        this.altDetailsText = (TextView)this.itemView.findViewById(R.id.media_video_alt_details);
        this.thumbContainer = (FrameLayout) this.itemView.findViewById(R.id.media_video_thumb_container);
        this.currentColor = color;
        this.darkScheme = dark;
        // Only variant 0 looks up the color container, and the variant 0 branch of bindVideoInfo
        // checks it for null.
        if(this.variant==0) {
            this.colorContainer = (RelativeLayout) this.itemView.findViewById(R.id.media_video_color_container);
        } else {
            this.colorContainer = null;
        }
    }

    /**
     * State 0 makes clicks a no-op until bindItem finishes.
     */
    @Override
    public void setInitialDisplay(final int offsetPosition) {
        this.currentState = 0;
        if(this.variant==0) {
            this.setOverflowVisible(false);
        }
    }

    /**
     * A null item hides the view. onItemBound fires once the image has loaded, or at once when
     * there is no image to load.
     */
    public void bindItem(final Context context, final int itemPosition, final ImageLoader imageLoader, final UnifiedListItem item, final boolean useMargin, final boolean useBottomPadding, final boolean hasOverflow, final VideoListAdapter.ItemBindListener listener) {
        if(item != null) {
            if(this.itemView instanceof CardView) {
                // -- style the card view -- //
                final Resources res = context.getResources();
                ViewUtils.styleCard(((CardView)this.itemView), ScreenUtils.dpToPx(res, 2), ViewUtils.resolveColor(res, R.color.full_white), 4);
                RecyclerView.LayoutParams innerParams;
                final RelativeLayout container = (RelativeLayout)this.itemView.findViewById(R.id.media_video_elevation_container);
                if(container != null) {
                    // The cast assumes the view's layout params are RecyclerView.LayoutParams. The
                    // margin is only changed when the layout has the elevation container.
                    innerParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
                    // -- top margin only when requested -- //
                    innerParams.topMargin = useMargin?ScreenUtils.dpToPx(res, 8):0;
                    this.itemView.setLayoutParams(innerParams);
                }
            }
            // -- initialize event listeners -- //
            this.onHaveEventListener(listener);
            // The load callback reads this field when it fires, so it reaches the listener of the
            // latest bind, or none after destroy.
            this.listener = listener;
            // -- we have up to two possible thumbnails to display -- //
            if(item.displayImage != null && item.displayImage.length() > 0) {
                // -- set thumbnail container background -- //
                this.thumbContainer.setBackgroundColor(ViewUtils.resolveColor(context.getResources(), R.color.full_white));
                // -- display full thumb -- //
                this.thumb.setVisibility(View.VISIBLE);
                // -- hide fallback -- //
                this.fallbackThumb.setVisibility(View.GONE);
                // -- load thumbnail -- //
                imageLoader.loadFull(item.displayImage, this.thumb, 200, new ImageLoader.LoadListener() {
                    @Override
                    public void onImageLoaded(ImageView target, Bitmap bitmap) {
                        if(VideoCardViewHolder.this.listener!=null) {
                            VideoCardViewHolder.this.listener.onItemBound(itemPosition);
                        }
                    }
                }, false);
            } else {
                // -- set thumbnail container background -- //
                this.thumbContainer.setBackgroundColor(ViewUtils.resolveColor(context.getResources(), R.color.secondary_black));
                // -- hide full thumb -- //
                this.thumb.setVisibility(View.GONE);
                // -- display fallback -- //
                this.fallbackThumb.setVisibility(View.VISIBLE);
                // -- still call on item bound so we trigger any listeners -- //
                if(this.listener!=null) {
                    this.listener.onItemBound(itemPosition);
                }
            }
            // -- set title text -- //
            this.titleText.setText(item.displayText!=null?item.displayText:"");
            // -- set if overflow button should show -- //
            this.setOverflowDisplayState(hasOverflow, false);
            // -- layout 0 takes the length from the item's secondary text -- //
            if (this.layout == 0) {
                if(item.secondary != null && item.secondary.length() > 0) {
                    // -- set video length info -- //
                    this.lengthText.setText(item.secondary);
                    this.lengthText.setVisibility(View.VISIBLE);
                } else {
                    this.lengthText.setVisibility(View.GONE);
                }
            }
            // -- variant 1 always uses the dark scheme -- //
            if(this.variant == 1) {
                // This only ever switches to dark, and nothing here returns variant 1 to the light
                // scheme.
                this.setIsDarkScheme(true);
            }
            // -- make item visible -- //
            this.itemView.setVisibility(View.VISIBLE);
            // -- associate our item view with our reference tag
            this.itemView.setTag(new BaseViewHolder.RefTag(itemPosition, (byte)0));
            // -- set on-click -- //
            this.itemView.setOnClickListener(this.itemClickListener);
            // -- bottom padding matches top padding when requested -- //
            this.itemView.setPadding(this.itemView.getPaddingLeft(), this.itemView.getPaddingTop(), this.itemView.getPaddingRight(), useBottomPadding?this.itemView.getPaddingTop():0);
            this.setIsFavourite(item.isFavourite);
            // -- update action click assignments for this position -- //
            this.actionClickAssignments(itemPosition);
            // Clicks are handled only while this is 1, and setInitialDisplay sets it back to 0.
            this.currentState = 1;
        } else {
            this.bindInvalidDataSet();
        }
    }

    /**
     * Variant 1 fills the resolution and alternate texts. Variant 0 moves the container and title
     * colors from the previous scheme to the resolved one. Resolution is shown only outside layout
     * 0.
     */
    public void bindVideoInfo(final Context context, final VideoInfoTask.VideoInfo info) {
        // -- duration is only shown here outside layout 0 -- //
        if(this.layout != 0) {
            if(info.duration != null && info.duration.length() > 0) {
                this.lengthText.setText(info.duration);
                this.lengthText.setVisibility(View.VISIBLE);
            } else {
                this.lengthText.setVisibility(View.GONE);
            }
        }
        // Variant 1 needs both text views, and when either is missing nothing beyond the length is
        // updated.
        if(this.resolutionText != null && this.altDetailsText != null && this.variant==1) {
            if(info.resolution != null && info.resolution.length() > 0 && this.layout != 0) {
                this.resolutionText.setText(info.resolution);
                this.resolutionText.setVisibility(View.VISIBLE);
            } else {
                this.resolutionText.setVisibility(View.GONE);
            }
            if(info.altText != null && info.altText.length() > 0) {
                this.altDetailsText.setText(info.altText);
                this.altDetailsText.setVisibility(View.VISIBLE);
            } else {
                this.altDetailsText.setVisibility(View.GONE);
            }
        } else if(this.variant==0 && this.colorContainer != null) {
            final Resources res = context.getResources();
            // The start color comes from the scheme of the previous bind, because darkScheme is
            // only updated at the end.
            final int startTextColor = ViewUtils.resolveColor(res, this.darkScheme ? R.color.secondary_black : R.color.primary_white);
            final int endTextColor = ViewUtils.resolveColor(res, info.schemeIsDark?R.color.secondary_black : R.color.primary_white);
            // Cached info carries skipAnimation, so restored colors are applied at once instead of
            // faded.
            if(!info.skipAnimation) {
                // -- fade in resolved color -- //
                Animations.backgroundColor(this.colorContainer, this.currentColor, info.color, ANIM.shortDuration, ANIM);
                // -- animate title text color change -- //
                Animations.textColor(this.titleText, startTextColor, endTextColor, ANIM.shortDuration, ANIM);
            } else {
                // -- set our new color -- //
                this.colorContainer.setBackgroundColor(info.color);
                // -- set our new text color -- //
                this.titleText.setTextColor(endTextColor);
            }
            // -- update all available play action icons in our view -- //
            this.setActionsColorScheme(context, info.schemeIsDark, !info.skipAnimation);
            // -- apply the scheme held before this update -- //
            this.setIsDarkScheme(this.darkScheme);
            // -- cache the new properties we wish to compare against -- //
            this.currentColor = info.color;
            // currentColor and darkScheme are stored last so every call above still sees the
            // previous values as its start point.
            this.darkScheme = info.schemeIsDark;
            // -- show the overflow button once the color is resolved -- //
            this.setOverflowVisible(true);
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if(this.itemView != null){
            // -- hide view if it's an invalid item -- //
            this.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * The position comes from the view's RefTag set in bindItem, not from the adapter.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // -- we're prepared, fire event -- //
            if(VideoCardViewHolder.this.currentState == 1 && VideoCardViewHolder.this.listener!=null && view != null) {
                final Object object = view.getTag();
                if(object instanceof BaseViewHolder.RefTag) {
                    final BaseViewHolder.RefTag ref = (BaseViewHolder.RefTag)object;
                    // -- retrieve view bounds -- //
                    final ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(VideoCardViewHolder.this.itemView, VideoCardViewHolder.this.thumb, true);
                    // -- offset bounds by the padding offset -- //
                    bounds.y -= VideoCardViewHolder.this.itemView.getPaddingBottom();
                    VideoCardViewHolder.this.listener.onItemClick(ref.pos, bounds);
                }
            }

        }
    };

}
