// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.registry.RegistryImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ControlPointImpl implements ControlPoint {

    private static final int MX = 3;

    private final RegistryImpl registry;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ControlPointImpl(RegistryImpl registry) {
        this.registry = registry;
    }

    @Override
    public void search() {
        // Unlike Cling's search(), which looks for all devices (ssdp:all), this sends two M-SEARCH
        // packets for MediaServer:1 only and reads the replies on its own socket until MX + 1
        // seconds pass; without a network nothing is reported.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String message = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + RegistryImpl.SSDP_ADDRESS + ":" + RegistryImpl.SSDP_PORT + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: " + MX + "\r\n"
                        + "ST: " + RegistryImpl.MEDIA_SERVER_TYPE + "1\r\n"
                        + "\r\n";
                try (DatagramSocket socket = new DatagramSocket()) {
                    final byte[] data = message.getBytes(StandardCharsets.US_ASCII);
                    final InetAddress group = InetAddress.getByName(RegistryImpl.SSDP_ADDRESS);
                    for (int i = 0; i < 2; i++) {
                        socket.send(new DatagramPacket(data, data.length, group, RegistryImpl.SSDP_PORT));
                    }
                    final long end = System.currentTimeMillis() + (MX + 1) * 1000L;
                    final byte[] buffer = new byte[8192];
                    while (System.currentTimeMillis() < end) {
                        socket.setSoTimeout((int) Math.max(1L, end - System.currentTimeMillis()));
                        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException timeout) {
                            break;
                        }
                        registry.received(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                                packet.getAddress());
                    }
                } catch (Exception ignored) {
                    // no network: nothing is found
                }
            }
        });
    }

    @Override
    public Future execute(ActionCallback callback) {
        return executor.submit(callback);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
