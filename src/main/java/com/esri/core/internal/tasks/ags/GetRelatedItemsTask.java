/*
 * Lists the portal items related to one item. The URL is
 * portalUrl/content/items/<id>/relatedItems. The relationship type and direction travel as request
 * parameters built by PortalActionInput. fetchRelatedItems turns the reply's relatedItems array
 * into PortalItem objects bound to the input's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetRelatedItemsTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetRelatedItemsTask(PortalActionInput actionInput, String portalUrl, String id, UserCredentials credentials) {
    this(actionInput, portalUrl, id, credentials, null);
  }

  public GetRelatedItemsTask(PortalActionInput actionInput, String portalUrl, String id,
                             UserCredentials credentials,
                             TaskListener< List< PortalItem > > responseListener) {
    super(actionInput, portalUrl + "/content/items/" + id + "/relatedItems", credentials, responseListener);
  }

  public List< PortalItem > fetchRelatedItems() throws Exception {
    // The list is created before the request, so a non-object reply, or one without relatedItems,
    // yields an empty list and never null.
    List< PortalItem > items = new ArrayList< PortalItem >();
    
    // The portal is read once and shared by every item built below.
    Portal portal = ((PortalActionInput) getActionInput()).portal;
    
    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
        getServiceCredentials());
    try {
    if (JsonUtils.isObjectStart(jp)) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        if (fieldname.equals("total")) {
          jp.skipChildren();
        } else if (fieldname.equals("relatedItems")) {
          // Each iteration starts on one item object, which PortalItem.fromJson consumes before
          // the next token is read.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            items.add(PortalItem.fromJson(jp, portal));
          }
        } else {
          jp.skipChildren();
        }
      }
    }
    } finally {
      jp.close();
    }
    return items;
  }

  @Override
  public Object execute() throws Exception {
    return fetchRelatedItems();
  }

}
