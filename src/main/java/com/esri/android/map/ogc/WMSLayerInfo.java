/*
 * A mutable holder that WMSLayer fills in two ways: its flat-list path sets only the name, title
 * and description and leaves the rest null, while buildLayerInfos sets every field and links the
 * sublayers.
 */
package com.esri.android.map.ogc;

import com.esri.core.geometry.Envelope;

import java.util.List;

/**
 * One layer of a WMS service: its name (what GetMap asks for), title, description, extent in
 * longitude and latitude, SRS names and child layers.
 */
public class WMSLayerInfo {
  /**
   * Can be null. WMSLayer leaves unnamed layers out of its default GetMap layer list.
   */
  private String name;
  private String title;
  private String description;
  private Envelope extent;
  private List<String> spatialReferences;
  private List<WMSLayerInfo> subLayers;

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

  public Envelope getExtent() {
    return extent;
  }

  public void setExtent(Envelope extent) {
    this.extent = extent;
  }

  public List<String> getSpatialReferences() {
    return spatialReferences;
  }

  public void setSpatialReferences(List<String> spatialReferences) {
    // The list is stored as given, not copied, so later changes to the caller's list show here.
    this.spatialReferences = spatialReferences;
  }

  public List<WMSLayerInfo> getSubLayers() {
    return subLayers;
  }

  /**
   * buildLayerInfos places these same child objects in its flat result too, so each layer can be
   * reached both ways.
   */
  public void setSubLayers(List<WMSLayerInfo> subLayers) {
    this.subLayers = subLayers;
  }
}
