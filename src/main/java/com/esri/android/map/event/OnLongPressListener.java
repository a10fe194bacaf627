package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Hears a long press on a MapView, at its screen point.
 */
public interface OnLongPressListener extends Serializable {

  /**
   * @return true if the press is handled here, so that the map neither shows its magnifier nor
   *         starts dragging a callout.
   */
  boolean onLongPress(float x, float y);
}
