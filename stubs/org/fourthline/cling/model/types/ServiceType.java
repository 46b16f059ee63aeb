// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.types;

public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Parses "urn:NAMESPACE:service:TYPE:VERSION". */
    public static ServiceType valueOf(String s) {
        final String[] parts = s.trim().split(":");
        if (parts.length >= 5 && parts[0].equalsIgnoreCase("urn")) {
            int version = 1;
            try {
                version = Integer.parseInt(parts[4]);
            } catch (NumberFormatException ignored) {
            }
            return new ServiceType(parts[1], parts[3], version);
        }
        return new ServiceType("", s.trim(), 1);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
