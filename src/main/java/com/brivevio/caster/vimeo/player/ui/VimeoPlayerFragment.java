/*
 * A multi-page fragment that loads a channel's comment list, then loads the entry behind a
 * selected comment, and also fetches author portraits for the player header. loadPage starts a
 * feed request, and its result becomes the primary VimeoMediaRequest, wired to the playback
 * controls. Selecting a comment in either loader stores it as pending and starts a second request.
 * When that returns, a fallback VimeoMediaRequest with the pending comment preselected goes to
 * applyPendingAdapter. Feed requests run on the executor or on a new single-thread executor, and
 * their results are handled on the handler's thread.
 */
package com.brivevio.caster.vimeo.player.ui;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.player.sources.VimeoMediaRequest;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPlayerFragment extends LoadableMultiPageFragment {

    private int themeColor;
    private VimeoJsonParser.SubCategory repository;
    private SettingsStore settings;
    /**
     * Set by fetchSelection and read when the entry response arrives. Only the latest selection is
     * held, so if two selections are made quickly, both responses use the later comment.
     */
    private FeedJson.Comment pendingSelection;
    /**
     * Built from the channel response in loadVideo and replaced on each successful response.
     */
    private VimeoMediaRequest primaryLoader;
    /**
     * Built from the selected-entry response in retryWithSelection and replaced on each new one.
     */
    private VimeoMediaRequest fallbackLoader;

    @Override
    public void attach(Context context, BaseHQCPPlayerActivity.PlayerControls callback, ExecutorService executor, Handler handler, CastContext manager, CastStateListener castContext) {
        super.attach(context, callback, executor, handler, manager, castContext);

        // Loaders built before attach are pointed back at loadCallback, so selections keep reaching
        // this fragment.
        if(primaryLoader != null) {
            primaryLoader.setItemListener(loadCallback);
        }

        if(fallbackLoader != null) {
            fallbackLoader.setItemListener(loadCallback);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        this.settings = app.getVimeoStore();
        this.repository = app.getSubCategory();
        // onAttach must run before loadPage or fetchSelection, because settings and repository are
        // passed to every request.
        this.themeColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo);

    }

    @Override
    protected void loadPage(BaseHQCPPlayerActivity.HQCPPlayerParams config) {

        // Without a channel nothing is requested, so no adapter appears.
        if(context != null && config != null && config.channel != null) {
            byte flags = (byte) 30;
            VimeoFeedLoader task = new VimeoFeedLoader(context);
            task.buildRequest(settings, flags, config.channel, null, null, false);
            Runnable async = task.createTask(settings, selectionListener, repository);

            if(executor != null) {
                executor.submit(async);
            } else {
                Executors.newSingleThreadExecutor().execute(async);
            }

        }

    }

    /**
     * Both loaders share this listener. Selecting a comment starts fetchSelection, and a change of
     * the list calls the host's onStopClicked.
     */
    private final HQCPCommentAdapter.ItemListener loadCallback = new HQCPCommentAdapter.ItemListener() {
        @Override
        public void onItemSelected(FeedJson.Comment item) {
            fetchSelection(item);
        }

        @Override
        public void onListChanged() {
            if(host != null) {
                host.onStopClicked();
            }
        }
    };

    /*
    loads the entry for the selected comment
     */
    private void fetchSelection(FeedJson.Comment item) {

        // A selection with no comment id is ignored and does not replace the one already pending.
        if(context != null && item != null && item.commentId != null) {

            // store the pending selection
            pendingSelection = item;

            VimeoFeedLoader task = new VimeoFeedLoader(context);
            task.buildRequest(settings, (byte) 31, item.commentId, null, null, true);
            Runnable async = task.createTask(settings, fetchListener, repository);

            if (executor != null) {
                executor.submit(async);
            } else {
                // no executor available, so run on a new single thread executor
                Executors.newSingleThreadExecutor().execute(async);
            }

        }

    }

    /*
    processes the media response from Vimeo
     */
    private final Listeners.VimeoListener fetchListener = new Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        retryWithSelection(page);
                    }
                });

            }

        }

        @Override
        public void onComplete() {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        retryWithSelection(null);
                    }
                });

            }

        }
    };

    /**
     * Runs on the handler's thread. A fallback is built only when both the response and a pending
     * selection exist. This loader is built with comments disabled, while the primary one passes
     * ready.
     */
    private void retryWithSelection(VimeoJsonParser.ResultPage page) {
        if(page != null && pendingSelection != null) {
            fallbackLoader = new VimeoMediaRequest(executor, handler, context, page, page.nextPage, callback, 3, themeColor, loadCallback, false);
            fallbackLoader.setSelectedComment(pendingSelection);
            applyPendingAdapter(fallbackLoader);
        } else {
            // A null response drops the pending selection, so a late response to an earlier
            // request will find none and build nothing.
            pendingSelection = null;
        }
    }

    /*
    processes the comment response from Vimeo
     */
    private final Listeners.VimeoListener selectionListener = new Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadVideo(page);
                    }
                });

            }

        }

        @Override
        public void onComplete() {

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadVideo(null);
                    }
                });

            }

        }
    };

    /**
     * A null page leaves the current primary loader and adapter as they were, and nothing reports
     * the failure.
     */
    private void loadVideo(VimeoJsonParser.ResultPage page) {

        if(page != null) {
            primaryLoader = new VimeoMediaRequest(executor, handler, context, page, page.nextPage, callback, 2, themeColor, loadCallback, ready);
            // The header listener maps the header's buttons onto host playback actions and routes
            // portrait requests to loadVideoById.
            primaryLoader.setPlayerListeners(callback, playbackListener);
            applyAdapter(primaryLoader);
        }

    }

    /**
     * Like, dislike and subscribe clicks call the host's play, pause and skip-next actions in that
     * order, and each does nothing while host is null.
     */
    private final PlayerHeaderViewHolder.PlayerHeaderListener playbackListener = new PlayerHeaderViewHolder.PlayerHeaderListener() {
        @Override
        public void onLikeClicked() {
            if(host != null) {
                host.onPlayClicked();
            }

        }

        @Override
        public void onDislikeClicked() {

            if(host != null) {
                host.onPauseClicked();
            }

        }

        @Override
        public void onSubscribeClicked() {

            if(host != null) {
                host.onSkipNext();
            }

        }

        @Override
        public void loadChannelImage(String authorId, PlayerHeaderViewHolder.ImageLoadCallback callback) {
            loadVideoById(authorId, callback);
        }
    };

    /**
     * Fetches by the given id and, on the handler's thread, passes the result and the caller's
     * callback to playVideo.
     */
    private void loadVideoById(String selectedId, final PlayerHeaderViewHolder.ImageLoadCallback callback) {

        if(selectedId != null && context != null) {
            final byte flags = (byte) 14;
            VimeoFeedLoader task = new VimeoFeedLoader(context);
            task.buildRequest(settings, flags, selectedId, null, null, true);
            Runnable async = task.createTask(settings, new Listeners.VimeoListener() {
                @Override
                public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if(callback != null) {
                                    playVideo(page, callback);
                                }

                            }
                        });

                    }
                }

                // A failed or empty fetch lands here and does nothing, so the image callback is
                // never invoked.
                @Override
                public void onComplete() {

                }
            }, repository);

            // The handler is created before the task is submitted, so the result callback finds
            // one when it reads the field. new Handler() binds to the calling thread's looper.
            if(handler == null) {
                handler = new Handler();
            }

            if(executor != null) {
                executor.submit(async);
            } else {
                // no executor available, so run on a new single thread executor
                Executors.newSingleThreadExecutor().execute(async);
            }

        }

    }

    // caches the first user's portrait and hands it to the callback
    private void playVideo(VimeoJsonParser.ResultPage page, PlayerHeaderViewHolder.ImageLoadCallback callback) {

        // Only the first profile is used. A null or empty profile array means the callback is not
        // called.
        if(page != null && callback != null && page.userProfiles != null && page.userProfiles.length > 0) {
            final VimeoJsonParser.UserProfile profile = page.userProfiles[0];

            if(profile != null && context != null) {

                // A failure while caching is swallowed, so the portrait still reaches the callback
                // below.
                try {
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    app.cacheUserPortrait(profile.id, profile.portrait);
                } catch(Exception e) {
                    // eat exception...
                }

                callback.onImageLoaded(profile.portrait, new ImageLoader(context));
            }

        }

    }

}
