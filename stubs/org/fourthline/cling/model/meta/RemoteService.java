// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RemoteService extends Service {
    private final URI controlURI;
    private final List<Action<RemoteService>> actions = new ArrayList<>();
    private RemoteDevice device;

    public RemoteService(ServiceType serviceType, URI controlURI, String[] actionNames) {
        super(serviceType);
        this.controlURI = controlURI;
        if (actionNames != null) {
            for (String name : actionNames) {
                actions.add(new Action<RemoteService>(name, this));
            }
        }
    }

    void setDevice(RemoteDevice device) {
        this.device = device;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    public URI getControlURI() {
        return controlURI;
    }

    @SuppressWarnings("unchecked")
    public Action<RemoteService>[] getActions() {
        return actions.toArray(new Action[0]);
    }

    public Action<RemoteService> getAction(String name) {
        for (Action<RemoteService> action : actions) {
            if (action.getName().equals(name)) return action;
        }
        return null;
    }
}
