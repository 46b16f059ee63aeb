/*
 * Supplies the home screen's RecyclerView with one card per entry of a byte list, where each byte
 * is at once the card's view type, its item id and the key that picks its layout and holder class.
 * onCreateViewHolder inflates a layout per type, and onBindViewHolder fills each holder from the
 * shared HomeState, the application object and the bound listener. Activity-bound references are
 * dropped by release and restored by rebind, so the same adapter can be handed to a new activity.
 * Callers change the card list through setViewTypes and removeTransientItems, and ask for targeted
 * redraws through showLoading, hideLoading and the refresh methods.
 */
package com.brivevio.caster.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.home.main.HomeListFragment;
import com.brivevio.caster.home.cards.ActionCardHolder;
import com.brivevio.caster.home.cards.AudioViewHolder;
import com.brivevio.caster.home.cards.BaseCardHolder;
import com.brivevio.caster.home.cards.CloudViewHolder;
import com.brivevio.caster.home.cards.ConnectedViewHolder;
import com.brivevio.caster.home.cards.DlnaViewHolder;
import com.brivevio.caster.home.cards.FilesViewHolder;
import com.brivevio.caster.home.cards.GalleryViewHolder;
import com.brivevio.caster.home.cards.LicenseCardHolder;
import com.brivevio.caster.home.cards.NowPlayingCardHolder;
import com.brivevio.caster.home.cards.PlaceholderCardHolder;
import com.brivevio.caster.home.cards.RemoteMediaCardHolder;
import com.brivevio.caster.home.cards.VideoCardHolder;
import com.brivevio.caster.home.cards.VimeoFeatureViewHolder;
import com.brivevio.caster.home.cards.YoutubeFeatureViewHolder;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.BrandedUser;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelInfo;

import java.util.ArrayList;

/**
 * adapter for displaying the home cards of the given types, in the given order.
 */
public final class HomeAdapter extends RecyclerView.Adapter<BaseCardHolder> {

    /**
     * Read by the video card binding as its paused flag; set by showLoading and cleared by
     * hideLoading.
     */
    private boolean loading;
    /**
     * Height given to the constructor, passed on as the item size to the video, audio and gallery
     * holders.
     */
    private final int itemSize;
    private final Timings mediaSource;
    private Context context;
    private Resources resources;
    private ImageLoader loader;
    private HomeListener listener;
    private ExtendedApp app;
    /**
     * Shared state read at creation and binding: the video card takes position, videos and
     * selectedIndex, the audio card title, thumbnail and totalCount, and the gallery card subtitle
     * and galleryCount.
     */
    private final HomeListFragment.HomeState config;
    /**
     * Card order; each byte is the view type of one position and also its item id, so lookups by
     * type find the first card of that type.
     */
    private final ArrayList<Byte> viewTypes;
    private LayoutInflater inflater;

    /**
     * The types array is copied byte by byte, so later changes to the caller's array do not
     * reorder the cards, and a null array leaves the list empty. The application context is cast
     * to ExtendedApp, which throws ClassCastException for any other application class.
     */
    public HomeAdapter(Context context,
                       Timings source,
                       int height,
                       byte[] types,
                       HomeListFragment.HomeState config,
                       Resources resources, LayoutInflater inflater,
                       HomeListener listener) {
        loading = false;
        this.context = context;
        itemSize = height;
        this.resources = resources;
        this.config = config;
        this.inflater = inflater;
        final int size;
        int counter = 0;
        viewTypes = new ArrayList<>();
        if(types != null) {
            size = types.length;
            while (counter < size) {
                viewTypes.add(types[counter]);
                counter ++;
            }
        }

        this.listener = listener;
        getLoader();
        this.app = (ExtendedApp) context.getApplicationContext();
        mediaSource = source;
    }

    /**
     * releases variables associated with the activity.
     */
    public void release() {

        // Drops every activity-bound reference; until rebind supplies new ones, onCreateViewHolder
        // creates no holders and the bindings that check app skip their cards.
        listener = null;
        // The loader is released before the field is cleared; getLoader replaces a missing or
        // released loader on its next call.
        if(loader != null) loader.release();
        loader = null;
        app = null;
        context = null;
        inflater = null;
        resources = null;

    }

    /**
     * binds new activity related references to the adapter.
     */
    public void rebind(Context context, Resources resources, LayoutInflater inflater,
                       HomeListener listener) {

        // Must be called after release before the adapter is used again, since getLoader below
        // builds its ImageLoader from the context set here.
        this.context = context;
        this.resources = resources;
        this.inflater = inflater;
        this.listener = listener;

        this.app = (ExtendedApp) context.getApplicationContext();
        // Builds a new loader, because release left the field null.
        getLoader();

    }

    /**
     * Replaces the whole card order and redraws every card, since any position may have changed;
     * e.g. {0, 2, 6} shows video, YouTube and now playing in that order.
     */
    public void setViewTypes(byte[] types) {

        viewTypes.clear();
        for(Byte type : types) viewTypes.add(type);

        notifyDataSetChanged();

    }

    /**
     * Creates the loader lazily and recreates it once the current one reports it has been
     * released, so callers get a loader that was not released at the time of the call.
     */
    private ImageLoader getLoader() {
        if(loader == null || loader.isReleased()) loader = new ImageLoader(context);
        return loader;
    }

    @Override
    public BaseCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Stays null when no inflater is bound, as between release and rebind, or when viewType
        // matches none of the cases below.
        BaseCardHolder holder = null;
        if(inflater != null) {

            switch(viewType) {

                case 0: // video
                    View item = inflater.
                            inflate(R.layout.home_feature_video_view_holder, parent, false);
                    // The video holder is the only one given the loader, media source and shared
                    // position and videos at creation; the others receive their data in
                    // onBindViewHolder.
                    holder = new VideoCardHolder(getLoader(),
                            mediaSource,
                            itemSize,
                            item,
                            config.position,
                            config.videos);
                    break;
                case 1: // audio
                    item = inflater.
                            inflate(R.layout.home_feature_audio_view_holder, parent, false);
                    holder = new AudioViewHolder(item);
                    break;
                case 5: // gallery
                    item = inflater.
                            inflate(R.layout.home_feature_gallery_view_holder, parent, false);
                    holder = new GalleryViewHolder(item);
                    break;
                case 6: // now playing
                    item = inflater.
                            inflate(R.layout.home_feature_now_playing_view_holder, parent, false);
                    holder = new NowPlayingCardHolder(context, item);
                    break;
                case 2: // youtube
                    item = inflater.
                            inflate(R.layout.home_feature_youtube_view_holder, parent, false);
                    holder = new YoutubeFeatureViewHolder(item);
                    break;
                case 3: // vimeo
                    item = inflater.
                            inflate(R.layout.home_feature_vimeo_view_holder, parent, false);
                    holder = new VimeoFeatureViewHolder(item);
                    break;
                case 4: // cloud
                    item = inflater.
                            inflate(R.layout.home_feature_cloud_view_holder, parent, false);
                    holder = new CloudViewHolder(item);
                    break;
                case 15: // connected
                    item = inflater.
                            inflate(R.layout.home_feature_connected_view_holder, parent, false);
                    holder = new ConnectedViewHolder(item);
                    break;
                case 14: // files
                    item = inflater.
                            inflate(R.layout.home_feature_files_view_holder, parent, false);
                    holder = new FilesViewHolder(item);
                    break;
                case 9: // dlna
                    item = inflater.
                            inflate(R.layout.home_feature_dlna_view_holder, parent, false);
                    holder = new DlnaViewHolder(item);
                    break;
                case 16: // remote media
                    item = inflater.
                            inflate(R.layout.home_feature_remote_media_view_holder, parent, false);
                    holder = new RemoteMediaCardHolder(item);
                    break;
                case 12: // local mode
                    item = inflater.
                            inflate(R.layout.home_feature_local_mode_view_holder, parent, false);
                    holder = new PlaceholderCardHolder(item);
                    break;
                case 7: // settings
                    item = inflater.
                            inflate(R.layout.home_feature_settings_view_holder, parent, false);
                    holder = new ActionCardHolder(item);
                    break;
                case 10: // license
                    item = inflater.
                            inflate(R.layout.home_feature_license_view_holder, parent, false);
                    holder = new LicenseCardHolder(item);
                    break;

            }
        }

        return holder;
    }

    /**
     * @param type card type to search for.
     * @return index of the first card found of the searched type, or -1 if not found.
     */
    private int indexOfType(byte type) {

        if(viewTypes != null && viewTypes.size() > 0) {

            final int size = viewTypes.size();
            for(int i = 0; i < size; i ++) {
                // The Byte element is unboxed and compared by value with the byte argument.
                if(viewTypes.get(i) == type) return i;
            }

        }

        return -1;

    }

    /**
     * removes the now playing and remote media cards, if present.
     */
    public void removeTransientItems() {

        if(viewTypes != null && viewTypes.size() > 0) {
            // The second index is looked up only after the first removal, so it reflects the
            // shifted positions; e.g. with [0, 6, 16] the now playing card is removed at 1, then
            // remote media is found at 1, not 2.
            int index = indexOfType((byte) 6);
            if(index >= 0) {
                viewTypes.remove(index);
                notifyItemRemoved(index);
            }
            index = indexOfType((byte) 16);
            if (index >= 0) {
                viewTypes.remove(index);
                notifyItemRemoved(index);
            }

        }

    }

    /**
     * shows loading on the video card, if present.
     */
    public void showLoading() {

        // Only the video card reads loading, so only its position is redrawn; with no video card
        // the flag is still set and takes effect when one is bound.
        loading = true;
        final int index = indexOfType((byte) 0);
        if(index >= 0) notifyItemChanged(index);

    }

    /**
     * hides loading and redraws all cards.
     */
    public void hideLoading() {

        loading = false;
        notifyDataSetChanged();

    }

    /**
     * Notifies the receiver to redraw the youtube item.
     */
    public void refreshYoutube() {

        // The position is looked up at call time because cards may have been removed or replaced
        // since they were bound.
        final int index = indexOfType((byte) 2);
        if(index >= 0) notifyItemChanged(index);

    }

    /**
     * Notifies the receiver to redraw the vimeo item.
     */
    public void refreshVimeo() {

        final int index = indexOfType((byte) 3);
        if(index >= 0) notifyItemChanged(index);

    }

    /**
     * bind the context and resources values to the holder.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseCardHolder holder, int position) {

        final int type = getItemViewType(position);
        // When no application object is attached or setting 107 is enabled, the YouTube and Vimeo
        // cards reset to their loading state instead of showing featured items.
        final boolean wellKnownVideos =
                app == null || app.isSettingEnabled(107);

        switch(type) {

            case 4: // cloud
                ((CloudViewHolder)holder).bind(resources, listener);
                break;
            case 2: // youtube
                MediaItem[] items = null;
                // Featured items, channel info and account name all come from the application
                // object and stay null when app is null.
                if(app != null) items = app.getFeaturedItems();
                final YoutubeFeatureViewHolder youtubeHolder = (YoutubeFeatureViewHolder)holder;
                ChannelInfo channelInfo = null;
                if(app != null) channelInfo = app.getChannelInfo();
                String name = null;
                // The name falls back from the channel's display name, to the stored account name,
                // to the not-signed-in text; e.g. with no channel info but a known account name,
                // the account name is shown.
                if(channelInfo != null) name = channelInfo.displayName;
                if(name == null && app != null) name = app.getYoutubeAccountName();
                if(name == null) name = resources.getString(R.string.not_signed_in);

                youtubeHolder.bindFeature(resources, name, listener);

                // Featured records are bound only when the flag above is off and items exist;
                // otherwise the holder returns to its loading state.
                if (wellKnownVideos || items == null) youtubeHolder.resetLoading(mediaSource);
                else {
                    youtubeHolder.bindRecords(getLoader(), items, app.isYoutubeLoggedIn(), mediaSource);
                }

                break;
            case 3: // vimeo
                items = null;
                if(app != null) items = app.getVimeoFeaturedItems();
                // Starts as the not-signed-in text and is replaced only when logged in: by the
                // profile user's name, or else by a non-empty name kept in settings under
                // vimeo_known_user_name.
                String vimeoName = resources.getString(R.string.not_signed_in);
                if(app.isVimeoLoggedIn()) {
                    final BrandedUser user = app.getProfileUser();
                    if(user != null && user.user != null && user.user.name != null) {
                        vimeoName = user.user.name;
                    }
                    else {
                        final String knownName =
                                new SettingsStore(context).getString("vimeo_known_user_name", null);

                        if(knownName != null && knownName.length() > 0) {
                            vimeoName = knownName;
                        }
                    }
                }
                final VimeoFeatureViewHolder vimeoHolder = (VimeoFeatureViewHolder)holder;
                vimeoHolder.bindFeature(resources, vimeoName, listener);

                if (wellKnownVideos || items == null) vimeoHolder.resetLoading(mediaSource);
                else {
                    vimeoHolder.bindRecords(getLoader(), items, app.isVimeoLoggedIn(), mediaSource);
                }

                break;
            case 15: // connected
                ((ConnectedViewHolder)holder).bind(context);
                break;
            case 14: // files
                ((FilesViewHolder)holder).bind(resources, listener);
                break;
            case 1: // audio
                ((AudioViewHolder)holder).bind(getLoader(),
                        config.title, config.thumbnail, itemSize, resources, listener, config.totalCount);
                break;
            case 6: // now playing
                // Binding yields a listener that is handed to the home listener as the selected
                // section; nothing is passed on when either one is null.
                final NowPlayingCardHolder.NowPlayingListener nowPlayingListener =
                        ((NowPlayingCardHolder)holder).bindNowPlaying(context, listener, resources, app);
                if(listener != null && nowPlayingListener != null) {
                    listener.onSectionSelected(nowPlayingListener);
                }
                break;
            case 9: // dlna
                final DlnaViewHolder dlnaViewHolder = (DlnaViewHolder)holder;
                // DLNA and license cards are left unbound while no application object is attached.
                if(app != null) {
                    dlnaViewHolder.bind(getLoader(), resources, listener);
                }
                break;
            case 5: // gallery
                ((GalleryViewHolder)holder).bind(new ImageLoader(context), resources, config.subtitle,
                        itemSize, listener, config.galleryCount);
                break;
            case 16: // remote media
                ((RemoteMediaCardHolder)holder).bindRemoteMedia(resources, app);
                break;
            case 7: // settings
                ((ActionCardHolder)holder).bindAction(resources, listener);
                break;
            case 10: // license
                final LicenseCardHolder licenseCardHolder = (LicenseCardHolder)holder;
                if(app != null) {
                    licenseCardHolder.bindLicense(resources, app.isLicensed(), listener);
                }
                break;
            case 0: // video
                final VideoCardHolder videoCardHolder = (VideoCardHolder)holder;
                // The paused flag is set before the videos are bound, so the card reflects the
                // latest showLoading or hideLoading call.
                videoCardHolder.setPaused(loading);
                videoCardHolder.bindVideos(config.selectedIndex, context, resources, listener);
                break;

        }

    }

    /**
     * release variables associated with the recycled view holder.
     */
    @Override
    public void onViewRecycled(@NonNull BaseCardHolder holder) {
        // Each holder frees its own resources when its view is recycled.
        holder.destroy();
    }

    /**
     * @return number of items in the adapter that represent cards in the home activity.
     */
    @Override
    public int getItemCount() {
        return viewTypes != null ? viewTypes.size() : 0;
    }

    /**
     * @param position position to look up type of.
     * @return the type associated with the card.
     */
    @Override
    public int getItemViewType(int position) {

        // Positions outside the list report type 0, the video card.
        return viewTypes != null && position >= 0 && position < viewTypes.size() ?
                viewTypes.get(position) : 0;

    }

    /**
     * @param position position to get id of.
     * @return static id of the card.
     */
    @Override
    public long getItemId(int position) {

        // The id equals the card type, so a card keeps its id when moved as long as each type
        // appears once; e.g. [0, 2, 6] gives ids 0, 2 and 6.
        return viewTypes != null && position < viewTypes.size() ? viewTypes.get(position) : 0;

    }
}
