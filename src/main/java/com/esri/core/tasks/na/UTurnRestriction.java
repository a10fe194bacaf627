package com.esri.core.tasks.na;

/**
 * Where a route may turn back on itself.
 */
public enum UTurnRestriction {
  ALLOW_BACKTRACK("esriNFSBAllowBacktrack"),
  AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly"),
  AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections"),
  NO_BACKTRACK("esriNFSBNoBacktrack");

  private final String value;

  UTurnRestriction(String value) {
    this.value = value;
  }

  /** The name that services give it. */
  @Override
  public String toString() {
    return value;
  }
}
