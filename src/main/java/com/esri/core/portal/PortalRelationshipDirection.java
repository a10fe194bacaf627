package com.esri.core.portal;

/**
 * Which end of a relationship the given item is: forward from the origin item, reverse from the
 * destination item.
 */
public enum PortalRelationshipDirection {
  FORWARD("forward"), REVERSE("reverse");

  private final String value;

  PortalRelationshipDirection(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
