package com.esri.core.tasks.na;

/**
 * How much of the directions a solve returns.
 */
public enum DirectionsOutputType {
  COMPLETE("esriDOTComplete"),
  COMPLETE_NO_EVENTS("esriDOTCompleteNoEvents"),
  INSTRUCTIONS_ONLY("esriDOTInstructionsOnly"),
  STANDARD("esriDOTStandard"),
  SUMMARY_ONLY("esriDOTSummaryOnly");

  private final String value;

  DirectionsOutputType(String value) {
    this.value = value;
  }

  /** The name that services give it. */
  @Override
  public String toString() {
    return value;
  }
}
