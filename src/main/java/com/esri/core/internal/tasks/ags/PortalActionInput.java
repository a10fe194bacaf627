/*
 * Holds the settings shared by the portal tasks and turns them into request parameters. Each task
 * calls generateRequestParams, which always sets f=json and adds the default culture when one is
 * defined. It then merges the query parameters and adds the relationship type and direction when
 * they are set. The portal field is package-visible so that the tasks can attach it to the objects
 * they parse.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalActionInput extends TaskParams {
  private static final long serialVersionUID = 1L;
  private static final String CULTURE_PARAM = "culture";
  private static final String RELATIONSHIP_TYPE_PARAM = "relationshipType";
  private static final String DIRECTION_PARAM = "direction";

  Portal portal;
  private PortalQueryParams queryParams;

  private PortalRelationshipType relationshipType;

  private PortalRelationshipDirection direction;

  /**
   * A null portal is rejected, because generateRequestParams calls portal.isPreVersion162 whenever
   * query parameters are set.
   */
  public PortalActionInput(Portal portal) {
    this.portal = portal;
    if (portal == null) {
 		throw new IllegalArgumentException("Portal == null");
 	}
  }

  public PortalQueryParams getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(PortalQueryParams queryParams) {
    this.queryParams = queryParams;
  }

  public PortalRelationshipType getRelationshipType() {
    return relationshipType;
  }

  public void setRelationshipType(PortalRelationshipType relationshipType) {
    this.relationshipType = relationshipType;
  }

  public PortalRelationshipDirection getDirection() {
    return direction;
  }

  public void setDirection(PortalRelationshipDirection direction) {
    this.direction = direction;
  }

  @Override
  public Map< String, String > generateRequestParams() {
    // A LinkedHashMap keeps the parameters in insertion order, with f first. A query parameter
    // with the same name as an earlier entry replaces that entry's value.
    Map< String, String > reqParams = new LinkedHashMap< String, String >();

    reqParams.put("f", "json");
    if (Portal.DEFAULT_CULTURE != null) {
      reqParams.put(CULTURE_PARAM, Portal.DEFAULT_CULTURE);
    }
    if (queryParams != null) {
      PortalInfo pi = null;
      // The organization id is looked up only for searches that are not public. If fetching portal
      // info fails, the failure is swallowed and the query is built without an organization id.
      if (!queryParams.isCanSearchPublic()) {
        try {
          pi = portal == null ? null : portal.fetchPortalInfo();
        } catch (Exception e) {
          // ignore.
        }
      }
      Map< String, String > params = queryParams.generateRequestParams(pi != null ? pi.getOrganizationId() : null,
                                                                       portal.isPreVersion162());

      reqParams.putAll(params);
    }

    if (relationshipType != null) {
      reqParams.put(RELATIONSHIP_TYPE_PARAM, relationshipType.toString());
    }

    if (direction != null) {
      reqParams.put(DIRECTION_PARAM, direction.toString());
    }

    return reqParams;
  }

  @Override
  public boolean validate() {
    return true;
  }

}
