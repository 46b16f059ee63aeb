// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds an object's id, title, upnp:class and a list of album, album-art and artist properties
 * that are read back by their type; this stub keeps no parent ID or restricted flag, both of which
 * Cling's DIDLObject carries.
 */
public abstract class DIDLObject {

    public static class Class {
        protected String value;

        public Class(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** True when the object's upnp:class is exactly this class. */
        public boolean equals(DIDLObject instance) {
            // Only exact matches count here, whereas Cling's Class can also be set to match
            // derived classes, such as a music track against the audio item class.
            return instance != null && instance.getClazz() != null && value.equals(instance.getClazz().getValue());
        }
    }

    public abstract static class Property<V> {
        private final V value;

        protected Property(V value) {
            this.value = value;
        }

        public V getValue() {
            return value;
        }

        public static class UPNP {
            public static class ALBUM extends Property<String> {
                public ALBUM(String value) {
                    super(value);
                }
            }

            public static class ALBUM_ART_URI extends Property<URI> {
                public ALBUM_ART_URI(URI value) {
                    super(value);
                }
            }

            public static class ARTIST extends Property<PersonWithRole> {
                public ARTIST(PersonWithRole value) {
                    super(value);
                }
            }
        }
    }

    protected String id;
    protected String title;
    protected Class clazz;
    protected List<Property> properties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Class getClazz() {
        return clazz;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    public void addProperty(Property property) {
        if (property != null) properties.add(property);
    }

    public boolean hasProperty(java.lang.Class<? extends Property> propertyClass) {
        for (Property p : properties) {
            if (propertyClass.isInstance(p)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <V> V getFirstPropertyValue(java.lang.Class<? extends Property<V>> propertyClass) {
        for (Property p : properties) {
            if (propertyClass.isInstance(p)) return (V) p.getValue();
        }
        return null;
    }
}
