package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

import org.codehaus.jackson.JsonParser;

/**
 * A popup of a web map layer, with the URL of the layer that its features are queried from.
 */
public class WebMapPopupInfo {

  private final PopupInfo popupInfo;
  private String layerUrl;

  WebMapPopupInfo(PopupInfo popupInfo) {
    this.popupInfo = popupInfo;
  }

  public PopupInfo getPopupInfo() {
    return popupInfo;
  }

  public String getLayerUrl() {
    return layerUrl;
  }

  public void setLayerUrl(String layerUrl) {
    this.layerUrl = layerUrl;
  }

  /**
   * Reads a web map's "popupInfo" object; null when the parser is not on one.
   */
  public static WebMapPopupInfo fromJson(JsonParser parser) throws Exception {
    PopupInfo info = PopupInfo.fromJson(parser);
    return info == null ? null : new WebMapPopupInfo(info);
  }
}
