/*
 * Exposes the route settings of an online solve by forwarding every getter and setter to the
 * RouteServiceParameters object held in the inherited _params field. No value is stored in this
 * class, so a read after a set returns whatever that object holds, and every call depends on
 * _params already holding a RouteServiceParameters.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.RouteServiceParameters;

import java.util.Date;

/**
 * The parameters of a solve with an online route task, starting from the
 * defaults of the service's route layer.
 */
class OnlineRouteParameters extends NAParameters implements RouteParameters {

  RouteServiceParameters getParams() {
    // Casts on each call rather than caching, so if _params holds any other type, every accessor
    // here throws ClassCastException.
    return (RouteServiceParameters) _params;
  }

  /**
   * Package-private and not an override, so it is reachable only from this package and not through
   * RouteParameters.
   */
  void setDirectionsTimeAttributeName(String name) {
    getParams().setDirectionsTimeAttributeName(name);
  }

  @Override
  public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
    // The setter takes a Boolean while the getter returns a primitive boolean, so how a null set
    // reads back is decided by RouteServiceParameters.
    getParams().setIgnoreInvalidLocations(ignoreInvalidLocations);
  }

  @Override
  public boolean getIgnoreInvalidLocations() {
    return getParams().getIgnoreInvalidLocations();
  }

  @Override
  public void setStops(NAFeatures stops) {
    getParams().setStops(stops);
  }

  @Override
  public NAFeatures getStops() {
    return getParams().getStops();
  }

  @Override
  public void setDirectionsLanguage(String language) {
    getParams().setDirectionsLanguage(language);
  }

  @Override
  public String getDirectionsLanguage() {
    return getParams().getDirectionsLanguage();
  }

  @Override
  public void setDirectionsLengthUnit(DirectionsLengthUnit unit) {
    getParams().setDirectionsLengthUnit(unit);
  }

  @Override
  public DirectionsLengthUnit getDirectionsLengthUnit() {
    return getParams().getDirectionsLengthUnit();
  }

  @Override
  public void setDirectionsStyleName(String styleName) {
    getParams().setDirectionsStyleName(styleName);
  }

  @Override
  public String getDirectionsStyleName() {
    return getParams().getDirectionsStyleName();
  }

  @Override
  public void setDirectionsOutputType(DirectionsOutputType type) {
    getParams().setDirectionsOutputType(type);
  }

  @Override
  public DirectionsOutputType getDirectionsOutputType() {
    return getParams().getDirectionsOutputType();
  }

  @Override
  public void setReturnDirections(boolean returnDirections) {
    // Unlike the Boolean setters, the three return flags take a primitive, so they cannot be set
    // to null.
    getParams().setReturnDirections(returnDirections);
  }

  @Override
  public boolean isReturnDirections() {
    return getParams().isReturnDirections();
  }

  @Override
  public void setReturnRoutes(boolean returnRoutes) {
    getParams().setReturnRoutes(returnRoutes);
  }

  @Override
  public boolean isReturnRoutes() {
    return getParams().isReturnRoutes();
  }

  @Override
  public void setReturnStops(boolean returnStops) {
    getParams().setReturnStops(returnStops);
  }

  @Override
  public boolean isReturnStops() {
    return getParams().isReturnStops();
  }

  @Override
  public void setFindBestSequence(Boolean findBestSequence) {
    // Like setIgnoreInvalidLocations, this takes a Boolean and its getter returns boolean; the
    // same holds for the preserve-stop and time-window flags below.
    getParams().setFindBestSequence(findBestSequence);
  }

  @Override
  public boolean getFindBestSequence() {
    return getParams().getFindBestSequence();
  }

  @Override
  public void setPreserveFirstStop(Boolean preserveFirstStop) {
    getParams().setPreserveFirstStop(preserveFirstStop);
  }

  @Override
  public boolean getPreserveFirstStop() {
    return getParams().getPreserveFirstStop();
  }

  @Override
  public void setPreserveLastStop(Boolean preserveLastStop) {
    getParams().setPreserveLastStop(preserveLastStop);
  }

  @Override
  public boolean getPreserveLastStop() {
    return getParams().getPreserveLastStop();
  }

  @Override
  public void setUseTimeWindows(Boolean useTimeWindows) {
    getParams().setUseTimeWindows(useTimeWindows);
  }

  @Override
  public boolean getUseTimeWindows() {
    return getParams().getUseTimeWindows();
  }

  @Override
  public void setStartTime(Date startTime) {
    getParams().setStartTime(startTime);
  }

  @Override
  public Date getStartTime() {
    return getParams().getStartTime();
  }

  /** Holds nothing outside Java, so there is nothing to release. */
  @Override
  public void dispose() {
  }
}
