// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.registry;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the remote devices found over SSDP: search responses and NOTIFY messages are read here, the
 * description of each new device is fetched and parsed, and devices are dropped on ssdp:byebye or
 * when their max-age runs out.
 */
public class RegistryImpl implements Registry {

    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";

    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<UDN, RemoteDevice> devices = new HashMap<>();
    private final Map<UDN, Long> expiries = new HashMap<>();
    private final Set<UDN> pending = new HashSet<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running;
    private MulticastSocket notifySocket;

    @Override
    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Collection<RemoteDevice> getRemoteDevices() {
        synchronized (devices) {
            return Collections.unmodifiableList(new ArrayList<>(devices.values()));
        }
    }

    public void startup() {
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listenForNotify();
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                maintain();
            }
        });
    }

    public void shutdown() {
        running = false;
        final MulticastSocket socket = notifySocket;
        if (socket != null) socket.close();
        executor.shutdownNow();
    }

    /** Reads NOTIFY messages sent to the SSDP group. Failing to join (port taken) only disables this. */
    private void listenForNotify() {
        try {
            final MulticastSocket socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(SSDP_PORT));
            socket.joinGroup(InetAddress.getByName(SSDP_ADDRESS));
            notifySocket = socket;
            final byte[] buffer = new byte[8192];
            while (running) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                received(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress());
            }
        } catch (Exception ignored) {
            // no multicast listening on this network
        }
    }

    /** Drops devices whose advertisement max-age ran out. */
    private void maintain() {
        while (running) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                return;
            }
            final long now = System.currentTimeMillis();
            final List<UDN> expired = new ArrayList<>();
            synchronized (devices) {
                for (Map.Entry<UDN, Long> e : expiries.entrySet()) {
                    if (e.getValue() < now) expired.add(e.getKey());
                }
            }
            for (UDN udn : expired) removeDevice(udn);
        }
    }

    /** Handles one SSDP datagram: a search response (HTTP/1.1 200 OK) or a NOTIFY. */
    public void received(String message, InetAddress from) {
        final String[] lines = message.split("\r?\n");
        if (lines.length == 0) return;
        final Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        final String usn = headers.get("USN");
        if (usn == null || !usn.toLowerCase(Locale.ROOT).startsWith("uuid:")) return;
        final UDN udn = UDN.valueOf(usn);
        final String start = lines[0].trim().toUpperCase(Locale.ROOT);
        final String type = start.startsWith("NOTIFY") ? headers.get("NT") : headers.get("ST");
        if (start.startsWith("NOTIFY") && "ssdp:byebye".equalsIgnoreCase(headers.get("NTS"))) {
            removeDevice(udn);
            return;
        }
        if (!start.startsWith("NOTIFY") && !start.startsWith("HTTP/")) return;
        final int maxAge = parseMaxAge(headers.get("CACHE-CONTROL"));
        synchronized (devices) {
            if (devices.containsKey(udn)) {
                expiries.put(udn, System.currentTimeMillis() + maxAge * 1000L);
                return;
            }
            // Only MediaServer device types get their description fetched and are added, whereas
            // the Cling registry keeps every remote device the control point discovers, whatever
            // its type.
            if (type == null || !type.startsWith(MEDIA_SERVER_TYPE) || pending.contains(udn)) return;
            pending.add(udn);
        }
        final String location = headers.get("LOCATION");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteDevice device = null;
                try {
                    if (location != null) device = readDescription(new URL(location), maxAge, localAddressFor(from));
                } catch (Exception ignored) {
                    device = null;
                }
                synchronized (devices) {
                    pending.remove(udn);
                }
                if (device != null) addDevice(device);
            }
        });
    }

    private static int parseMaxAge(String cacheControl) {
        if (cacheControl != null) {
            final int i = cacheControl.toLowerCase(Locale.ROOT).indexOf("max-age");
            if (i >= 0) {
                final String rest = cacheControl.substring(i + 7).replace("=", " ").trim();
                final StringBuilder digits = new StringBuilder();
                for (char c : rest.toCharArray()) {
                    if (Character.isDigit(c)) digits.append(c);
                    else break;
                }
                try {
                    return Integer.parseInt(digits.toString());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 1800;
    }

    /** The local interface address on which a device at the given address is reached. */
    private static InetAddress localAddressFor(InetAddress remote) {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(remote, SSDP_PORT);
            return probe.getLocalAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private void addDevice(RemoteDevice device) {
        final UDN udn = device.getIdentity().getUdn();
        synchronized (devices) {
            if (devices.containsKey(udn)) return;
            devices.put(udn, device);
            expiries.put(udn, System.currentTimeMillis() + device.getIdentity().getMaxAgeSeconds() * 1000L);
        }
        // Listeners run here, one after another, on the thread that added the device, whereas
        // Cling passes each listener call to its registry listener executor.
        for (RegistryListener listener : listeners) listener.remoteDeviceAdded(this, device);
    }

    private void removeDevice(UDN udn) {
        final RemoteDevice device;
        synchronized (devices) {
            device = devices.remove(udn);
            expiries.remove(udn);
        }
        if (device != null) {
            for (RegistryListener listener : listeners) listener.remoteDeviceRemoved(this, device);
        }
    }

    private static Document fetch(URL url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return XMLUtil.parse(in);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the root device of a description document, with the action names of each service. */
    static RemoteDevice readDescription(URL location, int maxAge, InetAddress localAddress) throws Exception {
        final Document doc = fetch(location);
        final Element root = doc.getDocumentElement();
        final String urlBase = XMLUtil.childText(root, "URLBase");
        final URL baseURL = urlBase != null && urlBase.length() > 0 ? new URL(urlBase) : null;
        final URL resolveBase = baseURL != null ? baseURL : location;
        // Only the root device is read: embedded devices under deviceList are skipped, whereas
        // Cling builds them as child devices of the root.
        final Element device = XMLUtil.child(root, "device");
        if (device == null) return null;
        final String udn = XMLUtil.childText(device, "UDN");
        final String deviceType = XMLUtil.childText(device, "deviceType");
        if (udn == null || deviceType == null) return null;

        final List<Icon> icons = new ArrayList<>();
        for (Element icon : XMLUtil.children(XMLUtil.child(device, "iconList"), "icon")) {
            final String url = XMLUtil.childText(icon, "url");
            if (url != null && url.length() > 0) {
                try {
                    icons.add(new Icon(URI.create(url.replace(" ", "%20"))));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        final List<RemoteService> services = new ArrayList<>();
        for (Element service : XMLUtil.children(XMLUtil.child(device, "serviceList"), "service")) {
            final String serviceType = XMLUtil.childText(service, "serviceType");
            final String controlURL = XMLUtil.childText(service, "controlURL");
            final String scpdURL = XMLUtil.childText(service, "SCPDURL");
            if (serviceType == null || controlURL == null) continue;
            final List<String> actionNames = new ArrayList<>();
            if (scpdURL != null) {
                try {
                    final Document scpd = fetch(new URL(resolveBase, scpdURL));
                    for (Element action : XMLUtil.children(XMLUtil.child(scpd.getDocumentElement(), "actionList"), "action")) {
                        final String name = XMLUtil.childText(action, "name");
                        if (name != null) actionNames.add(name);
                    }
                } catch (Exception ignored) {
                    // a service whose SCPD can't be read offers no actions
                }
            }
            services.add(new RemoteService(ServiceType.valueOf(serviceType),
                    URI.create(controlURL.replace(" ", "%20")), actionNames.toArray(new String[0])));
        }

        return new RemoteDevice(
                new RemoteDeviceIdentity(UDN.valueOf(udn), maxAge, location, localAddress),
                DeviceType.valueOf(deviceType),
                new DeviceDetails(baseURL, XMLUtil.childText(device, "friendlyName")),
                icons.toArray(new Icon[0]),
                services.toArray(new RemoteService[0]));
    }
}
