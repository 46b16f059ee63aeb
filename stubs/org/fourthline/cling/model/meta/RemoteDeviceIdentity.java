// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

import java.net.InetAddress;
import java.net.URL;

public class RemoteDeviceIdentity {
    private final UDN udn;
    private final Integer maxAgeSeconds;
    private final URL descriptorURL;
    private final InetAddress discoveredOnLocalAddress;

    public RemoteDeviceIdentity(UDN udn, Integer maxAgeSeconds, URL descriptorURL, InetAddress discoveredOnLocalAddress) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
        this.descriptorURL = descriptorURL;
        this.discoveredOnLocalAddress = discoveredOnLocalAddress;
    }

    public UDN getUdn() {
        return udn;
    }

    public Integer getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    public InetAddress getDiscoveredOnLocalAddress() {
        return discoveredOnLocalAddress;
    }
}
