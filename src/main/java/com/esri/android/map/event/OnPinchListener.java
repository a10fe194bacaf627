package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Hears the pinches of a MapView: before and after two fingers go down, move and lift, with their
 * screen points and the zoom factor so far.
 */
public interface OnPinchListener extends Serializable {

  void prePointersDown(float x1, float y1, float x2, float y2, double factor);

  void postPointersDown(float x1, float y1, float x2, float y2, double factor);

  void prePointersMove(float x1, float y1, float x2, float y2, double factor);

  void postPointersMove(float x1, float y1, float x2, float y2, double factor);

  void prePointersUp(float x1, float y1, float x2, float y2, double factor);

  void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
