/*
 * A map layer that shows a LineOfSight result. The constructor stores the function and then runs
 * initLayer. initLayer creates a native analysis layer, attaches the function's handle to it,
 * picks a default spatial reference, and sets the layer status to initialized or failed.
 */
package com.esri.core.analysis;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;

public class LineOfSightLayer extends Layer {

  private LineOfSight lineOfSight;

  /**
   * Constructs an analysis layer for the given function.
   * 
   * @param function function that this layer will render
   */
  public LineOfSightLayer(LineOfSight function) {
    lineOfSight = function;
    // lineOfSight must be assigned before this call, because initLayer reads its id.
    initLayer();
  }

  @Override
  protected long create() {
    return AnalysisLayerInternal.createLayer();
  }

  @Override
  protected void initLayer() {
    // create native layer
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    // Fails when either handle is 0; a LineOfSight whose dispose has run reports id 0.
    if (nativeHandle == 0 || lineOfSight.getId() == 0) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      return;
    }
    try {
      // attach the analysis function to the layer
      AnalysisLayerInternal.setAnalysisFunction(nativeHandle, lineOfSight.getId());

      SpatialReference fnSr = null;
      // WGS84 is used only if the native check accepts it; otherwise null is passed on.
      if (AnalysisLayerInternal.checkSpatialReference(nativeHandle, SpatialReference.WKID_WGS84)) {
        fnSr = SpatialReference.create(SpatialReference.WKID_WGS84);
      }

      setDefaultSpatialReference(fnSr);
      setFullExtent(getFullExtent());

      // layer is ready
      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    } catch (Exception e) {
      // Any error while attaching the function or setting extents is logged, and the layer is
      // marked as failed.
      Log.e("ArcGIS", "url = " + getUrl(), e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
    }
  }
}
