package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.EditInfo.ACTION_TYPE;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Provides access to the data found in geodatabase feature tables and feature
 * service layers.
 */
public class GeodatabaseFeatureTable extends FeatureTable {

	/**
	 * -1 marks a table with no layer. Every "no table currently opened" guard tests this value
	 * together with a zero handle.
	 */
	int layerId = -1; // Use -1 for empty states
	Geodatabase geodatabase = null;
	LayerServiceInfo layerServiceInfo;
	EditFieldsInfo editFieldsInfo;
	List<Relationship> relationships;

	GeodatabaseFeatureTable() {
	}

	/**
	 * Reads the layer schema once from native code, then parses it twice. The first parser is
	 * consumed by LayerServiceInfo, so relationships need a fresh parser over the same string. Any
	 * parse failure is rethrown unchecked, so construction never leaves a half-filled table.
	 */
	GeodatabaseFeatureTable(int layer, Geodatabase gdb) {
		this.layerId = layer;
		this.geodatabase = gdb;
		JsonParser jsonParser;

		String schema = nativeGetSchema(getHandle(), layerId);
		JsonFactory f = new JsonFactory();

		try {
			jsonParser = f.createJsonParser(schema);
			layerServiceInfo = LayerServiceInfo.fromJson(jsonParser);
			jsonParser.close();
			editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

			// parse relationships from JSON
			jsonParser = f.createJsonParser(schema);
			relationships = Relationship.listFromJson(jsonParser, gdb);
			jsonParser.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long addFeature(Feature feature) throws TableException {

		// A null feature returns -1 before any native call.
		if (feature == null)
			return -1;

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return -1;

		// populate added features

		Feature[] addFeatures = null;
		if (feature != null) {
			addFeatures = new Feature[1];
			addFeatures[0] = feature;
		}

		String addFeaturesString = null;
		try {
			// Both flags are true, so each feature's geometry is included and the array is wrapped
			// in a "features" object.
			addFeaturesString = toJson(addFeatures, true, true);
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}

		long[] addedIds = nativeAddFeature(getHandle(), layerId,
				addFeaturesString);
		// Only the first returned ID is used, matching the single feature sent.
		if (addedIds != null)
			return addedIds[0];

		return -1;
	}

	@Override
	public long[] addFeatures(List<Feature> features) throws TableException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		// populate added features
		Feature[] addFeatures = features.toArray(new Feature[0]);

		String addFeaturesString = null;
		try {
			addFeaturesString = toJson(addFeatures, true, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		long[] addedIds = nativeAddFeature(getHandle(), layerId,
				addFeaturesString);
		// Returns null both when no table is open and when the native add returns nothing.
		if (addedIds != null)
			return addedIds;

		return null;
	}

	@Override
	public void deleteFeature(long featureId) {

		// With no table open, the delete silently does nothing.
		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		// The single ID is wrapped in an array so deletion shares the batch native call.
		nativeDeleteRows(getHandle(), layerId, new long[] { featureId });

	}

	@Override
	public void deleteFeatures(long[] featureIds) {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		nativeDeleteRows(getHandle(), layerId, featureIds);

	}

	public void updateFeature(long featureId, Map<String, Object> attributes)
			throws TableException {

		Feature feature = new GeodatabaseFeature(attributes, null, this);
		// The feature is built without a geometry, so the delegated update writes only attributes.
		this.updateFeature(featureId, feature);
	}

	public void updateFeature(long featureId, Geometry geometry)
			throws TableException {
		// The feature is built without attributes. The attribute JSON then omits the attributes
		// key, and only the geometry is written for certain.
		Feature feature = new GeodatabaseFeature(null, geometry, this);
		this.updateFeature(featureId, feature);
	}

	public void updateFeature(long featureId, Map<String, Object> attributes,
			Geometry geometry) throws TableException {
		Feature feature = new GeodatabaseFeature(attributes, geometry, this);
		this.updateFeature(featureId, feature);
	}

	@Override
	public void updateFeature(long featureId, Feature feature)
			throws TableException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		// The geometry is written first and only when present; a feature with no geometry leaves
		// the stored shape unchanged.
		if (feature.getGeometry() != null) {
			nativeUpdateGeometry(getHandle(), layerId, featureId,
					GeometryEngine.geometryToEsriShape(feature.getGeometry()));
		}

		// update attributes
		Feature[] features = { feature };
		String featureString = null;
		try {
			// addSR is false here, so the geometry is not repeated in the attribute JSON.
			featureString = toJson(features, false, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		nativeUpdateAttributes(getHandle(), layerId, featureId, featureString);

	}

	@Override
	public void updateFeatures(long[] featureIds, List<Feature> features)
			throws TableException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		// IDs and features are paired by index. The loop runs over featureIds, so the features
		// list must be at least as long.
		for (int i = 0; i != featureIds.length; i++) {

			// As in updateFeature, the geometry is written only when present.
			if (features.get(i).getGeometry() != null) {
				nativeUpdateGeometry(
						getHandle(),
						layerId,
						featureIds[i],
						GeometryEngine.geometryToEsriShape(features.get(i)
								.getGeometry()));
			}

			// update attributes
			String featureString = null;
			try {
				featureString = toJson(new Feature[] { features.get(i) },
						false, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			nativeUpdateAttributes(getHandle(), layerId, featureIds[i],
					featureString);
		}

	}

	@Override
	public Feature getFeature(long id) throws TableException {
		return getFeature(id, null);
	}

	/**
	 * Gets a geodatabase feature corresponding to the identifier provided.
	 * @param id the feature's object identifier.
	 * @param outSR the spatial reference in which to return the geometry.
	 * @return the geodatabase feature or null if none is found for the 
	 * specified identifier.
	 * @throws TableException
	 */
	public Feature getFeature(long id, SpatialReference outSR)
			throws TableException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		Geometry geometry = null;
		byte[] shape = nativeGetGeometry(getHandle(), layerId, id);
		if (shape != null) {
			geometry = GeometryEngine.geometryFromEsriShape(shape, Type.UNKNOWN);
			// The geometry is projected from the table's spatial reference only when outSR is
			// given; otherwise it stays in the table's own reference.
			if (outSR != null)
				geometry = GeometryEngine.project(geometry,
						getSpatialReference(), outSR);
		}
		Map<String, Object> attr = null;
		attr = JsonUtils.jsonStringToMap(
				nativeGetAttributes(getHandle(), layerId, id));
		// No attributes and no geometry mean the ID does not exist, so null is returned.
		if (attr.isEmpty() && geometry == null)
			return null;
		return new GeodatabaseFeature(id, attr, geometry, this);
	}

	/**
	 * Verifies if the specified feature identifier exists.
	 * @param id The feature's object identifier to verify.
	 * @return true if the identifier is found, false otherwise.
	 */
	public boolean checkFeatureExists(long id) {
		// Relies on the iterator's native ID check: an ID the table lacks is filtered out, and
		// hasNext is false.
		return getFeatures(new long[] { id }).iterator().hasNext();
	}

	@Override
	public FeatureResult getFeatures(long[] oids) {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		return new GeodatabaseFeatureResult(this, oids, null,
				this.getDisplayField(), this.getObjectIdField(),
				this.getFields());

	}

	/**
	 * Adds an attachment to a specified geodatabase feature.
	 * @param featureId the feature's object identifier.
	 * @param file the file you want to add as an attachment.
	 * @param contentType the media type, also known as MIME type, of the data 
	 * found in the attachment.
	 * @param name the new name of the file. If no name is specified, the 
	 * original file name is used.
	 * @return the object ID of the added attachment or -1 if no table is
	 * open.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */ 
	public long addAttachment(long featureId, File file, String contentType,
			String name) throws FileNotFoundException, IOException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return -1;

		// Content type is required and checked before the file. A blank string counts as missing.
		if (contentType == null || contentType.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Content type cannot be null or empty.");
		}

		if (file == null) {
			throw new IllegalArgumentException("File cannot be null.");
		}

		if (!file.exists()) {
			throw new FileNotFoundException("File cannot be found.");
		}

		try {
			return nativeAddAttachment(getGeodatabase().getHandle(), layerId,
					featureId, file.getAbsolutePath(), contentType,
					(name != null) ? name : file.getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates an existing attachment for a geodatabase feature.
	 * @param featureId the object id of the feature to update the attachment on.
	 * @param attachmentId the id of the attachment to update.
	 * @param file optional file with which to replace the attachment's 
	 * existing data.
	 * @param contentType optional new content type to replace the 
	 * attachment's already existing content type.
	 * @param name optional new name of the file. If no new name is specifed 
	 * the attachment retains the name already specified to it.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void updateAttachment(long featureId, long attachmentId, File file,
			String contentType, String name) throws FileNotFoundException,
			IOException {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		// A null content type or name keeps the existing value. An empty or blank one is rejected
		// rather than ignored.
		if (contentType != null) {
			if (contentType.trim().isEmpty()) {
				throw new IllegalArgumentException(
						"Content type cannot be empty.");
			}
		}

		if (name != null) {
			if (name.trim().isEmpty()) {
				throw new IllegalArgumentException(
						"File name cannot be empty.");
			}
		}

		if (file != null) {
			if (!file.exists()) {
				throw new FileNotFoundException("File cannot be found.");
			}
		}

		nativeUpdateAttachment(getGeodatabase().getHandle(), layerId,
				featureId, attachmentId,
				((file == null) ? null : file.getAbsolutePath()), contentType,
				name);
	}

	/**
	 * Deletes an existing attachment based on specified object identifiers.
	 * @param featureId the feature identifier to delete the attachment from.
	 * @param attachmentId the attachment identifier to delete.
	 */
	public void deleteAttachment(long featureId, long attachmentId) {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		nativeDeleteAttachment(getGeodatabase().getHandle(), layerId,
				featureId, attachmentId);
	}

	/**
	 * Gets a byte stream representing the attachment data.
	 * @param featureId the feature identifier from which to get the 
	 * attachment.
	 * @param attachmentId the attachment identifier to get.
	 * @param callback optional callback to invoke upon task completion or 
	 * exception
	 * @return attachment's data contained in a ByteArrayInputStream.
	 */
	public Future<InputStream> retrieveAttachment(final long featureId,
			final long attachmentId,
			final CallbackListener<InputStream> callback) {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		return ThreadPools.executor
				.submit(new Callable<InputStream>() {
					@Override
					public InputStream call() throws Exception {
						InputStream result = null;
						try {
							result = retrieveAttachment(featureId, attachmentId);
							if (callback != null) {
								callback.onCallback(result);
							}
						} catch (Exception e) {
							// With a callback, a failure goes to onError and the future yields
							// null. Without one, the exception propagates and Future.get throws
							// ExecutionException.
							if (callback != null) {
								callback.onError(e);
								result = null;
							} else {
								throw e;
							}
						}
						return result;
					}
				});
	}

	protected ByteArrayInputStream retrieveAttachment(long featureId,
			long attachmentId) {

		ByteArrayInputStream result = null;

		// Call native implementation and pack result into a
		// ByteArrayInputStream.
		byte[] attachmentData = nativeRetrieveAttachment(getGeodatabase()
				.getHandle(), layerId, featureId, attachmentId);

		// Null native data yields null, not an empty stream.
		if (attachmentData != null) {
			result = new ByteArrayInputStream(attachmentData);
		}

		return result;
	}

	/**
	 * Creates a geodatabase feature using the given feature template and 
	 * assigns the specified geometry to it. The attributes are populated 
	 * with the prototype values as defined in the feature template.
	 * @param featureTemplate the feature template used to create the 
	 * geodatabase feature.
	 * @param geometry the geometry assigned to the feature to create.
	 * @return the new geodatabase feature.
	 * @throws TableException
	 */
	public GeodatabaseFeature createFeatureWithTemplate(
			FeatureTemplate featureTemplate, Geometry geometry)
			throws TableException {

		// Returns null when there is no template or the template has no prototype.
		if (featureTemplate == null || featureTemplate.getPrototype() == null)
			return null;

		return new GeodatabaseFeature(
				featureTemplate.getPrototype(), geometry, this);
	}

	/**
	 * Creates a geodatabase feature using the first feature template 
	 * associated with the given subtype and assigns the specified geometry 
	 * to it. The attributes are populated with the prototype values as 
	 * defined in the feature template. If the subtype has no feature
	 * template, null is returned.
	 * @param type the subtype used to create the geodatabase feature.
	 * @param geometry the geometry assigned to the feature to create.
	 * @return the new geodatabase feature.
	 * @throws TableException
	 */
	public GeodatabaseFeature createFeatureWithType(FeatureType type,
			Geometry geometry) throws TableException {

		GeodatabaseFeature feature = null;

		FeatureTemplate[] featureTemplates = type.getTemplates();
		// Only the first template of the subtype is used. A subtype with no templates gives null.
		if (featureTemplates.length > 0) {
			feature = new GeodatabaseFeature(featureTemplates[0].getPrototype(), geometry, this);
		}

		return feature;
	}

	/**
	 * Creates a new geodatabase feature.
	 * @return the new geodatabase feature.
	 * @throws TableException
	 */
	public GeodatabaseFeature createNewFeature() throws TableException {
		return new GeodatabaseFeature(null, null, this);
	}

	/**
	 * Creates a geodatabase feature using the specified geometry and 
	 * attributes.
	 * @param attributes custom attributes to assign to the new feature.
	 * @param geometry the new feature's geometry.
	 * @return the new geodatabase feature.
	 * @throws TableException
	 */
	public GeodatabaseFeature createNewFeature(Map<String, Object> attributes,
		Geometry geometry) throws TableException {
		
		return new GeodatabaseFeature(attributes, geometry, this);
	}

	/**
	 * Gets the capabilities supported by the geodatabase feature layer.
	 * @return a string of layer capabilities.
	 */
	public String getCapabilities() {
		if (layerServiceInfo == null)
			return null;
		return this.layerServiceInfo.getCapabilities().toString();
	}

	/**
	 * Gets the layer's definition expressions used to define what data the 
	 * geodatabase feature layer contains.
	 * @return any defined SQL query expressions or null if none are defined.
	 */
	public String getDefaultDefinitionExpression() {
		if (layerServiceInfo == null)
			return null;
		return layerServiceInfo.getDefinitionExpression();
	}

	/**
	 * Gets the name of the field used to reference a display name for 
	 * the features.
	 * @return the name of the attribute field.
	 */
	public String getDisplayField() {
		if (layerServiceInfo == null)
			return null;
		return layerServiceInfo.getDisplayField();
	}

	/**
	 * Gets a list of fields editable in the geodatabase feature layer.
	 * @return the list of editable fields.
	 */
	public List<Field> getEditableAttributeFields() {

		// Null when no service info is loaded. Otherwise the list is never null but may be empty.
		ArrayList<Field> editableFields = null;

		if (layerServiceInfo != null) {
			editableFields = new ArrayList<Field>();
			Field[] fields = layerServiceInfo.getFields();

			for (Field f : fields) {
				if (f.isEditable())
					editableFields.add(f);
			}

		}

		return editableFields;
	}

	/**
	 * Gets the copyright, attribution and logo text to display when the layer
	 * is in use.
	 */
	@Override
	public String getCopyright() {
		if (layerServiceInfo != null)
			return layerServiceInfo.getCopyrightText();
		return null;
	}

	/**
	 * Gets the text describing what the layer represents.
	 * @return the layer's description text.
	 */
	public String getDescription() {
		if (layerServiceInfo != null)
			return layerServiceInfo.getDescription();
		return null;
	}

	/**
	 * Gets information about the the layer's tracking fields (those that 
	 * maintain user and date information on edits).
	 * @return the fields containing edit information or null if 
	 * unavailable.
	 */
	public EditFieldsInfo getEditFieldsInfo() {
		if (layerServiceInfo == null)
			return null;
		return layerServiceInfo.getEditFieldsInfo();
	}

	/**
	 * Gets information on who created or last edited a feature and when.
	 * @param fs the geodatabase feature to get edit information for.
	 * @param editAction the type of edit to find information for. See the 
	 * ACTION_TYPE enum for more details.
	 * @return edit information on who modified a feature and when or null if 
	 * unavailable.
	 */
	public EditInfo getEditInfo(GeodatabaseFeature fs,
			ACTION_TYPE editAction) {

		if (layerServiceInfo == null)
			return null;

		if (editFieldsInfo == null)
			return null;

		String userName = null;
		// Long.MIN_VALUE marks an unset time, so a real edit date can be told apart from a missing
		// one.
		long time = Long.MIN_VALUE;

		switch (editAction) {
		case EDIT:
			if (editFieldsInfo.getEditorField() != null) {
				userName = (String) fs.getAttributeValue(editFieldsInfo
						.getEditorField());
			}
			if (editFieldsInfo.getEditDateField() != null)
				time = DateUtils.toMillis(fs.getAttributeValue(editFieldsInfo
						.getEditDateField()));
			break;
		// Every action other than EDIT reads the creator and creation-date fields.
		default:
			if (editFieldsInfo.getCreatorField() != null) {
				userName = (String) fs.getAttributeValue(editFieldsInfo
						.getCreatorField());
			}
			if (editFieldsInfo.getCreationDateField() != null)
				time = DateUtils.toMillis(fs.getAttributeValue(editFieldsInfo
						.getCreationDateField()));
			break;
		}
		// if both username and time are unset return null
		if ((userName == null || userName.length() == 0)
				&& time == Long.MIN_VALUE)
			return null;

		return new EditInfo(userName, time, editAction);
	}

	/**
	 * Gets the name of the field containing the global identifier for the 
	 * geodatabase feature layer.
	 * @return the name of the global identifier field.
	 */
	public String getGlobalIdField() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		return nativeGetGlobalId(getGeodatabase().getHandle(), layerId);
	}

	/**
	 * Gets the identifier of the layer within the geodatabase feature service 
	 * endpoint.
	 * @return the layer id.
	 */		
	public int getFeatureServiceLayerId() {

		if (layerServiceInfo == null)
			return -1;
		return layerServiceInfo.getId();
	}

	/**
	 * Gets the layer identification name for the geodatabase layer, if the 
	 * layer is owned by a geodatabase feature service endpoint.
	 * @return the name of the geodatabase feature service layer.
	 */	
	public String getFeatureServiceLayerName() {
		if (layerServiceInfo == null)
			return null;
		return layerServiceInfo.getName();
	}

	/**
	 * Gets the geometry type of each item of the geodatabase feature layer.
	 * @return the type of geometry for the layer.
	 */	
	public Type getGeometryType() {
		if (layerServiceInfo == null)
			return Type.UNKNOWN;
		return layerServiceInfo.getGeometryType();
	}

	@Override
	public long getNumberOfFeatures() {
		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return -1;

		return nativeGetRowCount(getGeodatabase().getHandle(),layerId);
	}

	/**
	 * Gets the name of the field used as the feature's object identifier.
	 * @return the name of the object identifier field.
	 */					
	public String getObjectIdField() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		return nativeGetRowId(getGeodatabase().getHandle(),layerId);
	}

	/**
	 * Gets the access control rules for geodatabase features and attributes
	 * collected in the geodatabase feature layer.
	 * @return the access control rules.
	 */					
	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		if (layerServiceInfo == null)
			return null;
		return layerServiceInfo.getOwnershipBasedAccessControlForFeatures();
	}

	@Override
	public SpatialReference getSpatialReference() {
		// Only the handle is checked. The native call returns an integer that
		// SpatialReference.create turns into a reference.
		if (getHandle() != 0)
			return SpatialReference.create(nativeGetSpatialReference(getHandle(),layerId));
		return null;
	}

	/**
	 * Gets a list of relationships between geodatabase feature tables 
	 * contained in the geodatabase.
	 * @return the list of related tables.
	 */					
	public List<Relationship> getRelationships() {
		return relationships;
	}

	/**
	 * Gets the list of geodatabase feature templates associated with the 
	 * geodatabase feature layer.
	 * @return the list of feature templates.
	 */						
	public List<FeatureTemplate> getFeatureTemplates() {
		if (layerServiceInfo != null)
			return layerServiceInfo.getTemplates();
		else
			return null;
	}

	/**
	 * Gets a subtype of features used to categorize a geodatabase feature layer
	 * or table.
	 * @param typeId the id of the type to get.
	 * @return the feature subtype or null if no match is found.
	 * @see FeatureType#getId()
	 */	
	public FeatureType getFeatureType(String typeId) {
		if (layerServiceInfo == null) {
			return null;
		}

		return layerServiceInfo.getSubType(typeId);
	}

	/**
	 * Gets the geodatabase field that represents the subtype for the layer.
	 * @return the name of the field that represents the subtype.
	 */	
	public String getTypeIdField() {
		if (layerServiceInfo == null) {
			return null;
		}

		return layerServiceInfo.getTypeIdField();
	}

	/**
	 * Gets the list of feature field subtypes for this layer.
	 * @return the list of feature subtypes or null if none are found.
	 */		
	public List<FeatureType> getFeatureTypes() {
		if (layerServiceInfo == null) {
			return null;
		}

		// Arrays.asList gives a fixed-size view, so callers cannot add or remove entries.
		return Arrays.asList(layerServiceInfo.getSubTypes());
	}

	/**
	 * Returns true if attachments are enabled for the geodatabase feature layer.
	 * @return true if attachments are enabled, successfully retrieved and false 
	 * otherwise.
	 */		
	public boolean hasAttachments() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return false;

		return nativeAttachmentsEnabled(getHandle(), layerId);
	}

	/**
	 * Returns whether or not the shape for the feature can be updated.
	 * @return true if the feature's shape can be updated and false otherwise.
	 */		
	public boolean isAllowGeometryUpdates() {
		if (layerServiceInfo == null)
			return false;
		return layerServiceInfo.isAllowGeometryUpdates();
	}

	/**
	 * Gets whether the geodatabase feature layer has any editing capabilities.  
	 * (Add, Update, Delete).
	 * @return true if the geodatabase feature layer supports editing; false 
	 * otherwise.
	 */
	@Override
	public boolean isEditable() {
		if (layerServiceInfo == null)
			return false;

		// Matches "editing" anywhere in the capabilities string, ignoring case.
		return this.layerServiceInfo.getCapabilities().toString()
				.toLowerCase().contains("editing");

	}

	/** 
	 * Queries for a list of resources attached to a geodatabase feature.
	 * @param featureId the object id of the feature to retrieve the attachments 
	 * from.
	 * @param callback optional callback to invoke upon task completion or error.
	 * @return the list of requested attachments.
	 */
	public Future<List<AttachmentInfo>> queryAttachmentInfos(
			final long featureId,
			final CallbackListener<List<AttachmentInfo>> callback) {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		return ThreadPools.executor.submit(new Callable<List<AttachmentInfo>>() {
			@Override
			public List<AttachmentInfo> call() throws Exception {

				List<AttachmentInfo> result = new ArrayList<AttachmentInfo>();
				try {

					List<AttachmentInfo> attachmentInfos = queryAttachmentInfos(featureId);
					if (attachmentInfos != null) {
						result = attachmentInfos;
					}

					if (callback != null) {
						callback.onCallback(result);
					}

					// The future yields the native list, which may be null, while the callback
					// always receives a non-null list.
					return attachmentInfos;
				} catch (Exception e) {
					if (callback != null) {
						// With a callback, a failure is reported through onError and then
						// onCallback with an empty list, so listeners see both calls.
						callback.onError(e);
						callback.onCallback(result);
					} else {
						throw e;
					}
				}

				return result;
			}
		});
	}

	protected List<AttachmentInfo> queryAttachmentInfos(long featureId)
			throws JsonParseException, IOException, Exception {

		List<AttachmentInfo> result = null;

		String attachmentInfoString = nativeQueryAttachmentInfos(getGeodatabase().getHandle(), layerId, featureId);

		if (attachmentInfoString != null) {
			
			result = new ArrayList<AttachmentInfo>();

			JsonToken token = null;
			
			JsonParser jsonParser = JsonUtils.createParser(attachmentInfoString);
			// The parser may already sit on the first token, so the next token is read only when
			// there is no current one.
			token = (jsonParser.getCurrentToken() == null) ? jsonParser.nextToken() : jsonParser.getCurrentToken();
			// A payload that is not a JSON array gives null, the same as no payload at all.
			if (token != JsonToken.START_ARRAY) {
				return null;
			}
			
			while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
				
				result.add(AttachmentInfo.fromJson(jsonParser));
				
			}

		}

		return result;
	}

	@Override
	public String getTableName() {
		if (layerServiceInfo != null)
			return layerServiceInfo.getName();
		return null;
	}

	/**
	 * Builds the JSON array sent to the native layer. Null features, and features whose JSON comes
	 * back null, are left out, and a comma goes only before entries after the first written one.
	 * For example, [a, null, b] gives "[A,B]". When addAttributes is true the array is wrapped as
	 * { "features": [...] }.
	 */
	protected String toJson(Feature[] addFeatures, boolean addSR,
			boolean addAttributes) throws Exception {
		StringBuilder sb = new StringBuilder();

		if (addAttributes)
			sb.append("{ \"features\": ");

		sb.append('[');
		boolean firstDone = false;
		for (Feature f : addFeatures) {
			if (f == null)
				continue;
			if (!firstDone) {
				final String fString = featureToJson(f, getSpatialReference(),
						addSR);
				if (fString != null) {
					sb.append(fString);
					firstDone = true;
				}
			}

			else {
				String fString = featureToJson(f, getSpatialReference(), addSR);
				if (fString != null) {
					sb.append(',');
					sb.append(fString);
				}
			}

		}
		sb.append(']');

		if (addAttributes)
			sb.append("}");

		return sb.toString();
	}

	/**
	 * Writes one feature as an object. The attributes key is written only when the map is
	 * non-empty, and the geometry key only when addSR is true and a geometry exists. The geometry
	 * JSON carries the table's spatial reference.
	 */
	private static String featureToJson(Feature srcObj, SpatialReference inSR,
			boolean addSR) throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = new MappingJsonFactory()
				.createJsonGenerator(writer);
		jsonGenerator.writeStartObject();

		if (!srcObj.getAttributes().isEmpty()) {
			Map<String, Object> map = srcObj.getAttributes();

			jsonGenerator.writeFieldName("attributes");
			jsonGenerator.writeRawValue(JsonUtils.mapToJson(map));

		}

		if (srcObj.getGeometry() != null && addSR) {
			jsonGenerator.writeFieldName("geometry");
			jsonGenerator.writeRawValue(GeometryEngine.geometryToJson(inSR,
					srcObj.getGeometry()));
		}

		jsonGenerator.writeEndObject();
		jsonGenerator.close();

		return writer.getBuffer().toString();
	}

	/**
	 * Requires a non-null geodatabase. The no-argument constructor leaves it null, and every
	 * open-table guard calls this first.
	 */
	protected long getHandle() {
		return this.geodatabase.getHandle();
	}

	/**
	 * Rejects changes made to the geodatabase feature layer that have not
	 * yet been applied.
	 */	
	public void clearEdits() {

		// Discards this layer's pending edits. With no table open, it does nothing.
		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return;

		nativeRevertChanges(getGeodatabase().getHandle(), layerId);
	}

	/**
	 * Gets a list of pending insertions waiting to be applied to the 
	 * geodatabase.
	 * @return the list of pending insertions.
	 */	
	public List<Feature> getAddedFeatures() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		// Pending inserts come back as JSON with attributes and are parsed into features. Null
		// native output gives null.
		String result =nativeGetInsertedRows(getHandle(), layerId, true,
				getUnsetId());
		if (result != null) {
			return parseFeatures(result);
		}

		return null;
	}

	/**
	 * Gets a list of pending delete operations waiting to be applied to the 
	 * geodatabase.
	 * @return the list of pending deletions.
	 */
	public List<Feature> getDeletedFeatures() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		String result =nativeGetDeletedRows(getHandle(), layerId, true,
				getUnsetId());
		if (result != null) {
			return parseFeatures(result);
		}

		return null;

	}

	/**
	 * Gets a list of pending update operations waiting to be applied to the 
	 * geodatabase.
	 * @return the list of pending updates.
	 */
	public List<Feature> getUpdatedFeatures() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		String result =nativeGetChangedRows(getHandle(), layerId, true,
				getUnsetId());
		if (result != null) {
			return parseFeatures(result);
		}

		return null;
	}
	
	/**
	 * Gets the number of records added to the table that have not yet been
	 * applied to the geodatabase.
	 * @return the number of records added. 
	 */
	public long getAddedFeaturesCount() {
		return(nativeGetAddCount(getHandle(), layerId));
	}
	
	/**
	 * Gets the number of records updated to the table that have not yet been
	 * applied to the geodatabase.
	 * @return the number of records updated. 
	 */
	public long getUpdatedFeaturesCount() {
		return(nativeGetUpdateCount(getHandle(), layerId));
	}
	
	/**
	 * Gets the number of records deleted from the table that have not yet been
	 * applied to the geodatabase.
	 * @return the number of records deleted. 
	 */
	public long getDeletedFeaturesCount() {
		return(nativeGetDeleteCount(getHandle(), layerId));
	}

	/**
	 * -1 is passed to the native change queries in place of a specific object ID.
	 */
	private long getUnsetId() {
		return -1;
	}

	/**
	 * Gets the information for the field or null if the field doesn't exist.
	 * @param fieldName the name of the field to find.
	 * @return the information for the field or null if the field doesn't exist.
	 */
	@Override
	public Field getField(String fieldName) {
		if (layerServiceInfo != null)
			return layerServiceInfo.getField(fieldName.toLowerCase());
		return null;
	}

	/**
	 * Gets the fields that make up the attributes of the feature table.
	 * @return the list of fields.
	 */
	@Override
	public List<Field> getFields() {
		// Fixed-size view of the field array; adding or removing throws.
		if (layerServiceInfo != null)
			return Arrays.asList(layerServiceInfo.getFields());
		return null;
	}

	/**
	 * Returns whether the table stores geometries.
	 * @return false if the layer is a plain table, true otherwise.
	 */	
	@Override
	public boolean hasGeometry() {
		// A native "plain table" answer means no geometry, so the result is its negation.
		return !nativeIsTable(getHandle(), layerId);
	}

	/**
	 * Gets the geodatabase through which the geodatabase feature layer is 
	 * accessed.
	 * @return the geodatabase for the feature layer.
	 */
	public Geodatabase getGeodatabase() {
		return geodatabase;
	}

	/**
	 * Gets the extent of the geodatabase feature layer.
	 * @return the layer's extent.
	 */	
	@Override
	public Envelope getExtent() {

		if (getHandle() == 0 || layerId == -1) // no table currently opened
			return null;

		double[] extent = nativeGetExtent(getHandle(), layerId);
		// Anything other than exactly four values gives null. The four values are passed in order
		// to the Envelope constructor.
		if ((extent != null) && (extent.length == 4)) {
			return new Envelope(extent[0], extent[1], extent[2], extent[3]);
		}

		return null;
	}

	@Override
	public Future<FeatureResult> queryFeatures(
			final QueryParameters query,
			final CallbackListener<FeatureResult> callback) {

		// Runs on the shared pool. Callers get results through the future or, when supplied, the
		// callback.
		return ThreadPools.executor.submit(new Callable<FeatureResult>() {

			@Override
			public FeatureResult call() {

				FeatureResult results = null;
				// A query with output statistics goes to the aggregate path and returns parsed
				// statistics rows. Any other query returns a lazy ID-based result.
				if (query.getOutStatistics() != null
						&& query.getOutStatistics().length > 0) {

					results = queryAggregate(query, callback);

				} else {

					results = queryIdsAsResult(query, callback);

				}
				return results;
			}
		});
	}

	private FeatureResult queryAggregate(QueryParameters query,
			CallbackListener<FeatureResult> callback) {
		
		FeatureResult result = null;
		try {
			String resultString = LocalGDBUtil.nativeQueryAggregate(getHandle(),
					layerId, query.toJSON());

			result = FeatureResultParser.parseFeatureResult(resultString);

			if (callback != null) {
				callback.onCallback(result);
			}
		} catch (Exception e) {
			// With a callback, errors go to onError and the future yields null. Without one, the
			// error is rethrown and reaches the caller through Future.get.
			if (callback != null) {
				callback.onError(e);
				result = null;
			} else {
				throw new RuntimeException(e);
			}

		}
		return result;
	}

	/**
	 * Only the matching IDs are fetched here. Features are read one at a time when the result is
	 * iterated.
	 */
	private FeatureResult queryIdsAsResult(QueryParameters query,
			CallbackListener<FeatureResult> callback) {
		
		FeatureResult result = null;

		try {
			long[] ids = LocalGDBUtil.nativeQueryIds(getHandle(), layerId,
					query.toJSON());

			result = new GeodatabaseFeatureResult(this, ids,
					query.getOutSpatialReference(), this.getDisplayField(),
					this.getObjectIdField(), this.getFields());

			if (callback != null) {
				callback.onCallback(result);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(e);
				result = null;
			} else {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	@Override
	public Future<long[]> queryIds(final QueryParameters query,
			final CallbackListener<long[]> callback) {
		// With a callback, errors go to onError and the future yields null. Without one, they are
		// rethrown unchecked.
		return ThreadPools.executor
				.submit(new Callable<long[]>() {
					@Override
					public long[] call() {
						long[] result = null;
						try {
							result = LocalGDBUtil.nativeQueryIds(getHandle(),
									layerId, query.toJSON());
							if (callback != null) {
								callback.onCallback(result);
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
								result = null;
							} else {
								throw new RuntimeException(e);
							}
						}

						return result;
					}

				});
	}

	/**
	 * Queries for records related to a set of attributes and/or geometries.
	 * @param relatedQuery the query.
	 * @param callback optional callback to invoke upon task completion or 
	 * error.
	 * @return a map of related geodatabase features with each entry containing:<br>
	 * 	<ul><li>The key is the original geodatabase feature ID defined using 
	 * 		the query.</li>
	 * 	<li>The value is a non-null set of geodatabase features related to the 
	 * 		original items specified in the query.</li>
	 * </ul>
	 */
	public Future<Map<Long, FeatureResult>> queryRelated(
			final RelatedQueryParameters relatedQuery,
			final CallbackListener<Map<Long, FeatureResult>> callback) {

		return ThreadPools.executor
				.submit(new Callable<Map<Long, FeatureResult>>() {

					@Override
					public Map<Long, FeatureResult> call() {

						Map<Long, FeatureResult> result = null;

						// The relationship is looked up before the try block. An unknown ID is
						// therefore thrown to the future's caller and never reaches the callback.
						Relationship relationship = findRelationship(relatedQuery
								.getRelationshipId());
						if (relationship == null) {
							throw new RuntimeException(
									"Relationship ID does not exist.");
						}
						try {
							GeodatabaseFeatureTable relatedTable = relationship.getRelatedTable();

							String resultString = LocalGDBUtil
									.nativeRelatedQueryIds(getHandle(), layerId,
											relatedQuery.toJSON());
							result = parseRelatedRecords(resultString,
									relatedTable,
									relatedQuery.getOutSpatialReference());

							if (callback != null) {
								callback.onCallback(result);
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
								// With a callback present, a failure yields an empty map instead
								// of null.
								result = new HashMap<Long, FeatureResult>();
							} else {
								throw new RuntimeException(e);
							}
						}

						return result;
					}
				});
	}

	/**
	 * Linear scan that returns the first relationship with a matching ID, or null when none match
	 * or none are loaded.
	 */
	private Relationship findRelationship(int relationshipId) {

		if (getRelationships() != null) {
			for (Relationship rel : getRelationships()) {
				if (rel.getId() == relationshipId) {
					return rel;
				}
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "GeodatabaseFeatureTable [Name=" + getTableName() + ", ID="
				+ getFeatureServiceLayerId() + ", geodatabase=" + geodatabase
				+ "]";
	}

	/**
	 * Equality and hashing both use only the geodatabase and layer ID, so two instances for the
	 * same layer are interchangeable as map keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((geodatabase == null) ? 0 : geodatabase.hashCode());
		result = prime * result + layerId;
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
		GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;
		if (geodatabase == null) {
			if (other.geodatabase != null)
				return false;
		} else if (!geodatabase.equals(other.geodatabase))
			return false;
		if (layerId != other.layerId)
			return false;
		return true;
	}

	public LayerServiceInfo getLayerServiceInfo() {
		return layerServiceInfo;
	}

	/**
	 * Assumes the service info is loaded. A missing drawing info or renderer yields null instead
	 * of a symbol.
	 */
	Symbol symbolFor(Feature graphic) {
		DrawingInfo info = layerServiceInfo.getDrawingInfo();
		if (info == null)
			return null;
		Renderer renderer = info.getRenderer();
		if (renderer == null)
			return null;
		return renderer.getSymbol(graphic);
	}

	private List<Feature> parseFeatures(String result) {

		List<Feature> graphics = new ArrayList<Feature>();
		try {
			JsonParser jsonParser = JsonUtils.createParser(result);
			// Returns null when the payload does not start with an object. Features without
			// attributes are skipped.
			if (JsonUtils.isObjectStart(jsonParser)) {
				while (jsonParser.getCurrentToken() != JsonToken.END_OBJECT) {
					String keyName = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if ("features" == keyName
							&& jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							Feature fs = parseFeature(jsonParser);
							if (fs != null)
								graphics.add(fs);
						}
					}

				}
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return graphics;
	}

	/**
	 * Expects the parser on a feature's opening brace and returns null otherwise. Keys other than
	 * geometry and attributes are skipped whole.
	 */
	private Feature parseFeature(JsonParser jsonParser) {

		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		Geometry geometry = null;
		Map<String, Object> attributes = null;

		try {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				String keyName = jsonParser.getCurrentName();

				jsonParser.nextToken();
				if ("geometry".equals(keyName)) {
					geometry = JsonUtils.parseGeometry(jsonParser);
				} else if ("attributes".equals(keyName)) {
					attributes = JsonUtils.parseMap(jsonParser);
				} else {
					jsonParser.skipChildren();
				}
			}
			// A feature without an attributes object is dropped.
			if (attributes == null)
				return null;

			long id = -1;
			Object o = attributes.get(this.getObjectIdField());
			// The ID is taken from the object ID field when it is an Integer or Long. Any other
			// type, or a missing value, leaves -1.
			if (o != null) {
				if (o instanceof Integer){
					id = (Integer)o;
				} else if(o instanceof Long){
					id = (Long)o;
				}
			}
			
			return new GeodatabaseFeature(id, attributes,
					geometry, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Parses the native related-query result into a map from each source object ID to a lazy
	 * result over its related IDs. For example,
	 * {"relatedRecordGroups":[{"objectId":1,"relatedRecords":[5,6]}]} yields 1 -> result over IDs
	 * 5 and 6. Unknown top-level keys are read past without action, and a root that is not an
	 * object returns null.
	 */
	private Map<Long, FeatureResult> parseRelatedRecords(String result,
			GeodatabaseFeatureTable resultTable,
			SpatialReference sr) {
		
		Map<Long, FeatureResult> resultMap = new HashMap<Long, FeatureResult>();

		try {
			JsonParser jsonParser = JsonUtils.createParser(result);
			if (JsonUtils.isObjectStart(jsonParser)) {
				while(jsonParser.nextToken() != JsonToken.END_OBJECT){
					String keyName = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if ("relatedRecordGroups".equals(keyName)) {
						if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
								
								Long objectId = -1L;
								ArrayList<Long> ids = new ArrayList<Long>();

								while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
									String keyName2 = jsonParser.getCurrentName();
									jsonParser.nextToken();
									if ("objectId".equals(keyName2)) {
										objectId = jsonParser.getLongValue();
									} else if ("relatedRecords".equals(keyName2)) {
										// A relatedRecords value that is not an array is skipped
										// whole, which leaves that group with no related IDs.
										if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
											while (jsonParser.nextToken() !=JsonToken.END_ARRAY) {
												ids.add(jsonParser.getLongValue());
											}
										} else {
											jsonParser.skipChildren();
										}
									}
								}
								
								// A group that never set objectId keeps -1 and is dropped. If two
								// groups share an objectId, the later one replaces the earlier in
								// the map.
								if (objectId != -1) {
									long[] idArray = new long[ids.size()];
									int i = 0;
									
									for (Long id : ids) {
										idArray[i++] = id;
									}
									
									// The related features are read from the related table rather
									// than this one, and projected to the query's output spatial
									// reference when one is given.
									FeatureResult relatedResult = new GeodatabaseFeatureResult(resultTable, idArray, sr, resultTable.getDisplayField(), resultTable.getObjectIdField(), resultTable.getFields());
									resultMap.put(objectId, relatedResult);
									
								}
							}
						} else {
							jsonParser.skipChildren();
						}
					}
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return resultMap;
	}

	// Feature Table native implementations
	native long[] nativeAddFeature(long handle, int layerId,
			String addedFeatures) throws TableException;

	native void nativeDeleteRows(long handle, int layerId, long[] ids);

	native byte[] nativeGetGeometry(long handle, int layerId, long oid);

	native String nativeGetAttributes(long handle, int layerId, long oid);

	native String nativeGetSchema(long handle, int layerId);

	native void nativeUpdateGeometry(long handle, int layerId, long oid, byte[] bs)
			throws TableException;

	native void nativeUpdateAttributes(long handle, int layerId, long oid,
			String attrs) throws TableException;

	native double[] nativeGetExtent(long handle, int layerId);

	native int nativeGetSpatialReference(long handle, int layerId);

	native String nativeGetInsertedRows(long handle, int layerId,
			boolean addAttributes, long oid);

	native String nativeGetDeletedRows(long handle, int layerId,
			boolean addAttributes, long oid);

	native String nativeGetChangedRows(long handle, int layerId,
			boolean addAttributes, long oid);

	native void nativeRevertChanges(long handle, int layerId);

	native long nativeGetRowCount(long handle, int layerId);

	native String nativeGetGlobalId(long handle, int layerId);

	native String nativeGetRowId(long handle, int layerId);

	native long nativeAddAttachment(long handle, int layerId, long objectId,
			String aFilePath, String aContentType, String aName);

	native void nativeUpdateAttachment(long handle, int layerId, long objectId,
			long attachmentId, String aFilePath, String aContentType,
			String aName);

	native void nativeDeleteAttachment(long handle, int layerId, long objectId,
			long attachmentId);

	native byte[] nativeRetrieveAttachment(long handle, int layerId,
			long objectId, long attachmentId);

	native String nativeQueryAttachmentInfos(long handle, int layerId,
			long objectId);

	native long[] nativeCheckIDs(long handle, int layerId, long[] objectIds);

	native boolean nativeAttachmentsEnabled(long handle, int layerId);

	native boolean nativeIsTable(long handle, int layerId);
	
	native long nativeGetAddCount(long gdb_handle, int nTableNum);
	
	native long nativeGetDeleteCount(long gdb_handle, int nTableNum);
	
	native long nativeGetUpdateCount(long gdb_handle, int nTableNum);

	class FeatureIterator implements Iterator<Object> {

		private long[] oids;
		AtomicInteger position = new AtomicInteger(0);
		GeodatabaseFeatureTable table;
		SpatialReference outSpatialReference;

		public FeatureIterator(GeodatabaseFeatureTable gfs, long[] ids,
				SpatialReference outSpatialReference) {

			if (gfs == null)
				throw new RuntimeException("table cannot be null");
			if (ids == null)
				throw new RuntimeException("oids cannot be null");
			// a null spatial reference leaves geometries unprojected

			oids = nativeCheckIDs(getHandle(), gfs.layerId, ids);

			this.table = gfs;
			this.outSpatialReference = outSpatialReference;
		}

		public int size() {
			return oids.length;
		}

		@Override
		public boolean hasNext() {
			return (position.get() < size());
		}

		public Feature nextFeature() {
			Feature next = null;
			try {
				// The position advances only after getFeature returns. A TableException therefore
				// leaves the iterator on the same ID. getFeature may return null for an ID with
				// neither attributes nor geometry.
				next = table.getFeature(oids[position.get()],
						outSpatialReference);
				position.incrementAndGet();

			} catch (TableException e) {
				throw new RuntimeException(e);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object next() {
			return nextFeature();
		}

	}

	class GeodatabaseFeatureResult extends FeatureResult {

		long[] objectIds = null;
		SpatialReference spatialReference = null;
		GeodatabaseFeatureTable table = null;

		GeodatabaseFeatureResult(GeodatabaseFeatureTable a_table, long[] oids,
				SpatialReference a_spatialReference, String a_displayField,
				String a_objectIdField, List<Field> a_fields) {
			// A null ID array becomes empty, so iteration and featureCount still work.
			objectIds = oids != null ? oids : new long[] {};
			spatialReference = a_spatialReference;
			table = a_table;
			setDisplayFieldName(a_displayField);
			setObjectIdFieldName(a_objectIdField);
			setFields(a_fields);
		}

		@Override
		public Iterator<Object> iterator() {
			// Each call starts a fresh iterator at position 0 and re-checks the IDs against the
			// table.
			return new FeatureIterator(table, objectIds, spatialReference);
		}

		@Override
		public long featureCount() {
			// Counts the IDs given, before the native check, so this can exceed what the iterator
			// yields.
			return objectIds.length;
		}

	}

}
