package com.esri.core.tasks.na;

/**
 * An event along a direction, such as passing a time zone boundary. Only the
 * local route engine reports events; online directions come without them.
 */
public class DirectionsEvent {

  DirectionsEvent() {
  }
}
