package com.esri.core.portal;

import java.util.List;

/**
 * One page of a portal search: the results, how many there are in all, and the query for the next
 * page.
 */
public class PortalQueryResultSet<T> {

  private final PortalQueryParams queryParams;
  private final PortalQueryParams nextQueryParams;
  private final int totalResults;
  private final List<T> results;

  public PortalQueryResultSet(PortalQueryParams queryParams, PortalQueryParams nextQueryParams,
      int totalResults, List<T> results) {
    this.queryParams = queryParams;
    this.nextQueryParams = nextQueryParams;
    this.totalResults = totalResults;
    this.results = results;
  }

  public PortalQueryParams getQueryParams() {
    return queryParams;
  }

  public PortalQueryParams getNextQueryParams() {
    return nextQueryParams;
  }

  public int getTotalResults() {
    return totalResults;
  }

  public List<T> getResults() {
    return results;
  }
}
