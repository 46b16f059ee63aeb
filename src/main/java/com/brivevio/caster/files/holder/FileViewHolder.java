package com.brivevio.caster.files.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.scan.FileUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.MediaActionViewHolder;

/**
 * View holder cell for file system entries in the list.
 * Directories show the small thumbnail; files show a loaded thumbnail image or a
 * color scheme-colored icon, with file size / modified date as body text.
 */
public class FileViewHolder extends MediaActionViewHolder implements View.OnClickListener {

    private final CardView card;
    private final IconView thumb;
    private final IconView smallThumb;
    private final TextView titleText;
    private final TextView secondaryText;
    /**
     * Pixel width of every file thumbnail; loaded images keep their aspect ratio at this width.
     */
    private final int thumbSize;
    private LocalFileInfo file;
    private FileListAdapter.ItemClickListener listener;

    /**
     * Creates a new view holder.
     *
     * @param v root view passed by the adapter's onCreateViewHolder
     * @param config animation timing configuration for state transitions
     * @param fileThumbSize Square thumbnail size in pixels for file items
     */
    public FileViewHolder(final View v, final AnimationConfig.Timings config, final int fileThumbSize) {
        super(v, config, true, true);

        this.card = (CardView) v;
        thumbSize = fileThumbSize;
        thumb = (IconView) card.findViewById(R.id.file_thumb);
        smallThumb = (IconView) card.findViewById(R.id.file_small_thumb);
        titleText = (TextView) card.findViewById(R.id.file_title);
        secondaryText = (TextView) card.findViewById(R.id.file_secondary);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Dropping the listener makes later clicks on a destroyed holder do nothing.
        listener = null;
    }

    @Override
    public void setInitialDisplay(final int state) {
        // Ignores state; resets to 0 so clicks are ignored until bindFile() runs.
        currentState = 0;
    }


    /**
     * Binds to the specified {@link LocalFileInfo} item from the adapter's data set.
     * Directories show the small thumbnail; files show a thumbnail image or a color
     * scheme-colored icon. The body text shows a duration, or the file size and
     * last-modified date when known.
     *
     * @param context host context for resource lookups.
     * @param imageLoader loads the item's thumbnail image.
     * @param position the file item's position in the adapter's data set.
     * @param item Browsable file or folder metadata
     * @param isOverflowVisible True if the overflow button should be permanently visible on this item.
     * @param callback Notified when the item is clicked
     * @param showActions True if action overflow button should be shown on non-directory items.
     */
    @SuppressLint("SetTextI18n")
    public void bindFile(final Context context, final ImageLoader imageLoader, final int position, final LocalFileInfo item, final boolean isOverflowVisible, final FileListAdapter.ItemClickListener callback, final boolean showActions) {
        if (item != null) {
            file = item;
            listener = callback;
            final int raisedSize = ScreenUtils.dpToPx(context, 2);
            ViewUtils.styleCard(card, raisedSize, -1, 4f);
            final Resources res = context.getResources();
            // Element 0 selects the color scheme (passed as a byte) and element 1 is the drawable
            // resource.
            final int[] iconAttrs = FileUtils.iconFor(file);
            final int icnRes = iconAttrs[1];

            // Directories show only the small thumbnail; the large one is hidden.
            if (item.isDirectory) {
                smallThumb.setVisibility(View.VISIBLE);
                thumb.setVisibility(View.GONE);
            }
            else {
                smallThumb.setVisibility(View.GONE);
                if (item.thumbnailUrl != null && item.thumbnailUrl.length() > 0) {
                    thumb.setVisibility(View.VISIBLE);
                    // Clears the background and padding left from the icon path when this holder
                    // is reused.
                    thumb.setBackgroundColor(0);
                    thumb.setPadding(0, 0, 0 ,0);
                    imageLoader.loadFull(item.thumbnailUrl, thumb, 180, new ImageLoader.LoadListener() {
                        @Override
                        public void onImageLoaded(final ImageView v, final Bitmap bmp) {
                            if (v != null && bmp != null) {
                                final int width = bmp.getWidth();
                                final int height = bmp.getHeight();
                                v.getLayoutParams().width = thumbSize;
                                final int orientation = BaseViewHolder.imageLayoutType(width, height);
                                // Orientation 2 gets a square frame; others scale by aspect ratio.
                                // Example: a 400x300 bitmap at thumbSize 200 gives height 150.
                                final int frameHeight = orientation == 2 ?
                                        thumbSize : Math.round((float)height / width * thumbSize);
                                v.getLayoutParams().height = frameHeight;
                            }
                        }
                    }, false);

                }
                else {
                    thumb.setVisibility(View.VISIBLE);
                    final ThumbnailHelper.ColorScheme scheme = ThumbnailHelper.loadColorScheme(res, (byte) iconAttrs[0]);
                    thumb.getLayoutParams().width = thumbSize;
                    thumb.getLayoutParams().height = thumbSize;
                    final int settingsPadding = ScreenUtils.dpToPx(res, 64);
                    // Centers a 64dp icon in the square. Example: thumbSize 240px with 64dp =
                    // 192px gives padding 24 on each side.
                    final int padding = Math.round((thumbSize - settingsPadding) / 2f);
                    thumb.setPadding(padding, padding, padding, padding);
                    thumb.setVectorIcon(icnRes, item.isDirectory ? ViewUtils.getColorCompat(context, R.color.primary_light_blue) : scheme.primaryColor);
                    // Theming is applied only on the icon path.
                    applyColorScheme(context);
                }
            }

            titleText.setText(GeneralUtils.trimTrailingSlash(item.name));

            // A positive sortIndex is shown as a duration and takes precedence over size and date.
            if (item.sortIndex > 0) {
                secondaryText.setText(TimeUtils.formatDuration(item.sortIndex));
            }
            else if (item.lastModified != 0 && item.size != 0) {
                // Reached only when both the date and the size are non-zero, so a zero-byte file
                // shows no body text.
                final String modified = FileUtils.formatDate(item.lastModified);
                final String prettyFileSize = FileUtils.formatSize(item.size);

                if (item.isDirectory) {
                    // sub tag is the last modified date for folders
                    secondaryText.setText(modified);
                }
                else {
                    // subtag is a combo of file size and last modified date
                    secondaryText.setText(prettyFileSize + " " + modified);
                }
            }
            else {
                // Cleared so a reused row doesn't keep the previous item's text.
                secondaryText.setText("");
            }

            // The tag carries the adapter position for this card.
            card.setTag(new BaseViewHolder.RefTag(position, 0));
            card.setOnClickListener(this);

            // showActions false turns overflow use off entirely. Directories only disable the
            // button. Files get favourite state and action clicks tied to this position.
            if (!showActions) {
                // actions disabled by the caller
                setUseOverflow(false);
                disableOverflow();
            }
            else if (item.isDirectory) {
                disableOverflow();
            }
            else {
                setIsFavourite(item.selected);
                setOverflowDisplayState(isOverflowVisible, false);
                actionClickAssignments(position);
            }

            // Set last, so onClick() accepts clicks only on a fully bound row.
            currentState = 1;
        }
        else {
            bindInvalidDataSet();
        }
    }

    /**
     * Prepares theming for default layout.
     *
     * @param context Typically the calling activity.
     */
    private void applyColorScheme(final Context context) {
        setIsDarkScheme(false);
        setActionsColorScheme(context, false, false);
    }

    @Override
    public void bindInvalidDataSet() {
        // INVISIBLE rather than GONE, so the row keeps its space in the list.
        if (card != null) {
            card.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Clicks are ignored until bindFile() has set currentState to 1.
        if (currentState == 1 && v != null) {
            if (listener != null) {
                listener.onItemClicked(file);
            }
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
