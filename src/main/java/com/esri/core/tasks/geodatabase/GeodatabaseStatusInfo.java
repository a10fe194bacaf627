package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerError;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * 
 * An instance of this class is used during a geodatabase request (e.g.
 * creation, sync, etc.) to communicate the status of that operation. During
 * polling, the status is sent from the server. For each polling call, an
 * instance is created to pass along most recent status.
 * 
 */
public class GeodatabaseStatusInfo {

	/*
	 * JSON element names
	 */
	private static final String ERROR_FIELD = "error";
	private static final String LAYER_SERVER_GENS_FIELD = "layerServerGens";
	private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	private static final String UPDATE_URL_FIELD = "updateUrl";
	private static final String RESULT_URL_FIELD = "resultUrl";
	private static final String STATUS_FIELD = "status";
	private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
	private static final String SUBMISSION_TIME_FIELD = "submissionTime";
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String RESPONSE_TYPE_FIELD = "responseType";
	private static final String REPLICA_ID_FIELD = "replicaID";

	/**
	 * Parses status info from JSON.
	 * 
	 * @param jsonParser
	 *            JSON parser.
	 * @return status info, or null if the parser is not at an object.
	 * 
	 * @throws Exception
	 */
	public static GeodatabaseStatusInfo fromJson(JsonParser jsonParser)
			throws Exception {
		// Returns before any field is read, so a caller must check for null when the parser is not
		// at an object.
		if (!JsonUtils.isObjectStart(jsonParser)) {
			return null;
		}

		// The private constructor keeps the defaults: PENDING status, NORMAL response type and no
		// replica generation (-1).
		GeodatabaseStatusInfo status = new GeodatabaseStatusInfo();
		fromJsonInternal(jsonParser, status);
		return status;
	}

	/**
	 * Parses status info from JSON, for the job with the given id.
	 * 
	 * @return status info, or null if the parser is not at an object.
	 */
	public static GeodatabaseStatusInfo fromJson(JsonParser jsonParser,
			String jobId) throws Exception {
		GeodatabaseStatusInfo status = fromJson(jsonParser);
		if (status != null && jobId != null) {
			status._jobId = jobId;
		}
		return status;
	}

	private String _replicaName;

	private long _submissionTime;
	private long _lastUpdateTime;

	/*
	 * Status of an operation on a geodatabase, such as creation, update,
	 * synchronization, etc.
	 */
	public enum Status {
		PENDING("Pending"), IN_PROGRESS("InProgress"), COMPLETED("Completed"), FAILED(
				"Failed"), IMPORT_CHANGES("ImportChanges"), EXPORT_CHANGES(
				"ExportChanges"), EXPORTING_DATA("ExportingData"), EXPORTING_SNAPSHOT(
				"ExportingSnapshot"), EXPORT_ATTACHMENTS("ExportAttachments"), IMPORT_ATTACHMENTS(
				"ImportAttachments"), PROVISIONING("ProvisioningReplica"), UNREGISTERING(
				"UnRegisteringReplica"), COMPLETED_WITH_ERRORS(
				"CompletedWithErrors"), EXCEPTION(
				"Exception");

		private String _value;

		private Status(String value) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}

		/**
		 * Returns null for any text not listed, including null. The caller then holds a null
		 * status, which isComplete in the poll helper treats as not finished.
		 */
		public static Status fromString(String value) {

			Status code = null;

			if ("Pending".equals(value)) {
				code = PENDING;
			} else if ("InProgress".equals(value)) {
				code = IN_PROGRESS;
			} else if ("Completed".equals(value)) {
				code = COMPLETED;
			} else if ("Failed".equals(value)) {
				code = FAILED;
			} else if ("ImportChanges".equals(value)) {
				code = IMPORT_CHANGES;
			} else if ("ExportChanges".equals(value)) {
				code = EXPORT_CHANGES;
			} else if ("ExportingData".equals(value)) {
				code = EXPORTING_DATA;
			} else if ("ExportingSnapshot".equals(value)) {
				code = EXPORTING_SNAPSHOT;
			} else if ("ExportAttachments".equals(value)) {
				code = EXPORT_ATTACHMENTS;
			} else if ("ImportAttachments".equals(value)) {
				code = IMPORT_ATTACHMENTS;
			} else if ("ProvisioningReplica".equals(value)) {
				code = PROVISIONING;
			} else if ("UnRegisteringReplica".equals(value)) {
				code = UNREGISTERING;
			} else if ("CompletedWithErrors".equals(value)) {
				code = COMPLETED_WITH_ERRORS;
			} else if ("Exception".equals(value)) {
				code = EXCEPTION;
			} else {
				System.out.println("Unknown status: " + value);
			}

			return code;
		}

		@Override
		public String toString() {
			return _value;
		}
	};

	/*
	 * Type of response expected to match request.
	 */
	enum ResponseType {
		/**
		 * NORMAL maps to the empty string, so toJson writes "responseType":"" for it, and
		 * fromString maps that back to NORMAL.
		 */
		NO_EDITS("esriReplicaResponseTypeNoEdits"), REGISTER_DATA(
				"esriReplicaResponseTypeRegisterData"), INFO(
				"esriReplicaResponseTypeInfo"), NORMAL("");

		private String _value;

		private ResponseType(String value) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}

		/**
		 * Every value other than the three matched here becomes NORMAL, including null and the empty
		 * string.
		 */
		public static ResponseType fromString(String value) {

			ResponseType type = null;

			if ("esriReplicaResponseTypeNoEdits".equals(value)) {
				type = NO_EDITS;
			} else if ("esriReplicaResponseTypeInfo".equals(value)) {
				type = INFO;
			} else if ("esriReplicaResponseTypeRegisterData".equals(value)) {
				type = REGISTER_DATA;
			} else {
				type = NORMAL;
			}

			return type;

		}

		@Override
		public String toString() {
			return _value;
		}
	};

	private Status _status = Status.PENDING;

	private String _resultUrl;
	private String _updateUrl;

	private ResponseType _responseType = ResponseType.NORMAL;
	/**
	 * -1 means no replica generation has been received; toJson leaves the field out while it stays
	 * at -1.
	 */
	private long _replicaServerGen = -1;
	/**
	 * Keys are layer ids and values are generations. The getter hands out this same map, and
	 * parseLayerInfo fills it through that getter, so a repeated layer id keeps the last
	 * generation.
	 */
	private HashMap<Integer, Long> _layerServerGens = new HashMap<Integer, Long>();
	private ServerError _error;
	private String _replicaId;
	private String _jobId;
	private long _bytesDownloaded = -1;
	private long _totalBytesToDownload = -1;

	/*
	 * Constructor
	 */
	GeodatabaseStatusInfo(String url) {
		// A null URL marks the info as FAILED with an error at once. FAILED is a finished status
		// for the poll helper, so polling stops instead of querying a missing URL.
		_updateUrl = url;

		// Be sure we have an update URL
		if (_updateUrl == null) {
			_error = new ServerError(
					"Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}

	/*
	 * Status of a job submitted to a service, polled at the status URL that the service gave; the
	 * job id is the URL's last segment.
	 */
	GeodatabaseStatusInfo(String serviceUrl, String statusUrl) {
		this(statusUrl);
		if (statusUrl != null) {
			_jobId = statusUrl.replaceAll("/+$", "").replaceAll(".*/", "");
		}
	}

	/*
	 * Progress of the download of a completed job's result.
	 */
	GeodatabaseStatusInfo(long bytesDownloaded, long totalBytesToDownload,
			String jobId) {
		_status = Status.COMPLETED;
		_bytesDownloaded = bytesDownloaded;
		_totalBytesToDownload = totalBytesToDownload;
		_jobId = jobId;
	}

	private GeodatabaseStatusInfo() {
	}

	/*
	 * Sets exception; sets status to "Exception"
	 */
	public GeodatabaseStatusInfo(Exception e) {
		// Status EXCEPTION is not one of the finished statuses checked in the poll helper's
		// isComplete.
		_error = new ServerError(e);
		_status = Status.EXCEPTION;
	}

	/*
	 * Returns geodatabase (replica) name
	 * 
	 * @return replica name
	 */
	public String getGeodatabaseName() {
		return _replicaName;
	}

	/*
	 * Returns geodatabase (replica) ID
	 * 
	 * @return replica ID
	 */
	public String getGeodatabaseId() {
		return _replicaId;
	}

	/*
	 * Returns replica generation ID
	 * 
	 * @return replica generation ID
	 */
	long getReplicaServerGen() {
		return _replicaServerGen;
	}

	/*
	 * Returns map of layer generation IDs (key is ID, value is generation)
	 * 
	 * @return layer generation ID map
	 */
	Map<Integer, Long> getLayerServerGens() {
		return _layerServerGens;
	}

	/*
	 * Returns the id of the job on the service
	 * 
	 * @return job ID, or null when not known
	 */
	public String getJobId() {
		return _jobId;
	}

	/*
	 * Returns the bytes of the result downloaded so far, or -1 when this is not a download status
	 */
	public long getBytesDownloaded() {
		return _bytesDownloaded;
	}

	/*
	 * Returns the size of the result being downloaded, or -1 when not known
	 */
	public long getTotalBytesToDownload() {
		return _totalBytesToDownload;
	}

	/*
	 * Returns request submission time
	 * 
	 * @return submission time
	 */
	public long getSubmissionTime() {
		return _submissionTime;
	}

	/*
	 * Returns time of the last status update
	 * 
	 * @return last status update time
	 */
	public long getLastUpdatedTime() {
		return _lastUpdateTime;
	}

	/*
	 * Returns status of request
	 * 
	 * @return request status
	 */
	public Status getStatus() {
		return _status;
	}

	/*
	 * Returns server URL of the request result
	 * 
	 * @return server URL
	 */
	public String getResultUrl() {
		return this._resultUrl;
	}

	/*
	 * Returns server URL that tells request status
	 * 
	 * @return server URL
	 */
	public String getUpdateUrl() {
		return _updateUrl;
	}

	/*
	 * Sets server URL that returns update to request status
	 * 
	 * @param url
	 *            request status server URL
	 */
	public void setUpdateUrl(String url) {
		_updateUrl = url;
	}

	/*
	 * Returns response type which indicates the type of response expected to
	 * match the request
	 * 
	 * @return response type
	 */
	ResponseType getResponseType() {
		return _responseType;
	}

	/*
	 * Indicates whether there are no changes available from request
	 * 
	 * @return "true" if no changes are available from request
	 */
	public boolean hasNoEdits() {
		return _responseType == ResponseType.NO_EDITS;
	}

	/*
	 * Returns server error details
	 * 
	 * @return error details from server operation
	 */
	public ServerError getError() {
		return _error;
	}

	/*
	 * Returns "true" if the request completed without error
	 * 
	 * @return true if the request completed without error
	 */
	boolean succeeded() {
		// Only COMPLETED counts as success; COMPLETED_WITH_ERRORS and FAILED return false.
		return Status.COMPLETED == _status;
	}

	/*
	 * For a register-data response, reads the result from the result URL and
	 * fills in this object from it
	 * 
	 * @param credentials
	 *            the required credentials
	 */
	public void updateFromResult(UserCredentials credentials)
			throws Exception {
		// Does nothing for other response types. Fields found in the result overwrite this object,
		// and fields that are absent keep their current values.
		if (_responseType == ResponseType.REGISTER_DATA) {
			JsonParser parser = ServiceRequestHandler2.sendRequest(_resultUrl,
					null, AuthenticatedUrl.create(_resultUrl, credentials));
			try {
				if (parser!=null && JsonUtils.isObjectStart(parser)) {
					fromJsonInternal(parser, this);
				}
			} finally {
				if (parser!=null)
					parser.close();
			}
		}
	}

	/*
	 * Returns this object description in JSON
	 * 
	 * @return JSON description of this object
	 */
	public String toJson() throws IOException {

		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);

		jsonGen.writeStartObject();

		jsonGen.writeStringField(RESPONSE_TYPE_FIELD,
				_responseType.getValue());

		// Skipped at the default of -1, so reading the JSON back also leaves the default in place.
		if (_replicaServerGen > -1) {
			jsonGen.writeNumberField(REPLICA_SERVER_GEN_FIELD, _replicaServerGen);
		}

		// Written as an array of {"id", "serverGen"} objects, which is the shape parseLayerInfo
		// reads. The order follows HashMap iteration and is not stable.
		if (!_layerServerGens.isEmpty()) {
			jsonGen.writeFieldName(LAYER_SERVER_GENS_FIELD);
			jsonGen.writeStartArray();

			for (Integer layerId : _layerServerGens.keySet()) {

				jsonGen.writeStartObject();
				jsonGen.writeNumberField("id", layerId.intValue());
				jsonGen.writeNumberField("serverGen", _layerServerGens.get(layerId).longValue());
				jsonGen.writeEndObject();
			}

			jsonGen.writeEndArray();
		}

		jsonGen.writeStringField(RESULT_URL_FIELD, _resultUrl);
		jsonGen.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		jsonGen.writeStringField(REPLICA_ID_FIELD, _replicaId);
		jsonGen.writeNumberField(SUBMISSION_TIME_FIELD, _submissionTime);
		jsonGen.writeNumberField(LAST_UPDATED_TIME_FIELD, _lastUpdateTime);
		jsonGen.writeStringField(STATUS_FIELD, _status == null ? null : _status.getValue());
		jsonGen.writeStringField(UPDATE_URL_FIELD, _updateUrl);

		jsonGen.writeEndObject();

		jsonGen.close();

		return writer.toString();
	}

	/*
	 * Fills in object from JSON elements
	 * 
	 * @param jsonParser JSON parser
	 * 
	 * @param status status of request
	 */
	private static void fromJsonInternal(JsonParser jsonParser,
			GeodatabaseStatusInfo status) throws Exception {

		// The parser must already sit on START_OBJECT. Each pass reads a field name and then moves
		// to that field's value.
		for (; jsonParser.nextToken() != JsonToken.END_OBJECT;) {
			final String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if (fieldName.equals(REPLICA_NAME_FIELD)) {
				status._replicaName = jsonParser.getText();
			} else if (fieldName.equals(REPLICA_SERVER_GEN_FIELD)) {
				status._replicaServerGen = jsonParser.getLongValue();
			} else if (fieldName.equals(LAYER_SERVER_GENS_FIELD)) {
				// The layer generations arrive either as a JSON array or as a string holding one.
				// Any other token is ignored.
				if (jsonParser.getCurrentToken() ==  JsonToken.START_ARRAY){
					parseLayerInfo(jsonParser, status);
				} else if(jsonParser.getCurrentToken() == JsonToken.VALUE_STRING){
					// The array may come as a string; parse it with a second parser
					String str = jsonParser.getText();
					JsonParser strParser = JsonUtils.createParser(str);
					// Moves to the first token of the embedded text; if that token is not an
					// array, nothing is added.
					strParser.nextToken();
					if (strParser.getCurrentToken() ==  JsonToken.START_ARRAY){
						parseLayerInfo(strParser, status);
					}
					strParser.close();
				}
			} else if (fieldName.equals(SUBMISSION_TIME_FIELD)) {
				status._submissionTime = jsonParser.getLongValue();
			} else if (fieldName.equals(LAST_UPDATED_TIME_FIELD)) {
				status._lastUpdateTime = jsonParser.getLongValue();
			} else if (fieldName.equals(STATUS_FIELD)) {
				status._status = Status.fromString(jsonParser.getText());
			} else if (fieldName.equals(RESULT_URL_FIELD)) {
				status._resultUrl = jsonParser.getText();
			} else if (fieldName.equals(UPDATE_URL_FIELD)) {
				status._updateUrl = jsonParser.getText();
			} else if (fieldName.equals(RESPONSE_TYPE_FIELD)) {
				status._responseType = ResponseType.fromString(jsonParser
						.getText());
			} else if (fieldName.equals(ERROR_FIELD)) {
				// An error forces FAILED. A "status" field that comes later in the same object
				// overwrites that, because the last field read wins.
				status._error = ServerError.fromJson(jsonParser);
				status._status = Status.FAILED;
			} else if (fieldName.equals(REPLICA_ID_FIELD)) {
				status._replicaId = jsonParser.getText();

			} else {
				// Skips the whole value of an unknown object or array field; a scalar value needs
				// no skipping.
				jsonParser.skipChildren();
			}

		}
	}

	private static void parseLayerInfo(JsonParser jsonParser, GeodatabaseStatusInfo status) throws IOException, JsonParseException {
		for (; jsonParser.nextToken() != JsonToken.END_ARRAY;) {
			// Array elements that are not objects are passed over.
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				// Missing members keep these values, so an entry without "id" is stored under key
				// -1, and one without "serverGen" gets generation -1.
				int layerId = -1;
				long generation = -1;

				// value
				for (; jsonParser.nextToken() != JsonToken.END_OBJECT;) {
					final String internalFieldName = jsonParser.getCurrentName();
					jsonParser.nextToken();

					if ("id".equals(internalFieldName)) {
						layerId = jsonParser.getIntValue();
					} else if ("serverGen".equals(internalFieldName)) {
						generation = jsonParser.getLongValue();
					} else {
						jsonParser.skipChildren();
					}
				}

				status.getLayerServerGens().put(new Integer(layerId), new Long(generation));
			}
		}
	}
}
