/*
 * Holds the settings of a queryRelatedRecords request and writes them as a parameter map. It
 * borrows put and join from LayerQueryInput, so id lists, empty strings and the JSON form behave
 * as they do there. Unlike objectIds and outFields, relationshipId and returnGeometry are sent
 * every time.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a layer's queryRelatedRecords operation: the origin features' object ids, the
 * relationship to follow, and what to return of the related (destination) records.
 */
public class RelatedQueryInput extends TaskParams {

	private static final long serialVersionUID = 1L;

	private long[] objectIds;
	/**
	 * Sent on every request; if it is never set, relationship 0 is asked for.
	 */
	private int relationshipId;
	private String[] outFields;
	/**
	 * Defaults to true and is sent as "true" or "false" every time.
	 */
	private boolean returnGeometry = true;
	private String definitionExpression;
	private double maxAllowableOffset;
	private SpatialReference outSpatialReference;
	private boolean returnZ;
	private boolean returnM;
	private String geodatabaseVersion;

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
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

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// With no ids set, the objectIds parameter is left out entirely. An id array such as {4,
		// 9} is sent as "4,9".
		if (objectIds != null)
			params.put("objectIds", LayerQueryInput.join(objectIds));
		params.put("relationshipId", String.valueOf(relationshipId));
		if (outFields != null)
			params.put("outFields", JsonUtils.join(outFields, ","));
		// A null or empty expression sends no definitionExpression parameter.
		LayerQueryInput.put(params, "definitionExpression", definitionExpression);
		params.put("returnGeometry", String.valueOf(returnGeometry));
		// Only a positive offset is sent, so the default 0 leaves geometries at the service's own
		// detail.
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		if (outSpatialReference != null)
			params.put("outSR", outSpatialReference.toJson());
		if (returnZ)
			params.put("returnZ", "true");
		if (returnM)
			params.put("returnM", "true");
		LayerQueryInput.put(params, "gdbVersion", geodatabaseVersion);
		return params;
	}

	public String toJSON() {
		// This JSON form skips "f" and keeps true, false and the outSR object unquoted. All other
		// values, relationshipId among them, become JSON strings.
		return LayerQueryInput.toJSON(this);
	}
}
