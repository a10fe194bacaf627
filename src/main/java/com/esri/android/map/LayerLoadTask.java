package com.esri.android.map;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.ValueTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.concurrent.Callable;

/**
 * Loads the service info of one web map layer. When the request fails, the web map's listener is
 * asked what to do: with other credentials the request is sent again with them; a cancel gives a
 * null result; no answer lets the error through.
 */
class LayerLoadTask<T> implements Callable<LayerLoadTask.ServiceInfoResult<T>> {

  /** The service info, and the credentials that fetched it. */
  static class ServiceInfoResult<T> {
    final T serviceInfo;
    final UserCredentials credentials;

    ServiceInfoResult(T serviceInfo, UserCredentials credentials) {
      this.serviceInfo = serviceInfo;
      this.credentials = credentials;
    }
  }

  private ServiceTask<T> task;
  private final WebMap webMap;
  private final MapView mapView;
  private final WebMapLayer webMapLayer;
  private final OnWebMapLoadListener listener;

  LayerLoadTask(ServiceTask<T> task, WebMap webMap, MapView mapView, WebMapLayer webMapLayer,
      OnWebMapLoadListener listener) {
    this.task = task;
    this.webMap = webMap;
    this.mapView = mapView;
    this.webMapLayer = webMapLayer;
    this.listener = listener;
  }

  @Override
  public ServiceInfoResult<T> call() throws Exception {
    return load();
  }

  @SuppressWarnings("unchecked")
  ServiceInfoResult<T> load() throws Exception {
    while (true) {
      try {
        return new ServiceInfoResult<T>((T) task.execute(), task.getCredentials());
      } catch (Exception e) {
        MapLoadAction<UserCredentials> action = listener == null ? null
            : listener.onWebMapLoadError(mapView, webMap, webMapLayer, null, e, task.getCredentials());
        if (action == null || action.getAction() == null) {
          throw e;
        }
        if (action.getAction() != MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
          return null;
        }
        ServiceTask<T> retry = withCredentials(action.getParameter());
        if (retry == null) {
          throw e;
        }
        task = retry;
      }
    }
  }

  /** The same request with other credentials; null for a task that this loader doesn't make again. */
  @SuppressWarnings("unchecked")
  private ServiceTask<T> withCredentials(UserCredentials credentials) {
    String url = task.getServiceURL();
    if (task instanceof MapServiceInfoTask) {
      return (ServiceTask<T>) new MapServiceInfoTask(url, credentials);
    } else if (task instanceof LayerServiceInfoTask) {
      return (ServiceTask<T>) (task.getActionInput() instanceof DynamicLayerParams
          ? new LayerServiceInfoTask((DynamicLayerParams) task.getActionInput(), url, credentials)
          : new LayerServiceInfoTask(url, credentials));
    } else if (task instanceof ValueTask) {
      return (ServiceTask<T>) new ValueTask(url, credentials);
    }
    return null;
  }
}
