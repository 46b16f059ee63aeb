// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.types;

public class UDN {
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    /** Parses "uuid:..." as found in a description or an SSDP USN header. */
    public static UDN valueOf(String udnString) {
        String s = udnString.trim();
        final int sep = s.indexOf("::");
        if (sep >= 0) s = s.substring(0, sep);
        if (s.regionMatches(true, 0, "uuid:", 0, 5)) s = s.substring(5);
        return new UDN(s);
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN) o).identifierString.equals(identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
