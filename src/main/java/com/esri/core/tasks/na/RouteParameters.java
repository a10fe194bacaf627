/*
 * Declares the settings for a route solve: stops and the point, line and polygon barriers;
 * impedance, restriction and accumulate attributes; output spatial reference and precision;
 * directions options; which result parts to return; stop sequencing; time windows; hierarchy; and
 * U-turn rules. Several options take a Boolean in the setter but return a primitive boolean from
 * the getter, so how a null input is read is left to the implementing class. dispose belongs to
 * the same contract.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;

import java.util.Date;

public interface RouteParameters {
  /**
   * Setter takes a Boolean while the getter returns a boolean, so a null input has to be mapped to
   * true or false by the implementation.
   */
  public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations);

  public boolean getIgnoreInvalidLocations();

  public void setOutSpatialReference(SpatialReference outputSpatialReference);

  public SpatialReference getOutSpatialReference();

  public void setOutputGeometryPrecision(Double outputGeometryPrecision);

  public Double getOutputGeometryPrecision();

  public void setOutputGeometryPrecisionUnits(Unit.EsriUnit units);

  public Unit.EsriUnit getOutputGeometryPrecisionUnits();

  public void setStops(NAFeatures stops);

  public NAFeatures getStops();

  public void setImpedanceAttributeName(String impedanceAttributeName);

  public String getImpedanceAttributeName();

  /**
   * Array-valued names; the interface fixes no rule on whether arrays are copied or kept.
   */
  public void setRestrictionAttributeNames(String[] restrictionAttributes);

  public String[] getRestrictionAttributeNames();

  public void setAccumulateAttributeNames(String[] accumulateAttributeNames);

  public String[] getAccumulateAttributeNames();

  public void setAttributeParameterValues(
      AttributeParameterValue[] attributeParameterValues);

  public AttributeParameterValue[] getAttributeParameterValues();

  public void setOutputLines(NAOutputLine outputLines);

  public NAOutputLine getOutputLines();

  /**
   * The abstract modifier has no effect on interface methods, so these declarations behave like
   * the ones above.
   */
  public abstract void setPointBarriers(NAFeatures pointBarriers);

  public abstract NAFeatures getPointBarriers();

  public abstract void setPolygonBarriers(NAFeatures polygonBarriers);

  public abstract NAFeatures getPolygonBarriers();

  public abstract void setPolylineBarriers(NAFeatures polylineBarriers);

  public abstract NAFeatures getPolylineBarriers();

  public abstract void setDirectionsLanguage(String language);

  public abstract String getDirectionsLanguage();

  public abstract void setDirectionsLengthUnit(DirectionsLengthUnit unit);

  public abstract DirectionsLengthUnit getDirectionsLengthUnit();

  public abstract void setDirectionsStyleName(String styleName);

  public abstract String getDirectionsStyleName();

  public abstract void setDirectionsOutputType(
      DirectionsOutputType type);

  public abstract DirectionsOutputType getDirectionsOutputType();

  public abstract void setReturnDirections(boolean returnDirections);

  public abstract boolean isReturnDirections();

  public abstract void setReturnRoutes(boolean returnRoutes);

  public abstract boolean isReturnRoutes();

  public abstract void setReturnStops(boolean returnStops);

  public abstract boolean isReturnStops();

  public abstract void setReturnPointBarriers(boolean returnPointBarriers);

  public abstract boolean isReturnPointBarriers();

  public abstract void setReturnPolygonBarriers(boolean returnPolygonBarriers);

  public abstract boolean isReturnPolygonBarriers();

  public abstract void setReturnPolylineBarriers(boolean returnPolylineBarriers);

  public abstract boolean isReturnPolylineBarriers();

  /**
   * Sequencing is paired with the preserve-first-stop and preserve-last-stop options that follow.
   */
  public abstract void setFindBestSequence(Boolean findBestSequence);

  public abstract boolean getFindBestSequence();

  public abstract void setPreserveFirstStop(Boolean preserveFirstStop);

  public abstract boolean getPreserveFirstStop();

  public abstract void setPreserveLastStop(Boolean preserveLastStop);

  public abstract boolean getPreserveLastStop();

  public abstract void setUseTimeWindows(Boolean useTimeWindows);

  public abstract boolean getUseTimeWindows();

  public abstract void setStartTime(Date startTime);

  public abstract Date getStartTime();

  public abstract void setReturnZ(boolean returnZ);

  public abstract boolean isReturnZ();

  /**
   * Unlike the other flag getters, this one returns a Boolean, so callers may receive null.
   */
  public abstract Boolean getUseHierarchy();

  public abstract void setUseHierarchy(Boolean useHierarchy);

  public abstract UTurnRestriction getRestrictUTurns();

  public abstract void setRestrictUTurns(UTurnRestriction restrictUTurns);

  /**
   * Any implementing class already inherits Object.hashCode, so this declaration alone does not
   * require an override.
   */
  @Override
  public abstract int hashCode();

  public abstract void dispose();

}
