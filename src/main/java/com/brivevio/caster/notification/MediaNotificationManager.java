/*
 * Keeps one shared ongoing notification (id 3376) and the media session behind it for device
 * streaming, media playback and casting. A caller passes an item to showMedia, which picks a
 * player screen from the global playback state and builds the notification at once without art. It
 * then loads the art on a worker thread and rebuilds the notification on the calling thread's
 * Looper. handleAction and the session's media button callback both funnel into performAction,
 * which drives PlaybackRouter, Navigator and the Cast session. The singleton holds the current
 * item, the session, the last notification and a playing flag that resume and pause toggle, with
 * platform classes on Android O and above and support-library compat classes below.
 */
package com.brivevio.caster.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.base.receivers.RemoteControlReceiver;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.playback.Navigator;
import com.brivevio.caster.playback.PlaybackRouter;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.util.MediaTypes;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.widget.MiniWidget;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is responsible for handling our media and casting notifications
 * as well as the media session that goes with them.
 */
public class MediaNotificationManager {

    /**
     * Eagerly created single instance; because all state lives in instance fields, every caller of
     * getInstance shares one session, one current item and one notification.
     */
    private static final MediaNotificationManager INSTANCE = new MediaNotificationManager();
    /**
     * Below Lollipop the mask is 0, but it is only handed to the platform PlaybackState on the
     * Android O branches, where it always holds play, pause, play-pause, stop and both skips. The
     * compat branches use their own literal masks instead.
     */
    private static final long ACTIONS_WITH_SKIP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? // Lollipop+ action id variable setup
            PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |  PlaybackState.ACTION_SKIP_TO_NEXT |
            PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE : 0;

    /**
     * Same as the skip mask without previous and next; chosen when the cast-mode flag or
     * skipEnabled is false, so session controls do not offer skipping.
     */
    private static final long ACTIONS_PLAY_STOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? // Lollipop+ action id variable setup
            PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |  PlaybackState.ACTION_STOP |
            PlaybackState.ACTION_PLAY_PAUSE : 0;

    /**
     * Platform session, created and used only on Android O and above; it is replaced for a new
     * item and nulled by cancelNotification, so it can be null between notifications.
     */
    private MediaSession session;
    /**
     * Support-library session used below Android O, with the same lifecycle as the platform
     * session; it is created with the remote-control receiver as its media button target.
     */
    private MediaSessionCompat compatSession;
    /**
     * Created lazily from the first context that reaches a notify or cancel call, then reused.
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Last item accepted on the display path of showMedia; cancelNotification leaves it set, so
     * refreshNotification and getNotification can rebuild the media notification for it later.
     */
    private MediaItem currentItem;
    /**
     * Last notification built by any of the three builders; returned by getNotification and nulled
     * when notifications are cancelled.
     */
    private Notification notification;

    /**
     * Drives the pause or play icon and the session's playing or paused state. showMedia can only
     * raise it; pause is what lowers it.
     */
    private boolean playing = false;
    /**
     * Copy of the last cast-mode flag from buildMediaNotification, so resume and pause pick the
     * same action mask as the notification currently shown.
     */
    private boolean skipEnabled;

    private MediaNotificationManager() {
    }

    /**
     * Returns the instance created at class load; nothing is created lazily here.
     */
    public static synchronized MediaNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ensures a notification exists for the given source group and returns it. Outside casting it
     * always builds and posts the device-streaming notification; while casting it keeps the
     * existing media notification unless one of the conditions below asks for the cast
     * notification. The result can still be null, for instance when a rebuild for the current item
     * ends in cancelNotification.
     */
    public Notification getNotification(int group, @NonNull Context context) {
        // Group 5 is shown as group 1 while casting, otherwise as group 4.
        if (group == 5) {
            if (CastSession.getInstance().isCasting()) {
                group = 1;
            } else {
                group = 4;
            }
        }
        // Only value 0 matters here: together with group 1 it asks for the plain cast
        // notification.
        byte state = PlaybackState2.getInstance().getState();
        if (CastSession.getInstance().isCasting()) {
            // Example: while casting, group 5 has become group 1, so with state 0 the cast
            // notification is built; with group 4 and an item already set nothing is rebuilt and
            // the existing notification is returned.
            if ((group == 1 && state == 0) || currentItem == null) {
                showCastNotification(context);
            }
        } else {
            showDeviceNotification(group, context);
        }
        // While casting, a missing notification falls back to the cast notification so callers are
        // less likely to receive null.
        if (notification == null && CastSession.getInstance().isCasting())
            showCastNotification(context);
        return notification;
    }

    /**
     * Builds and posts an ongoing notification that names the streaming source and offers one stop
     * button; it replaces any media notification because all of them share id 3376.
     */
    private void showDeviceNotification(int group, @NonNull Context context) {
        Context con = context.getApplicationContext();
        String grpTxt = con.getString(R.string.remote_device);
        int icon = R.drawable.vector_network;
        // Any group not listed keeps the remote-device text and network icon. Example: group 2
        // gives the SMB text with the storage icon, group 3 the Dropbox text with the network
        // icon, and group 1 or 4 the defaults.
        switch (group) {
            case 5:
                grpTxt = con.getString(R.string.home_item_cloud);
                icon = R.drawable.vector_network;
                break;
            case 2:
                grpTxt = con.getString(R.string.smb_device);
                icon = R.drawable.vector_storage;
                break;
            case 3:
                grpTxt = con.getString(R.string.dropbox);
                icon = R.drawable.vector_network;
                break;
        }

        // Create our playback listeners.
        ComponentName receiver = new ComponentName(con.getPackageName(), RemoteControlReceiver.class.getName());

        // Create the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel basic info.
            Notification.Builder builder = new Notification.Builder(con, createChannel(con));
            builder.setSmallIcon(icon);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setContentTitle(con.getString(R.string.app_name));
            builder.setContentText(con.getString(R.string.streaming_from_service, grpTxt));
            // Ongoing, so the user cannot swipe it away while streaming.
            builder.setOngoing(true);
            builder.setColor(Color.BLACK);
            // The stop button sends the disconnect action explicitly to the remote-control
            // receiver; request code 3376 is shared with other broadcasts, which stay distinct
            // pending intents because their intent actions differ.
            builder.addAction(new Notification.Action(
                    R.drawable.vector_cancel, con.getString(R.string.mr_controller_stop),
                    PendingIntent.getBroadcast(con, 3376,
                            new Intent("com.brivevio.caster.base.MEDIA_ACTION_DISCONNECT").setComponent(receiver), 0)));
            notification = builder.build();
        } else {
            // Pre-O builder without a channel; apart from the compat types it sets the same fields
            // as the branch above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(con);
            builder.setSmallIcon(icon);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setContentTitle(con.getString(R.string.app_name));
            builder.setContentText(con.getString(R.string.streaming_from_service, grpTxt));
            builder.setOngoing(true);
            builder.setColor(Color.BLACK);
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.vector_cancel, con.getString(R.string.mr_controller_stop),
                    PendingIntent.getBroadcast(con, 3376,
                            new Intent("com.brivevio.caster.base.MEDIA_ACTION_DISCONNECT").setComponent(receiver), 0)));
            notification = builder.build();
        }

        // The manager is created from the application context, so it does not hold on to an
        // activity.
        if (notificationManager == null)
            notificationManager = NotificationManagerCompat.from(con);
        // Posting under 3376 replaces whatever notification this class showed before, since all
        // three notification kinds use that id.
        notificationManager.notify(3376, notification);
    }

    /**
     *
     * Method that creates the app's [NotificationChannel] on Android O and
     * above.
     *
     *
     * @param context Context of application required.
     *
     *
     * @return Returns the channel id to be used for all instances of
     *         the notification channel.
     */
    private String createChannel(@NonNull Context context) {
        // The channel id is fixed, so repeated calls register the same channel again rather than
        // adding new ones; Android then only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "com.brivevio.caster";
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.app_name);
            // The user-visible description of the channel.
            String description = "Caster";
            // Low importance keeps the ongoing notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // If the service lookup returns null the channel is not created, but the id is still
            // returned.
            if (mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // The id is returned on every version; only the O builders use it.
        return "com.brivevio.caster";
    }

    /**
     * Rebuilds the media notification for the last item without changing the playing flag; does
     * nothing before showMedia has accepted an item.
     */
    public void refreshNotification(@NonNull Context context) {
        if (currentItem != null) showMedia(context, currentItem, false, null);
    }

    /**
     *
     * Method that is responsible for creating a notification that is shown on both
     * android and google cast devices. This class contains logic that sets up the
     * notification to show all media types.
     *
     *
     * @param item Instance of the current show item that is playing. See [com.brivevio.caster.media.MediaItem]
     *             for more information.
     * @param context Context is required for resources and various system related elements.
     */
    public void showMedia(@NonNull Context context, @NonNull MediaItem item, boolean playing, @Nullable DoneCallback callback) {
        // Get the notification manager.
        final Context con = context.getApplicationContext();


        // Flag to signal if the cast notification should be displayed.
        final boolean showDisplay = (CastSession.getInstance().isCasting() || MediaTypes.isAudio(item.group));
        // Player activity that the notification opens: chosen from the global playback state first
        // and from the item's group as a fallback.
        Class player;

        // Example: state 1 with sourceType 0 selects the local image viewer, state 1 with any
        // other sourceType the remote one, state 3 the music player; any value outside 1 to 5
        // leaves player null.
        byte playbackState = PlaybackState2.getInstance().getState();

        // Player list setup.
        switch (playbackState) {
            case 1: {
                player = (item.sourceType == 0) ?
                        LocalImageViewerActivity.class : RemoteImageViewerActivity.class;
                break;
            }
            case 2: {
                player = VideoPlayerActivity.class;
                break;
            }
            case 3: {
                player = MusicPlayerActivity.class;
                break;
            }
            case 4: {
                player = YouTubePlayerActivity.class;
                break;
            }
            case 5: {
                player = VimeoPlayerActivity.class;
                break;
            }
            default: {
                player = null;
                break;
            }
        }
        // If the group lookup also yields null, player stays null and the notification is torn
        // down below.
        if (player == null) {
            // Fall back to the player for the item's group.
            player = MediaTypes.getActivityClass(item.group);
        }

        // The media notification is kept only while casting or for audio items, and only with a
        // player; in any other case, for example a non-audio item while not casting, the
        // notification and session are released.
        if (showDisplay && player != null) {
            AppWidgetManager wManager = AppWidgetManager.getInstance(con);
            int ids[] = wManager.getAppWidgetIds(new ComponentName(con, MiniWidget.class));
            // The standard widget update is broadcast to MiniWidget only when at least one
            // instance is placed, so the widgets pick up the new item.
            if (ids != null && ids.length > 0) {
                // Ask the mini widgets to update.
                Intent intent=new Intent(con, MiniWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                con.sendBroadcast(intent);
            }

            // If the current item is not the same as before, we refresh the art work.
            final boolean refreshArt = currentItem == null || !currentItem.equals(item);

            // Setup the current item and play state.
            currentItem = item;
            // The parameter only ever raises the flag; passing false keeps the current value,
            // which is how resume, pause and refreshNotification rebuild without changing it.
            if (playing) this.playing = true;

            // Create a new handler that will get called after the runnable loads the new image.
            Handler handler = new Handler();

            // Load the thumbnail as a bitmap and add it to the create notification object.
            final ImageLoader loader = new ImageLoader(con);

            // Build the media notification right away so we have something on the screen
            // if there are any delays in the code below.
            buildMediaNotification(con, item, null, player, refreshArt);

            // Final copy so the anonymous Runnable can capture it; player itself is reassigned
            // above.
            final Class finalPlayer = player;

            // Runs on a worker thread. The Handler created above is bound to the Looper of the
            // thread calling showMedia, so that thread must have one, and the rebuild posted from
            // here runs back on it.
            final Runnable request = new Runnable() {
                @Override
                public void run() {
                    String path = null;

                    // Supply image url source.
                    if (MediaTypes.isAudio(item.group)) {
                        // Music items take their art from the music library.
                        path = MusicLibrary.getInstance().getAlbumArt(con, item.albumId);
                    } else {
                        // The HD thumbnail is preferred; path stays null when neither thumbnail is
                        // set, and then no fetch is made.
                        path = (item.thumbHD != null) ? item.thumbHD : item.thumb;
                    }

                    // Fetch image from thumbnail URL as bitmap.
                    final int size = 300;
                    // The fetch passes 300 as the size and uses the app's shared HTTP client; with
                    // a null path bitmap stays null and the notification is rebuilt without art.
                    final Bitmap bitmap = (path != null) ? loader.fetchScaled(con,
                            ((ExtendedApp)con.getApplicationContext()).getHttpClient(), path, size) : null;

                    // Post update to the handler on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Build the notification.
                            buildMediaNotification(con, item, bitmap, finalPlayer, refreshArt);
                            // The callback fires only on this path, after the art rebuild; when
                            // showMedia takes the cancel branch it is never called.
                            if (callback != null) callback.onDone();
                        }
                    });


                }
            };

            // Load the art on a background thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Each call starts its own single-thread executor, so loading art never blocks the
            // caller.
            executor.execute(request);

        } else {
            // cancel the notification.
            cancelNotification(con);
        }
    }

    /**
     * Returns a status line with the Cast device's friendly name, or with an empty name when no
     * connected device can be read.
     */
    private String getConnectedText(@NonNull Context context, boolean casting) {
        Context con = context.getApplicationContext();
        // Create the text to be set for the notification.
        CastContext manager = null;
        // Any exception from getSharedInstance is swallowed, leaving manager null and the name
        // empty.
        try {manager = CastContext.getSharedInstance(con);} catch (Exception ignored) {}
        String deviceName = null;
        // The name is read only in cast state 4, and each link of the session chain is
        // null-checked first.
        if (manager != null && manager.getCastState() == 4) {
            SessionManager sView = manager.getSessionManager();
            if (sView != null && sView.getCurrentCastSession() != null &&sView.getCurrentCastSession().getCastDevice() != null &&
                    sView.getCurrentCastSession().getCastDevice().getFriendlyName() != null)
                deviceName = sView.getCurrentCastSession().getCastDevice().getFriendlyName();
        }

        // The first string resource is used when casting is true and the second otherwise, each
        // formatted with the device name; example: casting true with a named device gives the
        // first string with that name.
        return con.getString(
                (casting) ? R.string.cast_casting_to_device : R.string.connected_to_device, (deviceName == null) ? "" : deviceName);
    }

    /**
     * With a current item, the media notification is rebuilt instead; only without an item, and
     * only while casting, is the plain cast notification built and posted.
     */
    private void showCastNotification(@NonNull Context context) {
        // With a current item the media notification is simply refreshed.
        if (currentItem != null) {
            refreshNotification(context);
            // If the current session is casting then we should only show the
            // cast notification.
        } else if (CastSession.getInstance().isCasting()) {
            // Create our playback listeners.
            final ComponentName receiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the notification channel basic info.
                Notification.Builder builder = new Notification.Builder(context, createChannel(context));
                builder.setSmallIcon(R.drawable.status_icon);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setContentTitle(context.getString(R.string.ready_to_cast));
                builder.setContentText(getConnectedText(context, false));
                builder.setOngoing(true);
                builder.setColor(Color.BLACK);
                // Tapping opens HomeActivity; request code 0 with FLAG_UPDATE_CURRENT reuses one
                // pending intent for it.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                // The disconnect button reuses the disconnect broadcast of the device
                // notification.
                builder.addAction(new Notification.Action(
                        R.drawable.vector_cancel, context.getString(R.string.mr_controller_disconnect),
                        PendingIntent.getBroadcast(context, 3376,
                                new Intent("com.brivevio.caster.base.MEDIA_ACTION_DISCONNECT").setComponent(receiver), 0)));
                notification = builder.build();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.status_icon);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setContentTitle(context.getString(R.string.ready_to_cast));
                builder.setContentText(getConnectedText(context, false));
                builder.setOngoing(true);
                builder.setColor(Color.BLACK);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.vector_cancel, context.getString(R.string.mr_controller_disconnect),
                        PendingIntent.getBroadcast(context, 3376,
                                new Intent("com.brivevio.caster.base.MEDIA_ACTION_DISCONNECT").setComponent(receiver), 0)));
                notification = builder.build();
            }

            // Build and set to the specified row of the notification.
            if (notificationManager == null)
                notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(3376, notification);
        }
    }

    /**
     * Public alias for cancelNotification.
     */
    public void dismiss(@NonNull Context context) {
        cancelNotification(context);
    }

    /**
     * Builds the media notification and session for the item and posts it; showMedia calls it
     * twice, first without art and then with the loaded bitmap. A null item or player makes it do
     * nothing. After posting, the session is activated and handed to MediaRouter.
     */
    private void buildMediaNotification(@NonNull Context context, MediaItem item,
                                        Bitmap bitmap, Class player, boolean refreshArt) {
        if (item != null && player != null) {
            // Our context that will be used as the foundation for all actions being taken.
            final Context con = context.getApplicationContext();
            // Flag to signal if certain audio actions should be enabled.
            boolean isCastMode = CastSession.getInstance().isCasting() ||
                    (((ExtendedApp)context.getApplicationContext()).getPlaybackMode() != 1 &&
                            ((ExtendedApp)context.getApplicationContext()).getPlaybackMode() != 2);

            // Cast mode is true while casting or when the app's playback mode is neither 1 nor 2;
            // it enables previous and next and is saved for resume and pause.
            skipEnabled = isCastMode;
            // Create our playback listeners.
            final ComponentName receiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
            // Create our intents to be used by the notifications.
            final PendingIntent RESUME = PendingIntent.getBroadcast(context, 3376,
                    new Intent("com.brivevio.caster.base.MEDIA_ACTION_PLAY").setComponent(receiver), 0);
            final Intent prevIntent = new Intent("com.brivevio.caster.base.MEDIA_ACTION_PREVIOUS");
            prevIntent.setComponent(receiver);
            final Intent nextIntent = new Intent("com.brivevio.caster.base.MEDIA_ACTION_NEXT");
            nextIntent.setComponent(receiver);
            final Intent stopIntent = new Intent("com.brivevio.caster.base.MEDIA_ACTION_STOP");
            stopIntent.setComponent(receiver);
            // All three broadcasts share request code 3376; Android tells them apart by their
            // intent action, so each button keeps its own pending intent instead of overwriting
            // another.
            final PendingIntent PREVIOUS = PendingIntent.getBroadcast(context, 3376, prevIntent, 0);
            final PendingIntent NEXT = PendingIntent.getBroadcast(context, 3376, nextIntent, 0);
            final PendingIntent STOP = PendingIntent.getBroadcast(context, 3376, stopIntent, 0);

            // The intent targets the chosen player class, so pending intents for different players
            // do not replace each other; FLAG_UPDATE_CURRENT refreshes an existing one.
            final PendingIntent PLAYER = PendingIntent.getActivity(context, 0, new Intent(context, player), PendingIntent.FLAG_UPDATE_CURRENT);
            // Image items get only the stop button and a fixed playing state.
            final boolean noSkip = MediaTypes.isImage(item.group);
            /*
             * Build and set to the specified row of the notification. The bitmap may still
             * be missing and gets added once it has been loaded. Android O and above use the
             * platform media session, older versions use the compat one.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
                if (item.displayName != null)
                    metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, item.displayName);
                if (MediaTypes.isAudio(item.group)) {
                    if (item.artist != null)
                        metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, item.artist);
                    if (item.album != null)
                        metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, item.album);
                }
                // Art is present only on the rebuild after loading; the first build of each
                // showMedia call has none.
                if (bitmap != null)
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
                // A session is created on first use and whenever refreshArt is set; otherwise the
                // existing one is updated in place.
                if (session == null || refreshArt)
                    session = new MediaSession(context, "MediaSession");


                // Create the notification channel basic info.
                Notification.Builder builder = new Notification.Builder(context, createChannel(context));
                builder.setSmallIcon(R.drawable.status_icon);
                builder.setCategory(Notification.CATEGORY_TRANSPORT);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                // On this branch the item's name and album are shown only when the album is
                // non-empty and nothing is casting; otherwise the title is the connected text or
                // the now-playing string and the text is the item's name.
                if (item.album != null && item.album.length() > 0 && !CastSession.getInstance().isCasting()) {
                    builder.setContentTitle((item.displayName != null) ? item.displayName : "");
                    builder.setContentText((item.album != null) ? item.album : "");
                } else {
                    builder.setContentTitle((CastSession.getInstance().isCasting()) ?
                            getConnectedText(context, true) : context.getString(R.string.now_playing));
                    builder.setContentText((item.displayName != null) ? item.displayName : "");
                }
                // A null bitmap leaves the notification without a large icon until the art
                // rebuild.
                builder.setLargeIcon(bitmap);
                builder.setShowWhen(false);
                builder.setOngoing(true);
                builder.setColor(Color.BLACK);
                builder.setContentIntent(PLAYER);

                // The order of added actions fixes the compact-view indices below: with cast mode
                // they are previous, play-pause, next, stop; without it play-pause, stop.
                if (!noSkip) {
                    if (isCastMode)
                        builder.addAction(new Notification.Action(R.drawable.vector_media_previous, context.getString(R.string.media_previous), PREVIOUS));
                    // The icon follows the playing flag, but the label and the pending intent are
                    // the same play broadcast in both states.
                    builder.addAction(new Notification.Action((isPlaying()) ?
                            R.drawable.vector_media_pause : R.drawable.vector_media_play, context.getString(R.string.media_play), RESUME));
                    if (isCastMode)
                        builder.addAction(new Notification.Action(R.drawable.vector_media_next, context.getString(R.string.media_next), NEXT));
                }
                builder.addAction(new Notification.Action(R.drawable.vector_cancel, context.getString(R.string.cast_stop), STOP));
                // Media buttons arriving through the session are handled here first and then
                // passed to the default handling, whose result is returned.
                session.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                        if (con != null) handleMediaButton(con, mediaButtonIntent);
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }
                });

                // Metadata carries the art only when a bitmap was passed in.
                session.setMetadata(metaBuilder.build());

                // Let the session handle media buttons and transport controls.
                session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                // The session state mirrors the playing flag with position 0 and speed 0; the
                // action mask follows cast mode.
                if (!noSkip) {
                    builder.setStyle(new Notification.MediaStyle()
                            .setMediaSession(session.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2));
                    session.setPlaybackState(new PlaybackState.Builder()
                            .setState((isPlaying()) ? PlaybackState.STATE_PLAYING :
                                    PlaybackState.STATE_PAUSED, 0, 0)
                            .setActions((isCastMode) ? ACTIONS_WITH_SKIP : ACTIONS_PLAY_STOP).build());
                } else {
                    // Images show only the stop action in compact view and report a playing
                    // session whose sole action is stop.
                    builder.setStyle(new Notification.MediaStyle()
                            .setMediaSession(session.getSessionToken())
                            .setShowActionsInCompactView(0));
                    session.setPlaybackState(new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_PLAYING, 0, 0)
                            .setActions(PlaybackState.ACTION_STOP).build());
                }

                notification = builder.build();
            } else {
                final MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
                if (item.displayName != null)
                    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.displayName);
                if (MediaTypes.isAudio(item.group)) {
                    if (item.artist != null)
                        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.artist);
                    if (item.album != null)
                        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.album);
                }
                if (bitmap != null)
                    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                // Same creation rule as the platform session; the compat session gets the
                // remote-control receiver as its media button receiver.
                if (compatSession == null || refreshArt)
                    compatSession = new MediaSessionCompat(context, "MediaSession", receiver, null);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.status_icon);
                builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Unlike the O branch, this check ignores casting, so a non-empty album is shown
                // even while casting.
                if (item.album != null && item.album.length() > 0) {
                    builder.setContentTitle((item.displayName != null) ? item.displayName : "");
                    builder.setContentText((item.album != null) ? item.album : "");
                } else {
                    builder.setContentTitle((CastSession.getInstance().isCasting()) ?
                            getConnectedText(context, true) : context.getString(R.string.now_playing));
                    builder.setContentText((item.displayName != null) ? item.displayName : "");
                }
                builder.setLargeIcon(bitmap);
                builder.setShowWhen(false);
                builder.setOngoing(true);
                builder.setColor(Color.BLACK);
                builder.setContentIntent(PLAYER);

                if (!noSkip) {
                    if (isCastMode)
                        builder.addAction(new NotificationCompat.Action(R.drawable.vector_media_previous, context.getString(R.string.media_previous), PREVIOUS));
                    builder.addAction(new NotificationCompat.Action((isPlaying()) ?
                            R.drawable.vector_media_pause : R.drawable.vector_media_play, context.getString(R.string.media_play), RESUME));
                    if (isCastMode)
                        builder.addAction(new NotificationCompat.Action(R.drawable.vector_media_next, context.getString(R.string.media_next), NEXT));
                }
                builder.addAction(new NotificationCompat.Action(R.drawable.vector_cancel, context.getString(R.string.cast_stop), STOP));

                compatSession.setMetadata(metaBuilder.build());

                // Let the session handle media buttons and transport controls.
                compatSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

                if (!noSkip) {
                    builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(compatSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2));
                    // The compat session uses the literal masks 567 and 519, picked by cast mode;
                    // resume and pause use the same pair.
                    compatSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState((isPlaying()) ? PlaybackStateCompat.STATE_PLAYING :
                                    PlaybackStateCompat.STATE_PAUSED, 0, 0)
                            .setActions((isCastMode) ? 567L : 519L).build());
                } else {
                    builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(compatSession.getSessionToken())
                            .setShowActionsInCompactView(0));
                    compatSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                            .setActions(PlaybackStateCompat.ACTION_STOP).build());
                }
                // Same media button routing as the platform session.
                compatSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
                        if (con != null) handleMediaButton(con, mediaButtonEvent);
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                });

                notification = builder.build();
            }

            // Build and set to the specified row of the notification.
            if (notificationManager == null)
                notificationManager = NotificationManagerCompat.from(context);
            // Posting replaces the previous notification of this class, since it shares id 3376.
            notificationManager.notify(3376, notification);

            // Get the media router instance
            MediaRouter router = MediaRouter.getInstance(context);
            // The session is activated only after posting and then registered with MediaRouter,
            // matching the platform or compat type to the Android version.
            if (router != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (session != null) {
                        session.setActive(true);
                        router.setMediaSession(session);
                    }
                } else {
                    if (compatSession != null) {
                        compatSession.setActive(true);
                        router.setMediaSessionCompat(compatSession);
                    }
                }
            }
        }
    }


    /**
     *
     * Method is responsible for cancelling the current notification being displayed if one
     * exists. Method will also handle releasing the media session and tells the media
     * server that the notification was dismissed.
     *
     *
     * @param context Context is required by the notification manager.
     */
    public void cancelNotification(@NonNull Context context) {

        // Only an active session is released, but the reference is dropped either way, so the next
        // build creates a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (session != null && session.isActive()) session.release();
            session = null;
        } else {
            if (compatSession != null && compatSession.isActive()) compatSession.release();
            compatSession = null;
        }

        // Get the singleton instance and dismiss all associated notifications.
        if (notificationManager == null)
            notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        // cancelAll also removes every other notification the app has posted, not just 3376.
        notificationManager.cancel(3376);
        notificationManager.cancelAll();
        // Tells the media server through a broadcast with event 1008; the intent names no
        // component or package.
        Intent intent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");
        intent.putExtra("event", 1008);
        context.sendBroadcast(intent);


        // Null out the notification.
        notification = null;
    }


    /**
     * Sends event 1054 on the same media-server broadcast action; nothing here waits for a reply.
     */
    public void requestRefresh(@NonNull Context context) {
        Context con = context.getApplicationContext();
        Intent intent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");
        intent.putExtra("event", 1054);
        con.sendBroadcast(intent);
    }

    /**
     * Acts only on ACTION_MEDIA_BUTTON intents carrying a key-down event, so each press is handled
     * once and the key-up is ignored.
     */
    private void handleMediaButton(@NonNull Context context, @NonNull Intent mediaButtonIntent) {
        if (mediaButtonIntent.getAction() != null && mediaButtonIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                ExtendedApp con = ExtendedApp.getApp(context);
                // Example: KEYCODE_MEDIA_NEXT maps to action 1 and KEYCODE_MEDIA_PLAY to 4; stop
                // and close break out of the switch into the stop sequence below, and any other
                // key returns without effect.
                switch(event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        performAction(con, (byte) 0);
                        return;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_CLOSE:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        performAction(con, (byte) 1);
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        performAction(con, (byte) 2);
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        performAction(con, (byte) 4);
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        performAction(con, (byte) 5);
                        return;
                    default:
                        return;
                }
                // Stop and close end the playback.
                MediaServiceController.getInstance().stopMedia(con);
                // Order: the media service is stopped, then action 3 ends casting or playback and
                // cancels the notification, then the server is asked to refresh and the app's
                // playback is stopped.
                performAction(con, (byte) 3);
                requestRefresh(con);
                con.stopPlayback();
            }
        }
    }

    /**
     *
     * Method handles the actions sent by the media button receiver. This allows
     * media control via notification and lock screen. The action will determine
     * what function to perform.
     *
     *
     * @param context Context is required for resources.
     *
     * @param event The action to perform.
     */
    public void handleAction(@NonNull Context context, byte event) {
        // Stop (3) while the playback state is 0 ends the Cast session and clears the
        // notifications directly; every other case goes through performAction.
        boolean safe = true;
        if (PlaybackState2.getInstance().getState() == 0 &&
                event == 3) safe = false;
        if (safe) {
            // For play-pause the local flag and notification are flipped first through pause or
            // resume, then performAction toggles the actual playback.
            if (event == 0) {
                if (isPlaying()) {
                    pause(context);
                } else {
                    resume(context);
                }
            }
            // Events 4 and 5 reach performAction without changing the playing flag; only the
            // session state is updated there.
            performAction(((ExtendedApp) context.getApplicationContext()), event);
        } else {
            // Stop the service and cancel the notification.
            CastSession.getInstance().endSession();
            cancelNotification(context);
        }

    }

    /**
     * Dispatches an action byte: 0 toggles playback, 1 skips forward, 2 back, 3 stops everything,
     * 4 resumes, 5 pauses; any other value does nothing.
     */
    private void performAction(@NonNull ExtendedApp con, byte event) {
        if (event == 3) {
            try {
                // Stop all pending casts and stop our function.
                CastContext cmanager = CastContext.getSharedInstance(con);
                // In cast state 4 the current Cast session is ended with its stop-casting argument
                // set to true; otherwise the local playback router is stopped.
                if (cmanager != null && cmanager.getCastState() == 4) {
                    cmanager.getSessionManager().endCurrentSession(true);
                } else {
                    PlaybackRouter.stop(con);
                }
            } catch (Exception ignored) {}
            // Runs whether or not the Cast calls threw, since those exceptions are swallowed
            // above.
            cancelNotification(con);
            con.stopPlayback();
        } else if (event == 1 || event == 2) {
            // Event 2 skips to the previous item, event 1 to the next one.
            Navigator.skip(con, (event == 2));
        } else if (event == 0) {
            PlaybackRouter.togglePlayback(((ExtendedApp)con.getApplicationContext()));
        } else if (event == 4) {
            PlaybackRouter.resume(con);
            // Resume reports a playing session and pause a paused one, with position unknown.
            updatePlaybackState(false);
        } else if (event == 5) {
            PlaybackRouter.pause(con);
            updatePlaybackState(true);
        }
    }

    /**
     *
     * Method is responsible for updating the media session state so it can accurately
     * show the play/pause actions.
     *
     *
     * @param paused If true, the state is set to paused otherwise playing.
     */
    private void updatePlaybackState(boolean paused) {
        // The new state carries no action mask, so the session's advertised actions are empty
        // until the next full build, resume or pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            session.setPlaybackState(new PlaybackState.Builder().setState((paused) ? PlaybackState.STATE_PAUSED :
                    PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0).build());
        } else {
            compatSession.setPlaybackState(new PlaybackStateCompat.Builder().setState((paused) ? PlaybackStateCompat.STATE_PAUSED :
                    PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build());
        }
    }


    /**
     * Reads the local flag, which follows resume, pause and showMedia rather than asking the
     * player.
     */
    private boolean isPlaying() {
        return playing;
    }

    /**
     *
     * Method that is responsible for marking the media as playing and refreshing
     * the notification.
     *
     *
     * @param context Context is required for resources and to broadcast messages.
     */
    public void resume(@NonNull Context context) {
        // Does nothing without a session or when already playing, so repeated calls have no
        // effect; otherwise it sets the flag, reports playing with the saved skip mask and
        // rebuilds the notification for the current item so the icon switches to pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (session != null && !playing) {
                playing = true;
                session.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING,
                        0, 0).setActions((skipEnabled) ? ACTIONS_WITH_SKIP : ACTIONS_PLAY_STOP).build());
                // Set the new button media icon.
                showMedia(context, currentItem, false, null);
            }
        } else {
            if (compatSession != null && !playing) {
                playing = true;
                compatSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING,
                        0, 0).setActions((skipEnabled) ? 567L : 519L).build());
                // Set the new button media icon.
                showMedia(context, currentItem, false, null);
            }
        }
    }


    /**
     *
     * Method is responsible for marking the media as paused and refreshing the
     * notification.
     *
     *
     * @param context Context is required for resources and to broadcast messages.
     */
    public void pause(@NonNull Context context) {
        // Mirror of resume: acts only with a session and while playing, then reports paused with
        // the saved skip mask and rebuilds so the icon switches to play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (session != null && playing) {
                playing = false;
                session.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED,
                        0, 0).setActions((skipEnabled) ? ACTIONS_WITH_SKIP : ACTIONS_PLAY_STOP).build());
                // Passing false leaves the flag just cleared above unchanged.
                showMedia(context, currentItem, false, null);
            }
        } else {
            if (compatSession != null && playing) {
                playing = false;
                compatSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED,
                        0, 0).setActions((skipEnabled) ? 567L : 519L).build());
                showMedia(context, currentItem, false, null);
            }
        }
    }

    /**
     * Called on the showMedia caller's thread once the notification with loaded art has been
     * posted.
     */
    public interface DoneCallback {
        void onDone();
    }
}
