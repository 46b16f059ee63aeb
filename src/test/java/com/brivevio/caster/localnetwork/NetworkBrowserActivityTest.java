/*
 * Starts NetworkBrowserActivity under Robolectric with the UPnP service binding redirected to
 * LoopbackMediaServer.Upnp, so discovery runs against a loopback media server instead of
 * multicast. The lists held by the shared DeviceManager instance are emptied before each test;
 * then devices are announced or injected and the list is read back by collecting the visible texts
 * of each row. Work that finishes on other threads reports through the main looper, so the helpers
 * poll by sleeping and idling that looper. SMB tests drive the host form in the settings container
 * through its pages: host and port, credentials, then a connection check.
 */
package com.brivevio.caster.localnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.localnetwork.discovery.DeviceManager;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.localnetwork.smb.SmbHostFragment;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.views.ValidatorEditText;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The network browser: a UPnP media server found on loopback and browsed through its ContentDirectory, scanned SMB
 * hosts, and the SMB host form (add, check, forget).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class NetworkBrowserActivityTest {

    private LoopbackMediaServer.Upnp upnp;
    private LoopbackMediaServer server;
    private ActivityController<NetworkBrowserActivity> controller;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        upnp = new LoopbackMediaServer.Upnp();
        // Any bindService for the library's AndroidUpnpServiceImpl now gets upnp as its binder, so
        // the activity uses the test's registry and control point.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidUpnpServiceImpl.class),
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp);
        // DeviceManager is reached through getInstance and keeps devices, saved hosts and cast
        // devices between tests, so all three are cleared first.
        DeviceManager.getInstance().getDevices().clear();
        DeviceManager.getInstance().getSavedHosts().clear();
        DeviceManager.getInstance().getCastDevices().clear();
    }

    @After
    public void tearDown() {
        // Torn down in lifecycle order, and before upnp is shut down below.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
        upnp.shutdown();
    }

    private void serveMediaServer() throws IOException {
        server = new LoopbackMediaServer();
        // Announced directly into the registry, so the device appears without any search; upnp
        // must already exist.
        server.announce(upnp.registry);
    }

    static void idle() {
        // One second of looper time per call, so delayed posts such as timers and animations also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private NetworkBrowserActivity open(Intent intent) {
        // setup runs the activity through create, start and resume before the looper is idled.
        controller = Robolectric.buildActivity(NetworkBrowserActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private NetworkBrowserActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), NetworkBrowserActivity.class));
    }

    /** Waits (a few seconds at most) until a row shows the text. */
    static View waitForRow(NetworkBrowserActivity a, String text) throws InterruptedException {
        // Up to 100 rounds of 30 ms sleep plus a second of looper time; on failure the message
        // lists every row's texts.
        for (int i = 0; i < 100; i++) {
            View row = row(a, text);
            if (row != null) return row;
            Thread.sleep(30);
            idle();
        }
        throw new AssertionError("no row " + text + " in " + rows(a));
    }

    static View row(NetworkBrowserActivity a, String text) {
        // Only rows attached to the current recycler view are searched, so a row scrolled out of
        // view is not found.
        RecyclerView list = ((SlideInRecyclerView) a.findViewById(R.id.file_browser_recyclerview)).getCurrentRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> rows(NetworkBrowserActivity a) {
        List<String> all = new ArrayList<>();
        RecyclerView list = ((SlideInRecyclerView) a.findViewById(R.id.file_browser_recyclerview)).getCurrentRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) all.add(texts(list.getChildAt(i)).toString());
        return all;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with all its children, so hidden labels
        // never match.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void browsesUpnpMediaServerAndPlaysFromIt() throws Exception {
        // The activity opens before the server exists, so this covers a device that appears later.
        NetworkBrowserActivity a = open();
        serveMediaServer();
        View device = waitForRow(a, "Loopback Server");
        // Besides the friendly name from desc.xml, the row shows the DLNA label.
        assertTrue(texts(device).contains(a.getString(R.string.dlna)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.file_browser_add_network_device).getVisibility());

        // Clicking the device browses ObjectID 0, answered with DIDL_ROOT: the Music container and
        // the Song track.
        device.performClick();
        waitForRow(a, "Music");
        assertNotNull(row(a, "Song"));
        // The first Browse request is for the root.
        assertEquals("0", server.browsed.get(0));

        // Tapping a track starts the music player; the group set on the app is titled with the
        // server's name and holds the root's single track, with its URL on the live port.
        row(a, "Song").performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        MediaQueries.MediaGroup group = ((ExtendedApp) a.getApplication()).getCurrentGroup();
        assertEquals("Loopback Server", group.title);
        assertEquals(1, group.items.length);
        assertEquals("http://127.0.0.1:" + server.port() + "/s.mp3", group.items[0].path);

        // Opening the container browses ObjectID 1, answered with DIDL_FOLDER, so Clip shows and
        // the last request is 1.
        row(a, "Music").performClick();
        waitForRow(a, "Clip");
        assertEquals("1", server.browsed.get(server.browsed.size() - 1));
    }

    @Test
    public void openHostExtraOpensTheRequestedServer() throws Exception {
        // The extras name the loopback server's UDN and pass type 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkBrowserActivity.class)
                .putExtra("network:openhost", LoopbackMediaServer.UDN).putExtra("network:type", (byte) 3);
        // the home screen has already found the server when its card opens the browser
        DeviceManager.getInstance().whenConnected(RuntimeEnvironment.getApplication(), service -> { });
        idle();
        serveMediaServer();
        // Waits until DeviceManager has the announced server, about three seconds of sleep at
        // most, before the activity is built.
        for (int i = 0; i < 100 && DeviceManager.getInstance().getDevices().isEmpty(); i++) {
            Thread.sleep(30);
            idle();
        }
        NetworkBrowserActivity a = open(intent);
        // the server's root opens without a tap on it
        waitForRow(a, "Song");
        assertNotNull(row(a, "Music"));
    }

    @Test
    public void scannedHostShowsAndItsSettingsOpenFilled() throws Exception {
        NetworkBrowserActivity a = open();
        Host found = new Host();
        found.address = "127.0.0.1";
        found.name = "loopback-nas";
        found.port = 1445;
        // Injected as if a network scan had found it.
        DeviceManager.getInstance().onHostFound(found);
        idle();
        View host = waitForRow(a, "loopback-nas");
        assertTrue(texts(host).contains("127.0.0.1"));

        // The row's settings button opens the form with the host's fields filled in.
        host.findViewById(R.id.file_device_settings).performClick();
        idle();
        View panel = a.findViewById(R.id.file_browser_host_settings_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("127.0.0.1", ((ValidatorEditText) panel.findViewById(R.id.smb_host)).getText());
        assertEquals("1445", ((ValidatorEditText) panel.findViewById(R.id.smb_port)).getText());
        assertEquals("loopback-nas", ((TextView) panel.findViewById(R.id.smb_host_name)).getText().toString());
        // a known host keeps its address, also once the page has slid in
        idle();
        // The first child of the smb_host field is expected to be the input, disabled for a known
        // host.
        assertFalse(((ViewGroup) panel.findViewById(R.id.smb_host)).getChildAt(0).isEnabled());

        // Close removes the form fragment, leaving the container empty.
        panel.findViewById(R.id.smb_fragment_close).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.file_browser_host_settings_container));
    }

    private static void next(View panel) {
        // Presses the form's next button, then lets the page transition run.
        panel.findViewById(R.id.smb_fragment_next).performClick();
        idle();
    }

    private static boolean shown(View panel, int id) {
        // A page counts as shown only when visible and at translationX 0, so one still sliding in
        // does not count.
        return panel.findViewById(id).getVisibility() == View.VISIBLE && panel.findViewById(id).getTranslationX() == 0f;
    }

    /** Waits for the host check (a worker thread) to report on the main thread. */
    private static String status(View panel, int id) throws InterruptedException {
        // Polls until the status text differs from its first reading, about five seconds of sleep
        // at most; if it never changes, the first text is returned and the caller's assertion
        // fails.
        TextView text = panel.findViewById(id).findViewById(R.id.connection_status_text);
        String checking = text.getText().toString();
        for (int i = 0; i < 200 && text.getText().toString().equals(checking); i++) {
            Thread.sleep(25);
            idle();
        }
        return text.getText().toString();
    }

    @Test
    public void addingAHostValidatesThenChecksTheConnection() throws Exception {
        NetworkBrowserActivity a = open();
        // The add button opens an empty SmbHostFragment on the host page.
        a.findViewById(R.id.file_browser_add_network_device).performClick();
        idle();
        View panel = a.findViewById(R.id.file_browser_host_settings_container);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.file_browser_host_settings_container) instanceof SmbHostFragment);
        assertTrue(shown(panel, R.id.smb_host_container));
        // A new host's address is editable, unlike a known host's.
        assertTrue(panel.findViewById(R.id.smb_host).isEnabled());

        // an empty host or a port out of range keeps the form on the first page
        ((ValidatorEditText) panel.findViewById(R.id.smb_port)).setText("70000");
        // With the host still empty and port 70000 out of range, next stays on the first page.
        next(panel);
        assertTrue(shown(panel, R.id.smb_host_container));
        assertFalse(((ValidatorEditText) panel.findViewById(R.id.smb_port)).isValid());

        // The port was open a moment ago and is closed when the block ends, so a connect to it is
        // refused.
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        ((ValidatorEditText) panel.findViewById(R.id.smb_host)).setText("127.0.0.1");
        ((ValidatorEditText) panel.findViewById(R.id.smb_port)).setText(Integer.toString(closedPort));
        // A valid host and port move on to the credentials page, where the back-or-forget button
        // becomes visible.
        next(panel);
        assertTrue(shown(panel, R.id.smb_auth_container));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.smb_fragment_back_or_forget).getVisibility());
        // Next on the credentials page, left empty, starts the connection check.
        next(panel);
        assertTrue(shown(panel, R.id.smb_connection_container));
        // the probe is refused: the check fails and nothing is remembered
        assertEquals(a.getString(R.string.connection_failed), status(panel, R.id.smb_connection_status_connect));
        // After a failed connect the validation status stays hidden and no next button is offered.
        assertEquals(View.GONE, panel.findViewById(R.id.smb_connection_status_validate).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.smb_fragment_next).getVisibility());
        // Nothing is saved, so no user hosts load.
        assertNull(Host.loadUserHosts(a));

        // back returns to the credentials page
        a.onBackPressed();
        // The form goes back one page rather than closing.
        idle();
        assertTrue(shown(panel, R.id.smb_auth_container));
    }

    @Test
    public void aHostThatAnswersButSpeaksNoSmbIsNotSaved() throws Exception {
        // A loopback socket that accepts and closes each connection: TCP connects succeed, yet no
        // SMB reply ever comes.
        final ServerSocket notSmb = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Loops until accept throws, which happens once notSmb is closed in the finally block.
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    Socket s = notSmb.accept();
                    s.close();
                }
            } catch (IOException ended) {
            }
        });
        // A daemon thread cannot keep the JVM running if accept is still blocked.
        closer.setDaemon(true);
        closer.start();
        try {
            NetworkBrowserActivity a = open();
            a.findViewById(R.id.file_browser_add_network_device).performClick();
            idle();
            View panel = a.findViewById(R.id.file_browser_host_settings_container);
            ((ValidatorEditText) panel.findViewById(R.id.smb_host)).setText("127.0.0.1");
            ((ValidatorEditText) panel.findViewById(R.id.smb_port)).setText(Integer.toString(notSmb.getLocalPort()));
            next(panel);
            next(panel);
            // The TCP connect is reported okay, but validation reports a protocol error.
            assertEquals(a.getString(R.string.connection_okay), status(panel, R.id.smb_connection_status_connect));
            assertEquals(a.getString(R.string.protocol_error), status(panel, R.id.smb_connection_status_validate));
            assertEquals(View.GONE, panel.findViewById(R.id.smb_fragment_next).getVisibility());
            // A host that fails validation is not saved.
            assertNull(Host.loadUserHosts(a));
        } finally {
            notSmb.close();
        }
    }

    @Test
    public void forgettingARememberedHostDropsItsCredentials() throws Exception {
        // A remembered host with credentials is saved before the browser opens.
        Host nas = new Host();
        nas.address = "127.0.0.1";
        nas.name = "nas";
        nas.port = 1446;
        nas.username = "ann";
        nas.password = "pw";
        Application app = RuntimeEnvironment.getApplication();
        Host.saveUserHost(app, nas);
        NetworkBrowserActivity a = open();
        // the remembered host is listed as the browser starts
        View row = waitForRow(a, "nas");
        row.findViewById(R.id.file_device_settings).performClick();
        idle();
        View panel = a.findViewById(R.id.file_browser_host_settings_container);
        TextView forget = panel.findViewById(R.id.smb_fragment_back_or_forget);
        // For a saved host the back button reads forget, and the credentials page shows its user
        // name.
        assertEquals(a.getString(R.string.forget), forget.getText().toString());
        assertEquals("ann", ((TextView) panel.findViewById(R.id.smb_auth_username)).getText().toString());

        // Forget asks for confirmation, and the positive button confirms.
        forget.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Nothing remains stored, the listed host has lost its credentials, and the form has
        // closed.
        assertNull(Host.loadUserHosts(app));
        assertFalse(DeviceManager.getInstance().getSavedHosts().get(0).hasCredentials());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.file_browser_host_settings_container));
        // the host stays listed, now under its address
        waitForRow(a, "127.0.0.1");
    }

    @Test
    public void anAddedHostIsListed() throws Exception {
        NetworkBrowserActivity a = open();
        Host added = new Host();
        added.address = "127.0.0.1";
        added.name = "added-nas";
        added.port = 1448;
        // what the form's add button reports once the check has passed
        a.onHostSaved(added, false);
        idle();
        waitForRow(a, "added-nas");
    }

    @Test
    public void tappingAHostWithoutShareOpensItsCredentialsPage() throws Exception {
        NetworkBrowserActivity a = open();
        // A scanned host with no share; tapping it goes to the credentials page.
        Host found = new Host();
        found.address = "127.0.0.1";
        found.name = "bare-host";
        found.port = 1449;
        DeviceManager.getInstance().onHostFound(found);
        idle();
        waitForRow(a, "bare-host").performClick();
        idle();
        View panel = a.findViewById(R.id.file_browser_host_settings_container);
        assertTrue(shown(panel, R.id.smb_auth_container));
        // The form is filled with the tapped host's address.
        assertEquals("127.0.0.1", ((ValidatorEditText) panel.findViewById(R.id.smb_host)).getText());
        // the loading indicator does not keep running
        ViewGroup nav = a.findViewById(R.id.file_browser_nav_container);
        // Any ProgressBar in the nav bar must be fully transparent, alpha 0.
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (nav.getChildAt(i) instanceof ProgressBar) assertEquals(0f, nav.getChildAt(i).getAlpha(), 0f);
        }
    }

    @Test
    public void aShareNeedingSignInOpensTheCredentialsPage() throws Exception {
        NetworkBrowserActivity a = open();
        Host locked = new Host();
        locked.address = "127.0.0.1";
        locked.name = "locked";
        locked.port = 1447;
        // A share built from the host, with mode 2 and autoConnect set as this test's sign-in
        // case.
        NetworkSource needsLogin = new NetworkSource(locked);
        needsLogin.name = "locked";
        needsLogin.mode = 2;
        needsLogin.autoConnect = true;
        DeviceManager.getInstance().onShareFound(needsLogin);
        idle();
        View row = waitForRow(a, "locked");
        // The share's row carries the SMB label.
        assertTrue(texts(row).contains(a.getString(R.string.smb)));
        // Tapping the share opens the credentials page instead of browsing it.
        row.performClick();
        idle();
        View panel = a.findViewById(R.id.file_browser_host_settings_container);
        assertTrue(shown(panel, R.id.smb_auth_container));
        // back on the sign-in page of a share that asked for it closes the panel
        a.onBackPressed();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.file_browser_host_settings_container));

    }
}
