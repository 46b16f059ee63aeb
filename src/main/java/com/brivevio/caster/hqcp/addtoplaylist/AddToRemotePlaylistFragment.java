package com.brivevio.caster.hqcp.addtoplaylist;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.adapters.PlaylistPickerAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

/**
 * <p>
 * Class responsible for displaying a list of existing playlists, as well as the ability
 * to create a new playlist.
 * </p>
 * As a base class, this Fragment handles much of the animation and transition, leaving
 * only a couple abstractions left for the developer to sort out:
 *
 * <list>
 * <li>
 * {@link #getPlaylists()}
 * </li>
 * <li>
 * {@link #getPrivacyOptions()}
 * </li>
 * <li>
 * {@link #getPlaylistMode()}
 * </li>
 * <li>
 * {@link #isEditable()}
 * </li>
 * </list>
 * <p>
 * Calling {@link #handleBackPress()} will inspect the current panel, and if it is the submit panel,
 * the existing list panel will be restored. If the existing list panel is showing, there is no
 * operation.
 * </p>
 */

public abstract class AddToRemotePlaylistFragment extends Fragment {

    // panel indicator values
    private static final byte SUBMIT_PANEL = 0x01;
    /**
     * Values for viewState. refreshView picks the starting panel and switchPanel keeps the value
     * current.
     */
    private static final byte LIST_PANEL = 0x00;

    /**
     * Listener that handles all calls from the playlist list.
     */
    public interface RemotePlaylistListener {
        /**
         * Indicates the user has selected an item to set.
         * The index value (integer) parameter specifies the index
         * of the playlist item within the data set.
         * @param index the selected playlist item index
         */
        void onItemSelected(int index);

        /**
         * Indicates the operation should be canceled.
         */
        void onCancel();

        /**
         * Indicates the user has requested to create a new playlist.
         */
        void onCreateNewPlaylist();
    }

    // class members
    private Context context;
    private View rootView;
    private byte viewState = LIST_PANEL;
    private ImageLoader imageLoader;
    private AddToPlaylistFragment.AddToPlaylistListener listener;
    private FeedJson.MediaItem[] playlists;
    private AnimationConfig.Timings animationSettings;


    /**
     * Returns to the list only when there are playlists to show. With none, the create panel is
     * the only panel and the press is not consumed.
     */
    public boolean handleBackPress() {
        // if we're on the submission panel, go back to the
        // list view, if possible.
        if (viewState == SUBMIT_PANEL && playlists != null && playlists.length > 0) {
            switchPanel(LIST_PANEL, true, false);
            return true;
        }

        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        // Playlists are read once, at attach. refreshView, the go-back button and the selection
        // handler all use this snapshot.
        this.playlists = getPlaylists();
        this.animationSettings = AnimationConfig.getInstance().getTimings();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        this.imageLoader.release();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_to_remote_playlist, container, false);
        // Must run after inflation, because every binding looks up views in rootView.
        refreshView();
        return rootView;
    }


    public void setListener(AddToPlaylistFragment.AddToPlaylistListener listener) {
        this.listener = listener;
    }


    /**
     * Refresh or bind the adapter and related views
     */
    private void refreshView() {
        // implicitly assign the current state
        if (playlists != null && playlists.length != 0) {
            // playlists exist, so show the list panel
            viewState = LIST_PANEL;
            // setup list adapter
            setupExistingList();
        } else {
            // no playlists, show creation panel
            viewState = SUBMIT_PANEL;
        }

        // set up button controls
        setupControls();

        // toggle the current panel
        switchPanel(viewState, false, true);
    }


    /**
     * Validates the new playlist form and passes the name, privacy status and
     * description to the listener. An empty name flashes the name field red.
     */
    private void submitNewPlaylist() {
        // step 1 is to make sure the name exists, so we first resolve the view.
        EditText playlistName = (EditText) rootView.findViewById(R.id.add_to_remote_playlist_new_name_edittext);
        // null check and if it has at least 1 character
        if (playlistName != null && playlistName.getText().toString().length() > 0) {
            // next, get the requested status type
            Spinner playlistPrivacyStatus = (Spinner) rootView.findViewById(R.id.add_to_remote_playlist_new_privacy_status_type);
            // get the description
            EditText playlistDescription = (EditText) rootView.findViewById(R.id.add_to_remote_playlist_new_description_edittext);

            // ensure views aren't null and requested privacy status is acceptable
            if (playlistPrivacyStatus != null && playlistDescription != null) {
                // obtain available privacy options to compare
                byte[] availablePrivacyOptions = getPrivacyOptions();
                // get selected item position
                int selectedPrivacyIndex = playlistPrivacyStatus.getSelectedItemPosition();
                // ensure that the index is within the acceptable range
                if (selectedPrivacyIndex >= 0 && selectedPrivacyIndex < availablePrivacyOptions.length) {
                    // resolve target privacy status
                    byte targetPrivacyStatus = availablePrivacyOptions[selectedPrivacyIndex];
                    // resolve description
                    String descriptionText = playlistDescription.getText() != null ? playlistDescription.getText().toString() : "";
                    // pass the creation request on
                    if (listener != null) {
                        // The name is sent as typed; any single character, whitespace included,
                        // passes the check. The privacy value is read from getPrivacyOptions at
                        // the spinner's selected position, and nothing is sent when that position
                        // is outside the array.
                        listener.onCreatePlaylist(playlistName.getText().toString(), targetPrivacyStatus, descriptionText);
                    }
                }
            }
        } else if (playlistName != null) {
            // flash red background
            Resources resources = getResources();
            // Fades the name field from red to transparent over 1000 ms to mark the empty name.
            Animations.backgroundColor(
                    playlistName,
                    ViewUtils.resolveColor(resources, R.color.primary_red),
                    ViewUtils.resolveColor(resources, R.color.transparent),
                    1000,
                    animationSettings
            );
        }
    }
    
    
    /**
     * Assign initial control bindings.
     */
    private void setupControls() {
        // Needs both the view and an attached context; otherwise no controls are bound.
        if (rootView != null && context != null) {
            Spinner spinner = (Spinner) rootView.findViewById(R.id.add_to_remote_playlist_new_privacy_status_type);
            TextView goBack = (TextView) rootView.findViewById(R.id.add_to_remote_playlist_cancel_create_new);
            TextView submitCancel = (TextView) rootView.findViewById(R.id.add_to_remote_playlist_new_add_button);

            // assign go-back button bindings, only if there are playlists available
            if (goBack != null) {
                // Going back needs a list to return to, so the button is hidden when there are no
                // playlists.
                if (playlists != null && playlists.length != 0) {
                    goBack.setVisibility(View.VISIBLE);
                    goBack.setOnClickListener(cancelClickListener);
                } else {
                    goBack.setVisibility(View.GONE);
                }
            }

            // set submit listener
            if (submitCancel != null) {
                submitCancel.setOnClickListener(createClickListener);
            }

            if (spinner != null) {
                // setup privacy status spinner field
                ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(context, R.layout.dropdown_container_item);
                byte[] privacyOptions = getPrivacyOptions();
                if (privacyOptions != null) {
                    Resources resources = context.getResources();
                    for (byte privacyOption : privacyOptions) {
                        // Option values 0 to 3 map to the default, public, private and unlisted
                        // labels. Any other value adds no entry.
                        switch (privacyOption) {
                            case 0:
                                statusAdapter.add(resources.getString(R.string.privacy_default));
                                break;
                            case 1:
                                statusAdapter.add(resources.getString(R.string.privacy_public));
                                break;
                            case 2:
                                statusAdapter.add(resources.getString(R.string.privacy_private));
                                break;
                            case 3:
                                statusAdapter.add(resources.getString(R.string.privacy_unlisted));
                                break;
                            default:
                                break;
                        }
                    }
                    statusAdapter.setDropDownViewResource(R.layout.dropdown_item);
                    spinner.setAdapter(statusAdapter);
                }
            }
        }
    }


    /**
     * Create the list adapter and assign it to the recycler view.
     */
    private void setupExistingList() {
        if (rootView != null && context != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.add_to_remote_playlist_existing_list);
            if (recyclerView != null) {
                PlaylistPickerAdapter adapter = new PlaylistPickerAdapter(context, playlists, playlistAdapterListener, getPlaylistMode(), isEditable());
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Adds 8dp of padding above and below the list.
                int padding = ScreenUtils.dpToPx(context.getResources(), 8);
                recyclerView.setTopPadding(padding);
                recyclerView.setBottomPadding(padding);
                recyclerView.setAdapter(adapter);
            }
        }
    }


    /**
     * Show the selected panel, animating this switch in the process
     * <p>
     * If <i>force</i> is flagged, the selected panel is shown without animation. Otherwise
     * the panels are moved horizontally.
     * </p>
     * @param selectedPanel indicates which panel will be shown
     * @param animate whether we should animate the transition from one panel to another
     * @param force whether we are forcing the viewState, useful when switching from an
     *                    unknown viewState to a known one, on the first run only.
     */
    private void switchPanel(byte selectedPanel, boolean animate, boolean force) {
        // if the panel is the same, do nothing
        if (!(selectedPanel != viewState || force) || rootView == null || context == null) {
            // Returns early when the panel is already shown and not forced, or when the view or
            // context is missing.
            return;
        }

        // disable animation, as we're most likely setting up the views
        // since the current selected visible panel is the same as the previous.
        if (force) {
            // Forcing is used for the first setup, where the panels get their visibility set
            // directly instead of sliding.
            animate = false;
        }

        // fetch panel components
        RelativeLayout newPlaylist = (RelativeLayout) rootView.findViewById(R.id.add_to_remote_playlist_new_playlist);
        SupportRecyclerView existingList = (SupportRecyclerView) rootView.findViewById(R.id.add_to_remote_playlist_existing_list);

        // animate
        int targetVisibility = selectedPanel == LIST_PANEL ? View.VISIBLE : View.GONE ;
        // The create panel always takes the opposite visibility to the list.
        int animateVisibility = targetVisibility == View.VISIBLE ? View.GONE : View.VISIBLE;
        if (animate) {
            // The slide distance is the width of the panel being hidden. Showing the list with a
            // 1080 px create panel moves the list from -1080 to 0 and the panel from 0 to 1080.
            // Showing the create panel moves the list from 0 to minus its own width and the panel
            // from that width to 0.
            float offset = targetVisibility == View.VISIBLE ? newPlaylist.getWidth() : existingList.getWidth();
            float listStart = (float) (targetVisibility == View.VISIBLE ? -offset : 0);
            float listEnd = (float) (targetVisibility == View.VISIBLE ? 0 : -offset);
            float panelStart = (float) (targetVisibility == View.VISIBLE ? 0 : offset);
            float panelEnd = (float) (targetVisibility == View.VISIBLE ? offset : 0);

            // The animated path only moves x; only the immediate path sets visibility.
            Animations.x(existingList, listStart, listEnd, null, animationSettings.shortDuration, animationSettings);
            Animations.x(newPlaylist, panelStart, panelEnd, null, animationSettings.shortDuration, animationSettings);
        } else {
            newPlaylist.setVisibility(animateVisibility);
            existingList.setVisibility(targetVisibility);
        }

        // implicitly assign the current state
        viewState = selectedPanel;
    }


    /**
     * Returns from the "create new playlist" panel to the list panel.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing when the list is already showing.
            switchPanel(LIST_PANEL, true, false);
        }
    };


    /**
     * Assigned to the submit button on the "create new playlist" panel. The listener is
     * assigned regardless of valid input. If the input is valid, the new item is passed
     * to the listener. Otherwise, the name field is momentarily highlighted
     * with a red background color as a means to indicate something has gone wrong.
     */
    private final View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a listener the form is not checked either, so an empty name does not flash.
            if (listener != null) {
                submitNewPlaylist();
            }

        }
    };


    /**
     * Listens for list events, including selections, cancellations and navigational
     * movements.
     */
    private final RemotePlaylistListener playlistAdapterListener = new RemotePlaylistListener() {
        @Override
        public void onItemSelected(int index) {
            // Out-of-range indexes and a missing playlist array are ignored.
            if (listener != null && playlists != null && index >= 0 && index < playlists.length) {
                String playlistId = playlists[index].playlistId;
                String playlistTitle = playlists[index].title;
                listener.onExistingPlaylistSelected(playlistId, playlistTitle);
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                // Cancelling from the list is reported as onDismiss.
                listener.onDismiss();
            }
        }

        @Override
        public void onCreateNewPlaylist() {
            switchPanel(SUBMIT_PANEL, true, false);
        }
    };


    /**
     * Getter methods for local values, specifically settings that
     * require developer configuration.
     */
    protected abstract FeedJson.MediaItem[] getPlaylists();

    /**
     * Each byte is a privacy value; submitNewPlaylist reads the chosen one from this array at the
     * spinner position.
     */
    protected abstract byte[] getPrivacyOptions();

    /**
     * Passed unchanged to the playlist picker adapter.
     */
    protected abstract byte getPlaylistMode();

    /**
     * Passed to the playlist picker adapter as its editable flag.
     */
    protected abstract boolean isEditable();
}
