package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A chain of geographic transformations, applied in order when projecting.
 * Its JSON form is an array of {@link GeographicTransformation} objects.
 */
public class CompositeGeographicTransformation {
	private final List<GeographicTransformation> transformations = new ArrayList<GeographicTransformation>();

	public CompositeGeographicTransformation add(GeographicTransformation transformation) {
		transformations.add(transformation);
		return this;
	}

	public List<GeographicTransformation> getTransformations() {
		return transformations;
	}

	public String toJsonString() {
		StringBuilder json = new StringBuilder("[");
		for (GeographicTransformation transformation : transformations) {
			if (json.length() > 1)
				json.append(",");
			json.append(transformation.toJson());
		}
		return json.append("]").toString();
	}

	/**
	 * The form in which the engine's natives take the chain: its JSON.
	 */
	String toTransformationString() {
		return toJsonString();
	}

	/**
	 * Reads the array at the parser, which stands before it, at it or at its
	 * field name. Returns null for anything but an array.
	 */
	public static CompositeGeographicTransformation parseJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() == null || parser.getCurrentToken() == JsonToken.FIELD_NAME)
			parser.nextToken();
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		CompositeGeographicTransformation composite = new CompositeGeographicTransformation();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			GeographicTransformation transformation = GeographicTransformation.fromJson(parser);
			if (transformation != null)
				composite.add(transformation);
		}
		return composite;
	}

	/**
	 * Reads a chain that the engine's natives return; the same form as
	 * {@link #parseJson}.
	 */
	static CompositeGeographicTransformation fromJson(JsonParser parser) throws Exception {
		return parseJson(parser);
	}
}
