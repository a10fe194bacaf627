package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * Layer details for two-way sync
 * 
 */
public class LayerSyncInfo {

	/*
	 * JSON element names
	 */
	private static final String IS_ATTACHMENT_FIELDNAME = "isAttachment";
	private static final String NAME_FIELDNAME = "name";
	private static final String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	private static final String SERVER_GEN_FIELDNAME = "serverGen";
	private static final String CLIENT_GEN_FIELDNAME = "clientGen";
	private static final String ID_FIELDNAME = "id";

	/**
	 * -1 marks a layer id that was never set. The generations start at 0.
	 */
	private int _layerId = -1;
	private long _serverGen = 0;
	private long _clientGen = 0;
	private SyncDirection _syncDirection;
	private String _name;
	private boolean _isAttachment;

	/*
	 * Returns ID of layer
	 * 
	 * @return ID of layer
	 */
	public int getLayerId() {
		return _layerId;
	}

	/*
	 * Sets layer ID
	 * 
	 * @param id
	 *            ID of layer
	 */
	public void setLayerId(int id) {
		_layerId = id;
	}

	/*
	 * Returns server generation ID
	 * 
	 * @return server generation ID
	 */
	public long getServerGen() {
		return _serverGen;
	}

	/*
	 * Sets the layer generation at server
	 * 
	 * @param generation
	 *            generation ID
	 */
	public void setServerGen(long generation) {
		_serverGen = generation;
	}

	/*
	 * Returns the layer generation at client
	 * 
	 * @return client generation
	 */
	public long getClientGen() {
		return _clientGen;
	}

	/*
	 * Sets the layer generation at client
	 * 
	 * @param generation
	 *            generation ID
	 */
	public void setClientGen(long generation) {
		_clientGen = generation;
	}

	/*
	 * Returns the direction in which this layer's data is synchronized
	 * 
	 * @return sync direction
	 * 
	 */
	public SyncDirection getSyncDirection() {
		return _syncDirection;
	}

	/*
	 * Sets the direction to indicate what information should be sent or received
	 * 
	 * @param syncDirection direction of information sent or received
	 * 
	 */
	public void setSyncDirection(SyncDirection syncDirection) {
		_syncDirection = syncDirection;
	}

	/*
	 * Writes layer info in JSON
	 * 
	 * @param jsonGen  JSON generator
	 */
	void toJson(JsonGenerator jsonGen) throws JsonGenerationException,
			IOException {

		jsonGen.writeStartObject();
		jsonGen.writeNumberField(ID_FIELDNAME, _layerId);
		jsonGen.writeNumberField(SERVER_GEN_FIELDNAME, _serverGen);
		jsonGen.writeNumberField(CLIENT_GEN_FIELDNAME, _clientGen);
		// Written with getValue and read back with SyncDirection.fromString, so those two must
		// keep matching text.
		if (_syncDirection != null) {
			jsonGen.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
		}
		jsonGen.writeStringField(NAME_FIELDNAME, _name);
		// Written as the strings "true" and "false" rather than as a JSON boolean.
		jsonGen.writeStringField(IS_ATTACHMENT_FIELDNAME,
				_isAttachment ? "true" : "false");
		jsonGen.writeEndObject();
	}

	/**
	 * Parses layer info from JSON
	 * 
	 * @param jp JSON parser
	 * 
	 * @return layer info object
	 * 
	 * @throws Exception
	 */
	public static LayerSyncInfo fromJson(JsonParser jp) throws Exception {

		// Returns null when the parser is not at an object.
		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}

		LayerSyncInfo layerSyncInfo = new LayerSyncInfo();

		for (; jp.nextToken() != JsonToken.END_OBJECT;) {

			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if (ID_FIELDNAME.equals(fieldname)) {
				layerSyncInfo._layerId = jp.getIntValue();
			} else if (SERVER_GEN_FIELDNAME.equals(fieldname)) {
				layerSyncInfo._serverGen = jp.getLongValue();
			} else if (CLIENT_GEN_FIELDNAME.equals(fieldname)) {
				layerSyncInfo._clientGen = jp.getLongValue();
			} else if (SYNC_DIRECTION_FIELDNAME.equals(fieldname)) {
				layerSyncInfo._syncDirection = SyncDirection.fromString(jp
						.getText());
			} else if (NAME_FIELDNAME.equals(fieldname)) {
				// The layer name has no setter and is set only here.
				layerSyncInfo._name = jp.getText();
			} else if (IS_ATTACHMENT_FIELDNAME.equals(fieldname)) {
				// getText gives "true" for both a JSON true and the string "true", so either form
				// sets the flag. Any other value, including "TRUE", clears it.
				layerSyncInfo._isAttachment = jp.getText().equals("true");
			} else {
				jp.skipChildren();
			}
		}

		return layerSyncInfo;
	}

	/**
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits into the low ones, as Long.hashCode does. For example, 4294967297
		// (0x100000001) gives 1 ^ 0x100000001, whose low 32 bits are 0, so it hashes as 0.
		result = prime * result + (int) (_clientGen ^ (_clientGen >>> 32));
		result = prime * result + (_isAttachment ? 1231 : 1237);
		result = prime * result + _layerId;
		result = prime * result + (_name == null ? 0 : _name.hashCode());
		result = prime * result + (int) (_serverGen ^ (_serverGen >>> 32));
		result = prime * result + (_syncDirection == null ? 0 : _syncDirection.hashCode());
		return result;
	}

	/**
	 * @param obj
	 *            object to compare with
	 * @return true if equals
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LayerSyncInfo other = (LayerSyncInfo) obj;
		// Compares the same six fields that hashCode mixes, so the two must change together.
		if (_clientGen != other._clientGen) {
			return false;
		}
		if (_isAttachment != other._isAttachment) {
			return false;
		}
		if (_layerId != other._layerId) {
			return false;
		}
		if (_name == null) {
			if (other._name != null) {
				return false;
			}
		} else if (!_name.equals(other._name)) {
			return false;
		}
		if (_serverGen != other._serverGen) {
			return false;
		}
		if (_syncDirection != other._syncDirection) {
			return false;
		}
		return true;
	}
	
	
}
