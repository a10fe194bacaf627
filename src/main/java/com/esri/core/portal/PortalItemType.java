package com.esri.core.portal;

/**
 * The type of a portal item, as the portal names it in an item's "type".
 */
public enum PortalItemType {
  WEBMAP("Web Map"), MAP_SERVICE("Map Service"), FEATURE_SERVICE("Feature Service"), CSV("CSV");

  private final String value;

  PortalItemType(String value) {
    this.value = value;
  }

  /**
   * Gives null for a type name that none of the values has.
   */
  public static PortalItemType fromString(String text) {
    for (PortalItemType type : values()) {
      if (type.value.equals(text)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}
