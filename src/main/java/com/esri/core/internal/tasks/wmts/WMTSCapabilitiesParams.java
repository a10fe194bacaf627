/*
 * Parameters for a WMTS GetCapabilities request. The base class supplies Service, Request and
 * Version, and this class adds an optional UpdateSequence and the service mode, REST by default,
 * which the capabilities task reads to decide whether any query parameters are sent.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.Map;

public class WMTSCapabilitiesParams extends WMTSRequestParams {
    private static final long serialVersionUID = 1L;

    private String updateSequence;
    private WMTSServiceMode serviceMode = WMTSServiceMode.REST;

    public WMTSCapabilitiesParams() {
        super("GetCapabilities");
    }

    public void setUpdateSequence(String updateSequence) {
        this.updateSequence = updateSequence;
    }

    public String getUpdateSequence() {
        return updateSequence;
    }

    public WMTSServiceMode getServiceMode() {
        return serviceMode;
    }

    // Default is REST mode
    public void setServiceMode (WMTSServiceMode mode) {
        serviceMode = mode;
    }

    @Override
    public boolean validate() {
        // Every parameter may be omitted
        return true;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        Map<String,String> params = super.generateRequestParams();
        // Left out when null or empty, so the key is sent only with a value.
        if (updateSequence != null && updateSequence.length() > 0) {
            params.put("UpdateSequence", updateSequence);
        }
        return params;
    }
}
