/*
 * Sends an identify request and reads the reply's results array into an IdentifyResult array. The
 * static results method does the sending and the search for the array, so any ServiceTask whose
 * input makes identify parameters can reuse it. It hands back an open parser that the caller must
 * close.
 */
package com.esri.core.internal.tasks.identify;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Sends an identify request to a map service (".../identify") and reads its results.
 */
public class IdentifyRequest extends ServiceTask<IdentifyResult[]> {

	private static final long serialVersionUID = 1L;

	public IdentifyRequest(IdentifyParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public IdentifyResult[] execute() throws Exception {
		List<IdentifyResult> results = new ArrayList<IdentifyResult>();
		JsonParser parser = results(this);
		try {
			// IdentifyResult.fromJson must leave the parser on the end of each element, so that
			// nextToken lands on the next element or on END_ARRAY. An empty array gives an empty
			// result.
			while (parser.nextToken() != JsonToken.END_ARRAY)
				results.add(IdentifyResult.fromJson(parser));
		} finally {
			parser.close();
		}
		return results.toArray(new IdentifyResult[0]);
	}

	/**
	 * Sends the task's identify request and leaves the reply's parser on the start of its
	 * "results" array.
	 */
	public static JsonParser results(ServiceTask<?> task) throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(task.getServiceURL() + "/identify",
				task.getActionInput().generateRequestParams(), task.getServiceCredentials());
		if (JsonUtils.isObjectStart(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Moves onto the value first; any member other than a results array is skipped
				// whole.
				if (parser.nextToken() == JsonToken.START_ARRAY && "results".equals(name))
					return parser;
				parser.skipChildren();
			}
		}
		// Reached when the reply is not an object or has no results array.
		parser.close();
		throw new EsriServiceException("Unable to parse the identify response.");
	}
}
