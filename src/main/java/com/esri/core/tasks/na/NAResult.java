/*
 * Holds the barriers and messages that every network-analysis result shares; subclasses fill the
 * protected fields while parsing, and the getters hand them back as stored. equals and hashCode
 * cover all four fields, so a subclass can build its own on them.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.FeatureSet;

import java.util.List;

/**
 * What every network-analysis solve returns besides its own results: the
 * barriers, when they were asked for, and the solve's messages.
 */
public abstract class NAResult {

  protected FeatureSet pointBarriers;
  protected FeatureSet polylineBarriers;
  protected FeatureSet polygonBarriers;
  /**
   * Stays null until a subclass assigns it; ClosestFacilityResult assigns it only when the
   * response's messages value is an array.
   */
  protected List<NAMessage> messages;

  public FeatureSet getPointBarriers() {
    return pointBarriers;
  }

  public FeatureSet getPolylineBarriers() {
    return polylineBarriers;
  }

  public FeatureSet getPolygonBarriers() {
    return polygonBarriers;
  }

  public List<NAMessage> getMessages() {
    return messages;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((pointBarriers == null) ? 0 : pointBarriers.hashCode());
    result = prime * result + ((polylineBarriers == null) ? 0 : polylineBarriers.hashCode());
    result = prime * result + ((polygonBarriers == null) ? 0 : polygonBarriers.hashCode());
    result = prime * result + ((messages == null) ? 0 : messages.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Matching exact classes keeps two different result subclasses from being equal even when
    // these fields match.
    if (obj == null || getClass() != obj.getClass())
      return false;
    NAResult other = (NAResult) obj;
    return same(pointBarriers, other.pointBarriers) && same(polylineBarriers, other.polylineBarriers)
        && same(polygonBarriers, other.polygonBarriers) && same(messages, other.messages);
  }

  /**
   * Two nulls count as equal; a null and a non-null do not.
   */
  private static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
