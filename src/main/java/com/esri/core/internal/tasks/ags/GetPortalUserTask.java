/*
 * Fetches the profile of the user whose credentials the task carries. At construction time the
 * user name from the credentials goes into the URL portalUrl/community/users/<name>. fetchUser
 * parses the reply into a PortalUser bound to the input's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParser;

public class GetPortalUserTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetPortalUserTask(PortalActionInput actionInput, String portalUrl, UserCredentials credentials) {
    this(actionInput, portalUrl, credentials, null);
  }

  public GetPortalUserTask(PortalActionInput actionInput, String portalUrl, UserCredentials credentials,
                           TaskListener< PortalUser > responseListener) {
    super(actionInput, buildUserUrl(portalUrl, credentials), credentials, responseListener);
  }

  private static final String buildUserUrl(String portalUrl, UserCredentials credentials) {
    return portalUrl + "/community/users/" + (credentials == null ? null : credentials.getUserName());
  }

  public PortalUser fetchUser() throws Exception {
    // Without credentials or a user name there is no user to look up, so null is returned before
    // any request is sent.
    if(credentials == null || credentials.getUserName() == null) {
      return null;
    }
    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
    try {
      return PortalUser.fromJson(jp, ((PortalActionInput) getActionInput()).portal);
    } finally {
      jp.close();
    }
  }

  @Override
  public Object execute() throws Exception {
    return fetchUser();
  }

}
