/*
 * Holds the inclusive row and column range that one layer has tiles in within one tile matrix;
 * package code fills it through set, one child element at a time.
 */
package com.esri.core.ogc.wmts;

/**
 * The rows and columns, inclusive, of one tile matrix that a WMTS layer has tiles in.
 */
public class WMTSTileMatrixLimits {
  String tileMatrix;
  int minTileRow;
  int maxTileRow;
  int minTileCol;
  int maxTileCol;

  /**
   * Unknown tags are ignored; a non-numeric value throws NumberFormatException, and a bound that
   * is never given stays 0.
   */
  void set(String tag, String text) {
    if (tag.equals("TileMatrix"))
      tileMatrix = text;
    else if (tag.equals("MinTileRow"))
      minTileRow = Integer.parseInt(text);
    else if (tag.equals("MaxTileRow"))
      maxTileRow = Integer.parseInt(text);
    else if (tag.equals("MinTileCol"))
      minTileCol = Integer.parseInt(text);
    else if (tag.equals("MaxTileCol"))
      maxTileCol = Integer.parseInt(text);
  }

  public String getTileMatrix() {
    return tileMatrix;
  }

  public int getMinTileRow() {
    return minTileRow;
  }

  public int getMaxTileRow() {
    return maxTileRow;
  }

  public int getMinTileCol() {
    return minTileCol;
  }

  public int getMaxTileCol() {
    return maxTileCol;
  }
}
