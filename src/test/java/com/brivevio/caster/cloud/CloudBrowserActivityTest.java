/*
 * Drives CloudBrowserActivity through its provider list, with tokens, client and the Dropbox
 * result cleared before each test so every provider starts signed out. Rows are read from the
 * current list inside the slide-in view, each named by its first visible TextView. Taps go through
 * click(), which polls until the named row appears. Drive runs over a MockHttpTransport that
 * records each URL and always returns one fixed listing, and Dropbox traffic goes to a closed
 * loopback port. The tests also cover a cancelled account chooser, a OneDrive sign-in error,
 * logout and the open-provider extra.
 */
package com.brivevio.caster.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.dropbox.core.android.AuthActivity;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The cloud browser: providers, sign-in state per provider, Drive listing over a mock transport, playback, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class CloudBrowserActivityTest {

    /**
     * Kept so tearDown can pause, stop and destroy whichever activity a test built; it stays null
     * when none was built.
     */
    private ActivityController<CloudBrowserActivity> controller;
    private ExtendedApp app;

    @Before
    public void setUp() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // The token, the client and the static AuthActivity.result all outlive a test, so each is
        // cleared before it.
        CloudAccountManager.getInstance().clearToken(app);
        CloudAccountManager.getInstance().clearClient();
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        // The Dropbox result is cleared again after the test, since it is static.
        if (controller != null) controller.pause().stop().destroy();
        AuthActivity.result = null;
    }

    static void idle() {
        // Advances the main looper's clock by one second and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private CloudBrowserActivity open() {
        controller = Robolectric.buildActivity(CloudBrowserActivity.class,
                new Intent(app, CloudBrowserActivity.class)).setup();
        idle();
        return controller.get();
    }

    static RecyclerView list(Activity a) {
        // Only the list the slide-in view reports as current is read.
        return ((SlideInRecyclerView) a.findViewById(R.id.file_browser_recyclerview)).getCurrentRecyclerView();
    }

    static List<String> rows(Activity a) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(a);
        // Only child views are read: rows not laid out are not counted, and rows with no visible
        // text are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = firstText(list.getChildAt(i));
            if (t != null) names.add(t.getText().toString());
        }
        return names;
    }

    static TextView firstText(View v) {
        // A view that is not visible hides its whole subtree. Otherwise the search is depth-first
        // and the first TextView wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(Activity a, String name) throws InterruptedException {
        // Up to 100 attempts, each followed by a 20 ms sleep and a one-second idle, so rows filled
        // from a background thread have time to appear. If the name never shows, it throws listing
        // the rows it did see.
        for (int attempt = 0; attempt < 100; attempt++) {
            RecyclerView list = list(a);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = firstText(list.getChildAt(i));
                if (t != null && name.equals(t.getText().toString())) {
                    // Clicks the row view rather than its text, then idles so the click's posted
                    // work runs.
                    list.getChildAt(i).performClick();
                    idle();
                    return;
                }
            }
            Thread.sleep(20);
            idle();
        }
        throw new AssertionError("no row " + name + " in " + rows(a));
    }

    @Test
    public void listsTheProvidersSignedOut() {
        CloudBrowserActivity a = open();
        // Signed out, the order is Dropbox, Google Drive, OneDrive, and both the logout and
        // add-device buttons are gone.
        assertEquals("[" + a.getString(R.string.dropbox) + ", " + a.getString(R.string.google_drive) + ", "
                + a.getString(R.string.onedrive) + "]", rows(a).toString());
        assertEquals(View.GONE, a.findViewById(R.id.file_browser_logout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.file_browser_add_network_device).getVisibility());
    }

    @Test
    public void dropboxSignsInThroughTheDropboxAppThenKeepsTheToken() throws Exception {
        CloudBrowserActivity a = open();
        click(a, a.getString(R.string.dropbox));
        // Tapping Dropbox starts the Dropbox auth activity, and no token is stored yet.
        Intent auth = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertNull(CloudAccountManager.getInstance().getToken());

        // the Dropbox sign-in answers; the listing that follows is sent to a refusing loopback proxy
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "sl.test-token").putExtra(AuthActivity.EXTRA_UID, "42");
        ProxySelector previous = ProxySelector.getDefault();
        final int refused;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket gone = new ServerSocket(0)) {
            refused = gone.getLocalPort();
        }
        // Every URI is sent to that port as an HTTP proxy, so the listing fails quickly without
        // real network traffic. connectFailed ignores the failure.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", refused)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            // The pause and resume mimic coming back from the auth screen, and after them the
            // token is stored.
            controller.pause().resume();
            idle();
            assertEquals("sl.test-token", CloudAccountManager.getInstance().getToken());
            // Thirty rounds of a 30 ms sleep plus an idle give the failing background listing time
            // to finish and report.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(30);
                idle();
            }
        } finally {
            // The previous selector is restored even if an assertion fails, so later tests are not
            // sent to the dead port.
            ProxySelector.setDefault(previous);
        }
        // the root could not be listed: the error is shown and the provider list stays
        assertTrue(rows(a).contains(a.getString(R.string.dropbox)));
    }

    @Test
    public void googleDriveSignedOutAsksForAnAccount() throws Exception {
        CloudBrowserActivity a = open();
        click(a, a.getString(R.string.google_drive));
        // The Drive tap starts an activity for result with request code 12954, and the test
        // answers it as cancelled.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(12954, chooser.requestCode);

        // no account picked: still signed out, the provider list stays
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(app.isAccountReady());
        assertTrue(rows(a).contains(a.getString(R.string.google_drive)));
    }

    @Test
    public void oneDriveSignInFailureShowsTheError() throws Exception {
        CloudBrowserActivity a = open();
        click(a, a.getString(R.string.onedrive));
        // The OneDrive sign-in fails here: cloud_auth_error is the latest toast, and OneDrive
        // stays signed out.
        assertEquals(a.getString(R.string.cloud_auth_error), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isOneDriveSignedIn());
        assertTrue(rows(a).contains(a.getString(R.string.onedrive)));
    }

    @Test
    public void googleDriveListsPlaysAndLogsOut() throws Exception {
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        // Every request gets the same listing: a folder, an mp4 lasting 5000 ms and a text file.
        // urls is synchronized because requests can run off the main thread.
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, final String url) {
                urls.add(url);
                return new MockLowLevelHttpRequest() {
                    @Override
                    public LowLevelHttpResponse execute() {
                        return new MockLowLevelHttpResponse().setContentType("application/json").setContent("{\"files\":["
                                + "{\"id\":\"d1\",\"name\":\"Holidays\",\"mimeType\":\"application/vnd.google-apps.folder\"},"
                                + "{\"id\":\"v1\",\"name\":\"beach.mp4\",\"mimeType\":\"video/mp4\",\"fileExtension\":\"mp4\",\"videoMediaMetadata\":{\"durationMillis\":\"5000\"}},"
                                + "{\"id\":\"t1\",\"name\":\"notes.txt\",\"mimeType\":\"text/plain\",\"fileExtension\":\"txt\"}]}");
                    }
                };
            }
        };
        // Drive is built on the mock transport with no request initializer, and the account is
        // marked ready, so the tap lists files instead of asking for an account.
        app.setDriveService(new Drive.Builder(transport, GsonFactory.getDefaultInstance(), null).setApplicationName("Caster").build());
        app.setAccountReady(true);
        CloudBrowserActivity a = open();
        click(a, a.getString(R.string.google_drive));
        // Tapping the video starts the player with a media list holding only that file.
        click(a, "beach.mp4");
        // media files and folders are listed; other files are left out
        assertEquals("[Holidays, beach.mp4]", rows(a).toString());
        assertTrue(URLDecoder.decode(urls.get(0), "UTF-8").contains("'root' in parents"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.file_browser_logout).getVisibility());

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, app.getMediaList().length);
        // The item's path is the Drive download URL for file id v1.
        assertTrue(app.getMediaList()[0].path.startsWith("https://www.googleapis.com/drive/v3/files/v1?alt=media"));

        // a folder is listed by its id
        click(a, "Holidays");
        // Opening the folder sends a second request, and the loop waits up to 100 rounds of 20 ms
        // for it.
        for (int i = 0; i < 100 && urls.size() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        // The folder gets the same fixed answer, so beach.mp4 is listed again.
        assertTrue(URLDecoder.decode(urls.get(1), "UTF-8").contains("'d1' in parents"));
        assertTrue(rows(a).contains("beach.mp4"));

        // logging out asks first, then forgets the account and shows the providers again
        a.findViewById(R.id.file_browser_logout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog clears the account flag and the Drive service, brings back the
        // three providers and hides logout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app.isAccountReady());
        assertNull(app.getDriveService());
        assertEquals(3, rows(a).size());
        assertEquals(View.GONE, a.findViewById(R.id.file_browser_logout).getVisibility());
    }

    @Test
    public void theOpenProviderExtraOpensThatProviderWithoutATap() {
        // Byte 0 under cloud:openprovider opens Dropbox during setup, which starts its auth
        // activity without a tap.
        controller = Robolectric.buildActivity(CloudBrowserActivity.class,
                new Intent(app, CloudBrowserActivity.class).putExtra("cloud:openprovider", (byte) 0)).setup();
        idle();
        Intent auth = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(auth);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The extra is removed from the activity's intent once it has been used.
        assertFalse(controller.get().getIntent().hasExtra("cloud:openprovider"));
    }
}
