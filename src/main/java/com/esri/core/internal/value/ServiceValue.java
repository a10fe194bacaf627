/*
 * Builds a read-only record of an image service from its JSON resource. fromJson walks the
 * top-level object field by field, stores each known field in a new instance bound to the given
 * URL, and skips all others; the getters then just return what that one pass left.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.ImageServiceParameters;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What an image service's resource tells: its name, extent, pixel size and type, band count,
 * copyright and scale range.
 */
public class ServiceValue {

	private final String url;
	private String name;
	private MapGeometry extent;
	private double pixelSizeX;
	private double pixelSizeY;
	/**
	 * Stays UNKNOWN when the pixelType field is absent, null, or names no constant.
	 */
	private ImageServiceParameters.PIXEL_TYPE pixelType = ImageServiceParameters.PIXEL_TYPE.UNKNOWN;
	private int bandCount;
	private String copyrightText;
	private double minScale;
	private double maxScale;

	private ServiceValue(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public double getPixelSizeX() {
		return pixelSizeX;
	}

	public double getPixelSizeY() {
		return pixelSizeY;
	}

	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	public int getBandCount() {
		return bandCount;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	/** Reads the resource with the parser before or on its START_OBJECT; null for anything else. */
	public static ServiceValue fromJson(JsonParser parser, String url) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		ServiceValue value = new ServiceValue(url);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name to its value before any read.
			parser.nextToken();
			// A JSON null leaves the field at its default: 0 for numbers, null for text and
			// extent, UNKNOWN for pixel type.
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
				continue;
			if ("name".equals(name)) {
				value.name = parser.getText();
			} else if ("extent".equals(name)) {
				value.extent = JsonUtils.parseMapGeometry(parser);
			} else if ("pixelSizeX".equals(name)) {
				value.pixelSizeX = parser.getDoubleValue();
			} else if ("pixelSizeY".equals(name)) {
				value.pixelSizeY = parser.getDoubleValue();
			} else if ("pixelType".equals(name)) {
				// Compares the text with each constant's name exactly and case-sensitively; with
				// no match the previous value is kept.
				for (ImageServiceParameters.PIXEL_TYPE type : ImageServiceParameters.PIXEL_TYPE.values()) {
					if (type.name().equals(parser.getText()))
						value.pixelType = type;
				}
			} else if ("bandCount".equals(name)) {
				value.bandCount = parser.getIntValue();
			} else if ("copyrightText".equals(name)) {
				value.copyrightText = parser.getText();
			} else if ("minScale".equals(name)) {
				value.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				value.maxScale = parser.getDoubleValue();
			} else {
				// Skips the whole value of an unknown field, nested objects and arrays included,
				// so the loop resumes at the next field name.
				parser.skipChildren();
			}
		}
		return value;
	}
}
