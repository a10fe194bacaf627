package com.esri.core.portal;

/**
 * Whether a portal serves one organization or many.
 */
public enum PortalMode {
  SINGLETENANT, MULTITENANT;

  /**
   * Reads "singletenant" or "multitenant" in any case; anything else gives null.
   */
  public static PortalMode fromString(String text) {
    for (PortalMode mode : values()) {
      if (mode.name().equalsIgnoreCase(text)) {
        return mode;
      }
    }
    return null;
  }
}
