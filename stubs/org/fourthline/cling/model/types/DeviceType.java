// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Parses "urn:NAMESPACE:device:TYPE:VERSION". */
    public static DeviceType valueOf(String s) {
        final String[] parts = s.trim().split(":");
        if (parts.length >= 5 && parts[0].equalsIgnoreCase("urn")) {
            int version = 1;
            try {
                version = Integer.parseInt(parts[4]);
            } catch (NumberFormatException ignored) {
            }
            return new DeviceType(parts[1], parts[3], version);
        }
        return new DeviceType("", s.trim(), 1);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
