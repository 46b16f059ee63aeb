/*
 * Builds one Vimeo API call from a numeric request kind and runs it away from the caller through a
 * Runnable. configure maps the kind and its string or media item inputs to a URL, an HTTP target
 * and an optional JSON body. It sets valid unless the chosen case marks its inputs as missing or
 * unusable. createTask then freezes those values into a RequestTask, whose run calls the static
 * dispatch to pick the HTTP verb from the target and posts the outcome to a ResultCallback through
 * the given Handler. configure must be called before createTask, which returns null while the
 * request is not valid.
 */
package com.brivevio.caster.vimeo.api;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.OkHttpClient;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import org.json.JSONObject;

/**
 * Holds mutable per-request state, so one instance describes one request at a time; only the token
 * is fixed, read once at construction.
 */
public class VimeoRequest {

    /**
     * JSON text used by the put and patch targets; configure clears it first, so only kinds 10,
     * 11, 19, 20 and 21 can leave one set.
     */
    @Nullable
    private String body;
    private String url;
    /**
     * Access token taken from the application at construction; it stays null when no Context is
     * given, and then no HTTP call is made and the callback gets onFailure(null).
     */
    private String token;
    /**
     * The kind last passed to configure, forwarded unchanged to the VimeoRequests helpers
     * alongside the target.
     */
    private byte method;
    // request kind handed to dispatch (0 to 4)
    private byte target;
    /**
     * Set to true at the end of configure when the chosen case raised no failure; createTask reads
     * it to decide between a task and null.
     */
    private boolean valid = false;

    /**
     * The application object must be an ExtendedApp, otherwise the cast throws ClassCastException.
     */
    public VimeoRequest(final @Nullable Context context) {
        super();

        if (context != null) {
            this.token = ((ExtendedApp) context.getApplicationContext()).getVimeoToken();
        }
    }

    public boolean isValid() {
        return valid;
    }

    public byte getMethod() {
        return method;
    }

    public byte getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    public void configure(final byte vimeoRequestApi, final @Nullable String data,
                          final @Nullable String data2, final @Nullable FeedJson.MediaItem item) {
        // Collects the chosen case's failure; only its final value decides whether valid is set.
        boolean invalid = false;
        this.method = vimeoRequestApi;
        // Cleared first so a body from an earlier call does not carry over into a kind that builds
        // none.
        this.body = null;

        switch (vimeoRequestApi) {
            // Kinds 0 to 3, 6, 7 and 9 share one shape, url is /me plus data, and differ only in
            // target: 1 for kinds 0 and 2, 2 for 1 and 3, and 0 for 6, 7 and 9.
            case 0:
                if (data != null) {
                    this.target = 1;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            case 1:
                if (data != null) {
                    this.target = 2;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            case 2:
                if (data != null) {
                    this.target = 1;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            case 3:
                if (data != null) {
                    this.target = 2;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            // Kinds 4 and 5 reduce data to its last path segment through VimeoJsonParser and
            // address /me/following with it, as a post (4) or a delete (5); a null segment marks
            // the request invalid.
            case 4:
                if (data != null) {
                    String remain = VimeoJsonParser.lastPathSegment(data);
                    this.target = 1;
                    invalid = remain == null;

                    if (!invalid) {
                        this.url = "https://api.vimeo.com/me/following/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 5:
                if (data != null) {
                    String remain = VimeoJsonParser.lastPathSegment(data);
                    this.target = 2;
                    invalid = remain == null;

                    if (!invalid) {
                        this.url = "https://api.vimeo.com/me/following/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 6:
                if (data != null) {
                    this.target = 0;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            case 7:
                if (data != null) {
                    this.target = 0;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            // Kind 8 does the same reduction inline for a get: "/users/42" splits to "", "users",
            // "42" and gives /me/following/42. A value without a slash is used whole. "/" splits
            // to an empty array, which marks the request invalid.
            case 8:
                if (data != null) {
                    this.target = 0;
                    String remain;
                    String[] split;

                    if (data.contains("/")) {
                        split = data.split("/");

                        if (split.length > 0) {
                            remain = split[split.length - 1];
                        } else {
                            remain = null;
                            invalid = true;
                        }
                    } else {
                        remain = data;
                    }

                    if (!invalid) {
                        this.url = "https://api.vimeo.com/me/following/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 9:
                if (data != null) {
                    this.target = 0;
                    this.url = "https://api.vimeo.com/me" + data;
                } else {
                    invalid = true;
                }
                break;

            // Kind 10 puts a new album at /me/albums, naming it from the item's title and
            // description with empty strings for missing ones; without an item it is invalid.
            case 10:
                this.target = 3;
                this.url = "https://api.vimeo.com/me/albums";

                if (item != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("name", item.title != null ? item.title : "");
                        json.put("description", item.description != null ? item.description : "");
                        this.body = json.toString();
                    } catch (Exception ignored) {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }
                break;

            // Kind 11 patches the album whose id is the last segment of data; unlike kind 10,
            // description goes into the body only when it is non-empty, while name is always sent.
            case 11:
                if (data != null) {
                    this.target = 4;
                    String remain = VimeoJsonParser.lastPathSegment(data);

                    if (remain != null) {
                        this.url = "https://api.vimeo.com/me/albums/" + remain;

                        if (item != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("name", item.title != null ? item.title : "");

                                if (item.description != null && item.description.length() > 0) {
                                    json.put("description", item.description);
                                }

                                this.body = json.toString();
                            } catch (Exception ignored) {
                                invalid = true;
                            }
                        } else {
                            invalid = true;
                        }
                    } else {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }
                break;

            // Kind 12 deletes the album named by the last segment of data.
            case 12:
                if (data != null) {
                    this.target = 2;
                    String remain = VimeoJsonParser.lastPathSegment(data);

                    if (remain != null) {
                        this.url = "https://api.vimeo.com/me/albums/" + remain;
                    } else {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }
                break;

            // Kinds 13 and 14 keep only the last two segments of data2 and append data. For
            // example, data2 "/users/7/albums/99" with data "/videos/5" gives
            // /me/albums/99/videos/5, posted by 13 and deleted by 14. When the split yields one
            // element or none, data2 is used as given.
            case 13:
                if (data != null && data2 != null) {
                    this.target = 1;
                    String[] split = data2.split("/");
                    String fetchUri;

                    if (split.length > 1) {
                        fetchUri = "/" + split[split.length - 2] + "/" + split[split.length - 1];
                    } else {
                        fetchUri = data2;
                    }

                    this.url = "https://api.vimeo.com/me" + fetchUri + data;
                } else {
                    invalid = true;
                }
                break;

            case 14:
                if (data != null && data2 != null) {
                    this.target = 2;
                    String[] split = data2.split("/");
                    String fetchUri;

                    if (split.length > 1) {
                        fetchUri = "/" + split[split.length - 2] + "/" + split[split.length - 1];
                    } else {
                        fetchUri = data2;
                    }

                    this.url = "https://api.vimeo.com/me" + fetchUri + data;
                } else {
                    invalid = true;
                }
                break;

            // Kinds 15 to 18 use the same last-segment reduction as kind 8 to address /me/likes
            // (15 post, 16 delete) or /me/watchlater (17 post, 18 delete); here target is set only
            // after the reduction succeeds.
            case 15:
                if (data != null) {
                    String remain;
                    String[] split;

                    if (data.contains("/")) {
                        split = data.split("/");

                        if (split.length > 0) {
                            remain = split[split.length - 1];
                        } else {
                            remain = null;
                            invalid = true;
                        }
                    } else {
                        remain = data;
                    }

                    if (!invalid) {
                        this.target = 1;
                        this.url = "https://api.vimeo.com/me/likes/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 16:
                if (data != null) {
                    String remain;
                    String[] split;

                    if (data.contains("/")) {
                        split = data.split("/");

                        if (split.length > 0) {
                            remain = split[split.length - 1];
                        } else {
                            remain = null;
                            invalid = true;
                        }
                    } else {
                        remain = data;
                    }

                    if (!invalid) {
                        this.target = 2;
                        this.url = "https://api.vimeo.com/me/likes/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 17:
                if (data != null) {
                    String remain;
                    String[] split;

                    if (data.contains("/")) {
                        split = data.split("/");

                        if (split.length > 0) {
                            remain = split[split.length - 1];
                        } else {
                            remain = null;
                            invalid = true;
                        }
                    } else {
                        remain = data;
                    }

                    if (!invalid) {
                        this.target = 1;
                        this.url = "https://api.vimeo.com/me/watchlater/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 18:
                if (data != null) {
                    String remain;
                    String[] split;

                    if (data.contains("/")) {
                        split = data.split("/");

                        if (split.length > 0) {
                            remain = split[split.length - 1];
                        } else {
                            remain = null;
                            invalid = true;
                        }
                    } else {
                        remain = data;
                    }

                    if (!invalid) {
                        this.target = 2;
                        this.url = "https://api.vimeo.com/me/watchlater/" + remain;
                    }
                } else {
                    invalid = true;
                }
                break;

            case 19:
                // this request is always marked as valid
                if (data != null && data2 != null) {
                    JSONObject json = new JSONObject();

                    try {
                        json.put("text", data);
                    } catch (Exception ignored) {
                        json = null;
                    }

                    if (json != null) {
                        this.target = 3;
                        this.url = "https://api.vimeo.com" + data2 + "/comments";
                        this.body = json.toString();
                    }
                }
                break;

            // Kind 20 replies to a comment: the video and comment ids are the last segments of
            // item.videoId and data2, so ids 5 and 8 give /videos/5/comments/8/replies, sent as a
            // put with data as the text.
            case 20:
                if (data != null && data2 != null && item != null && item.videoId != null) {
                    JSONObject json = new JSONObject();

                    try {
                        json.put("text", data);
                    } catch (Exception ignored) {
                        json = null;
                    }

                    if (json != null) {
                        this.target = 3;
                        String videoId = VimeoJsonParser.lastPathSegment(item.videoId);
                        String replyId = VimeoJsonParser.lastPathSegment(data2);

                        if (videoId != null && replyId != null) {
                            this.url = "https://api.vimeo.com/videos/" + videoId + "/comments/" +
                                    replyId + "/replies";
                            this.body = json.toString();
                        } else {
                            invalid = true;
                        }
                    } else {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }
                break;

            // Kind 21 patches the text of an existing comment, so the same ids 5 and 8 give
            // /videos/5/comments/8 with data as the new text.
            case 21:
                if (data != null && data2 != null && item != null && item.videoId != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("text", data);
                    } catch (Exception ignored) {
                        json = null;
                    }

                    if (json != null) {
                        this.target = 4;
                        String videoId = VimeoJsonParser.lastPathSegment(item.videoId);
                        String replyId = VimeoJsonParser.lastPathSegment(data2);

                        if (videoId != null && replyId != null) {
                            this.url = "https://api.vimeo.com/videos/" + videoId +
                                    "/comments/" + replyId;
                            this.body = json.toString();
                        } else {
                            invalid = true;
                        }
                    } else {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }
                break;

            // Any kind outside 0 to 21 is invalid.
            default:
                invalid = true;
                break;
        }

        if (!invalid) {
            this.valid = true;
        }
    }

    /**
     * creates the fetcher logic
     *
     * @param client  the http client instance
     * @param handler the {@link Handler} instance that ties logic to the main looper thread
     * @return the request task, or null when the request is not valid
     */
    public Runnable createTask(final @NonNull OkHttpClient client, final Handler handler,
                               final @Nullable ResultCallback fragment) {

        // The task receives the current field values, so a later configure on this object does not
        // change a task already created.
        if (this.valid) {
            return new RequestTask(client, handler, this.token, this.method, this.target,
                    this.url, this.body, fragment);
        } else {
            return null;
        }
    }

    /**
     * Maps target to an HTTP verb: 0 get, 1 post, 2 delete, 3 put, 4 patch, and passes body only
     * to put and patch. The result comes back as the return value, so the caller waits for it. It
     * returns null when url or token is null or target is outside 0 to 4.
     */
    public static @Nullable VimeoResult dispatch(final @NonNull OkHttpClient client,
                                                 final byte target, final byte method,
                                                 final @Nullable String url, final @Nullable String body,
                                                 final @Nullable String token) {

        VimeoResult results = null;

        if (url != null && token != null) {
            if (target == 2) {
                results = VimeoRequests.delete(client, method, url, token);
            } else if (target == 1) {
                results = VimeoRequests.post(client, method, url, token);
            } else if (target == 4) {
                results = VimeoRequests.patch(client, method, url, body, token);
            } else if (target == 0) {
                results = VimeoRequests.get(client, method, url, token);
            } else if (target == 3) {
                results = VimeoRequests.put(client, method, url, body, token);
            }
        }

        return results;
    }

    /**
     * callback for a vimeo request
     */
    public interface ResultCallback {
        //fires on success
        void onSuccess(final @NonNull VimeoResult result);

        //fires in the event of any failure
        void onFailure(final @Nullable VimeoResult result);
    }

    public static final class VimeoResult {
        @Nullable
        public String data;
        public byte code;
        public boolean cached;

        /**
         * Package-private, so only code in the api package can read or set it.
         */
        int count;
    }

    //runs the request and posts the result through the handler
    private static final class RequestTask implements Runnable {

        @NonNull
        private final OkHttpClient client;
        private final Handler handler;
        private final byte method;
        private final byte target;
        private final String body;
        private final String url;
        private final String token;
        private final ResultCallback callback;

        RequestTask(final @NonNull OkHttpClient client, final Handler handler,
                    final @Nullable String token, final byte method, final byte target,
                    final @Nullable String url, final @Nullable String body,
                    final @Nullable ResultCallback callback) {

            super();
            this.client = client;
            this.handler = handler;
            this.method = method;
            this.callback = callback;
            this.token = token;
            this.target = target;
            this.url = url;
            this.body = body;
        }

        @Override
        public void run() {
            // A missing token or url skips the network call and reports onFailure(null) at once;
            // with no handler, neither callback ever fires.
            if (this.token != null && this.url != null) {
                final VimeoResult result = VimeoRequest.dispatch(this.client, this.target, this.method,
                        this.url, this.body, this.token);

                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onSuccess fires for any non-null result whatever its code, and
                            // onFailure is only ever given null here; both run on the handler's
                            // thread, not the one that ran the request.
                            if (callback != null && result != null) {
                                callback.onSuccess(result);
                            } else if (callback != null) {
                                callback.onFailure(null);
                            }
                        }
                    });
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(null);
                        }
                    }
                });
            }
        }
    }
}
