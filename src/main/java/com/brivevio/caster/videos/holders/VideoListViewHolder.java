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
 * Row for one video in list form, without overflow. bindVideoInfo always recolors the color
 * container without a null check, so every layout used here needs that container.
 */
public class VideoListViewHolder extends MediaActionViewHolder {

    private final View itemView;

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

    // -- displays alternate details -- //
    private final TextView altDetailsText;

    // -- container behind the item thumbnail -- //
    private final FrameLayout thumbContainer;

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
     * color and dark are the starting values for the first color animation.
     */
    public VideoListViewHolder(final View holder, final AnimationConfig.Timings timings, final int color, final boolean dark, final byte layout) {
        super(holder, timings, dark, true);
        // -- we don't use overflow in video list view -- //
        this.setUseOverflow(false);
        this.itemView = holder;
        this.layout = layout;
        this.thumb = (ImageView)this.itemView.findViewById(R.id.media_video_thumb);
        this.fallbackThumb = (ImageView)this.itemView.findViewById(R.id.media_video_fallback);
        this.lengthText = (TextView)this.itemView.findViewById(R.id.media_video_length);
        this.titleText = (TextView)this.itemView.findViewById(R.id.media_video_title);
        this.altDetailsText = (TextView)this.itemView.findViewById(R.id.media_video_alt_details);
        this.thumbContainer = (FrameLayout) this.itemView.findViewById(R.id.media_video_thumb_container);
        this.currentColor = color;
        this.darkScheme = dark;
        this.colorContainer = (RelativeLayout) this.itemView.findViewById(R.id.media_video_color_container);
    }

    /**
     * State 0 makes clicks a no-op until bindItem completes.
     */
    @Override
    public void setInitialDisplay(final int offsetPosition) {
        this.currentState = 0;
    }

    /**
     * A null item hides the view. onItemBound fires once the image has loaded, or at once when
     * there is no image.
     */
    public void bindItem(final Context context, final int itemPosition, final ImageLoader imageLoader, final UnifiedListItem item, boolean useMargin, final boolean useBottomPadding, final VideoListAdapter.ItemBindListener listener) {
        if(item != null) {
            final Resources res = context.getResources();
            if(this.itemView instanceof CardView) {
                // -- style the card view -- //
                ViewUtils.styleCard(((CardView)this.itemView), ScreenUtils.dpToPx(res, 2), ViewUtils.resolveColor(res, R.color.full_white), 4);
                RecyclerView.LayoutParams innerParams;
                final RelativeLayout elevationContainer = (RelativeLayout)this.itemView.findViewById(R.id.media_video_elevation_container);
                if(elevationContainer != null) {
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
                this.thumbContainer.setBackgroundColor(ViewUtils.resolveColor(res, R.color.full_white));
                // -- display full thumb -- //
                this.thumb.setVisibility(View.VISIBLE);
                // -- hide fallback -- //
                this.fallbackThumb.setVisibility(View.GONE);
                // -- load thumbnail -- //
                imageLoader.loadFull(item.displayImage, this.thumb, 200, new ImageLoader.LoadListener() {
                    @Override
                    public void onImageLoaded(ImageView target, Bitmap bitmap) {
                        if(VideoListViewHolder.this.listener!=null) {
                            VideoListViewHolder.this.listener.onItemBound(itemPosition);
                        }
                    }
                }, false);
            } else {
                // -- set thumbnail container background -- //
                this.thumbContainer.setBackgroundColor(ViewUtils.resolveColor(res, R.color.secondary_black));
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
            // In layout 0 the alternate details carry the item's secondary text and the length
            // view stays hidden. bindVideoInfo keeps that text but still shows and recolors the
            // view.
            if (this.layout == 0) {
                // -- set text in case it's shown -- //
                this.altDetailsText.setText(item.secondary);
                // -- hide duration text (the alternate details view displays its info) -- //
                this.lengthText.setVisibility(View.GONE);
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
            // Clicks are handled only while this is 1.
            this.currentState = 1;
        } else {
            this.bindInvalidDataSet();
        }
    }

    /**
     * Outside layout 0 this sets the length and alternate texts. In every layout it moves the
     * background and text colors from the previous scheme to the resolved one.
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
        final Resources res = context.getResources();
        if(this.altDetailsText != null) {
            boolean altIsHidden = false;
            // -- outside layout 0 the alt details show the resolution or the alternate text -- //
            if(this.layout != 0) {
                String altStr;
                // A non-null resolution wins even when empty, and then the view is hidden without
                // trying altText.
                if(info.resolution != null) {
                    altStr = info.resolution;
                } else {
                    altStr = info.altText;
                }
                if (altStr != null && altStr.length() > 0) {
                    // -- set alternate text -- //
                    this.altDetailsText.setText(altStr);
                } else {
                    // -- hide view -- //
                    this.altDetailsText.setVisibility(View.GONE);
                    altIsHidden = true;
                }
            }
            // In layout 0 the flag stays false, so the view is always shown and recolored.
            if(!altIsHidden) {
                this.altDetailsText.setVisibility(View.VISIBLE);
                // Alternate details use the secondary colors, while the title below uses the
                // primary ones.
                final int startColor = ViewUtils.resolveColor(res, this.darkScheme ? R.color.secondary_black : R.color.secondary_white);
                final int endColor = ViewUtils.resolveColor(res, info.schemeIsDark ? R.color.secondary_black : R.color.secondary_white);
                if(!info.skipAnimation) {
                    // -- animate from the current scheme's text color
                    Animations.textColor(this.altDetailsText, startColor, endColor, ANIM.shortDuration, ANIM);
                } else {
                    this.altDetailsText.setTextColor(endColor);
                }
            }
        }
        final int startTextColor = ViewUtils.resolveColor(res, this.darkScheme ? R.color.primary_black : R.color.primary_white);
        final int endTextColor = ViewUtils.resolveColor(res, info.schemeIsDark?R.color.primary_black:R.color.primary_white);
        // Cached info carries skipAnimation, so restored colors are applied at once.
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
        // currentColor and darkScheme are stored last so every call above still sees the previous
        // values as its start point.
        this.darkScheme = info.schemeIsDark;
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
            if(VideoListViewHolder.this.currentState == 1 && VideoListViewHolder.this.listener!=null && view != null) {
                final Object object = view.getTag();
                if(object instanceof BaseViewHolder.RefTag) {
                    final BaseViewHolder.RefTag ref = (BaseViewHolder.RefTag)object;
                    // -- retrieve view bounds -- //
                    final ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(VideoListViewHolder.this.itemView, VideoListViewHolder.this.thumb, true);
                    // -- offset bounds by the padding offset -- //
                    bounds.y -= VideoListViewHolder.this.itemView.getPaddingBottom();
                    VideoListViewHolder.this.listener.onItemClick(ref.pos, bounds);
                }
            }

        }
    };

}
