package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One entry of a web map layer's "layers": a sub-layer of a map service, a WMS layer, or a layer of
 * a feature collection with its features.
 */
public class WebMapSubLayer {

  /** -1 when the JSON gives no id. */
  int layerId = -1;
  String name;
  String title;
  String legendURL;
  String layerURL;
  /** The "layerDefinition" object as JSON text. */
  String layerDefinition;
  FeatureSet featureSet;
  WebMapPopupInfo popupInfo;
  boolean showLegend = true;
  private boolean legendDefined;

  public int getLayerId() {
    return layerId;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public String getLegendURL() {
    return legendURL;
  }

  public String getLayerURL() {
    return layerURL;
  }

  public String getLayerDefinition() {
    return layerDefinition;
  }

  public FeatureSet getFeatureSet() {
    return featureSet;
  }

  public WebMapPopupInfo getWebMapPopupInfo() {
    return popupInfo;
  }

  public boolean isShowLegend() {
    return showLegend;
  }

  /**
   * True when the JSON gave "showLegend"; otherwise the parent layer's setting applies.
   */
  public boolean isLegendDefined() {
    return legendDefined;
  }

  /**
   * Reads one sub-layer object; null when the parser is not on one.
   */
  public static WebMapSubLayer fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    WebMapSubLayer layer = new WebMapSubLayer();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(key)) {
        layer.layerId = parser.getIntValue();
      } else if ("name".equals(key)) {
        layer.name = parser.getText();
      } else if ("title".equals(key)) {
        layer.title = parser.getText();
      } else if ("legendUrl".equalsIgnoreCase(key)) {
        layer.legendURL = parser.getText();
      } else if ("layerUrl".equalsIgnoreCase(key)) {
        layer.layerURL = parser.getText();
      } else if ("layerDefinition".equals(key)) {
        layer.layerDefinition = JsonUtils.readTree(parser).toString();
      } else if ("featureSet".equals(key)) {
        layer.featureSet = FeatureSet.fromJson(parser, false, -1);
      } else if ("popupInfo".equals(key)) {
        layer.popupInfo = WebMapPopupInfo.fromJson(parser);
      } else if ("showLegend".equals(key)) {
        layer.showLegend = parser.getBooleanValue();
        layer.legendDefined = true;
      } else {
        parser.skipChildren();
      }
    }
    return layer;
  }
}
