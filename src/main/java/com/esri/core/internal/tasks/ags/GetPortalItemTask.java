/*
 * Fetches a single portal item's description and builds a PortalItem bound to the input's portal.
 * The URL is portalUrl/content/items/<itemId>. fetchItem hands the whole reply parser to
 * PortalItem.fromJson and closes the parser afterwards, whether parsing succeeded or threw.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParser;

public class GetPortalItemTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetPortalItemTask(PortalActionInput actionInput, String portalURL, String itemId, UserCredentials credentials) {
    this(actionInput, portalURL, itemId, credentials, null);
  }

  public GetPortalItemTask(PortalActionInput actionInput, String portalURL, String itemId,
                           UserCredentials credentials, TaskListener< PortalItem > responseListener) {
    super(actionInput, buildItemUrl(portalURL, itemId), credentials, responseListener);
  }

  private static final String buildItemUrl(String portalUrl, String itemId) {
    return portalUrl + "/content/items/" + itemId;
  }
  
  public PortalItem fetchItem() throws Exception {
    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
    try {
      // Nothing checks for an object start here, so handling of a non-object reply rests with
      // PortalItem.fromJson.
      return PortalItem.fromJson(jp, ((PortalActionInput) getActionInput()).portal);
    } finally {
      jp.close();
    }
  }

  @Override
  public Object execute() throws Exception {
    return fetchItem();
  }

}
