// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.net.URI;

/** Reads a DIDL-Lite document (the Result of a ContentDirectory Browse). */
public class DIDLParser {

    /**
     * Builds plain Item and Container objects from a DIDL-Lite string, keeping only the id, title,
     * upnp:class, album art URI, artist and album of each object, and each res URL with its
     * duration; Cling's parser reads many more attributes, such as a res element's protocolInfo
     * and an object's parentID.
     */
    public DIDLContent parse(String xml) throws Exception {
        if (xml == null || xml.length() == 0) throw new IllegalArgumentException("Null or empty XML");
        final Document doc = XMLUtil.parse(xml);
        final DIDLContent content = new DIDLContent();
        for (Element e : XMLUtil.children(doc.getDocumentElement(), null)) {
            final String name = XMLUtil.localName(e);
            if ("container".equals(name)) {
                final Container container = new Container();
                readObject(e, container);
                content.addContainer(container);
            } else if ("item".equals(name)) {
                final Item item = new Item();
                readObject(e, item);
                for (Element res : XMLUtil.children(e, "res")) {
                    final String duration = res.hasAttribute("duration") ? res.getAttribute("duration") : null;
                    item.addResource(new Res(res.getTextContent().trim(), duration));
                }
                content.addItem(item);
            }
        }
        return content;
    }

    private static void readObject(Element e, DIDLObject object) {
        object.setId(e.getAttribute("id"));
        object.setTitle(XMLUtil.childText(e, "title"));
        final String clazz = XMLUtil.childText(e, "class");
        if (clazz != null) object.setClazz(new DIDLObject.Class(clazz));
        for (Element p : XMLUtil.children(e, null)) {
            final String name = XMLUtil.localName(p);
            final String text = p.getTextContent().trim();
            if ("albumArtURI".equals(name)) {
                try {
                    object.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(text.replace(" ", "%20"))));
                } catch (IllegalArgumentException ignored) {
                }
            } else if ("artist".equals(name)) {
                object.addProperty(new DIDLObject.Property.UPNP.ARTIST(
                        new PersonWithRole(text, p.hasAttribute("role") ? p.getAttribute("role") : null)));
            } else if ("album".equals(name)) {
                object.addProperty(new DIDLObject.Property.UPNP.ALBUM(text));
            }
        }
    }
}
