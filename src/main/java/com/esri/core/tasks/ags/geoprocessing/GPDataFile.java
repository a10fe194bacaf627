/*
 * Holds a file parameter as a URL. fromJson reads a JSON object and keeps only its "url" member,
 * while generateValueParams serializes the whole parameter through JsonUtils.toJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A file of a geoprocessing task, given by the URL it is fetched from.
 */
public class GPDataFile extends GPParameter {
	private static final long serialVersionUID = 1L;

	private URL url;

	public GPDataFile(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPDATAFILE;
	}

	public GPDataFile() {
		this("");
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	@Override
	public String generateValueParams() throws Exception {
		return JsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the Response for this GPDataFile.");

		// Each pass stands on a field name and then steps to its value. skipChildren steps over
		// values of other keys, so nested content cannot end the loop early. Without a "url" key
		// the url stays null, and a malformed one makes new URL throw.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();
			if ("url".equals(prop))
				url = new URL(jp.getText());
			else
				jp.skipChildren();
		}
	}
}
