/*
 * Holds a geoprocessing feature set as a list of graphics plus the server's exceededTransferLimit
 * flag. fromJson fills both from a JSON object with "features" and "exceededTransferLimit"
 * members. generateValueParams writes the graphics back as a "features" array, and
 * generateRequestParams adds the flag to the superclass request parameters. equals and hashCode
 * compare the graphics without regard to their order.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Feature set parameter that holds graphics plus the server's exceededTransferLimit flag.
 */
public class GPRecordSet extends GPParameter {

	private static final long serialVersionUID = 1L;
	private static final String EXCEEDED_TRANSFER_LIMIT = "exceededTransferLimit";
	/**
	 * Starts empty. setGraphics may replace it with null, and addGraphic recreates the list in
	 * that case.
	 */
	private ArrayList<Graphic> graphics = new ArrayList<Graphic>();
	/**
	 * Has no setter; only fromJson changes it from false.
	 */
	private boolean exceededTransferLimit;

	public ArrayList<Graphic> getGraphics() {
		return graphics;
	}

	public void setGraphics(ArrayList<Graphic> graphics) {
		this.graphics = graphics;
	}

	/**
	 * fromJson calls this for each parsed feature, so parsing appends to any graphics already held
	 * rather than replacing them.
	 */
	public void addGraphic(Graphic graphic) {
		if (this.graphics == null)
			this.graphics = new ArrayList<Graphic>();
		this.graphics.add(graphic);
	}

	public GPRecordSet(String paramName) {
		setParamName(paramName);
		this.dataType = "GPRecordSet";
	}

	public GPRecordSet() {
		this("");
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// The cast only succeeds if the superclass returns a HashMap; any other map type throws
		// ClassCastException.
		Map<String, String> map = (HashMap<String, String>)super.generateRequestParams();
		
		// Sent as the string "true" or "false". It is false unless fromJson read it.
		map.put(EXCEEDED_TRANSFER_LIMIT, String.valueOf(this.exceededTransferLimit));

		return map;
	}

	@Override
	public String generateValueParams() throws Exception {
		StringWriter str = new StringWriter();
		JsonGenerator jGen = new MappingJsonFactory().createJsonGenerator(str);

		jGen.writeStartObject();

		// With null graphics the result is "{}", while an empty list gives {"features":[]}.
		if (graphics != null) {
			jGen.writeFieldName("features");
			jGen.writeStartArray();
			// writeRawValue inserts each graphic's JSON text unchanged, one array element per
			// graphic.
			for (Graphic g : graphics)
				jGen.writeRawValue(JsonUtils.graphicToJson(g, null));
			jGen.writeEndArray();
		}

		jGen.writeEndObject();
		jGen.close();
		return str.getBuffer().toString();
	}

	@Override
	public void fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRecordSet.");

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			// Steps from the field name onto its value, so each branch below starts at the value.
			jp.nextToken();
			if ("features".equals(prop)) {
				// Each pass advances onto the next feature object and lets parseGraphic consume
				// it, stopping at the closing bracket.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					Graphic g = JsonUtils.parseGraphic(jp);
					addGraphic(g);
				}
			} else if (EXCEEDED_TRANSFER_LIMIT.equals(prop)) {
				// Reads the value as a JSON boolean.
				this.exceededTransferLimit = jp.getBooleanValue();
			} else {
				jp.skipChildren();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (exceededTransferLimit ? 1231 : 1237);
		// Hashing a HashSet copy makes the result independent of list order, so that lists equals
		// treats as equal get the same hash.
		result = prime * result
				+ ((graphics == null) ? 0 : new HashSet<Graphic>(graphics).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPRecordSet other = (GPRecordSet) obj;
		if (exceededTransferLimit != other.exceededTransferLimit)
			return false;
		if (graphics == null) {
			if (other.graphics != null)
				return false;
		} else {
			// Equal sizes plus containsAll let lists in different orders compare equal.
			if(other.graphics == null || graphics.size() != other.graphics.size())
				return false;
			if(!graphics.containsAll(other.graphics))
				return false;
		}
		return true;
	}
}
