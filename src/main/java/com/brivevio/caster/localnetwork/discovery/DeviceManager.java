/*
 * Keeps one process-wide registry of local network sources found three ways: UPnP devices reported
 * by a bound Cling service, shares and hosts reported by a background HostScanner built from the
 * Wi-Fi DHCP information, and hosts the user stored through Host. start binds the service, starts
 * the scan and feeds stored user hosts through onHostFound. Removing the last listener unbinds the
 * service and cancels the scan. Found items are deduplicated into three lists, and each addition
 * or removal is forwarded to every registered DeviceListener. UPnP registry events are posted to
 * the main looper before they touch the lists, and whenConnected lets a caller wait for the bound
 * service.
 */
package com.brivevio.caster.localnetwork.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.localnetwork.connection.HostProbe;
import com.brivevio.caster.localnetwork.connection.HostScanner;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.upnp.UpnpUtils;
import com.brivevio.caster.localnetwork.upnp.model.ServerDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * This class will create a new network discovery task and listen for incoming
 * dlna media servers and smb servers on the local network
 */

public class DeviceManager extends DefaultRegistryListener implements ServiceConnection, HostScanner.ScanListener {

    /**
     * Created eagerly; every caller of getInstance shares this one object, so one set of lists and
     * one service binding serve the whole process.
     */
    private static final DeviceManager instance = new DeviceManager();

    // listeners for device add/remove and smb scan events
    public interface DeviceListener {
        /**
         * Called on each listener after the UPnP service connects and the devices it already holds
         * have been added.
         */
        void onServiceReady();
        void onCastDeviceAdded(NetworkSource transcodeItem);
        void onRemoteDeviceAdded(RemoteDevice remoteDevice);
        void onRemoteDeviceRemoved(RemoteDevice remoteDevice);
        /**
         * Receives each Host the first time onHostFound adds it to savedHosts, including stored
         * user hosts fed in by start.
         */
        void applyMediaItem(Host fileItem);
        /**
         * Receives the scan's progress counts unchanged from onProgress.
         */
        void getNavBarWidthIfSmall(int iterationCount, int totalItems);
        /**
         * Called after onScanComplete has set networkLost and cleared the scanner.
         */
        void onNetworkLost();
    }

    // service connection callback
    public interface ServiceCallback {
        /**
         * Runs with the bound service, either at once from whenConnected or later from
         * onServiceConnected.
         */
        void onServiceAvailable(org.fourthline.cling.android.AndroidUpnpService upnpService);
    }

    // service connection state and selected device
    private org.fourthline.cling.android.AndroidUpnpService upnpService;
    private boolean serviceStarted;
    /**
     * True between a bind request and onServiceConnected or onServiceDisconnected; it keeps
     * bindUpnpService from binding a second time while a connection is pending.
     */
    private boolean serviceConnecting;
    private RemoteDevice selectedDevice;
    /**
     * wifiSearching and networkLost gate startWifiScan: a scan starts only when neither is set and
     * no scanner exists.
     */
    private boolean wifiSearching;
    private boolean networkLost;

    private HostProbe sourceListener;
    /**
     * Holds at most one callback waiting for the service; a second whenConnected before connection
     * replaces the first, which then never runs.
     */
    private ServiceCallback pendingCallback;

    // observers and list of all discovered devices
    private final ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();
    /**
     * Server info for each accepted UPnP device, kept unique by deviceType and location and
     * guarded by its own lock.
     */
    private final ArrayList<ServerDeviceInfo> hostAddresses = new ArrayList<ServerDeviceInfo>();
    private final ArrayList<RemoteDevice> devices = new ArrayList<RemoteDevice>();
    /**
     * Shares from the scan, kept unique by server address and port.
     */
    private final ArrayList<NetworkSource> castDevices = new ArrayList<NetworkSource>();
    /**
     * Hosts from the scan or from stored user hosts, kept unique by address and port.
     */
    private final ArrayList<Host> savedHosts = new ArrayList<Host>();
    /**
     * Registry callbacks are posted through this handler, so list updates and listener calls for
     * UPnP devices run on the main thread.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    // host scan tasks
    private HostScanner wifiScanner;

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance() {
        return instance;
    }

    public void setSourceListener(HostProbe sourceListener) {
        this.sourceListener = sourceListener;
    }

    public HostProbe getSourceListener() {
        return sourceListener;
    }

    public void addListener(@NonNull DeviceListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per event.
        if (!this.listeners.contains(listener)) this.listeners.add(listener);
    }

    public void removeListener(@NonNull Context context, @NonNull DeviceListener listener) {
        this.listeners.remove(listener);
        // When the last listener leaves, the service is unbound and the scan cancelled; with two
        // listeners, the first removal keeps discovery running and the second stops it.
        if (this.listeners.size() == 0) stop(context);
    }

    public void start(@NonNull Context context) {
        // Each step guards against repeats, so calling start again while running neither rebinds
        // nor restarts the scan, and stored hosts are skipped by onHostFound.
        this.bindUpnpService(context);
        this.startWifiScan(context);
        // hosts the user asked to remember are listed like found ones (kept once by address and port)
        List<Host> userHosts = Host.loadUserHosts(context);
        if (userHosts != null)
            for (Host h : userHosts) this.onHostFound(h);
    }

    private void stop(@NonNull Context context) {
        this.unbindUpnpService(context);
        this.stopWifiScan();
    }

    private void bindUpnpService(@NonNull Context context) {
        // Skips binding when a service is held or a bind is pending, so repeated start or
        // whenConnected calls create only one binding.
        if (!this.serviceStarted && this.upnpService == null && !this.serviceConnecting) {
            this.serviceConnecting = true;
            // The service is both started and bound through the application context, so it is not
            // tied to the caller's lifecycle and is stopped explicitly in unbindUpnpService.
            context.getApplicationContext().startService(new Intent(context, AndroidUpnpServiceImpl.class));
            context.getApplicationContext().bindService(new Intent(context, AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindUpnpService(@NonNull Context context) {
        // Only a connected service is unbound, and failures while detaching are ignored; the
        // fields below are reset in every case so a later bindUpnpService can bind afresh.
        if (this.upnpService != null) {
            try {
                // The registry listener is removed first so no device events arrive after
                // unbinding.
                this.upnpService.getRegistry().removeListener(this);
                context.getApplicationContext().unbindService(this);
                context.getApplicationContext().stopService(new Intent(context, AndroidUpnpServiceImpl.class));
            } catch (Exception ignored) {
            }
        }
        this.serviceConnecting = false;
        this.upnpService = null;
        this.serviceStarted = false;
    }

    private void startWifiScan(@NonNull Context context) {
        // No new scan starts once onScanComplete has set networkLost; restartWifiScan clears that
        // flag first.
        if (!this.wifiSearching && !this.networkLost && this.wifiScanner == null) {
            this.wifiSearching = true;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                // The scanner reports back through this object's ScanListener methods and runs on
                // a new single-thread executor.
                this.wifiScanner = new HostScanner(context.getApplicationContext(), DeviceManager.this, dhcpInfo);
                Executors.newSingleThreadExecutor().execute(this.wifiScanner);
            }
        }
    }

    private void stopWifiScan() {
        this.wifiSearching = false;
        if (this.wifiScanner != null) {
            // The scanner is cancelled and dropped; the cleared field lets startWifiScan create a
            // new one.
            this.wifiScanner.cancel();
            this.wifiScanner = null;
        }
    }

    public void restartWifiScan(@NonNull Context context) {
        // networkLost must be cleared before startWifiScan, whose guard would otherwise refuse to
        // start.
        this.networkLost = false;
        this.stopWifiScan();
        this.startWifiScan(context);
    }

    public boolean getNetworkLost() {
        return this.networkLost;
    }

    public boolean getWifiSearching() {
        return this.wifiSearching;
    }

    public void whenConnected(@NonNull Context context, @NonNull ServiceCallback callback) {
        // Without a service, the callback is parked and a bind is requested so that
        // onServiceConnected runs it once; with a service, it runs at once on the calling thread.
        if (this.upnpService == null) {
            this.pendingCallback = callback;
            this.bindUpnpService(context);
        } else
            callback.onServiceAvailable(this.upnpService);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Devices the service already holds are added before this object is added as registry listener.
        // Listeners then get onServiceReady, and last the pending callback runs once and is
        // cleared.
        this.serviceConnecting = false;
        // The binder handed back by the Cling Android service is itself the AndroidUpnpService.
        this.upnpService = (org.fourthline.cling.android.AndroidUpnpService) iBinder;
        Collection<RemoteDevice> devices = this.upnpService.getRegistry().getRemoteDevices();
        for (RemoteDevice d : devices)
            this.addRemoteDevice(d);
        this.upnpService.getRegistry().addListener(this);
        // A fresh search prompts devices on the network to announce themselves, and new ones then
        // reach remoteDeviceAdded.
        this.upnpService.getControlPoint().search();
        for (DeviceListener d : this.listeners)
            d.onServiceReady();
        if (this.pendingCallback != null) {
            this.pendingCallback.onServiceAvailable(this.upnpService);
            this.pendingCallback = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the handle and the pending flag are cleared; the device lists keep their entries.
        this.upnpService = null;
        this.serviceConnecting = false;
    }

    // registry listening

    @Override
    public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
        // The change is posted to the main looper, so devices and listeners are only touched on
        // the main thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceManager.this.addRemoteDevice(device);
            }
        });
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceManager.this.removeRemoteDevice(device);
            }
        });
    }

    // device adding/removal

    private void addRemoteDevice(RemoteDevice remoteDevice) {
        // Only devices for which UpnpUtils.getMediaServerType returns 2 are kept; all others are
        // ignored without notice.
        if (remoteDevice != null && UpnpUtils.getMediaServerType(remoteDevice) == 2) {
            ServerDeviceInfo info = UpnpUtils.toServerInfo(remoteDevice);
            // Server info is recorded even when the device is already listed, relying on
            // addHostAddress to skip duplicates.
            if (info != null)
                addHostAddress(info);
            // Listeners hear of a device only on its first addition, so a device added in
            // onServiceConnected and then reported again by the registry is announced once.
            if (!this.devices.contains(remoteDevice)) {
                this.devices.add(remoteDevice);
                for (DeviceListener l : listeners)
                    l.onRemoteDeviceAdded(remoteDevice);
            }
        }
    }

    private void removeRemoteDevice(RemoteDevice remoteDevice) {
        if (remoteDevice != null && UpnpUtils.getMediaServerType(remoteDevice) == 2) {
            ServerDeviceInfo info = UpnpUtils.toServerInfo(remoteDevice);
            // removeHostAddress removes by the list's equals on ServerDeviceInfo, not by the
            // deviceType and location match used when adding.
            if (info != null)
                DeviceManager.this.removeHostAddress(info);
            if (devices.contains(remoteDevice)) {
                // Listeners are told only when a stored device was actually removed.
                devices.remove(remoteDevice);
                for (DeviceListener l : listeners)
                    l.onRemoteDeviceRemoved(remoteDevice);
            }
        }
    }

    // device access

    public List<RemoteDevice> getDevices() {
        // Returns the live list, not a copy, so callers see later changes and any change they make
        // alters this registry; getCastDevices and getSavedHosts do the same.
        return this.devices;
    }

    public void setSelectedDevice(RemoteDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public RemoteDevice getSelectedDevice() {
        return this.selectedDevice;
    }

    public RemoteDevice findRemoteDevice(@NonNull FileItem fileItem) {
        for (RemoteDevice d : this.devices) {
            // Matches the string form of the device UDN against fileItem.path. Returns the
            // first match, or null.
            if (((RemoteDeviceIdentity) d.getIdentity()).getUdn().toString().equals(fileItem.path)) {
                return d;
            }
        }
        return null;
    }

    // server address allocations

    private boolean containsHostAddress(ServerDeviceInfo deviceInfo) {
        boolean contains = false;
        // A match needs both deviceType (the UDN) and location to be non-null and equal. An entry with a
        // null field never matches.
        if (deviceInfo != null && deviceInfo.deviceType != null && deviceInfo.location != null) {
            // The lock is re-entered when called from addHostAddress, keeping the check and the
            // add in one critical section.
            synchronized (this.hostAddresses) {
                int i, count = this.hostAddresses.size();
                if (count > 0) {
                    ServerDeviceInfo item;
                    for (i = 0; i < count; i++) {
                        item = this.hostAddresses.get(i);
                        if (item != null && item.deviceType != null && item.location != null
                                && item.deviceType.equals(deviceInfo.deviceType) && item.location.equals(deviceInfo.location)) {
                            contains = true;
                            break;
                        }
                    }
                }
            }
        }
        return contains;
    }

    private void addHostAddress(ServerDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            synchronized (this.hostAddresses) {
                // For example, a second info with the same deviceType and location but a different
                // other field is not added, and the first entry stays.
                if (!containsHostAddress(deviceInfo))
                    this.hostAddresses.add(deviceInfo);
            }
        }
    }

    private void removeHostAddress(ServerDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            synchronized (this.hostAddresses) {
                this.hostAddresses.remove(deviceInfo);
            }
        }
    }

    // host scan event

    @Override
    public void onShareFound(final NetworkSource item) {
        synchronized (castDevices) {
            // A saved host with the same address and port as the share's server is taken out of
            // savedHosts. remove compares with the equals Host inherits from Object, so only that
            // same instance is removed.
            if (hasSavedHost(item.server))
                savedHosts.remove(item.server);
            // The share is added and announced only if no stored share has the same server address
            // and port.
            if (!DeviceManager.this.hasCastDevice(item)) {
                castDevices.add(item);
                for (final DeviceListener l : listeners)
                    l.onCastDeviceAdded(item);
            }
        }
    }

    @Override
    public void onScanComplete() {
        // Completion clears the scanner and sets networkLost, so startWifiScan will not scan again
        // until restartWifiScan runs.
        this.wifiScanner = null;
        this.networkLost = true;
        this.wifiSearching = false;
        for (DeviceListener d : this.listeners)
            d.onNetworkLost();
    }

    @Override
    public void onProgress(int iterationCount, int totalItems) {
        for (DeviceListener d : this.listeners)
            d.getNavBarWidthIfSmall(iterationCount, totalItems);
    }

    @Override
    public void onHostFound(Host host) {
        synchronized (savedHosts) {
            // A host at address A, port 445, found twice, or once by the scan and once from stored
            // user hosts, is added and announced only once.
            if (!hasSavedHost(host)) {
                savedHosts.add(host);
                for (DeviceListener l : listeners)
                    l.applyMediaItem(host);
            }
        }
    }

    // host accessors

    private boolean hasSavedHost(Host host) {
        boolean success = false;
        // With both lists empty the check returns false at once; otherwise only savedHosts is
        // searched, by address and port.
        if (host != null && (castDevices.size() > 0 || savedHosts.size() > 0)) {
            for (Host h : savedHosts) {
                if (h.address.equals(host.address) && h.port == host.port) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }

    private boolean hasCastDevice(NetworkSource transcodeItem) {
        boolean success = false;
        for (NetworkSource n : castDevices) {
            // Shares count as the same when their servers match in address and port, whatever
            // their names.
            if (n.server.address.equals(transcodeItem.server.address)
                    && n.server.port == transcodeItem.server.port) {
                success = true;
                break;
            }
        }
        return success;
    }

    public void replaceSavedHost(@NonNull Host replaceHost) {
        // Hosts are matched by address alone, so the first saved host with that address is
        // replaced whatever its port; with no match nothing changes.
        if (replaceHost.address != null) {
            int index = -1, i, s = this.savedHosts.size();
            for (i = 0; i < s; i++) {
                if (replaceHost.address.equals(this.savedHosts.get(i).address)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0)
                this.savedHosts.set(index, replaceHost);
        }
    }

    public void replaceCastDevice(@NonNull NetworkSource replaceShare) {
        int index = -1, i, s = this.castDevices.size();
        for (i = 0; i < s; i++) {
            // Shares are matched by name; only the first with that name is replaced, and an
            // unknown name changes nothing.
            if (replaceShare.name.equals(this.castDevices.get(i).name)) {
                index = i;
                break;
            }
        }
        if (index >= 0)
            this.castDevices.set(index, replaceShare);
    }

    public NetworkSource findCastDevice(@NonNull FileItem item) {
        NetworkSource source = null;
        for (NetworkSource n : castDevices) {
            // A share matches when the item's path equals its name; null is returned when none
            // matches.
            if (item.path.equals(n.name)) {
                source = n;
                break;
            }
        }
        return source;
    }

    public Host findSavedHost(@NonNull FileItem item) {
        Host fileItem = null;
        for (Host i : savedHosts) {
            // Saved hosts are found by the item's host and port; null is returned when none
            // matches.
            if (i.address.equals(item.host) && i.port == item.port) {
                fileItem = i;
                break;
            }
        }
        return fileItem;
    }

    public List<NetworkSource> getCastDevices() {
        return castDevices;
    }

    public List<Host> getSavedHosts() {
        return savedHosts;
    }

    public List<FileItem> getAllItems() {
        // Items are listed UPnP devices first, then shares, then saved hosts, and their number
        // equals getItemCount.
        ArrayList<FileItem> result = new ArrayList<>();
        for (RemoteDevice d : this.devices)
            result.add(FileItem.fromRemoteDevice(d));
        for (NetworkSource n : this.castDevices)
            result.add(FileItem.fromNetworkSource(n));
        for (Host f : this.savedHosts)
            result.add(FileItem.fromHost(f));
        return result;
    }

    public int getItemCount() {
        return this.devices.size() + this.castDevices.size() + this.savedHosts.size();
    }
}
