// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation<S extends Service> {
    private final Action<S> action;
    private final Map<String, ActionArgumentValue> input = new LinkedHashMap<>();
    private final Map<String, ActionArgumentValue> output = new LinkedHashMap<>();

    public ActionInvocation(Action<S> action) {
        this.action = action;
    }

    public Action<S> getAction() {
        return action;
    }

    /** Inputs are sent in the order they are set. */
    public void setInput(String argumentName, Object value) {
        input.put(argumentName, new ActionArgumentValue(argumentName, value));
    }

    public Map<String, ActionArgumentValue> getInputMap() {
        return input;
    }

    public void setOutput(String argumentName, Object value) {
        output.put(argumentName, new ActionArgumentValue(argumentName, value));
    }

    public ActionArgumentValue getOutput(String argumentName) {
        return output.get(argumentName);
    }
}
