// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** XML helpers shared by the description, SOAP and DIDL-Lite readers. */
public class XMLUtil {

    public static Document parse(InputStream in) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    public static Document parse(String xml) throws Exception {
        return parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
    }

    /** Element name without any namespace prefix. */
    public static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            final int colon = name.indexOf(':');
            if (colon >= 0) name = name.substring(colon + 1);
        }
        return name;
    }

    public static List<Element> children(Node parent, String name) {
        final List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        final NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            final Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public static Element child(Node parent, String name) {
        final List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String childText(Node parent, String name) {
        final Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    public static String escape(String text) {
        if (text == null) return "";
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
