/*
 * Runs a group search against a portal and returns one page of matches, together with a query for
 * the next page. The constructors append /community/groups to the portal URL. fetchGroups sends
 * the parameters that the PortalActionInput builds from its query settings. The reply's total,
 * nextStart and results fields then feed a PortalQueryResultSet whose groups are bound to the
 * input's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetGroupsTask extends ServiceTask {
  private static final long serialVersionUID = 1L;

  public GetGroupsTask(PortalActionInput actionInput, String portalUrl, UserCredentials credentials) {
    this(actionInput, portalUrl, credentials, null);
  }

  public GetGroupsTask(PortalActionInput actionInput, String portalUrl,
                       UserCredentials credentials,
                       TaskListener< PortalQueryResultSet< PortalGroup > > responseListener) {
    super(actionInput, buildGroupsUrl(portalUrl), credentials, responseListener);
  }

  private static final String buildGroupsUrl(String portalUrl) {
    return portalUrl + "/community/groups";
  }

  public PortalQueryResultSet< PortalGroup > fetchGroups() throws Exception {
    PortalActionInput inp = (PortalActionInput) getActionInput();
    JsonParser jp = ServiceRequestHandler2.sendRequest(serviceURL, actionInput.generateRequestParams(),
        getServiceCredentials());
    try {

    PortalQueryResultSet< PortalGroup > portalQueryResultSet = null;
    if (JsonUtils.isObjectStart(jp)) {
      List< PortalGroup > groups = new ArrayList< PortalGroup >();
      int total = 0;
      int nextStart = 0;
      // The query, start and num fields echo the request and are skipped. Unknown fields are
      // skipped too, so extra reply fields do not disturb parsing.
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        if (fieldname.equals("query")) {
          jp.skipChildren();
        } else if (fieldname.equals("total")) {
          total = jp.getIntValue();
        } else if (fieldname.equals("start")) {
          jp.skipChildren();
        } else if (fieldname.equals("num")) {
          jp.skipChildren();
        } else if (fieldname.equals("nextStart")) {
          nextStart = jp.getIntValue();
        } else if (fieldname.equals("results")) {
          // Each iteration starts on one group object inside the results array. The loop relies on
          // PortalGroup.fromJson consuming that whole object.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            groups.add(PortalGroup.fromJson(jp, ((PortalActionInput) getActionInput()).portal));
          }
        } else {
          jp.skipChildren();
        }
      }
      PortalQueryParams query = inp.getQueryParams();
      // For example, a reply with total 35 and nextStart 11 gives a result set of total 35 whose
      // next query starts at 11; a missing nextStart leaves 0. The input's query parameters must
      // be set for this step.
      PortalQueryParams nextQuery = query.withNextStart(nextStart);
      portalQueryResultSet = new PortalQueryResultSet< PortalGroup >(query, nextQuery, total, groups);
    }
    // Null when the reply is not a JSON object.
    return portalQueryResultSet;
    } finally {
      jp.close();
    }
  }

  @Override
  public Object execute() throws Exception {
    return fetchGroups();
  }

}
