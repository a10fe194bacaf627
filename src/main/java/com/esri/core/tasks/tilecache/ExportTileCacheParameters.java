package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameter object used in extracting data and making a tile cache with the
 * {@linkplain ExportTileCacheTask}.
 */
public class ExportTileCacheParameters extends TaskParams {
	/**
	 * These keys are shared by the request map, toJson and fromJson, so renaming one changes the
	 * service request and the saved JSON format together.
	 */
	private static final String EXPORT_BY_FIELD = "exportBy";
	private static final String AREA_OF_INTEREST_FIELD = "area_of_interest";
	private static final String LEVELS_FIELD = "levels";
	private static final String TILE_PACKAGE_FIELD = "tile_package";
	private static final String RECOMPRESS_FIELD = "optimizeTilesForSize";
	private static final String RECOMPRESSION_QUALITY_FIELD = "compressionQuality";

	private static final long serialVersionUID = 1L;

	// whether the output should be a tile package
	private boolean _createAsTilePackage;

	// at what level should each tile level be copied
	private double[] _levels;

	/**
	 * Describes the method that will be used on the server to select the levels
	 * to export.
	 */
	public static enum ExportBy {
		ID("levelId");

		private String _value;

		ExportBy(String v) {
			_value = v;
		}

		public String getValue() {
			return _value;
		}

		/**
		 * Any string other than "levelId", including null, yields null rather than an exception.
		 */
		public static ExportBy fromString(String v) {
			ExportBy rc = null;

			if ("levelId".equals(v)) {
				rc = ID;
			}

			return rc;
		}

		@Override
		public String toString() {
			return _value;
		}
	}

	// how should the export select the levels
	private ExportBy _exportBy = ExportBy.ID;

	// defines the working area of the exported cache
	private Geometry _areaOfInterest;

	// the sr of the working area
	private SpatialReference _areaOfInterestSR;

	// the quality to use if recompressing,
	private int _recompressionQuality;

	// if true, this will cause the service to perform an optimization step
	// which
	// can decrease the total size of the cache
	private boolean _recompressTileCache;

	// range of level ids to export (one of the options when doing
	// levelId selection)
	private double _minRange = Double.NaN;
	/**
	 * Range ends stay NaN until a range is set. NaN becomes 0 when cast to int, so an unset end is
	 * written as level 0.
	 */
	private double _maxRange = Double.NaN;
	/**
	 * Selects between the range and the explicit levels list in generateLevels. Whichever of the
	 * range setters or setLevels was called last decides.
	 */
	private boolean _usingRange = false;

	/**
	 * Creates a parameter object
	 * 
	 * @param createAsTilePackage
	 *            if true, then a tile package is created. If false
	 *            a directory tree is created which contains the bundled tile
	 *            cache
	 * @param minLevelOfDetail
	 *            the minimum level to copy from the source cache.
	 * @param maxLevelOfDetail
	 *            the maximum level of detail to copy into the output cache.
	 * @param areaOfInterest
	 *            an area to constrain the output cache to. Specifying this area
	 *            can have the affect of reducing the size of the output cache
	 *            by reducing the area in which tiles are created.
	 * @param inSpatialRef
	 *            the spatial reference for the passed area of interest
	 */
	public ExportTileCacheParameters(final boolean createAsTilePackage,
			int minLevelOfDetail, int maxLevelOfDetail,
			Geometry areaOfInterest, SpatialReference inSpatialRef) {
		_createAsTilePackage = createAsTilePackage;
		// The int levels are kept as doubles, so the ceil in the getters returns them unchanged.
		_minRange = minLevelOfDetail;
		_maxRange = maxLevelOfDetail;
		_usingRange = true;
		_exportBy = ExportBy.ID;

		_areaOfInterest = areaOfInterest;
		_areaOfInterestSR = inSpatialRef;
	}

	/**
	 * Creates a parameter object
	 * 
	 * @param createAsTilePackage
	 *            if true, then a tile package is created. If false
	 *            a directory tree is created which contains the bundled tile
	 *            cache
	 * @param levels
	 *            which levels to export partitioned according to the
	 *            {@code exportBy} parameter
	 * @param exportBy
	 *            method used to partition the levels field
	 * @param areaOfInterest
	 *            an area to constrain the output cache to. Specifying this area
	 *            can have the affect of reducing the size of the output cache
	 *            by reducing the area in which tiles are created.
	 * @param inSpatialRef
	 *            the spatial reference for the passed area of interest
	 */
	public ExportTileCacheParameters(final boolean createAsTilePackage,
			double[] levels, ExportBy exportBy, Geometry areaOfInterest,
			SpatialReference inSpatialRef) {
		_createAsTilePackage = createAsTilePackage;
		// List mode leaves _usingRange false, so generateLevels reads this array and needs it
		// non-null.
		_levels = levels;
		_exportBy = exportBy;
		_areaOfInterest = areaOfInterest;
		_areaOfInterestSR = inSpatialRef;
	}

	/**
	 * Used only by fromJson, which fills the fields from the parsed object.
	 */
	private ExportTileCacheParameters() {
	}

	/**
	 * Returns true if the tile cache should be recompressed
	 * 
	 * @return returns true if the tile cache should be recompressed
	 */
	public boolean getRecompressTileCache() {
		return _recompressTileCache;
	}

	/**
	 * Indicates that tile cache being output should be recompressed
	 * 
	 * @param compress
	 *            indicates whether the cache should be recompressed
	 */
	public void setRecompressTileCache(boolean compress) {
		_recompressTileCache = compress;
	}

	/**
	 * Returns the compression value used for compressing the tile cache.
	 * 
	 * @return the compression value used for compressing the tile cache.
	 */
	public int getRecompressionQuality() {
		return _recompressionQuality;
	}

	/**
	 * Sets the compression value used for compressing the tile cache. Has no
	 * effect if recompressing tile cache is turned off.
	 * 
	 * @param quality
	 *            the quality in the range 0-100
	 */
	public void setRecompressionQuality(int quality) {
		// The bounds are inclusive: 0 and 100 are accepted, while 101 throws and leaves the old
		// value in place.
		if (quality >= 0 && quality <= 100) {
			_recompressionQuality = quality;
		} else {
			throw new IllegalArgumentException(
					"Recompression quality must be in range 0-100");
		}
	}

	/**
	 * Returns the minimum zoom level specified in a range query
	 * 
	 * @return the minimum zoom level
	 */
	public int getMinLevelOfDetail() {
		// Rounds up; an unset range (NaN) returns 0.
		return (int) Math.ceil(_minRange);
	}

	/**
	 * Sets the minimum zoom level for specifying a range of levels
	 * 
	 * @param minLevelOfDetail
	 *            the minimum zoom level
	 */
	public void setMinLevelOfDetail(int minLevelOfDetail) {
		// specifying the range always causes us to use levelIds as the
		// partition method
		_exportBy = ExportBy.ID;
		// Setting one end does not set the other. For example, after the list constructor,
		// setMaxLevelOfDetail(5) alone sends "0-5".
		_usingRange = true;
		_minRange = minLevelOfDetail;
	}

	/**
	 * Gets the maximum zoom level specified in a range query
	 * 
	 * @return the maximum zoom level
	 */
	public int getMaxLevelOfDetail() {
		return (int) Math.ceil(_maxRange);
	}

	/**
	 * Sets the maximum zoom level for specifying a range of levels
	 * 
	 * @param maxLevelOfDetail
	 *            the maximum zoom level
	 */
	public void setMaxLevelOfDetail(int maxLevelOfDetail) {
		// specifying the range always causes us to use levelIds as the
		// partition method
		_exportBy = ExportBy.ID;
		_usingRange = true;
		_maxRange = maxLevelOfDetail;
	}

	/**
	 * Gets the levels to export, interpreted according to the export by
	 * setting.
	 * 
	 * @return An array of doubles that represent the levels
	 */
	public double[] getLevels() {
		return _levels;
	}

	/**
	 * Sets the levels to export. If set, this parameter will indicate the
	 * levels to export according to the setting against {@code exportBy}.
	 * 
	 * @param levels
	 *            An array of doubles that represent the levels
	 */
	public void setLevels(double[] levels) {
		// Switches to list mode but keeps the range values and exportBy, which still take part in
		// equals and hashCode.
		_usingRange = false;
		_levels = levels;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> requestParams = new HashMap<String, String>();

		requestParams.put(TILE_PACKAGE_FIELD,
				_createAsTilePackage ? "true" : "false");

		// Always sent as DEFAULT; the area of interest travels in its own parameter.
		requestParams.put("export_extent", "DEFAULT");

		requestParams.put(LEVELS_FIELD, generateLevels());

		requestParams.put(EXPORT_BY_FIELD, _exportBy.getValue());

		requestParams.put(RECOMPRESS_FIELD,
				_recompressTileCache ? "true" : "false");
		// Quality is sent only when recompression is on, so a set quality has no effect otherwise.
		if (_recompressTileCache) {
			requestParams.put(RECOMPRESSION_QUALITY_FIELD,
					Integer.toString(_recompressionQuality));
		}

		Polygon mpWGS84 = null;

		// handles the types we understand for aoi
		if (_areaOfInterest instanceof Envelope) {
			Polygon poly = new Polygon();
			Envelope env = (Envelope) _areaOfInterest;

			poly.startPath(env.getUpperLeft());
			poly.lineTo(env.getUpperRight());
			poly.lineTo(env.getLowerRight());
			poly.lineTo(env.getLowerLeft());
			poly.closeAllPaths();

			// The area is projected from its given spatial reference to WKID 4326 before it is
			// sent.
			mpWGS84 = (Polygon) GeometryEngine.project(poly,
					_areaOfInterestSR, SpatialReference.create(4326));
		} else if (_areaOfInterest instanceof Polygon) {
			mpWGS84 = (Polygon) GeometryEngine.project(_areaOfInterest,
					_areaOfInterestSR, SpatialReference.create(4326));
		}

		// A null area or a non-area geometry such as a point or polyline leaves mpWGS84 null, and
		// then no area_of_interest is sent.
		if (mpWGS84 != null) {
			GPFeatureRecordSetLayer rs = new GPFeatureRecordSetLayer();

			rs.setGeometryType(Geometry.Type.POLYGON);
			Graphic graphic = new Graphic(mpWGS84, null);
			rs.addGraphic(graphic);

			requestParams.put(AREA_OF_INTEREST_FIELD, rs.generateValueParams());
		}

		return requestParams;
	}

	@Override
	public boolean validate() {
		// just check to make sure that the aoi is an area
		return _areaOfInterest == null
				|| Geometry.isArea(_areaOfInterest.getType().value());
	}

	public static ExportTileCacheParameters fromJson(JsonParser parser)
			throws Exception {
		// Returns null when the parser is not positioned at the start of an object.
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}

		ExportTileCacheParameters etcp = new ExportTileCacheParameters();

		// loop until we run out of object
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// handle each property of the class
			if (name.equals(TILE_PACKAGE_FIELD)) {
				etcp._createAsTilePackage = parser.getBooleanValue();
			} else if (name.equals(LEVELS_FIELD)) {
				etcp.getLevelsFromJSON(parser.getText());
			} else if (name.equals(EXPORT_BY_FIELD)) {
				// An exportBy value other than "levelId" sets the field to null.
				etcp._exportBy = ExportBy.fromString(parser.getText());
			} else if (name.equals(AREA_OF_INTEREST_FIELD)) {
				String inputJson = JsonUtils.toJsonString(parser.getText());

				MapGeometry mg = GeometryEngine.jsonToGeometry(JsonUtils.createParser(inputJson));

				if (mg != null) {
					etcp._areaOfInterest = mg.getGeometry();
					etcp._areaOfInterestSR = mg.getSpatialReference();
				}
			} else if (name.equals(RECOMPRESS_FIELD)) {
				etcp._recompressTileCache = parser.getBooleanValue();
			} else if (name.equals(RECOMPRESSION_QUALITY_FIELD)) {
				etcp._recompressionQuality = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}

		return etcp;
	}

	public String toJson() throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);

		gen.writeStartObject();
		gen.writeBooleanField(TILE_PACKAGE_FIELD, _createAsTilePackage);
		// Levels are written as the same string used in the request. Quality is written even when
		// recompression is off; fromJson reads both back.
		gen.writeStringField(LEVELS_FIELD, generateLevels());
		gen.writeStringField(EXPORT_BY_FIELD, _exportBy.getValue());
		gen.writeStringField(AREA_OF_INTEREST_FIELD,
				GeometryEngine.geometryToJson(_areaOfInterestSR,
						_areaOfInterest));
		gen.writeBooleanField(RECOMPRESS_FIELD, _recompressTileCache);
		gen.writeNumberField(RECOMPRESSION_QUALITY_FIELD, _recompressionQuality);
		gen.writeEndObject();

		gen.close();

		return sw.toString();

	}

	/**
	 * The geometry is hashed from its points, and the spatial reference only by its ID, matching
	 * equals. 1231 and 1237 are the Boolean.hashCode values.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((_areaOfInterest == null) ? 0 : generateGeometryHashcode(_areaOfInterest));
		result = prime
				* result
				+ ((_areaOfInterestSR == null) ? 0 : _areaOfInterestSR
						.getID());
		result = prime * result + (_createAsTilePackage ? 1231 : 1237);
		result = prime * result
				+ ((_levels == null) ? 0 : Arrays.hashCode(_levels));
		result = prime * result
				+ ((_exportBy == null) ? 0 : _exportBy.hashCode());
		result = prime * result + (_recompressTileCache ? 1231 : 1237);
		result = prime * result + _recompressionQuality;
		result = prime * result + Double.valueOf(_minRange).hashCode();
		result = prime * result + Double.valueOf(_maxRange).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExportTileCacheParameters other = (ExportTileCacheParameters) obj;
		if (_areaOfInterest == null) {
			if (other._areaOfInterest != null)
				return false;
		} else if (!GeometryEngine.equals(_areaOfInterest, other._areaOfInterest, _areaOfInterestSR))
			return false;
		if (_areaOfInterestSR == null) {
			if (other._areaOfInterestSR != null)
				return false;
		} else if (other._areaOfInterestSR == null
				|| _areaOfInterestSR.getID() != other._areaOfInterestSR.getID())
			return false;
		if (_createAsTilePackage != other._createAsTilePackage)
			return false;
		if (_levels == null) {
			if (other._levels != null)
				return false;
		} else if (!Arrays.equals(_levels, other._levels))
			return false;
		if (_exportBy == null) {
			if (other._exportBy != null)
				return false;
		} else if (!_exportBy.equals(other._exportBy))
			return false;
		if (_recompressTileCache != other._recompressTileCache)
			return false;
		if (_recompressionQuality != other._recompressionQuality)
			return false;
		if (Double.compare(_minRange, other._minRange) != 0)
			return false;
		if (Double.compare(_maxRange, other._maxRange) != 0)
			return false;
		return true;
	}

	private String generateLevels() {
		String rc = null;

		if (_usingRange) {
			// Both ends are rounded up, e.g. a range of 2 to 5 gives "2-5".
			rc = String.format("%d-%d", (int) Math.ceil(_minRange),
					(int) Math.ceil(_maxRange));
		} else {
			int i = 0;
			StringBuilder sb = new StringBuilder();
			// Example: levels {1, 3} give "1.0,3.0", because Double.toString keeps the decimal
			// part.
			for (double d : _levels) {
				sb.append(i++ > 0 ? "," : "");
				sb.append(Double.valueOf(d).toString());
			}

			rc = sb.toString();
		}

		return rc;
	}

	private void getLevelsFromJSON(String lvlString) {
		// A string containing a dash is read as one min-max range, e.g. "2-5" gives 2.0 and 5.0.
		// "1-3-5" splits into three tokens and throws.
		if (lvlString.contains("-")) {
			// we have a range
			String[] tokens = lvlString.split("-");

			if (tokens.length != 2) {
				// we can only handle ranges of levels, specifying
				// multiple ranges is not allowed
				throw new IllegalArgumentException(
						"Currently only support a single range for tile cache levels");
			}

			_usingRange = true;
			_minRange = Double.valueOf(tokens[0]);
			_maxRange = Double.valueOf(tokens[1]);
		} else {
			// try and parse the input as individual levels
			String[] tokens = lvlString.split(",");
			// Otherwise the levels are comma-separated, e.g. "1,3,5" becomes {1.0, 3.0, 5.0}. A
			// non-numeric token throws NumberFormatException, and _usingRange keeps its default of
			// false.
			_levels = new double[tokens.length];
			for (int i = 0; i < tokens.length; ++i) {
				_levels[i] = Double.valueOf(tokens[i]);
			}
		}
	}

	private int generateGeometryHashcode(Geometry g) {
		int prime = 31;
		int result = 1;

		if (g != null) {
			// Polygons and polylines hash every vertex in order, and an envelope hashes its four
			// corners. Any other type is cast to Point.
			if (g instanceof MultiPath) {
				MultiPath mpath = (MultiPath) g;
				for (int i = 0; i < mpath.getPointCount(); ++i) {
					result = generatePointHashCode(prime, result,
							mpath.getPoint(i));
				}
			} else if (g instanceof MultiPoint) {
				MultiPoint mp = (MultiPoint) g;
				for (int i = 0; i < mp.getPointCount(); ++i) {
					result = generatePointHashCode(prime, result, mp.getPoint(i));
				}
			} else if (g instanceof Envelope) {
				Envelope env = (Envelope) g;
				result = generatePointHashCode(prime, result,
						env.getUpperLeft());
				result = generatePointHashCode(prime, result,
						env.getUpperRight());
				result = generatePointHashCode(prime, result,
						env.getLowerLeft());
				result = generatePointHashCode(prime, result,
						env.getLowerRight());
			} else {
				// point type
				result = generatePointHashCode(prime, result, (Point) g);
			}
		}

		return result;
	}

	private int generatePointHashCode(int prime, int result, Point curPoint) {
		// Adds the x and y hashes to the previous result times prime, so each point contributes in
		// sequence.
		return result * prime + Double.valueOf(curPoint.getX()).hashCode()
				+ Double.valueOf(curPoint.getY()).hashCode();
	}
}
