package com.esri.core.portal;

/**
 * Who may see a portal's content.
 */
public enum PortalAccess {
  PRIVATE, ORGANIZATION, SHARED, PUBLIC;

  /**
   * Reads the portal's access text: "private", "shared", "public", and for the organization "org",
   * or "account" on a portal older than 1.6.2. Anything else gives null.
   */
  public static PortalAccess fromString(String text, boolean preVersion162) {
    if ("private".equalsIgnoreCase(text)) {
      return PRIVATE;
    } else if ("shared".equalsIgnoreCase(text)) {
      return SHARED;
    } else if ("public".equalsIgnoreCase(text)) {
      return PUBLIC;
    } else if ((preVersion162 ? "account" : "org").equalsIgnoreCase(text)) {
      return ORGANIZATION;
    }
    return null;
  }
}
