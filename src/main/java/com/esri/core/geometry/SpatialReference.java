package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import com.esri.core.internal.geometry.ConversionType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A part of the Geometry API used to define a spatial reference.
 * <p>
 * The spatial reference can be created from the spatial reference string
 * (WKT) or spatial reference ID (see {@link #getText()}).
 */
public class SpatialReference implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Enumeration containing coordinate system type. 
	 */
	public enum Type
	{
		LOCAL(0), GEOGRAPHIC(1), PROJECTED(2);
		private int code;

		Type(int code)
		{
			this.code = code;
		}

		public static Type fromCode(int code)
		{
			switch (code)
			{
			case 0:
				return LOCAL;
			case 1:
				return GEOGRAPHIC;
			case 2:
				return PROJECTED;
			default:
				// Any unrecognized code, including one returned from native code, is treated as
				// LOCAL.
				return LOCAL;
			}
		}

		public static int toCode(Type type)
		{
			return type.code;
		}
	}

	static
	{
		// Initializes the engine when the class loads, before any native call below can run.
		GeometryEngine.initializeEngine();
	}

	/**
	 * These fields are not final. Reassigning one changes what isWGS84 and isAnyWebMercator
	 * report.
	 */
	public static int WKID_WGS84 = 4326;
	public static int WKID_WGS84_WEB_MERCATOR = 102113;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;
	
	/**
	 * @hide
	 */
	protected SpatialReference()
	{
	}

	/**
	 * @hide
	 */
	protected SpatialReference(int wkid)
	{
		mWKID = wkid;
	}

	@Deprecated
	/**
	 * Constructs SpatialReference from WKT. Instead use create(String wkt) to
	 * create SpatialReference object
	 */
	public SpatialReference(String wkt)
	{
		mWKT = wkt;
	}

	
	/**
	 * Creates a spatial reference. The WKID is the Well Known ID.
	 * 
	 * @param wkid
	 *            Well Know ID (WKID of the spatial reference).
	 * @return SpatialReference object.
	 */
	public static SpatialReference create(int wkid)
	{
		return new SpatialReference(wkid);
	}
	
	/**
	 * Creates spatial reference from its description. The WKID is looked up
	 * from the description.
	 * 
	 * @param wkt
	 *            Spatial reference description.
	 * @return SpatialReference object.
	 */
	public static SpatialReference create(String wkt)
	{
		SpatialReference sr = new SpatialReference(wkt);
		// The text is kept alongside the looked-up ID, so lookups that fall back to the WKT still
		// work when the ID is 0.
		sr.mWKID = nativeGetWKID(wkt);

		return sr;
	}

	/**
	 * Creates a local coordinate system with the given unit.
	 * 
	 * @param unit
	 *            The unit of the local coordinate system.
	 * @return SpatialReference object.
	 */
	public static SpatialReference createLocal(Unit unit)
	{
		SpatialReference sr = new SpatialReference();
		sr.mUnit = unit;

		return sr;
	}

	/**
	 * Creates an empty local coordinate system.
	 */
	public static SpatialReference createLocal()
	{
		return new SpatialReference();
	}

	public static SpatialReference fromJson(JsonParser parser) throws Exception
	{
		if (!JsonUtils.isObjectStart(parser))
		{
			return null;
		}
		int wkid = 0;
		String wkt = null;
		// Iterate over the token stream until we find the end of this object
		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String name = parser.getCurrentName();
			// Advance from the field name to its value before reading it.
			parser.nextToken();
			// Null values are skipped, so a "wkid": null leaves wkid at 0 and counts as absent.
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
			{
				continue;
			}
			if ("wkid".equals(name))
			{
				wkid = parser.getIntValue();
			} else if ("wkt".equals(name))
			{
				wkt = parser.getText();
			} else
			{
				parser.skipChildren();
			}
		}

		// A positive wkid takes precedence over wkt. The text is used only if wkid is absent or
		// not positive, or if creating from the ID throws and the text is non-empty.
		if (wkid > 0)
		{
			try
			{
				return create(wkid);
			} catch (IllegalArgumentException ex)
			{
				// if wkid is incorrect and wkt is present use wkt
				if (wkt == null || wkt.length() == 0)
				{
					throw ex;
				}
			}
		}

		if (wkt != null && wkt.length() > 0)
		{
			return create(wkt);
		}
		// Neither a positive wkid nor a non-empty wkt was found.
		return null;
	}

	public String toJson()
	{
		StringBuilder json = new StringBuilder();
		json.append("{");
		// Only a positive WKID is written, and never the WKT. A reference made from text whose
		// looked-up ID is 0 serializes as {}, and fromJson of that returns null.
		if (mWKID > 0)
		{
			json.append("\"wkid\":" + mWKID);
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Returns coordinate system type.
	 */
	public Type getCoordinateSystemType()
	{
		// An ID of 0 means the reference is described only by its text, so the text-based native
		// lookup is used.
		if(mWKID == 0)
			return Type.fromCode(nativeGetCoordinateSystemTypeFromWKT(mWKT));
		else
			return Type.fromCode(nativeGetCoordinateSystemType(mWKID));
	}

	/**
	 * Returns the well known ID value of the spatial reference object (WKID of
	 * the spatial reference).
	 */
	public int getID()
	{
		return mWKID;
	}

	/**
	 * Returns latest ID. If spatial reference is not known, the result will
	 * be -1.
	 */
	public int getLatestID()
	{
		// An unknown ID of -1 returns -1 without calling native code.
		if(mWKID == 0)
			return nativeGetLatestIDFromWKT(mWKT);
		else
			return mWKID == -1 ? -1 : nativeGetLatestID(mWKID);
	}
	
	/**
	 * Returns old ID. If spatial reference is not known, the result will be -1.
	 */
	public int getOldID()
	{
		if(mWKID == 0)
			return nativeGetOldIDFromWKT(mWKT);
		else
			return mWKID == -1 ? -1 : nativeGetOldID(mWKID);
	}
	
	/**
	 * Returns spatial reference text (WKT). If spatial reference is not known,
	 * the result will be null object.
	 */
	public String getText()
	{
		// Returns null only when there is neither text nor an ID. Otherwise the text is fetched
		// once from the ID and cached.
		if (mWKT == null && mWKID == -1)
			return null;

		if (mWKT == null)
		{
			mWKT = nativeGetWKT(mWKID);
		}

		return mWKT;
	}

	/**
	 * Returns the unit of the coordinate system.
	 * 
	 * @return The unit of the coordinate system.
	 */
	public Unit getUnit()
	{
		// Cached after the first native lookup. createLocal(Unit) presets it, so that path never
		// calls native code.
		if (mUnit == null)
		{
			mUnit = Unit.create(nativeGetUnit(mWKID));
		}
		return mUnit;
	}

	/**
	 * Converts array of geometry points into an array of MGRS strings.
	 * 
	 * @param mgrsConversionMode
	 *            MGRS conversion mode.
	 * @param numOfDigits
	 *            An integer which represents the number of digits in each
	 *            coordinate value.
	 * @param rounding
	 *            True if coordinate value is rounded, false if truncated.
	 * @param addSpaces
	 *            Indicates whether spaces should be added in the string.
	 * @param coordinates
	 *            Points object to be converted.
	 * @return String array of converted points.
	 */
	@Deprecated
	public String[] toMilitaryGrid(int mgrsConversionMode, int numOfDigits,
			boolean rounding, boolean addSpaces, Point[] coordinates)
	{
		if (coordinates == null || coordinates.length == 0)
		{
			return null;
		}

		// Only X and Y are passed, as one two-element row per point.
		double[][] pointAsArray = new double[coordinates.length][2];
		int i = 0;
		for (Point p : coordinates)
		{
			pointAsArray[i][0] = p.getX();
			pointAsArray[i][1] = p.getY();
			i++;
		}

		return nativeToMilitaryGrid(mgrsConversionMode, numOfDigits, rounding,
				addSpaces, pointAsArray, mWKID);
	}

	/**
	 * Converts MGRS string array to point array.
	 * 
	 * @param mgrsStrings
	 *            MGRS strings.
	 * @param mgrsConversionMode
	 *            MGRS conversion mode.
	 * @return Array of point.
	 */
	@Deprecated
	public Point[] fromMilitaryGrid(String[] mgrsStrings,
			int mgrsConversionMode)
	{
		if (mgrsStrings == null || mgrsStrings.length == 0)
			return null;

		double[][] pointAsArray = nativeFromMilitaryGrid(mgrsStrings,
				mgrsConversionMode, mWKID);
		ArrayList<Point> points = new ArrayList<Point>();
		for (double[] coords : pointAsArray)
		{
			points.add(new Point(coords[0], coords[1]));
		}
		return points.toArray(new Point[0]);
	}

	
	static List<Point> toPoints(List<String> inCoordinates, SpatialReference inputSpatialReference, ConversionType conversionType, int conversionMode)
	{
		if(inCoordinates == null || inputSpatialReference == null)
			throw new RuntimeException("Conversion of coordinates failed. Input coordinates and/or spatial reference is null.");
		
		// Both ID and text are sent; getText may fetch and cache the WKT as a side effect.
		double[][] points = nativeToPoints(inCoordinates.toArray(new String[0]), inputSpatialReference.getID(), inputSpatialReference.getText(), conversionType.getCode(), conversionMode);
		return toPointList(points);
	}
	
	static List<String> fromPoints(List<Point> inPoints, SpatialReference outputSpatialReference, ConversionType conversionType, int precision, int conversionMode, boolean addSpaces, boolean truncate)
	{
		if(inPoints == null || outputSpatialReference == null)
			throw new RuntimeException("Conversion of points failed. Input points and/or spatial reference is null.");
		
		String[] strings = nativeFromPoints(toCoordinateArray(inPoints), outputSpatialReference.getID(), outputSpatialReference.getText(), conversionType.getCode(), precision, conversionMode, addSpaces, truncate);
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
		return Arrays.asList(strings);		
	}
	
	private static List<Point> toPointList(double[][] coords)
	{
		if (coords == null)
			return null;

		List<Point> pointList = new LinkedList<Point>();

		for (int i = 0; i < coords.length; i++)
		{
			Point point = new Point(coords[i][0], coords[i][1]);
			pointList.add(point);
		}

		return pointList;
	}
	
	private static double[][] toCoordinateArray(List<Point> points)
	{
		if (points == null)
			return null;

		// One row of [x, y] per point, so three points give a 3-by-2 array. A null element aborts
		// the whole conversion.
		double[][] coords = new double[points.size()][2];
		
		int i = 0;
		for (Point point : points)
		{
			if(point == null)
			{
				throw new RuntimeException("Conversion of one or more points failed. One of the input points is null.");
			}
			
			coords[i][0] = point.getX();
			coords[i][1] = point.getY();

			i++;
		}

		return coords;
	}
	
	/**
	 * Returns the tolerance value in the units of the spatial reference. The
	 * tolerance value is used by the engine to determine final resolution of
	 * operations.
	 */
	double queryTolerance(int dim)
	{
		return nativeGetTolerance(mWKID, dim);
	}

	/**
	 * Returns the tolerance value in the units of the spatial reference.
	 * 
	 * @return The tolerance value in the units of the spatial reference. The
	 *         tolerance value is used by the engine to determine final
	 *         resolution of operations.
	 */
	public double getTolerance()
	{
		// NaN marks "not yet queried". The value from native code is cached after the first call.
		if (Double.isNaN(mTolerance))
		{
			mTolerance = queryTolerance(0);
		}

		return mTolerance;
	}

	/**
	 * Returns the GCS from which this coordinate system is built.
	 */
	public SpatialReference getGCS()
	{
		if (mGCS == null)
		{
			// The GCS is built from its ID alone and cached, so its WKT is fetched lazily as well.
			int gcsWKID = nativeGetGCS(mWKID);
			mGCS = new SpatialReference(gcsWKID);
		}

		return mGCS;
	}

	/**
	 * Returns the standard pannable extent of this spatial reference.
	 * 
	 * @return The standard pannable extent of the spatial reference ID (WKID),
	 *         or null if it is not available.
	 */
	public Envelope getPannableExtent()
	{
		if (mWKID != -1)
		{
			double[] pannableExtent = nativeGetPannableExtent(mWKID);
			// An envelope is built only from exactly four values, passed in the order returned.
			if (pannableExtent != null && pannableExtent.length == 4)
			{
				return new Envelope(pannableExtent[0], pannableExtent[1],
						pannableExtent[2], pannableExtent[3]);
			}
		}
		return null;
	}

	/**
	 * Checks if spatial reference is WGS84
	 * 
	 * @return Returns true if spatial reference is WGS84 or false otherwise
	 */
	public boolean isWGS84()
	{
		return mWKID == WKID_WGS84;
	}

	/**
	 * Checks if spatial reference is one of the Web Mercator
	 * 
	 * @return Returns true if spatial reference is Web Mercator or false
	 *         otherwise
	 */
	public boolean isAnyWebMercator()
	{
		return mWKID == WKID_WGS84_WEB_MERCATOR
				|| mWKID == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || mWKID == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
	}

	/**
	 * @hide
	 */
	Object writeReplace() throws ObjectStreamException
	{
		// Serialization writes a SpatialReferenceSerializer in place of this object.
		SpatialReferenceSerializer ref = new SpatialReferenceSerializer();
		ref.setSpatialReferenceByValue(this);
		return ref;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof SpatialReference))
			return false;

		SpatialReference other = (SpatialReference) obj;
		int otherWkid = other.getID();
		// Matching positive IDs decide equality without comparing text, as do matching IDs when neither
		// side has text. For example, two local references (both -1) without text are equal whatever
		// their units.
		if (getID() == otherWkid && (getID() > 0 || getText() == null && other.getText() == null))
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

	// Equal references hash alike: any Web Mercator to one value, others by the text that equals
	// compares, or by their ID when they have no text.
	@Override
	public int hashCode() {
		if (isAnyWebMercator())
			return WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
		String text = getText();
		return text == null ? getID() : text.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SpatialReference [mWKID=");
		sb.append(mWKID);
		sb.append(", mWKT=");
		sb.append(mWKT);
		sb.append(", mUnit=");
		sb.append(mUnit);
		sb.append(", mTolerance=");
		sb.append(mTolerance);
		sb.append(", mGCS=");
		sb.append(mGCS);
		sb.append("]");

		return sb.toString();
	}

	public double getConvergenceAngle(Point point)
	{
		// Only X and Y of the point are used, together with this reference's WKID.
		return nativeGetConvergenceAngle(point.getX(), point.getY(), mWKID);
	}

	/**
	 * A value of -1 means no known ID. It is the default for the protected and deprecated
	 * constructors and for createLocal. A value of 0 sends type and ID lookups to the WKT instead.
	 */
	private int mWKID = -1;
	private String mWKT = null;
	private Unit mUnit = null;
	private double mTolerance = Double.NaN;
	private SpatialReference mGCS = null;

	//native call
	static native int nativeGetWKID(String wkt);
	static native String nativeGetWKT(int wkid);
	static native int nativeGetUnit(int wkid);
	static native int nativeGetCoordinateSystemTypeFromWKT(String wkt);
	static native int nativeGetCoordinateSystemType(int wkid);
	static native int nativeGetOldID(int wkid);
	static native int nativeGetOldIDFromWKT(String wkt);
	static native int nativeGetLatestID(int wkid);
	static native int nativeGetLatestIDFromWKT(String wkt);
	static native String[] nativeToMilitaryGrid(int mgrsConversionMode,
			int numOfDigits, boolean rounding, boolean addSpaces,
			double[][] inputPoints, int inputSpatialReferenceID);
	static native double[][] nativeFromMilitaryGrid(String[] inputMGRS,
			int conversionMode, int inputSpatialReferenceID);
	static native double nativeGetTolerance(int wkid, int dim);
	static native int nativeGetGCS(int wkid);
	static native double[] nativeGetPannableExtent(int wkid);
	static native double nativeGetConvergenceAngle(double x, double y, int wkid);
	static native double[][] nativeToPoints(String[] inCoordinates, int inputSpatialReferenceID, String inputSpatialReferenceText, int conversionType, int conversionMode);
	static native String[] nativeFromPoints(double[][] inPoints, int spatialReferenceID, String spatialReferenceText, int inConversionType, int precision, int conversionMode, boolean addSpaces, boolean truncate);

}
