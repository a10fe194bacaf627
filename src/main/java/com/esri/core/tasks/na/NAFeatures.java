package com.esri.core.tasks.na;

/**
 * The input features of a solve, such as stops, facilities or barriers.
 */
public abstract class NAFeatures {

  /** The features as a solve request takes them. */
  public abstract String toJson() throws Exception;
}
