/*
 * Fetches the description of a portal. The constructor picks the endpoint path from the portal's
 * isPreVersion162 flag. fetchPortalInfo sends the input's parameters there and builds a PortalInfo
 * from the response, using the input's portal object. It closes the parser afterwards.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;

import org.codehaus.jackson.JsonParser;

public class PortalInfoTask extends ServiceTask {
    private static final long serialVersionUID = 1L;

    public PortalInfoTask(PortalActionInput input, String portalURL, UserCredentials credentials) {
        this(input, portalURL, credentials, null);
    }

    public PortalInfoTask(PortalActionInput input, String portalURL, UserCredentials credentials,
            TaskListener<PortalInfo> listener) {
        // The input and its portal are dereferenced while building the URL, so neither may be
        // null.
        super(input, buildUrl(portalURL, input.portal.isPreVersion162()), credentials, listener);
    }

    private final static String buildUrl(String url, boolean isPreVersion162) {
        // Example: portal URL P gives P/accounts/self when isPreVersion162 is true and
        // P/portals/self otherwise.
        String path = isPreVersion162 ? "/accounts/self"
                : "/portals/self";
        return url + path;
    }

    public PortalInfo fetchPortalInfo() throws Exception {
        PortalInfo info = null;
        JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
                getServiceCredentials());

        try {
            // The cast back to PortalActionInput relies on the constructor having received one.
            info = PortalInfo.fromJson(parser, ((PortalActionInput)getActionInput()).portal);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        return info;
    }

    @Override
    public Object execute() throws Exception {
        return fetchPortalInfo();
    }

}
