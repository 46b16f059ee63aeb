/*
 * Drives the header of the playlist management screen, which shows a playlist's name and video
 * count and can switch to an inline editor for name, description and privacy. bindHeader stores
 * the context, listener, playlist and privacy codes, fills the display and edit views, and wires
 * the four buttons. It returns a VideoCountListener that later rewrites the count text. Edit calls
 * setEditMode(true) to slide the buttons away and expand the editor, cancel reverses that, and
 * save reports the edited values through savePlaylist before reversing. Delete passes the bound
 * playlist to the listener's onItemLiked.
 */
package com.brivevio.caster.hqcp.holders;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Custom header view holder for the playlist management screen
 */

public class PlaylistHeaderViewHolder extends BaseViewHolder {

    /**
     * Handed back by bindHeader so the owner can push a new video count into the header after
     * binding.
     */
    public interface VideoCountListener {
        void onVideoCountChanged(int count);
    }

    private final RelativeLayout root;
    private final RelativeLayout buttonsContainer;
    private final RelativeLayout editContainer;
    private final TextView nameText;
    private final TextView secondaryText;
    private final ImageView editButton;
    private final IconView deleteButton;
    private final EditText nameEdit;
    private final EditText descriptionEdit;
    private final Spinner statusSpinner;
    private final ImageView cancelButton;
    private final IconView saveButton;
    /**
     * Supplies shortDuration for both edit-mode animations and is also passed to each Animations
     * call.
     */
    private final AnimationConfig.Timings animationHost;

    /**
     * These fields are set by bindHeader and read by setEditMode, savePlaylist and the listeners;
     * while they are null, those paths fall through their null checks and do nothing.
     */
    private Context context;
    private ActionListener playlistListener;
    private FeedJson.MediaItem playlist;
    /**
     * Privacy codes in spinner order, so spinner position i maps back to privacyOptions[i] on
     * save.
     */
    private byte[] privacyOptions;



    /**
     * Clears only the listener and context, which disables later saves, count updates and
     * edit-mode switches; the bound playlist and the views are kept.
     */
    @Override
    public void destroy() {
        this.playlistListener = null;
        this.context = null;
    }

    public PlaylistHeaderViewHolder(RelativeLayout root, AnimationConfig.Timings host) {
        super(root);
        this.root = root;
        this.buttonsContainer = (RelativeLayout) this.root.findViewById(
                R.id.hqcp_playlist_management_header_buttons_container);
        this.editContainer = (RelativeLayout) this.root.findViewById(
                R.id.hqcp_playlist_management_header_edit_container);
        this.nameText = (TextView) this.root.findViewById(R.id.hqcp_playlist_management_header_name);
        this.secondaryText = (TextView) this.root.findViewById(
                R.id.hqcp_playlist_management_header_secondary);
        this.editButton = (ImageView) this.root.findViewById(R.id.hqcp_playlist_management_action_edit);
        this.deleteButton = (IconView) this.root.findViewById(R.id.hqcp_playlist_management_action_delete);
        this.nameEdit = (EditText) this.root.findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext);
        this.descriptionEdit = (EditText) this.root.findViewById(R.id.hqcp_playlist_management_header_edit_description_edittext);
        this.statusSpinner = (Spinner) this.root.findViewById(R.id.hqcp_playlist_management_header_edit_status_spinner);
        this.cancelButton = (IconView) this.root.findViewById(R.id.hqcp_playlist_management_header_edit_cancel);
        this.saveButton = (IconView) this.root.findViewById(R.id.hqcp_playlist_management_header_edit_okay);
        this.animationHost = host;
    }

    @Override
    public void setInitialDisplay(int type) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple() { return false; }

    /**
     * Always returns countListener, even when the null checks skip binding; its calls then act on
     * whatever an earlier successful bind stored, or do nothing.
     */
    public VideoCountListener bindHeader(Context context, FeedJson.MediaItem playlist,
                              Resources res, ActionListener listener, byte[] privacyOptions) {
        if (playlist != null && this.root != null && context != null) {
            this.context = context;
            this.playlistListener = listener;
            this.playlist = playlist;
            this.privacyOptions = privacyOptions;
            this.root.setBackgroundColor(ViewUtils.resolveColor(res, R.color.positive_red));
            this.nameText.setText((playlist.title != null) ? playlist.title : "");
            this.secondaryText.setText(res.getString(R.string.count_videos,
                    Integer.toString(playlist.playlistItemCount)));
            // The edit fields are overwritten only for non-null values, so a null title or
            // description leaves the field's existing text in place.
            if (playlist.title != null) {
                this.nameEdit.setText(playlist.title);
            }
            if (playlist.description != null) {
                this.descriptionEdit.setText(playlist.description);
            }

            // add the privacy options to the spinner
            if (this.statusSpinner != null && privacyOptions != null) {
                ArrayAdapter<String> spinnerAdapter =
                        new ArrayAdapter<>(context, R.layout.dropdown_container_item_darkbg);
                // Stays -1 when the playlist's privacy code is absent from the options, and in
                // that case the spinner keeps its default selection.
                int index = -1;
                for(int i = 0, size = privacyOptions.length; i < size; i++) {
                    byte code = privacyOptions[i];
                    // Example: options {1, 2, 3} with playlist.privacy 2 give index 1, so the
                    // spinner opens on the private label; if a code repeats, the last match wins.
                    if (playlist.privacy == code) {
                        index = i;
                    }
                    // Codes 0 to 3 each add one label, and any other code adds none.
                    switch (code) {
                        case 0:
                            spinnerAdapter.add(res.getString(R.string.privacy_default));
                            break;
                        case 1:
                            spinnerAdapter.add(res.getString(R.string.privacy_public));
                            break;
                        case 2:
                            spinnerAdapter.add(res.getString(R.string.privacy_private));
                            break;
                        case 3:
                            spinnerAdapter.add(res.getString(R.string.privacy_unlisted));
                            break;
                        default:
                            break;
                    }
                }
                spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item);
                this.statusSpinner.setAdapter(spinnerAdapter);
                if (index >= 0) {
                    this.statusSpinner.setSelection(index);
                }
            }

            // The listeners are final fields, so repeated binds reattach the same instances.
            this.editButton.setOnClickListener(this.editClickListener);
            this.deleteButton.setOnClickListener(this.deleteClickListener);
            this.cancelButton.setOnClickListener(this.cancelClickListener);
            this.saveButton.setOnClickListener(this.saveClickListener);
        }

        return this.countListener;
    }

    /**
     * Switches between a display state, with the buttons at x = 16dp and the editor collapsed, and
     * an edit state, with the buttons at x = screen width and the editor at its natural height.
     * Example: on a 1080px-wide screen at density 3, entering edit moves the buttons from x=48 to
     * x=1080 and grows the editor from 0 to its measured height; leaving reverses both.
     */
    private void setEditMode(boolean edit) {
        if (this.buttonsContainer != null && this.editContainer != null && context != null) {
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            float rightMarginXTrans = (metrics.widthPixels);
            int sixteenDp = ScreenUtils.dpToPx(res, 16);
            float startingX = (edit) ? sixteenDp : rightMarginXTrans;
            float endingX = (!edit) ? sixteenDp : rightMarginXTrans;
            // Measuring with UNSPECIFIED specs gives the editor's full content height even while
            // its current height is 0, so both directions animate to the same size.
            this.editContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int measuredHeight = this.editContainer.getMeasuredHeight();
            Animations.x(this.buttonsContainer, startingX, endingX, null,
                    this.animationHost.shortDuration, animationHost);
            Animations.height(this.editContainer, edit ? 0 : measuredHeight,
                    edit ? measuredHeight : 0, null, this.animationHost.shortDuration,
                    measuredHeight, animationHost);
            // Entering edit focuses the name field and asks for the soft keyboard. Leaving hides
            // the keyboard using the name field's window token.
            InputMethodManager im = (InputMethodManager)
                    this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                if (edit) {
                    this.nameEdit.requestFocus();
                    im.showSoftInput(this.nameEdit, 1);
                } else {
                    im.hideSoftInputFromWindow(this.nameEdit.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Reports the edited title, description and chosen privacy code for the bound playlist. It is
     * skipped entirely if any edit view, the listener or the privacy codes are missing.
     */
    private void savePlaylist() {
        if (this.nameEdit != null && this.descriptionEdit != null && this.statusSpinner != null
                && this.playlistListener != null && this.privacyOptions != null) {
            String title = this.nameEdit.getText().toString();
            String description = this.descriptionEdit.getText().toString();
            int index = this.statusSpinner.getSelectedItemPosition();
            // Any position outside the codes array, including -1 when nothing is selected, falls
            // back to code 0. Example: position 1 with options {1, 2, 3} yields privacy 2.
            byte privacy = (index >= 0 && index < this.privacyOptions.length)
                    ? this.privacyOptions[index] : (byte) 0;
            this.playlistListener.onItemAction(this.playlist, title, privacy, description);
            if (this.nameText != null) {
                // Shows the new title at once rather than waiting for the header to be rebound.
                this.nameText.setText(title); // proactive ui
            }
        }
    }

    /**
     * Writes the count into the bound playlist as well as the text, so a later bind of the same
     * object shows the new count.
     */
    private final VideoCountListener countListener = new VideoCountListener() {
        @Override
        public void onVideoCountChanged(int count) {
            if (context != null && secondaryText != null && playlist != null) {
                playlist.playlistItemCount = count;
                Resources res = context.getResources();
                secondaryText.setText(res.getString(R.string.count_videos, Integer.toString(count)));
            }
        }
    };

    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setEditMode(true);
        }
    };

    /**
     * Delete is forwarded as onItemLiked with the bound playlist; a null listener ignores the
     * click.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playlistListener != null) {
                playlistListener.onItemLiked(playlist);
            }
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setEditMode(false);
        }
    };

    /**
     * The values are sent first, then the editor collapses and the keyboard is hidden.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            savePlaylist();
            setEditMode(false);
        }
    };
}
