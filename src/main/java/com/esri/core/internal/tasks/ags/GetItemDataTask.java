/*
 * Fetches the raw data of one portal item as a stream rather than as parsed JSON. The URL is
 * portalUrl/content/items/<itemId>/data. fetchData sends the input's request parameters with the
 * task credentials through HttpRequestHandler2.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class GetItemDataTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetItemDataTask(PortalActionInput actionInput, String portalUrl, String itemId, UserCredentials credentials) {
    this(actionInput, portalUrl, itemId, credentials, null);
  }

  public GetItemDataTask(PortalActionInput actionInput, String portalUrl, String itemId, UserCredentials credentials,
                         TaskListener< InputStream > responseListener) {
    super(actionInput, buildDataUrl(portalUrl, itemId), credentials, responseListener);
  }

  private static final String buildDataUrl(String portalUrl, String itemId) {
    return portalUrl + "/content/items/" + itemId + "/data";
  }

  /**
   * Nothing here reads or closes the stream; both are left to the caller.
   */
  public InputStream fetchData() throws Exception {
    return HttpRequestHandler2.requestStream(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
  }

  @Override
  public Object execute() throws Exception {
    return fetchData();
  }

}
