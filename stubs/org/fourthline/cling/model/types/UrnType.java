// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.types;

/** What DeviceType and ServiceType share: "urn:NAMESPACE:KIND:TYPE:VERSION". */
abstract class UrnType {
    interface Factory<T> {
        T create(String namespace, String type, int version);
    }

    final String namespace;
    final String type;
    final int version;
    private final String kind;

    UrnType(String namespace, String type, int version, String kind) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
        this.kind = kind;
    }

    /** Parses "urn:NAMESPACE:KIND:TYPE:VERSION"; any other text is a type of version 1 without namespace. */
    static <T> T parse(String s, Factory<T> factory) {
        final String[] parts = s.trim().split(":");
        if (parts.length >= 5 && parts[0].equalsIgnoreCase("urn")) {
            int version = 1;
            try {
                version = Integer.parseInt(parts[4]);
            } catch (NumberFormatException ignored) {
            }
            return factory.create(parts[1], parts[3], version);
        }
        return factory.create("", s.trim(), 1);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":" + kind + ":" + type + ":" + version;
    }
}
