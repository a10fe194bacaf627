package com.esri.core.portal;

/**
 * A kind of relationship between two portal items, as the portal names it in requests.
 */
public enum PortalRelationshipType {
  /** A web map and a service that it shows. */
  MAP2SERVICE("Map2Service");

  private final String value;

  PortalRelationshipType(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
