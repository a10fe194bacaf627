package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.util.Map;

/**
 * Fetches one WMS map image from the GetMap URL. A query that the URL already holds is sent with
 * the request's own parameters.
 */
public class MapImageTask extends ServiceTask<byte[]> {
  private static final long serialVersionUID = 1L;

  public MapImageTask(GetMapRequest request, String mapUrl, UserCredentials credentials) {
    super(request, mapUrl, credentials);
  }

  @Override
  public byte[] execute() throws Exception {
    Map<String, String> params = actionInput.generateRequestParams();
    String url = WmsServiceTask.splitQuery(serviceURL, params);
    return HttpRequestHandler2.requestBytes(url, params, getServiceCredentials());
  }
}
