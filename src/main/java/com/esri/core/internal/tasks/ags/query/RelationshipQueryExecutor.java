/*
 * Sends queryRelatedRecords to the layer URL, then walks the reply object once. The fields and
 * spatial reference are read from the top level, and each related-record group is collected under
 * its origin object id. The groups become feature results with QueryExecutor.toResult only after
 * the whole object is read, so fields and spatialReference are picked up wherever they appear
 * among the members.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Runs a layer's queryRelatedRecords operation: for each origin object id, the related records
 * as a feature result.
 */
public class RelationshipQueryExecutor {

	private final RelatedQueryInput input;
	private final String url;
	private final UserCredentials credentials;

	public RelationshipQueryExecutor(RelatedQueryInput input, String url, UserCredentials credentials) {
		this.input = input;
		this.url = url;
		this.credentials = credentials;
	}

	public Map<Long, FeatureResult> execute() throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(url + "/queryRelatedRecords",
				input.generateRequestParams(), AuthenticatedUrl.create(url, credentials));
		try {
			if (!JsonUtils.isObjectStart(parser))
				throw new EsriServiceException("Unable to parse the related records response.");
			List<Field> fields = null;
			SpatialReference sr = null;
			// Insertion order keeps the groups in reply order. A repeated object id replaces the
			// earlier group.
			Map<Long, List<Graphic>> groups = new LinkedHashMap<Long, List<Graphic>>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Steps from the member name onto its value, so each branch below starts on the
				// value token.
				parser.nextToken();
				if ("fields".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					fields = new ArrayList<Field>();
					while (parser.nextToken() != JsonToken.END_ARRAY)
						fields.add(Field.fromJson(parser));
				} else if ("spatialReference".equals(name)) {
					sr = SpatialReference.fromJson(parser);
				} else if ("relatedRecordGroups".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY)
						readGroup(parser, groups);
				} else {
					// Unknown members are skipped whole; on a scalar value this moves nothing.
					parser.skipChildren();
				}
			}
			Map<Long, FeatureResult> results = new LinkedHashMap<Long, FeatureResult>();
			for (Map.Entry<Long, List<Graphic>> group : groups.entrySet())
				results.put(group.getKey(), QueryExecutor.toResult(group.getValue().toArray(new Graphic[0]), sr, fields,
						null, null, false));
			return results;
		} finally {
			parser.close();
		}
	}

	/** One {"objectId", "relatedRecords"} group. */
	private static void readGroup(JsonParser parser, Map<Long, List<Graphic>> groups) throws Exception {
		// Stays -1 if the group has no objectId member, and the group is then stored under -1.
		long objectId = -1;
		List<Graphic> records = new ArrayList<Graphic>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("objectId".equals(name)) {
				objectId = parser.getLongValue();
			} else if ("relatedRecords".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					records.add(Graphic.fromJson(parser));
			} else {
				parser.skipChildren();
			}
		}
		// put replaces any group already stored under the same id.
		groups.put(objectId, records);
	}
}
