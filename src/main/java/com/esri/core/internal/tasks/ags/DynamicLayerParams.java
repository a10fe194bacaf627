/*
 * Builds the request parameters for a dynamic-layer request. generateRequestParams always adds
 * f=json, adds the layer's JSON when a layer info was given, and adds returnadvancedsymbols only
 * when that flag is true. The LinkedHashMap keeps the parameters in insertion order.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.internal.tasks.TaskParams;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLayerParams extends TaskParams {
  private static final long serialVersionUID = 1L;

  private DynamicLayerInfo layerInfo;
  private boolean returnAdvancedSymbols;

  public DynamicLayerParams() {
    returnAdvancedSymbols = false;
  }

  public DynamicLayerParams(DynamicLayerInfo dynamicLayerInfo) {
    this();
    layerInfo = dynamicLayerInfo;
  }

  public void setReturnAdvancedSymbols(boolean returnAdvancedSymbols) {
    this.returnAdvancedSymbols = returnAdvancedSymbols;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    Map<String, String> requestParams = new LinkedHashMap<String, String>();
    requestParams.put("f", "json");

    // The no-argument constructor leaves layerInfo null, so no layer parameter is sent.
    if (layerInfo != null) {
      requestParams.put("layer", layerInfo.toJson());
    }

    // The default false is never sent; true is sent as the string "true".
    if (returnAdvancedSymbols) {
      requestParams.put("returnadvancedsymbols", String.valueOf(returnAdvancedSymbols));
    }

    return requestParams;
  }

  @Override
  public boolean validate() {
    return false;
  }

}
