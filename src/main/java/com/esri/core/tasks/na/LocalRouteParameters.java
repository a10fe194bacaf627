/*
 * Adapts the RouteParameters interface onto a native route-solving parameter object reached
 * through the handle mNativePtr. Most getters and setters forward straight to private native
 * methods. A few settings (ignore invalid locations, return routes, return stops) live only in
 * Java fields, and several others are also mirrored into the NAParameters superclass. Stops and
 * point, polyline and polygon barriers are sent graphic by graphic: the matching native input is
 * cleared, each geometry is projected into the native object's input spatial reference, its
 * recognised attributes are pulled out, and it is pushed through a native add call. A cached copy
 * of each list last sent lets a repeat call with an equal list skip all of that work, and the
 * handle must stay valid until dispose releases it.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.RouteServiceParameters;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Package-private; each instance wraps a native handle handed to the constructor, and the native
 * object is released only by dispose or finalize.
 */
class LocalRouteParameters extends NAParameters implements RouteParameters
{
  LocalRouteParameters(long nativeHandle)
  {
    _params = new RouteServiceParameters();

    // The handle is stored before the native call reads it; the input spatial reference fetched
    // here becomes mSpatialReference, the target every stop and barrier geometry is projected
    // into.
    mSpatialReference = SpatialReference.create(getInSpatialReference(mNativePtr = nativeHandle));
  }

  long getNativeHandle()
  {
    // Returns the raw handle, which is 0 once dispose has run.
    return mNativePtr;
  }

  @Override
  public String getDirectionsLanguage()
  {
    return getDirectionsLanguage(mNativePtr);
  }

  @Override
  public DirectionsLengthUnit getDirectionsLengthUnit()
  {
    // The native side returns the enum constant name as text; valueOf throws
    // IllegalArgumentException if that text is not a DirectionsLengthUnit name.
    return DirectionsLengthUnit.valueOf(getDirectionsLengthUnit(mNativePtr));
  }

  @Override
  public String getDirectionsStyleName()
  {
    return getDirectionsStyleName(mNativePtr);
  }

  @Override
  public DirectionsOutputType getDirectionsOutputType()
  {
    // Fixed value; the matching setter ignores its argument, so this never changes.
    return DirectionsOutputType.COMPLETE;
  }

  @Override
  public boolean getFindBestSequence()
  {
    return getFindBestSequence(mNativePtr);
  }

  @Override
  public boolean getIgnoreInvalidLocations()
  {
    return mIgnoreInvalid;
  }

  @Override
  public boolean getPreserveFirstStop()
  {
    return getPreserveFirstStop(mNativePtr);
  }

  @Override
  public boolean getPreserveLastStop()
  {
    return getPreserveLastStop(mNativePtr);
  }

  @Override
  public Date getStartTime()
  {
    long millis = getStartTime(mNativePtr);

    // A native 0 means no start time and becomes null; setStartTime maps null to 0, so a Date at
    // exactly epoch 0 also reads back as null.
    return millis == 0? null : new Date(millis);
  }

  @Override
  public NAFeatures getStops()
  {
    // Returns the Java wrapper last accepted by setStops, not the native copy; it is null until
    // feature stops are set, and again after a non-feature argument clears it.
    return mStops;
  }

  Graphic[] cloneStops()
  {
    // Reads the stops back from the native object as it holds them, in contrast to getStops, which
    // returns the Java wrapper.
    return getStops(mNativePtr);
  }

  @Override
  public boolean getUseTimeWindows()
  {
    return getUseTimeWindows(mNativePtr);
  }

  @Override
  public boolean isReturnDirections()
  {
    return getReturnDirections(mNativePtr);
  }

  @Override
  public boolean isReturnRoutes()
  {
    return mReturnRoutes;
  }

  @Override
  public boolean isReturnStops()
  {
    return mReturnStops;
  }

  @Override
  public void setDirectionsLanguage(String language)
  {
    setDirectionsLanguage(mNativePtr, language);
  }

  @Override
  public void setDirectionsLengthUnit(DirectionsLengthUnit lengthUnit)
  {
    // Sends the enum constant name, which the getter turns back with valueOf; a null unit throws
    // NullPointerException here.
    setDirectionsLengthUnit(mNativePtr, lengthUnit.name());
  }

  @Override
  public void setDirectionsStyleName(String styleName)
  {
    setDirectionsStyleName(mNativePtr, styleName);
  }

  /**
   * Not supported for local route parameters, complete directions are
   * returned always.
   */
  @Override
  public void setDirectionsOutputType(DirectionsOutputType directionsOutputType)
  {}

  /**
   * Sets the name of the time attribute which should be used to construct
   * the directions.
   *
   * @param name
   *          Name of the attribute to use.
   */
  public void setDirectionsTimeAttributeName(String name)
  {
    setDirectionsTimeAttributeName(mNativePtr, name);
  }

  @Override
  public void setFindBestSequence(Boolean findBestSequence)
  {
    // The Boolean is unboxed for the native call, so null throws NullPointerException; the same
    // holds for the other Boolean setters that reach native code.
    setFindBestSequence(mNativePtr, findBestSequence);
  }

  @Override
  public void setIgnoreInvalidLocations(Boolean ignoreInvalid)
  {
    mIgnoreInvalid = ignoreInvalid;
  }

  @Override
  public void setPreserveFirstStop(Boolean preserveFirstStop)
  {
    setPreserveFirstStop(mNativePtr, preserveFirstStop);
  }

  @Override
  public void setPreserveLastStop(Boolean preserveLastStop)
  {
    setPreserveLastStop(mNativePtr, preserveLastStop);
  }

  @Override
  public void setReturnDirections(boolean returnDirections)
  {
    setReturnDirections(mNativePtr, returnDirections);
  }

  @Override
  public void setReturnRoutes(boolean returnRoutes)
  {
    mReturnRoutes = returnRoutes;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Delegates to NAParameters, so native state takes no part in equality; hashCode does the
    // same.
    return super.equals(obj);
  }

  @Override
  public String[] getAccumulateAttributeNames()
  {
    // Reads the native list, while the setter writes both the superclass and the native copy; the
    // two agree only while every change goes through setAccumulateAttributeNames.
    return getAccumulateAttributeNames(mNativePtr);
  }

  @Override
  public AttributeParameterValue[] getAttributeParameterValues()
  {
    return super.getAttributeParameterValues();
  }

  @Override
  public String getImpedanceAttributeName()
  {
    return getImpedanceAttributeName(mNativePtr);
  }

  @Override
  public SpatialReference getOutSpatialReference()
  {
    // Built from the spatial reference text the native side stores, not from the object passed to
    // the setter.
    return SpatialReference.create(getOutSpatialReference(mNativePtr));
  }

  @Override
  public Double getOutputGeometryPrecision()
  {
    return super.getOutputGeometryPrecision();
  }

  @Override
  public Unit.EsriUnit getOutputGeometryPrecisionUnits()
  {
    return super.getOutputGeometryPrecisionUnits();
  }

  @Override
  public NAOutputLine getOutputLines()
  {
    return NAOutputLine.valueOf(getOutputLines(mNativePtr));
  }

  @Override
  public NAFeatures getPointBarriers()
  {
    // Returns what NAParameters holds: the last NAFeaturesAsFeature accepted, or null after a
    // non-feature argument.
    return super.getPointBarriers();
  }

  Graphic[] clonePointBarriers()
  {
    // Reads the point barriers back from the native object, unlike getPointBarriers, which returns
    // the superclass copy.
    return getPointBarriers(mNativePtr);
  }

  @Override
  public NAFeatures getPolygonBarriers()
  {
    return super.getPolygonBarriers();
  }

  Graphic[] clonePolygonBarriers()
  {
    return getPolygonBarriers(mNativePtr);
  }

  @Override
  public NAFeatures getPolylineBarriers()
  {
    return super.getPolylineBarriers();
  }

  Graphic[] clonePolylineBarriers()
  {
    return getPolylineBarriers(mNativePtr);
  }

  @Override
  public UTurnRestriction getRestrictUTurns()
  {
    return UTurnRestriction.valueOf(getRestrictUTurns(mNativePtr));
  }

  @Override
  public String[] getRestrictionAttributeNames()
  {
    return getRestrictionAttributeNames(mNativePtr);
  }

  @Override
  public Boolean getUseHierarchy()
  {
    return getUseHierarchy(mNativePtr);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public boolean isReturnPointBarriers()
  {
    return super.isReturnPointBarriers();
  }

  @Override
  public boolean isReturnPolygonBarriers()
  {
    return super.isReturnPolygonBarriers();
  }

  @Override
  public boolean isReturnPolylineBarriers()
  {
    return super.isReturnPolylineBarriers();
  }

  @Override
  public boolean isReturnZ()
  {
    return super.isReturnZ();
  }

  @Override
  public void setAccumulateAttributeNames(String[] accumulateAttributeNames)
  {
    super.setAccumulateAttributeNames(accumulateAttributeNames);
    // The superclass copy is updated first, then the native one; the getter reads only the native
    // one.
    setAccumulateAttributeNames(mNativePtr, accumulateAttributeNames);
  }

  @Override
  public void setAttributeParameterValues(
      AttributeParameterValue[] attributeParameterValues)
  {
    super.setAttributeParameterValues(attributeParameterValues);

    // A null and an empty array both clear the native values by passing null.
    if (attributeParameterValues == null ||
        attributeParameterValues.length == 0)
    {
      setAttributeParameterValues(mNativePtr, null);
    }
    else
    {
      // Flattened into triples in one array: two values (A, p1, v1) and (B, p2, v2) become [A, p1,
      // v1, B, p2, v2], length 6, and the native side reads them in that order.
      String [] v = new String[3 * attributeParameterValues.length];
      int index = 0;
      for (AttributeParameterValue attr : attributeParameterValues)
      {
        v[index++] = attr.getAttributeName();
        v[index++] = attr.getParameterName();
        v[index++] = attr.getValue();
      }
      setAttributeParameterValues(mNativePtr, v);
    }
  }

  @Override
  public void setImpedanceAttributeName(String impedanceAttributeName)
  {
    super.setImpedanceAttributeName(impedanceAttributeName);
    setImpedanceAttributeName(mNativePtr, impedanceAttributeName);
  }

  @Override
  public void setOutSpatialReference(SpatialReference outSpatialReference)
  {
    super.setOutSpatialReference(outSpatialReference);
    // getText() runs after the superclass is updated, so a null reference throws
    // NullPointerException with the superclass already changed.
    setOutSpatialReference(mNativePtr, outSpatialReference.getText());
  }

  @Override
  public void setOutputGeometryPrecision(Double outputGeometryPrecision)
  {
    // Output precision and its units are kept only in NAParameters; nothing here passes them to
    // the native object.
    super.setOutputGeometryPrecision(outputGeometryPrecision);
  }

  @Override
  public void setOutputGeometryPrecisionUnits(
      Unit.EsriUnit outputGeometryPrecisionUnits)
  {
    super.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
  }

  @Override
  public void setOutputLines(NAOutputLine outputLines)
  {
    super.setOutputLines(outputLines);
    // name() on a null argument throws NullPointerException after the superclass has already been
    // updated.
    setOutputLines(mNativePtr, outputLines.name());
  }

  @Override
  public void setPointBarriers(NAFeatures pointBarriers)
  {
    // Anything other than an NAFeaturesAsFeature, including null, clears point barriers in the
    // superclass, in the cache and in native input 1.
    if (!(pointBarriers instanceof NAFeaturesAsFeature))
    {
      super.setPointBarriers(null);
      mCachedPointBarriers = null;
      clearInput(mNativePtr, 1);
      return;
    }

    NAFeaturesAsFeature feat = (NAFeaturesAsFeature) pointBarriers;
    List<Graphic> graphics = feat.getFeatures();

    // The list is dirty when nothing is cached or when it differs from the cache by List.equals,
    // which compares elements in order. For example, a cache of 3 graphics and a new list of 3
    // equal graphics in the same order is not dirty, so the method returns without touching the
    // superclass or the native state.
    boolean isDirty = mCachedPointBarriers == null;
    if (mCachedPointBarriers != null)
      isDirty = mCachedPointBarriers.size() != graphics.size() ||
          !mCachedPointBarriers.equals(graphics);

    if (!isDirty)
      return;

    super.setPointBarriers(pointBarriers);
    // The cache is a copy, so later edits to the caller's list show up as a difference on the next
    // call instead of also changing the cache.
    mCachedPointBarriers = new ArrayList<Graphic>(graphics);
    // Clearing before re-adding leaves the native side holding exactly the Point graphics of this
    // list.
    clearInput(mNativePtr, 1);

    for (Graphic g : graphics)
    {
      Geometry gg = g.getGeometry();
      // Graphics whose geometry is not a Point are skipped without error, though they still count
      // in the cache.
      if (!(gg instanceof Point))
        continue;

      // Projection happens only when the features carry a spatial reference whose text differs
      // from the native input reference; with no reference the coordinates are sent unchanged.
      if (null != feat.getSpatialReference() &&
          !feat.getSpatialReference().getText().equals(
              mSpatialReference.getText()))
      {
        gg = GeometryEngine.project(gg, feat.getSpatialReference(),
            mSpatialReference);
      }

      Point p = (Point) gg;

      int curbApproach = 0;
      int barrierType = 0;
      List<String> attNames = new ArrayList<String>();
      List<Double> attValues = new ArrayList<Double>();

      for (Map.Entry<String, Object> entry : g.getAttributes().entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();
        if ("CurbApproach".equalsIgnoreCase(key))
        {
          // CurbApproach must be an Integer or the cast throws ClassCastException; 1 is sent as 2
          // and 2 as 1, while 0 and any other value pass unchanged.
          curbApproach = value == null? 0 : ((Integer) value).intValue();
          if (curbApproach == 1)
            curbApproach = 2;
          else if (curbApproach == 2)
            curbApproach = 1;

        }
        else if ("BarrierType".equalsIgnoreCase(key))
        {
          // BarrierType must also be an Integer; 2 is sent as 1 and every other value unchanged.
          barrierType = value == null? 0 : ((Integer) value).intValue();
          if (barrierType == 2)
            barrierType = 1;
        }
        else if ("Attr_".regionMatches(true, 0, key, 0, 5))
        {
          // Any key that begins with Attr_ in any letter case becomes an attribute named by the
          // rest of the key, so Attr_Minutes sends Minutes; the value must be a Double, and null
          // sends 0.0.
          attNames.add(key.substring(5));
          attValues.add(value == null? 0.0 : ((Double) value).doubleValue());
        }
      }

      // The boxed values are copied into a primitive array for the native call; names and values
      // stay aligned by index.
      double[] attVal = new double[attValues.size()];
      for (int i = 0; i < attValues.size(); ++i)
        attVal[i] = attValues.get(i).doubleValue();

      // Only x and y of the possibly projected point are passed.
      setPointBarrier(mNativePtr, p.getX(), p.getY(), curbApproach, barrierType,
          attNames.toArray(new String[attNames.size()]), attVal);
    }
  }

  @Override
  public void setPolygonBarriers(NAFeatures polygonBarriers)
  {
    // Same flow as setPointBarriers, using native input 3 and Polygon geometries.
    if (!(polygonBarriers instanceof NAFeaturesAsFeature))
    {
      super.setPolygonBarriers(null);
      mCachedPolygonBarriers = null;
      clearInput(mNativePtr, 3);
      return;
    }

    NAFeaturesAsFeature feat = (NAFeaturesAsFeature) polygonBarriers;
    List<Graphic> graphics = feat.getFeatures();

    boolean isDirty = mCachedPolygonBarriers == null;
    if (mCachedPolygonBarriers != null)
      isDirty = mCachedPolygonBarriers.size() != graphics.size() ||
          !mCachedPolygonBarriers.equals(graphics);

    if (!isDirty)
      return;

    super.setPolygonBarriers(polygonBarriers);
    mCachedPolygonBarriers = new ArrayList<Graphic>(graphics);
    clearInput(mNativePtr, 3);

    for (Graphic g : graphics)
    {
      Geometry gg = g.getGeometry();
      if (!(gg instanceof Polygon))
        continue;

      if (null != feat.getSpatialReference() &&
          !feat.getSpatialReference().getText().equals(
              mSpatialReference.getText()))
      {
        gg = GeometryEngine.project(gg, feat.getSpatialReference(),
            mSpatialReference);
      }

      // Polygons go to the native side as an Esri shape byte buffer rather than as coordinates.
      byte[] p = GeometryEngine.geometryToEsriShape(gg);

      int barrierType = 0;
      List<String> attNames = new ArrayList<String>();
      List<Double> attValues = new ArrayList<Double>();

      for (Map.Entry<String, Object> entry : g.getAttributes().entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();
        if ("BarrierType".equalsIgnoreCase(key))
        {
          // Unlike point barriers, BarrierType is sent as given with no remapping, and
          // CurbApproach is not read.
          barrierType = value == null? 0 : ((Integer) value).intValue();
        }
        else if ("Attr_".regionMatches(true, 0, key, 0, 5))
        {
          attNames.add(key.substring(5));
          // A null Attr_ value defaults to 1.0 here, not the 0.0 used for point barriers and
          // stops.
          attValues.add(value == null? 1.0 : ((Double) value).doubleValue());
        }
      }

      double[] attVal = new double[attValues.size()];
      for (int i = 0; i < attValues.size(); ++i)
        attVal[i] = attValues.get(i).doubleValue();

      setPolygonBarrier(mNativePtr, p, barrierType,
          attNames.toArray(new String[attNames.size()]), attVal);
    }
  }

  @Override
  public void setPolylineBarriers(NAFeatures polylineBarriers)
  {
    // Same flow as setPolygonBarriers, using native input 2 and Polyline geometries.
    if (!(polylineBarriers instanceof NAFeaturesAsFeature))
    {
      super.setPolylineBarriers(null);
      mCachedPolylineBarriers = null;
      clearInput(mNativePtr, 2);
      return;
    }

    NAFeaturesAsFeature feat = (NAFeaturesAsFeature) polylineBarriers;
    List<Graphic> graphics = feat.getFeatures();

    boolean isDirty = mCachedPolylineBarriers == null;
    if (mCachedPolylineBarriers != null)
      isDirty = mCachedPolylineBarriers.size() != graphics.size() ||
          !mCachedPolylineBarriers.equals(graphics);

    if (!isDirty)
      return;

    super.setPolylineBarriers(polylineBarriers);
    mCachedPolylineBarriers = new ArrayList<Graphic>(graphics);
    clearInput(mNativePtr, 2);

    for (Graphic g : graphics)
    {
      Geometry gg = g.getGeometry();
      if (!(gg instanceof Polyline))
        continue;

      if (null != feat.getSpatialReference() &&
          !feat.getSpatialReference().getText().equals(
              mSpatialReference.getText()))
      {
        gg = GeometryEngine.project(gg, feat.getSpatialReference(),
            mSpatialReference);
      }

      byte[] p = GeometryEngine.geometryToEsriShape(gg);

      int barrierType = 0;
      List<String> attNames = new ArrayList<String>();
      List<Double> attValues = new ArrayList<Double>();

      for (Map.Entry<String, Object> entry : g.getAttributes().entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();
        if ("BarrierType".equalsIgnoreCase(key))
        {
          barrierType = value == null? 0 : ((Integer) value).intValue();
        }
        else if ("Attr_".regionMatches(true, 0, key, 0, 5))
        {
          attNames.add(key.substring(5));
          attValues.add(value == null? 1.0 : ((Double) value).doubleValue());
        }
      }

      double[] attVal = new double[attValues.size()];
      for (int i = 0; i < attValues.size(); ++i)
        attVal[i] = attValues.get(i).doubleValue();

      setPolylineBarrier(mNativePtr, p, barrierType,
          (String[]) attNames.toArray(new String[attNames.size()]), attVal);
    }
  }

  @Override
  public void setRestrictUTurns(UTurnRestriction restrictUTurns)
  {
    super.setRestrictUTurns(restrictUTurns);
    // name() on a null argument throws NullPointerException after the superclass has already been
    // updated.
    setRestrictUTurns(mNativePtr, restrictUTurns.name());
  }

  @Override
  public void setRestrictionAttributeNames(String[] restrictionAttributeNames)
  {
    super.setRestrictionAttributeNames(restrictionAttributeNames);
    setRestrictionAttributeNames(mNativePtr, restrictionAttributeNames);
  }

  @Override
  public void setReturnPointBarriers(boolean returnPointBarriers)
  {
    // The return flags for barriers and Z are kept only in NAParameters; nothing here sends them
    // to the native object.
    super.setReturnPointBarriers(returnPointBarriers);
  }

  @Override
  public void setReturnPolygonBarriers(boolean returnPolygonBarriers)
  {
    super.setReturnPolygonBarriers(returnPolygonBarriers);
  }

  @Override
  public void setReturnPolylineBarriers(boolean returnPolylineBarriers)
  {
    super.setReturnPolylineBarriers(returnPolylineBarriers);
  }

  @Override
  public void setReturnZ(boolean returnZ)
  {
    super.setReturnZ(returnZ);
  }

  @Override
  public void setUseHierarchy(Boolean useHierarchy)
  {
    super.setUseHierarchy(useHierarchy);
    setUseHierarchy(mNativePtr, useHierarchy);
  }

  /**
   * When set to true, stops of the calculated route will be returned. The
   * default is false.
   */
  @Override
  public void setReturnStops(boolean returnStops)
  {
    mReturnStops = returnStops;
  }

  @Override
  public void setStartTime(Date startTime)
  {
    // null becomes 0, which getStartTime reads back as null.
    setStartTime(mNativePtr, startTime == null? 0 : startTime.getTime());
  }

  @Override
  public void setStops(NAFeatures stops)
  {
    // Unlike the barrier setters, no superclass call is made; stops are tracked only in mStops and
    // the cache, and native input 0 is cleared.
    if (!(stops instanceof NAFeaturesAsFeature))
    {
      mStops = null;
      mCachedStops = null;
      clearInput(mNativePtr, 0);
      return;
    }

    NAFeaturesAsFeature feat = (NAFeaturesAsFeature) stops;
    List<Graphic> graphics = feat.getFeatures();

    // Besides the list comparison, the stops count as changed when the new spatial reference is a
    // different object from the one in mStops; this is an identity check, so an equal reference
    // held in a new object still forces a rebuild.
    boolean isDirty = mCachedStops == null;
    if (mCachedStops != null)
      isDirty = mCachedStops.size() != graphics.size() ||
          !mCachedStops.equals(graphics) ||
          feat.getSpatialReference() != mStops.getSpatialReference();

    if (!isDirty)
      return;

    // mStops is replaced only when the graphics or the spatial reference changed. Its spatial
    // reference drives the projection below.
    mStops = feat;
    mCachedStops = new ArrayList<Graphic>(graphics);
    clearInput(mNativePtr, 0);

    for (Graphic g : graphics)
    {
      Geometry gg = g.getGeometry();
      if (!(gg instanceof Point))
        continue;

      if (null != mStops.getSpatialReference() &&
          !mStops.getSpatialReference().getText().equals(
              mSpatialReference.getText()))
      {
        gg = GeometryEngine.project(gg, mStops.getSpatialReference(),
            mSpatialReference);
      }

      Point p = (Point) gg;

      long timeWindowStart = 0;
      long timeWindowEnd = 0;
      int curbApproach = 0;
      String name = null;
      List<String> attNames = new ArrayList<String>();
      List<Double> attValues = new ArrayList<Double>();

      for (Map.Entry<String, Object> entry : g.getAttributes().entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();
        if ("CurbApproach".equalsIgnoreCase(key))
        {
          // Cast through Integer, with the same swap of 1 and 2 as for point barriers.
          curbApproach = value == null? 0 : ((Integer) (value)).intValue();
          if (curbApproach == 1)
            curbApproach = 2;
          else if (curbApproach == 2)
            curbApproach = 1;
        }
        else if ("Name".equalsIgnoreCase(key))
        {
          // Name must be a String or null; null is passed to the native call as it is.
          name = (String) value;
        }
        else if ("TimeWindowStart".equalsIgnoreCase(key))
        {
          // Time window values must be Long or the cast throws ClassCastException; an absent or
          // null value leaves 0.
          timeWindowStart = value == null? 0 : ((Long) value).longValue();
        }
        else if ("TimeWindowEnd".equalsIgnoreCase(key))
        {
          timeWindowEnd = value == null? 0 : ((Long) value).longValue();
        }
        else if ("Attr_".regionMatches(true, 0, key, 0, 5))
        {
          attNames.add(key.substring(5));
          // Here any Number is accepted and converted with doubleValue; null sends 0.0.
          attValues.add(value == null? 0.0 : ((Number) value).doubleValue());
        }
      }

      double[] attVal = new double[attValues.size()];
      for (int i = 0; i < attValues.size(); ++i)
        attVal[i] = attValues.get(i).doubleValue();

      // Each Point graphic becomes one native stop, added in list order; skipped graphics leave no
      // gap in the native sequence.
      setStop(mNativePtr, p.getX(), p.getY(), name,
          attNames.toArray(new String[attNames.size()]), attVal, curbApproach,
          timeWindowStart, timeWindowEnd);
    }
  }

  @Override
  public void setUseTimeWindows(Boolean useTimeWindows)
  {
    setUseTimeWindows(mNativePtr, useTimeWindows);
  }

  @Override
  public void dispose()
  {
    // The handle is zeroed after release, so getNativeHandle returns 0 and any later native call
    // receives 0.
    dispose(mNativePtr);
    mNativePtr = 0;
  }

  @Override
  protected void finalize() throws Throwable
  {
    // Releases the native object when the owner never called dispose; if dispose already ran,
    // mNativePtr is 0 and that 0 reaches the native dispose.
    dispose();
    super.finalize();
  }

  private native void dispose(long handleInput);

  /**
   * inputId selects which native input is emptied: here 0 is used for stops, 1 for point barriers,
   * 2 for polyline barriers and 3 for polygon barriers.
   */
  private native void clearInput(long handleInput, int inputId);

  private native String getDirectionsLanguage(long handleInput);

  private native String getDirectionsStyleName(long handleInput);

  private native String getDirectionsLengthUnit(long handleInput);

  private native String getDirectionsTimeAttributeName(long handleInput);

  private native boolean getFindBestSequence(long handleInput);

  private native boolean getPreserveFirstStop(long handleInput);

  private native boolean getPreserveLastStop(long handleInput);

  private native boolean getReturnDirections(long handleInput);

  private native String[] getAccumulateAttributeNames(long handleInput);

  private native String getImpedanceAttributeName(long handleInput);

  private native String getOutSpatialReference(long handleInput);

  private native String getInSpatialReference(long handleInput);

  private native String getOutputLines(long handleInput);

  private native String getRestrictUTurns(long handleInput);

  private native String[] getRestrictionAttributeNames(long handleInput);

  private native boolean getUseHierarchy(long handleInput);

  private native long getStartTime(long handleInput);

  private native boolean getUseTimeWindows(long handleInput);

  private native Graphic[] getStops(long handleInput);

  private native Graphic[] getPointBarriers(long handleInput);

  private native Graphic[] getPolylineBarriers(long handleInput);

  private native Graphic[] getPolygonBarriers(long handleInput);

  /**
   * Adds one stop; attNames2 and attValues2 are built with equal length and aligned by index.
   */
  private native void setStop(long handleInput, double x, double y, String name,
      String[] attNames2, double[] attValues2, int curbApproach,
      long timeWindowStart, long timeWindowEnd);

  private native void setPointBarrier(long handleInput, double x, double y,
      int curbApproach, int barrierType, String[] attributeNames,
      double[] attributeValues);

  private native void setPolygonBarrier(long handleInput, byte[] polyShape,
      int barrierType, String[] attributeNames, double[] attributeValues);

  private native void setPolylineBarrier(long handleInput, byte[] polyShape,
      int barrierType, String[] attributeNames, double[] attributeValues);

  private native void setDirectionsLanguage(long handleInput,
      String directionsLanguage);

  private native void setDirectionsStyleName(long handleInput,
      String directionsStyleName);

  private native void setDirectionsLengthUnit(long handleInput,
      String directionsLengthUnit);

  private native void setDirectionsTimeAttributeName(long handleInput,
      String directionsTimeAttributeName);

  private native void setFindBestSequence(long handleInput,
      boolean findBestSequence);

  private native void setPreserveFirstStop(long handleInput,
      boolean preserveFirstStop);

  private native void setPreserveLastStop(long handleInput, boolean preserveLastStop);

  private native void setReturnDirections(long handleInput, boolean returnDirections);

  private native void setAccumulateAttributeNames(long handleInput,
      String[] accumulateAttributeNames);

  private native void setAttributeParameterValues(long handleInput,
      String[] attributeParameterValues);

  private native void setImpedanceAttributeName(long handleInput,
      String impedanceAttributeName);

  private native void setOutSpatialReference(long handleInput,
      String outSpatialReference);

  private native void setInSpatialReference(long handleInput,
      String inSpatialReference);

  private native void setOutputLines(long handleInput, String outputLines);

  private native void setRestrictUTurns(long handleInput, String restrictUTurns);

  private native void setRestrictionAttributeNames(long handleInput,
      String[] restrictionAttributeNames);

  private native void setUseHierarchy(long handleInput, boolean useHierarchy);

  private native void setStartTime(long handleInput, long startTime);

  private native void setUseTimeWindows(long handleInput, boolean useTimeWindows);

  // A copy of the stops that were added to the parameters object.
  private List<Graphic> mCachedStops = null;
  /**
   * Copies of the graphic lists last sent to native code, used only to detect unchanged input;
   * null means nothing is cached and forces the next set to rebuild.
   */
  private List<Graphic> mCachedPointBarriers = null;
  private List<Graphic> mCachedPolylineBarriers = null;
  private List<Graphic> mCachedPolygonBarriers = null;

  /**
   * mReturnRoutes, mReturnStops and mIgnoreInvalid live only in Java, with defaults true, false
   * and true.
   */
  private boolean mReturnRoutes = true;

  private boolean mReturnStops = false;

  private boolean mIgnoreInvalid = true;

  /**
   * Input spatial reference of the native object, read once in the constructor; every incoming
   * stop and barrier geometry is projected into it when its text differs.
   */
  private SpatialReference mSpatialReference = null;

  private long mNativePtr;
  /**
   * Stops wrapper last accepted by setStops; its spatial reference drives both the change check
   * and the projection.
   */
  private NAFeaturesAsFeature mStops;
}
