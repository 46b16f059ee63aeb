// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.message;

public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return statusCode + " " + statusMessage;
    }
}
