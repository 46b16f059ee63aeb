/*
 * Binds one LocalFileInfo to a list row and forwards taps on it to an ItemClickListener. A
 * non-empty thumbnailUrl is loaded into the round thumbnail; otherwise a vector icon from
 * FileUtils is tinted, light blue for directories and the type's scheme color for files. The row
 * also shows the name without its trailing slash, an optional duration line and overflow actions.
 * currentState is 0 after setInitialDisplay and 1 after a successful bindFile, and onClick reports
 * the file only in state 1.
 */
package com.brivevio.caster.files.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.scan.FileUtils;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.MediaActionViewHolder;

/**
 * view holder for a single file entry.
 */
public class FileViewHolder2
        extends MediaActionViewHolder
        implements View.OnClickListener {

    /**
     * Set on each successful bind; onClick passes the bound file to it.
     */
    private FileListAdapter.ItemClickListener listener;
    private LocalFileInfo file;
    private final View rootView;
    private final CircleImageView thumbView;
    private final IconView genericThumb;
    private final TextView titleView, secondaryView;


    /**
     * @param itemView  root view of the holder
     * @param animation animation timings handed to the base holder
     */
    public FileViewHolder2(View itemView, AnimationConfig.Timings animation) {
        super(itemView, animation, true, true);
        rootView = itemView;
        // thumbView and genericThumb are alternatives: each bind makes one of them VISIBLE and the
        // other GONE.
        thumbView = (CircleImageView) rootView.findViewById(R.id.file_thumb);
        this.genericThumb = (IconView) rootView.findViewById(R.id.file_generic_thumb);
        this.titleView = (TextView) rootView.findViewById(R.id.file_title);
        this.secondaryView = (TextView) rootView.findViewById(R.id.file_secondary);
    }


    @Override
    public boolean useRipple() {
        return true;
    }


    @Override
    public void setInitialDisplay(int initial) {
        // The argument is ignored; state 0 makes onClick do nothing until bindFile completes and
        // sets it to 1.
        currentState = 0;
    }


    /**
     * binds a file to this holder.
     *
     * @param context         context used for resources
     * @param loader          loader for the thumbnail
     * @param position        adapter position
     * @param fileInfo        file to display
     * @param overflowVisible whether the overflow is shown
     * @param clickListener   listener receiving clicks
     * @param useOverflow     whether the overflow is used at all
     */
    public void bindFile(Context context, ImageLoader loader, int position,
                         LocalFileInfo fileInfo, boolean overflowVisible, FileListAdapter.ItemClickListener clickListener, boolean useOverflow) {

        // A null file or context hides the row through bindInvalidDataSet and leaves currentState
        // unchanged.
        if (fileInfo != null && context != null) {
            file = fileInfo;
            this.listener = clickListener;

            // Both null and "" fall through to the generic icon; only a non-empty URL is loaded,
            // requested at size 180.
            if (fileInfo.thumbnailUrl != null && fileInfo.thumbnailUrl.length() > 0) {
                loader.loadSized(fileInfo.thumbnailUrl, thumbView, 180);
                thumbView.setVisibility(View.VISIBLE);
                genericThumb.setVisibility(View.GONE);

            } else {
                // Element 0 of the returned array is narrowed to a byte to pick the color scheme,
                // and element 1 is the vector icon drawn in genericThumb.
                int[] fileDrawable = FileUtils.iconFor(fileInfo);
                final ThumbnailHelper.ColorScheme scheme = ThumbnailHelper.loadColorScheme(context.getResources(), (byte)fileDrawable[0]);
                // Directories always get the fixed light blue, so the scheme only affects files.
                genericThumb.setVectorIcon(fileDrawable[1], fileInfo.isDirectory ? ViewUtils.getColorCompat(context, R.color.primary_light_blue) : scheme.primaryColor);
                genericThumb.setVisibility(View.VISIBLE);
                genericThumb.setTag(new BaseViewHolder.RefTag(position, 0));
                // The generic icon has the same click handler as the row, so a tap on it also
                // reports the file.
                genericThumb.setOnClickListener(this);
                thumbView.setVisibility(View.GONE);
            }

            titleView.setText(GeneralUtils.trimTrailingSlash(fileInfo.name));
            // Only a positive sortIndex is shown, formatted as a duration; 0 or a negative value
            // hides the secondary line.
            if (fileInfo.sortIndex > 0) {
                secondaryView.setVisibility(View.VISIBLE);
                secondaryView.setText(TimeUtils.formatDuration(fileInfo.sortIndex));
            } else {
                secondaryView.setVisibility(View.GONE);
            }

            // setup the root view.
            rootView.setTag(new BaseViewHolder.RefTag(position, 0));
            rootView.setOnClickListener(this);

            // configure the overflow if enabled
            if (!useOverflow) {
                // With overflow off, both calls run so the overflow is turned off and also
                // disabled for this row.
                setUseOverflow(false);
                disableOverflow();

            } else if (fileInfo.isDirectory) {
                // Directories never get overflow actions, even when useOverflow is true.
                disableOverflow();
            } else {
                // For files, the favourite mark comes from the selected flag and the overflow is
                // shown or hidden as overflowVisible says before actions are wired to this
                // position.
                setIsFavourite(fileInfo.selected);
                setOverflowDisplayState(overflowVisible, false);
                actionClickAssignments(position);
            }

            // Set last so clicks are forwarded only after every view above is configured.
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }

    }


    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            // GONE removes the row from layout, so an entry without data takes no space in the
            // list.
            rootView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {

        // Both the root view and the generic icon end up here; the file reported is whichever
        // bindFile stored last.
        if (currentState == 1) {
            listener.onItemClicked(file);
        }
    }

}
