package com.esri.core.tasks.na;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

/**
 * A stop of a route: a graphic of a point, without a symbol.
 */
public class StopGraphic extends Graphic {

  private static final long serialVersionUID = 1L;

  public StopGraphic(Point point) {
    super(point, null);
  }
}
