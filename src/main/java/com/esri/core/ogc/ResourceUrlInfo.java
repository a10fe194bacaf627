package com.esri.core.ogc;

/**
 * A resource URL template of an OGC service layer, such as the REST URL of a WMTS layer's tiles
 * with placeholders like {TileMatrix}, for one resource type and format.
 */
public class ResourceUrlInfo {
  private final String format;
  private final String resourceType;
  private final String template;

  public ResourceUrlInfo(String format, String resourceType, String template) {
    this.format = format;
    this.resourceType = resourceType;
    this.template = template;
  }

  public String getFormat() {
    return format;
  }

  public String getResourceType() {
    return resourceType;
  }

  public String getTemplate() {
    return template;
  }
}
