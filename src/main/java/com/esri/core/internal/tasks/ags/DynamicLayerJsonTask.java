/*
 * Fetches a service's JSON response and returns it re-serialized as a string. execute delegates to
 * fetchJson, which sends the request through ServiceRequestHandler2, optionally with parameters
 * built from a DynamicLayerParams input. It then reads the full tree from the returned parser and
 * closes the parser whether or not reading succeeds.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class DynamicLayerJsonTask extends ServiceTask {

    private static final long serialVersionUID = 1L;

    public DynamicLayerJsonTask(DynamicLayerParams layerParams, String serviceURL, UserCredentials credentials,
            TaskListener<String> listener) {
        super(layerParams, serviceURL, credentials, listener);
    }

    public DynamicLayerJsonTask(String serviceURL, UserCredentials credentials) {
        super(null, serviceURL, credentials);
    }

    public DynamicLayerJsonTask(DynamicLayerParams layerParams, String serviceURL, UserCredentials credentials) {
        super(layerParams, serviceURL, credentials);
    }

    public String fetchJson() throws Exception {
        String info = null;
        // The two-argument constructor leaves actionInput null, so null is passed in place of a
        // parameter map.
        JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL,
                actionInput != null ? actionInput.generateRequestParams() : null, getServiceCredentials());
        try {
            // readTree reads the whole response before the parser is closed below.
            info = JsonUtils.readTree(parser).toString();
        } finally {
            parser.close();
        }
        return info;
    }

    @Override
    public Object execute() throws Exception {
        return fetchJson();
    }

}
