/*
 * Before each test a bare FragmentActivity gets a FrameLayout with the CONTAINER id as its
 * content, and the controller opens the authorization URL built by the parser's flow with the
 * controller's own redirect URI. redirect() starts waitForExplicitCode on a background executor,
 * passes a URL to the page's WebViewClient, waits up to 5 s for the result, and then runs pending
 * main-thread work so the page removal can be observed. The tests check the returned code, an
 * error surfacing as IOException, and a user cancel surfacing as CancellationException.
 */
package com.brivevio.caster.vimeo.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Vimeo sign-in: the authorization page shows in the in-app WebView, and the redirect to the app's callback hands the
 * code (or the error) to the waiting sign-in flow and closes the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class OAuthDialogControllerTest {

    /**
     * The id given to the container, which the controller is told to place the page into.
     */
    static final int CONTAINER = 0x7f0f0001;
    FragmentActivity activity;
    OAuthDialogController controller;
    /**
     * A single background thread runs the blocking wait for the code while the main thread handles
     * the redirect.
     */
    final ExecutorService flow = Executors.newSingleThreadExecutor();

    @Before
    public void showAuthorizationPage() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        controller = new OAuthDialogController(activity.getSupportFragmentManager(), CONTAINER);
        controller.requestAuthorization(VimeoJsonParser.createAuthorizationFlow(activity).newAuthorizationUrl()
                .setRedirectUri(controller.getRedirectUri()));
        // Runs the posted fragment transaction so the page exists before the tests look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView page() {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
        // The WebView is looked up by android.R.id.primary inside the dialog fragment's view. The
        // result is null once the fragment or its view is gone.
        return dialog == null || dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(android.R.id.primary);
    }

    String redirect(String url) throws Exception {
        // The wait is submitted before the redirect, so the code is delivered to an already
        // pending caller.
        Future<String> code = flow.submit(() -> controller.waitForExplicitCode());
        // Returning true means the callback URL is intercepted instead of loaded in the page.
        assertTrue("the app's callback is not loaded in the page",
                shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url));
        try {
            return code.get(5, TimeUnit.SECONDS);
        } finally {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void redirectWithCodeEndsSignInPage() throws Exception {
        WebView page = page();
        assertNotNull("the sign-in page shows in the container", page);
        String loaded = shadowOf(page).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://api.vimeo.com/oauth/authorize?"));
        // The redirect URI appears unencoded in the loaded URL string.
        assertTrue(loaded, loaded.contains("response_type=code") && loaded.contains("redirect_uri=http://localhost/Callback"));
        // Any URL other than the callback returns false and loads normally.
        assertFalse("pages of the sign-in itself load in the WebView",
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://vimeo.com/log_in"));

        // The code query parameter is returned, and the state parameter is not part of the result.
        assertEquals("abc123", redirect("http://localhost/Callback?state=x&code=abc123"));
        assertNull("the page is closed", page());
    }

    @Test
    public void redirectWithErrorFailsTheSignIn() throws Exception {
        try {
            redirect("http://localhost/Callback?error=access_denied");
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        assertNull(page());
    }

    @Test
    public void cancelledByTheUserIsACancellation() throws Exception {
        try {
            redirect("http://localhost/Callback?error=user_cancelled");
            fail();
        } catch (ExecutionException e) {
            // An error of user_cancelled is reported as a cancellation rather than an IOException.
            assertTrue(e.getCause() instanceof CancellationException);
        }
    }
}
