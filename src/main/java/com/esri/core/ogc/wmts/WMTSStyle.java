/*
 * Holds one WMTS layer style: a default flag fixed at construction, plus package-private
 * identifier and title with getters only.
 */
package com.esri.core.ogc.wmts;

/**
 * A style of a WMTS layer.
 */
public class WMTSStyle {
  String identifier;
  String title;
  final boolean isDefault;

  WMTSStyle(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getTitle() {
    return title;
  }

  public boolean isDefault() {
    return isDefault;
  }
}
