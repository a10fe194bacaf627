/*
 * Base for WMTS request parameters. It holds the request name, a version that defaults to 1.0.0
 * and optional extra pairs, and turns them into the key-value map of an OGC KVP request.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.tasks.TaskParams;

import java.util.HashMap;
import java.util.Map;

public abstract class WMTSRequestParams extends TaskParams{
    private static final long serialVersionUID = 1L;

    protected String version = "1.0.0";
    protected String requestName;
    protected Map<String, String> extraParams;

    public WMTSRequestParams(String requestName) {
        this.requestName = requestName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        // The extra pairs are copied, so the caller's map is untouched. Service, Request and
        // Version are put after them and override extras with the same exact key; Version is left
        // out when it is null or empty.
        Map<String, String> params = (extraParams != null ? new HashMap<String, String>(extraParams) : new HashMap<String, String>());
        params.put("Service", "WMTS");
        params.put("Request", requestName);
        if (version != null && version.length() > 0) {
            params.put("Version", version);
        }

        return params;
    }

}
