package com.brivevio.caster.home.sections;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.ArrayList;

/**
 * This utility is responsible for building a home screen's sections using a set of tasks
 * that will load data.
 *
 */
public class HomeSectionLoader {
    /**
     * Number of sections added when web links are enabled
     */
    private static final int
        WEB_SECTIONS_NO_LOCAL = 5;

    /**
     * Callback used to notify a listening instance that the sections have been parsed
     */
    public interface SectionCallback {

        /**
         * Called once for each SectionLoadTask that finishes, on whatever thread ran that task.
         * keys is null when a section had no input or found nothing. The YouTube section can also
         * pass an empty array when none of its results had a recognised type, so implementations
         * must handle both cases.
         */
        void onSectionsLoaded(MediaTypes.MediaGroup[] keys);
    }

    /**
     * Each section contains the data-loading task, but also a bool indicating if it should be
     * deferred.
     */
    public static class Section {

        /**
         * Every section built by createSections passes false here, so none of them is deferred.
         */
        public final SectionLoadTask task;
        public final boolean deferred;

        public Section(SectionLoadTask task, boolean deferred) {
            this.task = task;
            this.deferred = deferred;
        }
    }

    /**
     * Builds the correct set of sections for the requested configuration.
     * @param includeLocal if true, the local content sections are added
     * @param useWebLinks if true, the YouTube and Vimeo sections are added
     * @return A series of sections for the given source types, or null if a parameter is missing
     */
    public static Section[] createSections(Context context, String root, boolean includeLocal,
        boolean useWebLinks, SectionCallback callback) {

        // context, root and callback must all be non-null; otherwise null is returned and no task
        // is built. With both flags false the result is an empty array, not null.
        if (context != null && root != null && callback != null) {
            // prepare the array first
            int count = includeLocal ? WEB_SECTIONS_NO_LOCAL + 1 : 0;
            // Five web sections plus six local ones (WEB_SECTIONS_NO_LOCAL + 1). Both flags on
            // gives 11 slots, local only gives 6, web only gives 5. The writes below must fill
            // exactly this many slots, or the last write throws ArrayIndexOutOfBoundsException.
            Section[] result = new Section[useWebLinks ? count + WEB_SECTIONS_NO_LOCAL : count];
            int offset = 0;

            // Web sections always come first, so when both flags are on the local block starts at
            // index 5.
            if (useWebLinks) {
                // use web links
                result[offset] = loadYoutubeSection(context, callback, root);
                // Pre-increment moves to the next slot before storing, so the five web tasks land
                // at indices 0 to 4.
                result[++offset] = loadVimeoSectionA(context, callback, root);
                result[++offset] = loadVimeoSectionB(context, callback, root);
                result[++offset] = loadVimeoSectionC(context, callback, root);
                result[++offset] = loadVimeoSectionD(context, callback, root);
                // Steps past the last web slot, from 4 to 5. Without it the first local section
                // would overwrite the fourth Vimeo section, and slot 10 would stay null.
                offset++;
            }

            if (includeLocal) {
                // prep all of the local sections
                result[offset] = loadVideosSection(context, callback, root);
                result[++offset] = loadMusicSectionType2(context, callback, root);
                result[++offset] = loadMusicSectionType1(context, callback, root);
                result[++offset] = loadMusicSectionType0(context, callback, root);
                result[++offset] = loadGallerySection(context, callback, root);
                result[++offset] = loadMusicSectionType4(context, callback,
                    root);
            }

            // Sections are only built here; nothing loads until the caller runs each task.
            return result;
        }

        return null;
    }

    /**
     * Locates local music of type 2 matching the query
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadMusicSectionType2(
        final Context context, final SectionCallback callback, final String root) {

        // Matches are checked against favourites list 3 by id, and the group is keyed 3 as well.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                MediaQueries.MediaItem[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = MediaQueries.getFilteredMediaItems(context, (byte) 2, 0L,
                        root, false);

                    // An empty or null selection makes loadItems return null, so the callback gets
                    // null rather than an empty group.
                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 3, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromMusicItem(selection[i]);

                            // With no favourites list, each item keeps the isFavourite value that
                            // fromMusicItem gave it.
                            if (favourites != null) {
                                combined[i].isFavourite = FavoritesStore.containsId(
                                    favourites, combined[i].id);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 3, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Locates local music of type 1 matching the query
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadMusicSectionType1(
        final Context context, final SectionCallback callback, final String root) {

        // Matches are checked against favourites list 4 by id, and the group is keyed 4.
        return new Section(new SectionLoadTask(callback) {

            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                MediaQueries.MediaItem[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = MediaQueries.getFilteredMediaItems(context, (byte) 1, 0L,
                        root, false);

                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 4, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromMusicItem(selection[i]);
                            // One extra album-id lookup runs per item, so load time grows with the
                            // number of matches.
                            combined[i].albumId = MediaQueries.getArtistAlbumId(
                                context, combined[i].id);

                            if (favourites != null) {
                                combined[i].isFavourite = FavoritesStore.containsId(
                                    favourites, combined[i].id);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 4, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Locates local music of type 4 matching the query
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadMusicSectionType4(
        final Context context, final SectionCallback callback, final String root) {

        // Matches are checked against favourites list 5 by id, and the group is keyed 5.
        return new Section(new SectionLoadTask(callback) {

            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                MediaQueries.MediaItem[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = MediaQueries.getFilteredMediaItems(context, (byte) 4, 0L,
                        root, false);

                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 5, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromMusicItem(selection[i]);
                            // One playlist album-id lookup runs per item, so load time grows with
                            // the number of matches.
                            combined[i].albumId = MediaQueries.getPlaylistAlbumId(
                                context, combined[i].id);

                            if (favourites != null) {
                                combined[i].isFavourite = FavoritesStore.containsId(
                                    favourites, combined[i].id);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 5, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Locates local music of type 0 matching the query
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadMusicSectionType0(
        final Context context, final SectionCallback callback, final String root) {

        // Matches are checked against favourites list 2 by id, and the group is keyed 2.
        return new Section(new SectionLoadTask(callback) {

            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                MediaQueries.MediaItem[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = MediaQueries.getFilteredMediaItems(context, (byte) 0, 0L,
                        root, false);

                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 2, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromMusicItem(selection[i]);

                            if (favourites != null) {
                                combined[i].isFavourite = FavoritesStore.containsId(
                                    favourites, combined[i].id);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 2, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Locates local videos matching the query.
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadVideosSection(
        final Context context, final SectionCallback callback, final String root) {

        // Videos are matched against favourites by path through containsName, not by id as in the
        // music sections. The group and the favourites list are both keyed 0.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                VideoQuery.Video[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = VideoQuery.searchVideos(context, root, false);

                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 0, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromVideoItem(selection[i]);

                            // mark as a favourite per testing of the keys
                            if (combined[i] != null && favourites != null) {
                                // combined[i] is null-checked, so a null from fromVideoItem stays
                                // as a null entry in the returned group.
                                combined[i].isFavourite =
                                    FavoritesStore.containsName(favourites, combined[i].path);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 0, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Loads local images matching the query as a section.
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadGallerySection(
        final Context context, final SectionCallback callback, final String root) {

        // Images are matched against favourites list 17 by path, and the group is keyed 17.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set vars
                GalleryLoader.ImageItem[] selection;
                MediaItem[] favourites;
                MediaItem[] combined;
                int length;

                if (root != null && context != null) {
                    selection = GalleryLoader.queryImages(context, (byte) 0,
                        root, false, true);

                    if (selection != null && selection.length > 0) {
                        favourites = FavoritesStore.loadEntries(
                            context, (byte) 17, false);
                        length = selection.length;
                        combined = new MediaItem[length];

                        for (int i = 0; i < length; i++) {
                            combined[i] = MediaItem.fromGalleryItem(selection[i]);

                            // mark as a favourite per testing of the keys
                            if (favourites != null) {
                                // The path comes from the source image, selection[i], not from the
                                // converted item.
                                combined[i].isFavourite =
                                    FavoritesStore.containsName(favourites, selection[i].path);
                            }
                        }

                        return new MediaTypes.MediaGroup[] {
                            new MediaTypes.MediaGroup((byte) 17, combined) };
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Method used to load and parse YouTube videos.
     * @return results, mapped appropriately per category
     */
    private static Section loadYoutubeSection(final Context context, final SectionCallback callback,
        final String root) {

        // Unlike the other sections, this one also returns null for an empty root.
        return new Section(new SectionLoadTask(callback) {

            @Override
            MediaTypes.MediaGroup[] loadItems() {
                // set the vars
                YouTubeLoader youtubeLoader;
                YouTubeParser.IdFilters idFilters;
                SettingsStore youTubeSettings;
                YouTubeParser.CachedResponse response;
                MediaTypes.MediaGroup[] items;
                YouTubeParser.ResultPage results = null;
                int type;
                int length;
                Resources r;
                ArrayList<FeedJson.MediaItem> videosTypeOne;
                ArrayList<FeedJson.MediaItem> videosTypeTwo;
                ArrayList<FeedJson.MediaItem> videosTypeThree;

                if (root != null && root.length() > 0 && context != null) {
                    r = context.getResources();
                    youtubeLoader = new YouTubeLoader(context, null);

                    // grab the settings and filters
                    final ExtendedApp app =
                        (ExtendedApp) context.getApplicationContext();
                    youTubeSettings = app.getYoutubeStore();
                    idFilters = app.getIdFilters();

                    if (youTubeSettings != null) {
                        // The query is URL-encoded with Uri.encode before it reaches the loader.
                        youtubeLoader.load(youTubeSettings, (byte) 2,
                            Uri.encode(root), 0, null,
                            null, true, idFilters, false, null, null);

                        response = youtubeLoader.getRequest();

                        if (response != null) {
                            // fetchResult only runs when the load above left a request behind;
                            // otherwise the section returns null.
                            results = YouTubeLoader.fetchResult(context, youTubeSettings,
                                response, null, "20", idFilters);

                            if (results != null && results.results != null &&
                                results.results.length > 0) {
                                // parse the results
                                videosTypeOne = new ArrayList<FeedJson.MediaItem>();
                                videosTypeTwo = new ArrayList<FeedJson.MediaItem>();
                                videosTypeThree = new ArrayList<FeedJson.MediaItem>();

                                // Entries whose type is not 1, 2 or 3 are dropped.
                                for (FeedJson.MediaItem item : results.results) {
                                    // decide who goes where
                                    if (item.type == 3) {
                                        videosTypeThree.add(item);
                                    } else if (item.type == 1) {
                                        videosTypeOne.add(item);
                                    } else if (item.type == 2) {
                                        videosTypeTwo.add(item);
                                    }
                                }

                                // prepare the return array, one group per non-empty list
                                type = 0;
                                // length counts the non-empty lists. For example, 4 type-3
                                // entries, no type-1 and 2 type-2 entries give a length of 2. If
                                // every entry had another type, length is 0 and an empty array is
                                // returned instead of null.
                                length = videosTypeThree.size() > 0 ? 1 : 0;

                                if (videosTypeOne.size() > 0) {
                                    length++;
                                }

                                if (videosTypeTwo.size() > 0) {
                                    length++;
                                }

                                items = new MediaTypes.MediaGroup[
                                    length];

                                // type is the next free write index. Groups are written in the
                                // fixed order type 3 (group 7), type 1 (group 9), type 2 (group
                                // 8), skipping empty lists. In the example above, items[0] is
                                // group 7 and items[1] is group 8.
                                if (videosTypeThree.size() > 0) {
                                    items[type] = new MediaTypes.MediaGroup(
                                        (byte) 7,
                                        MediaItem.fromHqcpList(r, videosTypeThree, (byte) 0));
                                    type++;
                                }

                                if (videosTypeOne.size() > 0) {
                                    items[type] = new MediaTypes.MediaGroup(
                                        (byte) 9,
                                        MediaItem.fromHqcpList(r, videosTypeOne, (byte) 0));
                                    type++;
                                }

                                if (videosTypeTwo.size() > 0) {
                                    // This is the last group written, so type is not advanced.
                                    items[type] = new MediaTypes.MediaGroup(
                                        (byte) 8,
                                        MediaItem.fromHqcpList(r, videosTypeTwo, (byte) 0));
                                }

                                return items;
                            }
                        }
                    }
                }

                return null;
            }
        }, false);
    }

    /**
     * Loads the Vimeo channels for the encoded query (request type 25).
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadVimeoSectionA(
        final Context context, final SectionCallback callback, final String root) {

        // Only this Vimeo section encodes the query with Uri.encode; the other three pass root
        // unchanged. Channels end up in group 12.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                //set the vars
                VimeoFeedLoader vimeoLoader;
                VimeoJsonParser.RequestState request;
                VimeoJsonParser.ResultPage x;
                VimeoJsonParser.SubCategory subcategory;
                SettingsStore vimeoSettings;
                MediaTypes.MediaGroup[] items = null;

                if (root != null && context != null) {
                    // prepare the resources
                    final Resources r = context.getResources();
                    final ExtendedApp app = (ExtendedApp) context.
                        getApplicationContext();

                    // heavy lifting here
                    if (app != null && app.getVimeoToken() != null) {
                        // prepare the loader
                        vimeoLoader = new VimeoFeedLoader(context);
                        vimeoSettings = app.getVimeoStore();

                        if (vimeoSettings != null) {
                            subcategory = app.getSubCategory();
                            vimeoLoader.buildRequest(vimeoSettings, (byte) 25,
                                Uri.encode(root), null, null, false);
                            request = vimeoLoader.getRequest();

                            // A request without a pageSource takes the app's Vimeo token; only this
                            // section fills it in. getVimeoToken is read again here rather than
                            // kept in a local.
                            if (request != null && request.pageSource == null &&
                                app.getVimeoToken() != null) {
                                request.pageSource = app.getVimeoToken();
                            }

                            if (request != null) {
                                // a cached request is resolved through its stored value
                                if (request.isCached) {
                                    // If the cached path returns null, no live fetch is tried and
                                    // the section yields null.
                                    x = resolveVimeoRedirect(vimeoSettings, context, request, subcategory);
                                } else {
                                    x = VimeoFeedLoader.fetchPage(context, vimeoSettings, request,
                                        null, "20", subcategory);
                                }

                                // yay, result not null.  Create the groups.
                                if (x != null && x.channels != null && x.channels.length > 0) {
                                    items = new MediaTypes.MediaGroup[] {
                                        new MediaTypes.MediaGroup((byte) 12,
                                        MediaItem.fromHqcpEntries(r, x.channels,
                                        (byte) 1))
                                    };
                                }
                            }
                        }
                    }
                }

                return items;
            }
        }, false);
    }

    /**
     * Loads the Vimeo channels for the query (request type 26).
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadVimeoSectionB(
        final Context context, final SectionCallback callback, final String root) {

        // Builds request type 26 from root as given, not encoded, and puts channels in group 13.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                //set the vars
                VimeoFeedLoader vimeoLoader;
                VimeoJsonParser.RequestState request;
                VimeoJsonParser.ResultPage x;
                VimeoJsonParser.SubCategory subcategory;
                SettingsStore vimeoSettings;
                MediaTypes.MediaGroup[] items = null;

                if (root != null && context != null) {
                    // prepare the resources
                    final Resources r = context.getResources();
                    final ExtendedApp app = (ExtendedApp) context.
                        getApplicationContext();

                    // heavy lifting here
                    if (app != null && app.getVimeoToken() != null) {
                        // prepare the loader
                        vimeoLoader = new VimeoFeedLoader(context);
                        vimeoSettings = app.getVimeoStore();

                        if (vimeoSettings != null) {
                            subcategory = app.getSubCategory();
                            vimeoLoader.buildRequest(vimeoSettings, (byte) 26,
                                root, null, null, false);
                            request = vimeoLoader.getRequest();

                            if (request != null) {
                                // a cached request is resolved through its stored value
                                if (request.isCached) {
                                    // If the cached path returns null, no live fetch is tried and
                                    // the section yields null.
                                    x = resolveVimeoRedirect(vimeoSettings, context, request, subcategory);
                                } else {
                                    x = VimeoFeedLoader.fetchPage(context, vimeoSettings, request,
                                        null, "20", subcategory);
                                }

                                // yay, result not null.  Create the groups.
                                if (x != null && x.channels != null && x.channels.length > 0) {
                                    items = new MediaTypes.MediaGroup[] {
                                        new MediaTypes.MediaGroup((byte) 13,
                                        MediaItem.fromHqcpEntries(r, x.channels,
                                        (byte) 1))
                                    };
                                }
                            }
                        }
                    }
                }

                return items;
            }
        }, false);
    }

    /**
     * Loads the Vimeo user profiles for the query (request type 27).
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadVimeoSectionC(
        final Context context, final SectionCallback callback, final String root) {
        // Builds request type 27 from root unencoded and puts user profiles in group 14. No
        // Resources are read because fromVimeoLinks does not take them.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                //set the vars
                VimeoFeedLoader vimeoLoader;
                VimeoJsonParser.RequestState request;
                VimeoJsonParser.ResultPage x;
                VimeoJsonParser.SubCategory subcategory;
                SettingsStore vimeoSettings;
                MediaTypes.MediaGroup[] items = null;

                if (root != null && context != null) {
                    // grab the application
                    final ExtendedApp app = (ExtendedApp) context.
                        getApplicationContext();

                    // heavy lifting here
                    if (app != null && app.getVimeoToken() != null) {
                        // prepare the loader
                        vimeoLoader = new VimeoFeedLoader(context);
                        vimeoSettings = app.getVimeoStore();

                        if (vimeoSettings != null) {
                            subcategory = app.getSubCategory();
                            vimeoLoader.buildRequest(vimeoSettings, (byte) 27,
                                root, null, null, false);
                            request = vimeoLoader.getRequest();

                            if (request != null) {
                                // a cached request is resolved through its stored value
                                if (request.isCached) {
                                    // If the cached path returns null, no live fetch is tried and
                                    // the section yields null.
                                    x = resolveVimeoRedirect(vimeoSettings, context, request, subcategory);
                                } else {
                                    x = VimeoFeedLoader.fetchPage(context, vimeoSettings, request,
                                        null, "20", subcategory);
                                }

                                // yay, result not null.  Create the groups.
                                if (x != null && x.userProfiles != null && x.userProfiles.length > 0) {
                                    items = new MediaTypes.MediaGroup[] {
                                        new MediaTypes.MediaGroup((byte) 14,
                                        MediaItem.fromVimeoLinks(x.userProfiles))
                                    };
                                }
                            }
                        }
                    }
                }

                return items;
            }
        }, false);
    }

    /**
     * Loads the Vimeo groups for the query (request type 28).
     * @param context a valid instance
     * @param callback a valid instance
     * @param root valid string
     * @return the section used for loading the entries
     */
    private static Section loadVimeoSectionD(
        final Context context, final SectionCallback callback, final String root) {

        // Builds request type 28 from root unencoded and converts the page's groups with
        // fromVimeoGroups into group 15.
        return new Section(new SectionLoadTask(callback) {
            @Override
            MediaTypes.MediaGroup[] loadItems() {
                //set the vars
                VimeoFeedLoader vimeoLoader;
                VimeoJsonParser.RequestState request;
                VimeoJsonParser.ResultPage x;
                VimeoJsonParser.SubCategory subcategory;
                SettingsStore vimeoSettings;
                MediaTypes.MediaGroup[] items = null;

                if (root != null && context != null) {
                    // grab the application
                    final ExtendedApp app = (ExtendedApp) context.
                        getApplicationContext();

                    // heavy lifting here
                    if (app != null && app.getVimeoToken() != null) {
                        // prepare the loader
                        vimeoLoader = new VimeoFeedLoader(context);
                        vimeoSettings = app.getVimeoStore();

                        if (vimeoSettings != null) {
                            subcategory = app.getSubCategory();
                            vimeoLoader.buildRequest(vimeoSettings, (byte) 28,
                                root, null, null, false);
                            request = vimeoLoader.getRequest();

                            if (request != null) {
                                // a cached request is resolved through its stored value
                                if (request.isCached) {
                                    // If the cached path returns null, no live fetch is tried and
                                    // the section yields null.
                                    x = resolveVimeoRedirect(vimeoSettings, context, request, subcategory);
                                } else {
                                    x = VimeoFeedLoader.fetchPage(context, vimeoSettings, request,
                                        null, "20", subcategory);
                                }

                                // yay, result not null.  Create the groups.
                                if (x != null && x.groups != null && x.groups.length > 0) {
                                    items = new MediaTypes.MediaGroup[] {
                                        new MediaTypes.MediaGroup((byte) 15,
                                        MediaItem.fromVimeoGroups(x.groups))
                                    };
                                }
                            }
                        }
                    }
                }

                return items;
            }
        }, false);
    }

    /**
     * Operates to return the cached redirect
     * @return a valid instance, or null if not enough data is present
     */
    private static VimeoJsonParser.ResultPage resolveVimeoRedirect(
        SettingsStore vimeoSettings, Context context, VimeoJsonParser.RequestState request,
        VimeoJsonParser.SubCategory subCategory) {

        /*
        The request must be from a cached instance.  The value stored under the request's label
        is parsed into a replacement request, which is then loaded.

        If this method returns null, the results could not be returned using a cached query.
         */

        String query;
        VimeoJsonParser.RequestState newRequest;
        VimeoJsonParser.ResultPage result = null;

        // All four arguments must be non-null. A null sub-category from the app makes every cached
        // Vimeo request return null.
        if (vimeoSettings != null && context != null && request != null && subCategory != null) {
            // The stored value under the request's label is the replacement request. A missing
            // value ends the lookup with null.
            query = vimeoSettings.getString(request.label, true);

            if (query != null) {
                // create a request replacement if the return value is acceptable
                newRequest = VimeoJsonParser.parseState(query);

                // grab the redirect
                if (newRequest != null) {
                    // The replacement is loaded through loadRequest instead of fetchPage, so the
                    // "20" argument used by live fetches does not apply here.
                    result = VimeoFeedLoader.loadRequest(context, newRequest, subCategory);

                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runnable that loads a section's groups and hands them to the callback.
     */
    public static abstract class SectionLoadTask implements Runnable {
        /**
         * The listener to callback
         */
        private final SectionCallback listener;

        /**
         * Main constructor
         */
        public SectionLoadTask(SectionCallback callback) {
            // A null callback is accepted. The task still loads, but its results are thrown away.
            listener = callback;
        }

        @Override
        public void run() {
            // loadItems runs on the thread that calls run(), and the callback follows on that same
            // thread. When run in the background, the listener must move any UI work to the main
            // thread itself.
            final MediaTypes.MediaGroup[] sections = loadItems();

            // callback
            if (listener != null) {
                // Called even when sections is null, so with a listener set, each run gives
                // exactly one notification.
                listener.onSectionsLoaded(sections);
            }
        }

        /**
         * Internal load method used to load the groups.
         * @return a series of groups, or null if the load failed
         */
        abstract MediaTypes.MediaGroup[] loadItems();
    }
}
