package com.brivevio.caster.vimeo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivevio.caster.base.ExtendedApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stands in for api.vimeo.com in the tests: the app's one HTTP client (ExtendedApp.getHttpClient) answers from
 * here, so no request leaves the machine. An answer of null is a network failure (the phone is offline).
 */
public final class VimeoApi {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static VimeoApi install(ExtendedApp app, Function<String, String> answers) throws Exception {
        VimeoApi api = new VimeoApi();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request r = chain.request();
            api.requests.add(r.method() + " " + r.url());
            String body = answers.apply(r.url().toString());
            if (body == null) throw new IOException("offline");
            return new Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        }).build();
        Field f = ExtendedApp.class.getDeclaredField("httpClient");
        f.setAccessible(true);
        f.set(app, client);
        return api;
    }

    /** Lets the app's worker threads finish and runs what they post to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
