// Stand-in for Cling 2 (org.fourthline.cling:cling-core / cling-support 2.1, not served here): a small working
// UPnP control point holding only the members the app calls (SSDP search for MediaServer devices, reading
// their description, ContentDirectory Browse over SOAP, DIDL-Lite parsing).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Invokes one action over SOAP when run (the control point runs it on its executor). */
public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    /**
     * Runs the call on the calling thread with its own HttpURLConnection and needs no control
     * point, unlike Cling, which throws IllegalStateException when run without one and sends
     * through the control point's protocol factory.
     */
    @Override
    public void run() {
        // Only remote services are invoked; Cling also runs actions on local services in-process,
        // so anything else lands in failure here.
        if (actionInvocation == null || actionInvocation.getAction() == null
                || !(actionInvocation.getAction().getService() instanceof RemoteService)) {
            failure(actionInvocation, null, "Error: no action to invoke");
            return;
        }
        final RemoteService service = (RemoteService) actionInvocation.getAction().getService();
        final String actionName = actionInvocation.getAction().getName();
        final String serviceType = service.getServiceType().toString();
        HttpURLConnection connection = null;
        try {
            final StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(actionName).append(" xmlns:u=\"").append(serviceType).append("\">");
            for (Object o : actionInvocation.getInputMap().values()) {
                final ActionArgumentValue arg = (ActionArgumentValue) o;
                body.append('<').append(arg.getName()).append('>')
                    .append(XMLUtil.escape(arg.toString()))
                    .append("</").append(arg.getName()).append('>');
            }
            body.append("</u:").append(actionName).append("></s:Body></s:Envelope>");
            final byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

            final URL controlURL = service.getDevice().normalizeURI(service.getControlURI());
            connection = (HttpURLConnection) controlURL.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + actionName + "\"");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            final int status = connection.getResponseCode();
            final String reason = connection.getResponseMessage();
            final InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
            Document doc = null;
            if (in != null) {
                try (InputStream stream = in) {
                    doc = XMLUtil.parse(stream);
                } catch (Exception parseError) {
                    doc = null;
                }
            }
            final Element soapBody = doc != null ? XMLUtil.child(doc.getDocumentElement(), "Body") : null;
            if (status < 300 && soapBody != null) {
                final Element response = XMLUtil.child(soapBody, null);
                if (response != null && !"Fault".equals(XMLUtil.localName(response))) {
                    for (Element out : XMLUtil.children(response, null)) {
                        actionInvocation.setOutput(XMLUtil.localName(out), out.getTextContent());
                    }
                    success(actionInvocation);
                    return;
                }
            }
            String message = "Error: " + status + " " + reason;
            if (soapBody != null) {
                final Element fault = XMLUtil.child(soapBody, "Fault");
                final Element detail = fault != null ? XMLUtil.child(fault, "detail") : null;
                final Element upnpError = detail != null ? XMLUtil.child(detail, "UPnPError") : null;
                if (upnpError != null) {
                    message = "Error: " + XMLUtil.childText(upnpError, "errorCode") + " "
                            + XMLUtil.childText(upnpError, "errorDescription");
                }
            }
            failure(actionInvocation, new UpnpResponse(status, reason), message);
        } catch (Exception e) {
            failure(actionInvocation, null, "Error: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
