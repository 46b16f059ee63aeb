package com.brivevio.caster.music.browse;

import android.support.annotation.Nullable;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.services.media.control.MediaState;
import com.brivevio.caster.util.ThumbnailHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class that generates the JSON strings necessary for active
 * media playback and loads them, together with the queued items,
 * into the {@link MediaState} instance.
 *
 */
public final class MediaListJson {

    /**
     * Callback run once the MediaState instance has been loaded; it fires from the services'
     * onReady, not before pushMediaList returns.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Generates a hex string from an integer
     *
     * @param color
     * the color packed as an integer
     *
     * @return
     * a string representing the integer as hex
     */
    private static String toColorString(int color) {

        // Integer.toHexString writes no leading zeros. For example, 0xFF3366CC gives "ff3366cc".
        String value = Integer.toHexString(color);

        // drop the alpha channel if present
        if(value.length() == 8) {
            // Strips the two leading alpha digits, so "ff3366cc" becomes "3366cc" and the result
            // is "#3366cc".
            value = value.substring(2);
        }

        return '#' + value;
    }

    /**
     * populates the rest api string with the appropriate
     * values
     *
     * @param app
     * the global singleton app instance
     *
     * @param group
     * a group of items
     *
     * @param startPos
     * the start position of playback
     *
     * @param port
     * the port number used for the web server
     *
     * @param completion
     * the listener invoked once the media state instance
     * has been updated
     *
     */
    public static void pushMediaList(final ExtendedApp app, final MediaQueries.MediaGroup group, final int startPos, final int port, @Nullable final CompletionCallback completion) {
        // A null group does nothing, and the completion callback is never invoked.
        if (group != null) {

            final String webServerPortNumber = Integer.toString(port);
            final JSONObject rootJson = new JSONObject();
            final JSONArray itemList = new JSONArray();
            final JSONArray mediaRecords = new JSONArray();
            final ArrayList<MediaQueries.MediaItem> mediaQueried = new ArrayList<>();
            // The group index is used both as the shuffle mode value and as the "current" entry of
            // the root JSON.
            final int current = group.index;
            final String[] localAddresses = app.getLocalAddresses();
            String sId;
            String tId;
            String duration;
            String artist;
            String album;
            String albumId;
            String artwork;
            String primaryColor;
            String positiveColor;
            String negativeColor;
            MediaQueries.MediaItem item;
            JSONObject aid;
            ThumbnailHelper.ColorScheme scheme;
            int len;
            boolean schemeLoaded;
            boolean isLocal;
            boolean isUri;
            boolean hasAlphaBlend;

            // get first available address
            final String address = ((localAddresses != null) && (localAddresses.length > 0)) ? localAddresses[0] : "";

            // update shuffle mode with the current index
            app.setShuffleMode((byte) current);

            // A JSONException here is swallowed. The root then simply lacks the keys that were not
            // yet written.
            try {
                // root path
                rootJson.put("start", startPos); // start index value
                // The same itemList reference is stored again later, so items appended in the loop
                // show up under "items" either way.
                rootJson.put("items", itemList);
                // The three root paths share host and port and differ only in the /aid/, /art/ or
                // /aur/ suffix.
                rootJson.put("rootPath", "http://" + address + ':' + webServerPortNumber + "/aid/");
                rootJson.put("artRootPath", "http://" + address + ':' + webServerPortNumber + "/art/");
                rootJson.put("uriRootPath", "http://" + address + ':' + webServerPortNumber + "/aur/");

                // send token for dropbox
                if (group.type == 4) {
                    // The token is only added when group.type is 4.
                    rootJson.put("dropboxToken", CloudAccountManager.getInstance().getToken());
                }

            } catch (final JSONException ignored) {}

            // length of items
            len = group.items.length;

            // get color scheme information if available
            final String ics = new SettingsStore(app, "audio", true, (byte) 0).getString("icp", true);
            // A missing or empty "icp" preference is replaced with "{}", so icon lookups always
            // get a JSON object string.
            final String scj = ((ics == null) || (ics.length() == 0)) ? "{}" : ics;

            // iterate through the different record types
            for (int i = 0; i < len; i++) {

                // get current media item
                item = group.items[i];

                // initialize json instance
                aid = new JSONObject();

                // get general track metadata
                mediaRecords.put(MediaItem.toJson(MediaItem.fromMusicItem(item)));

                /*
                 * Mark placeholder video items.
                 */
                if (item.sortKey != null) {
                    // Video items get a blank placeholder entry. mediaRecords already holds their
                    // full record from the line above.
                    try {
                        aid.put("name", item.title);
                        aid.put("length", item.duration);
                        aid.put("album", "");
                        aid.put("artist", "");
                        aid.put("path", "");
                        aid.put("albumID", "");
                        aid.put("artwork", "");
                        aid.put("local", false);
                        aid.put("refVideoItem", true); // launch item as video playback item
                        itemList.put(aid);

                    } catch (final JSONException ignored) {}
                    // Skips mediaQueried.add, so video items never reach arr. itemList and
                    // mediaRecords still get one entry per item.
                    continue;
                }

                // reset per-item values
                sId = "";
                // Every per-item value is reset here so nothing carries over from the previous
                // item, including the scheme colors.
                albumId = "";
                artist = "";
                album = "";
                duration = "";
                artwork = "";
                isLocal = false;
                isUri = false;
                schemeLoaded = false;
                primaryColor = null;
                positiveColor = null;
                negativeColor = null;
                hasAlphaBlend = false;

                // get album artwork thumbnail - available for local audio only
                if (item.flags == 0) {

                    // get track id
                    sId = Long.toString(item.mediaId);

                    // update item metadata
                    duration = item.duration;
                    artist = item.artist;
                    album = item.album;
                    albumId = Long.toString(item.albumId);
                    // Artwork and color scheme are only resolved for flags 0. Other flags keep
                    // artwork empty unless set below.
                    final String artPath = MusicLibrary.getInstance().getAlbumArt(app, item.albumId);

                    // determine if the artwork has been cached.  If it has, load the color scheme
                    // instance and pass along the values.
                    if ((artPath != null) && (artPath.length() > 0)) {

                        // acquire thumbnail id for loading
                        tId = Long.toString(item.albumId);

                        // get icon entry
                        final JSONObject json = ThumbnailHelper.findIconJsonString(scj, artPath, (byte) 1);
                        // Without a cached icon entry the artwork id is still set, but no scheme
                        // keys are written.
                        if (json != null) {
                            try {
                                // get icon info
                                final ThumbnailHelper.IconInfo iconInfo = ThumbnailHelper.parseIconInfo(json);

                                // Any exception in this block leaves schemeLoaded false, so the
                                // scheme keys are omitted.
                                if (iconInfo != null) {
                                    // load the color scheme
                                    scheme = ThumbnailHelper.loadColorScheme(app.getResources(), iconInfo.group);

                                    // update colors
                                    primaryColor = toColorString(iconInfo.average);
                                    // Primary comes from the icon's average color; positive and
                                    // negative come from the resource scheme of its group.
                                    positiveColor = toColorString(scheme.positiveColor);
                                    negativeColor = toColorString(scheme.negativeColor);

                                    // update alpha blend
                                    hasAlphaBlend = iconInfo.iconBase == 0;

                                    // indicate scheme has loaded
                                    schemeLoaded = true;
                                }

                            } catch (final Exception ignored) {}
                        }

                        // the thumbnail id is passed as the artwork reference
                        artwork = tId;
                    }

                    // local media
                    isLocal = true;

                }
                else
                /*
                 * Items whose path is used by the http server as the id value.
                 */
                if ((item.flags == 1) || (item.flags == 4)) {
                    // For flags 1 and 4 the path is used as the id and the thumb as the
                    // artwork reference.
                    sId = item.path;
                    artwork = item.thumb;
                }
                else
                /*
                 * URI items - identified by the hash of the uri.
                 */
                if (item.flags == 2) {
                    // A null uri leaves sId null, and org.json's put then removes "path" instead
                    // of storing a value.
                    sId = (item.uri != null) ? Integer.toString(item.uri.toString().hashCode()) : null;
                    isUri = true;
                }
                else
                /*
                 * Samba streams are served via the local web server.
                 */
                if (item.flags == 3) {

                    // The port segment here is the controller's getStatusCode(), not
                    // webServerPortNumber.
                    sId = "http://" +
                            address +
                            ':' +
                            MediaServiceController.getInstance().getStatusCode() +
                            "/smb?path=" +
                            item.path +
                            "&token=" +
                            MediaServiceController.getInstance().getToken();
                }

                // scrub out the rest api unfriendly replacement
                // texts
                if (item.title != null) {
                    // Mutates the shared group item, which is also the instance placed into arr.
                    // mediaRecords was built before this, so it keeps the quotes.
                    item.title = item.title.replace("\"", "");
                } else {
                    item.title = "";
                }
                if ((album != null) && (album.length() > 0)) {
                    album = album.replace("\"", "");
                }
                if ((artist != null) && (artist.length() > 0)) {
                    artist = artist.replace("\"", "");
                }

                try {
                    // Flags outside 0 to 4 leave path, album, artist and artwork at their reset
                    // values.
                    aid.put("name", item.title);
                    aid.put("length", duration);
                    aid.put("album", album);
                    aid.put("artist", artist);
                    aid.put("path", sId);
                    aid.put("isUri", isUri);
                    aid.put("albumID", albumId);
                    aid.put("artwork", artwork);

                    // only local audio is marked as local
                    aid.put("local", isLocal);

                    // color scheme values, only when all of them are available
                    if (schemeLoaded && (primaryColor != null) && (positiveColor != null) && (negativeColor != null)) {
                        // The four scheme keys are written together or not at all.
                        aid.put("schemePrimary", primaryColor);
                        aid.put("schemePositive", positiveColor);
                        aid.put("schemeNegative", negativeColor);
                        aid.put("schemeIsDark",
                                hasAlphaBlend);
                    }

                    // add to list
                    itemList.put(aid);

                } catch (final JSONException ignored) {}

                // add to list
                mediaQueried.add(item);
            }

            // update media contents
            try {

                // update items values
                rootJson.put("current", current);
                // Stores the filled arrays under the root. "items" replaces the earlier reference
                // to the same array.
                rootJson.put("items", itemList);
                rootJson.put("mediaRecords", mediaRecords);

            } catch (final JSONException ignored) {}

            // initialize array
            len = mediaQueried.size();
            // arr holds only non-video items. Once a video item precedes them, its positions no
            // longer match itemList or "current".
            final MediaQueries.MediaItem[] arr = new MediaQueries.MediaItem[len];

            // copy over elements
            for (int i = 0; i < len; i++)
                arr[i] = mediaQueried.get(i);

            // update full list of media on activity instance
            // for when it becomes available
            app.setPlaylistUrl("http://" +
                    address +
                    ':' +
                    webServerPortNumber +
                    "/apl?token=" +
                    CastSession.getInstance().getToken());


            // connect services
            MediaServiceController
                    .getInstance()
                    .connectService(app, new MediaServiceController.ServiceCallback() {
                // Runs after connectServices is ready. rootJson is serialized only at that moment.
                @Override
                public void onReady(final MediaServices mediaServices) {

                    // load the media onto the state handler
                    MediaState.getInstance().setArtworkUrl(rootJson.toString());
                    // The whole root JSON string is handed to setArtworkUrl. The queued items
                    // follow as the track array.
                    MediaState.getInstance().setVideoTracks(arr);

                    // invoke callback if not null
                    if (completion != null) {
                        completion.onComplete();
                    }
                }
            }, 1);
        }
    }
}
