// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.types;

public class DeviceType extends UrnType {

    public DeviceType(String namespace, String type, int version) {
        super(namespace, type, version, "device");
    }

    /** Parses "urn:NAMESPACE:device:TYPE:VERSION". */
    public static DeviceType valueOf(String s) {
        return parse(s, DeviceType::new);
    }

    public String getNamespace() {
        return namespace;
    }
}
