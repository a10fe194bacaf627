/*
 * Lists the items and folders that a portal user owns, either at the root of the user's content or
 * inside one folder. buildContentUrl chooses between portalUrl/content/users/<user> and the same
 * URL with /<folderId> added. fetchUserContent sends the input's request parameters and turns the
 * reply's items and folders arrays into a PortalUserContent.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetUserContentTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetUserContentTask(PortalActionInput actionInput, String portalUrl, String userName, String folderId,
                            UserCredentials credentials) {
    this(actionInput, portalUrl, userName, folderId, credentials, null);
  }

  public GetUserContentTask(PortalActionInput actionInput, String portalUrl, String userName, String folderId,
                            UserCredentials credentials, TaskListener< PortalUserContent > responseListener) {
    super(actionInput, buildContentUrl(portalUrl, userName, folderId), credentials, responseListener);
  }

  private static final String buildContentUrl(String portalUrl, String userName, String folderId) {
    StringBuilder url = new StringBuilder().append(portalUrl).append("/content/users/").append(userName);
    // A null, empty or all-blank folder id falls back to the root content, so a folderId of two
    // spaces gives the same URL as null, while abc appends /abc.
    if (folderId != null && !"".equals(folderId.trim())) {
      url.append("/").append(folderId);
    }
    return url.toString();
  }

  public PortalUserContent fetchUserContent() throws Exception {
    // Both lists start empty, so a reply that is not an object still yields a PortalUserContent
    // with no items and no folders.
    List< PortalItem > items = new ArrayList< PortalItem >();
    List< PortalFolder > folders = new ArrayList< PortalFolder >();

    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
        getServiceCredentials());
    try {
    if (JsonUtils.isObjectStart(jp)) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        // The username and currentFolder fields are skipped; the URL already fixes the user and
        // folder.
        if (fieldname.equals("username")) {
          jp.skipChildren();
        } else if (fieldname.equals("currentFolder")) {
          jp.skipChildren();
        } else if (fieldname.equals("items")) {
          // Items are bound to the input's portal, while folders are built from their JSON alone.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            items.add(PortalItem.fromJson(jp, ((PortalActionInput) getActionInput()).portal));
          }
        } else if (fieldname.equals("folders")) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            folders.add(PortalFolder.fromJson(jp));
          }
        } else {
          jp.skipChildren();
        }
      }
    }
    } finally {
      jp.close();
    }

    return new PortalUserContent(items, folders);
  }

  @Override
  public Object execute() throws Exception {
    return fetchUserContent();
  }

}
