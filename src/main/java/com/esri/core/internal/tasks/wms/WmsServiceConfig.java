package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a WMS layer needs to know of its service: the version, the GetMap URL and image formats,
 * the SRS names, the default SRS with its extent, and the layers, as a tree read from the
 * capabilities or as a flat list given by a web map.
 */
public class WmsServiceConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  private String version;
  private String mapUrl;
  private List<String> srsNames = new ArrayList<String>();
  private final List<String> imageFormats = new ArrayList<String>();
  private SpatialRefUtils defaultSrs = new SpatialRefUtils();
  private WmsLayerInfoData rootLayer;
  private List<WmsLayerInfoData> layers;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /** The URL that GetMap requests go to, or null when the service names none. */
  public String getMapUrl() {
    return mapUrl;
  }

  public void setMapUrl(String mapUrl) {
    this.mapUrl = mapUrl;
  }

  public List<String> getSrsNames() {
    return srsNames;
  }

  public void setSpatialReferences(List<String> srsNames) {
    this.srsNames = srsNames;
  }

  public List<String> getImageFormats() {
    return imageFormats;
  }

  public SpatialRefUtils getDefaultSrs() {
    return defaultSrs;
  }

  public void setSpatialRefInfo(SpatialRefUtils defaultSrs) {
    this.defaultSrs = defaultSrs;
  }

  /** The spatial reference of the default SRS, or null when it has no id. */
  public SpatialReference getSpatialReference() {
    int wkid = SpatialRefUtils.toWkid(defaultSrs.getName());
    return wkid > 0 ? SpatialReference.create(wkid) : null;
  }

  /** The extent in the default SRS. */
  public Envelope getExtent() {
    return defaultSrs.getExtent();
  }

  public WmsLayerInfoData getRootLayer() {
    return rootLayer;
  }

  public void setRootLayer(WmsLayerInfoData rootLayer) {
    this.rootLayer = rootLayer;
  }

  /** The flat layer list of a web map; null for a service read from its capabilities. */
  public List<WmsLayerInfoData> getLayers() {
    return layers;
  }

  public void setLayerInfos(List<WmsLayerInfoData> layers) {
    this.layers = layers;
  }

  /**
   * The layer's extent in the SRS: the bounding box that the layer gives in it, else its
   * longitude and latitude extent projected into the spatial reference. The boxes know the axis
   * order of the version they were read in.
   */
  public Envelope getLayerExtent(WmsLayerInfoData layer, String srsName, SpatialReference sr, String version) {
    for (SpatialRefUtils box : layer.getBoundingBoxes()) {
      if (box.getName().equals(srsName))
        return box.getExtent();
    }
    if (layer.getExtent() == null)
      return null;
    return (Envelope) GeometryEngine.project(layer.getExtent(), SpatialReference.create(4326), sr);
  }
}
