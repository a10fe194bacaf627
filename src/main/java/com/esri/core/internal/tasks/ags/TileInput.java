package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;

import java.util.HashMap;
import java.util.Map;

/**
 * The address of one cached tile: its level, row and column, which go into the tile URL's path.
 */
public class TileInput extends TaskParams {
  private static final long serialVersionUID = 1L;

  final int level;
  final int row;
  final int column;

  public TileInput(int level, int column, int row) {
    this.level = level;
    this.column = column;
    this.row = row;
  }

  /** The tile's address is in the path, so no query parameters are sent. */
  @Override
  public Map<String, String> generateRequestParams() {
    return new HashMap<String, String>();
  }
}
