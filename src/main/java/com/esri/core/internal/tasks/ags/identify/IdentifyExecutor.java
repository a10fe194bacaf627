/*
 * Runs an identify request and turns the reply into IdentifyResult objects, returned as an array
 * in the order the service listed them. IdentifyRequest.results builds and sends the request from
 * this task and hands back a JSON parser.
 */
package com.esri.core.internal.tasks.ags.identify;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.identify.IdentifyRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Sends an identify request for the older identify task, and reads its results.
 */
public class IdentifyExecutor extends ServiceTask<IdentifyResult[]> {

	private static final long serialVersionUID = 1L;

	public IdentifyExecutor(IdentifyRequestParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public IdentifyResult[] execute() throws Exception {
		List<IdentifyResult> results = new ArrayList<IdentifyResult>();
		JsonParser parser = IdentifyRequest.results(this);
		try {
			// Each step either lands on the start of one result, which IdentifyResult.fromJson
			// reads to its end, or on END_ARRAY, which ends the loop. The finally block closes the
			// parser even if reading fails.
			while (parser.nextToken() != JsonToken.END_ARRAY)
				results.add(IdentifyResult.fromJson(parser));
		} finally {
			parser.close();
		}
		return results.toArray(new IdentifyResult[0]);
	}
}
