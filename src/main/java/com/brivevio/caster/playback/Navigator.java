/*
 * Turns a skip request into a move to the next or previous entry of whatever is playing, chosen by
 * the current PlaybackState2 value: video list, music playlist, YouTube list or Vimeo list. Each
 * skip routine takes its list from the app according to that kind's source type (0 and 3 the
 * active list, 2 a built queue playlist, 1 a library playlist) and wraps the stored index at both
 * ends. Entries that carry a lookup key are started by finding them in the queue or library; the
 * rest are started by their list index. Library items start on a new single-thread executor, and
 * music skips finish by routing through AudioCommands after a media notification reports done.
 */
package com.brivevio.caster.playback;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.browse.MediaQueries;

import java.util.concurrent.Executors;

/**
 * This class will allow users to navigate through playlists.
 */
public class Navigator {

    /**
     * Skips the current media item either to next or could be triggered to previous.
     *
     * @param app      our extended application class instance must not be null.
     * @param previous determines if we're going to previous.
     */
    public static void skip(ExtendedApp app, boolean previous) {

        if (app == null) {
            return;
        }

        // playback states: 2 video, 3 audio, 4 YouTube, 5 Vimeo
        switch (PlaybackState2.getInstance().getState()) {
            // Any state outside these four cases falls through the switch, so the call has no
            // effect.
            case 2:
                skipMediaList(app, previous);
                break;
            case 3:
                skipPlaylist(app, previous);
                break;
            case 4:
                skipHqcp(app, previous);
                break;
            case 5:
                skipVimeo(app, previous);
                break;
        }
    }

    /**
     * Skips the currently running YouTube list.
     *
     * @param app      application layer.
     * @param previous if we're going to previous.
     */
    private static void skipHqcp(ExtendedApp app, boolean previous) {

        if (app == null) {
            return;
        }
        FeedJson.MediaItem[] queue = null;

        // A source type other than 0 to 3 leaves queue null, and the skip does nothing.
        byte sourceType = app.getYouTubeSource();
        if (sourceType == 0 || sourceType == 3) {
            queue = app.getActiveYouTubeItems();
        } else if (sourceType == 2) {
            queue = app.getYouTubeItems();
        } else if (sourceType == 1) {
            queue = app.getLibraryYouTubeItems();
        }

        if (queue != null) {

            // The index comes from the app, not from the queue, so it may lie past the end; with
            // length 3 and index 5, next gives 6, which wraps to 0, while previous gives 4 and is
            // dropped by the range check below.
            int position = app.getYouTubeIndex();

            int newPosition;
            // wrap around at both ends of the list.
            if (previous) {
                if (position > 0) {
                    newPosition = position - 1;
                } else {
                    newPosition = queue.length - 1;
                }
            } else {
                newPosition = position + 1;
                if (newPosition >= queue.length) {
                    newPosition = 0;
                }
            }

            // For an empty queue, next wraps to 0 and previous yields -1 or an index past the end,
            // so this check stops every empty-queue skip.
            if (newPosition >= 0 && newPosition < queue.length) {
                playHqcpItem(app, queue, sourceType, newPosition);
            }
        }
    }

    /**
     * Starts the YouTube item at index i from time 0.
     */
    private static void selectIndex(ExtendedApp app, final int i) {

        app.playYouTubeAt(i, 0);
    }

    /**
     * Starts the Vimeo item at index i from time 0.
     */
    private static void selectIndexWithFlag(ExtendedApp app, final int i) {

        app.playVimeoAt(i, 0);
    }

    /**
     * For sources 0 and 3 the index is played directly; for sources 2 and 1 an entry with a
     * non-null extra is found by mode and extra in the queue or library, and any other entry falls
     * back to index playback.
     */
    private static void playHqcpItem(ExtendedApp app, FeedJson.MediaItem[] queue, byte sourceType, int newPosition) {

        if (queue == null || app == null) {
            return;
        }

        if (sourceType == 0 || sourceType == 3) {
            selectIndex(app, newPosition);
        } else if (sourceType == 2) {
            if (queue.length > 0 && newPosition >= 0 && newPosition < queue.length) {
                if (queue[newPosition].extra != null) {
                    // The queue position found from mode and extra is passed straight to
                    // playQueueItem together with true.
                    int pos = app.findQueueIndex(queue[newPosition].mode, queue[newPosition].extra);
                    app.playQueueItem(pos, true);
                } else {
                    selectIndex(app, newPosition);
                }
            }
        } else if (sourceType == 1) {
            if (queue.length > 0 && newPosition >= 0 && newPosition < queue.length) {
                if (queue[newPosition].extra != null) {
                    int pos = app.findLibraryIndex(queue[newPosition].mode, queue[newPosition].extra);
                    // Final copies let the anonymous Runnable capture the app and library index.
                    final ExtendedApp base = app;
                    final int libIndex = pos;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            base.playLibraryItem(base, libIndex, true, false);
                        }
                    };
                    // playLibraryItem runs on its own thread, so this method returns before the
                    // library item has started.
                    Executors.newSingleThreadExecutor().execute(runnable);
                } else {
                    selectIndex(app, newPosition);
                }
            }
        }
    }

    /**
     * Skips the currently running Vimeo list.
     *
     * @param app      application layer.
     * @param previous determines if we're going to previous.
     */
    private static void skipVimeo(ExtendedApp app, boolean previous) {

        if (app == null) {
            return;
        }
        FeedJson.MediaItem[] queue = null;

        // Mirrors skipHqcp but reads the Vimeo source, lists and index and plays through
        // playHqcpEntry.
        byte sourceType = app.getVimeoSource();
        if (sourceType == 0 || sourceType == 3) {
            queue = app.getActiveVimeoItems();
        } else if (sourceType == 2) {
            queue = app.getVimeoItems();
        } else if (sourceType == 1) {
            queue = app.getLibraryVimeoItems();
        }

        if (queue != null) {

            int position = app.getVimeoIndex();

            int newPosition;
            // wrap around at both ends of the list.
            if (previous) {
                if (position > 0) {
                    newPosition = position - 1;
                } else {
                    newPosition = queue.length - 1;
                }
            } else {
                newPosition = position + 1;
                if (newPosition >= queue.length) {
                    newPosition = 0;
                }
            }

            if (newPosition >= 0 && newPosition < queue.length) {
                playHqcpEntry(app, queue, sourceType, newPosition);
            }
        }
    }

    /**
     * Same routing as playHqcpItem, but the bounds check covers every source type up front, and
     * plain entries start through playVimeoAt.
     */
    private static void playHqcpEntry(ExtendedApp app, FeedJson.MediaItem[] queue, byte sourceType, int newPosition) {

        if (queue == null || queue.length <= 0 || newPosition < 0 || newPosition >= queue.length) {
            return;
        }

        if (sourceType == 0 || sourceType == 3) {
            selectIndexWithFlag(app, newPosition);
        } else if (sourceType == 2) {

            if (queue[newPosition].extra != null) {
                int pos = app.findQueueIndex(queue[newPosition].mode, queue[newPosition].extra);
                app.playQueueItem(pos, true);
            } else {
                selectIndexWithFlag(app, newPosition);
            }
        } else if (sourceType == 1) {
            if (queue[newPosition].extra != null) {
                int pos = app.findLibraryIndex(queue[newPosition].mode, queue[newPosition].extra);

                final ExtendedApp base = app;
                final int libIndex = pos;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        base.playLibraryItem(base, libIndex, true, false);
                    }
                };
                Executors.newSingleThreadExecutor().execute(runnable);
            } else {
                selectIndexWithFlag(app, newPosition);
            }
        }
    }

    /**
     * Skips the music playlist either to next or could be triggered to previous.
     */
    private static void skipPlaylist(ExtendedApp app, boolean previous) {

        if (app == null) {
            return;
        }

        MediaQueries.MediaGroup group = null;

        // Source 2 builds the music playlist from the queue, and source 1 builds it from the
        // library with true as its second argument.
        byte sourceType = app.getMusicSource();

        if (sourceType == 0 || sourceType == 3) {
            group = app.getCurrentGroup();
        } else if (sourceType == 2) {
            group = app.buildMusicPlaylist();
        } else if (sourceType == 1) {
            group = app.buildLibraryMusicPlaylist(app, true);
        }

        if (group != null && group.items != null) {

            // Previous from index 0 on four items sets position to 4 and then decrements it to 3;
            // next from index 3 gives 4, which wraps to 0.
            int position = group.index;

            // wrap around at both ends of the list.
            if (previous) {

                if (position <= 0) {
                    position = group.items.length;
                }

                --position;
            } else {
                position++;
                if (position >= group.items.length) {
                    position = 0;
                }
            }

            // The casting flag decides whether prepareGroupItem writes the new index into the
            // group and stores the group back on the app.
            boolean casting = CastSession.getInstance().isCasting();
            // Only a ready item, one played from the group itself, goes on to the notification and
            // AudioCommands; queue and library items are started inside prepareGroupItem, which
            // then returns false.
            if (prepareGroupItem(app, group, sourceType, position, casting)) {

                if (group.items[position] != null) {
                    final ExtendedApp base = app;
                    final boolean isPrevious = previous;
                    // The actual skip happens in the DoneCallback, after showMedia reports done;
                    // AudioCommands then advances the local audio service or sends PLAY_NEXT or
                    // PLAY_PREVIOUS to the cast session.
                    MediaNotificationManager.getInstance().showMedia(app, MediaItem.fromMusicItem(group.items[position]), true, new MediaNotificationManager.DoneCallback() {
                        @Override
                        public void onDone() {

                            if (isPrevious) {
                                AudioCommands.playPrevious(base);
                            } else {
                                AudioCommands.playNext(base);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true when the caller should play the item through the group, and false when the
     * index is out of range or the item was already handed to queue or library playback here.
     */
    private static boolean prepareGroupItem(ExtendedApp app, MediaQueries.MediaGroup group, byte sourceType, int newPosition, boolean casting) {

        if (group == null || group.items == null || newPosition < 0 || newPosition >= group.items.length) {
            return false;
        }

        if (casting) {
            // When not casting, the group index stays unchanged here, and the move is left to the
            // audio service through AudioCommands.
            group.index = newPosition;
        }

        // items without a sort key are played directly from the group.
        boolean ready = sourceType == 0 || sourceType == 3
                || (sourceType == 2 && group.items[newPosition].sortKey == null)
                || (sourceType == 1 && group.items[newPosition].sortKey == null);

        if (ready) {
            if (casting) {
                app.setCurrentGroup(group);
            }
        } else {
            if (sourceType == 2) {

                // Queue items are located by their type and sortKey, then played by the found
                // position.
                int pos = app.findQueueIndex(group.items[newPosition].type, group.items[newPosition].sortKey);
                app.playQueueItem(pos, true);

            } else if (sourceType == 1) {

                int pos = app.findLibraryIndex(group.items[newPosition].type, group.items[newPosition].sortKey);
                final ExtendedApp base = app;
                final int libIndex = pos;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        base.playLibraryItem(base, libIndex, true, false);
                    }
                };
                // As in the video and Vimeo paths, library playback starts on a separate thread
                // after this method returns.
                Executors.newSingleThreadExecutor().execute(runnable);
            }
        }

        return ready;
    }

    /**
     * Skips the media list either to next or could be triggered to previous.
     *
     * @param app      our extended application class instance must not be null.
     * @param previous determines if we're going to previous.
     */
    private static void skipMediaList(ExtendedApp app, boolean previous) {

        if (app == null) {
            return;
        }

        // Sources 0 and 3 share the app's media list; 2 and 1 build playlists from the queue and
        // the library.
        byte sourceType = app.getVideoSource();
        MediaItem[] queue = null;

        if (sourceType == 0 || sourceType == 3) {
            queue = app.getMediaList();
            // Shuffle mode is reset to 0 for the active list and the library list, but not for the
            // queue playlist.
            app.setShuffleMode((byte) 0);
        } else if (sourceType == 2) {
            queue = app.buildVideoPlaylist();
        } else if (sourceType == 1) {
            queue = app.buildLibraryVideoPlaylist(app);
            app.setShuffleMode((byte) 0);
        }

        // An empty or missing list ends the skip with no change.
        if (queue != null && queue.length > 0) {

            // With five items, previous from index 0 wraps to 4, and next from index 4 wraps to 0.
            int position = app.getVideoIndex();

            int newPosition;
            // wrap around at both ends of the list.
            if (previous) {
                if (position > 0) {
                    newPosition = position - 1;
                } else {
                    newPosition = queue.length - 1;
                }
            } else {
                newPosition = position + 1;
                if (newPosition >= queue.length) {
                    newPosition = 0;
                }
            }

            // playMediaItem checks the range itself, so an out-of-range stored index can make the
            // skip a no-op.
            playMediaItem(app, queue, sourceType, newPosition);
        }
    }

    /**
     * Like playHqcpItem, but a non-null label, found together with kind, selects queue or library
     * playback; other entries and sources 0 and 3 play by index.
     */
    private static void playMediaItem(ExtendedApp app, MediaItem[] queue, byte sourceType, int position) {

        if (app == null || queue == null || queue.length <= 0 || position < 0 || position >= queue.length) {
            return;
        }

        if (sourceType == 0 || sourceType == 3) {
            selectMediaIndex(app, position);
        } else if (sourceType == 2) {
            if (queue[position].label != null) {
                int pos = app.findQueueIndex(queue[position].kind, queue[position].label);
                app.playQueueItem(pos, true);
            } else {
                selectMediaIndex(app, position);
            }
        } else if (sourceType == 1) {
            if (queue[position].label != null) {
                int pos = app.findLibraryIndex(queue[position].kind, queue[position].label);
                final ExtendedApp base = app;
                final int libIndex = pos;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        base.playLibraryItem(base, libIndex, true, false);
                    }
                };
                // The library video item starts on its own thread from a new single-thread
                // executor.
                Executors.newSingleThreadExecutor().execute(runnable);
            } else {
                selectMediaIndex(app, position);
            }
        }
    }

    private static void selectMediaIndex(ExtendedApp app, final int i) {

        if (app != null) {
            // Plays the video at index i from the app's current video list.
            app.playIndex(i);
        }
    }
}
