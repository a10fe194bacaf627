/*
 * Parses a geoprocessing job result object into an array of output parameters and an array of
 * messages. fromJson walks the object's fields, hands each element of results to
 * GPParameter.createFromJson and each element of messages to GPMessage.fromJson, and skips other
 * keys. If a key is absent or not an array, its getter returns null; an empty array gives a
 * zero-length array.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPResultResource {
	private GPParameter[] outputParameters;
	private GPMessage[] messages;

	public GPResultResource() {
	}

	public GPParameter[] getOutputParameters() {
		return this.outputParameters;
	}

	public GPMessage[] getMessages() {
		return messages;
	}

	public static GPResultResource fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPJobResource.");

		GPResultResource resource = new GPResultResource();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();
			if ("results".equals(prop)) {
				JsonToken tk = jp.getCurrentToken();
				if (tk != JsonToken.START_ARRAY) {
					jp.skipChildren();
					continue;
				}

				ArrayList<GPParameter> parameters = new ArrayList<GPParameter>();
				// Each nextToken puts the parser on the next element, and the element parser must
				// leave it on that element's last token for this loop to advance correctly.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					GPParameter p = GPParameter.createFromJson(jp);
					parameters.add(p);
				}
				resource.outputParameters = parameters
						.toArray(new GPParameter[0]);
			} else if ("messages".equals(prop)) {
				JsonToken tk = jp.getCurrentToken();
				if (tk != JsonToken.START_ARRAY) {
					jp.skipChildren();
					continue;
				}

				ArrayList<GPMessage> messages = new ArrayList<GPMessage>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					GPMessage msg = GPMessage.fromJson(jp);
					messages.add(msg);
				}
				resource.messages = messages.toArray(new GPMessage[0]);
			} else {
				jp.skipChildren();
			}
		}

		return resource;
	}
}
