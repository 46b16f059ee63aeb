package com.brivevio.caster.vimeo.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.AlbumEntry;
import com.brivevio.caster.vimeo.fragments.AccountPlaylistsFragment.PlaylistListener;

/**
 * Handles all of the logic for the header section of the
 * playlist management screen.
 */
public class PlaylistHeaderViewHolder extends BaseViewHolder
{
    /**
     * Set by bind. Context and listener are cleared again by destroy, while playlist is kept.
     */
    private Context context;
    private AlbumEntry playlist;
    /**
     * Looked up once in the constructor. Any of these is null if the layout lacks the id.
     */
    private final RelativeLayout container, buttonsContainer, editContainer, editStatusContainer;
    private final TextView nameView, secondaryView;
    private final ImageView editButton, cancelButton;
    private final IconView deleteButton, saveButton;
    private final EditText nameEdit, descriptionEdit;
    private final Spinner statusSpinner;
    private final Timings captioningTimings;
    private PlaylistListener listener;

    /**
     * Interface callback for when content count updates
     */
    public interface CountListener
    {
        void onCountChanged(int count);
    }

    /**
     * Callback for when the count of the inner array has been changed
     */
    private final CountListener countListener = new CountListener()
    {
        @Override
        public void onCountChanged(int count)
        {
            // Calls before a successful bind or after destroy are dropped, and the playlist's
            // count is not updated in that case either.
            if(context == null || secondaryView == null || playlist == null) return;

            // update playlist's video count
            playlist.videoCount = count;

            // update the UI
            Resources res = context.getResources();
            // The count is turned into a string before it fills the count_videos resource.
            secondaryView.setText(res.getString(R.string.count_videos, Integer.toString(count)));
        }
    };

    /**
     * Sets up all of the initial instances required to manage this view holder.
     * @param container the root container
     * @param captioningTimings animation timings passed to the animations
     */
    public PlaylistHeaderViewHolder(RelativeLayout container,
                                    Timings captioningTimings)
    {
        // call parent
        super(container);

        // store components
        this.container = container;
        this.buttonsContainer = (RelativeLayout)container
            .findViewById(R.id.hqcp_playlist_management_header_buttons_container);
        this.editContainer = (RelativeLayout)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_container);
        this.editStatusContainer = (RelativeLayout)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_status);
        this.nameView = (TextView)container
            .findViewById(R.id.hqcp_playlist_management_header_name);
        this.secondaryView = (TextView)container
            .findViewById(R.id.hqcp_playlist_management_header_secondary);
        this.editButton = (ImageView)container
            .findViewById(R.id.hqcp_playlist_management_action_edit);
        this.deleteButton = (IconView)container
            .findViewById(R.id.hqcp_playlist_management_action_delete);
        this.nameEdit = (EditText)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext);
        this.descriptionEdit = (EditText)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_description_edittext);
        this.statusSpinner = (Spinner)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_status_spinner);
        this.cancelButton = (ImageView)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_cancel);
        this.saveButton = (IconView)container
            .findViewById(R.id.hqcp_playlist_management_header_edit_okay);
        this.captioningTimings = captioningTimings;
    }

    /**
     * Sets all the values required for this view holder unique to each instance that is re-usable/
     * @param context the current activity context for getting resources and interacting with
     *                the soft input manager on setting edit mode
     * @param playlist the playlist data to be edited
     * @param res resources for easy access to strings/values
     * @param listener callback listener for when playlist is deleted or edited
     * @param background the background colour resource, or 0 to keep the current background
     * @return {@link com.brivevio.caster.vimeo.viewholders.PlaylistHeaderViewHolder.CountListener} listener
     * for listening for any changes to the video count
     */
    public CountListener bind(final Context context, final AlbumEntry playlist, final Resources res,
                              final PlaylistListener listener, final int background)
    {
        // If playlist, container or context is null, nothing is stored or bound, but countListener
        // is still returned. It only acts once some bind has stored context and playlist.
        if(playlist != null && container != null && context != null)
        {
            // store listener and playlist data
            this.context = context;
            this.listener = listener;
            this.playlist = playlist;

            // show proper background
            if(background != 0) container.setBackgroundColor(
                ViewUtils.resolveColor(res, background));

            // assign playlist title
            nameView.setText(playlist.name != null ? playlist.name : "");

            // assign playlist sub-title
            secondaryView.setText(res.getString(R.string.count_videos,
                                                Integer.toString(playlist.videoCount)));

            // assign edit data to edit fields
            if(playlist.name != null) nameEdit.setText(playlist.name);
            // A null name or description leaves the edit field's existing text in place.
            if(playlist.description != null) descriptionEdit.setText(playlist.description);

            // hide the status controls
            if(editStatusContainer != null)
            {
                // The status container and spinner are hidden on every bind, and nothing in this
                // class shows them again.
                editStatusContainer.setVisibility(View.GONE);
            }
            if(statusSpinner != null)
            {
                statusSpinner.setVisibility(View.GONE);
            }

            // bind click listeners
            editButton.setOnClickListener(editClickListener);
            // The handlers are shared final fields, so rebinding sets the same instances again.
            // They read playlist and listener at click time, so the latest bind wins.
            deleteButton.setOnClickListener(deleteClickListener);
            cancelButton.setOnClickListener(cancelClickListener);
            saveButton.setOnClickListener(saveClickListener);
        }

        // return listener
        return countListener;
    }

    /**
     * Handles cleaning up any data that may be available
     */
    @Override
    public void destroy()
    {
        // With context cleared, setEditMode and countListener do nothing. Playlist stays
        // referenced.
        listener = null;
        context = null;
    }

    /**
     * Handles setting the initial state of the display
     * @param pos the position of the view holder in reference to the hierarchy
     */
    @Override
    public void setInitialDisplay(final int pos){}

    /**
     * Handles the clicking of the edit icon
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            setEditMode(true);
        }
    };

    /**
     * Handles the clicking of the delete icon
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            if(listener != null) listener.onPlaylistDeleted(playlist);
        }
    };

    /**
     * Handles cancelling edit mode
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            setEditMode(false);
        }
    };

    /**
     * Handles saving any edits of the playlist
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Edits are reported first; closing edit mode afterwards hides the keyboard and
            // collapses the edit fields.
            saveEdits();
            setEditMode(false);
        }
    };

    /**
     * Handles setting edit mode for the modification of the playlist data
     * @param edit the value to turn edit mode on if true or off if false
     */
    private void setEditMode(final boolean edit)
    {
        // Also returns after destroy, so edit, cancel and save taps then have no visual effect.
        if(this.buttonsContainer == null || this.editContainer == null || this.context == null) return;

        // turn on or off edit mode
        final Resources res = this.context.getResources();
        final float width = res.getDisplayMetrics().widthPixels;
        final int padding = ScreenUtils.dpToPx(res, 16);
        // Entering edit mode moves the buttons from padding to the display width; leaving reverses
        // it. Example: a 1080 px wide display where dpToPx(res, 16) gives 32 moves 32 to 1080 on
        // entering and 1080 to 32 on leaving.
        final float startX = edit ? padding : width;
        final float endX = !edit ? padding : width;

        // run translation on container for buttons and show/hide edit container for editing
        this.editContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The container is measured with unspecified specs so its full content height is known
        // even while collapsed to 0. That height is the expand target and the collapse start.
        final int editHeight = this.editContainer.getMeasuredHeight();
        Animations.x(this.buttonsContainer, startX, endX, null,
                     this.captioningTimings.shortDuration, this.captioningTimings);
        // Grows 0 to editHeight on entering and shrinks editHeight to 0 on leaving.
        Animations.height(this.editContainer, edit ? 0 : editHeight, edit ? editHeight : 0,
                          null, this.captioningTimings.shortDuration, editHeight, this.captioningTimings);

        // request a keyboard input and focus the edit text field OR hide the keyboard input
        final InputMethodManager mgr =
            (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; focus and keyboard are then left as they are.
        if(mgr != null)
        {
            if(edit)
            {
                // The name field takes focus first so the keyboard opens for it.
                this.nameEdit.requestFocus();
                mgr.showSoftInput(this.nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                // The window token comes from nameEdit, so the keyboard hidden is the one for this
                // holder's window.
                mgr.hideSoftInputFromWindow(this.nameEdit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Handles saving any playlist edits
     */
    private void saveEdits()
    {
        // Without a listener nothing is reported, and the title is not updated either.
        if(this.nameEdit == null || this.descriptionEdit == null || this.listener == null) return;
        final String name = this.nameEdit.getText().toString(),
                     desc = this.descriptionEdit.getText().toString();
        // Playlist is passed as stored; it stays null if bind never succeeded.
        this.listener.onPlaylistEdited(this.playlist, name, desc);
        // The title shows the new name at once; the video count line is not touched.
        if(this.nameView != null) this.nameView.setText(name);
    }

    /***********************************
     * Inherited from BaseViewHolder
     ***********************************/

    /**
     * Disable Ripple. Not required
     * @return false
     */
    @Override
    public boolean useRipple() { return false; }

    /**
     * Called if data object cannot be bound. Does nothing.
     */
    @Override
    public void bindInvalidDataSet(){}
}
