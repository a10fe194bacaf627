package com.esri.core.geometry;

import com.esri.core.internal.geometry.ConversionType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * SpatialReference is a collection of parameters to define a projected or
 * geographic coordinate system.
 */
public class SpatialReference implements Serializable {
  private static final long serialVersionUID = 1L;

  static {
    // Runs once on class load so the engine is ready before any native method of this class is
    // called.
    GeometryEngine.initializeEngine();
  }

  /**
   * WKID of WGS 84.
   */
  public static int WKID_WGS84 = 4326;
  /**
   * WKID of WGS 84 Web Mercator.
   */
  public static int WKID_WGS84_WEB_MERCATOR = 102113;
  /**
   * WKID of WGS 84 Web Mercator (auxiliary sphere).
   */
  public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
  /**
   * WKID 3857 of WGS 84 Web Mercator (auxiliary sphere).
   */
  public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;

  /**
   * The type of the coordinate system.
   */
  public static enum Type {
    /**
     * All variety of coordinate systems that are not geographic or projected.
     */
    LOCAL(0),
    /**
     * Geographic coordinate systems.
     */
    GEOGRAPHIC(1),

    /**
     * Projected coordinate systems.
     */
    PROJECTED(2);

    private int code;

    private Type(int code) {
      this.code = code;
    }

    /**
     * Codes outside 0 to 2 fall back to LOCAL rather than failing.
     */
    public static Type fromCode(int code) {
      switch (code) {
      case 0:
        return LOCAL;
      case 1:
        return GEOGRAPHIC;
      case 2:
        return PROJECTED;
      default:
        return LOCAL;
      }
    }

    public static int toCode(Type type) {
      return type.code;
    }
  }

  /**
   * -1 marks a reference with neither ID nor text, as made by createLocal. 0 is treated elsewhere
   * as defined only by its WKT.
   */
  private int wkid = -1;
  private String wkt = null;
  private Unit unit = null;

  /**
   * NaN means the tolerance has not been fetched yet; getTolerance fills it once.
   */
  private double tolerance = java.lang.Double.NaN;

  private SpatialReference gcs = null;

  static native int nativeGetWKID(String wkt);

  static native String nativeGetWKT(int wkid);

  /**
   * Returns the code of the linear unit of the spatial reference.
   */
  static native int nativeGetUnit(int wkid);

  /**
   * Returns horizontal coordinate system type.
   */
  static native int nativeGetCoordinateSystemType(int wkid);

  static native int nativeGetCoordinateSystemTypeFromWKT(String wkt);

  /**
   * Returns the previous ID of the spatial reference.
   */
  static native int nativeGetOldID(int wkid);

  static native int nativeGetOldIDFromWKT(String wkt);

  /**
   * Returns the latest ID of the spatial reference.
   */
  static native int nativeGetLatestID(int wkid);

  static native int nativeGetLatestIDFromWKT(String wkt);

  static native double nativeGetTolerance(int wkid, int what);

  /**
   * Returns the ID of the geographic coordinate system of the spatial reference.
   */
  static native int nativeGetGCS(int wkid);

  /**
   *
   * @return concatenated xmin, ymin, xmax, ymax values of pannable extent
   */
  static native double[] nativeGetPannableExtent(int wkid);

  static native double nativeGetConvergenceAngle(double x, double y, int wkid);

  static native double[][] nativeToPoints(String[] strs, int wkid, String wkt, int method, int dimension);

  static native String[] nativeFromPoints(double[][] coords, int wkid, String wkt, int method, int format, int precision, boolean sep, boolean addSpaces);

  protected SpatialReference() {
  }

  protected SpatialReference(int wkid) {
    this.wkid = wkid;
  }

  private SpatialReference(String wkt) {
    this.wkt = wkt;
  }

  /**
   * Creates a SpatialReference by a given WKID (well-known ID).
   */
  public static SpatialReference create(int wkid) {
    return new SpatialReference(wkid);
  }

  /**
   * Creates a SpatialReference by a given WKT (well-known text).
   */
  public static SpatialReference create(String wkt) {
    // The ID comes from a native lookup of the text. The WKT-based branches elsewhere run when
    // this yields 0.
    SpatialReference spatialRefByWkt = new SpatialReference(wkt);
    int wkid = SpatialReference.nativeGetWKID(wkt);
    spatialRefByWkt.wkid = wkid;
    return spatialRefByWkt;
  }

  /**
   * Creates a SpatialReference for a local coordinate system with the given
   * unit.
   */
  public static SpatialReference createLocal(Unit localUnit){
    SpatialReference localSpatialRef = new SpatialReference();

    localSpatialRef.unit = localUnit;

    return localSpatialRef;
  }

  /**
   * Creates a SpatialReference for a local coordinate system without a unit.
   */
  public static SpatialReference createLocal() {
    return new SpatialReference();
  }

  public static SpatialReference fromJson(JsonParser jsonParser) throws Exception {
    if (!InternalUtils.isObjectStart(jsonParser))
      return null;

    // Starting at 0 means a missing, null or non-positive wkid never triggers lookup by ID. Both
    // keys are collected before deciding, so their order in the JSON does not matter.
    int wkid = 0;
    String srStringFromJson = null;
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonParser.getCurrentName();
      jsonParser.nextToken();

      // Null values are skipped, so "wkid": null behaves like an absent key.
      if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
        continue;
      if ("wkid".equals(key)) {
        wkid = jsonParser.getIntValue();
        continue;
      }
      if ("wkt".equals(key)) {
        srStringFromJson = jsonParser.getText();
        continue;
      }


      jsonParser.skipChildren();

    }
    
    // The ID takes precedence. The WKT is used only when there is no positive ID, or when creating
    // by ID throws IllegalArgumentException and a non-empty WKT exists.
    if (wkid > 0) {
      // We'll attempt extracting a spatial reference by wkid first
      try {
        return SpatialReference.create(wkid);
      } catch (IllegalArgumentException e) {
        // If the call failed and if there is no string representation of the spatial reference to evaluate then re-throw the error.
        if (srStringFromJson == null || srStringFromJson.length() == 0)
          throw e;
      }
    }

    // Otherwise try extracting from string json containing wkt representation of spatial reference.
    if (srStringFromJson != null && srStringFromJson.length() != 0)
      return SpatialReference.create(srStringFromJson);

    // If we still couldn't find a spatial reference then return null.
    return null;
  }

  /**
   * Only a positive ID is written, so a WKT-only or local reference serializes as {}, which
   * fromJson reads back as null.
   */
  public String toJson() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    if (wkid > 0) {
      sb.append("\"wkid\":" + wkid);
    }
    sb.append("}");

    return sb.toString();
  }

  /**
   * Returns horizontal coordinate system type.
   */
  public Type getCoordinateSystemType() {
    // An ID of 0 means the reference is known only by its WKT, so the type is read from the text.
    if (wkid == 0)
      return Type.fromCode(SpatialReference.nativeGetCoordinateSystemTypeFromWKT(wkt));
    return Type.fromCode(SpatialReference.nativeGetCoordinateSystemType(wkid));
  }

  /**
   * Returns the ID of the spatial reference.
   */
  public int getID() {
    return wkid;
  }

  /**
   * Returns the latest ID of the spatial reference.
   */
  public int getLatestID() {
    if (wkid == 0)
      return SpatialReference.nativeGetLatestIDFromWKT(wkt);

    // Local references answer -1 without asking the native layer.
    if (wkid == -1)
      return -1;

    return SpatialReference.nativeGetLatestID(wkid);
  }

  /**
   * Returns the previous ID of the spatial reference.
   */
  public int getOldID() {
    if (wkid == 0)
      return SpatialReference.nativeGetOldIDFromWKT(wkt);

    if (wkid == -1)
      return -1;

    return SpatialReference.nativeGetOldID(wkid);
  }

  /**
   * Returns the text defining the spatial reference.
   */
  public String getText() {
    // Local references have no text. Otherwise the WKT is fetched from the ID on first use and
    // cached.
    if (wkt == null && wkid == -1)
      return null;

    if (wkt == null)
      wkt = nativeGetWKT(wkid);

    return wkt;
  }

  /**
   * Returns the linear unit of the spatial reference.
   */
  public Unit getUnit() {
    // The unit is cached after the first lookup. A local reference created without a unit keeps
    // returning null.
    if (unit == null) {
      if (wkid > 0) {
        unit = Unit.create(nativeGetUnit(wkid));
      } else if (wkt != null) {
        unit = Unit.fromText(wkt);
      }
    }

    return unit;
  }

  /**
   * Returns the tolerance of the given kind for this spatial reference.
   */
  double getToleranceAt(int id) {
    return nativeGetTolerance(wkid, id);
  }

  /**
   * Returns the tolerance of the spatial reference.
   */
  public double getTolerance() {
    // getTolerance always asks for kind 0 and caches the result; other kinds go through
    // getToleranceAt uncached.
    if (java.lang.Double.isNaN(tolerance)) {
      tolerance = getToleranceAt(0);
    }

    return tolerance;
  }

  /**
   * Returns the geographic coordinate system associated with this one.
   */
  public SpatialReference getGCS() {
    // Cached after the first call, so later calls return the same instance.
    if (gcs == null) {
      int gcswkid = nativeGetGCS(wkid);
      gcs = new SpatialReference(gcswkid);
    }

    return gcs;
  }

  /**
   *
   * @return the pannable extent, or null if it is not available.
   */
  public Envelope getPannableExtent() {

    if (wkid !=-1) {
      double[] coords = SpatialReference.nativeGetPannableExtent(wkid);
      // The native result must hold exactly xmin, ymin, xmax, ymax. Any other length yields null.
      if (coords !=null && coords.length == 4)
        return new Envelope(coords[0], coords[1], coords[2], coords[3]);
    }

    return null;
  }

  
  /**
   * Checks to see if the specified spatial reference is World-Geodetic System of 1984.
   * @return 'true' if the Spatial Reference is WGS84. 
   * @see #WKID_WGS84
   */
  public boolean  isWGS84() {
    return wkid == WKID_WGS84;
  }

  /**
  * Checks to see if the specified spatial reference is {@link #WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE} 
  * or its equivalent {@link #WKID_WGS84_WEB_MERCATOR}.
  * @return 'true' if the Spatial Reference is WKID_WGS84_WEB_MERCATOR or WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE or WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10.
  * @see #WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE
  * @see #WKID_WGS84_WEB_MERCATOR
  * @see #WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10
  */
   public boolean  isAnyWebMercator() {
    return wkid == WKID_WGS84_WEB_MERCATOR || wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
 }

  /**
   * When serializing, replace spatial reference with serializer proxy.
   */
  Object writeReplace() throws ObjectStreamException {
    // Serialization writes the proxy instead of this object, so the proxy's form decides what is
    // stored.
    SpatialReferenceSerializer proxy = new SpatialReferenceSerializer();
    proxy.setSpatialReferenceByValue(this);
    return proxy;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (!(obj instanceof SpatialReference))
      return false;

    SpatialReference other = (SpatialReference) obj;
    int otherWkid = other.getID();
    // Matching IDs other than 0 decide equality without comparing text. For example, two local references (both
    // -1) are equal whatever their units.
    if (getID() == otherWkid && otherWkid != 0)
      return true;

    // Any two Web Mercator IDs are equal, e.g. 3857 equals 102100. Two different positive IDs are
    // otherwise unequal. If only one side has a positive ID, the WKT texts decide.
    if (getID() > 0 || otherWkid > 0) {
      /* If one of them is "Web Mercator" and the other is as well, we consider these to be equal: */
      if (this.isAnyWebMercator() && other.isAnyWebMercator())
        return true;

      /* If both have wkids but they do not match then they are not same: */
      if (getID() > 0 && otherWkid > 0)
        return false;
    }

    String wkt = other.getText();
    if (wkt == null || getText() == null)
      return false;

    // The comparison ignores case. getText may first fetch the WKT from the ID through the native
    // layer.
    return getText().toLowerCase().equals(wkt.toLowerCase());
  }

  @Override
  public String toString() {
    return "SpatialReference [mWKID=" + wkid + ", mWKT=" + wkt + ", mUnit="
        + unit + ", mTolerance=" + tolerance + ", mGCS=" + gcs + "]";
  }

  /**
   * Returns the convergence angle at the given point.
   */
  public double getConvergenceAngle(Point projectedCoords) {
    return nativeGetConvergenceAngle(projectedCoords.getX(), projectedCoords.getY(), wkid);
  }

  static List<Point> stringsToPoints(List<String> encodedStrings, SpatialReference sr, ConversionType method, int precision) {
    if (encodedStrings == null || sr == null)
      throw new RuntimeException(
          "Conversion of coordinates failed. Input coordinates and/or spatial reference is null.");
    // Both the ID and the text are passed. Calling getText may also fetch and cache the WKT on sr.
    String[] encodedStringArray = encodedStrings.toArray(new String[0]);
    int refWkid = sr.getID();
    String strRef = sr.getText();
    double[][] coords = nativeToPoints(encodedStringArray, refWkid, strRef, method.getCode(), precision);
    return arrayToPoints(coords);
  }

  static List<String> pointsToStrings(List<Point> points, SpatialReference sr, ConversionType method, int format, int precision, boolean useSeparator, boolean upperCase) {
    if (points == null || sr == null)
      throw new RuntimeException(
          "Conversion of points failed. Input points and/or spatial reference is null.");

    double[][] coordinates = pointsToArray(points);
    int refWkid = sr.getID();
    String strRef = sr.getText();
    String[] strings = nativeFromPoints(coordinates, refWkid, strRef, method.getCode(), format, precision, useSeparator, upperCase);
    // The list is fixed-size and backed by the native array, so add and remove fail.
    return Arrays.asList(strings);
  }

  private static List<Point> arrayToPoints(double[][] coords) {
    // A null native result becomes a null list. Each row contributes only its first two values, x
    // and y.
    if (coords == null)
      return null;

    List<Point> result = new LinkedList<>();
    for (int i = 0; i < coords.length; i++)
      result.add(new Point(coords[i][0], coords[i][1]));

    return result;
  }

  private static double[][] pointsToArray(List<Point> coords) {
    if (coords == null)
      return null;

    double[][] result = new double[coords.size()][2];

    int k = 0;
    for (Point point : coords) {
      // One null point fails the whole conversion. Nothing is partially converted.
      if (point == null)
        throw new RuntimeException(
            "Conversion of one or more points failed. One of the input points is null.");

      result[k][0] = point.getX();
      result[k][1] = point.getY();
      k++;
    }
    return result;
  }

}
