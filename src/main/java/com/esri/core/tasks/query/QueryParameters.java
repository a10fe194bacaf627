package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

/**
 * The object which contains input parameters for the QueryTask class
 */
public class QueryParameters {

	/**
	 * Every property lives in this one LayerQueryInput. The accessors below only forward to it and
	 * hold no state of their own.
	 */
	private LayerQueryInput _params;

	/**
	 * Each instance gets its own input object, so two QueryParameters never share settings.
	 */
	public QueryParameters() {
		_params = new LayerQueryInput();

	}

	/**
	 * Package-private so QueryTask can hand the underlying input to its executor. The query uses
	 * whatever has been set here at that moment.
	 */
	LayerQueryInput getParams() {
		return _params;
	}

	/**
	 * Gets a WHERE clause to apply to the query
	 * 
	 * @return a WHERE clause to apply to the query
	 */
	public String getWhere() {
		return _params.getWhere();
	}

	/**
	 * Sets a WHERE clause to apply to the query
	 * 
	 * @param where
	 *            a clause to apply to the query
	 */
	public void setWhere(String where) {
		_params.setWhere(where);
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
	 * Sets an array of field names that should be returned with the features.
	 * 
	 * @param outFields
	 *            An array of field names that should be returned with the
	 *            features.
	 */
	public void setOutFields(String[] outFields) {
		_params.setOutFields(outFields);
	}

	/**
	 * Gets an array of field names that should be returned with the features.
	 * 
	 * @return An array of field names that should be returned with the
	 *         features.
	 */
	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Sets an array of object IDs that should be returned with the features,
	 * 
	 * @param objectIds
	 *            An array of object IDs that should be returned with the
	 *            features.
	 */
	public void setObjectIds(long[] objectIds) {
		_params.setObjectIds(objectIds);
	}

	/**
	 * Gets an array of object IDs that should be returned with the features.
	 * 
	 * @return An array of object IDs that should be returned with the features.
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * gets a valued that determines whether the query should return ONLY
	 * objectIds.
	 * 
	 * @return True if the query should return only object ids.
	 */
	public boolean isReturnIdsOnly() {
		return _params.isReturnIdsOnly();
	}

	/**
	 * Sets a valued that determines whether the query should return ONLY
	 * objectIds.
	 * 
	 * @param returnIdsOnly
	 *            True if the query should return only object ids.
	 */
	public void setReturnIdsOnly(boolean returnIdsOnly) {
		// Stored alongside the other settings and does not clear them; all of them are forwarded
		// together.
		_params.setReturnIdsOnly(returnIdsOnly);
	}

	/**
	 * Gets the maximum number of features that will be returned by a query
	 * 
	 * @return The maximum number of features that will be returned by a query.
	 */
	public int getMaxFeatures() {
		return _params.getMaxFeatures();
	}

	/**
	 * Sets The maximum number of features that will be returned by a query
	 * 
	 * @param maxFeatures
	 *            The maximum number of features that will be returned by a
	 *            query.
	 */
	public void setMaxFeatures(int maxFeatures) {
		// Forwarded unchanged. This class does no range check, so any int, including zero or a
		// negative value, reaches the input.
		_params.setMaxFeatures(maxFeatures);
	}

	/**
	 * Orders the result by a list of fields. Each field can be sorted in
	 * ascending or descending order.
	 * 
	 * @param orderByFields
	 *            A map from the field names to order by to the Order applied
	 *            to each field.
	 */
	public void setOrderByFields(Map<String, Order> orderByFields) {
		_params.setOrderByFields(orderByFields);
	}

	/**
	 * Gets the text to use as a search string in the query.
	 * 
	 * @return The text to use as a search string in the query.
	 */
	public String getText() {
		return _params.getText();
	}

	/**
	 * Sets the text to use as a search string in the query.
	 * 
	 * @param text
	 *            The text to use as a search string in the query.
	 */
	public void setText(String text) {
		_params.setText(text);
	}

	/**
	 * Gets the geometry used as the query area.
	 * 
	 * @return The Geometry used as the query area.
	 */
	public Geometry getGeometry() {
		return _params.getGeometry();
	}

	/**
	 * Sets the geometry used as the query area.
	 * 
	 * @param geometry
	 *            The Geometry used as the query area.
	 */
	public void setGeometry(Geometry geometry) {
		_params.setGeometry(geometry);
	}

	/**
	 * Gets a spatial relationship indicating how the geometry referenced by
	 * this QueryParameters is related in space to geometries from the queried
	 * resource.
	 * 
	 * @return A spatial relationship indicating how the geometry referenced by
	 *         this QueryParameters is related in space to geometries from the
	 *         resource.
	 */
	public SpatialRelationship getSpatialRelationship() {
		return _params.getSpatialRelationship();
	}

	/**
	 * Sets the spatial relationship indicating how the geometry referenced by
	 * this QueryParameters is related in space to geometries from the queried
	 * resource.
	 * 
	 * @param spatialRelationship
	 *            The spatial relationship indicating how the geometry
	 *            referenced by this QueryParameters is related in space to
	 *            geometries from the resource.
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		_params.setSpatialRelationship(spatialRelationship);
	}

	/**
	 * Gets a SpatialReference defining the coordinate system of the features
	 * returned from a query.
	 * 
	 * @return a SpatialReference defining the coordinate system of the features
	 *         returned from a query
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Defines the OutSpatialReference of the features returned from a query.
	 * 
	 * @param outSR
	 *            The SpatialReference defining the coordinate system of the
	 *            features returned from a query.
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		// The out spatial reference governs the returned features. The in spatial reference
		// describes the geometry given to setGeometry. They are stored separately, so setting one
		// does not set the other.
		_params.setOutSpatialReference(outSR);
	}

	/**
	 * Gets a SpatialReference defining the coordinate system of a geometry
	 * within the QueryParameters.
	 * 
	 * @return a SpatialReference defining the coordinate system of a geometry
	 *         within the QueryParameters.
	 */
	public SpatialReference getInSpatialReference() {
		return _params.getInSpatialReference();
	}

	/**
	 * Defines the inSpatialReference of the Geometry contained in the
	 * queryParameter.
	 * 
	 * @param inSR
	 *            The SpatialReference defining the inSpatialReference of the
	 *            Geometry contained in the queryParameter.
	 */
	public void setInSpatialReference(SpatialReference inSR) {
		_params.setInSpatialReference(inSR);
	}

	/**
	 * Sets the maximum allowable offset for generalizing geometries returned by
	 * this QueryParameters.
	 * 
	 * @param maxAllowableOffset
	 *            The maximum allowable offset for generalizing geometries
	 *            returned by a QueryParameters.
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		// Forwarded unchanged with no range check in this class.
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * Gets the maximum allowable offset for generalizing geometries returned by
	 * this QueryParameters.
	 * 
	 * @return The maximum allowable offset for generalizing geometries returned
	 *         by a QueryParameters.
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Sets the definition of the statistics to be calculated based on one or
	 * more fields.
	 * 
	 * @param outStatistics
	 *            The definition of the statistics to be calculated based on one
	 *            or more fields.
	 */
	public void setOutStatistics(OutStatistics[] outStatistics) {
		// The statistics and the group-by fields are set separately but forwarded to the same
		// input, which carries both together.
		_params.setOutStatistics(outStatistics);
	}

	/**
	 * Gets the definition of the statistics to be calculated based on one or
	 * more fields.
	 * 
	 * @return The definition of the statistics to be calculated based on one or
	 *         more fields.
	 */
	public OutStatistics[] getOutStatistics() {
		return _params.getOutStatistics();
	}

	/**
	 * Sets the fields that will be used to group results based on the
	 * statistics specified in OutStatistics.
	 * 
	 * @param fieldNames
	 *            The fields that will be used to group results based on the
	 *            statistics specified in OutStatistics.
	 */
	public void setGroupByFieldsForStatistics(String[] fieldNames) {
		_params.setGroupByFieldsForStatistics(fieldNames);
	}

	/**
	 * Gets the fields that will be used to group results based on the
	 * statistics specified in OutStatistics.
	 * 
	 * @return The fields that will be used to group results based on the
	 *         statistics specified in OutStatistics.
	 */
	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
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
	 * Converts this QueryParameters to Json.
	 * 
	 * @return this QueryParameters object as a JSON string.
	 */
	public String toJSON() {
		// Serialization is done entirely by the underlying input, so the JSON reflects exactly the
		// values forwarded by the setters above.
		return _params.toJSON();
	}

}
