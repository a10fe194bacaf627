/*
 * Holds a raster function name, its arguments and a variable name, and writes them as the JSON of
 * a rendering rule. Arguments keep the order in which they were put, and toJson writes them in
 * that order. equals and hashCode compare the contents of the name, the arguments and, for equals,
 * the variable name.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * A function that an image service applies to its rasters before it returns an image, such as
 * "Hillshade", with its arguments: the "renderingRule" parameter of an export.
 */
public class RasterFunction {

	private String functionName;
	/**
	 * A LinkedHashMap keeps the insertion order, so the nested arguments object comes out in the
	 * order the arguments were added.
	 */
	private Map<String, Object> arguments = new LinkedHashMap<String, Object>();
	private String variableName;

	public RasterFunction() {
	}

	public RasterFunction(RasterFunction function) {
		functionName = function.functionName;
		// The map is copied, so the copy and its source hold separate maps, although the argument
		// values are the same objects.
		arguments.putAll(function.arguments);
		variableName = function.variableName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setArguments(Map<String, Object> arguments) {
		// The map is copied, so later changes to the caller's map leave this function unchanged; a
		// null map fails in the LinkedHashMap constructor.
		this.arguments = new LinkedHashMap<String, Object>(arguments);
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		JsonUtils.writeString(g, "rasterFunction", functionName);
		// With no arguments, the "rasterFunctionArguments" key is left out of the JSON entirely.
		if (!arguments.isEmpty()) {
			g.writeFieldName("rasterFunctionArguments");
			g.writeRawValue(JsonUtils.mapToJson(arguments));
		}
		JsonUtils.writeString(g, "variableName", variableName);
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		// Leaves variableName out. That keeps the rule that equal functions have equal hashes,
		// because equals also requires equal names and equal arguments.
		return (functionName == null ? 0 : functionName.hashCode()) * 31 + arguments.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RasterFunction))
			return false;
		RasterFunction other = (RasterFunction) obj;
		return (functionName == null ? other.functionName == null : functionName.equals(other.functionName))
				&& arguments.equals(other.arguments)
				&& (variableName == null ? other.variableName == null : variableName.equals(other.variableName));
	}
}
