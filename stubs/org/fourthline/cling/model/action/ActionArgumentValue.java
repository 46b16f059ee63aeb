// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.action;

public class ActionArgumentValue {
    private final String name;
    private final Object value;

    public ActionArgumentValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
