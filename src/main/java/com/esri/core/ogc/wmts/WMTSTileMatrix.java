package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Point;

/**
 * One level of a WMTS tile matrix set: its scale, the top left corner of its tiles, the tile size
 * in pixels and the number of tiles across and down.
 */
public class WMTSTileMatrix {
  String identifier;
  double scaleDenominator;
  Point topLeftCorner;
  int tileWidth;
  int tileHeight;
  int matrixWidth;
  int matrixHeight;

  void set(String tag, String text) {
    if (tag.equals("Identifier")) {
      identifier = text;
    } else if (tag.equals("ScaleDenominator")) {
      scaleDenominator = Double.parseDouble(text);
    } else if (tag.equals("TopLeftCorner")) {
      double[] xy = ElementReader.numbers(text);
      topLeftCorner = new Point(xy[0], xy[1]);
    } else if (tag.equals("TileWidth")) {
      tileWidth = Integer.parseInt(text);
    } else if (tag.equals("TileHeight")) {
      tileHeight = Integer.parseInt(text);
    } else if (tag.equals("MatrixWidth")) {
      matrixWidth = Integer.parseInt(text);
    } else if (tag.equals("MatrixHeight")) {
      matrixHeight = Integer.parseInt(text);
    }
  }

  public String getIdentifier() {
    return identifier;
  }

  public double getScaleDenominator() {
    return scaleDenominator;
  }

  public Point getTopLeftCorner() {
    return topLeftCorner;
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

  public int getMatrixWidth() {
    return matrixWidth;
  }

  public int getMatrixHeight() {
    return matrixHeight;
  }
}
