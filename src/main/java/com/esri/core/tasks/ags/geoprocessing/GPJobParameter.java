package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPJobParameter class Meant for job specific parameters, such as the name
 * of a job parameter and its location URL.
 * 
 */
public class GPJobParameter {
	private String paramName;
	private String paramURL;

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setParamURL(String paramURL) {
		this.paramURL = paramURL;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamURL() {
		return paramURL;
	}

	/*
	 * Parses a JSON-represented array of GPJobParameters
	 */
	public static GPJobParameter[] fromJson(JsonParser jsonParser)
			throws Exception {
		// Expects an object in which each field is one parameter. A plain value is taken as the
		// URL; an object value counts only when its first field is "paramUrl".
		if (!JsonUtils.isObjectStart(jsonParser) ) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPJobParameter.");
		}

		ArrayList<GPJobParameter> jobParams = new ArrayList<GPJobParameter>();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			GPJobParameter p = new GPJobParameter();

			p.paramName = jsonParser.getCurrentName();

			// go from field name to value
			jsonParser.nextToken();

			// check if it's an object or a plain value
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				jsonParser.nextToken();

				// only a leading paramUrl field is read
				if ("paramUrl".equals(jsonParser.getCurrentName())) {
					jsonParser.nextToken();
					p.paramURL = jsonParser.getText();
					jobParams.add(p);
					// Moves past the URL value, normally onto the inner object's END_OBJECT, so
					// the outer loop's nextToken reaches the next parameter name.
					jsonParser.nextToken();
				} else {
					while (jsonParser.getCurrentToken() != JsonToken.END_OBJECT) {
						jsonParser.nextToken();
						jsonParser.skipChildren();
						jsonParser.nextToken();
					}
				}

				continue;
			} else {
				// just get the text
				p.paramURL = jsonParser.getText();
				jobParams.add(p);
			}

		}

		// An empty input object yields an empty array, not null.
		return jobParams.toArray(new GPJobParameter[0]);

	}

}
