package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The base map of a web map or a portal: a title and the layers drawn under the operational ones.
 */
public class BaseMap {

  String title;
  final List<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();

  public String getTitle() {
    return title;
  }

  public List<WebMapLayer> getBaseMapLayers() {
    return baseMapLayers;
  }

  /**
   * Reads a "baseMap" object; null when the parser is not on one. Each of its layers is marked as
   * a base layer.
   */
  public static BaseMap fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    BaseMap baseMap = new BaseMap();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("title".equals(key)) {
        baseMap.title = parser.getText();
      } else if ("baseMapLayers".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          WebMapLayer layer = WebMapLayer.fromJson(parser);
          if (layer != null) {
            layer._isBaseLayer = true;
            baseMap.baseMapLayers.add(layer);
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return baseMap;
  }

  @Override
  public String toString() {
    return "BaseMap [title=" + title + ", baseMapLayers=" + baseMapLayers.size() + "]";
  }
}
