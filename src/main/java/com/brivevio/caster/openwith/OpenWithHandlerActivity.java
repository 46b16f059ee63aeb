/*
 * Takes view and share intents from other apps and sends them to the image viewer, video player or
 * music player, falling back to the home screen. onCreate shows a plain full-screen view, handles
 * the intent once, and then replaces it with an empty one. handleIntent chooses a player by MIME
 * type and turns the shared URIs into that player's item type through one of three collect
 * helpers. It stores those items in shared gallery or app state and starts the player with an
 * operation extra and a launchedViaShare flag. The activity finishes itself on its second resume,
 * which comes when the user returns from the launched screen.
 */
package com.brivevio.caster.openwith;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import java.util.ArrayList;

public class OpenWithHandlerActivity
        extends AppCompatActivity {

    /**
     * Stays false until the first onResume, so a later resume can be told apart from the one that
     * follows onCreate.
     */
    private boolean resumed;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View blackScreen = new View(this);
        blackScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A plain white view fills the window while the intent is routed.
        blackScreen.setBackgroundColor(Color.WHITE);
        setContentView(blackScreen);
        // Zero animations so that opening this routing screen does not animate.
        overridePendingTransition(0, 0);
        handleIntent();
        // After handling, an empty intent is swapped in, so later getIntent calls on this activity
        // no longer see the original request.
        setIntent(new Intent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish when this activity is resumed a second time
        if (resumed) {
            finish();
        } else {
            resumed = true;
        }
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        // showMainActivity starts true, so an unsupported action, a missing type or an unknown
        // type ends at HomeActivity. finish becomes true only for a null intent or a null action,
        // and then the activity closes without opening HomeActivity.
        boolean showMainActivity = true;
        boolean finish = false;

        if (intent == null) {
            finish = true;
        } else {

            final Intent localIntent = getIntent();
            final String action = localIntent.getAction();

            if (action == null) {
                finish = true;
            } else {
                String type = localIntent.getType();
                // With no explicit type, the type is derived from the intent's data URI; if that
                // also fails, only HomeActivity is opened.
                if (type == null) {
                    type = localIntent.resolveType(this);
                }
                if (type != null) {
                    if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        Class<?> launchActivity = null;
                        Bundle extras = new Bundle();
                        if (type.contains("image/")) {
                            final ExtendedApp context = (ExtendedApp) getApplicationContext();
                            launchActivity = RemoteImageViewerActivity.class;
                            final GalleryLoader.ImageItem[] collection = collectGalleryImages(intent);
                            if (collection != null && collection.length > 0) {
                                // The viewer receives only small extras, so the image list travels
                                // through this shared GalleryState, which must be filled before
                                // the launch.
                                GalleryState state = GalleryState.getInstance();
                                state.setItems(collection);
                                state.setMediaType((byte) 3);
                                state.setPosition(0);
                                extras.putByte("operation", (byte) 1);
                                extras.putInt("index", 0);
                                showMainActivity = false;
                            } else {
                                showMainActivity = true;
                            }
                        } else if (type.contains("video/")) {
                            launchActivity = VideoPlayerActivity.class;
                            // Every shared video gets the same shared_media title.
                            final MediaItem[] collection = collectVideoItems(getString(R.string.shared_media), intent);
                            if (collection != null && collection.length > 0) {
                                final ExtendedApp context = (ExtendedApp) getApplicationContext();
                                context.setVideoSource((byte) 4);
                                context.setMediaList(collection);
                                context.setVideoIndex(0);
                                // The app state is filled and playback is started at the first
                                // item before VideoPlayerActivity is opened.
                                context.playIndex(0);
                                extras.putByte("operation", (byte) 1);
                                showMainActivity = false;
                            } else {
                                showMainActivity = true;
                            }
                        } else if (type.contains("audio/")) {
                            launchActivity = MusicPlayerActivity.class;
                            final MediaQueries.MediaGroup group = collectMusicTracks(getString(R.string.shared_media), intent);
                            // items is checked for null as well as for length before
                            // group.items[group.index] is read.
                            if (group != null && group.items != null && group.items.length > 0) {
                                final ExtendedApp context = (ExtendedApp) getApplicationContext();
                                context.setCurrentGroup(group);
                                // collectMusicTracks always sets group.index to 0, so the first
                                // shared track becomes the music selection.
                                context.setLayoutState(AudioViewBuilder.createLayoutState(getResources(), group.items[group.index], group.items));
                                context.setShuffleMode((byte) 0);
                                context.setMusicSource((byte) 4);
                                extras.putByte("operation", (byte) 1);
                                showMainActivity = false;
                            } else {
                                showMainActivity = true;
                            }
                        } else {
                            showMainActivity = true;
                        }
                        // launchActivity stays null only when the type matched none of the three
                        // media branches.
                        if (launchActivity != null) {
                            extras.putBoolean("launchedViaShare", true);
                            launchActivity(launchActivity, extras);
                        }
                    }
                }
            }
        }
        if (showMainActivity && !finish) {
            launchActivity(HomeActivity.class);
        }
        if (finish) {
            finish();
        }
    }

    /**
     * Builds a music group from the first source present, in this order: the EXTRA_STREAM list,
     * else the ClipData items, else the intent data. A non-null intent always yields a group at
     * index 0, even one with no items.
     */
    private static MediaQueries.MediaGroup collectMusicTracks(final String defaultTitle, final Intent intent) {
        if (intent != null) {

            MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
            group.index = 0;
            group.type = 2;

            int clipDataCount = 0;
            final ArrayList<MediaQueries.MediaItem> localQueue = new ArrayList<>();
            final ClipData clipData = intent.getClipData();

            if (clipData != null) {
                clipDataCount = clipData.getItemCount();
            }
            // When EXTRA_STREAM is present, ClipData and getData are not consulted. Any exception
            // while reading the list is swallowed, keeping only the tracks added before it.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                try {

                    ArrayList<Uri> collection = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (collection != null) {
                        for (Uri uri : collection) {

                            // Each entry is rebuilt as a new Uri parsed from its string form.
                            final MediaQueries.MediaItem mediaItem = createMusicTrack(defaultTitle, Uri.parse(uri.toString()));
                            if (mediaItem != null) {
                                localQueue.add(mediaItem);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (clipDataCount > 0) {
                for (int i = 0; i < clipDataCount; i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    // A ClipData item that holds text rather than a URI gives a null URI, which
                    // createMusicTrack rejects, so that item is skipped.
                    final MediaQueries.MediaItem mediaItem = createMusicTrack(defaultTitle, item.getUri());
                    if (mediaItem != null) {
                        localQueue.add(mediaItem);
                    }
                }
            } else {
                final MediaQueries.MediaItem mediaItem = createMusicTrack(defaultTitle, intent.getData());
                if (mediaItem != null) {
                    localQueue.add(mediaItem);
                }
            }
            // Items are copied in collection order, so the first shared track ends up at index 0.
            group.items = new MediaQueries.MediaItem[localQueue.size()];
            int index = 0;
            for (MediaQueries.MediaItem media : localQueue) {
                group.items[index++] = media;
            }
            return group;
        }
        return null;
    }

    /**
     * Uses the same source order as collectMusicTracks but produces player MediaItems; a non-null
     * intent gives an array, possibly empty.
     */
    private static MediaItem[] collectVideoItems(final String defaultTitle, final Intent intent) {
        if (intent != null) {
            int clipDataCount = 0;
            final ClipData clipData = intent.getClipData();
            if (clipData != null) {
                clipDataCount = clipData.getItemCount();
            }
            final ArrayList<MediaItem> localQueue = new ArrayList<>();
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                try {

                    ArrayList<Uri> collection = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (collection != null) {
                        for (Uri uri : collection) {

                            final MediaItem mediaItem = createMediaItem(defaultTitle, Uri.parse(uri.toString()));
                            if (mediaItem != null) {
                                localQueue.add(mediaItem);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (clipDataCount > 0) {
                for (int i = 0; i < clipDataCount; i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    final MediaItem mediaItem = createMediaItem(defaultTitle, item.getUri());
                    if (mediaItem != null) {
                        localQueue.add(mediaItem);
                    }
                }
            } else {
                final MediaItem mediaItem = createMediaItem(defaultTitle, intent.getData());
                if (mediaItem != null) {
                    localQueue.add(mediaItem);
                }
            }
            MediaItem[] items = new MediaItem[localQueue.size()];
            int index = 0;
            for (MediaItem media : localQueue) {
                items[index++] = media;
            }
            return items;
        }
        return null;
    }

    /**
     * Uses the same source order again, producing gallery items that carry only their URI and no
     * title.
     */
    private static GalleryLoader.ImageItem[] collectGalleryImages(final Intent intent) {
        if (intent != null) {
            int clipDataCount = 0;
            final ClipData clipData = intent.getClipData();
            if (clipData != null) {
                clipDataCount = clipData.getItemCount();
            }
            final ArrayList<GalleryLoader.ImageItem> localQueue = new ArrayList<>();
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                try {
                    ArrayList<Uri> collection = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (collection != null) {
                        for (Uri uri : collection) {
                            final GalleryLoader.ImageItem image = createGalleryImage(Uri.parse(uri.toString()));
                            if (image != null) {
                                localQueue.add(image);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (clipDataCount > 0) {
                for (int i = 0; i < clipDataCount; i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    final GalleryLoader.ImageItem image = createGalleryImage(item.getUri());
                    if (image != null) {
                        localQueue.add(image);
                    }
                }
            } else {
                final GalleryLoader.ImageItem image = createGalleryImage(intent.getData());
                if (image != null) {
                    localQueue.add(image);
                }
            }

            GalleryLoader.ImageItem[] items = new GalleryLoader.ImageItem[localQueue.size()];
            int index = 0;
            for (GalleryLoader.ImageItem image : localQueue) {
                items[index++] = image;
            }
            return items;
        }
        return null;
    }

    /**
     * Only the exact lowercase schemes file, content, http and https are accepted. A missing
     * scheme or any other scheme, such as mailto or an uppercase HTTP, returns null, so the caller
     * drops that URI.
     */
    private static MediaItem createMediaItem(final String title, final Uri uri) {
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null && scheme.length() > 0) {
                if (scheme.contentEquals("file") || scheme.contentEquals("content") || scheme.contentEquals("http") || scheme.contentEquals("https")) {
                    final MediaItem mediaItem = new MediaItem();
                    mediaItem.sourceType = 2;
                    mediaItem.displayName = title;
                    mediaItem.uri = uri;
                    return mediaItem;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same scheme filter as createMediaItem, building a music track that carries the
     * given title.
     */
    private static MediaQueries.MediaItem createMusicTrack(final String title, final Uri uri) {
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null && scheme.length() > 0) {
                if (scheme.contentEquals("file") || scheme.contentEquals("content") || scheme.contentEquals("http") || scheme.contentEquals("https")) {
                    final MediaQueries.MediaItem mediaItem = new MediaQueries.MediaItem();
                    mediaItem.flags = 2;
                    mediaItem.title = title;
                    mediaItem.uri = uri;
                    return mediaItem;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same scheme filter, but an image carries only its URI.
     */
    private static GalleryLoader.ImageItem createGalleryImage(final Uri uri) {
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null && scheme.length() > 0) {
                if (scheme.contentEquals("file") || scheme.contentEquals("content") || scheme.contentEquals("http") || scheme.contentEquals("https")) {
                    final GalleryLoader.ImageItem image = new GalleryLoader.ImageItem();
                    image.uri = uri;
                    return image;
                }
            }
        }
        return null;
    }

    private void launchActivity(Class<?> cls) {
        launchActivity(cls, null);
    }

    /**
     * With null extras the started intent names just the target class.
     */
    private void launchActivity(Class<?> cls, final Bundle extras) {
        final Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }
}
