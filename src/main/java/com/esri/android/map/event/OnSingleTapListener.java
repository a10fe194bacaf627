package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Hears a single tap on a MapView, at its screen point.
 */
public interface OnSingleTapListener extends Serializable {

  void onSingleTap(float x, float y);
}
