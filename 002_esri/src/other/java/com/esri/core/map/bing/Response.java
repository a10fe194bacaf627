/*
 * Parses a JSON response object into status fields and a list of typed results. fromJson walks the
 * top-level object, reading scalar fields and descending into the "resourceSets" array. Each
 * element of a set's "resources" array becomes a new instance of the class given to the
 * constructor, which reads itself from the parser using outSR. setOutSR therefore has to be called
 * before fromJson for its value to reach the results. Unrecognized fields are skipped whole.
 */
package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Response<V extends Result> {
	private URL brandLogoUri;
	private String authenticationResultCode;
	private String copyright;
	private int statusCode;
	private String statusDescription;
	private String traceId;
	private List<V> results;
	private Class<V> resultClass;
	/**
	 * Stays -1 and is passed to every result unless setOutSR is called first.
	 */
	private int outSR = -1;
	
	public Response(Class<V> clazz) {
		resultClass = clazz;
	}

	public String getAuthenticationResultCode() {
		return authenticationResultCode;
	}

	public URL getBrandLogoUri() {
		return brandLogoUri;
	}

	public String getCopyright() {
		return copyright;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getTraceId() {
		return traceId;
	}

	public List<V> getResults() {
		return results;
	}
	
	public int getOutSR() {
		return outSR;
	}

	public void setOutSR(int outSR) {
		this.outSR = outSR;
	}
	
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtil.isObjectStart(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			// Moves from the field name to its value, so the reads below see the value and not the
			// name.
			jsonParser.nextToken();

			if ("authenticationResultCode".equals(name)) {
				authenticationResultCode = jsonParser.getText();
			} else if ("brandLogoUri".equals(name)) {
				brandLogoUri = new URL(jsonParser.getText());
			} else if ("copyright".equals(name)) {
					copyright = jsonParser.getText();
			} else if ("statusCode".equals(name)) {
				statusCode = jsonParser.getIntValue();
			} else if ("statusDescription".equals(name)) {
				statusDescription = jsonParser.getText();
			} else if ("traceId".equals(name)) {
				traceId = jsonParser.getText();
			} else if ("resourceSets".equals(name)) {
				// Replaced each time the field appears; results stays null if the response has no
				// "resourceSets".
				results = new ArrayList<V>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) { // one array element at a time
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String innerName = jsonParser.getCurrentName();
						jsonParser.nextToken();
						if ("resources".equals(innerName)) {
							while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
								// The result class needs an accessible no-argument constructor;
								// the parser sits on the resource's start token when it is handed
								// over.
								V resource = resultClass.newInstance();
								resource.fromJson(jsonParser, outSR);
								results.add(resource);
							}
						} else {
							// Skips the entire nested value, so the loop resumes at the set's next
							// field name.
							jsonParser.skipChildren();
						}
					} // end of one element object
				} // end of resourceSets array
			} else {
				jsonParser.skipChildren();
			}
		}
	}
}
