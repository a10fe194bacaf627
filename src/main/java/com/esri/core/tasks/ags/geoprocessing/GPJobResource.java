package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class representing a Geoprocessing job. The resource has the following
 * properties such as job ID and job status. You can also get the job outputs,
 * and further details about the status of the job via the GPMessages class.
 * 
 */
public class GPJobResource {
	/**
	 * Each constant carries the job status string the server sends; value() returns it and
	 * fromString maps it back.
	 */
	public enum JobStatus {
		CANCELLED("esriJobCancelled"), CANCELLING("esriJobCancelling"), DELETED(
				"esriJobDeleted"), DELETING("esriJobDeleting"), EXECUTING(
				"esriJobExecuting"), FAILED("esriJobFailed"), NEW_JOB(
				"esriJobNew"), SUBMITTED("esriJobSubmitted"), SUCCEEDED(
				"esriJobSucceeded"), TIMED_OUT("esriJobTimedOut"), WAITING(
				"esriJobWaiting");

		private String enumValue;

		public String value() {
			return this.enumValue;
		}

		private JobStatus(String val) {
			this.enumValue = val;
		}

		/**
		 * Matching is exact and case-sensitive. Null or any unlisted string returns null rather
		 * than throwing.
		 */
		public static JobStatus fromString(String v) {
			if ("esriJobCancelled".equals(v))
				return CANCELLED;
			else if ("esriJobCancelling".equals(v))
				return CANCELLING;
			else if ("esriJobDeleted".equals(v))
				return DELETED;
			else if ("esriJobDeleting".equals(v))
				return DELETING;
			else if ("esriJobExecuting".equals(v))
				return EXECUTING;
			else if ("esriJobFailed".equals(v))
				return FAILED;
			else if ("esriJobNew".equals(v))
				return NEW_JOB;
			else if ("esriJobSubmitted".equals(v))
				return SUBMITTED;
			else if ("esriJobSucceeded".equals(v))
				return SUCCEEDED;
			else if ("esriJobTimedOut".equals(v))
				return TIMED_OUT;
			else if ("esriJobWaiting".equals(v))
				return WAITING;
			else
				return null;
		}
	}

	private String jobID;
	private JobStatus jobStatus;
	private GPJobParameter[] inputParameters;
	private GPJobParameter[] outputParameters;
	private GPMessage[] messages;

	/**
	 * Gets the job ID.
	 * 
	 * @return The jobID as a String.
	 */
	public String getJobID() {
		return this.jobID;
	}

	/**
	 * Returns the JobStatus enumeration that may equal one of the following
	 * values: Succeeded, Executing, Waiting, Submitted, New, Failed, Cancelling
	 * Cancelled, Deleting, Deleted, or TimedOut.
	 * 
	 * @return The JobStatus.
	 */
	public JobStatus getJobStatus() {
		return this.jobStatus;
	}

	/**
	 * Returns the input GPParameters for the job.
	 * 
	 * @return An Array of GPJobParameters
	 */
	public GPJobParameter[] getInputParameters() {
		return this.inputParameters;
	}

	/**
	 * Returns the output GPParameters for the job.
	 * 
	 * @return An Array of GPJobParameters
	 */
	public GPJobParameter[] getOutputParameters() {
		return this.outputParameters;
	}

	/**
	 * Returns an array of details about the get the status of a job, as well as
	 * any related warnings and errors.
	 * 
	 * @return GPMessage.
	 */
	public GPMessage[] getMessages() {
		return this.messages;
	}

	/**
	 * A static method to defined from JSON method.
	 * 
	 * @param jsonParser
	 *            The JsonParser to read data from to create a
	 *            new {@link GPJobResource} object.
	 * @return A new {@link GPJobResource} object.
	 * @throws Exception
	 */
	public static GPJobResource fromJson(
			JsonParser jsonParser) throws Exception {

		if (!JsonUtils.isObjectStart(jsonParser) ) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPJobResource.");
		}

		// Fields absent from the JSON stay null in the returned resource.
		GPJobResource resource = new GPJobResource();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// move from field name to field value
			jsonParser.nextToken();

			if ("jobId".equals(fieldName)) {
				resource.jobID = jsonParser.getText();
			} else if ("jobStatus".equals(fieldName)) {
				// Null when the server reports a status that is not in JobStatus.
				resource.jobStatus = JobStatus.fromString(jsonParser.getText());
			} else if ("results".equals(fieldName)) {
				// "results" may come as an object keyed by parameter name or as an array of
				// single-field objects; both forms fill outputParameters.
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					resource.outputParameters = GPJobParameter
							.fromJson(jsonParser);
				} else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<GPJobParameter> jobParams = new ArrayList<GPJobParameter>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
							// Each object element is read as one field: its name is the parameter
							// name and its value the URL. Non-object elements are skipped.
							jsonParser.nextToken();
							GPJobParameter p = new GPJobParameter();
							p.setParamName(jsonParser.getCurrentName());
							jsonParser.nextToken();
							p.setParamURL(jsonParser.getText());
							// Steps onto the element's END_OBJECT so the array loop's nextToken
							// moves to the next element.
							jsonParser.nextToken();
							jobParams.add(p);
						} else {
							jsonParser.skipChildren();
						}
					}
					resource.outputParameters = jobParams.toArray(new GPJobParameter[0]);
				}
			} else if ("inputs".equals(fieldName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					resource.inputParameters = GPJobParameter
							.fromJson(jsonParser);
				} else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each array element must be an object, and each one overwrites
					// inputParameters, so only the last element's parameters are kept.
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						resource.inputParameters = GPJobParameter
								.fromJson(jsonParser);
					}
				}
			} else if ("messages".equals(fieldName)) {
				// A "messages" value that is not an array is skipped, and messages stays null.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<GPMessage> messages = new ArrayList<GPMessage>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						messages.add(GPMessage.fromJson(jsonParser));
					}
					resource.messages = messages.toArray(new GPMessage[0]);
				} else {
					jsonParser.skipChildren();
				}
			} else {
				jsonParser.skipChildren();
			}
		}

		return resource;
	}

}
