package com.esri.android.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

/**
 * What a layer made from a web map asks of the loader that made it: to load its service info (so
 * that the web map's listener can answer an authentication error with other credentials), and to
 * tell the listener once the layer is added.
 */
interface WebMapLayerLoader {

  /**
   * Runs the task for the layer; null when the listener cancels the load.
   */
  <T> LayerLoadTask.ServiceInfoResult<T> loadServiceInfo(ServiceTask<T> task, Layer layer, WebMapLayer webMapLayer)
      throws Exception;

  void invokeOnWebMapLoadListener(WebMapLayer webMapLayer, Layer layer, UserCredentials credentials);
}
