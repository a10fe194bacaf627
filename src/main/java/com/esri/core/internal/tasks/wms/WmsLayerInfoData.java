package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One layer of a WMS service as its capabilities describe it, with its child layers.
 */
public class WmsLayerInfoData implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  private String title;
  private String description;
  private String legendUrl;
  /** The layer's extent in longitude and latitude. */
  private Envelope extent;
  private final List<String> spatialReferences = new ArrayList<String>();
  private final List<SpatialRefUtils> boundingBoxes = new ArrayList<SpatialRefUtils>();
  private final List<WmsLayerInfoData> subLayers = new ArrayList<WmsLayerInfoData>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLegendUrl() {
    return legendUrl;
  }

  public void setLegendUrl(String legendUrl) {
    this.legendUrl = legendUrl;
  }

  public Envelope getExtent() {
    return extent;
  }

  public void setExtent(Envelope extent) {
    this.extent = extent;
  }

  /** The SRS names that the layer lists itself. */
  public List<String> getSpatialReferences() {
    return spatialReferences;
  }

  /** The layer's bounding boxes, one per SRS that it gives one in. */
  public List<SpatialRefUtils> getBoundingBoxes() {
    return boundingBoxes;
  }

  public List<WmsLayerInfoData> getSubLayers() {
    return subLayers;
  }
}
