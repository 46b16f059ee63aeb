package com.brivevio.caster.vimeo.api;

import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

/**
 * Performs the HTTP requests against the Vimeo API.
 */
final class VimeoRequests
{
    /**
     * Handles performing an HTTP GET request.
     * @param client the HTTP client used to perform the request
     * @param reqCode the request code of the HTTP request being performed
     * @param uri the uri of the HTTP request to perform
     * @param token the bearer oauth token required for the request - required for this API
     * @return {@link com.brivevio.caster.vimeo.api.VimeoRequest.VimeoResult} the result of the request or null if the request failed
     */
    static VimeoRequest.VimeoResult get(final OkHttpClient client, final byte reqCode, final String uri,
                                        final String token)
    {
        // setup get request
        final Request get = new Request.Builder()
            .url(uri)
            .header("User-Agent", "Caster.1.0.android (gzip)")
            .header("Authorization", "Bearer " + token)
            .header("Accept-Encoding", "gzip")
            .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
            .get()
            .build();

        // Any IOException while sending the request or reading the response is swallowed. The
        // method then falls through and returns null, so callers must treat null as a failure, not
        // as an empty result.
        try
        {
            // perform request
            final Response resp = client.newCall(get).execute();

            // create new response object
            final VimeoRequest.VimeoResult result = new VimeoRequest.VimeoResult();
            result.count = resp.code();
            result.code = reqCode;
            // Provisional flag. A count from 200 to 299 inclusive counts as cacheable: 204
            // qualifies, while 199 and 300 do not. The flag is recomputed after the header scan
            // below, and that scan can only clear it.
            result.cached = result.count > 199 && result.count < 300;
            result.data = resp.body().string();

            // retrieve headers
            final Headers headers = resp.headers();

            // set if the rate limit has been used up
            boolean error = false;

            // look for the rate limit header
            for(String header : headers.names())
            {
                // Header names are matched case-insensitively, so "x-ratelimit-remaining" also
                // counts. Null names are skipped.
                if(header != null && header.equalsIgnoreCase("X-RateLimit-Remaining"))
                {
                    // have a rate-limit header and need to know count
                    try
                    {
                        // A remaining value of zero or less blocks caching. A value that is not a
                        // valid int is ignored, and the flag then rests on the count alone. That
                        // covers null, text, and numbers beyond int range.
                        if(Integer.parseInt(headers.get(header)) <= 0) error = true;
                    }
                    catch(NumberFormatException ignored){}
                }
            }

            // if rate limiting has run out don't cache the result
            result.cached = !error && result.count > 199 && result.count < 300;

            // return result
            return result;
        }
        catch(IOException ignored){}
        // Reached only after an IOException.
        return null;
    }

    /**
     * Handles performing an HTTP POST request with an empty JSON body.
     * @param client the HTTP client used to perform the request
     * @param reqCode the request code of the HTTP request being performed
     * @param uri the uri of the HTTP request to perform
     * @param token the bearer oauth token required for the request - required for this API
     * @return {@link com.brivevio.caster.vimeo.api.VimeoRequest.VimeoResult} the result of the request or null if the request failed
     */
    static VimeoRequest.VimeoResult post(final OkHttpClient client, final byte reqCode, final String uri,
                                         final String token)
    {
        // empty JSON body
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");

        // setup post request
        final Request get = new Request.Builder()
            .url(uri)
            .header("User-Agent", "Caster.1.0.android (gzip)")
            .header("Authorization", "Bearer " + token)
            .header("Accept-Encoding", "gzip")
            .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
            .post(body)
            .build();

        // Response handling matches get: an IOException yields null, and the cached flag follows
        // the same 200 to 299 and rate-limit rules.
        try
        {
            // perform request
            final Response resp = client.newCall(get).execute();

            // create new response object
            final VimeoRequest.VimeoResult result = new VimeoRequest.VimeoResult();
            result.count = resp.code();
            result.code = reqCode;
            // Provisional; recomputed after the header scan below.
            result.cached = result.count > 199 && result.count < 300;
            result.data = resp.body().string();

            // retrieve headers
            final Headers headers = resp.headers();

            // set if the rate limit has been used up
            boolean error = false;

            // look for the rate limit header
            for(String header : headers.names())
            {
                if(header != null && header.equalsIgnoreCase("X-RateLimit-Remaining"))
                {
                    // have a rate-limit header and need to know count
                    try
                    {
                        // Zero or less blocks caching; an unparsable value is ignored.
                        if(Integer.parseInt(headers.get(header)) <= 0) error = true;
                    }
                    catch(NumberFormatException ignored){}
                }
            }

            // if rate limiting has run out don't cache the result
            result.cached = !error && result.count > 199 && result.count < 300;

            // return result
            return result;
        }
        catch(IOException ignored){}
        return null;
    }

    /**
     * Handles performing an HTTP DELETE request.
     * @param client the HTTP client used to perform the request
     * @param reqCode the request code of the HTTP request being performed
     * @param uri the uri of the HTTP request to perform
     * @param token the bearer oauth token required for the request - required for this API
     * @return {@link com.brivevio.caster.vimeo.api.VimeoRequest.VimeoResult} the result of the request or null if the request failed
     */
    static VimeoRequest.VimeoResult delete(final OkHttpClient client, final byte reqCode, final String uri,
                                           final String token)
    {
        // setup delete request
        final Request get = new Request.Builder()
            .url(uri)
            .header("User-Agent", "Caster.1.0.android (gzip)")
            .header("Authorization", "Bearer " + token)
            .header("Accept-Encoding", "gzip")
            .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
            .delete()
            .build();

        // Response handling matches get: an IOException yields null, and the cached flag follows
        // the same 200 to 299 and rate-limit rules.
        try
        {
            // perform request
            final Response resp = client.newCall(get).execute();

            // create new response object
            final VimeoRequest.VimeoResult result = new VimeoRequest.VimeoResult();
            result.count = resp.code();
            result.code = reqCode;
            // Provisional; recomputed after the header scan below.
            result.cached = result.count > 199 && result.count < 300;
            result.data = resp.body().string();

            // retrieve headers
            final Headers headers = resp.headers();

            // set if the rate limit has been used up
            boolean error = false;

            // look for the rate limit header
            for(String header : headers.names())
            {
                if(header != null && header.equalsIgnoreCase("X-RateLimit-Remaining"))
                {
                    // have a rate-limit header and need to know count
                    try
                    {
                        // Zero or less blocks caching; an unparsable value is ignored.
                        if(Integer.parseInt(headers.get(header)) <= 0) error = true;
                    }
                    catch(NumberFormatException ignored){}
                }
            }

            // if rate limiting has run out don't cache the result
            result.cached = !error && result.count > 199 && result.count < 300;

            // return result
            return result;
        }
        catch(IOException ignored){}
        return null;
    }

    /**
     * Handles performing a request with a JSON body.
     * @param client the HTTP client used to perform the request
     * @param reqCode the request code of the HTTP request being performed
     * @param uri the uri of the HTTP request to perform
     * @param body the body of the request
     * @param token the bearer oauth token required for the request - required for this API
     * @return {@link com.brivevio.caster.vimeo.api.VimeoRequest.VimeoResult} the result of the request or null if the request failed
     */
    static VimeoRequest.VimeoResult put(final OkHttpClient client, final byte reqCode, final String uri,
                                        final String body, final String token)
    {
        // JSON body
        final RequestBody reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);

        // setup request
        final Request get = new Request.Builder()
            .url(uri)
            .header("User-Agent", "Caster.1.0.android (gzip)")
            .header("Authorization", "Bearer " + token)
            .header("Accept-Encoding", "gzip")
            .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
            .put(reqBody)
            .build();

        // Response handling matches get: an IOException yields null, and the cached flag follows
        // the same 200 to 299 and rate-limit rules.
        try
        {
            // perform request
            final Response resp = client.newCall(get).execute();

            // create new response object
            final VimeoRequest.VimeoResult result = new VimeoRequest.VimeoResult();
            result.count = resp.code();
            result.code = reqCode;
            // Provisional; recomputed after the header scan below.
            result.cached = result.count > 199 && result.count < 300;
            result.data = resp.body().string();

            // retrieve headers
            final Headers headers = resp.headers();

            // set if the rate limit has been used up
            boolean error = false;

            // look for the rate limit header
            for(String header : headers.names())
            {
                if(header != null && header.equalsIgnoreCase("X-RateLimit-Remaining"))
                {
                    // have a rate-limit header and need to know count
                    try
                    {
                        // Zero or less blocks caching; an unparsable value is ignored.
                        if(Integer.parseInt(headers.get(header)) <= 0) error = true;
                    }
                    catch(NumberFormatException ignored){}
                }
            }

            // if rate limiting has run out don't cache the result
            result.cached = !error && result.count > 199 && result.count < 300;

            // return result
            return result;
        }
        catch(IOException ignored){}
        return null;
    }

    /**
     * Handles performing an HTTP PATCH request.
     * @param client the HTTP client used to perform the request
     * @param reqCode the request code of the HTTP request being performed
     * @param uri the uri of the HTTP request to perform
     * @param body the body of the request
     * @param token the bearer oauth token required for the request - required for this API
     * @return {@link com.brivevio.caster.vimeo.api.VimeoRequest.VimeoResult} the result of the request or null if the request failed
     */
    static VimeoRequest.VimeoResult patch(final OkHttpClient client, final byte reqCode, final String uri,
                                          final String body, final String token)
    {
        // JSON body
        final RequestBody reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);

        // setup patch request
        final Request get = new Request.Builder()
            .url(uri)
            .header("User-Agent", "Caster.1.0.android (gzip)")
            .header("Authorization", "Bearer " + token)
            .header("Accept-Encoding", "gzip")
            .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
            .patch(reqBody)
            .build();

        // Response handling matches get: an IOException yields null, and the cached flag follows
        // the same 200 to 299 and rate-limit rules.
        try
        {
            // perform request
            final Response resp = client.newCall(get).execute();

            // create new response object
            final VimeoRequest.VimeoResult result = new VimeoRequest.VimeoResult();
            result.count = resp.code();
            result.code = reqCode;
            // Provisional; recomputed after the header scan below.
            result.cached = result.count > 199 && result.count < 300;
            result.data = resp.body().string();

            // retrieve headers
            final Headers headers = resp.headers();

            // set if the rate limit has been used up
            boolean error = false;

            // look for the rate limit header
            for(String header : headers.names())
            {
                if(header != null && header.equalsIgnoreCase("X-RateLimit-Remaining"))
                {
                    // have a rate-limit header and need to know count
                    try
                    {
                        // Zero or less blocks caching; an unparsable value is ignored.
                        if(Integer.parseInt(headers.get(header)) <= 0) error = true;
                    }
                    catch(NumberFormatException ignored){}
                }
            }

            // if rate limiting has run out don't cache the result
            result.cached = !error && result.count > 199 && result.count < 300;

            // return result
            return result;
        }
        catch(IOException ignored){}
        return null;
    }
}
