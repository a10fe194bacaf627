package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonToken;

/**
 * The GPMapImage class represents the MapImage object returned by geoprocessing
 * tasks.
 * 
 * A MapImage is an image produced by a geoprocessing task. It has width,
 * height, and scale properties as well as an extent representing the shape of
 * the image, and an href URL that is used to retrieve the image from the
 * server.
 * 
 * GPMapImage is part of GPFeatureRecordSetLayer.
 */
public class GPMapImage {

	private java.net.URL href;
	private int width;
	private int height;
	private Envelope extent;
	private double scale;
	/**
	 * spatialRef has no setter; only the JsonParser fromJson sets it, taken from the parsed
	 * extent.
	 */
	private SpatialReference spatialRef;

	/**
	 * Returns the URL path to the image.
	 * 
	 * @return java.net.URL
	 */
	public java.net.URL getHref() {
		return this.href;
	}

	/**
	 * Returns the image's width in pixels.
	 * 
	 * @return int
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * Returns the image's height in pixels.
	 * 
	 * @return int
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * Returns the image's extent.
	 * 
	 * @return Envelope
	 */
	public Envelope getExtent() {
		return this.extent;
	}

	/**
	 * Returns the image's spatial reference.
	 * 
	 * @return SpatialReference
	 */
	public SpatialReference getSpatialReference() {
		return this.spatialRef;
	}

	/**
	 * Returns the image's scale.
	 * 
	 * @return double
	 */
	public double getScale() {
		return this.scale;
	}

	/**
	 * Sets the href URL that is used to retrieve the image from the server.
	 * 
	 * @param href
	 *            A URL object that points to the location to retrieve the
	 *            image.
	 */
	public void setHref(java.net.URL href) {
		this.href = href;
	}

	/**
	 * Sets the width of the image.
	 * 
	 * @param width
	 *            An int, in pixels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Sets the height of the image.
	 * 
	 * @param height
	 *            An int, in pixels.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Sets the Extent of the image.
	 * 
	 * @param extent
	 *            An Envelope object to represent the image's extent.
	 */
	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	/**
	 * Sets the scale of the image.
	 * 
	 * @param scale
	 *            A double, to specify the scale of the image.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	public void fromJson(org.codehaus.jackson.JsonParser jsonParser)
			throws Exception {

		if (!JsonUtils.isObjectStart(jsonParser)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPMapImage.");
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// move from field name to field value
			jsonParser.nextToken();

			if ("href".equals(fieldName)) {
				// href must be an absolute URL string; otherwise MalformedURLException propagates
				// out of fromJson.
				this.href = new java.net.URL(jsonParser.getText());
			} else if ("width".equals(fieldName)) {
				this.width = jsonParser.getIntValue();
			} else if ("height".equals(fieldName)) {
				this.height = jsonParser.getIntValue();
			} else if ("extent".equals(fieldName)) {
				// The extent is parsed as a general geometry and then cast, so it must be envelope
				// JSON. Its spatial reference is stored at the same time.
				MapGeometry mapGeom = GeometryEngine
						.jsonToGeometry(jsonParser);
				this.extent = (Envelope) mapGeom.getGeometry();
				this.spatialRef = mapGeom.getSpatialReference();			
			}
			else if ("scale".equals(fieldName)) {
				// Reading the text and parsing it accepts both a JSON number and a numeric string;
				// non-numeric text throws NumberFormatException.
				this.scale = Double.parseDouble(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	/**
	 * Reads from an already-parsed tree. Fields missing from the node keep their current values
	 * instead of being reset.
	 */
	public void fromJson(JsonNode json) throws Exception {
		JsonNode node = json.get("href");
		if (node != null)
			this.href = new java.net.URL(node.getTextValue());
		
		node = json.get("width");
		if (node != null)
			this.width = node.getIntValue();
		
		node = json.get("height");
		if (node != null)
			this.height = node.getIntValue();
		
		node = json.get("extent");
		if (node != null) {
			
		}
		
		node = json.get("scale");
		if (node != null)
			this.scale = node.getDoubleValue();
	}

	
	/**
	 * spatialRef is left out of hashCode and equals, so two images that differ only in spatial
	 * reference compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.extent == null) ? 0 : this.extent.hashCode());
		result = prime * result + this.height;
		result = prime * result
				+ ((this.href == null) ? 0 : this.href.hashCode());
		long temp;
		temp = Double.doubleToLongBits(this.scale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + this.width;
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
		GPMapImage other = (GPMapImage) obj;
		if (this.extent == null) {
			if (other.extent != null)
				return false;
		} else if (!this.extent.equals(other.extent))
			return false;
		if (this.height != other.height)
			return false;
		if (this.href == null) {
			if (other.href != null)
				return false;
		} else if (!this.href.equals(other.href))
			return false;
		if (Double.doubleToLongBits(this.scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		if (this.width != other.width)
			return false;
		return true;
	}

}
