/*
 * Requests a service's JSON description and pulls out only its currentVersion value as text.
 * fetchCurrentVersion sends the input's request parameters with the task credentials and scans the
 * top-level object; execute returns the same result.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetCurrentVersionTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  public GetCurrentVersionTask(PortalActionInput actionInput, String url, UserCredentials credentials) {
    super(actionInput, url, credentials);
  }

  public GetCurrentVersionTask(PortalActionInput actionInput, String url,
      UserCredentials credentials, TaskListener< String > responseListener) {
    super(actionInput, url, credentials, responseListener);
  }

  public String fetchCurrentVersion() throws Exception {

    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
        getServiceCredentials());

    String currentVersion = null;
    // Returns null when the reply is not an object or has no currentVersion field. The parser is
    // closed in every case.
    try {
    if (JsonUtils.isObjectStart(jp)) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        if (fieldname.equals("currentVersion")) {
          currentVersion = jp.getText();
          // Stops at the first match and leaves the rest of the reply unread.
          break;
        }
        jp.skipChildren();
      }
    }
    } finally {
      jp.close();
    }
    return currentVersion;
  }
  
  @Override
  public Object execute() throws Exception {
    return fetchCurrentVersion();
  }

}
