package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Hears the zooms of a MapView: before a zoom starts and after it ends, at a screen point with its
 * factor (above 1 zooms in).
 */
public interface OnZoomListener extends Serializable {

  void preAction(float pivotX, float pivotY, double factor);

  void postAction(float pivotX, float pivotY, double factor);
}
