package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * Collection of layer queries
 * 
 * 
 * <code>
 * String whereString= "State_Name = 'Kansas' or State_Name='New Mexico'";
 * LayerQuery layerQuery = LayerQuery.createUsingFilter(21, whereString, false);
 * 
 * LayerQueries layerQueries = new LayerQueries();
 * layerQueries.add(layerQuery);
 * </code>
 */
public class LayerQueries extends ArrayList<LayerQuery> {

	private static final long serialVersionUID = 1L;

	/*
	 * Returns collection in JSON
	 *  
	 * @return collection in JSON
	 */
	public String toJson() throws IOException {
		// Writes one object whose keys are layer ids, so each layer should appear only once in the
		// list.
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);

		jsonGen.writeStartObject();
		for (LayerQuery layerQuery : this) {
			layerQuery.toJson(jsonGen);
		}
		jsonGen.writeEndObject();

		jsonGen.close();

		return writer.toString();
	}

	/**
	 * @param jp
	 *            JSON parser
	 * @return collection of layer queries
	 */
	public static LayerQueries fromJson(JsonParser jp) throws Exception {

		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}

		LayerQueries layerQueries = new LayerQueries();

		for (; jp.nextToken() != JsonToken.END_OBJECT;) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();

			// The key must be a decimal integer or Integer.valueOf throws. A null from
			// LayerQuery.fromJson for a non-object value is still added to the list.
			LayerQuery layerQuery = LayerQuery.fromJson(Integer.valueOf(fieldName), jp);

			layerQueries.add(layerQuery);
		}

		return layerQueries;
	}
}
