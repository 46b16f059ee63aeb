package com.brivevio.caster.playback;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.music.browse.MediaListJson;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.playback.volume.MediaVolume;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All cast Audio control actions should be processed through this class first.
 */
public final class AudioCommands {

    /**
     * Sets the Audio Player's Listener.
     * @param base the extended application layer.
     * @param listener the new listener.
     */
    public static void setListener(ExtendedApp base, AudioPlayerService.PlaybackListener listener) {

        // Listener changes apply only to the local service; while casting this returns without
        // touching the service.
        if (base == null || CastSession.getInstance().isCasting()) {
            return;
        }

        AudioPlayerService service = base.getAudioService();
        if (service != null) {
            service.setListener(listener);
        }
    }

    /**
     * Removes listener from Audio Service.
     */
    public static void stop(ExtendedApp base) {

        // Like setListener, this is skipped while casting, so a listener set before casting began
        // stays attached.
        if (base == null || CastSession.getInstance().isCasting()) {
            return;
        }

        AudioPlayerService service = base.getAudioService();
        if (service != null) {
            service.clearListener();
        }
    }

    /**
     * Plays the current track of the audio service from the given position when not casting.
     *
     * @param base   the extended application layer
     * @param position the start position
     */
    public static void playAt(ExtendedApp base, final int position) {

        if (base == null) {
            return;
        }

        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {

            // Runs once the service is available rather than needing it already bound, unlike the
            // other commands here. Ignored while casting.
            base.runWithAudioService(new ExtendedApp.AudioServiceListener() {
                @Override
                public void onAudioServiceReady(AudioPlayerService service) {
                    if (service != null) {
                        // The position goes to playCurrentAt as given, with no scaling.
                        service.playCurrentAt(position);
                    }
                }
            });
        }
    }

    /**
     * Releases the audio player service.
     */
    public static void release(ExtendedApp base) {

        if (base == null) {
            return;
        }

        // Unlike most commands here, release does not check the cast session and always targets
        // the local service.
        AudioPlayerService service = base.getAudioService();

        if (service != null) {
            service.releasePlayer();
        }
    }

    /**
     * Seeks the audio track to the given position
     *
     * @param base     the extended application layer
     * @param position the current time.
     */
    public static void seekTo(ExtendedApp base, int position) {

        if (base == null) {
            return;
        }

        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {
            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                service.seekTo(position);
            }
        } else {
            // Position is sent to the cast session as a decimal string, e.g. 90 becomes "90".
            session.sendControlParam("AUDIO", "SEEK_TO", Integer.toString(position));
        }
    }

    /**
     * Processes the next track for a music playlist
     *
     * @param base the extended application layer.
     */
    public static void playNext(ExtendedApp base) {

        if (base == null) {
            return;
        }

        CastSession session = CastSession.getInstance();
        // sanity check for the src.
        if (!session.isCasting()) {
            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                // Locally, "next" is the same as a track finishing, so playlist advance follows
                // the service's completion handling.
                service.onTrackCompleted();
            }
        } else {
            session.sendControl("AUDIO", "PLAY_NEXT");
        }
    }

    /**
     * Processes the previous track for a music playlist
     *
     * @param base the extended application layer.
     */
    public static boolean playPrevious(ExtendedApp base) {

        // Returns true when there is no app, when casting, or when no service is bound. Only the
        // local service path can report false.
        if (base == null) {
            return true;
        }

        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {

            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                return service.previous();
            }
        } else {
            session.sendControl("AUDIO", "PLAY_PREVIOUS");
        }

        return true;
    }

    /**
     * Plays the playlist at the given index
     *
     * @param base     the extended application layer
     * @param index    the current index
     * @param startPos the start position sent to the cast session
     */
    private static void playByIndex(ExtendedApp base, int index, int startPos) {

        // Private; reached only from startPlaylist when the current index should be reused.
        if (base == null) {
            return;
        }

        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {

            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                service.playTrack(index);
            }
        } else {

            // The cast message carries both the track index and the start offset, e.g.
            // {"index":2,"start":0}.
            JSONObject params = new JSONObject();
            boolean err = false;

            try {

                params.put("index", index);
                params.put("start", startPos);

            } catch (JSONException ignored) {
                err = true;
            }

            // If building the parameters throws, nothing is sent rather than a partial message.
            if (!err) {
                session.sendControlWithParams("AUDIO", "PLAY_BY_INDEX", params);
            }
        }
    }

    /**
     * Resumes the audio service
     *
     * @param base          the extended application layer
     * @param startPosition the starting position of the media track
     */
    public static void resume(ExtendedApp base, int startPosition) {

        if (base == null) {
            return;
        }

        // The music flag is set false on resume and true on pause. PlaybackRouter.togglePlayback
        // relies on this and resumes when the flag is true.
        base.setMusicEnabled(false);
        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {
            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                service.play(startPosition);
            }
        } else {
            session.sendControl("AUDIO", "RESUME");
        }

        // Event 1055 is dispatched on both the local and cast paths, after the flag change, so
        // listeners see the updated flag.
        base.dispatchEvent(1055, null);
    }

    /**
     * Pauses the audio server.
     *
     * @param base the extended application layer
     */
    public static void pause(ExtendedApp base) {

        if (base == null) {
            return;
        }

        // Set before the command is sent, mirroring resume.
        base.setMusicEnabled(true);
        CastSession session = CastSession.getInstance();

        // sanity check for the src.
        if (!session.isCasting()) {
            AudioPlayerService service = base.getAudioService();
            if (service != null) {
                service.pause();
            }
        } else {
            session.sendControl("AUDIO", "PAUSE");
        }

        base.dispatchEvent(1055, null);
    }

    /**
     * Applies the given value through the local volume controller, or through the cast volume when casting.
     *
     * @param base the extended app layer
     * @param pos  the value to apply
     */
    public static void setVolume(ExtendedApp base, int pos) {

        if (base == null) {
            return;
        }

        CastSession session = CastSession.getInstance();
        if (!session.isCasting()) {
            // Not casting: the value goes to the local volume controller. Casting: it goes to the
            // cast volume.
            VolumeController.getInstance().setVolume(base, pos);
        } else {
            MediaVolume.setVolume(base, pos);
        }
    }

    /**
     * Starts the playback of the given cast for Audio.
     *
     * @param base              the base application layer
     * @param useCurrent        determines if current media item should be used to select song.
     * @param currentStartPos   determines the start position of the media
     */
    public static void startPlayback(final ExtendedApp base, final boolean useCurrent, final int currentStartPos) {

        // The playback state becomes audio (3) before any playlist work starts. Routers pick the
        // audio path even while the setup below is still pending. base and its current music group
        // must be non-null.
        PlaybackState2.getInstance().setState((byte) 3, base);

        final MediaQueries.MediaGroup group = base.getCurrentGroup();

        if (group.type == 3) {
            // Group type 3 needs the media services ready and the proxy started with the
            // controller's token before the playlist is sent.
            MediaServiceController.getInstance().connectService(base, new MediaServiceController.ServiceCallback() {
                @Override
                public void onReady(MediaServices srv) {

                    srv.startProxy(MediaServiceController.getInstance().getToken());

                    startPlaylist(base, group, useCurrent, currentStartPos);
                }
            }, 1);

        } else if (group.type == 0) {
            // Group type 0 waits only for the media services to be ready. Other types start at
            // once.
            MediaServiceController.getInstance().connectService(base, new MediaServiceController.ServiceCallback() {
                @Override
                public void onReady(MediaServices srv) {

                    startPlaylist(base, group, useCurrent, currentStartPos);
                }
            }, 1);
        } else {
            startPlaylist(base, group, useCurrent, currentStartPos);
        }
    }

    /**
     * Starts the creation of the playlist.
     *
     * @param base              the base app layer
     * @param group             music group details
     * @param useCurrent        designates if the current index should be used.
     * @param currentStartPos   designates the initial play position for the track.
     */
    private static void startPlaylist(final ExtendedApp base, final MediaQueries.MediaGroup group, final boolean useCurrent, final int currentStartPos) {

        // Source type 2 always goes through the full playlist push, even when useCurrent is set.
        byte sourceType = base.getMusicSource();

        if (useCurrent && sourceType != 2) {

            byte type = base.getMusicSource();
            // Only source type 1 reaches the PLAY_BY_PROP branch, since type 2 is excluded above.
            // All other types reuse the index.
            if (type != 2 && type != 1) {
                AudioCommands.playByIndex(base, group.index, currentStartPos);
            } else if (group.items[group.index] != null) {

                MediaQueries.MediaItem item = group.items[group.index];
                String[] ipAddrs = base.getLocalAddresses();

                String src = null;
                // Nothing is sent unless at least one local address exists. Only the first address
                // is taken.
                if (ipAddrs != null && ipAddrs.length > 0) {
                    src = ipAddrs[0];
                }

                if (src != null) {

                    // The item id is sent as a string path, e.g. id 42 becomes "42".
                    String path = Long.toString(item.mediaId);

                    JSONObject params = new JSONObject();
                    boolean err = false;

                    try {

                        params.put("path", path);
                        params.put("name", item.title);
                        params.put("start", currentStartPos);

                    } catch (JSONException ignored) {
                        err = true;
                    }

                    if (!err) {
                        CastSession.getInstance().sendControlWithParams("AUDIO", "PLAY_BY_PROP", params);
                    }
                }
            }
        } else {

            // PROCESS_PLAYLIST is sent only from the completion callback, so the cast side
            // receives the list before the command to process it.
            MediaListJson.pushMediaList(base, base.getCurrentGroup(), currentStartPos, MediaServiceController.getInstance().getServerVersion(), new MediaListJson.CompletionCallback() {
                @Override
                public void onComplete() {
                    CastSession.getInstance().sendControlParam("AUDIO", "PROCESS_PLAYLIST", base.getPlaylistUrl());
                }
            });
        }
    }
}
