package com.brivevio.caster.home.fragment;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.home.cards.NowPlayingCardHolder;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.userdata.storage.PlaylistStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a default home fragment used for code re-use.
 */
public abstract class BaseHomeFragment extends Fragment {

    /**
     * Callbacks from a home fragment to its host. Subclasses must null-check the listener before
     * each call, because it is cleared in onDestroy and may never be set.
     */
    public interface HomeListener
    {
        void onLoadingChanged(boolean isLoading);
        void onDisplayTypeChanged(byte displayType);
        void onDisplayTypeSet(byte displayType);
        void onTrackSelected(FeedJson.MediaItem item);
        void onTrackRemoved(FeedJson.MediaItem item);
        void onClearSelection();
        void onGroupSelected(int groupIndex);
        void onGroupChanged(int menuId);
        void onTitleChanged(String title);
        void onGroupUpdated(MediaTypes.MediaGroup group, int menuId);
        void onGroupLoaded(MediaTypes.MediaGroup group, int menuId);
        void onDismiss();
        void onScrollToTop();
        void onRefresh();
        void onSectionSelected(NowPlayingCardHolder.NowPlayingListener listener);
        void onTitleAndTypeChanged(String title, byte type);
        void onReload();
        void onPanelShown();
        void onPanelHidden();
        void onEntryChanged(PlaylistStore.Playlist playlist, int currentIndex);
    }

    /**
     * Simple struct used to store our view positions and
     * other states so we are able to restore the user's
     * previous position and path.
     */
    public static class ViewState
    {
        /**
         * Only displayType and scrollOffset are public. referenceInt and referenceString can only
         * be read or set by classes in this package, so other callers cannot fill them in.
         */
        public byte displayType;
        int referenceInt;
        String referenceString;
        public int scrollOffset;
    }

    /**
     * converts an instance of a {@link ViewState} to a json
     * {@link JSONObject} for storage as a string.
     * @param state the view's current state to convert.
     * @return null if invalid state or an exception occurs or a
     * valid JSONObject.
     */
    public static JSONObject toJson(@Nullable ViewState state)
    {
        // A null state gives null rather than an empty object, so callers can tell "nothing to
        // store" from a stored default.
        if(state != null)
        {
            try
            {
                JSONObject object = new JSONObject();
                // The byte is widened to int when stored. fromJson casts it back to byte, so
                // out-of-range values wrap: 300 comes back as 44.
                object.put("displayType", state.displayType);
                object.put("referenceAsInt", state.referenceInt);
                // org.json drops the key when the value is null, so a null referenceString is
                // simply absent. The has() check in fromJson turns the absent key back into null.
                object.put("referenceAsString", state.referenceString);
                object.put("scrollPositionOffset", state.scrollOffset);
                return object;
            }
            catch (JSONException ignored){}
        }
        return null;
    }

    /**
     * opposite of {@link #toJson(ViewState)}, converts a JSON
     * string to a {@link ViewState}.
     * @param raw the raw JSON <code>String</code> to convert
     * back to a <code>ViewState</code>.
     * @return null if the object fails to convert or is invalid,
     * otherwise a valid ViewState.
     */
    public static ViewState fromJson(@Nullable String raw)
    {
        if(raw != null)
        {
            try
            {
                // Malformed text throws JSONException and yields null. Missing keys fall back to 0
                // or null, so a partial object still produces a state.
                JSONObject object = new JSONObject(raw);
                ViewState state = new ViewState();
                state.displayType = object.has("displayType") ? (byte)object.getInt("displayType") : 0;
                state.referenceInt = object.has("referenceAsInt") ? object.getInt("referenceAsInt") : 0;
                state.referenceString = object.has("referenceAsString") ? object.getString("referenceAsString") : null;
                state.scrollOffset = object.has("scrollPositionOffset") ? object.getInt("scrollPositionOffset") : 0;
                return state;
            }
            catch (JSONException ignored){}
        }
        return null;
    }

    protected Context context;
    protected HomeListener listener;
    protected AnimationConfig.Timings settings;

    /**
     * saveState requests that the fragment save and
     * return it's previous state.
     * @return a new {@link ViewState} using the current
     * selection and/or view-displayType state.
     */
    public abstract ViewState saveState();

    /**
     * applyState requests that the fragment restore
     * it's previous state.
     * @param state a non-null valid object containing
     *              previous state to restore.
     * @param animate whether the view changes should
     *                be animated.
     */
    public abstract void applyState(@NonNull ViewState state, boolean animate);

    /**
     * called whenever the parent <code>Fragment</code> has
     * been displayed or brought to the front.
     */
    public abstract void onShown();

    /**
     * called whenever the parent <code>Fragment</code> has
     * been hidden or pushed to the background.
     */
    public abstract void onHidden();

    /**
     * called when the back button is pressed.
     *
     * @return <code>false</code> if the back button should invoke
     * the default system behaviour or <code>true</code> if
     * code has handled this event and system behavior should
     * not be handled.
     */
    public boolean handleBackPress()
    {
        // By default the back press is not consumed and the system behaviour runs.
        return false;
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context and timings are captured on attach. They are not available before onAttach has
        // run.
        this.context = context;
        this.settings = AnimationConfig.getInstance().getTimings();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means callbacks that arrive after destruction are dropped rather
        // than delivered to a dead host.
        this.listener = null;
    }

    /**
     * Passing null detaches the host and silences all callbacks.
     */
    public void setListener(@Nullable HomeListener listener)
    {
        this.listener = listener;
    }
}
