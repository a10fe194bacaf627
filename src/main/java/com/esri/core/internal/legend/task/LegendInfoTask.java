package com.esri.core.internal.legend.task;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches a map service's legend (<serviceURL>/legend) and gives each of the layer infos the
 * legend entries that the service lists under its id. Layers that the service leaves out keep
 * their legend.
 */
public class LegendInfoTask extends ServiceTask<Boolean> {
  private static final long serialVersionUID = 1L;

  private final transient ArcGISLayerInfo[] layerInfos;

  public LegendInfoTask(ArcGISLayerInfo[] layerInfos, String serviceURL, UserCredentials credentials) {
    super(null, serviceURL, credentials);
    this.layerInfos = layerInfos;
  }

  /** True once the legend is read; false when the reply is not a legend object. */
  @Override
  public Boolean execute() throws Exception {
    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/legend", null, getServiceCredentials());
    try {
      if (!JsonUtils.isObjectStart(parser))
        return false;
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = parser.getCurrentName();
        parser.nextToken();
        if ("layers".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            ArcGISLayerInfo legendLayer = ArcGISLayerInfo.fromJson(parser);
            for (int i = 0; legendLayer != null && layerInfos != null && i < layerInfos.length; i++) {
              if (layerInfos[i].getId() == legendLayer.getId())
                layerInfos[i].setLegend(legendLayer.getLegend());
            }
          }
        } else {
          parser.skipChildren();
        }
      }
      return true;
    } finally {
      parser.close();
    }
  }
}
