/*
 * Drives the process-wide DeviceManager through UPnP discovery against a loopback media server and
 * through SMB host and share results. Robolectric is told to hand the upnp binder to any bind of
 * AndroidUpnpServiceImpl, so start(app) reaches a local registry the test can announce into.
 * Because the manager is a singleton, setUp empties its three lists and tearDown detaches the
 * listener, stops the server and shuts the registry down. The listener turns each callback into a
 * string, and tests wait for a given string with idleUntil before asserting.
 */
package com.brivevio.caster.localnetwork.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.localnetwork.LoopbackMediaServer;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Device discovery: UPnP media servers come and go with the registry; the SMB scan feeds hosts, then their shares. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {

    private final List<String> events = new ArrayList<>();
    /**
     * The strings recorded here are what the assertions match, so a callback's string must stay in
     * step with the expected lists below, for example applyMediaItem records "host address:port"
     * and onNetworkLost records "scan done".
     */
    private final DeviceManager.DeviceListener listener = new DeviceManager.DeviceListener() {
        @Override
        public void onServiceReady() {
            events.add("ready");
        }

        @Override
        public void onCastDeviceAdded(NetworkSource share) {
            events.add("share " + share.server.address);
        }

        @Override
        public void onRemoteDeviceAdded(RemoteDevice device) {
            events.add("added " + device.getDetails().getFriendlyName());
        }

        @Override
        public void onRemoteDeviceRemoved(RemoteDevice device) {
            events.add("removed " + device.getDetails().getFriendlyName());
        }

        @Override
        public void applyMediaItem(Host host) {
            events.add("host " + host.address + ":" + host.port);
        }

        @Override
        public void getNavBarWidthIfSmall(int done, int total) {
            events.add("progress");
        }

        @Override
        public void onNetworkLost() {
            events.add("scan done");
        }
    };
    private LoopbackMediaServer.Upnp upnp;
    private LoopbackMediaServer server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        upnp = new LoopbackMediaServer.Upnp();
        // Without this mapping the service bind would find nothing and onServiceReady would never
        // arrive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidUpnpServiceImpl.class),
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp);
        // State left by an earlier test in the same process would otherwise change the counts
        // asserted below.
        DeviceManager.getInstance().getDevices().clear();
        DeviceManager.getInstance().getSavedHosts().clear();
        DeviceManager.getInstance().getCastDevices().clear();
    }

    @After
    public void tearDown() {
        // Detaching keeps this test's listener from recording events caused by later tests on the
        // shared manager.
        DeviceManager.getInstance().removeListener(app, listener);
        if (server != null) server.stop();
        upnp.shutdown();
    }

    /**
     * Polls at most 150 times with 20 ms sleeps, about three seconds, draining the main looper
     * each round so posted callbacks run. It returns quietly on timeout and leaves the failure to
     * the next assertion.
     */
    private static void idleUntil(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 150 && !events.contains(event); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mediaServersAreListedWhileTheyAnnounceThemselves() throws Exception {
        DeviceManager manager = DeviceManager.getInstance();
        manager.addListener(listener);
        manager.start(app);
        // the manager is one per process: an earlier network loss would hold the scan back until a restart
        manager.restartWifiScan(app);
        idleUntil(events, "scan done");
        assertTrue(events.toString(), events.contains("ready"));
        // no Wi-Fi address: the subnet scan ends at once and further starts wait for a restart
        assertTrue(events.contains("scan done"));
        assertTrue(manager.getNetworkLost());
        assertFalse(manager.getWifiSearching());

        server = new LoopbackMediaServer();
        // Announcing puts the device into the registry the manager listens to, which leads to the
        // "added" event.
        server.announce(upnp.registry);
        idleUntil(events, "added Loopback Server");
        assertEquals(1, manager.getDevices().size());
        // Type 3 marks a media server item, and its path is the device UDN, which findRemoteDevice
        // uses to get the device back.
        FileItem item = manager.getAllItems().get(0);
        assertEquals(3, item.type);
        assertEquals(LoopbackMediaServer.UDN, item.path);
        assertNotNull(manager.findRemoteDevice(item));

        // announcing again adds nothing; leaving the network removes it
        server.announce(upnp.registry);
        server.byebye(upnp.registry);
        idleUntil(events, "removed Loopback Server");
        assertEquals(0, manager.getDevices().size());
        // Counting, not just searching, proves the second announcement raised no second add.
        assertEquals(1, count(events, "added Loopback Server"));
    }

    @Test
    public void scannedHostsAreKeptOnceAndMoveToSharesWhenTheirShareIsFound() {
        DeviceManager manager = DeviceManager.getInstance();
        manager.addListener(listener);
        Host nas = host("127.0.0.1", 445);
        // The same address and port found twice raises one event, while port 1445 on the same
        // address counts as another host.
        manager.onHostFound(nas);
        manager.onHostFound(host("127.0.0.1", 445));
        manager.onHostFound(host("127.0.0.1", 1445));
        assertEquals("[host 127.0.0.1:445, host 127.0.0.1:1445]", events.toString());

        NetworkSource share = new NetworkSource(nas);
        share.name = "127.0.0.1";
        share.mode = 2;
        // The share is reported twice but kept once, and its host on port 445 leaves the saved
        // hosts, so only the 1445 host remains.
        manager.onShareFound(share);
        manager.onShareFound(share);
        assertEquals(1, manager.getCastDevices().size());
        assertEquals(1, manager.getSavedHosts().size());
        assertEquals(1445, manager.getSavedHosts().get(0).port);
        assertEquals(1, count(events, "share 127.0.0.1"));

        // the list shows shares, then hosts; each item finds its source again
        List<FileItem> items = manager.getAllItems();
        // Type 4 is a share item and type 5 a scanned host item.
        assertEquals(4, items.get(0).type);
        assertEquals(5, items.get(1).type);
        assertEquals(share, manager.findCastDevice(items.get(0)));
        assertEquals(1445, manager.findSavedHost(items.get(1)).port);
    }

    @Test
    public void rememberedHostsAreListedWhenDiscoveryStarts() {
        Host nas = host("127.0.0.1", 1446);
        nas.username = "ann";
        // The host is saved before start so that discovery has something remembered to load.
        Host.saveUserHost(app, nas);
        DeviceManager manager = DeviceManager.getInstance();
        manager.addListener(listener);
        manager.start(app);
        // Starting twice still lists the remembered host once, with its username carried over from
        // storage.
        manager.start(app);
        assertEquals(1, count(events, "host 127.0.0.1:1446"));
        assertEquals(1, manager.getSavedHosts().size());
        assertEquals("ann", manager.getSavedHosts().get(0).username);
    }

    /**
     * The name is set to the address, as a scanned host would carry no other name here.
     */
    private static Host host(String address, int port) {
        Host h = new Host();
        h.address = address;
        h.name = address;
        h.port = port;
        return h;
    }

    /**
     * Counts exact matches only, so "added Loopback Server" does not match "removed Loopback
     * Server".
     */
    private static int count(List<String> events, String event) {
        int n = 0;
        for (String e : events) if (e.equals(event)) n++;
        return n;
    }
}
