/*
 * Holds the settings for a geodatabase sync and renders them either as HTTP form parameters or as
 * a JSON body. An instance can only be built by fromJson, which hands field-by-field parsing to
 * the inner SyncGeodatabaseInfo. The outer getters and setters forward to that inner object, so
 * the outer class itself keeps only the upload id. generateRequestParams builds the request map,
 * and toJson gives either the registration form (with "ref" field names) or the sync-info form.
 * The sync model has no setter; it is set only by parsing.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Stores the parameters and exposes the json for the sync and register geodatabase 
 * REST operations.
 */
public class SyncGeodatabaseParameters extends TaskParams{
	
	private final static String SYNC_GEODATABASE_INFO_FIELDNAME = "syncGeodatabaseInfo";
	
	private final static String SYNC_MODEL_FIELDNAME = "syncModel";
	private final static String SYNC_LAYERS_FIELDNAME = "syncLayers";
	private final static String DATA_FORMAT_FIELDNAME = "dataFormat";
	private final static String EDITS_UPLOAD_FORMAT_FIELDNAME = "editsUploadFormat";
	private final static String EDITS_UPLOAD_ID_FIELDNAME = "editsUploadId";
	private final static String ASYNC_FIELDNAME = "async";
	private final static String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	private final static String REPLICA_SERVER_GEN_FIELDNAME = "replicaServerGen";
	private final static String REPLICA_ID_FIELDNAME = "replicaID";

	private final static String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";
	private final static String RETURN_IDS_FOR_ADDS_FIELD = "returnIdsForAdds";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Sent as editsUploadId by generateRequestParams, and compared in equals. It lives outside
	 * _syncInfo, so neither toJson nor fromJson carries it.
	 */
	private String _uploadId; // from previous client delta upload
	
	/**
	 * Created with the object, and every replica, direction, layer and model accessor forwards
	 * here.
	 */
	private SyncGeodatabaseInfo _syncInfo = new SyncGeodatabaseInfo();
	
	/**
	 * Inner (non-static) holder for the replica state. It is shared by the parsing, both JSON
	 * output shapes and the outer request map.
	 */
	private class SyncGeodatabaseInfo implements Serializable{
		private static final long serialVersionUID = 1L;

		private String _replicaId;
		private long _replicaServerGen;
		/**
		 * Has no accessor. It is filled only by initFromJson and written only in the
		 * non-registration output for the GEODATABASE model.
		 */
		private long _replicaClientGen; 
		private SyncDirection _syncDirection; 
		private LayerSyncInfos _syncLayers; 
		private SyncModel _syncModel;

		
		/**
		 * These four names appear only in this class's output; REPLICA_CLIENT_GEN_FIELDNAME is
		 * also matched when parsing.
		 */
		private static final String REF_LAYER_SERVER_GENS_FIELDNAME = "refLayerServerGens";
		private static final String REF_REPLICA_SERVER_GEN_FIELDNAME = "refReplicaServerGen";
		private static final String REF_REPLICA_ID_FIELDNAME = "refReplicaId";
		private static final String REPLICA_CLIENT_GEN_FIELDNAME = "replicaClientGen";

		
		public SyncGeodatabaseInfo() {
			super();
		}

		public String getGeodatabaseId(){
			return _replicaId;
		}
		
		public void setGeodatabaseId(String id){
			_replicaId = id;
		}
		
		public long getGeodatabaseServerGen(){
			return _replicaServerGen;
		}
		
		public void setGeodatabaseServerGen(long gen){
			_replicaServerGen = gen;
		}
		
		public SyncDirection getSyncDirection(){
			return _syncDirection;
		}
		
		public void setSyncDirection(SyncDirection direction){
			_syncDirection = direction;
		}

		public LayerSyncInfos getSyncLayers(){
			return _syncLayers;
		}
		
		public void setSyncLayers(LayerSyncInfos tbl){
			_syncLayers = tbl;
		}
		
		
		public SyncModel getSyncModel() {
			return _syncModel;
		}
		

		/**
		 * Returns with no changes unless the parser is at an object start. Each loop pass starts
		 * on a field name, then steps onto its value before reading it.
		 */
		public void initFromJson(JsonParser parser) throws Exception{
			if(!JsonUtils.isObjectStart(parser))
				return;
			
			while(parser.nextToken() != JsonToken.END_OBJECT){
				
				String fieldname = parser.getCurrentName();
				parser.nextToken();

				if(REPLICA_ID_FIELDNAME.equals(fieldname)){
					_replicaId = parser.getText();
				}
				else if(REPLICA_SERVER_GEN_FIELDNAME.equals(fieldname)){
					_replicaServerGen = parser.getLongValue();
				}
				else if(REPLICA_CLIENT_GEN_FIELDNAME.equals(fieldname)){
					_replicaClientGen = parser.getLongValue();
				}
				else if(SYNC_DIRECTION_FIELDNAME.equals(fieldname)){
					_syncDirection = SyncDirection.fromString(parser.getText());
				}
				else if(SYNC_MODEL_FIELDNAME.equals(fieldname)){
					_syncModel = SyncModel.fromString(parser.getText());
				}
				else if(SYNC_LAYERS_FIELDNAME.equals(fieldname)){
					_syncLayers = LayerSyncInfos.fromJson(parser);
				}
				else{
					// Unknown fields are skipped so that a nested object or array value does not
					// leave the parser inside it and break the END_OBJECT loop test. For a scalar
					// value this does nothing.
					parser.skipChildren();
				}	
			}
		}
		
		
		/**
		 * Builds one of two JSON shapes. For example, registration with the GEODATABASE model
		 * gives {"refReplicaId":..., "refReplicaServerGen":N}. Any other model gives
		 * refLayerServerGens from the layers instead.
		 */
		public String toJson(boolean useForRegistration) throws IOException{
			StringWriter sw = new StringWriter();
			JsonGenerator gen = JsonUtils.createGenerator(sw);
			
			gen.writeStartObject();

			if(useForRegistration){
				gen.writeStringField(REF_REPLICA_ID_FIELDNAME, _replicaId);
				// The comparison is by identity, so any model other than GEODATABASE, including an
				// unset one, takes the per-layer branch.
				if(SyncModel.GEODATABASE == _syncModel){
					gen.writeNumberField(REF_REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
				}
				else{
					gen.writeFieldName(REF_LAYER_SERVER_GENS_FIELDNAME);
					// The raw value is inserted unchanged, so the layer string must already be
					// valid JSON.
					gen.writeRawValue(_syncLayers.toJsonForRest());
				}

			}
			else{
			
				gen.writeStringField(REPLICA_ID_FIELDNAME, _replicaId);
				// The model and direction must be set before a non-registration call, because
				// getValue is called on each.
				gen.writeStringField(SYNC_MODEL_FIELDNAME, _syncModel.getValue());
				gen.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
				
				if(SyncModel.GEODATABASE == _syncModel){
					gen.writeNumberField(REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
					gen.writeNumberField(REPLICA_CLIENT_GEN_FIELDNAME, _replicaClientGen);
				}
				else{
					gen.writeFieldName(SYNC_LAYERS_FIELDNAME);
					gen.writeRawValue(_syncLayers.toJson());
				}
			
			}
			
			gen.writeEndObject();			
			// Closing flushes the generator into the StringWriter, so the string is complete
			// before it is read.
			gen.close();
			return sw.toString();			
		}

		@Override
		public int hashCode() {
			// Each long is folded into an int by XOR of its high and low 32 bits. For example, 5L
			// gives 5 and 1L<<32 gives 1.
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ (int) (_replicaClientGen ^ (_replicaClientGen >>> 32));
			result = prime * result
					+ ((_replicaId == null) ? 0 : _replicaId.hashCode());
			result = prime
					* result
					+ (int) (_replicaServerGen ^ (_replicaServerGen >>> 32));
			result = prime * result
					+ ((_syncDirection == null) ? 0 : _syncDirection.hashCode());
			result = prime * result
					+ ((_syncLayers == null) ? 0 : _syncLayers.hashCode());
			result = prime * result
					+ ((_syncModel == null) ? 0 : _syncModel.hashCode());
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
			SyncGeodatabaseInfo other = (SyncGeodatabaseInfo) obj;
			if (_replicaClientGen != other._replicaClientGen)
				return false;
			if (_replicaId == null) {
				if (other._replicaId != null)
					return false;
			} else if (!_replicaId.equals(other._replicaId))
				return false;
			if (_replicaServerGen != other._replicaServerGen)
				return false;
			// The enum fields are compared by identity, which is enough for enum constants.
			if (_syncDirection != other._syncDirection)
				return false;
			if (_syncLayers == null) {
				if (other._syncLayers != null)
					return false;
			} else if (!_syncLayers.equals(other._syncLayers))
				return false;
			if (_syncModel != other._syncModel)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SyncGeodatabaseInfo [_replicaId=" + _replicaId
					+ ", _replicaServerGen=" + _replicaServerGen
					+ ", _replicaClientGen=" + _replicaClientGen
					+ ", _syncDirection=" + _syncDirection + ", _syncLayers="
					+ _syncLayers + ", _syncModel=" + _syncModel + "]";
		}


	}
	
	/**
	 * Private, so fromJson is the only way shown to create an instance.
	 */
	private SyncGeodatabaseParameters(){
		
	}
	
    /**
     * Retrieves the ID of the geodatabase that is involved in the synchronization.
     * @return the geodatabase id
     */
	public String getGeodatabaseId(){
		return _syncInfo.getGeodatabaseId();
	}
	
	/**
     * Sets the ID of the geodatabase.
     *  
	 * @param id the geodatabase id
	 */
	public void setGeodatabaseId(String id){
		_syncInfo.setGeodatabaseId(id);
	}
    
	/**
     * Retrieves the SyncModel of the geodatabase that is involved in the synchronization.
     * @return the sync model
     */
	public SyncModel getSyncModel(){
		return _syncInfo.getSyncModel();
	}
    
    
	public long getGeodatabaseServerGen(){
		return _syncInfo.getGeodatabaseServerGen();
	}
       
	/**
	 * Package-private, so only code in this package can change the server generation.
	 */
	void setGeodatabaseServerGen(long gen){
		_syncInfo.setGeodatabaseServerGen(gen);
	}
	
	public SyncDirection getSyncDirection(){
		return _syncInfo.getSyncDirection();
	}
	
	public void setSyncDirection(SyncDirection direction){
		_syncInfo.setSyncDirection(direction);
	}

	/**
	 * Gets layers to sync.
	 * @return the layers to sync
	 */
	public LayerSyncInfos getSyncLayers(){
		return _syncInfo.getSyncLayers();
	}
	/**
	 * Sets layers to sync
	 * 
	 * @param tbl the layers to sync
	 */
	public void setSyncLayers(LayerSyncInfos tbl){
		_syncInfo.setSyncLayers(tbl);
	}

	/**
	 * Returns the ID of a previously uploaded client delta.
	 * 
	 * @return the upload id
	 */
	public String getUploadId(){
		return _uploadId;
	}
	
	/**
	 * Set the ID of a previously uploaded client delta.
	 *   
	 * @param id upload id 
	 */
	public void setUploadId(String id){
		_uploadId = id;
	}

	/**
	 * Builds the sync request as string pairs. Format is always json and async is always "true".
	 * The upload, attachment, id and data format options are fixed, and only the replica fields
	 * vary.
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception{
	
		Map<String, String> params = new HashMap<String, String>();
	   
		params.put("f", "json");

		params.put(REPLICA_ID_FIELDNAME, getGeodatabaseId()); 
		
		
		if(SyncModel.GEODATABASE == _syncInfo.getSyncModel()){
			// Only the GEODATABASE model sends a single server generation, as a decimal string.
			// For example, 42 becomes "42". Other models carry per-layer state through syncLayers.
			params.put(REPLICA_SERVER_GEN_FIELDNAME, new Long(getGeodatabaseServerGen()).toString());
		}

		params.put(ASYNC_FIELDNAME, "true");
		
		// The sync direction must be set before this call, because its value is read directly.
		params.put(SYNC_DIRECTION_FIELDNAME, getSyncDirection().getValue());
		
		
		LayerSyncInfos syncLayers = getSyncLayers(); 
		if(syncLayers != null){
			// Uses the same REST form of the layers as registration. When no layers are set, the
			// key is left out.
			params.put(SYNC_LAYERS_FIELDNAME, syncLayers.toJsonForRest());
		}
		
		String uploadId = getUploadId();
		// An empty upload id is treated the same as no id, so editsUploadId is sent only for a
		// real earlier upload.
		if(uploadId != null && uploadId.length() > 0){
			params.put(EDITS_UPLOAD_ID_FIELDNAME, uploadId);
		}
		
		params.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
		
		params.put(RETURN_IDS_FOR_ADDS_FIELD, "false");
		
		params.put(EDITS_UPLOAD_FORMAT_FIELDNAME, "sqlite");
		
		params.put(DATA_FORMAT_FIELDNAME, "sqlite");
		
		return params;
	}

	
	
	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * Returns null if the parser is not at an object start. Only _syncInfo is filled, so the
	 * upload id stays null until setUploadId is called.
	 */
	public static SyncGeodatabaseParameters fromJson(JsonParser parser) throws Exception {
		if(!JsonUtils.isObjectStart(parser))
			return null;
		
		SyncGeodatabaseParameters p = new SyncGeodatabaseParameters();
	
		// A failure partway through parsing is printed and passed on to the caller, so no
		// half-filled parameters are returned.
		try{
			
			p._syncInfo.initFromJson(parser);
		}catch(Exception e){
			e.printStackTrace();
			// Rethrown after printing, so the caller sees the original exception and no partly
			// parsed object is returned.
			throw e;
		}
		return p;
	}

	/**
	 * Delegates to the inner holder; the upload id never appears in this output.
	 */
	public String toJson(boolean useForRegistration) throws IOException {
		
		return _syncInfo.toJson(useForRegistration);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only _syncInfo while equals also checks _uploadId. This still holds the contract,
		// because equal objects always share an equal _syncInfo.
		result = prime * result
				+ ((_syncInfo == null) ? 0 : _syncInfo.hashCode());
		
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
		SyncGeodatabaseParameters other = (SyncGeodatabaseParameters) obj;
		if (_syncInfo == null) {
			if (other._syncInfo != null)
				return false;
		} else if (!_syncInfo.equals(other._syncInfo))
			return false;
		if (_uploadId == null) {
			if (other._uploadId != null)
				return false;
		} else if (!_uploadId.equals(other._uploadId))
			return false;
		return true;
	}

	
	
	@Override
	public String toString() {
		return "SyncGeodatabaseParameters [_uploadId=" + _uploadId
				+ ", _syncInfo=" + _syncInfo + "]";
	}


}
