package com.esri.core.internal.value;

/**
 * One feature of a KML document: a folder, placemark, network link or ground overlay, with the id
 * that the document's reader gave it.
 */
public class KMLFeatureInfo {

  public enum Type {
    FOLDER, NETWORK_LINK, GROUND_OVERLAY, POINT, LINE, POLYGON
  }

  private final int id;
  private final Type type;
  private final String name;
  private boolean visible = true;
  private String description;
  private String summary;

  public KMLFeatureInfo(int id, Type type, String name) {
    this.id = id;
    this.type = type;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public Type getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The feature's short text (its Snippet). */
  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }
}
