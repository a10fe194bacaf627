/*
 * Holds a geoprocessing feature-set parameter and converts it to and from JSON: graphics, their
 * geometry type and spatial reference, an optional map image, and a transfer-limit flag. To build
 * a request, generateRequestParams takes the base map and adds the flag. The base fills the value
 * entry by calling generateValueParams, which writes geometryType, an optional wkid-only
 * spatialReference and a features array. To read a response, fromJson sets the same fields. equals
 * and hashCode compare those five fields only, not the parameter name or data type.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * GPFeatureRecordSetLayer class contains a feature record set and a map image
 * {@link GPMapImage}.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPFeatureRecordSetLayer extends GPParameter {

	private static final long serialVersionUID = 1L;
	/**
	 * One key serves both as the request parameter name and as the response field name read in
	 * fromJson.
	 */
	private static final String EXCEEDED_TRANSFER_LIMIT = "exceededTransferLimit";

	/**
	 * Stays null until addGraphic, setGraphics or a parsed features field sets it. While null,
	 * generateValueParams writes no features field, but an empty list writes an empty array.
	 */
	private ArrayList<Graphic> graphics = null;

	public GPMapImage getMapImage() {
		return mapImage;
	}

	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}

	private GPMapImage mapImage = null;

	public ArrayList<Graphic> getGraphics() {
		return graphics;
	}
	
	public void setGraphics(ArrayList<Graphic> graphics) {
		this.graphics = graphics;
	}

	private Geometry.Type geometryType;
	private SpatialReference spatialReference;
	/**
	 * Only fromJson changes this, so a layer built locally always sends "false".
	 */
	private boolean exceededTransferLimit;

	/**
	 * Specifies the type of geometries in the task's result.
	 * 
	 * @return Geometry.Type
	 */
	public Geometry.Type getGeometryType() {
		return this.geometryType;
	}

	/**
	 * Returns the common spatial reference for all the geometries in the result
	 * 
	 * @return SpatialReference
	 */
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	/**
	 * Sets the geometry type.
	 * 
	 * @param geometryType
	 */
	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	/**
	 * Sets the spatial reference.
	 * 
	 * @param spatialReference
	 */
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public void addGraphic(Graphic graphic) {
		// Disallow the graphics array to be instantiated if not used
		if (this.graphics == null)
			this.graphics = new ArrayList<Graphic>();

		this.graphics.add(graphic);
	}

	/**
	 * 
	 * @param paramName
	 *            The parameter name for the {@link GPFeatureRecordSetLayer}
	 *            object.
	 */
	public GPFeatureRecordSetLayer(String paramName) {
		setParamName(paramName);
		// This is the same data-type string that GPParameter.createFromJson matches to choose this
		// class.
		dataType = GPParameter.DATATYPE_GPFEATURERECORDSETLAYER;
	}

	/**
	 * Instantiates a {@link GPFeatureRecordSetLayer} object.
	 */
	public GPFeatureRecordSetLayer() {
		this("");
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// The cast holds because the base builds a LinkedHashMap, which keeps paramName, dataType
		// and value ahead of the appended flag.
		Map<String, String> params = (HashMap<String, String>)super.generateRequestParams();
		params.put(EXCEEDED_TRANSFER_LIMIT, String.valueOf(this.exceededTransferLimit));

		return params;
	}

	@Override
	public String generateValueParams() throws Exception {
		StringWriter w = new StringWriter();
		MappingJsonFactory factory = new MappingJsonFactory();
		JsonGenerator generator = factory.createJsonGenerator(w);
		generator.writeStartObject();

		generator.writeFieldName("geometryType");
		// Written even when no geometry type is set, unlike the null-guarded fields below.
		generator.writeObject(JsonUtils.geometryTypeToJson(this.geometryType));

		if (this.spatialReference != null) {
			generator.writeFieldName("spatialReference");
			generator.writeStartObject();
			generator.writeFieldName("wkid");
			// Only the wkid is serialized, so the spatial reference is sent by ID alone.
			generator.writeNumber(this.spatialReference.getID());
			generator.writeEndObject();
		}

		if (this.graphics != null) {
			generator.writeFieldName("features");
			generator.writeStartArray();
			// Each graphic's JSON text is inserted verbatim, encoded against the layer's spatial
			// reference.
			for (Graphic iGraphic : this.graphics)
				generator.writeRawValue(JsonUtils.graphicToJson(iGraphic, this.spatialReference));

			generator.writeEndArray();
		}
		generator.writeEndObject();
		// Closing flushes the generator into the StringWriter; reading the buffer before this
		// could return incomplete JSON.
		generator.close();

		return w.getBuffer().toString();
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {

		if (!JsonUtils.isObjectStart(jsonParser) ) {
			throw new EsriServiceException("Unable to parse the Response for this GPRecordSet.");
		}

		// Each pass starts on a field name. Nested objects and arrays must be fully consumed by
		// their handler so that this loop stops only at this object's END_OBJECT.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// move from field name to field value
			jsonParser.nextToken();

			if ("features".equals(fieldName)) {
				// A fresh list replaces any graphics added earlier. For example, two prior
				// addGraphic calls followed by a parsed features array of three leaves three
				// graphics.
				this.graphics = new ArrayList<Graphic>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					Graphic graphic = JsonUtils.parseGraphic(jsonParser);
					this.graphics.add(graphic);
				}
			} else if ("spatialReference".equals(fieldName)) {
				this.spatialReference = SpatialReference.fromJson(jsonParser);
			} else if ("geometryType".equals(fieldName)) {
				this.geometryType = JsonUtils.geometryTypeFromString(jsonParser.getText());
			} else if ("mapImage".equals(fieldName)) {
				this.mapImage = new GPMapImage();
				this.mapImage.fromJson(jsonParser);
			} else if (GPFeatureRecordSetLayer.EXCEEDED_TRANSFER_LIMIT.equals(fieldName)) {
				// Accepts either a JSON boolean or text. Text goes through Boolean.parseBoolean,
				// so "TRUE" gives true and "yes" gives false.
				if (jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE
						|| jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE) {
					this.exceededTransferLimit = jsonParser.getBooleanValue();
				} else {
					this.exceededTransferLimit = Boolean.parseBoolean(jsonParser
							.getText());
				}
			} else {
				// ignore unknown fields
				jsonParser.skipChildren();
			}
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime
				* result
				+ (this.exceededTransferLimit ? 1231
						: 1237);
		result = prime * result
				+ ((this.graphics == null) ? 0 : this.graphics.hashCode());
		result = prime
				* result
				+ ((this.geometryType == null) ? 0 : this.geometryType
						.hashCode());
		result = prime * result
				+ ((this.mapImage == null) ? 0 : this.mapImage.hashCode());
		result = prime
				* result
				+ ((this.spatialReference == null) ? 0 : this.spatialReference
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a
		// GPFeatureRecordSetLayer.
		if (getClass() != obj.getClass())
			return false;
		GPFeatureRecordSetLayer other = (GPFeatureRecordSetLayer) obj;
		if (this.exceededTransferLimit != other.exceededTransferLimit)
			return false;
		if (this.graphics == null) {
			if (other.graphics != null)
				return false;
		} else if (!this.graphics.equals(other.graphics))
			return false;
		if (this.geometryType == null) {
			if (other.geometryType != null)
				return false;
		} else if (!this.geometryType.equals(other.geometryType))
			return false;
		if (this.mapImage == null) {
			if (other.mapImage != null)
				return false;
		} else if (!this.mapImage.equals(other.mapImage))
			return false;
		if (this.spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!this.spatialReference.equals(other.spatialReference))
			return false;
		return true;
	}

}
