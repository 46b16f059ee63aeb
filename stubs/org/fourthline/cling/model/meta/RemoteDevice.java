// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class RemoteDevice {
    private final RemoteDeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon[] icons;
    private final RemoteService[] services;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details,
                        Icon[] icons, RemoteService[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icons = icons != null ? icons : new Icon[0];
        this.services = services != null ? services : new RemoteService[0];
        for (RemoteService service : this.services) service.setDevice(this);
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    public RemoteService[] getServices() {
        return services;
    }

    /** Resolves a URI of the description against URLBase, or else against the description's URL. */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        final URL base = details != null && details.getBaseURL() != null
                ? details.getBaseURL() : identity.getDescriptorURL();
        try {
            return new URL(base, relativeOrAbsoluteURI.toString());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URI: " + relativeOrAbsoluteURI, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDevice && ((RemoteDevice) o).identity.getUdn().equals(identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(RemoteDevice) " + identity.getUdn() + " " + (details != null ? details.getFriendlyName() : "");
    }
}
