package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.wmts.WMTSCapabilitiesParams;
import com.esri.core.internal.tasks.wmts.WMTSCapabilitiesTask;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A WMTS service as its capabilities describe it: title, version, layers and tile matrix sets by
 * identifier, and the URL that KVP GetTile requests go to.
 */
public class WMTSServiceInfo {
  private String serviceUrl;
  private String title;
  private String abstractText;
  private String version;
  private String kvpTileRequestUrl;
  private final Map<String, WMTSLayerInfo> layers = new LinkedHashMap<String, WMTSLayerInfo>();
  private final Map<String, WMTSTileMatrixSet> tileMatrixSets = new LinkedHashMap<String, WMTSTileMatrixSet>();

  /** Fetches and reads the capabilities of the service at the URL, asked in the mode. */
  public static WMTSServiceInfo fetch(String url, UserCredentials credentials, WMTSServiceMode mode) throws Exception {
    WMTSCapabilitiesParams params = new WMTSCapabilitiesParams();
    params.setServiceMode(mode);
    WMTSServiceInfo info = new WMTSCapabilitiesTask(params, url, credentials).fetchCapabilities();
    info.serviceUrl = url;
    return info;
  }

  /** The URL the capabilities were fetched from. */
  public String getServiceUrl() {
    return serviceUrl;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAbstract() {
    return abstractText;
  }

  public void setAbstract(String abstractText) {
    this.abstractText = abstractText;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getKVPTileRequestURL() {
    return kvpTileRequestUrl;
  }

  public void setKVPTileRequestURL(String url) {
    this.kvpTileRequestUrl = url;
  }

  public void addLayer(String identifier, WMTSLayerInfo layer) {
    layers.put(identifier, layer);
  }

  public WMTSLayerInfo getLayerInfo(String identifier) {
    return layers.get(identifier);
  }

  public List<WMTSLayerInfo> getLayerInfos() {
    return new ArrayList<WMTSLayerInfo>(layers.values());
  }

  public void addTileMatrixSet(String identifier, WMTSTileMatrixSet tileMatrixSet) {
    tileMatrixSets.put(identifier, tileMatrixSet);
  }

  public WMTSTileMatrixSet getTileMatrixSet(String identifier) {
    return tileMatrixSets.get(identifier);
  }
}
