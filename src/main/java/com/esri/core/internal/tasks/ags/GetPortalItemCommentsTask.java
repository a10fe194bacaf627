/*
 * Loads the comments posted on one portal item. The constructor targets
 * portalUrl/content/items/<itemId>/comments. fetchComments sends the input's request parameters
 * and collects each entry of the reply's comments array into a list, which execute returns.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetPortalItemCommentsTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetPortalItemCommentsTask(PortalActionInput actionInput, String portalUrl, String itemId, UserCredentials credentials) {
    this(actionInput, portalUrl, itemId, credentials, null);
  }

  public GetPortalItemCommentsTask(PortalActionInput actionInput, String portalUrl, String itemId,
                                   UserCredentials credentials,
                                   TaskListener< List< PortalItemComment > > responseListener) {
    super(actionInput, portalUrl + "/content/items/" + itemId + "/comments", credentials, responseListener);
  }

  public List< PortalItemComment > fetchComments() throws Exception {
    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
        getServiceCredentials());
    try {

    // Null means the reply was not a JSON object, while an object without a comments field gives
    // an empty list, so callers can tell the two cases apart.
    List< PortalItemComment > comments = null;
    if (JsonUtils.isObjectStart(jp)) {
      comments = new ArrayList< PortalItemComment >();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        if (fieldname.equals("comments")) {
          // Each iteration starts on one comment object. PortalItemComment.fromJson must consume
          // it so that the next token is the following element or the array end.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            comments.add(PortalItemComment.fromJson(jp));
          }
        } else {
          jp.skipChildren();
        }
      }
    }
    return comments;
    } finally {
      jp.close();
    }
  }

  @Override
  public Object execute() throws Exception {
    return fetchComments();
  }

}
