package com.esri.core.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The JSON helpers that the parsers and writers of the library share. Colours are ARGB ints,
 * written as [r, g, b, a] arrays with components from 0 to 255.
 */
public final class JsonUtils {

	public static final JsonFactory jsonFactory = new JsonFactory();

	private static final ObjectMapper mapper = new ObjectMapper(jsonFactory);

	private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<LinkedHashMap<String, Object>>() {
	};

	private JsonUtils() {
	}

	/** A parser before its first token, or null for null text. */
	public static JsonParser createParser(String json) throws IOException {
		return json == null ? null : jsonFactory.createJsonParser(json);
	}

	public static JsonParser createParser(InputStream in) throws IOException {
		return in == null ? null : jsonFactory.createJsonParser(in);
	}

	public static JsonParser createParser(byte[] json) throws IOException {
		return json == null ? null : jsonFactory.createJsonParser(json);
	}

	public static JsonGenerator createGenerator(Writer writer) throws IOException {
		return jsonFactory.createJsonGenerator(writer);
	}

	/**
	 * Moves a parser that has not started onto its first token, then tells whether the parser
	 * stands on the start of an object.
	 */
	public static boolean isObjectStart(JsonParser parser) throws IOException {
		if (parser == null)
			return false;
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}

	/** Reads the value at the parser, or the first value of a parser that has not started. */
	public static JsonNode readTree(JsonParser parser) throws IOException {
		return mapper.readTree(parser);
	}

	/** The same JSON text in compact form; null stays null. */
	public static String toJsonString(String json) throws IOException {
		return json == null ? null : mapper.readTree(json).toString();
	}

	/** Writes a bean, an array or a collection as JSON. */
	public static String toJson(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}

	/** The map as a JSON object; null when the map is null or a value can't be written. */
	public static String mapToJson(Map<String, ?> map) {
		if (map == null)
			return null;
		try {
			return mapper.writeValueAsString(map);
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads a JSON object into a new map; null or empty text gives an empty map. */
	public static Map<String, Object> fromJson(String json) {
		Map<String, Object> map = null;
		if (json != null && json.length() > 0) {
			try {
				map = mapper.readValue(json, MAP_TYPE);
			} catch (IOException e) {
				throw new IllegalArgumentException("Not a JSON object: " + json, e);
			}
		}
		return map == null ? new LinkedHashMap<String, Object>() : map;
	}

	/** Reads the object at the parser, up to its end, into a new map; a JSON null gives null. */
	public static Map<String, Object> readAttributes(JsonParser parser) throws IOException {
		return mapper.readValue(parser, MAP_TYPE);
	}

	/** Reads the object at the parser, up to its end, into the given map. */
	public static void readAttributes(JsonParser parser, Map<String, Object> attributes) throws IOException {
		Map<String, Object> read = readAttributes(parser);
		if (read != null)
			attributes.putAll(read);
	}

	/** Reads the array of numbers at the parser; a JSON null gives null. */
	public static long[] readLongArray(JsonParser parser) throws IOException {
		return mapper.readValue(parser, long[].class);
	}

	/** The values joined with the delimiter, a null value as empty text; null when there are none. */
	public static String join(Object[] values, String delimiter) {
		if (values == null || values.length == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(delimiter);
			if (values[i] != null)
				sb.append(values[i]);
		}
		return sb.toString();
	}

	public static float readFloat(JsonNode node, String name, float defaultValue) {
		JsonNode value = node.get(name);
		return value == null || value.isNull() ? defaultValue : (float) value.asDouble(defaultValue);
	}

	public static int readInt(JsonNode node, String name, int defaultValue) {
		JsonNode value = node.get(name);
		return value == null || value.isNull() ? defaultValue : value.asInt(defaultValue);
	}

	public static String readString(JsonNode node, String name) {
		JsonNode value = node.get(name);
		return value == null || value.isNull() ? null : value.asText();
	}

	/** The field's Base64 text as bytes, still encoded (callers decode it). */
	public static byte[] readBytes(JsonNode node, String name) {
		String text = readString(node, name);
		return text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
	}

	/** The colour of an [r, g, b] or [r, g, b, a] field, else the default. */
	public static int readColor(JsonNode node, String name, int defaultColor) {
		JsonNode rgba = node.get(name);
		if (rgba == null || !rgba.isArray() || rgba.size() < 3)
			return defaultColor;
		int alpha = rgba.size() > 3 ? rgba.get(3).asInt() : 255;
		return (alpha & 0xff) << 24 | (rgba.get(0).asInt() & 0xff) << 16 | (rgba.get(1).asInt() & 0xff) << 8
				| (rgba.get(2).asInt() & 0xff);
	}

	public static void writeFloat(JsonGenerator generator, String name, float value) throws IOException {
		generator.writeNumberField(name, value);
	}

	public static void writeInt(JsonGenerator generator, String name, int value) throws IOException {
		generator.writeNumberField(name, value);
	}

	/** Writes the field only when the value is not null. */
	public static void writeString(JsonGenerator generator, String name, String value) throws IOException {
		if (value != null)
			generator.writeStringField(name, value);
	}

	/** Writes the bytes as Base64 text, only when there are bytes. */
	public static void writeBytes(JsonGenerator generator, String name, byte[] value) throws IOException {
		if (value != null)
			generator.writeBinaryField(name, value);
	}

	public static void writeColor(JsonGenerator generator, String name, int color) throws IOException {
		generator.writeArrayFieldStart(name);
		generator.writeNumber(color >> 16 & 0xff);
		generator.writeNumber(color >> 8 & 0xff);
		generator.writeNumber(color & 0xff);
		generator.writeNumber(color >>> 24);
		generator.writeEndArray();
	}

	/** The geometry type names of the map services, in the order of Geometry.Type. */
	private static final String[] GEOMETRY_TYPES = { null, "esriGeometryPoint", "esriGeometryLine",
			"esriGeometryEnvelope", "esriGeometryMultipoint", "esriGeometryPolyline", "esriGeometryPolygon" };

	/** The geometry type of a service name such as "esriGeometryPolygon"; null for other text. */
	public static Geometry.Type geometryTypeFromString(String type) {
		for (Geometry.Type value : Geometry.Type.values()) {
			if (type != null && type.equals(GEOMETRY_TYPES[value.ordinal()]))
				return value;
		}
		return null;
	}

	/** The service name of a geometry type; null for null or UNKNOWN. */
	public static String geometryTypeToJson(Geometry.Type type) {
		return type == null ? null : GEOMETRY_TYPES[type.ordinal()];
	}

	/** The tool that draws a new feature of this geometry type; NONE for no or an unknown type. */
	public static FeatureTemplate.DRAWING_TOOL toDrawingTool(Geometry.Type type) {
		if (type == null)
			return FeatureTemplate.DRAWING_TOOL.NONE;
		switch (type) {
		case POINT:
		case MULTIPOINT:
			return FeatureTemplate.DRAWING_TOOL.POINT;
		case LINE:
		case POLYLINE:
			return FeatureTemplate.DRAWING_TOOL.LINE;
		case ENVELOPE:
		case POLYGON:
			return FeatureTemplate.DRAWING_TOOL.POLYGON;
		default:
			return FeatureTemplate.DRAWING_TOOL.NONE;
		}
	}

	/** The geometry at the parser, with its spatial reference; null for a JSON null. */
	public static MapGeometry parseMapGeometry(JsonParser parser) {
		return GeometryEngine.jsonToGeometry(parser);
	}

	/** The geometry at the parser; null for a JSON null. */
	public static Geometry parseGeometry(JsonParser parser) {
		MapGeometry mapGeometry = parseMapGeometry(parser);
		return mapGeometry == null ? null : mapGeometry.getGeometry();
	}

	/** True when both are null, or both are the same spatial reference. */
	public static boolean sameSpatialReference(SpatialReference sr1, SpatialReference sr2) {
		return sr1 == null ? sr2 == null : sr1.equals(sr2);
	}

	/**
	 * The symbol at the parser, made by the registered symbol factory; null when the JSON is not a
	 * symbol.
	 */
	public static Symbol parseSymbol(JsonParser parser) {
		return SymbolFactoryRegistry.getSymbolFactory().getSymbol(parser);
	}

	/** The renderer at the parser, chosen by its "type"; null for another type. */
	public static Renderer parseRenderer(JsonParser parser) throws Exception {
		JsonNode node = readTree(parser);
		String type = node == null || node.get("type") == null ? null : node.get("type").getTextValue();
		if (SimpleRenderer.TYPE.equals(type))
			return new SimpleRenderer(node);
		if (UniqueValueRenderer.TYPE.equals(type))
			return new UniqueValueRenderer(node);
		if (ClassBreaksRenderer.TYPE.equals(type))
			return new ClassBreaksRenderer(node);
		return null;
	}

	/** The graphic at the parser, {"geometry", "attributes", "symbol"}; null unless it is an object. */
	public static Graphic parseGraphic(JsonParser parser) throws Exception {
		return isObjectStart(parser) ? Graphic.fromJson(parser) : null;
	}

	/** The graphic as a feature, its geometry written with the given spatial reference. */
	public static String graphicToJson(Graphic graphic, SpatialReference spatialReference) throws Exception {
		return toJson(graphic, spatialReference, true);
	}

	/**
	 * The feature as the map services take it: {"geometry", "attributes"}. The geometry is left out
	 * when writeGeometry is false or there is none; a null spatial reference writes none.
	 */
	public static String toJson(Feature feature, SpatialReference spatialReference, boolean writeGeometry)
			throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = createGenerator(writer);
		g.writeStartObject();
		if (writeGeometry && feature.getGeometry() != null) {
			g.writeFieldName("geometry");
			g.writeRawValue(GeometryEngine.geometryToJson(spatialReference, feature.getGeometry()));
		}
		g.writeFieldName("attributes");
		g.writeObject(feature.getAttributes());
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
