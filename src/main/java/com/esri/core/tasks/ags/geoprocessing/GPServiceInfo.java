/*
 * Loads metadata for a geoprocessing service: version, description, record limit, result map
 * service name, execution type and task names. Both fromUrl overloads send a request through
 * ServiceRequestHandler2 and pass the parser it returns to fromJson; the second first builds an
 * AuthenticatedUrl from the credentials. The setters are private, so a populated instance only
 * comes from fromJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPServiceInfo {
	private String _currentVersion;
	private String _serviceDescription;
	/**
	 * Stays 0 when the response has no maximumRecords key.
	 */
	private int _maximumRecords;
	private String _resultMapServerName;
	private GPTaskInfo.ExecutionType _executionType;
	private String[] _tasks;

	public static GPServiceInfo fromUrl(String url) throws Exception {
		return GPServiceInfo.fromJson(ServiceRequestHandler2.sendRequest(url, null, null));
	}

	public static GPServiceInfo fromUrl(String url, UserCredentials loginInfo)
			throws Exception {

		AuthenticatedUrl authUrl = AuthenticatedUrl.create(url, loginInfo);
		return GPServiceInfo.fromJson(ServiceRequestHandler2.sendRequest(url, null, authUrl));

	}

	public static GPServiceInfo fromJson(JsonParser jp) throws Exception {
		GPServiceInfo taskInfo = new GPServiceInfo();
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPTaskInfo.");

		// Keys may arrive in any order, and nested values of unknown keys are skipped so parsing
		// resumes at the next field name.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();

			if ("currentVersion".equals(prop)) {
				taskInfo.setCurrentVersion(jp.getText());
			} else if ("serviceDescription".equals(prop)) {
				taskInfo.setServiceDescription(jp.getText());
			} else if ("maximumRecords".equals(prop)) {
				// A non-numeric value makes getIntValue throw, which ends the parse.
				taskInfo.setMaximumRecords(jp.getIntValue());
			} else if ("resultMapServerName".equals(prop)) {
				taskInfo.setResultMapServerName(jp.getText());
			} else if ("executionType".equals(prop)) {
				taskInfo.setExecutionType(GPTaskInfo.ExecutionType.fromString(jp
						.getText()));
			} else if ("tasks".equals(prop)) {
				JsonToken tk = jp.getCurrentToken();
				if (tk != JsonToken.START_ARRAY) {
					continue;
				}
				tk = jp.getCurrentToken();
				if (tk != JsonToken.START_ARRAY) {
					continue;
				}
				ArrayList<String> tasks = new ArrayList<String>();
				// Each array element's text becomes one task name, in response order, and an empty
				// array yields a zero-length array rather than null.
				while (jp.nextToken() != JsonToken.END_ARRAY)
					tasks.add(jp.getText());

				taskInfo.setTasks(tasks.toArray(new String[0]));
			} else {
				jp.skipChildren();
			}
		}

		return taskInfo;
	}

	public String[] getTasks() {
		// Returns the stored array itself, so changes a caller makes to it show up in later calls.
		return this._tasks;
	}

	private void setTasks(String[] tasks) {
		this._tasks = tasks;
	}

	public GPTaskInfo.ExecutionType getExecutionType() {
		return this._executionType;
	}

	private void setExecutionType(GPTaskInfo.ExecutionType execType) {
		this._executionType = execType;
	}

	public String getResultMapServerName() {
		return this._resultMapServerName;
	}

	private void setResultMapServerName(String text) {
		this._resultMapServerName = text;
	}

	public int getMaximumRecords() {
		return this._maximumRecords;
	}

	private void setMaximumRecords(int maxRecords) {
		this._maximumRecords = maxRecords;
	}

	public String getServiceDescription() {
		return this._serviceDescription;
	}

	private void setServiceDescription(String text) {
		this._serviceDescription = text;
	}

	public String getCurrentVersion() {
		return this._currentVersion;
	}

	private void setCurrentVersion(String text) {
		this._currentVersion = text;
	}
}
