/*
 * Each test installs VimeoApi answers chosen by URL substrings, opens VimeoActivity through
 * open(), then checks the visible text via texts() and find() and the calls made via api.requests.
 * The JSON constants are the response bodies, and VimeoJsonParserTest.VIDEOS supplies every video
 * list. Two private activity fields are read by reflection: fragmentListener drives page messages
 * and refresh, and authCallback completes the OAuth sign-in. The pic() helper renders the whole
 * window into a PNG file so each screen can be looked at after a run.
 */
package com.brivevio.caster.vimeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParserTest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.OAuthManager;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.util.store.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Vimeo screens as their callers open them (VimeoActivity from the home screen and the nav drawer, with or without
 * the hqcp extras), against a stand-in api.vimeo.com (VimeoApi): nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("unchecked")
public class VimeoScreensTest {

    /**
     * Two categories, of which only Animation carries a video total. The hub test expects a
     * request for Animation's videos.
     */
    static final String CATEGORIES = "{\"data\":[{\"uri\":\"/categories/animation\",\"name\":\"Animation\","
            + "\"metadata\":{\"connections\":{\"videos\":{\"total\":120}}}},{\"uri\":\"/categories/music\",\"name\":\"Music\"}]}";

    /**
     * The followers total of 12 is what the profile card shows as "12 followers".
     */
    static final String USER = "{\"uri\":\"/users/7\",\"name\":\"Ann\",\"location\":\"Paris\",\"bio\":\"Short films\","
            + "\"metadata\":{\"connections\":{\"followers\":{\"total\":12},\"videos\":{\"uri\":\"/users/7/videos\",\"total\":3}}}}";

    /**
     * Answers the /me request, and its albums connection leads to the albums list.
     */
    static final String ME = "{\"uri\":\"/users/7\",\"name\":\"Ann\",\"metadata\":{\"connections\":{"
            + "\"albums\":{\"uri\":\"/users/7/albums\",\"total\":1},\"videos\":{\"uri\":\"/users/7/videos\",\"total\":3}}}}";
    /**
     * One album with 2 videos, shown as "2 videos". Deleting it is expected to send DELETE to
     * /me/albums/3.
     */
    static final String ALBUMS = "{\"data\":[{\"uri\":\"/users/7/albums/3\",\"name\":\"Trips\",\"description\":\"Summer\","
            + "\"privacy\":{\"view\":\"anybody\"},\"metadata\":{\"connections\":{\"videos\":{\"total\":2}}}}]}";

    /**
     * The users URL also starts with the channel prefix, so it gets this channel object back,
     * which has no data list. The channel test expects "No results" on the members tab.
     */
    static final String CHANNEL = "{\"uri\":\"/channels/55\",\"name\":\"Staff picks\",\"description\":\"The best\","
            + "\"metadata\":{\"connections\":{\"videos\":{\"uri\":\"/channels/55/videos\",\"total\":3},\"users\":{\"uri\":\"/channels/55/users\",\"total\":2}}}}";
    /**
     * Same shape as CHANNEL, for the group page opened with operation 5.
     */
    static final String GROUP = "{\"uri\":\"/groups/9\",\"name\":\"Makers\",\"description\":\"We make\","
            + "\"metadata\":{\"connections\":{\"videos\":{\"uri\":\"/groups/9/videos\",\"total\":3},\"users\":{\"uri\":\"/groups/9/users\",\"total\":2}}}}";

    /**
     * The Robolectric application. VimeoApi.install replaces its HTTP client, and the sign-in
     * state is read back from it.
     */
    ExtendedApp app;

    @Before
    public void phone() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Storage and account permissions are granted on the shadow application before each test
        // opens any activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Builds the activity, then twice advances the main looper clock by 2 s and lets worker
     * threads finish. The second round runs work started by the first round's results, such as
     * video lists requested after the category list arrives.
     */
    VimeoActivity open(Intent intent) throws Exception {
        VimeoActivity activity = Robolectric.buildActivity(VimeoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VimeoApi.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VimeoApi.settle();
        return activity;
    }

    /**
     * A bare intent with no hqcp extras opens the hub screen.
     */
    Intent hub() {
        return new Intent(app, VimeoActivity.class);
    }

    /** As HomeActivity.openVimeoHqcp opens a favourite channel (1), user (4) or group (5). */
    Intent page(byte operation, String reference, String title) {
        // The operation is stored as a byte extra, so callers must cast their literal, as the
        // tests do with (byte) 1.
        return hub().putExtra("hqcp:operation", operation).putExtra("hqcp:reference", reference).putExtra("hqcp:title", title);
    }

    /**
     * Reads the private fragmentListener so tests can call onMessage and onRefreshed on it
     * directly.
     */
    static PageFragment.Listener listener(VimeoActivity activity) throws Exception {
        Field f = VimeoActivity.class.getDeclaredField("fragmentListener");
        f.setAccessible(true);
        return (PageFragment.Listener) f.get(activity);
    }

    @Test
    public void hubShowsCategoryRowsWithTheirVideos() throws Exception {
        // The order of the checks matters: the category list comes first, any URL containing
        // /videos gets VIDEOS, and everything else is treated as offline.
        VimeoApi api = VimeoApi.install(app, url -> url.contains("/categories?") ? CATEGORIES
                : url.contains("/videos") ? VimeoJsonParserTest.VIDEOS : null);
        VimeoActivity activity = open(hub());
        pic(activity, "/tmp/vimeo2-hub.png");

        View home = activity.findViewById(R.id.hqcp_top_home_container);
        assertTrue(home.isShown());
        // Each recorded entry is "METHOD url", and this check searches the whole list rendered as
        // one string.
        assertTrue(api.requests.toString(), api.requests.toString().contains("https://api.vimeo.com/categories/animation/videos?"));
        List<String> texts = texts(home);
        List<String> tabs = texts(activity.findViewById(R.id.hqcp_head_tabs));
        assertTrue(texts.toString(), texts.contains("Animation"));
        assertTrue(texts.toString(), texts.contains("Night ride"));
        assertTrue("the tabs: videos, channels, groups", tabs.containsAll(List.of("Videos", "Channels", "Groups")));
    }

    @Test
    public void hubOpensOffline() throws Exception {
        // Every request fails. The activity must still stay open and show its home fragment tagged
        // vimeo_hqcp_home.
        VimeoApi.install(app, url -> null);
        VimeoActivity activity = open(hub());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.hqcp_top_home_container).isShown());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("vimeo_hqcp_home"));
    }

    @Test
    public void channelUserAndGroupPagesOpenFromTheHomeScreen() throws Exception {
        // /videos is tested before the prefixes, so /channels/55/videos gets VIDEOS instead of the
        // channel object.
        VimeoApi api = VimeoApi.install(app, url -> url.contains("/videos") ? VimeoJsonParserTest.VIDEOS
                : url.startsWith("https://api.vimeo.com/channels/55") ? CHANNEL : url.startsWith("https://api.vimeo.com/groups/9") ? GROUP : null);
        VimeoActivity channel = open(page((byte) 1, "/channels/55", "Staff picks"));
        List<String> shown = texts(channel.findViewById(R.id.hqcp_top_channel_container));
        assertTrue(shown.toString(), shown.containsAll(List.of("Staff picks", "The best", "Night ride")));
        assertTrue("the members page fails to load and says so: " + shown, shown.contains("No results"));
        // Exact equality: the channel page has exactly these two tabs.
        assertEquals(List.of("Video", "Users"), texts(channel.findViewById(R.id.hqcp_head_tabs)));
        pic(channel, "/tmp/vimeo2-channel.png");
        assertTrue(channel.findViewById(R.id.hqcp_top_channel_container).isShown());
        assertTrue(api.requests.toString(), api.requests.toString().contains("/channels/55"));

        api.requests.clear();
        // A second install replaces the app's client field, so later requests are recorded only in
        // this new users recorder and not in api.
        VimeoApi users = VimeoApi.install(app, url -> url.contains("/videos") ? VimeoJsonParserTest.VIDEOS
                : url.startsWith("https://api.vimeo.com/users/7") ? USER : null);
        VimeoActivity user = open(page((byte) 4, "/users/7", "Ann"));
        pic(user, "/tmp/vimeo2-user.png");
        assertTrue(user.findViewById(R.id.hqcp_top_user_container).isShown());
        assertTrue(users.requests.toString(), users.requests.toString().contains("/users/7"));
        List<String> profile = texts(user.findViewById(R.id.hqcp_top_user_container));
        assertTrue("the profile card: " + profile, profile.containsAll(List.of("Ann", "Paris", "12 followers", "Follow user", "Short films")));
        List<String> userTabs = texts(user.findViewById(R.id.hqcp_head_tabs));
        assertTrue("a tab for the user's videos: " + userTabs, userTabs.contains("Videos"));
        // Reassigning api to a fresh recorder means the clear below starts from an empty list
        // anyway.
        api = VimeoApi.install(app, url -> url.contains("/videos") ? VimeoJsonParserTest.VIDEOS
                : url.startsWith("https://api.vimeo.com/groups/9") ? GROUP : null);

        api.requests.clear();
        VimeoActivity group = open(page((byte) 5, "/groups/9", "Makers"));
        shown = texts(group.findViewById(R.id.hqcp_top_group_container));
        assertTrue(shown.toString(), shown.containsAll(List.of("Makers", "We make", "Night ride")));
        pic(group, "/tmp/vimeo2-group.png");
        assertTrue(group.findViewById(R.id.hqcp_top_group_container).isShown());
        assertTrue(api.requests.toString(), api.requests.toString().contains("/groups/9"));
    }

    @Test
    public void categoryPageAndSearch() throws Exception {
        VimeoApi api = VimeoApi.install(app, url -> url.contains("/categories?") ? CATEGORIES
                : url.contains("/videos") ? VimeoJsonParserTest.VIDEOS : null);
        VimeoActivity activity = open(hub());
        api.requests.clear();
        // Sending a category URI through the fragment listener opens the category page.
        listener(activity).onMessage("/categories/animation");
        VimeoApi.settle();
        pic(activity, "/tmp/vimeo2-category.png");
        assertTrue(activity.findViewById(R.id.hqcp_top_category_container).isShown());
        assertTrue(api.requests.toString(), api.requests.toString().contains("/categories/animation"));

        api.requests.clear();
        // The search term is expected to reach the request as the query parameter.
        activity.onSearchTermChanged("surf");
        VimeoApi.settle();
        pic(activity, "/tmp/vimeo2-search.png");
        assertTrue(activity.findViewById(R.id.hqcp_top_search_container).isShown());
        assertTrue(api.requests.toString(), api.requests.toString().contains("query=surf"));
    }

    @Test
    public void signInFromTheAccountButtonShowsTheVimeoPage() throws Exception {
        VimeoApi.install(app, url -> null);
        VimeoActivity activity = open(hub());
        // Without a sign-in, the account button shows the OAuth page.
        activity.onAccount(null);
        VimeoApi.settle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
        assertNotNull("the sign-in page is up", dialog);
        // The dialog's view must sit directly inside hqcp_oauth_container.
        assertEquals(R.id.hqcp_oauth_container, ((View) dialog.getView().getParent()).getId());
    }

    @Test
    public void signedInOpensTheAccountAreaAndSignOutForgetsIt() throws Exception {
        // The /me pattern matches only /me or /me with a query string. /me/albums is caught
        // earlier by the /albums check, and /me/videos by the /videos check.
        VimeoApi api = VimeoApi.install(app, url -> url.contains("/albums") ? ALBUMS : url.contains("/videos") ? VimeoJsonParserTest.VIDEOS
                : url.matches("https://api.vimeo.com/me(\\?.*)?") ? ME : null);
        VimeoActivity activity = open(hub());
        activity.onAccount(null);
        VimeoApi.settle();
        // the sign-in page hands its credential to the activity's callback, as OAuthManager does after the redirect
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken("tok123");
        Field callback = VimeoActivity.class.getDeclaredField("authCallback");
        callback.setAccessible(true);
        ((OAuthManager.OAuthCallback<Credential>) callback.get(activity)).run(done(credential));
        VimeoApi.settle();
        pic(activity, "/tmp/vimeo2-account.png");
        List<String> accountTabs = texts(activity.findViewById(R.id.hqcp_head_tabs));
        assertTrue(accountTabs.toString(), accountTabs.containsAll(List.of("Profile", "Feed", "Videos", "Albums")));
        List<String> account = texts(activity.findViewById(R.id.hqcp_top_account_container));
        assertTrue("the account's album: " + account, account.containsAll(List.of("Trips", "2 videos")));
        assertTrue(app.isVimeoLoggedIn());
        assertEquals("tok123", app.getVimeoToken());
        assertTrue("the sign-in page is closed", activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog") == null);
        assertTrue(activity.findViewById(R.id.hqcp_top_account_container).isShown());
        assertTrue(api.requests.toString(), api.requests.toString().contains("https://api.vimeo.com/me"));
        // album management: the album's delete button, then the notice's confirmation
        api.requests.clear();
        // find() returns only the first shown match, which is the visible album's delete button.
        find(activity.findViewById(R.id.hqcp_top_account_container), R.id.hqcp_section_remove_button).performClick();
        // Advancing one second lets the remove notice appear before its okay button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View okay = find(activity.findViewById(R.id.hqcp_top_account_container), R.id.hqcp_fragment_remove_notice_okay);
        assertNotNull("the remove notice asks first", okay);
        okay.performClick();
        VimeoApi.settle();
        // This checks for an exact list element, not a substring of the joined list.
        assertTrue(api.requests.toString(), api.requests.contains("DELETE https://api.vimeo.com/me/albums/3"));

        // A credential is stored under userID first, so the test can show that sign-out deletes
        // it.
        DataStore<StoredCredential> store = VimeoJsonParser.createAuthorizationFlow(app).getCredentialDataStore();
        store.set("userID", new StoredCredential(credential));
        // After onRefreshed the app reports signed out and the stored key is gone.
        listener(activity).onRefreshed();
        VimeoApi.settle();
        assertFalse(app.isVimeoLoggedIn());
        assertFalse("the stored credential is deleted",
                VimeoJsonParser.createAuthorizationFlow(app).getCredentialDataStore().containsKey("userID"));
    }

    @Test
    public void signInOutlivesARestartAndSignOutDropsTheToken() throws Exception {
        VimeoApi.install(app, url -> null);
        VimeoActivity activity = open(hub());
        // the flow stores the credential it got for the code, then hands it to the activity's callback
        Credential credential = VimeoJsonParser.createAuthorizationFlow(app)
                .createAndStoreCredential(new TokenResponse().setAccessToken("tok123"), "userID");
        Field callback = VimeoActivity.class.getDeclaredField("authCallback");
        callback.setAccessible(true);
        ((OAuthManager.OAuthCallback<Credential>) callback.get(activity)).run(done(credential));
        VimeoApi.settle();
        app.setVimeoToken(null); // a restart: the app's memory is gone, the flag and the store remain
        // The login flag and the stored credential are enough to restore tok123 after the
        // in-memory token is cleared.
        assertTrue(app.isVimeoLoggedIn());
        assertEquals("tok123", app.getVimeoToken());
        assertEquals("the next sign-in finds the stored token", "tok123",
                VimeoJsonParser.createAuthorizationFlow(app).loadCredential("userID").getAccessToken());
        listener(activity).onRefreshed();
        VimeoApi.settle();
        assertNull("no token is sent after sign-out", app.getVimeoToken());
        assertNull(VimeoJsonParser.createAuthorizationFlow(app).loadCredential("userID"));
    }

    /**
     * A future that is already finished: both getResult forms return the credential at once, and
     * cancel always refuses.
     */
    static OAuthManager.OAuthFuture<Credential> done(final Credential credential) {
        return new OAuthManager.OAuthFuture<Credential>() {
            public boolean cancel(boolean b) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Credential getResult() { return credential; }
            public Credential getResult(long t, java.util.concurrent.TimeUnit u) { return credential; }
        };
    }

    /**
     * Depth-first search in child order. Only views that are actually shown match, so hidden pages
     * reusing the same id are skipped.
     */
    static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Collects shown TextView texts in pre-order. isShown also checks ancestors, so text inside
     * hidden containers is left out.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Measures and lays out the decor view at exactly 1080×1920, draws it into an ARGB_8888
     * bitmap, and writes a PNG. The class runs in native graphics mode so the drawing yields real
     * pixels. For PNG the quality value 100 is ignored.
     */
    public static void pic(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
