package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Features that a web map holds itself rather than fetching from a service: a list of layers, each
 * with its layer definition and feature set.
 */
public class FeatureCollection {

  private final List<WebMapSubLayer> layers = new ArrayList<WebMapSubLayer>();

  public List<WebMapSubLayer> getLayers() {
    return layers;
  }

  /**
   * Reads a "featureCollection" object; null when the parser is not on one.
   */
  public static FeatureCollection fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser)) {
      return null;
    }
    FeatureCollection collection = new FeatureCollection();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("layers".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          collection.layers.add(WebMapSubLayer.fromJson(parser));
        }
      } else {
        parser.skipChildren();
      }
    }
    return collection;
  }
}
