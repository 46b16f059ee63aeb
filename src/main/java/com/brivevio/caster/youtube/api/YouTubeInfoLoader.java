package com.brivevio.caster.youtube.api;

import android.content.Context;
import android.os.Handler;

import okhttp3.OkHttpClient;

import com.brivevio.caster.base.AppSectionsState;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.SettingsStore;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Task that loads Guide Category list and Categories list from the YouTube api, together with
 * the signed in user's account info when a login is stored.
 */
public final class YouTubeInfoLoader implements Runnable {

    /**
     * Interface used by clients to be notified when the task completes.
     */
    public interface InfoCallback {

        /**
         *
         * @param item result set for the requested info query, or null on failure.
         */
        public void onLoaded(final YouTubeParser.ItemBase item);
    }

    /**
     * Several fields below are written by pool threads and read by others; the success callback
     * relies on all three loaded flags and the failed flag.
     */
    private final Context context;
    private final InfoCallback callback;
    private final OkHttpClient httpClient;
    private final Handler handler;
    private String languageParam;
    private String regionCode;
    private String apiKey;

    /**
     * Set by any task that fails, and checked in notifyIfComplete so a later successful task
     * cannot post the result.
     */
    private boolean failed = false;
    private boolean categoriesLoaded = false;
    private boolean guidesLoaded = false;
    private boolean accountLoaded = false;
    /**
     * Shared by the categories and guides tasks, which fill different arrays. It is also their
     * lock, and it is the object handed to the client.
     */
    private final YouTubeParser.ItemBase result = new YouTubeParser.ItemBase();

    /**
     * Creation.
     *
     * @param context valid activity or service context.
     * @param completeHandler supplied by clients to facilitate onLoaded callback.
     * @param callback supplied by clients to be notified when a category/guide request finishes.
     */
    public YouTubeInfoLoader(final Context context, final Handler completeHandler,
                             final InfoCallback callback) {

        this.context = context;
        this.callback = callback;
        handler = completeHandler;
        httpClient = ((ExtendedApp)context.getApplicationContext()).getHttpClient();
    }

    /**
     * Notifies the calling client of a failure.
     */
    private synchronized void notifyFailure() {

        // Set before posting so that notifyIfComplete, run by any task still in flight, no longer
        // posts a result. Only the first failing task posts the null: the client re-shows its
        // display on each onLoaded, and a second one would add the display fragment twice.
        if (failed) return;
        failed = true;

        //notify client through the handler it supplied
        if (callback != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(null);
                }
            });
        }
    }

    /**
     * Once categories, guides and account info have been loaded without a failure, this will
     * notify the calling client.
     */
    private void notifyIfComplete() {

        // Whichever task finishes last, on a pool thread, satisfies all three flags and posts the
        // result once.
        if (categoriesLoaded && guidesLoaded && accountLoaded && !failed &&
            callback != null && handler != null) {

            //notify client through the handler it supplied
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(result);
                }
            });
        }
    }

    /**
     * Creates the categories task.
     *
     * @return the categories task.
     */
    private Runnable createCategoriesTask() {
        return new Runnable() {

            @Override
            public void run() {

                // regionCode, apiKey and languageParam are read when the task runs, so run() must
                // set them before submitting it. languageParam is either empty or already starts
                // with "&hl=".
                final String videoCategoriesUrl = "https://www.googleapis.com/youtube/v3/videoCategories?part=snippet&regionCode=" +
                        regionCode + "&fields=items(id,snippet(title))&key=" + apiKey + languageParam;
                final String response = YouTubeParser.fetchBody(httpClient, videoCategoriesUrl);

                if (response != null) {

                    boolean error = false;
                    final YouTubeParser.CategoryItem[] categories = YouTubeParser.parseCategories(response);

                    if (categories != null) {

                        final int catSize = categories.length;

                        // Locked because the guides task writes to the same result object at the
                        // same time on another pool thread.
                        synchronized (result) {
                            result.pairs = new FeedJson.TextPair[catSize];

                            for (int i = 0; i < catSize; i++) {
                                result.pairs[i] = new FeedJson.TextPair();
                                // label holds the category id and value holds its title.
                                result.pairs[i].label = categories[i].id;
                                result.pairs[i].value = categories[i].title;
                            }
                        }
                    }
                    else {
                        error = true;
                    }

                    // error is set only when the body cannot be parsed; a null body is handled in
                    // the else branch below.
                    if (error) {
                        notifyFailure();
                    }
                    else {
                        categoriesLoaded = true;
                        notifyIfComplete();
                    }
                }
                else {
                    notifyFailure();
                }
            }
        };
    }

    /**
     * Creates the guide task.
     *
     * @return the guide task.
     */
    private Runnable createGuidesTask() {
        return new Runnable() {

            @Override
            public void run() {

                final String guideCategoriesUrl = "https://www.googleapis.com/youtube/v3/guideCategories?part=id,snippet&regionCode=" +
                        regionCode + "&fields=items(id,snippet(channelId,title))&key=" + apiKey + languageParam;
                final String response = YouTubeParser.fetchBody(httpClient, guideCategoriesUrl);

                if (response != null) {

                    boolean error = false;
                    // The raw body is wrapped so that it can be turned into a result page, whose
                    // items carry each guide category's channel id and title.
                    final YouTubeParser.CachedResponse cache = new YouTubeParser.CachedResponse();
                    cache.resultSet = response;
                    final YouTubeParser.ResultPage cards = YouTubeParser.parseVideosResponse(context, cache, null, null);

                    if (cards != null && cards.results != null) {

                        final int cardSize = cards.results.length;

                        synchronized (result) {
                            result.badges = new YouTubeParser.Badge[cardSize];

                            for (int i = 0; i < cardSize; i++) {
                                result.badges[i] = new YouTubeParser.Badge();
                                // value holds the guide category's channel id and label its title.
                                result.badges[i].value = cards.results[i].channelId;
                                result.badges[i].icon = cards.results[i].defaultThumb;
                                result.badges[i].label = cards.results[i].title;
                            }
                        }
                    }
                    else {
                        error = true;
                    }

                    if (error) {
                        notifyFailure();
                    }
                    else {
                        guidesLoaded = true;
                        notifyIfComplete();
                    }
                }
                else {
                    notifyFailure();
                }
            }
        };
    }

    /**
     * Creates the account task.
     *
     * @param app call extended app context.
     * @param token authenticated access token.
     * @return the account task.
     */
    private Runnable createAccountTask(final ExtendedApp app, final String token) {
        return new Runnable() {

            @Override
            public void run() {

                // Account info is optional. A missing app or token, a failed request or an
                // unparsable reply leaves the app untouched, but never fails the load.
                if (app != null && token != null) {

                    final YouTubeParser.ApiRequest request = new YouTubeParser.ApiRequest();

                    final String url = "https://www.googleapis.com/plus/v1/people/me";
                    final YouTubeParser.ApiRequest response = YouTubeParser.fetchAuthorizedRequest(app.getHttpClient(),
                            url, request, token, true);

                    if (response != null && response.resultSet != null) {

                        final YouTubeParser.ChannelInfo info = YouTubeParser.parseChannelInfo(response.resultSet);

                        if (info != null) {

                            // The parsed title is replaced by the app's stored user name before it
                            // is saved.
                            info.title = app.getYoutubeAccountName();
                            app.setChannelInfo(info);
                        }
                    }
                }

                // Reached on every path, so the overall load can still complete without account
                // info.
                accountLoaded = true;
                notifyIfComplete();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

        if (context != null) {

            final ExtendedApp app = ((ExtendedApp)context.getApplicationContext());
            final String language = Locale.getDefault().getLanguage();

            // The region comes from the resources configuration locale, while the language comes
            // from Locale.getDefault(), so the two can differ.
            regionCode = context.getResources().getConfiguration().locale.getCountry();

            //format as parameter if not empty string.
            languageParam = (language.equals("")) ? "" : "&hl=" + language;

            //verify correct size/content of region code, otherwise use united states.
            if (regionCode.equals("") || regionCode.length() > 2) {
                // Only the length is checked, so any value of one or two characters is kept as it
                // is.
                regionCode = "US";
            }

            apiKey = AppSectionsState.getApiKey();

            // The tasks are created here but read the fields only when they execute, after the
            // assignments above.
            final Runnable catTask = createCategoriesTask();
            final Runnable guideTask = createGuidesTask();
            final Runnable accountTask;
            final SettingsStore store = new SettingsStore(context);
            final boolean hasLogin = store.getBoolean("youtube_indicate_has_logged_in", false);
            final String account = store.getString("google_account_email", (String) null);

            //not gauranteed to have a stored google account email, so make sure it can be found.
            if (hasLogin && account != null && account.length() > 0) {

                String token = null;

                // Any exception leaves token null, and the load continues without the account
                // task.
                try {
                    token = GoogleAuthUtil.getToken(context, account, "oauth2:https://www.googleapis.com/auth/youtube.force-ssl " +
                            "https://www.googleapis.com/auth/plus.login");
                }
                catch (final Exception e) {}

                if (token != null && token.length() > 0) {

                    // The token and email are stored on the app and its account cache is cleared
                    // before the account task is submitted.
                    app.setYoutubeAccessToken(token);
                    app.onYoutubeLogin();
                    app.setYoutubeAccountName(account);

                    accountTask = createAccountTask(app, token);
                }
                else {
                    accountTask = null;
                }
            }
            else {
                accountTask = null;
            }

            // Four threads, one each for up to three tasks, so the tasks run concurrently.
            final Executor executor = Executors.newFixedThreadPool(4);

            if (accountTask != null) {
                executor.execute(accountTask);
            }
            else {
                // This must be set before the other two tasks are submitted. Otherwise a task that
                // finishes quickly would see the flag unset and the result would never be posted.
                accountLoaded = true;
            }

            executor.execute(catTask);
            executor.execute(guideTask);
        }
    }
}
