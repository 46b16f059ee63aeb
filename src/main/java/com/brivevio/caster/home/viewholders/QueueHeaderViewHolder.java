/*
 * Drives the queue tab's header row. The row shows the queued item count and switches between a
 * clear/save button bar and a save-to-playlist bar holding a text field with OK and cancel. bind
 * stores the timings, resources and QueueTabCallback, applies the given mode without animation and
 * returns a CountListener through which the caller later pushes new counts. Taps on save, cancel
 * and OK all go through animateSaveMode. That method swaps the two bars, records the mode and
 * reports it to the callback as onDragEnabledChanged.
 */
package com.brivevio.caster.home.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.home.fragment.QueueTab.QueueTabCallback;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class QueueHeaderViewHolder extends BaseViewHolder {

    private final ImageView okButton;
    private final ImageView cancelButton;
    private final TextView count;
    private Resources resources;
    private final IconView clearButton;
    private final IconView saveButton;
    private final RelativeLayout buttonsContainer;
    private final RelativeLayout saveContainer;
    private final BackHandleEditText editText;
    private QueueTabCallback listener;
    private Timings queue;
    /**
     * Records which bar is showing; true means the save-to-playlist bar is visible.
     */
    private boolean saveMode = false;

    public interface CountListener {
        void onCountChanged(int count);
    }

    private final CountListener countListener = new CountListener() {
        @Override
        public void onCountChanged(int count) {
            setCount(count);
        }
    };

    public QueueHeaderViewHolder(View view) {
        super(view);

        count = (TextView) view.findViewById(R.id.home_queue_header_secondary);
        clearButton = (IconView) view.findViewById(R.id.home_queue_header_clear_button);
        saveButton = (IconView) view.findViewById(R.id.home_queue_header_save_to_playlist_button);
        buttonsContainer = (RelativeLayout) view.findViewById(R.id.home_queue_header_buttons_container);
        saveContainer = (RelativeLayout) view.findViewById(R.id.home_queue_header_save_to_playlist_container);
        editText = (BackHandleEditText) view.findViewById(R.id.home_queue_header_save_to_playlist_edittext);
        cancelButton = (ImageView) view.findViewById(R.id.home_queue_header_save_to_playlist_cancel);
        okButton = (ImageView) view.findViewById(R.id.home_queue_header_save_to_playlist_okay);
    }

    public CountListener bind(Timings queue, Resources resources, int numQueuedItems, QueueTabCallback listener, boolean dragEnabled) {
        // If any argument is null, nothing is stored or wired, but the count listener is still
        // returned.
        if (queue != null && resources != null && listener != null) {
            this.queue = queue;
            this.resources = resources;
            this.listener = listener;
            // The field already matches dragEnabled at this point, so it is the forced call below
            // that applies the visibilities and notifies the callback.
            this.saveMode = dragEnabled;

            this.animateSaveMode(dragEnabled, false, true);
            this.setCount(numQueuedItems);

            this.clearButton.setOnClickListener(this.clearClickListener);
            this.saveButton.setOnClickListener(this.saveClickListener);

            this.okButton.setOnClickListener(this.okClickListener);
            this.cancelButton.setOnClickListener(this.cancelClickListener);
        }

        return countListener;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    @Override
    public void setInitialDisplay(int i) {}

    private void setCount(int numQueuedItems) {
        if (this.count != null && this.resources != null) {
            this.count.setText(this.resources.getString(R.string.count_items, Integer.toString(numQueuedItems)));
        }
    }

    private final View.OnClickListener clearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onCloseRequested();
            }
        }
    };

    private void animateSaveMode(final boolean saveMode, final boolean animate, final boolean force) {
        // Returns early only when the mode is unchanged and either the call is not forced or no
        // resources are set yet. A forced call with resources always reapplies the state, which is
        // how bind sets up the views.
        if (saveMode == this.saveMode && (!force || this.resources == null)) {
            return;
        }

        // Forced or non-animated calls just flip visibility: save mode hides the button bar and
        // shows the save bar, and the reverse happens otherwise.
        if (force || !animate) {
            int visibility = saveMode ? View.GONE : View.VISIBLE;

            this.buttonsContainer.setVisibility(visibility);
            this.saveContainer.setVisibility(saveMode ? View.VISIBLE : View.GONE);
        } else {
            // The slide distance is the button bar's current width. Entering save mode, the button
            // bar is given padding and minus that width, and the save bar gets width plus padding,
            // then padding; leaving swaps each pair. For example, a width of 200px with 16dp at a
            // density of 2 (32px) gives the buttons 32 and -200 and the save bar 232 and 32.
            final int halfControlSlot = this.buttonsContainer.getWidth();
            final int padding = ScreenUtils.dpToPx(this.resources, 16);

            Animations.x(this.buttonsContainer, saveMode ? padding : -halfControlSlot,
                    saveMode ? -halfControlSlot : padding , null, this.queue.shortDuration, this.queue);

            Animations.x(this.saveContainer, saveMode ? halfControlSlot + padding : padding,
                    !saveMode ? halfControlSlot + padding : padding , null, this.queue.shortDuration, this.queue);

        }

        this.saveMode = saveMode;

        if (this.listener != null) {
            listener.onDragEnabledChanged(saveMode);
        }
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            animateSaveMode(true, true, false);
        }
    };

    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitPlaylistName();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            animateSaveMode(false, true, false);
        }
    };

    private void submitPlaylistName() {
        if (this.editText != null && this.listener != null) {
            String playlistName = this.editText.getText().toString();

            // An empty name calls nothing on the listener, but the header still leaves save mode.
            if (playlistName.length() > 0) {
                this.listener.onItemPlayed(playlistName);
            }

            animateSaveMode(false, true, false);
        }
    }

    @Override
    public void bindInvalidDataSet() {
    }

}
