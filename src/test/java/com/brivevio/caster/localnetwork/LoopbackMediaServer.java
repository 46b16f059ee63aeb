/*
 * Runs a small HTTP server on a free loopback port with three paths: a device description, a
 * service description that lists Browse, and a SOAP control endpoint that answers with fixed
 * DIDL-Lite listings. A test builds the Upnp binder, constructs this server, then calls announce
 * so the registry gets a search reply pointing at /desc.xml and fetches the descriptions over
 * HTTP. Each Browse request's ObjectID is recorded in browsed. byebye feeds a leave notice the
 * same way, and stop ends the server.
 */
package com.brivevio.caster.localnetwork;

import android.os.Binder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.ControlPointImpl;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A UPnP MediaServer on loopback (device description, ContentDirectory SCPD and Browse over SOAP), and the UPnP
 * service as the phone binds it, whose registry hears about the server from the test instead of SSDP multicast.
 */
public class LoopbackMediaServer {

    /**
     * Appears in the device description and in the USN of announce and byebye, so the registry
     * ties all three to one device; tests also pass it as the server to open.
     */
    public static final String UDN = "uuid:loop-1";

    /** The bound UPnP service: a real registry and control point, minus the multicast search. */
    public static class Upnp extends Binder implements AndroidUpnpService {
        public final RegistryImpl registry = new RegistryImpl();
        /**
         * Only search changes in this subclass; the rest of the control point is the library's
         * own.
         */
        public final ControlPointImpl controlPoint = new ControlPointImpl(registry) {
            @Override
            public void search() {
                // no multicast search: devices are announced by the test
            }
        };

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }

        /**
         * Called from test teardown, since each test builds a new Upnp.
         */
        public void shutdown() {
            controlPoint.shutdown();
            registry.shutdown();
        }
    }

    /**
     * Root listing, returned for ObjectID 0: container id 1 (Music) and one music track whose res
     * URL gets the live port in place of PORT.
     */
    static final String DIDL_ROOT = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<container id=\"1\" parentID=\"0\"><dc:title>Music</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>"
            + "<item id=\"i1\" parentID=\"0\"><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>Bob</upnp:artist><upnp:album>Alb</upnp:album>"
            + "<res duration=\"0:03:21.000\" protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:PORT/s.mp3</res></item></DIDL-Lite>";
    /**
     * Listing returned for any other ObjectID, e.g. 1, holding one video item.
     */
    static final String DIDL_FOLDER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"i2\" parentID=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1:PORT/c.mp4</res></item></DIDL-Lite>";

    private final HttpServer server;
    /** The ObjectID of each Browse request, in order. */
    public final List<String> browsed = new ArrayList<>();

    public LoopbackMediaServer() throws IOException {
        // Port 0 picks a free port; create already binds, so the port is known before start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Read once so the listings can name the port in their media URLs.
        final String port = Integer.toString(port());
        // The UDN in this description must match the one announce sends.
        server.createContext("/desc.xml", ex -> send(ex, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Loopback Server</friendlyName>"
                + "<UDN>" + UDN + "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                + "<SCPDURL>/cd.xml</SCPDURL><controlURL>/ctl</controlURL></service></serviceList></device></root>"));
        // A minimal SCPD naming only the Browse action, with no arguments or state variables.
        server.createContext("/cd.xml", ex -> send(ex, "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
                + "<action><name>Browse</name></action></actionList></scpd>"));
        server.createContext("/ctl", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Extracts the ObjectID from the SOAP body; (?s) lets .* span line breaks. With no
            // ObjectID the regex does not match, id stays the whole body, and the folder listing
            // is sent.
            String id = body.replaceAll("(?s).*<ObjectID>([^<]*)</ObjectID>.*", "$1");
            // Handlers run on the server's threads, apart from the test thread.
            synchronized (browsed) {
                browsed.add(id);
            }
            String didl = ("0".equals(id) ? DIDL_ROOT : DIDL_FOLDER).replace("PORT", port);
            // The DIDL is escaped for XML with & replaced first, so the &lt; and &gt; added next
            // are not escaped twice; NumberReturned is always 2, even for the one-item folder.
            send(ex, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>"
                    + didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</Result><NumberReturned>2</NumberReturned></u:BrowseResponse></s:Body></s:Envelope>");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The search answer an SSDP M-SEARCH would bring back from this server. */
    public void announce(RegistryImpl registry) throws IOException {
        registry.received("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=100\r\nLOCATION: http://127.0.0.1:" + port()
                + "/desc.xml\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: " + UDN
                + "::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n", InetAddress.getByName("127.0.0.1"));
    }

    /** The NOTIFY the server multicasts when it leaves the network. */
    public void byebye(RegistryImpl registry) throws IOException {
        // Its USN carries the same UDN as announce, so the registry can match the device that is
        // leaving.
        registry.received("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: urn:schemas-upnp-org:device:MediaServer:1\r\n"
                + "NTS: ssdp:byebye\r\nUSN: " + UDN + "::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n", InetAddress.getByName("127.0.0.1"));
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sends the body as UTF-8 with its exact byte length, then closes the exchange to end the
     * response.
     */
    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
