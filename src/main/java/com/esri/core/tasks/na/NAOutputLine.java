package com.esri.core.tasks.na;

/**
 * The shape of the lines that a solve returns.
 */
public enum NAOutputLine {
  NONE("esriNAOutputLineNone"),
  STRAIGHT("esriNAOutputLineStraight"),
  TRUE_SHAPE("esriNAOutputLineTrueShape"),
  TRUE_SHAPE_WITH_MEASURE("esriNAOutputLineTrueShapeWithMeasure");

  private final String value;

  NAOutputLine(String value) {
    this.value = value;
  }

  /** The name that services give it. */
  @Override
  public String toString() {
    return value;
  }
}
