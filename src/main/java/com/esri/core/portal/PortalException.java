package com.esri.core.portal;

/**
 * A portal request, or a portal document such as a web map, that could not be used.
 */
public class PortalException extends Exception {
  private static final long serialVersionUID = 1L;

  public PortalException(String message) {
    super(message);
  }

  public PortalException(String message, Throwable cause) {
    super(message, cause);
  }
}
