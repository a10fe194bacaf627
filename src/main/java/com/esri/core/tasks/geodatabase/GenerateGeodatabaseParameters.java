/*
 * Holds the options for a request that generates a geodatabase replica from a feature service, and
 * turns them into request parameters, a JSON object, or back again. There are two modes. Normal
 * mode carries layer IDs, an extent, spatial references, an attachments flag and a sync model.
 * Register mode, entered through the String constructor or a replicaOptions field in fromJson,
 * sends only the wrapped replica options. generateRequestParams, toJson and validate all branch on
 * _isForRegisterGeodatabase. fromJson fills fields directly through the private constructor, so
 * the setters' null checks do not apply there.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GenerateGeodatabaseParameters extends TaskParams {

	private static final String CLIENT_TIME_FIELD = "clientTime";
	private static final String DATA_FORMAT_FIELD ="dataFormat";
	private static final String ASYNC_FIELD = "async";
	private static final String TRANSPORT_TYPE_FIELD = "transportType";
	private static final String REPLICA_OPTIONS_FIELD = "replicaOptions";
	private static final String SYNC_MODEL_FIELD = "syncModel";
	private static final String RETURN_ATTACHMENTS_FIELD = "returnAttachments";
	private static final String IN_SR_FIELD = "inSR";
	private static final String REPLICA_SR_FIELD = "replicaSR";
	private static final String GEOMETRY_TYPE_FIELD = "geometryType";
	private static final String GEOMETRY_FIELD = "geometry";
	private static final String LAYER_QUERIES_FIELD = "layerQueries";
	private static final String LAYERS_FIELD = "layers";
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";

	private static final long serialVersionUID = 1L;

	/**
	 * Uses the service's initial extent as the replica extent and the service's spatial reference
	 * as inSR, with no layer queries and no attachments.
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo) {
		this(featureServerInfo, featureServerInfo.getInitialExtent(),
				featureServerInfo.getSpatialReference());
	}

	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo,
			Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference) {
		this(featureServerInfo, geodatabaseExtent,
				geodatabaseSpatialReference, null, false);
	}

	/**
	 * Layer IDs come from the service and the sync model from determineSyncModel; no output
	 * spatial reference is set, so replicaSR is left out of requests.
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo,
			Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference, LayerQueries queries,
			boolean returnAttachments) {
		this(featureServerInfo.getLayerIds(), queries, geodatabaseExtent,
				geodatabaseSpatialReference, returnAttachments,
				determineSyncModel(featureServerInfo), null);
	}

	/**
         * Create generate-geodatabase parameters.
         */
	public GenerateGeodatabaseParameters(int[] layerIds,
			LayerQueries queries, Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference,
			boolean returnAttachments, SyncModel syncModel,
			SpatialReference outSpatialRef) {
		_layerIds = layerIds;
		_queries = queries;
		_replicaExtent = geodatabaseExtent;
		_inSpatialRef = geodatabaseSpatialReference;
		_outSpatialRef = outSpatialRef;
		_returnAttachments = returnAttachments;
		_syncModel = syncModel;
	}

	/**
	 * Enters register mode only; layer IDs, extent and spatial references stay null, and the sync
	 * model keeps its GEODATABASE default. For syncInfoJson {"a":1} the options become
	 * {"registerExistingData":{"a":1}}.
	 */
	public GenerateGeodatabaseParameters(String syncInfoJson)
			throws IOException {
		// Wraps the sync info as replica options for registering existing data
		_replicaOptions = "{\"registerExistingData\":" + syncInfoJson + "}";

		_isForRegisterGeodatabase = true;
	}

	public GenerateGeodatabaseParameters(int[] layerIds,
			Geometry geodatabaseExtent, SpatialReference inSpatialRef,
			boolean returnAttachments, SyncModel syncModel) {
		this(layerIds, null, geodatabaseExtent, inSpatialRef, returnAttachments,
				syncModel, null);
	}

	public GenerateGeodatabaseParameters(int[] layerIds,
			Geometry geodatabaseExtent, SpatialReference inSpatialRef,
			boolean returnAttachments, SyncModel syncModel,
			SpatialReference outSpatialRef) {
		this(layerIds, null, geodatabaseExtent, inSpatialRef, returnAttachments,
				syncModel, outSpatialRef);
	}

	/**
	 * Used only by fromJson, which assigns the fields one by one from the parsed tokens.
	 */
	private GenerateGeodatabaseParameters() {
		super();
	}

	private int[] _layerIds;
	private LayerQueries _queries;
	private Geometry _replicaExtent;
	private SpatialReference _inSpatialRef;
	private SpatialReference _outSpatialRef;
	private boolean _returnAttachments;
	/**
	 * Default applies to register-mode objects and to parsed objects that have no syncModel field.
	 */
	private SyncModel _syncModel = SyncModel.GEODATABASE;
	private String _replicaName;
	private String _replicaOptions;
	/**
	 * Selects which set of fields generateRequestParams, toJson and validate use; set only by the
	 * String constructor and by fromJson when it sees replicaOptions.
	 */
	private boolean _isForRegisterGeodatabase = false;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Builds the form parameters for the service call; every value is a string, with JSON
		// embedded where the server expects structures.
		Map<String, String> params = new HashMap<String, String>();

		params.put("f", "json");

		// An empty name is treated like no name, so the field is omitted rather than sent blank.
		if (_replicaName != null && _replicaName.length() > 0) {
			params.put(REPLICA_NAME_FIELD, _replicaName);
		}
		
		if (!_isForRegisterGeodatabase) {

			if (_layerIds != null) {
				params.put(LAYERS_FIELD, JsonUtils.toJson(_layerIds));
			}

			if (_queries != null && _queries.size() > 0) {
				params.put(LAYER_QUERIES_FIELD,_queries.toJson());
			}

			if (_replicaExtent != null) {
				// The geometry is written without a spatial reference, because its spatial
				// reference is sent separately as inSR just below.
				params.put(GEOMETRY_FIELD,GeometryEngine.geometryToJson(null, _replicaExtent));
			}
			params.put(GEOMETRY_TYPE_FIELD,JsonUtils.geometryTypeToJson(_replicaExtent.getType()));

			if (_inSpatialRef != null) {
				// Spatial references go out as their integer ID rendered as text, e.g. an ID of
				// 4326 becomes "4326".
				params.put(IN_SR_FIELD,new Integer(_inSpatialRef.getID()).toString());
			}

			if (_outSpatialRef != null) {
				params.put(REPLICA_SR_FIELD,new Integer(_outSpatialRef.getID()).toString());
			}

			params.put(RETURN_ATTACHMENTS_FIELD,(_returnAttachments ? "true" : "false"));

			params.put(SYNC_MODEL_FIELD, _syncModel.getValue());

			// Normal mode asks for a SQLite geodatabase, while register mode below asks for JSON.
			params.put(DATA_FORMAT_FIELD, "sqlite");
		} else {

			params.put(REPLICA_OPTIONS_FIELD, _replicaOptions);

			params.put(DATA_FORMAT_FIELD, "json");
		}
		// These transport, async and attachment-URL settings are sent in both modes and cannot be
		// changed through this class.
		params.put(TRANSPORT_TYPE_FIELD, "esriTransportTypeUrl");

		params.put(ASYNC_FIELD, "true");
		
		params.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
		
		// The client time is the current epoch milliseconds, so two calls on the same object
		// return maps that differ in this entry.
		Long lNow = new Long(System.currentTimeMillis());
		params.put(CLIENT_TIME_FIELD,lNow.toString());

		return params;

	}

	@Override
	public boolean validate() {
		// Normal mode needs an extent and at least one layer ID; queries, spatial references and
		// the replica name are optional. Register mode needs only non-empty options.
		if (!_isForRegisterGeodatabase) {
			return _replicaExtent != null && _layerIds != null
					&& _layerIds.length > 0;
		} else {
			return _replicaOptions != null && _replicaOptions.length() > 0;
		}
	}

	/**
         * Get the layer IDs for which geodatabase data will be generated
         * 
         * @return int[] - array of layer IDs
         */
	public int[] getLayerIds() {
		return _layerIds;
	}

	/**
         * Set the layer IDs for which geodatabase data will be generated
         * 
         * @param layerIds
         *            int[] - array of layer IDs
         */
	public void setLayerIds(int[] layerIds) {
		// Rejects both null and an empty array; constructors, by contrast, accept either.
		if (layerIds == null || layerIds.length < 1)
			throw new IllegalArgumentException(
					"Layer IDs should contain at least one layer");
		this._layerIds = layerIds;
	}

	/**
         * Additional filtering for rows for individual datasets.
         * 
         * @return LayerQueries
         */
	public LayerQueries getQueries() {
		return _queries;
	}

	/**
         * Additional filtering for rows for individual datasets.
         * 
         * @param queries
         *            LayerQueries - queries to filter individual datasets.
         */
	public void setQueries(LayerQueries queries) {
		if (queries == null)
			throw new IllegalArgumentException(
					"Layer queries must be non-null");
		this._queries = queries;
	}

	/**
         * Get the geometry of the extent for which geodatabase data will be
         * generated.
         * 
         * @return Geometry of the extent for which geodatabase data will be
         *         generated
         */
	public Geometry getExtent() {
		return _replicaExtent;
	}

	/**
         * Set the geometry of the extent for which geodatabase data will be
         * generated. It is assumed that it is specified in spatial reference in
         * inSpatialRef.
         * 
         * @param extent
         *            Geometry of the extent for which geodatabase data will be
         *            generated
         */
	public void setExtent(Geometry extent) {
		if (extent == null)
			throw new IllegalArgumentException(
					"Geodatabase data extent must be non-null");
		this._replicaExtent = extent;
	}

	/**
         * Get the the synchronization model to use for the generated geodatabase
         * 
         * @return SyncModel
         */
	public SyncModel getSyncModel() {
		return _syncModel;
	}

	/**
         * Set the the synchronization model to use for the generated geodatabase
         * 
         * @param model
         *            SyncModel
         */
	public void setSyncModel(SyncModel model) {
		// Only null is rejected; any SyncModel value is accepted.
		if (model == null)
			throw new IllegalArgumentException(
					"Sync model must be either LAYER or REPLICA");
		this._syncModel = model;
	}

	/**
         * Get spatial reference for geometry section for which geodatabase data will
         * be generated.
         * 
         * @return SpatialReference of the extent for which geodatabase data will be
         *         generated
         */
	public SpatialReference getInSpatialRef() {
		return _inSpatialRef;
	}

	/**
         * Set spatial reference for geometry section for which geodatabase data
         * will be generated.
         * 
         * @param inSpatialRef
         *            - spatialReference of geometry for which geodatabase data
         *            will be generated
         */
	public void setInSpatialRef(SpatialReference inSpatialRef) {
		if (inSpatialRef == null)
			throw new IllegalArgumentException(
					"Spatial reference for geodatabase extent must be non-null");
		this._inSpatialRef = inSpatialRef;
	}

	public SpatialReference getOutSpatialRef() {
		return _outSpatialRef;
	}

	/**
         * Set the spatial reference of the generated geodatabase.
         * 
         * @param outSpatialRef
         *            - spatialReference of the generated geodatabase
         */
	public void setOutSpatialRef(SpatialReference outSpatialRef) {
		// Unlike the constructors, which allow a null output spatial reference, this setter
		// insists on a value.
		if (outSpatialRef == null)
			throw new IllegalArgumentException(
					"Spatial reference for geodatabase extent must be non-null");
		this._outSpatialRef = outSpatialRef;
	}

	/**
         * Whether attachments are included in the generated geodatabase.
         * 
         * @return isReturnAttachments
         */
	public boolean isReturnAttachments() {
		return _returnAttachments;
	}

	/**
         * Whether attachments are included in the generated geodatabase.
         * 
         * @param returnAttachments
         */
	public void setReturnAttachments(boolean returnAttachments) {
		this._returnAttachments = returnAttachments;
	}

	/**
	 * Writes a persistent form of the parameters that fromJson reads back. It differs from
	 * generateRequestParams: it has no f, dataFormat, transport, async or clientTime entries, the
	 * geometry embeds inSR instead of separate inSR and geometryType fields, and replicaSR and
	 * returnAttachments are JSON number and boolean values.
	 */
	public String toJson() throws Exception {
		StringWriter strWriter = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(strWriter);

		jsonGen.writeStartObject();

		if (_replicaName != null && _replicaName.length() > 0) {
			jsonGen.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		}
		if (!_isForRegisterGeodatabase) {
			jsonGen.writeFieldName(LAYERS_FIELD);
			// Layers are written whether or not they are null, and as raw JSON so the array is not
			// quoted.
			jsonGen.writeRawValue(JsonUtils.toJson(_layerIds));

			if (_queries != null && _queries.size() > 0) {
				jsonGen.writeFieldName(LAYER_QUERIES_FIELD);
				jsonGen.writeRawValue(_queries.toJson());
			}

			jsonGen.writeFieldName(GEOMETRY_FIELD);
			// Embedding _inSpatialRef here lets fromJson recover both the extent and inSR from
			// this single field.
			jsonGen.writeRawValue(GeometryEngine.geometryToJson(_inSpatialRef,_replicaExtent));

			if (_outSpatialRef != null) {
				jsonGen.writeNumberField(REPLICA_SR_FIELD,_outSpatialRef.getID());
			}
			jsonGen.writeBooleanField(RETURN_ATTACHMENTS_FIELD,_returnAttachments);

			jsonGen.writeStringField(SYNC_MODEL_FIELD, _syncModel.getValue());
		} else {
			// The options are written as a quoted string, not raw JSON, which is why fromJson
			// reads them back with getText.
			jsonGen.writeStringField(REPLICA_OPTIONS_FIELD, _replicaOptions);
		}
		jsonGen.writeEndObject();

		// Closing the generator flushes its buffered output into the StringWriter before the
		// string is taken.
		jsonGen.close();

		return strWriter.toString();
	}

	public static GenerateGeodatabaseParameters fromJson(
			JsonParser parser) throws Exception {
		// Returns null when the parser is not at the start of an object, rather than throwing.
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}

		GenerateGeodatabaseParameters params = new GenerateGeodatabaseParameters();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String sCurToken = parser.getCurrentName();
			// Moves from the field name to its value, so each branch below starts on the value
			// token.
			parser.nextToken();

			if (sCurToken.equals(REPLICA_NAME_FIELD)) {
				params._replicaName = parser.getText();
			} else if (sCurToken.equals(REPLICA_OPTIONS_FIELD)) {
				params._replicaOptions = parser.getText();
				// A replicaOptions field switches the result to register mode no matter which
				// other fields appear.
				params._isForRegisterGeodatabase = true;
			} else if (sCurToken.equals(LAYERS_FIELD)) {
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Each token up to the closing bracket is read as an int, e.g. [0,2,5] gives the
				// array {0,2,5}.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					list.add(parser.getIntValue());
				}
				params._layerIds = new int[list.size()];
				for (int pos = 0; pos < list.size(); pos++)
					params._layerIds[pos] = list.get(pos);
			} else if (sCurToken.equals(LAYER_QUERIES_FIELD)) {
				params._queries = LayerQueries.fromJson(parser);
			} else if (sCurToken.equals(GEOMETRY_FIELD)) {

				// The embedded spatial reference becomes inSR, mirroring how toJson writes the
				// geometry.
				MapGeometry mapGeom = GeometryEngine.jsonToGeometry(parser);
				params._replicaExtent = mapGeom.getGeometry();
				params._inSpatialRef = mapGeom.getSpatialReference();
			} else if (sCurToken.equals(REPLICA_SR_FIELD)) {
				params._outSpatialRef = SpatialReference.create(parser
						.getIntValue());
			} else if (sCurToken.equals(RETURN_ATTACHMENTS_FIELD)) {
				params._returnAttachments = parser.getBooleanValue();
			} else if (sCurToken.equals(SYNC_MODEL_FIELD)) {
				params._syncModel = SyncModel.fromString(parser.getText());
			} else {
				// Unknown fields are skipped. For an object or array value this moves past its
				// matching end token, so the loop stays on field names; for a scalar value it does
				// nothing.
				parser.skipChildren();
			}
		}

		return params;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_inSpatialRef == null) ? 0 : _inSpatialRef.getID());
		result = prime * result
				+ ((_outSpatialRef == null) ? 0 : _outSpatialRef.getID());
		result = prime * result + (_isForRegisterGeodatabase ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(_layerIds);
		result = prime * result
				+ ((_queries == null) ? 0 : Arrays.hashCode(_queries.toArray()));
		result = prime
				* result
				+ ((_replicaExtent == null) ? 0 : generateGeometryHashcode(_replicaExtent));
		result = prime * result
				+ ((_replicaName == null) ? 0 : _replicaName.hashCode());
		result = prime * result
				+ ((_replicaOptions == null) ? 0 : _replicaOptions.hashCode());
		result = prime * result + (_returnAttachments ? 1231 : 1237);
		result = prime
				* result
				+ ((_syncModel == null) ? 0 : _syncModel.toString().hashCode());
		return result;
	}

	/**
	 * MultiPath and MultiPoint fold in every vertex in order. An Envelope folds in its four
	 * corners in the order upper-left, upper-right, lower-left, lower-right. Any other geometry is
	 * cast to Point and folded in as a single point.
	 */
	private int generateGeometryHashcode(Geometry curGeom) {
		int prime = 31;
		int result = 1;

		if (curGeom != null) {
			if (curGeom instanceof MultiPath) {
				MultiPath multiPath = (MultiPath)curGeom;
				for(int multiPathIdx=0; multiPathIdx < multiPath.getPointCount(); multiPathIdx++)
					result = generatePointHashCode(prime, result, multiPath.getPoint(multiPathIdx));
			} else if (curGeom instanceof MultiPoint) {
				MultiPoint multiPoint = (MultiPoint)curGeom;
				for(int multiPointIdx=0; multiPointIdx < multiPoint.getPointCount(); multiPointIdx++)
					result = generatePointHashCode(prime, result, multiPoint.getPoint(multiPointIdx));
			} else if (curGeom instanceof Envelope) {
				Envelope envGeom = (Envelope) curGeom;
				result = generatePointHashCode(prime, result,
						envGeom.getUpperLeft());
				result = generatePointHashCode(prime, result,
						envGeom.getUpperRight());
				result = generatePointHashCode(prime, result,
						envGeom.getLowerLeft());
				result = generatePointHashCode(prime, result,
						envGeom.getLowerRight());
			} else {
				Point ptCurrent = (Point) curGeom;
				result = generatePointHashCode(prime, result, ptCurrent);
			}
		}

		return result;
	}

	/**
	 * Adds both coordinate hashes after multiplying by the prime, so swapping x and y gives the
	 * same value. For example, result 1 and the point (0.0, 0.0) give 31*1+0+0 = 31.
	 */
	private int generatePointHashCode(int prime, int result, Point ptCurrent) {
		return prime * result + Double.valueOf(ptCurrent.getX()).hashCode()
				+ Double.valueOf(ptCurrent.getY()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		GenerateGeodatabaseParameters other = (GenerateGeodatabaseParameters) obj;
		// Spatial references match when both are null or both have the same ID; other properties
		// of the reference are not compared.
		if (_inSpatialRef == null) {
			if (other._inSpatialRef != null)
				return false;
		} else if (other._inSpatialRef == null
				|| _inSpatialRef.getID() != other._inSpatialRef.getID())
			return false;
		if (_outSpatialRef == null) {
			if (other._outSpatialRef != null)
				return false;
		} else if (other._outSpatialRef == null
				|| _outSpatialRef.getID() != other._outSpatialRef.getID())
			return false;
		if (_isForRegisterGeodatabase != other._isForRegisterGeodatabase)
			return false;
		if (!Arrays.equals(_layerIds, other._layerIds))
			return false;
		if (_queries == null) {
			if (other._queries != null)
				return false;
		} else if (!_queries.equals(other._queries))
			return false;
		if (_replicaExtent == null) {
			if (other._replicaExtent != null)
				return false;
		} else if (!GeometryEngine.equals(_replicaExtent,
				other._replicaExtent, _inSpatialRef))
			return false;
		if (_replicaName == null) {
			if (other._replicaName != null)
				return false;
		} else if (!_replicaName.equals(other._replicaName))
			return false;
		if (_replicaOptions == null) {
			if (other._replicaOptions != null)
				return false;
		} else if (!_replicaOptions.equals(other._replicaOptions))
			return false;
		if (_returnAttachments != other._returnAttachments)
			return false;
		// Sync models are compared by reference, which for enum constants is the same as value
		// equality.
		if (_syncModel != other._syncModel)
			return false;
		return true;
	}

	/**
	 * Chooses LAYER when the service reports per-layer sync support, and GEODATABASE otherwise.
	 */
	private static SyncModel determineSyncModel(FeatureServiceInfo info) {
		SyncModel syncModel = SyncModel.GEODATABASE;
		if (info.getSyncCapabilities().isPerLayerSyncSupported()) {
			syncModel = SyncModel.LAYER;
		}
		return syncModel;
	}
}
