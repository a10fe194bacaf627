package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ExportTileCacheStatus contains the jobId and serviceUrl used to make the server-side initial request for generating the tile cache and can be used to recover tile cache request if meta information
 * corresponding to this initial request made is available.
 **/
public class ExportTileCacheStatus {

	/**
	 * Constant representing the "jobID" field.
	 **/
	private static final String JOB_ID_FIELD = "jobID";

	/**
	 * Constant representing the "serviceUrl" field.
	 **/
	private static final String SERVICE_URL_FIELD = "serviceUrl";

	/**
	 * Internal service URL field
	 **/
	private String _serviceUrl;

	/**
	 * Internal job ID field
	 **/
	private String _jobId;

	/**
	 * GP job resource field
	 **/
	private GPJobResource _jobResource;

	/**
	 * Used right after job submission, when only the job id is known; with no job resource
	 * attached, getStatus reports SUBMITTED.
	 */
	ExportTileCacheStatus(String serviceUrl, String jobId) {
		_serviceUrl = serviceUrl;
		_jobId = jobId;
	}

	/**
	 * Leaves _jobId null, because getJobID reads the id from the job resource whenever one is set.
	 * If jobResource is null, the id is null too.
	 */
	ExportTileCacheStatus(GPJobResource jobResource, String serviceUrl) {
		_jobResource = jobResource;
		_serviceUrl = serviceUrl;
	}

	/**
	 * Used by fromJson, which fills the fields directly.
	 */
	protected ExportTileCacheStatus() {
	}

	/**
	 * Returns the status of the tile cache request represented by this ExportTileCacheStatus instance.
	 * 
	 * @return the status of the tile cache request represented by this ExportTileCacheStatus instance.
	 **/
	public GPJobResource.JobStatus getStatus() {

		// A status with no job resource, such as one read back from recovery JSON, always reports
		// SUBMITTED, so a poller treats it as not yet complete.
		GPJobResource.JobStatus status = GPJobResource.JobStatus.SUBMITTED;
		if (_jobResource != null) {
			status = _jobResource.getJobStatus();
		}
		return status;
	}

	/**
	 * Returns the jobID of the this ExportTileCacheStatus instance.
	 * 
	 * @return the jobID of the this ExportTileCacheStatus instance.
	 **/
	public String getJobID() {

		String jobId = _jobId;
		// The job resource's id takes precedence over the stored _jobId.
		if (_jobResource != null) {
			jobId = _jobResource.getJobID();
		}
		return jobId;
	}

	/**
	 * Returns the serviceUrl of the this ExportTileCacheStatus instance.
	 * 
	 * @return the serviceUrl of the this ExportTileCacheStatus instance.
	 **/
	public String getUrl() {
		return _serviceUrl;
	}

	/**
	 * Returns the GPJobResource of this ExportTileCacheStatus instance.
	 * 
	 * @return the GPJobResource of this ExportTileCacheStatus instance.
	 **/
	public GPJobResource getJobResource() {
		return _jobResource;
	}

	/**
	 * Reads an ExportTileCacheStatus from the given JSON parser.
	 * 
	 * @return ExportTileCacheStatus object corresponding to the JSON, or null if the parser is not at a JSON object.
	 **/
	public static ExportTileCacheStatus fromJson(final JsonParser parser) throws Exception {

		if (!JsonUtils.isObjectStart(parser))
			return null;
		ExportTileCacheStatus result = new ExportTileCacheStatus();

		// Each entry is a field name followed by its value. Unknown fields are passed over with
		// skipChildren, so nested values in them do not break the loop.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String label = parser.getCurrentName();
			parser.nextToken();
			if (label.equals(SERVICE_URL_FIELD)) {
				result._serviceUrl = parser.getText();
			} else if (label.equals(JOB_ID_FIELD)) {
				result._jobId = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return result;

	}

	/**
	 * Converts ExportTileCacheStatus into JSON string.
	 * 
	 * @return a JSON String representing ExportTileCacheStatus instance.
	 **/
	public String toJson() throws IOException {

		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtils.createGenerator(writer);
		jsonGenerator.writeStartObject();
		jsonGenerator.writeStringField(SERVICE_URL_FIELD, _serviceUrl);
		// Goes through getJobID so an instance built from a job resource still writes its id. Only
		// the URL and id are written, so reading this back with fromJson yields a status without a
		// job resource.
		jsonGenerator.writeStringField(JOB_ID_FIELD, getJobID());
		jsonGenerator.writeEndObject();
		jsonGenerator.close();
		return writer.toString();

	}

}
