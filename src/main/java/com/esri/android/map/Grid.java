package com.esri.android.map;

/**
 * The grid of a {@link MapView}, drawn by the map surface behind the layers. Its color and line
 * size are set through {@link MapView#setMapBackground(int, int, float, float)}.
 */
public class Grid {

  final MapSurface surface;

  Grid(MapSurface surface) {
    this.surface = surface;
  }
}
