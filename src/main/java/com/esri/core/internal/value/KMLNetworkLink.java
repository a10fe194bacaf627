package com.esri.core.internal.value;

/**
 * A KML network link: another KML document to load, how its URL is completed from the view, and
 * when it is loaded again.
 */
public class KMLNetworkLink extends KMLFeatureInfo {

  private String href;
  private String viewFormat;
  private int viewBoundScale = -1;
  private String httpQuery;
  private String viewRefreshMode;
  private int viewRefreshInterval;
  private String refreshMode;
  private int refreshInterval;

  public KMLNetworkLink(int id, String name) {
    super(id, Type.NETWORK_LINK, name);
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  /** The query with view placeholders such as [bboxWest], or null. */
  public String getViewFormat() {
    return viewFormat;
  }

  public void setViewFormat(String viewFormat) {
    this.viewFormat = viewFormat;
  }

  /** How much the view's box grows in the query; -1 when not given. */
  public int getViewBoundScale() {
    return viewBoundScale;
  }

  public void setViewBoundScale(int viewBoundScale) {
    this.viewBoundScale = viewBoundScale;
  }

  public String getHttpQuery() {
    return httpQuery;
  }

  public void setHttpQuery(String httpQuery) {
    this.httpQuery = httpQuery;
  }

  public String getViewRefreshMode() {
    return viewRefreshMode;
  }

  public void setViewRefreshMode(String viewRefreshMode) {
    this.viewRefreshMode = viewRefreshMode;
  }

  /** In seconds. */
  public int getViewRefreshInterval() {
    return viewRefreshInterval;
  }

  public void setViewRefreshInterval(int viewRefreshInterval) {
    this.viewRefreshInterval = viewRefreshInterval;
  }

  public String getRefreshMode() {
    return refreshMode;
  }

  public void setRefreshMode(String refreshMode) {
    this.refreshMode = refreshMode;
  }

  /** In seconds. */
  public int getRefreshInterval() {
    return refreshInterval;
  }

  public void setRefreshInterval(int refreshInterval) {
    this.refreshInterval = refreshInterval;
  }
}
