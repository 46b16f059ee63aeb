package com.brivevio.caster.vimeo.videotasks;

import android.content.Context;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.vimeo.api.VimeoRequest;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Vimeo tasks run through the working toaster. Each task reports the success message on
 * success and the error message once a step fails.
 */
public class VimeoTasks {

    /**
     * A task to set a video flag.
     */
    public static final class SetVideoFlagTask implements WorkingToaster.WorkingRunnable {

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create the request.
         */
        private final Context context;

        /**
         * The request mode.
         */
        private final byte mode;

        /**
         * The id of the video to update.
         */
        private final String videoId;

        /**
         * The success message to set.
         */
        private final String successMessage;

        /**
         * The error message to set.
         */
        private final String errorMessage;

        /**
         * The listener used for updating the view.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the app activity.
         * @param mode the request mode.
         * @param videoId the current video id.
         * @param successMessage the success message.
         * @param errorMessage the error message.
         */
        public SetVideoFlagTask(ExtendedApp app, Context context, byte mode, String videoId,
                                String successMessage, String errorMessage) {
            // The values are stored as given. Nulls are accepted here and are checked only when
            // the task runs.
            this.app = app;
            this.context = context;
            this.mode = mode;
            this.videoId = videoId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            // A later call replaces the listener. Without one, this task still sends its request
            // but reports nothing.
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {
            // a non-zero stage marks the step that failed
            int stage = 0;
            // Inputs are checked before the auth token is read, so a null app is never
            // dereferenced. Each failed step sets its own stage value, but only whether it is
            // above 0 is read at the end.
            if (app != null && context != null && videoId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    // The request mode is passed through as given; the video id is the only target
                    // and there is no body.
                    request.configure(mode, videoId, null, null);
                    if (request.isValid()) {
                        // The auth token read above is sent with the request; a null token stops
                        // the task before any request is built.
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        if (result != null && listener != null) {
                            // Only the cached flag decides success here. A result that is present
                            // but not cached reports the error at once and leaves stage at 0, so
                            // the check at the end does not report a second time.
                            if (result.cached) {
                                // The result code picks which local state to change: 0 and 1
                                // subscribe to and leave a channel, 2 and 3 join and leave a
                                // group, 4 and 5 follow and unfollow a user. In each pair the
                                // account refresh runs before the setter. Any other code changes
                                // no state but still reports success.
                                if (result.code == 0) {
                                    app.refreshVimeoAccount();
                                    app.setSubscribedToVimeoChannel(videoId, true);
                                } else if (result.code == 1) {
                                    app.refreshVimeoAccount();
                                    app.setSubscribedToVimeoChannel(videoId, false);
                                } else if (result.code == 2) {
                                    app.refreshVimeoAccount();
                                    app.setSubscribedToVimeoGroup(videoId, true);
                                } else if (result.code == 3) {
                                    app.refreshVimeoAccount();
                                    app.setSubscribedToVimeoGroup(videoId, false);
                                } else if (result.code == 4) {
                                    app.refreshVimeoAccount();
                                    app.setFollowingVimeoUser(videoId, true);
                                } else if (result.code == 5) {
                                    app.refreshVimeoAccount();
                                    app.setFollowingVimeoUser(videoId, false);
                                }
                                listener.handleFinished(successMessage, false);
                            } else {
                                listener.handleFinished(errorMessage, true);
                            }
                        } else {
                            // This is reached when the result is null or no listener is attached.
                            // With no listener the final check reports nothing, so the request has
                            // already run without anyone hearing the outcome.
                            stage = 4;
                        }
                    } else {
                        stage = 3;
                    }
                } else {
                    stage = 2;
                }
            } else {
                stage = 1;
            }
            // Every path leaves either a success report or a non-zero stage, so the listener hears
            // at most once per run.
            if (stage > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task to hide a video from the list the user can see.
     */
    public static final class HideVideoTask implements WorkingToaster.WorkingRunnable {

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create the request.
         */
        private final Context context;

        /**
         * The id of the video to update.
         */
        private final String videoId;

        /**
         * The id of the request target.
         */
        private final String targetId;

        /**
         * The success message to set.
         */
        private final String successMessage;

        /**
         * The error message to set.
         */
        private final String errorMessage;

        /**
         * The listener used for updating the view.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the app activity.
         * @param videoId the current video id.
         * @param targetId the request target id.
         * @param successMessage the success message.
         * @param errorMessage the error message.
         */
        public HideVideoTask(ExtendedApp app, Context context, String videoId, String targetId,
                             String successMessage, String errorMessage) {
            // The values are stored as given. Nulls are accepted here and are checked only when
            // the task runs.
            this.app = app;
            this.context = context;
            this.videoId = videoId;
            this.targetId = targetId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            // A later call replaces the listener. Without one, this task still sends its request
            // but reports nothing.
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {

            int stage = 0;
            // Both the video id and the target id are needed because each is sent with the
            // request.
            if (app != null && context != null && videoId != null && targetId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    // Mode 13 is given the target id first and the video id second; neither may be
                    // null, as checked above.
                    request.configure((byte) 13, targetId,
                            videoId, null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        // A null result and a result that is not cached both end as stage 4 and
                        // report the error once.
                        if (result != null && result.cached) {
                            // On success the album's video count goes up by one, and the listener
                            // is told afterwards.
                            app.adjustAlbumCount(videoId, false);
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            stage = 4;
                        }
                    } else {
                        stage = 3;
                    }
                } else {
                    stage = 2;
                }
            } else {
                stage = 1;
            }
            // A success path leaves stage at 0, so this error report never follows a success
            // report.
            if (stage > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task that requests album details and then adds a video to the returned album.
     */
    public static final class LoadDetailsTask implements WorkingToaster.WorkingRunnable {

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The user id sent with the details request.
         */
        private final String userId;

        /**
         * The visibility value.
         */
        private final byte mode;

        /**
         * The channel name.
         */
        private final String name;

        /**
         * The id of the video to add.
         */
        private final String videoId;

        /**
         * The success message.
         */
        private final String successMessage;

        /**
         * The error message.
         */
        private final String errorMessage;

        /**
         * The working listener used for updating the main view.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * Creates the task.
         * @param app the current application.
         * @param context the app activity.
         * @param userId the user id sent with the request.
         * @param mode the visibility
         * @param name the new channel name.
         * @param videoId a video id to add.
         * @param successMessage the success message.
         * @param errorMessage the error message.
         */
        public LoadDetailsTask(ExtendedApp app, Context context, String userId, byte mode,
                               String name, String videoId, String successMessage,
                               String errorMessage) {
            // The values are stored as given. Nulls are accepted here and are checked only when
            // the task runs.
            this.app = app;
            this.context = context;
            this.userId = userId;
            this.mode = mode;
            this.name = name;
            this.videoId = videoId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            // A later call replaces the listener. Without one, both requests still run but nothing
            // is reported.
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {
            int stage = 0;
            // The name is not part of this check, so a null name still lets both requests go
            // ahead.
            if (app != null && context != null && userId != null && videoId != null) {
                String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    final FeedJson.MediaItem data = new FeedJson.MediaItem();
                    data.userId = userId;
                    data.title = name;
                    data.privacy = mode;
                    // Mode 10 is given no target ids; the user id, name and visibility travel in
                    // the body item. The name is not null-checked and is passed as given.
                    request.configure((byte) 10, null, null, data);
                    final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                            request.getTarget(), request.getMethod(), request.getUrl(),
                            request.getBody(), auth);
                    // In this task the stages mean: 1 missing input, 2 no token, 3 no result for
                    // the details request, 4 details result not cached, 5 album not parsed, 6 add
                    // result missing or not cached.
                    if (result != null) {
                        if (result.cached) {
                            final VimeoJsonParser.AlbumEntry entry = VimeoJsonParser
                                    .parseAlbumDetail(context.getResources(), result.data);
                            if (entry != null) {
                                // keep the new album with the cached albums
                                app.addAlbum(entry);
                                // The same request object is configured again for the second call.
                                // The video id is the target and the parsed album id is the second
                                // argument, in that order.
                                request.configure((byte) 13, videoId,
                                        entry.uri, null);
                                final VimeoRequest.VimeoResult vResult = VimeoRequest.dispatch(app.getHttpClient(),
                                        request.getTarget(), request.getMethod(), request.getUrl(),
                                        request.getBody(), auth);
                                if (vResult != null && vResult.cached) {
                                    // Channels are refreshed only after both the details request
                                    // and the add request succeed.
                                    app.refreshVimeoAccount();
                                    if (listener != null) {
                                        listener.handleFinished(successMessage, false);
                                    }
                                } else {
                                    stage = 6;
                                }
                            } else {
                                stage = 5;
                            }
                        } else {
                            stage = 4;
                        }
                    }  else {
                        stage = 3;
                    }
                } else {
                    stage = 2;
                }
            } else {
                stage = 1;
            }
            // Any stage from 1 to 6 ends here with a single error report.
            if (stage > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }
    }

    /**
     * A task to report a video.
     */
    public static final class ReportVideoTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The id of the video.
         */
        private final String videoId;

        /**
         * The success message: text used to set the text for success.
         */
        private final String successMessage;

        /**
         * The message to set on error.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param videoId a single video from the user's list.
         * @param successMessage the success message: text used to set the text for success.
         * @param errorMessage the error message.
         */
        public ReportVideoTask(ExtendedApp app, Context context, String videoId,
                               String successMessage, String errorMessage) {
            this.app = app;
            this.context = context;
            this.videoId = videoId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            // A later call replaces the listener. Without one, run does no work at all.
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {

            int code = 0;
            // Unlike the first three tasks, a missing listener counts as a failed precondition
            // here. No request is sent unless someone will hear the outcome, and the error report
            // below is then skipped as well.
            if (listener != null && app != null && context != null && videoId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    request.configure((byte) 17, videoId, null, null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        if (result != null && result.cached) {
                            // Reporting a video refreshes the video list before the listener is
                            // told.
                            app.refreshVimeoAccount();
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            code = 4;
                        }
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 1;
            }
            // The listener check here only matters for codes 2 to 4; code 1 may mean the listener
            // itself was missing.
            if (code > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task to follow a channel.
     */
    public static final class FollowChannelTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The channel to follow.
         */
        private final VimeoJsonParser.AlbumEntry source;

        /**
         * The success message: text used to set the text for success.
         */
        private final String successMessage;

        /**
         * The message to set on error.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param id the channel.
         * @param successMessage the success message: text used to set the text for success.
         * @param errorMessage the error message.
         */
        public FollowChannelTask(ExtendedApp app, Context context, VimeoJsonParser.AlbumEntry id,
                                 String successMessage, String errorMessage) {
            this.app = app;
            this.context = context;
            this.source = id;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {

            int code = 0;
            if (listener != null && app != null && context != null && source != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    // Only the entry is null-checked above; its id goes to configure as the target
                    // with no second id and no body.
                    request.configure((byte) 12, source.uri, null,
                            null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result =
                                VimeoRequest.dispatch(app.getHttpClient(), request.getTarget(),
                                        request.getMethod(), request.getUrl(), request.getBody(),
                                        auth);
                        // A null result and a result that is not cached both end as code 4.
                        if (result != null && result.cached) {
                            // Following a channel refreshes the channel list before the listener
                            // is told.
                            app.refreshVimeoAccount();
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            code = 4;
                        }
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 1;
            }
            if (code > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task to unfollow a user.
     */
    public static final class UnfollowUserTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The target id sent with the request.
         */
        private final String videoId;

        /**
         * The success message: text used to set the text for success.
         */
        private final String successMessage;

        /**
         * The message to set on error.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param videoId the target id sent with the request.
         * @param successMessage the success message: text used to set the text for success.
         * @param errorMessage the error message.
         */
        public UnfollowUserTask(ExtendedApp app, Context context, String videoId,
                                String successMessage, String errorMessage) {
            this.app = app;
            this.context = context;
            this.videoId = videoId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {

            int code = 0;
            if (listener != null && app != null && context != null && videoId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    request.configure((byte) 16, videoId, null,
                            null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        // A null result and a result that is not cached both end as code 4 and
                        // report the error once.
                        if (result != null && result.cached) {
                            // Unfollowing refreshes the user list before the listener is told.
                            app.refreshVimeoAccount();
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            code = 4;
                        }
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 1;
            }
            if (code > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task to unfollow a channel.
     */
    public static final class UnfollowChannelTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The target id sent with the request.
         */
        private final String videoId;

        /**
         * The success message: text used to set the text for success.
         */
        private final String successMessage;

        /**
         * The message to set on error.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param videoId the target id sent with the request.
         * @param successMessage the success message: text used to set the text for success.
         * @param errorMessage the error message.
         */
        public UnfollowChannelTask(ExtendedApp app, Context context, String videoId,
                             String successMessage, String errorMessage) {
            this.app = app;
            this.context = context;
            this.videoId = videoId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {

            int code = 0;
            if (listener != null && app != null && context != null && videoId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    request.configure((byte) 18, videoId,
                            null, null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        // A null result and a result that is not cached both end as code 4.
                        if (result != null && result.cached) {
                            // This task refreshes the video list on success, not the channel list.
                            app.refreshVimeoAccount();
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            code = 4;
                        }
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 1;
            }
            if (code > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }

    }

    /**
     * A task to block a user.
     */
    public static final class BlockUserTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests.
         */
        private final Context context;

        /**
         * The entry whose id is sent with the request and hidden on success.
         */
        private final VimeoJsonParser.AlbumEntry source;

        /**
         * The params to set.
         */
        private final FeedJson.MediaItem params;

        /**
         * The success message: text used to set the text for success.
         */
        private final String successMessage;

        /**
         * The message to set on error.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param source a single entry from the local list.
         * @param params the item whose video id is sent with the request.
         * @param successMessage the success message: text used to set the text for success.
         * @param errorMessage the error message.
         */
        public BlockUserTask(ExtendedApp app, Context context, VimeoJsonParser.AlbumEntry source,
                             FeedJson.MediaItem params, String successMessage, String errorMessage) {
            // The entry and params are kept by reference. Their ids are read only when the task
            // runs.
            this.app = app;
            this.context = context;
            this.source = source;
            this.params = params;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {
            int stage = 0;
            // Both ids must be non-null as well as the objects that hold them, and a missing
            // listener also fails this check.
            if (listener != null && app != null && context != null && source != null &&
                    source.uri != null && params != null && params.videoId != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    // The video id from the params item goes first and the source entry id second.
                    request.configure((byte) 14, params.videoId, source.uri, null);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        // A null result and a result that is not cached both end as stage 4, and
                        // no hidden state is changed.
                        if (result != null && result.cached) {
                            // The video count of the source album goes down by one.
                            app.adjustAlbumCount(source.uri, true);
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            stage = 4;
                        }
                    } else {
                        stage = 3;
                    }
                } else {
                    stage = 2;
                }
            } else {
                stage = 1;
            }
            if (stage > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }
    }

    /**
     * A like a video task.
     */
    public static final class LikeVideoTask implements WorkingToaster.WorkingRunnable {

        /**
         * The working listener for interaction with the UI after the task runs.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        /**
         * The app being used to work.
         */
        private final ExtendedApp app;

        /**
         * The context being used to create requests
         */
        private final Context context;

        /**
         * The entry sent with the request.
         */
        private final VimeoJsonParser.AlbumEntry source;

        /**
         * The success message.
         */
        private final String successMessage;

        /**
         * The error message.
         */
        private final String errorMessage;

        /**
         * Creates the task.
         * @param app the current UI app.
         * @param context the view context.
         * @param source the entry sent with the request.
         * @param successMessage the success message.
         * @param errorMessage the error message.
         */
        public LikeVideoTask(ExtendedApp app, Context context, VimeoJsonParser.AlbumEntry source,
                              String successMessage, String errorMessage) {
            this.app = app;
            this.context = context;
            this.source = source;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        /**
         * {@inheritDoc}
         *
         * Attaches the event listener.
         */
        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener listener) {
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         *
         * A task run method.
         */
        @Override
        public void run() {
            int code = 0;
            // Only the entry itself is null-checked here, not its fields; its values are copied
            // into the body as they are.
            if (listener != null && app != null && context != null && source != null) {
                final String auth = app.getVimeoToken();
                if (auth != null) {
                    final VimeoRequest request = new VimeoRequest(context);
                    // The body is built from the source entry: its name and description, with its
                    // uri as the album id. The same uri is also passed to configure as the target.
                    final FeedJson.MediaItem data = new FeedJson.MediaItem();
                    data.description = source.description;
                    data.title = source.name;
                    data.playlistId = source.uri;
                    // The type value is set as given and is not derived from the entry.
                    data.type = 2;
                    request.configure((byte) 11, source.uri,
                            null, data);
                    if (request.isValid()) {
                        final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(),
                                request.getTarget(), request.getMethod(), request.getUrl(),
                                request.getBody(), auth);
                        // A null result and a result that is not cached both end as code 4.
                        if (result != null && result.cached) {
                            // Liking refreshes the channel list before the listener is told.
                            app.refreshVimeoAccount();
                            if (listener != null) {
                                listener.handleFinished(successMessage, false);
                            }
                        } else {
                            code = 4;
                        }
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 1;
            }
            if (code > 0 && listener != null) {
                listener.handleFinished(errorMessage, true);
            }
        }
    }
}
