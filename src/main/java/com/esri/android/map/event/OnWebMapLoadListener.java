package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Hears the loading of a web map into a MapView: each layer added, and each error, where the
 * listener decides whether loading goes on (for example with credentials for a secured service).
 */
public interface OnWebMapLoadListener extends OnMapEventListener {

  void onWebMapLayerAdd(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer,
      UserCredentials credentials);

  /**
   * @return what to do about the error; null or CANCEL_OPEN stops opening the web map or layer.
   */
  MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webMap,
      WebMapLayer webMapLayer, Layer layer, Throwable error, UserCredentials credentials);
}
