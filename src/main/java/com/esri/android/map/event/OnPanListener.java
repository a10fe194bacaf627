package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Hears the pans of a MapView by a finger: before and after each move, and before and after it
 * lifts, with the screen points it moved from and to.
 */
public interface OnPanListener extends Serializable {

  void prePointerMove(float fromx, float fromy, float tox, float toy);

  void postPointerMove(float fromx, float fromy, float tox, float toy);

  void prePointerUp(float fromx, float fromy, float tox, float toy);

  void postPointerUp(float fromx, float fromy, float tox, float toy);
}
