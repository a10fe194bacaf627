package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search of a portal's items or groups: the query text in the portal's query syntax (for
 * example <code>owner:jsmith AND type:"Web Map"</code>), the first result (from 1) and how many
 * results a page holds.
 */
public class PortalQueryParams {

  private String query;
  private int startIndex = 1;
  private int limit = 10;
  private boolean canSearchPublic = true;

  public PortalQueryParams() {
  }

  public PortalQueryParams(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public boolean isCanSearchPublic() {
    return canSearchPublic;
  }

  /**
   * With false, the search keeps to the items of the user's organization.
   */
  public void setCanSearchPublic(boolean canSearchPublic) {
    this.canSearchPublic = canSearchPublic;
  }

  /**
   * The same query, starting at the given result.
   */
  public PortalQueryParams withNextStart(int nextStart) {
    PortalQueryParams next = new PortalQueryParams(query);
    next.startIndex = nextStart;
    next.limit = limit;
    next.canSearchPublic = canSearchPublic;
    return next;
  }

  /**
   * The request parameters q, start and num. When the search keeps to an organization and its id
   * is known, the query is limited to it ("orgid", or "accountid" on a portal older than 1.6.2).
   */
  public Map<String, String> generateRequestParams(String organizationId, boolean preVersion162) {
    String q = query;
    if (!canSearchPublic && organizationId != null) {
      String org = (preVersion162 ? "accountid:" : "orgid:") + organizationId;
      q = q == null || q.trim().length() == 0 ? org : "(" + q + ") AND " + org;
    }
    Map<String, String> params = new LinkedHashMap<String, String>();
    if (q != null) {
      params.put("q", q);
    }
    params.put("start", Integer.toString(startIndex));
    params.put("num", Integer.toString(limit));
    return params;
  }

  @Override
  public String toString() {
    return "PortalQueryParams [query=" + query + ", startIndex=" + startIndex + ", limit=" + limit + "]";
  }
}
