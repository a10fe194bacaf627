/*
 * Holds the settings of a layer query and writes them as the request parameter map that QueryTask
 * sends. toJSON turns that same map into a JSON object, so both forms carry the same members apart
 * from "f". Values at their defaults are left out: null or empty where, text and gdbVersion
 * through put, zero maxFeatures and maxAllowableOffset, false flags. returnGeometry is the
 * exception and is sent every time. The static helpers put, join and toJSON are package-visible,
 * so RelatedQueryInput builds its parameters the same way.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.Order;
import com.esri.core.tasks.query.OutStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a layer's query operation (".../query"), as request parameters or as JSON.
 * Unset values are left out of both.
 */
public class LayerQueryInput extends TaskParams {

	private static final long serialVersionUID = 1L;

	private String where;
	private String text;
	private Geometry geometry;
	/**
	 * Sent as spatialRel, but only together with a geometry. Without a geometry this value has no
	 * effect.
	 */
	private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	/**
	 * Defaults to true. QueryTask also reads it to tell FeatureSet.fromJson whether geometries are
	 * absent.
	 */
	private boolean returnGeometry = true;
	private String[] outFields;
	private long[] objectIds;
	private boolean returnIdsOnly;
	/**
	 * Sent as resultRecordCount only when above zero, so 0 or a negative value sends no limit.
	 */
	private int maxFeatures;
	private Map<String, Order> orderByFields;
	private double maxAllowableOffset;
	private OutStatistics[] outStatistics;
	private String[] groupByFieldsForStatistics;
	private boolean returnZ;
	private boolean returnM;
	private String geodatabaseVersion;
	private TimeExtent timeExtent;
	/**
	 * Package-visible with no modifier, so only code in this package sets it. QueryTask reads it
	 * to pick the ".../dynamicLayer/query" path.
	 */
	boolean dynamicLayer;

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public SpatialReference getInSpatialReference() {
		return inSpatialReference;
	}

	public void setInSpatialReference(SpatialReference inSpatialReference) {
		this.inSpatialReference = inSpatialReference;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public int getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public void setOrderByFields(Map<String, Order> orderByFields) {
		this.orderByFields = orderByFields;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public OutStatistics[] getOutStatistics() {
		return outStatistics;
	}

	public void setOutStatistics(OutStatistics[] outStatistics) {
		this.outStatistics = outStatistics;
	}

	public String[] getGroupByFieldsForStatistics() {
		return groupByFieldsForStatistics;
	}

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		this.groupByFieldsForStatistics = groupByFieldsForStatistics;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean isReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGeodatabaseVersion() {
		return geodatabaseVersion;
	}

	public void setGeodatabaseVersion(String geodatabaseVersion) {
		this.geodatabaseVersion = geodatabaseVersion;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	/** True to query the dynamic layer resource (".../dynamicLayer/query"). */
	public boolean isDynamicLayer() {
		return dynamicLayer;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		put(params, "where", where);
		put(params, "text", text);
		if (geometry != null) {
			// The geometry is written with inSpatialReference, which may be null. geometryType and
			// spatialRel only mean something next to a geometry, so they are added only here.
			params.put("geometry", GeometryEngine.geometryToJson(inSpatialReference, geometry));
			params.put("geometryType", JsonUtils.geometryTypeToJson(geometry.getType()));
			params.put("spatialRel", String.valueOf(spatialRelationship));
		}
		// inSR is sent whenever it is set, even when no geometry is given.
		if (inSpatialReference != null)
			params.put("inSR", inSpatialReference.toJson());
		if (outSpatialReference != null)
			params.put("outSR", outSpatialReference.toJson());
		if (objectIds != null)
			params.put("objectIds", join(objectIds));
		if (outFields != null)
			params.put("outFields", JsonUtils.join(outFields, ","));
		// Sent as "true" or "false" every time, unlike the other flags, which are added only when
		// true.
		params.put("returnGeometry", String.valueOf(returnGeometry));
		if (returnIdsOnly)
			params.put("returnIdsOnly", "true");
		// For example, maxFeatures 100 becomes resultRecordCount=100.
		if (maxFeatures > 0)
			params.put("resultRecordCount", String.valueOf(maxFeatures));
		// Each entry becomes the field name, a space and the Order value's string form. Entries
		// are joined by commas in the map's iteration order, and an empty map sends nothing.
		if (orderByFields != null && !orderByFields.isEmpty()) {
			StringBuilder order = new StringBuilder();
			for (Map.Entry<String, Order> e : orderByFields.entrySet())
				order.append(order.length() > 0 ? "," : "").append(e.getKey()).append(' ').append(e.getValue());
			params.put("orderByFields", order.toString());
		}
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		if (outStatistics != null) {
			// Null entries, and entries whose toJson gives null, are skipped. A comma goes before
			// an item only once something follows the "[", so two kept items a and b give "[a,b]".
			// If every entry is skipped, "[]" is still sent.
			StringBuilder stats = new StringBuilder("[");
			for (OutStatistics s : outStatistics) {
				String json = s == null ? null : s.toJson();
				if (json != null)
					stats.append(stats.length() > 1 ? "," : "").append(json);
			}
			params.put("outStatistics", stats.append(']').toString());
		}
		if (groupByFieldsForStatistics != null)
			params.put("groupByFieldsForStatistics", JsonUtils.join(groupByFieldsForStatistics, ","));
		if (returnZ)
			params.put("returnZ", "true");
		if (returnM)
			params.put("returnM", "true");
		put(params, "gdbVersion", geodatabaseVersion);
		if (timeExtent != null)
			params.put("time", millis(timeExtent.getStartDate()) + "," + millis(timeExtent.getEndDate()));
		return params;
	}

	/** The same parameters as a JSON object. */
	public String toJSON() {
		return toJSON(this);
	}

	/** The request parameters of the input as a JSON object; values that are JSON themselves stay JSON. */
	static String toJSON(TaskParams input) {
		// Builds the object from generateRequestParams and skips "f". A value starting with "{" or
		// "[", or equal to "true" or "false", is inserted as it is; every other value is quoted as
		// a JSON string. So returnGeometry gives true, but resultRecordCount "100" gives "100" and
		// objectIds "3,7" gives "3,7". Any exception while building makes the method return null.
		try {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<String, String> e : input.generateRequestParams().entrySet()) {
				String value = e.getValue();
				if ("f".equals(e.getKey()))
					continue;
				boolean raw = value.startsWith("{") || value.startsWith("[") || "true".equals(value) || "false".equals(value);
				json.append(json.length() > 1 ? "," : "").append(JsonUtils.toJson(e.getKey())).append(':')
						.append(raw ? value : JsonUtils.toJson(value));
			}
			return json.append('}').toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Leaves out null and empty values, so an empty where clause sends no "where" parameter at
	 * all.
	 */
	static void put(Map<String, String> params, String name, String value) {
		if (value != null && value.length() > 0)
			params.put(name, value);
	}

	/**
	 * Joins with commas and no spaces, so {3, 7} gives "3,7" and an empty array gives "".
	 */
	static String join(long[] ids) {
		StringBuilder sb = new StringBuilder();
		for (long id : ids)
			sb.append(sb.length() > 0 ? "," : "").append(id);
		return sb.toString();
	}

	private static String millis(java.util.Calendar date) {
		// A null date is written as "null", which keeps the start,end pair in place.
		return date == null ? "null" : String.valueOf(date.getTimeInMillis());
	}
}
