package com.brivevio.caster.home.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.home.fragment.PlaylistTab;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Part of Caster
 * <p>
 * <p/>
 * FileName: PlaylistHeaderViewHolder
 * Description: Handles the binding of the header view holder of the single playlist
 * management view, including its rename and delete actions.
 */
public class PlaylistHeaderViewHolder extends BaseViewHolder {
    /**
     * Listeners are built once per holder and reattached on every bind, so rebinding never stacks
     * new listener objects on the buttons.
     */
    private final View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            animateRename(true);
        }
    };
    private final TextView nameView;
    private final TextView secondaryView;
    private final TextView tertiaryView;
    private final IconView icon;
    private final IconView renameButton;
    private final IconView deleteButton;
    private final AnimationConfig.Timings actions;
    private final RelativeLayout renameContainer;
    private final RelativeLayout headerButtonsContainer;
    private final BackHandleEditText renameEditText;
    private final IconView cancelButton;
    private final IconView okayButton;
    /**
     * This only forwards the request. Before the first valid bind, or after destroy, the listener
     * is null and the click does nothing.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // call the delete procedure
            if (listener != null) {
                listener.onRemoveRequested();
            }
        }
    };
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            animateRename(false);
        }
    };
    /**
     * The name is committed before sliding back, so the header already shows the new name when the
     * buttons return and the keyboard hides.
     */
    private final View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            commitRename();
            animateRename(false);
        }
    };
    /**
     * These three are set only by a bind whose item and entry list are non-null. Destroy clears
     * listener and context but keeps playlist.
     */
    private PlaylistStore.Playlist playlist;
    private Context context;
    private PlaylistTab.PlaylistTabListener listener;

    public PlaylistHeaderViewHolder(final RelativeLayout view, final AnimationConfig.Timings
            actions) {
        super(view);

        // bind the header's views
        headerButtonsContainer = (RelativeLayout) view.findViewById(R.id.single_playlist_management_header_buttons_container);
        renameContainer = (RelativeLayout) view.findViewById(R.id.single_playlist_management_header_rename_container);
        icon = (IconView) view.findViewById(R.id.single_playlist_management_header_icon);
        nameView = (TextView) view.findViewById(R.id.single_playlist_management_header_name);
        secondaryView = (TextView) view.findViewById(R.id.single_playlist_management_header_secondary);
        tertiaryView = (TextView) view.findViewById(R.id.single_playlist_management_header_tertiary);
        renameButton = (IconView) view.findViewById(R.id.single_playlist_management_action_rename);
        deleteButton = (IconView) view.findViewById(R.id.single_playlist_management_action_delete);
        renameEditText = (BackHandleEditText) view.findViewById(R.id.single_playlist_management_header_rename_edittext);
        cancelButton = (IconView) view.findViewById(R.id.single_playlist_management_header_rename_cancel);
        okayButton = (IconView) view.findViewById(R.id.single_playlist_management_header_rename_okay);

        this.actions = actions;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(final int position) {
        // not used
    }

    @Override
    public void bindInvalidDataSet() {
        // not used
    }

    /**
     * Nothing changes when the item or its entries are null or the icon view is missing, so the
     * holder keeps what it showed and referenced before.
     */
    public void bind(final Context context, final PlaylistStore.Playlist item,
                     final Resources resources,
                     final PlaylistTab.PlaylistTabListener listener) {
        // ensure that data isn't null
        if (item != null && item.entries != null) {
            if (icon != null) {
                // set the objects we'll want to use a reference to
                this.context = context;
                this.listener = listener;
                this.playlist = item;

                // the icon and its color depend on the playlist's entry type
                int colorRes = R.color.full_black;
                // Types 1 and 2 keep black. A type outside 0 to 4 passes drawable 0 and color
                // resource 0 to the icon.
                int drawable = 0;
                switch (item.type) {
                    case 0:
                        // set mixed
                        drawable = R.drawable.vector_mixed;
                        colorRes = R.color.primary_indigo_blue;
                        break;

                    case 1:
                        // set media file icon and bind
                        drawable = R.drawable.vector_audio;
                        break;

                    case 2:
                        // set media file icon and bind
                        drawable = R.drawable.vector_video;
                        break;

                    case 3:
                        // set vimeo icon
                        drawable = R.drawable.vector_vimeo;
                        colorRes = R.color.primary_vimeo;
                        break;

                    case 4:
                        // set YouTube icon
                        drawable = R.drawable.vector_youtube;
                        colorRes = R.color.primary_youtube;
                        break;

                    default:
                        // unknown type: no icon and no color
                        colorRes = 0;
                        break;
                }

                // fetch proper icon color and then set it
                final int color = ViewUtils.resolveColor(resources, colorRes);
                icon.setVectorIcon(drawable, color);

                // set the playlist name
                nameView.setText(item.name != null ? item.name : "");

                // set the playlist secondary text
                secondaryView.setText(resources.getString(R.string.count_items, Integer.toString
                        (item.entries.length)));

                // set the time ago created text
                final String ago = TimeUtils.formatTimeAgo(resources, (System.currentTimeMillis() -
                        item.created) / 1000);
                // The created time is in milliseconds, so the age is passed in seconds: a playlist
                // created 150000 ms ago gives 150.
                tertiaryView.setText(resources.getString(R.string.created_time_ago, ago));

                // set rename click listeners
                renameButton.setOnClickListener(renameClickListener);
                deleteButton.setOnClickListener(deleteClickListener);

                // set button click events for the rename button
                cancelButton.setOnClickListener(cancelClickListener);
                okayButton.setOnClickListener(okayClickListener);

                // set the edit text to the proper name
                renameEditText.setText(item.name);
                
                // set editor action listener for rename
                renameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    // Always returning false leaves the editor's own handling of the action in
                    // place after the rename is committed.
                    @Override
                    public boolean onEditorAction(final TextView v, final int actionId, final
                    KeyEvent event) {
                        // event can be null if no key was pressed, so only take action
                        // on the enter key or a completing keyboard action
                        if ((event != null || actionId >= 0)) {
                            // determine event condition
                            int keyEvent = event == null ? -1 : event.getKeyCode();

                            // Enter, Done, Go and Next all commit. A key event other than Enter,
                            // with an action id outside those, is ignored.
                            if (keyEvent == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo
                                    .IME_ACTION_DONE ||
                                    actionId == EditorInfo.IME_ACTION_GO || actionId ==
                                    EditorInfo
                                            .IME_ACTION_NEXT) {
                                commitRename();

                                // return the user to their original state
                                animateRename(false);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * After this, animateRename does nothing because context is null, and delete clicks are
     * dropped.
     */
    @Override
    public void destroy() {
        listener = null;
        context = null;
    }

    /**
     * Slides between the header buttons and the rename container
     *
     * @param inflateRename the state to animate to, true meaning to open the rename container and
     *                      false for the default container
     */
    private void animateRename(final boolean inflateRename) {
        // get object references
        if (headerButtonsContainer != null && renameContainer != null && context != null) {
            // get screen width to for translation distances
            final Resources resources = context.getResources();
            // Both containers move by one full screen width. With width 1080, opening slides the
            // buttons from 0 to -1080 and the rename row from 1080 to 0, and closing runs the same
            // values in reverse. Nothing animates before bind or after destroy, since context is
            // null then.
            final int width = resources.getDisplayMetrics().widthPixels;

            // bounds of header buttons container
            final float currHeader = inflateRename ? 0 : -width;
            final float nextHeader = inflateRename ? -width : 0;

            // bounds of rename container
            final float currRename = inflateRename ? width : 0;
            final float nextRename = inflateRename ? 0 : width;

            // animate header buttons
            Animations.x(headerButtonsContainer, currHeader, nextHeader, null, actions
                    .shortDuration, actions);

            // animate rename edit text container
            Animations.x(renameContainer, currRename, nextRename, null, actions
                    .shortDuration, actions);

            // show the keyboard when opening the rename container, hide it otherwise
            final InputMethodManager keyboard = (InputMethodManager) context.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                if (inflateRename) {
                    // Focus comes first because the soft keyboard is shown for the focused view.
                    renameEditText.requestFocus();
                    keyboard.showSoftInput(renameEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    keyboard.hideSoftInputFromWindow(renameEditText.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Performs the commit operation of the TextView in the rename portion of the layout and
     * modifies the data when a user selects to change the name of a playlist
     */
    private void commitRename() {
        // save the name and update the UI
        if (renameEditText != null && playlist != null) {
            // get the name
            final String name = renameEditText.getText().toString();

            // ensure name isn't empty
            if (name.length() > 0) {
                // An empty entry is ignored and the old name kept. The playlist object from bind
                // is changed in place, so every holder of that reference sees the new name.
                playlist.name = name;

                // set new name
                nameView.setText(name);

                // forward to update listener for tab update
                listener.onPlaylistRenamed(name);
            }
        }
    }
}
