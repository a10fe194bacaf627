/*
 * Builds the fixed GetCapabilities query. No VERSION is sent, so under WMS version negotiation the
 * server answers in a version of its choosing.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.tasks.TaskParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a WMS GetCapabilities request.
 */
public class RequestConfig extends TaskParams {
  private static final long serialVersionUID = 1L;

  @Override
  public Map<String, String> generateRequestParams() {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("SERVICE", "WMS");
    params.put("REQUEST", "GetCapabilities");
    return params;
  }
}
