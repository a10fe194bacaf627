package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelatedQueryInput;

/**
 * The object which contains input parameters for the QueryTask class
 * executeRelationshipQuery
 */
public class RelatedQueryParameters {
	/**
	 * Protected so subclasses can reach the underlying input directly. Every accessor here
	 * forwards to it and keeps no state of its own.
	 */
	protected RelatedQueryInput _params;

	public RelatedQueryParameters() {
		_params = new RelatedQueryInput();
	}

	/**
	 * Package-private so QueryTask can hand this input to its relationship executor.
	 */
	RelatedQueryInput getParams() {
		return _params;
	}

	/**
	 * Sets an array of object IDs corresponding to the origin layer features
	 * for which related features will be returned.
	 * 
	 * @param objectIds
	 *            An array of object IDs corresponding to the origin layer
	 *            features for which related features will be returned.
	 */
	public void setObjectIds(long[] objectIds) {
		// Each id names an origin feature. The map returned by executeRelationshipQuery is keyed
		// by object id.
		_params.setObjectIds(objectIds);
	}

	/**
	 * Gets an array of object IDs corresponding to the origin layer features
	 * for which related features will be returned.
	 * 
	 * @return An array of object IDs corresponding to the origin layer features
	 *         for which related features will be returned.
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * Sets the relationship ID which defines the origin (ancestor) features
	 * table and the destination (descendant) features table used in the query.
	 * 
	 * @param id
	 *            the relationship ID which defines the origin (ancestor)
	 *            features table and the destination (descendant) features table
	 *            used in the query.
	 */
	public void setRelationshipId(int id) {
		// A plain int that picks which relationship to follow. It is not range-checked here.
		_params.setRelationshipId(id);
	}

	/**
	 * Gets the relationship ID which defines the origin (ancestor) features
	 * table and the destination (descendant) features table used in the query.
	 * 
	 * @return the relationship ID which defines the origin (ancestor) features
	 *         table and the destination (descendant) features table used in the
	 *         query.
	 */
	public int getRelationshipId() {
		return _params.getRelationshipId();
	}

	/**
	 * Sets an array of field names for the destination (descendant) features
	 * table that should be returned with the features.
	 * 
	 * @param outFields
	 *            An array of field names for the destination (descendant)
	 *            features table.
	 */
	public void setOutFields(String[] outFields) {
		// These field names refer to the destination table, not to the origin layer the object ids
		// come from.
		_params.setOutFields(outFields);
	}

	/**
	 * Gets an array of field names for the destination (descendant) features
	 * table that should be returned with the features.
	 * 
	 * @return An array of field names for the destination (descendant) features
	 *         table that should be returned with the features.
	 */
	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Sets if the feature geometry is returned with the features.
	 * 
	 * @param returnGeometry
	 *            True if the features returned include geometries.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Gets if the feature geometry is returned with the features.
	 * 
	 * @return if the feature geometry is returned with the features.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * Sets the definition expression to be applied to the destination
	 * (descendant) features table. Use this parameter to limit the number of
	 * features returned.
	 * 
	 * @param defintionExpression
	 *            the definition expression to be applied to the destination
	 *            (descendant) features table.
	 */
	public void setDefinitionExpression(String defintionExpression) {
		// Applies to the destination table only. The matching getter is spelled
		// getDefintionExpression, so callers must use that name.
		_params.setDefinitionExpression(defintionExpression);
	}

	/**
	 * Gets the definition expression to be applied to the destination
	 * (descendant) features table.
	 * 
	 * @return the definition expression to be applied to the destination
	 *         (descendant) features table.
	 */
	public String getDefintionExpression() {
		return _params.getDefinitionExpression();
	}

	/**
	 * Sets the maximum allowable offset used for generalizing geometries
	 * returned by the query operation.
	 * 
	 * @param offset
	 *            The maximum allowable offset used for generalizing geometries
	 *            returned by the query operation.
	 */
	public void setMaxAllowableOffset(double offset) {
		// Forwarded unchanged with no range check in this class.
		_params.setMaxAllowableOffset(offset);
	}

	/**
	 * Gets the maximum allowable offset used for generalizing geometries
	 * returned by the query operation.
	 * 
	 * @return The maximum allowable offset used for generalizing geometries
	 *         returned by the query operation.
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Gets the SpatialReference of the returned geometry.
	 * 
	 * @return The SpatialReference of the returned geometry.
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Sets the output SpatialReference of the returned geometry.
	 * 
	 * @param outSR
	 *            The output SpatialReference of the returned geometry
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		_params.setOutSpatialReference(outSR);
	}

	/**
	 * Gets if whether to return Z values in the geometries.
	 * 
	 * @return True if Z values should be returned.
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets whether to return Z values in the geometries.
	 * 
	 * @param returnZ
	 *            True if Z values should be returned.
	 */
	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * Gets whether to return M values in the geometries.
	 * 
	 * @return True if M values should be returned.
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets whether to return M values in the geometries.
	 * 
	 * @param returnM
	 *            True if M values should be returned.
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/**
	 * Gets the geodatabase version to query.
	 * 
	 * @return the geodatabase version to query.
	 * 
	 */
	public String getGeodatabaseVersion() {
		return _params.getGeodatabaseVersion();
	}

	/**
	 * Sets the geodatabase version to query.
	 * 
	 * @param geodatabaseVersion
	 *            the geodatabase version to query.
	 */
	public void setGeodatabaseVersion(String geodatabaseVersion) {
		_params.setGeodatabaseVersion(geodatabaseVersion);

	}

	/**
	 * Converts this RelatedQueryParameters to Json.
	 * 
	 * @return this RelatedQueryParameters object as a JSON string.
	 */

	public String toJSON() {
		// Serialization is done entirely by the underlying input.
		return _params.toJSON();
	}

}
